package by.TeldeNex.pud.radiation;

import by.TeldeNex.pud.compat.NuclearRadiationCompat;
import by.TeldeNex.pud.handler.PuDragonAchievementHandler;
import by.TeldeNex.pud.registry.ModBlocks;

import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chunk radiation: lookups on RadiationWorldData, and the natural radiation chunks of the
 * overworld. Every scanIntervalTicks the chunks around each player are rolled once by the rarity
 * settings (a radiated chunk is marked generated, a clean one pruned); radiated chunks, and those
 * of mining zones, are queued and then decorated from their seed, a few per tick.
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class RadiationChunkHandler {

    public static final Logger LOGGER = LoggerFactory.getLogger(RadiationChunkHandler.class);

    /** A chunk to decorate; the same seed always gives the same decoration. */
    public record PendingChunk(ServerLevel level, int chunkX, int chunkZ, int radiationValue, long seed) {}

    /**
     * Filled by scans and by other callers. Drained on the server tick, at most maxChunksPerTick
     * entries per tick.
     */
    public static final Queue<PendingChunk> PENDING_CHUNKS = new ConcurrentLinkedQueue<>();

    /** Chunk each player's last scan was centred on; a player who stays in it is not rescanned. */
    private static final Map<UUID, Long> LAST_SCAN_CENTER = new ConcurrentHashMap<>();

    /** Vanilla ores for the patches, stone variant then deepslate variant. */
    private static final Block[][] VANILLA_ORES = {
            {Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE},
            {Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE},
            {Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE},
            {Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE},
            {Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE},
            {Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE},
            {Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE}
    };

    private RadiationChunkHandler() {}

    /** Same packing as RadiationWorldData: chunk X in the high 32 bits, chunk Z in the low ones. */
    public static long getChunkKey(int chunkX, int chunkZ) {
        // Masking keeps a negative Z from sign-extending into the X half. (0, -1) gives
        // 0x00000000FFFFFFFF, and (-1, -1) gives all ones.
        return ((chunkX & 0xFFFFFFFFL) << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** Chunk radiation at pos in the entity's level; 0 off the server. */
    public static int getChunkRadiationAt(Entity entity, BlockPos pos) {
        if (entity.level() instanceof ServerLevel sl) {
            return RadiationWorldData.get(sl).getChunkRadiation(pos);
        }
        return 0;
    }

    /** Chunk radiation where the player stands; a client-side player reads the synced value. */
    public static int getChunkRadiationForPlayer(Player player) {
        if (player.level() instanceof ServerLevel sl) {
            return RadiationWorldData.get(sl).getChunkRadiation(player.blockPosition());
        }
        return RadiationManager.getClientChunkRadiation();
    }

    public static boolean isPlayerInRadiationChunk(ServerPlayer player) {
        return getChunkRadiationForPlayer(player) > 0;
    }

    /** Forgets the player's scan state, so the chunks around them are checked at the next scan. */
    public static void resetPlayerState(UUID playerId) {
        LAST_SCAN_CENTER.remove(playerId);
    }

    /** Awards every remaining criterion; repeated calls do nothing once it is done. */
    public static void grantAdvancement(ServerPlayer player, Identifier id) {
        PuDragonAchievementHandler.grant(player, id);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // scanIntervalTicks must be positive, because zero makes the modulo throw.
        if (RadiationJsonConfig.generationEnabled()
                && event.getServer().getTickCount() % RadiationJsonConfig.scanIntervalTicks() == 0) {
            // Only overworld players are scanned; players in other dimensions roll nothing.
            ServerLevel overworld = event.getServer().getLevel(Level.OVERWORLD);
            if (overworld != null) {
                for (ServerPlayer player : overworld.players()) {
                    scanAround(overworld, player);
                }
            }
        }
        // Queued chunks (also from mining zones) are decorated even while generation is off.
        for (int i = 0; i < RadiationJsonConfig.maxChunksPerTick(); i++) {
            PendingChunk pc = PENDING_CHUNKS.poll();
            if (pc == null) break;
            // If the chunk is unloaded, decorate returns at once and the entry, already polled, is
            // not queued again.
            decorate(pc);
        }
    }

    private static void scanAround(ServerLevel level, ServerPlayer player) {
        // Shifting floors toward negative infinity, so block -1 falls in chunk -1, not chunk 0.
        int centerX = player.blockPosition().getX() >> 4;
        int centerZ = player.blockPosition().getZ() >> 4;
        // put records the new centre and returns the previous one for the comparison.
        Long last = LAST_SCAN_CENTER.put(player.getUUID(), getChunkKey(centerX, centerZ));
        // The Long is unboxed for ==, so values are compared, not objects.
        if (last != null && last == getChunkKey(centerX, centerZ)) return;

        RadiationWorldData data = RadiationWorldData.get(level);
        int radius = RadiationJsonConfig.playerScanRadiusChunks();
        int max = RadiationJsonConfig.maxOverworldRadiation();
        boolean allLoaded = true;
        for (int cx = centerX - radius; cx <= centerX + radius; cx++) {
            for (int cz = centerZ - radius; cz <= centerZ + radius; cz++) {
                long key = getChunkKey(cx, cz);
                // Each chunk is rolled at most once per world, because it is afterwards either
                // generated or pruned.
                if (data.isChunkGenerated(key) || data.isChunkPruned(key)) continue;
                // Unloaded chunks stay unmarked and are rolled when a later scan finds them loaded.
                if (!level.hasChunk(cx, cz)) {
                    allLoaded = false;
                    continue;
                }
                // A chunk that already holds a value keeps it. It is only marked and is not queued
                // for decoration.
                if (data.hasChunkRadiationByKey(key)) {
                    data.markChunkGenerated(key);
                    continue;
                }
                // The same world seed and chunk always give the same roll. Overflow in the
                // multiply just wraps.
                long seed = level.getSeed() + key * 31;
                Random rnd = new Random(seed);
                // High chunks take the top third of the range, ordinary ones the rest: with a
                // maximum of 60, 41..60 against 1..40.
                int split = max * 2 / 3;
                int value = 0;
                // The high roll comes first, so with high rarity 10 and chunk rarity 5 the chances
                // are 0.1 high and 0.9 × 0.2 = 0.18 ordinary. Both rarities must be positive, and
                // the maximum at least 2, or nextInt throws.
                if (rnd.nextInt(RadiationJsonConfig.highRadiationRarity()) == 0) {
                    value = split + 1 + rnd.nextInt(max - split);
                } else if (rnd.nextInt(RadiationJsonConfig.radiationChunkRarity()) == 0) {
                    value = 1 + rnd.nextInt(split);
                }
                if (value <= 0) {
                    // Marking clean chunks keeps later scans from rolling them again.
                    data.markChunkPruned(key);
                    continue;
                }
                data.setChunkRadiationByKey(key, value);
                data.markChunkGenerated(key);
                PENDING_CHUNKS.add(new PendingChunk(level, cx, cz, value, seed));
                LOGGER.debug("Natural radiation chunk [{}, {}] value={}", cx, cz, value);
            }
        }
        // A partial scan clears the centre, so the next scan revisits the skipped chunks even if
        // the player has not moved.
        if (!allLoaded) LAST_SCAN_CENTER.remove(player.getUUID());
    }

    /** Surface patches, uranium ore and loot chests in one chunk; skipped if it is not loaded. */
    private static void decorate(PendingChunk pc) {
        ServerLevel level = pc.level();
        if (!level.hasChunk(pc.chunkX(), pc.chunkZ())) return;
        // Reuses the roll's seed in a fresh Random, so a chunk queued again gets the same
        // decoration.
        Random rnd = new Random(pc.seed());
        int baseX = pc.chunkX() << 4;
        int baseZ = pc.chunkZ() << 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Patches: small discs that reach from the surface down by the patch depth.
        int patches = between(rnd, RadiationJsonConfig.surfacePatchesMin(), RadiationJsonConfig.surfacePatchesMax());
        for (int i = 0; i < patches; i++) {
            int px = rnd.nextInt(16);
            int pz = rnd.nextInt(16);
            int r = 1 + rnd.nextInt(2);
            int depth = between(rnd, RadiationJsonConfig.surfacePatchDepthMin(), RadiationJsonConfig.surfacePatchDepthMax());
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    int lx = px + dx;
                    int lz = pz + dz;
                    // The disc test is dx² + dz² ≤ r² + 1. With r = 1 it keeps the full 3x3; with
                    // r = 2 it keeps 21 of 25 cells. Cells are clipped to this chunk.
                    if (lx < 0 || lx > 15 || lz < 0 || lz > 15 || dx * dx + dz * dz > r * r + 1) continue;
                    int x = baseX + lx;
                    int z = baseZ + lz;
                    // WORLD_SURFACE is the Y above the top block, so minus one is the top block
                    // itself.
                    int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    // Stops above the world bottom, so the lowest layer is never replaced.
                    for (int y = top; y > top - depth && y > level.getMinY(); y--) {
                        pos.set(x, y, z);
                        BlockState replacement = patchBlock(level.getBlockState(pos), rnd);
                        // Flag 2 sends the change to clients without neighbour updates.
                        if (replacement != null) level.setBlock(pos, replacement, 2);
                    }
                }
            }
        }

        // Uranium ore, single blocks in the stone below the surface.
        int ores = between(rnd, RadiationJsonConfig.oreCountMin(), RadiationJsonConfig.oreCountMax());
        for (int i = 0; i < ores; i++) {
            int x = baseX + rnd.nextInt(16);
            int z = baseZ + rnd.nextInt(16);
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            // The ore goes strictly between the bottom layer and the top block. With bottom -64
            // and top 70, span is 133 and Y is -63 to 69.
            int span = top - level.getMinY() - 1;
            if (span <= 0) continue;
            pos.set(x, level.getMinY() + 1 + rnd.nextInt(span), z);
            BlockState state = level.getBlockState(pos);
            if (!isNaturalHost(state)) continue;
            // Deepslate is tested first, so a block in both tags gets the deepslate ore.
            if (state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) {
                level.setBlock(pos, ModBlocks.DEEPSLATE_URANIUM_ORE.get().defaultBlockState(), 2);
            } else if (state.is(BlockTags.STONE_ORE_REPLACEABLES)) {
                level.setBlock(pos, ModBlocks.URANIUM_ORE.get().defaultBlockState(), 2);
            }
        }

        // Loot chests on the surface.
        int chests = between(rnd, RadiationJsonConfig.chestCountMin(), RadiationJsonConfig.chestCountMax());
        for (int i = 0; i < chests; i++) {
            int x = baseX + rnd.nextInt(16);
            int z = baseZ + rnd.nextInt(16);
            // Drawn before the placement check, so a skipped chest still uses the same random
            // numbers and later draws do not shift.
            long lootSeed = rnd.nextLong();
            pos.set(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
            // A chest needs an empty spot on a solid block.
            if (!level.isEmptyBlock(pos) || !level.getBlockState(pos.below()).isSolid()) continue;
            level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 2);
            if (level.getBlockEntity(pos) instanceof RandomizableContainer chest) {
                chest.setLootTable(BuiltInLootTables.SIMPLE_DUNGEON, lootSeed);
            }
        }

        // Also marks chunks queued from mining zones, which no scan has marked.
        RadiationWorldData.get(level).markChunkGenerated(getChunkKey(pc.chunkX(), pc.chunkZ()));
        NuclearRadiationCompat.syncChunkRadiation(level, pc.chunkX(), pc.chunkZ(), pc.radiationValue());
    }

    /** What a patch turns one block into, by the chance settings; null leaves it as it is. */
    private static BlockState patchBlock(BlockState state, Random rnd) {
        if (!isNaturalHost(state)) return null;
        boolean soil = state.is(BlockTags.DIRT);
        boolean deepslate = state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES);
        boolean stone = deepslate || state.is(BlockTags.STONE_ORE_REPLACEABLES);
        // The chances are tried in order, and each applies only when the ones before it missed. A
        // draw is taken only when its host test passes.
        if (soil && rnd.nextDouble() < RadiationJsonConfig.radiationDirtChance()) {
            return ModBlocks.RADIATION_DIRT.get().defaultBlockState();
        }
        if (stone && rnd.nextDouble() < RadiationJsonConfig.puOreChance()) {
            return ModBlocks.RADIATION_ORE.get().defaultBlockState();
        }
        if (stone && rnd.nextDouble() < RadiationJsonConfig.vanillaOreChance()) {
            // Column 1 is the deepslate variant and column 0 the stone one.
            return VANILLA_ORES[rnd.nextInt(VANILLA_ORES.length)][deepslate ? 1 : 0].defaultBlockState();
        }
        // Any host can be reached here, including soil that missed the dirt chance.
        if (rnd.nextDouble() < RadiationJsonConfig.mixedBlockChance()) {
            // A mixed block is any of the mod's radioactive blocks, whatever the host.
            return switch (rnd.nextInt(3)) {
                case 0 -> ModBlocks.RADIATION_DIRT.get().defaultBlockState();
                case 1 -> (deepslate ? ModBlocks.DEEPSLATE_URANIUM_ORE : ModBlocks.URANIUM_ORE).get().defaultBlockState();
                default -> ModBlocks.RADIATION_ORE.get().defaultBlockState();
            };
        }
        return null;
    }

    /** Natural ground only: soil or stone. */
    private static boolean isNaturalHost(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.STONE_ORE_REPLACEABLES)
                || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    }

    private static int between(Random rnd, int min, int max) {
        // Both ends are inclusive: between(rnd, 2, 4) gives 2, 3 or 4. If max is not above min,
        // min is returned and no number is drawn.
        return max <= min ? min : min + rnd.nextInt(max - min + 1);
    }
}
