/*
 * Carves explosion craters and decorates the area around them on a server level. The bowl scan in
 * collectBowl walks annular shells of growing horizontal radius around the centre, and for each
 * column picks solid, breakable blocks from the heightmap surface down to a parabolic floor
 * measured from the centre's Y. Callers either break those blocks at once (realisticCrater) or
 * hand them to StagedBlockBreaker (realisticCraterStaged). shallowBlast repeats the scan with a
 * shallower profile and breaks blocks directly. The staged ejecta, fire and fallout helpers queue
 * one small randomized job per requested item on DeferredBlastWork for the level's dimension, and
 * each job picks its position only when it runs.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public final class BlockDestructionHelper {
    private BlockDestructionHelper() {
    }

    /**
     * Bowl depth per block of radius in collectBowl, where the result is then clamped to 3..36.
     */
    public static final double DEPTH_RATIO = 0.32;
    /**
     * Upper bound on the horizontal radius for the immediate scans; the staged ejecta and fallout
     * helpers clamp to 160 instead.
     */
    public static final double MAX_RADIUS = 80.0;

    /**
     * Shared by all calls and all levels; only the low three bits are read, so int wraparound
     * keeps the every-eighth cadence.
     */
    private static int pud$particleTick = 0;

    /**
     * Air and BlockGuard-protected states are left alone; any other block is replaced in place.
     */
    public static void breakBlockFast(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        if (BlockGuard.isUnbreakable(state)) return;
        FluidState fluid = state.getFluidState();
        // A block holding a fluid is replaced by that fluid's plain block instead of air, so
        // breaking underwater leaves no air pockets.
        BlockState target = fluid.isEmpty()
                ? Blocks.AIR.defaultBlockState()
                : fluid.createLegacyBlock();
        // The block entity is removed before setBlock, and any exception from that removal is
        // swallowed so the block is still replaced.
        if (state.hasBlockEntity()) {
            try { level.removeBlockEntity(pos); } catch (Throwable ignored) {}
        }
        // Break particles only for every 8th block to keep large blasts cheap.
        if (((pud$particleTick++) & 7) == 0) {
            try { level.levelEvent(2001, pos, Block.getId(state)); } catch (Throwable ignored) {}
        }
        level.setBlock(pos, target, 50);
    }

    public static int collectBowl(ServerLevel level, BlockPos center, double radius, int maxBlocks, Consumer<BlockPos> sink) {
        return collectBowl(level, center, radius, maxBlocks, null, sink);
    }

    /**
     * Feeds each breakable bowl position to sink and returns how many were fed, never more than
     * maxBlocks; a maxBlocks of zero or less returns 0 without scanning. actor goes to
     * FTBChunksCompat for every position and may be null.
     */
    public static int collectBowl(ServerLevel level, BlockPos center, double radius, int maxBlocks, ServerPlayer actor, Consumer<BlockPos> sink) {
        if (maxBlocks <= 0) return 0;
        // Radius is clamped to 1..MAX_RADIUS and rounded up, e.g. 12.3 becomes 13.
        int maxR = (int) Math.ceil(Math.max(1.0, Math.min(radius, MAX_RADIUS)));
        // Example: maxR 20 gives 20 * 0.32 = 6.4; maxR 5 gives 1.6, which is raised to 3; maxR 80
        // gives 25.6.
        double depthMax = Math.max(3.0, Math.min(maxR * DEPTH_RATIO, 36.0));
        int total = 0;
        for (int R = 1; R <= maxR && total < maxBlocks; R++) {
            // Shells grow outward so the block budget is spent near the centre first: shell R
            // takes columns whose squared horizontal distance lies in [(R-1)^2, R^2], and R 1 also
            // takes the centre column.
            int shellMin = (R == 1) ? 0 : (R - 1) * (R - 1);
            int shellMax = R * R;
            for (int dx = -R; dx <= R && total < maxBlocks; dx++) {
                for (int dz = -R; dz <= R && total < maxBlocks; dz++) {
                    int hd = dx * dx + dz * dz;
                    if (hd > shellMax || hd < shellMin) continue;
                    double dist = Math.sqrt(hd);
                    // Parabolic profile, full depth at the centre and zero at maxR. With depthMax
                    // 6.4 and maxR 20: centre depth 6; at distance 10 the profile is 0.75 and
                    // depth is round(4.8) = 5; at distance 19 it is 0.0975 and depth rounds to 1.
                    double profile = 1.0 - (dist / maxR) * (dist / maxR);
                    if (profile <= 0) continue;
                    int depth = (int) Math.round(depthMax * profile);
                    if (depth <= 0) continue;
                    int bx = center.getX() + dx;
                    int bz = center.getZ() + dz;
                    // Each column is cleared from its topmost motion-blocking, non-leaf block down
                    // to floorY inclusive. Terrain above the centre is removed whole, because the
                    // floor is measured from the centre's Y and not from the surface; a column
                    // whose surface is already below floorY yields nothing.
                    int surfaceTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                    int floorY = center.getY() - depth;
                    for (int y = surfaceTop - 1; y >= floorY && total < maxBlocks; y--) {
                        BlockPos bp = new BlockPos(bx, y, bz);
                        BlockState s = level.getBlockState(bp);
                        if (s.isAir()) continue;
                        // Liquids stay in place, and a negative destroy speed marks an unbreakable
                        // state; bedrock is also rejected by name.
                        if (s.liquid()) continue;
                        if (s.getDestroySpeed(level, bp) < 0) continue;
                        if (s.is(Blocks.BEDROCK)) continue;
                        // Positions that FTBChunksCompat refuses for this actor are skipped and do
                        // not count against maxBlocks.
                        if (!FTBChunksCompat.allowsBlockDestruction(level, bp, actor)) continue;
                        sink.accept(bp);
                        total++;
                    }
                }
            }
        }
        return total;
    }

    public static int realisticCrater(ServerLevel level, BlockPos center, double radius, int maxBlocks) {
        return realisticCrater(level, center, radius, maxBlocks, null);
    }

    public static int realisticCrater(ServerLevel level, BlockPos center, double radius, int maxBlocks, ServerPlayer actor) {
        // One-element array because the lambda cannot assign a local; blocks are broken during the
        // scan itself.
        int[] destroyed = {0};
        collectBowl(level, center, radius, maxBlocks, actor, pos -> { breakBlockFast(level, pos); destroyed[0]++; });
        return destroyed[0];
    }

    public static int realisticCraterStaged(ServerLevel level, BlockPos center, double radius, int maxBlocks, ServerPlayer actor) {
        if (level == null || center == null || radius <= 0) return 0;
        List<BlockPos> positions = new ArrayList<>();
        // All positions are collected from the current terrain before any is broken.
        // StagedBlockBreaker then takes the list, so the return value counts queued blocks, not
        // broken ones.
        collectBowl(level, center, radius, maxBlocks, actor, positions::add);
        int count = positions.size();
        StagedBlockBreaker.submit(level, positions);
        return count;
    }

    public static int sphericalCrater(ServerLevel level, BlockPos center, double radius, int maxBlocks) {
        // Produces the same bowl as realisticCrater; no separate spherical shape is computed.
        return realisticCrater(level, center, radius, maxBlocks);
    }

    public static int sphericalCrater(ServerLevel level, BlockPos center, double radius, int maxBlocks, ServerPlayer actor) {
        return realisticCrater(level, center, radius, maxBlocks, actor);
    }

    public static int shallowBlast(ServerLevel level, BlockPos center, double radius, int maxBlocks) {
        return shallowBlast(level, center, radius, maxBlocks, null);
    }

    /**
     * Same shell scan as collectBowl, but with a flatter profile and breaking blocks directly.
     * There is no early exit for maxBlocks <= 0, but the loop conditions stop at once when total
     * is not below maxBlocks.
     */
    public static int shallowBlast(ServerLevel level, BlockPos center, double radius, int maxBlocks, ServerPlayer actor) {
        int maxR = (int) Math.ceil(Math.max(1.0, Math.min(radius, MAX_RADIUS)));
        // Clamped to 1..12; e.g. maxR 20 gives depthMax 3.6, so the centre depth is 4 and the
        // depth at distance 10 is round(2.7) = 3.
        double depthMax = Math.max(1.0, Math.min(maxR * 0.18, 12.0));
        int total = 0;
        for (int R = 1; R <= maxR && total < maxBlocks; R++) {
            int shellMin = (R == 1) ? 0 : (R - 1) * (R - 1);
            int shellMax = R * R;
            for (int dx = -R; dx <= R && total < maxBlocks; dx++) {
                for (int dz = -R; dz <= R && total < maxBlocks; dz++) {
                    int hd = dx * dx + dz * dz;
                    if (hd > shellMax || hd < shellMin) continue;
                    double dist = Math.sqrt(hd);
                    double profile = 1.0 - (dist / maxR) * (dist / maxR);
                    if (profile <= 0) continue;
                    int depth = (int) Math.round(depthMax * profile);
                    // Unlike collectBowl, every column inside the edge is cut at least one block
                    // below the centre's Y, e.g. at distance 19 of 20, where 3.6 * 0.0975 rounds
                    // to 0.
                    if (depth <= 0) depth = 1;
                    int bx = center.getX() + dx;
                    int bz = center.getZ() + dz;
                    int surfaceTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                    int floorY = center.getY() - depth;
                    for (int y = surfaceTop - 1; y >= floorY && total < maxBlocks; y--) {
                        BlockPos bp = new BlockPos(bx, y, bz);
                        BlockState s = level.getBlockState(bp);
                        if (s.isAir()) continue;
                        if (s.liquid()) continue;
                        if (s.getDestroySpeed(level, bp) < 0) continue;
                        if (s.is(Blocks.BEDROCK)) continue;
                        if (!FTBChunksCompat.allowsBlockDestruction(level, bp, actor)) continue;
                        breakBlockFast(level, bp);
                        total++;
                    }
                }
            }
        }
        return total;
    }

    public static int scatterEjecta(ServerLevel level, BlockPos center, double radius, int maxCount) {
        return scatterEjecta(level, center, radius, maxCount, null);
    }

    /**
     * Scans every column in a ring just outside the crater once and returns how many rubble blocks
     * were placed, at most maxCount.
     */
    public static int scatterEjecta(ServerLevel level, BlockPos center, double radius, int maxCount, ServerPlayer actor) {
        int maxR = (int) Math.ceil(Math.max(1.0, Math.min(radius, MAX_RADIUS)));
        int placed = 0;
        int bandMin = maxR;
        // Band from maxR to 1.3 times maxR, e.g. radius 10 covers distances 10 to 13.
        int bandMax = (int) Math.round(maxR * 1.3);
        for (int dx = -bandMax; dx <= bandMax && placed < maxCount; dx++) {
            for (int dz = -bandMax; dz <= bandMax && placed < maxCount; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist < bandMin || dist > bandMax) continue;
                // About 6% of the ring's columns are tried.
                if (level.getRandom().nextDouble() > 0.06) continue;
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos below = new BlockPos(x, top - 1, z);
                // Rubble goes only onto a solid surface block and only into an air cell.
                if (!level.getBlockState(below).isSolid()) continue;
                BlockPos place = new BlockPos(x, top, z);
                if (!level.getBlockState(place).isAir()) continue;
                if (BlockGuard.isUnbreakable(level.getBlockState(place))) continue;
                if (!FTBChunksCompat.allowsBlockDestruction(level, place, actor)) continue;
                // Weights out of ten: cobblestone 2, gravel 3, coarse dirt 3, stone 2.
                BlockState rubble = (switch (level.getRandom().nextInt(10)) {
                    case 0, 1 -> Blocks.COBBLESTONE;
                    case 2, 3, 4 -> Blocks.GRAVEL;
                    case 5, 6, 7 -> Blocks.COARSE_DIRT;
                    default -> Blocks.STONE;
                }).defaultBlockState();
                level.setBlock(place, rubble, 18);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Queues count jobs on DeferredBlastWork for this level's dimension. Each job gets a level
     * when it runs and places at most one rubble block in the same band as scatterEjecta; here the
     * radius is capped at 160.
     */
    public static void scatterEjectaStaged(ServerLevel level, BlockPos center, double radius, int count, ServerPlayer actor) {
        if (level == null || center == null || count <= 0) return;
        int maxR = (int) Math.ceil(Math.max(1.0, Math.min(radius, 160.0)));
        int bandMin = maxR;
        int bandMax = (int) Math.round(maxR * 1.3);
        ResourceKey<Level> dim = level.dimension();
        for (int i = 0; i < count; i++) {
            DeferredBlastWork.add(dim, lvl -> {
                // Up to 6 attempts to find a free spot in the ring for one rubble block.
                for (int attempt = 0; attempt < 6; attempt++) {
                    // Random offsets cover the whole square around the ring, so draws outside the
                    // band use up an attempt, and a job may place nothing.
                    int dx = lvl.getRandom().nextInt(bandMax * 2 + 1) - bandMax;
                    int dz = lvl.getRandom().nextInt(bandMax * 2 + 1) - bandMax;
                    double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                    if (dist < bandMin || dist > bandMax) continue;
                    int x = center.getX() + dx;
                    int z = center.getZ() + dz;
                    int top = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos below = new BlockPos(x, top - 1, z);
                    if (!lvl.getBlockState(below).isSolid()) continue;
                    BlockPos place = new BlockPos(x, top, z);
                    if (!lvl.getBlockState(place).isAir()) continue;
                    if (BlockGuard.isUnbreakable(lvl.getBlockState(place))) continue;
                    if (!FTBChunksCompat.allowsBlockDestruction(lvl, place, actor)) continue;
                    BlockState rubble = (switch (lvl.getRandom().nextInt(10)) {
                        case 0, 1 -> Blocks.COBBLESTONE;
                        case 2, 3, 4 -> Blocks.GRAVEL;
                        case 5, 6, 7 -> Blocks.COARSE_DIRT;
                        default -> Blocks.STONE;
                    }).defaultBlockState();
                    lvl.setBlock(place, rubble, 18);
                    break;
                }
            });
        }
    }

    /**
     * Queues count jobs, and each picks one random point within 0.8 of radius around the block
     * centre. Fire is set at that point's surface cell if the cell is air and the claim check
     * allows; each job gets one try, and radius is not clamped here.
     */
    public static void igniteRingStaged(ServerLevel level, BlockPos center, double radius, int count, ServerPlayer actor) {
        if (level == null || center == null || count <= 0) return;
        ResourceKey<Level> dim = level.dimension();
        for (int i = 0; i < count; i++) {
            DeferredBlastWork.add(dim, lvl -> {
                double ang = lvl.getRandom().nextDouble() * Math.PI * 2.0;
                double rr = lvl.getRandom().nextDouble() * radius * 0.8;
                int fx = (int) Math.floor(center.getX() + 0.5 + Math.cos(ang) * rr);
                int fz = (int) Math.floor(center.getZ() + 0.5 + Math.sin(ang) * rr);
                int top = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz);
                BlockPos firePos = new BlockPos(fx, top, fz);
                if (lvl.getBlockState(firePos).isAir()
                        && FTBChunksCompat.allowsBlockDestruction(lvl, firePos, actor)) {
                    lvl.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 3);
                }
            });
        }
    }

    /**
     * Queues count jobs, and each tries up to six random surface points between 0.3 and 1.0 of the
     * clamped radius. The first grass, dirt, coarse dirt or podzol block found is turned into
     * radiation dirt.
     */
    public static void falloutDirtStaged(ServerLevel level, BlockPos center, double radius, int count, ServerPlayer actor, float chance) {
        if (level == null || center == null || count <= 0) return;
        int maxR = (int) Math.ceil(Math.max(1.0, Math.min(radius, 160.0)));
        ResourceKey<Level> dim = level.dimension();
        for (int i = 0; i < count; i++) {
            DeferredBlastWork.add(dim, lvl -> {
                for (int attempt = 0; attempt < 6; attempt++) {
                    double a = lvl.getRandom().nextDouble() * Math.PI * 2.0;
                    double rr = 0.3 + 0.7 * lvl.getRandom().nextDouble();
                    double dist = maxR * rr;
                    int fx = center.getX() + (int) Math.round(Math.cos(a) * dist);
                    int fz = center.getZ() + (int) Math.round(Math.sin(a) * dist);
                    int top = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz);
                    BlockPos below = new BlockPos(fx, top - 1, fz);
                    BlockState bst = lvl.getBlockState(below);
                    if (bst.isAir() || bst.is(Blocks.BEDROCK)) continue;
                    if (!bst.isSolid()) continue;
                    // chance is rolled on every attempt, so a job can still succeed after an early
                    // roll fails.
                    if (lvl.getRandom().nextFloat() > chance) continue;
                    if (!FTBChunksCompat.allowsBlockDestruction(lvl, below, actor)) continue;
                    Block b = bst.getBlock();
                    // Any other solid block uses up an attempt without being changed; the loop
                    // ends early only after a conversion.
                    if (b == Blocks.GRASS_BLOCK
                            || b == Blocks.DIRT
                            || b == Blocks.COARSE_DIRT
                            || b == Blocks.PODZOL) {
                        lvl.setBlock(below, ModBlocks.RADIATION_DIRT.get().defaultBlockState(), 3);
                        break;
                    }
                }
            });
        }
    }
}
