// Stand-in for Minecraft's ServerLevel: the server side of a flat Level; ticks time, chunk loading around players, random ticks, block-entity tickers and entities (players wrapped in PlayerTickEvent.Pre/Post); saved data per level; particles are counted.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    /** Random ticks per section per tick (the game's default randomTickSpeed). */
    public static final int RANDOM_TICK_SPEED = 3;
    /** Chunks this far (in chunks) from a player get random ticks. */
    public static final int SIMULATION_DISTANCE = 8;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int surfaceY) {
        this(server, dimension, DEFAULT_MIN_Y, DEFAULT_HEIGHT, surfaceY);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height, int surfaceY) {
        super(server, dimension, false, minY, height, surfaceY);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public long getSeed() { return server.getWorldSeed(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public PalettedContainerFactory palettedContainerFactory() { return PalettedContainerFactory.INSTANCE; }

    @Override public List<ServerPlayer> players() {
        // The game returns its live list of the level's players; this stub builds a new list on
        // every call, so adding to or removing from it changes nothing.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entityList()); }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        removeEntity(player);
        player.setRemoved(reason);
    }

    // ---- particles: nothing is sent (one process, nothing drawn); calls are counted ----
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return sendParticles(type, false, false, x, y, z, count, dx, dy, dz, speed);
    }

    /** Returns how many players would receive the particles (those within 32 blocks, or 512 with overrideLimiter). */
    public <T extends ParticleOptions> int sendParticles(T type, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
                                                         int count, double dx, double dy, double dz, double speed) {
        particleCalls++;
        lastParticle = type;
        double r = overrideLimiter ? 512 : 32;
        int n = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < r * r) n++;
        return n;
    }

    // ---- ticking ----
    /** One level tick: time, chunks around players, random ticks, block-entity tickers, then every entity. */
    public void tick(BooleanSupplier haveTime) {
        // The game's level tick also runs weather, scheduled block and fluid ticks, mob spawning
        // and raids; none of these run here.
        tickTime();
        List<ServerPlayer> players = players();
        for (ServerPlayer p : players) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4, v = ServerChunkCache.VIEW_DISTANCE;
            for (int dx = -v; dx <= v; dx++) for (int dz = -v; dz <= v; dz++) getChunk(cx + dx, cz + dz);
        }
        randomTicks(players);
        tickBlockEntities();
        // Every entity is ticked directly here, riders included; the game ticks only entities that
        // ride nothing and lets each vehicle tick its passengers.
        for (Entity e : List.copyOf(entityList())) {
            if (e.isRemoved() || e.level() != this) continue;
            if (e instanceof Player p) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
                p.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            } else {
                e.tick();
            }
            if (!e.isRemoved() && e.level() == this) checkInsideBlocks(e);
        }
    }

    /** Lets each block the entity's box overlaps act on it (portals and the like), as the game does after a move. */
    private void checkInsideBlocks(Entity e) {
        AABB b = e.getBoundingBox();
        int x0 = Mth.floor(b.minX + 1.0E-7), y0 = Mth.floor(b.minY + 1.0E-7), z0 = Mth.floor(b.minZ + 1.0E-7);
        int x1 = Mth.floor(b.maxX - 1.0E-7), y1 = Mth.floor(b.maxY - 1.0E-7), z1 = Mth.floor(b.maxZ - 1.0E-7);
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 512) return;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    getBlockState(p).entityInside(this, p, e);
                    if (e.isRemoved() || e.level() != this) return;
                }
    }

    private void randomTicks(List<ServerPlayer> players) {
        for (LevelChunk c : List.copyOf(chunks())) {
            int cx = c.getPos().x(), cz = c.getPos().z();
            boolean near = chunkSource.hasTicket(cx, cz);
            for (ServerPlayer p : players)
                if (!near && Math.max(Math.abs((p.getBlockX() >> 4) - cx), Math.abs((p.getBlockZ() >> 4) - cz)) <= SIMULATION_DISTANCE) near = true;
            if (!near) continue;
            LevelChunkSection[] secs = c.getSections();
            for (int i = 0; i < secs.length; i++) {
                if (!secs[i].isRandomlyTicking()) continue;
                // A fixed count here; the game reads it from the randomTickSpeed game rule.
                for (int k = 0; k < RANDOM_TICK_SPEED; k++) {
                    int x = random.nextInt(16), y = random.nextInt(16), z = random.nextInt(16);
                    BlockState s = secs[i].getBlockState(x, y, z);
                    // Only block states random-tick here; the game also random-ticks the fluid
                    // state at each chosen position.
                    if (s.isRandomlyTicking())
                        s.randomTick(this, new BlockPos((cx << 4) + x, (getSectionYFromSectionIndex(i) << 4) + y, (cz << 4) + z), random);
                }
            }
        }
    }
}
