// Stand-in for Minecraft's Level: a flat world kept in chunk sections (bedrock at minY, stone, 2 dirt, grass just under surfaceY, air from surfaceY up; default minY -64, height 384, surfaceY 64), block entities with tickers, an entity list, the game time, ray clips and explosions that hurt entities (no block damage).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final int DEFAULT_MIN_Y = -64, DEFAULT_HEIGHT = 384, DEFAULT_SURFACE_Y = 64;

    /** What a server level and its client view share: blocks, block entities, entities, time. */
    protected static final class Shared {
        final MinecraftServer server;
        final int minY, height, surfaceY;
        final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
        final Map<BlockPos, Runnable> tickers = new ConcurrentHashMap<>();
        final List<Entity> entities = new CopyOnWriteArrayList<>();
        final Map<Integer, Entity> byId = new ConcurrentHashMap<>();
        final Map<UUID, Entity> byUuid = new ConcurrentHashMap<>();
        volatile long gameTime;
        DamageSources damageSources;

        Shared(MinecraftServer server, int minY, int height, int surfaceY) {
            this.server = server; this.minY = minY; this.height = height; this.surfaceY = surfaceY;
        }
    }

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    protected final Shared shared;
    public final RandomSource random = RandomSource.create();
    /** Effects are not simulated; these counters and last calls are what is kept of them. */
    public int particleCalls, soundCalls, explosionCalls;
    public ParticleOptions lastParticle;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension, boolean isClientSide, int minY, int height, int surfaceY) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.shared = new Shared(server, minY, height, surfaceY);
    }

    /** A view of another level's blocks, entities and time (how the client level shares the server level's world). */
    protected Level(Level viewOf, boolean isClientSide) {
        this.dimension = viewOf.dimension;
        this.isClientSide = isClientSide;
        this.shared = viewOf.shared;
    }

    public final boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return isClientSide ? null : shared.server; }
    public RegistryAccess registryAccess() { return shared.server.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return shared.gameTime; }
    /** Advances the game time by one tick. */
    protected void tickTime() { shared.gameTime++; }

    public DamageSources damageSources() {
        if (shared.damageSources == null) shared.damageSources = new DamageSources(registryAccess());
        return shared.damageSources;
    }

    // ---- height and sections ----
    public int getMinY() { return shared.minY; }
    public int getMaxY() { return shared.minY + shared.height - 1; }
    public int getSectionsCount() { return shared.height >> 4; }
    public int getMinSectionY() { return shared.minY >> 4; }
    public int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }
    public int getSectionYFromSectionIndex(int index) { return index + getMinSectionY(); }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    /** The flat world's block at height y in an untouched column. */
    public BlockState generatedStateAt(int y) {
        int s = shared.surfaceY;
        if (y == getMinY()) return Blocks.BEDROCK.defaultBlockState();
        if (y >= s) return Blocks.AIR.defaultBlockState();
        if (y == s - 1) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= s - 3) return Blocks.DIRT.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    // ---- chunks (made on first access and kept; chunks near players are made each tick, so they count as loaded) ----
    public LevelChunk getChunk(int cx, int cz) {
        return shared.chunks.computeIfAbsent(ChunkPos.pack(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunk(int cx, int cz) { return shared.chunks.containsKey(ChunkPos.pack(cx, cz)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    /** The chunks made so far. */
    protected java.util.Collection<LevelChunk> chunks() { return shared.chunks.values(); }

    // ---- blocks ----
    public BlockState getBlockState(BlockPos pos) {
        // The game gives void air here, not plain air, so a caller cannot tell out-of-height from
        // an empty block in this stub.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunkSection s = getChunkAt(pos).getSections()[getSectionIndex(pos.getY())];
        return s.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** Writes the state; replaces, keeps or makes the block entity as the block requires. Flags are accepted, no neighbour updates run. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        pos = pos.immutable();
        LevelChunkSection s = getChunkAt(pos).getSections()[getSectionIndex(pos.getY())];
        BlockState old = s.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return false;
        BlockEntity be = shared.blockEntities.get(pos);
        if (be != null && old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity made = eb.newBlockEntity(pos, state);
            if (made != null) setBlockEntity(made);
        }
        return true;
    }

    /** Sets the fluid's block (air for none), as the game does. */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    /** Replaces the block by its fluid (air for none); drops are not made here (loot tables are not modelled). */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState old = getBlockState(pos);
        if (old.isAir()) return false;
        levelEvent(2001, pos, Block.getId(old));
        return setBlock(pos, old.getFluidState().createLegacyBlock(), 3);
    }

    /** Top of the column: one above the highest block that counts for the heightmap type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Makes the chunk if it is absent; the game gives minY for a chunk that is not loaded.
        LevelChunk c = getChunk(x >> 4, z >> 4);
        LevelChunkSection[] secs = c.getSections();
        for (int i = secs.length - 1; i >= 0; i--) {
            if (secs[i].hasOnlyAir()) continue;
            for (int ly = 15; ly >= 0; ly--)
                if (type.isOpaque().test(secs[i].getBlockState(x & 15, ly, z & 15)))
                    return (getSectionYFromSectionIndex(i) << 4) + ly + 1;
        }
        return getMinY();
    }

    // ---- block entities ----
    public BlockEntity getBlockEntity(BlockPos pos) { return shared.blockEntities.get(pos); }

    /**
     * Stored even when the block at its position makes no block entity; the game refuses that with
     * a warning and also syncs the entity's state to the block there.
     */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = shared.blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        shared.tickers.remove(pos);
        addTicker(be);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void addTicker(T be) {
        if (!(be.getBlockState().getBlock() instanceof EntityBlock eb)) return;
        BlockEntityTicker<T> t = eb.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (t != null) shared.tickers.put(be.getBlockPos(), () -> t.tick(be.getLevel(), be.getBlockPos(), be.getBlockState(), be));
    }

    public void removeBlockEntity(BlockPos pos) {
        shared.tickers.remove(pos);
        BlockEntity be = shared.blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Host: the block entities in one chunk column (LevelChunk.getBlockEntities). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        shared.blockEntities.forEach((p, be) -> { if (p.getX() >> 4 == chunk.x() && p.getZ() >> 4 == chunk.z()) out.put(p, be); });
        return out;
    }

    /** Runs every block-entity ticker once. */
    protected void tickBlockEntities() {
        for (Runnable r : new ArrayList<>(shared.tickers.values())) r.run();
    }

    // ---- entities ----
    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        // Only the same instance counts as already added. The game refuses any entity whose UUID
        // is already known, but here a second entity with that UUID replaces the first in the UUID
        // lookup.
        if (entity.isRemoved() || shared.byUuid.get(entity.getUUID()) == entity) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity)).isCanceled()) return false;
        shared.entities.add(entity);
        shared.byId.put(entity.getId(), entity);
        shared.byUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes the entity out of this level's list (removal, or a move to another level). */
    public void removeEntity(Entity entity) {
        shared.entities.remove(entity);
        shared.byId.remove(entity.getId(), entity);
        shared.byUuid.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(int id) { return shared.byId.get(id); }
    public Entity getEntity(UUID uuid) { return uuid == null ? null : shared.byUuid.get(uuid); }
    /** Every entity in the level, in the order they were added. */
    protected List<Entity> entityList() { return shared.entities; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : shared.entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : shared.entities)
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : shared.entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) { return getEntity(uuid) instanceof Player p ? p : null; }

    /** The closest player within distance (any distance when it is negative) that passes the filter. */
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestD = -1;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (best == null || d < bestD)) { best = p; bestD = d; }
        }
        return best;
    }

    // ---- effects (recorded as counters only) ----
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        soundCalls++;
    }

    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        particleCalls++;
        lastParticle = p;
    }

    public void addParticle(ParticleOptions p, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(p, x, y, z, dx, dy, dz);
    }

    public void levelEvent(int type, BlockPos pos, int data) {}
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    /** Redstone is not propagated: neighbours read signals when they ask. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}
    public void neighborChanged(BlockPos pos, Block block, Orientation orientation) {}
    public void updateNeighborsAt(BlockPos pos, Block block, Orientation orientation) {}

    // ---- explosions ----
    /** The mod's explosions break no blocks (NONE), so block damage and fire are not modelled. */
    public enum ExplosionInteraction { NONE }

    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, x, y, z, radius, false, interaction);
    }

    /** Hurts living entities within twice the radius (more when closer; the source entity is spared, as the game leaves it out). */
    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        explosionCalls++;
        if (isClientSide) return;
        double reach = radius * 2.0;
        Vec3 c = new Vec3(x, y, z);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> e != source)) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (d > 1.0) continue;
            // Unlike the game, blocks in the way do not lessen the hit (no exposure factor), no
            // knockback is given and only living entities are hurt.
            double impact = 1.0 - d;
            float dmg = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.hurtServer((ServerLevel) this, damageSources().explosion(source, source), dmg);
        }
    }

    // ---- ray clip ----
    /** Walks the ray block by block and stops at the first block the context says stops it (full-cube faces). */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
        BlockPos first = new BlockPos(x, y, z);
        if (ctx.stopsAt(getBlockState(first))) return new BlockHitResult(from, faceAgainst(dx, dy, dz), first, true);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i < steps; i++) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) { t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
            if (t > 1.0) break;
            BlockPos p = new BlockPos(x, y, z);
            if (ctx.stopsAt(getBlockState(p))) return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, p, false);
        }
        return BlockHitResult.miss(to, faceAgainst(dx, dy, dz), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction faceAgainst(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax >= ay && ax >= az) return dx > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return dy > 0 ? Direction.DOWN : Direction.UP;
        return dz > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }

    /** Server particles; here so `serverPlayer.level().sendParticles(...)` resolves with Entity's generic level() (added by H1). ServerLevel overrides; a client level sends nothing. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
}
