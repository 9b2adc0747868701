/*
 * Carves a round area over several ticks. The constructor collects every chunk whose nearest point
 * lies within radius of center and orders them nearest first; each tick then takes up to
 * chunksPerTick chunks from that queue. In a loaded chunk, every column is cleared to air above
 * its FloorProvider height by writing the sections directly, and the surface block can be replaced
 * through SurfaceProvider. The chunk then gets its heightmaps and light rebuilt and a full chunk
 * packet is sent to its watchers. An unloaded chunk is reported through ChunkWatcher and passed
 * over for good. After construction, only the cursor and the counters change, and isDone, progress
 * and the counter getters read them.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 分块雕刻器：在若干 server tick 内把范围内每列地表以上的方块清空，并可替换地表方块。
 *
 * 本类不使用阻塞 getChunk。每 tick 只处理预算内的区块：
 *   - getChunkNow 命中：直接在区块段内批量写 BlockState，跳过 ServerLevel.setBlock；
 *     之后重算高度图与光照，并向观察该区块的玩家整块重发区块包；
 *   - 未命中：通知 ChunkWatcher 后跳过该区块，不再重试。
 *
 * 调度策略：按区块到中心的最近水平距离升序处理。
 */
public final class StarCarver {

    /** 每 tick 处理的区块数预算；需控制上限避免单 tick 触发过多光照重算。 */
    public static final int DEFAULT_CHUNKS_PER_TICK = 8;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final ServerLevel level;
    private final BlockPos center;
    /**
     * Horizontal radius in blocks. It is used only when the chunk queue is collected.
     */
    private final double radius;
    private final FloorProvider floors;
    private final SurfaceProvider surface;
    private final ChunkWatcher watcher;
    /**
     * At least 1, so every tick call advances the cursor while chunks remain.
     */
    private final int chunksPerTick;

    /**
     * queue and distances run in parallel: entry i of distances is the nearest-point distance of
     * chunk i of queue, nearest first.
     */
    private final List<ChunkPos> queue = new ArrayList<>();
    private final List<Double> distances = new ArrayList<>();
    /**
     * Index of the next chunk to visit. Both carved and skipped chunks advance it, so no chunk is
     * visited twice.
     */
    private int cursor = 0;
    private int sectionsCleared = 0;
    private int blocksCleared = 0;
    private int chunksDone = 0;
    private int chunksSkipped = 0;
    /**
     * Taken at construction, so the logged duration includes the time spent waiting between ticks.
     */
    private final long startNanos = System.nanoTime();

    /** 返回该列的地表高度；{@link Integer#MIN_VALUE} 表示该列不处理。 */
    public interface FloorProvider { int floor(int x, int z); }
    /**
     * 为地表方块决定新状态；只对非空气、可破坏的地表格调用。
     * 返回 {@code null} 或原状态表示保持原样。
     */
    public interface SurfaceProvider {
        BlockState at(int x, int y, int z, BlockState current);
    }
    public interface ChunkWatcher {
        /**
         * Called for a chunk that was not loaded when its turn came; the chunk is not retried
         * afterwards.
         */
        void onChunkNeeded(ChunkPos pos);
        /**
         * Called after a loaded chunk has been carved, even when nothing in it changed.
         */
        void onChunkDone(ChunkPos pos);
    }

    public StarCarver(ServerLevel level, BlockPos center, double radius,
                      FloorProvider floors, SurfaceProvider surface,
                      ChunkWatcher watcher, int chunksPerTick) {
        this.level = level;
        this.center = center;
        this.radius = radius;
        this.floors = floors;
        this.surface = surface;
        this.watcher = watcher;
        this.chunksPerTick = Math.max(1, chunksPerTick);
        // The queue is fixed here and is never collected again.
        collectChunks();
    }

    public StarCarver(ServerLevel level, BlockPos center, double radius, FloorProvider floors) {
        // No surface replacement and no watcher, with the default chunk budget.
        this(level, center, radius, floors, null, null, DEFAULT_CHUNKS_PER_TICK);
    }

    private void collectChunks() {
        // The conversion floors the coordinate: for center x 10 and radius 20, x -10 gives chunk
        // -1 and x 30 gives chunk 1.
        int minCX = SectionPos.blockToSectionCoord(center.getX() - radius);
        int maxCX = SectionPos.blockToSectionCoord(center.getX() + radius);
        int minCZ = SectionPos.blockToSectionCoord(center.getZ() - radius);
        int maxCZ = SectionPos.blockToSectionCoord(center.getZ() + radius);
        List<ChunkPos> list = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // Clamping the center into the chunk's x range gives the chunk's nearest point.
                // Example: center x 40 and chunk 0 gives 16 - 40 = -24; a chunk that contains the
                // center gives 0.
                double dx = Math.max(cx * 16.0, Math.min(center.getX(), cx * 16.0 + 16.0)) - center.getX();
                double dz = Math.max(cz * 16.0, Math.min(center.getZ(), cz * 16.0 + 16.0)) - center.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // The test uses the nearest point, so edge chunks that only touch the circle are
                // included.
                if (d <= radius) {
                    list.add(new ChunkPos(cx, cz));
                    dist.add(d);
                }
            }
        }
        // 按距离升序
        Integer[] idx = new Integer[list.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        // Sorting indices keeps each chunk paired with its distance. The object sort is stable, so
        // chunks at equal distance keep their x-then-z order.
        Arrays.sort(idx, (a, b) -> Double.compare(dist.get(a), dist.get(b)));
        for (int i : idx) {
            queue.add(list.get(i));
            distances.add(dist.get(i));
        }
    }

    public boolean isDone() { return cursor >= queue.size(); }

    public float progress() {
        // An empty queue reports full progress.
        return queue.isEmpty() ? 1f : (float) cursor / queue.size();
    }

    /**
     * 执行一 tick 的雕刻。返回是否全部完成（调用方可据此取消 tick 注册）。
     * 未加载的区块被跳过并通知 watcher。
     */
    public boolean tick() {
        int budget = chunksPerTick;
        while (budget > 0 && cursor < queue.size()) {
            ChunkPos pos = queue.get(cursor);
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk == null) {
                chunksSkipped++;
                if (watcher != null) watcher.onChunkNeeded(pos);
                cursor++;
                // A skipped chunk uses up budget just like a carved one.
                budget--;
                continue;
            }
            carveChunk(chunk);
            chunksDone++;
            if (watcher != null) watcher.onChunkDone(pos);
            cursor++;
            budget--;
        }
        // The check comes after the loop, so every call made once the queue is used up logs the
        // summary again and returns true.
        if (isDone()) {
            long ms = (System.nanoTime() - startNanos) / 1_000_000L;
            Pu_Dragon.LOGGER.info("雕刻完成: {} 区块(跳过 {}), 整段清空 {} 段, 方块清除 {}, 耗时 {} ms",
                    chunksDone, chunksSkipped, sectionsCleared, blocksCleared, ms);
            return true;
        }
        return false;
    }

    /** 连续执行 tick 直到完成，最多执行 safetyChunks 次。 */
    public void finishNow(int safetyChunks) {
        // The guard counts tick calls, not chunks. With safetyChunks 10 and a budget of 8, up to
        // 80 chunks can be handled.
        int guard = 0;
        while (!isDone() && guard++ < safetyChunks) tick();
    }

    private void carveChunk(LevelChunk chunk) {
        ChunkPos cpos = chunk.getPos();
        // 每列地表高度只采样一次，并记录最高地表
        int[] columnFloors = new int[256];
        int minBlockX = cpos.getMinBlockX();
        int minBlockZ = cpos.getMinBlockZ();
        int validColumns = 0;
        int highestFloor = Integer.MIN_VALUE;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // The provider is called exactly once per column, 256 times per chunk.
                int f = floors.floor(minBlockX + dx, minBlockZ + dz);
                if (f != Integer.MIN_VALUE) {
                    // Floors are raised to at least getMinY() + 4, and clearing starts at floor +
                    // 1. So the bottom five layers of the world are never carved.
                    f = Math.max(f, level.getMinY() + 4);
                }
                // The column index is dx * 16 + dz; later loops decode it with idx >> 4 and idx &
                // 15.
                columnFloors[dx * 16 + dz] = f;
                if (f != Integer.MIN_VALUE) {
                    validColumns++;
                    if (f > highestFloor) highestFloor = f;
                }
            }
        }

        LevelChunkSection[] sections = chunk.getSections();
        boolean[] changed = new boolean[sections.length];
        // 需要处理的列索引（避免 inner loop 重复判定）
        int[] validIdx = new int[validColumns];
        {
            // Lists only the columns to process, so the per-section loops skip the columns marked
            // MIN_VALUE without testing them.
            int vi = 0;
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    if (columnFloors[dx * 16 + dz] != Integer.MIN_VALUE) {
                        validIdx[vi++] = dx * 16 + dz;
                    }
                }
            }
        }

        for (int si = 0; si < sections.length; si++) {
            LevelChunkSection section = sections[si];
            // Missing or all-air sections have nothing to clear.
            if (section == null || section.hasOnlyAir()) continue;
            // The lowest block y in the section; the section covers sectionY to sectionY + 15.
            int sectionY = SectionPos.sectionToBlockCoord(level.getSectionYFromSectionIndex(si));

            // 所有列都处理且整段在地表之上 → 直接换新空段
            if (validColumns == 256 && sectionY > highestFloor && !section.maybeHas(BlockGuard::isUnbreakable)) {
                // The new section is empty, so block entities in the replaced section are removed
                // from the chunk first.
                for (BlockPos bePos : new ArrayList<>(chunk.getBlockEntities().keySet())) {
                    if (bePos.getY() >= sectionY && bePos.getY() <= sectionY + 15) chunk.removeBlockEntity(bePos);
                }
                // Whole-section replacement needs all 256 columns active, a section base above
                // every floor, and no unbreakable block in the section. Otherwise the checks below
                // clear cell by cell.
                sections[si] = new LevelChunkSection(level.palettedContainerFactory());
                sectionsCleared++;
                changed[si] = true;
                continue;
            }
            // The section is above every floor, but some columns are inactive or an unbreakable
            // block is present. Only the listed columns are cleared, and unbreakable cells are
            // kept.
            if (sectionY > highestFloor) {
                // 段在地表之上但只有部分列需处理，无法段级替换：逐格清零
                boolean any = false;
                for (int ci = 0; ci < validIdx.length; ci++) {
                    int idx = validIdx[ci];
                    int dx = idx >> 4;
                    int dz = idx & 15;
                    for (int y = 0; y < 16; y++) {
                        BlockState bs = section.getBlockState(dx, y, dz);
                        if (bs.isAir() || BlockGuard.isUnbreakable(bs)) continue;
                        if (bs.hasBlockEntity()) chunk.removeBlockEntity(new BlockPos(minBlockX + dx, sectionY + y, minBlockZ + dz));
                        section.setBlockState(dx, y, dz, AIR, false);
                        blocksCleared++;
                        any = true;
                    }
                }
                if (any) changed[si] = true;
                continue;
            }

            // 段跨地表：仅清空地表以上 + 处理地表方块表面
            boolean any = false;
            for (int ci = 0; ci < validIdx.length; ci++) {
                int idx = validIdx[ci];
                int dx = idx >> 4;
                int dz = idx & 15;
                int f = columnFloors[idx];
                // Example: with sectionY 64, a floor of 70 clears y 71 to 79. A floor of 50 clears
                // the whole column from 64. A floor of 90 gives 91, which is beyond 79, so the
                // column is skipped.
                int startY = Math.max(sectionY, f + 1);
                if (startY > sectionY + 15) continue;
                for (int y = startY; y <= sectionY + 15; y++) {
                    BlockState bs = section.getBlockState(dx, y & 15, dz);
                    if (bs.isAir() || BlockGuard.isUnbreakable(bs)) continue;
                    if (bs.hasBlockEntity()) chunk.removeBlockEntity(new BlockPos(minBlockX + dx, y, minBlockZ + dz));
                    section.setBlockState(dx, y & 15, dz, AIR, false);
                    blocksCleared++;
                    any = true;
                }
            }
            if (any) changed[si] = true;

            // 表面决策：让调用方决定地表方块的新状态
            if (surface != null) {
                for (int ci = 0; ci < validIdx.length; ci++) {
                    int idx = validIdx[ci];
                    int dx = idx >> 4;
                    int dz = idx & 15;
                    int f = columnFloors[idx];
                    // Each column's surface block is handled only in the section whose y range
                    // contains that column's floor.
                    if (f < sectionY || f > sectionY + 15) continue;
                    BlockState cur = section.getBlockState(dx, f & 15, dz);
                    if (cur.isAir() || BlockGuard.isUnbreakable(cur)) continue;
                    BlockState want = surface.at(minBlockX + dx, f, minBlockZ + dz, cur);
                    // A null or identical state leaves the block alone and does not mark the
                    // section changed.
                    if (want == null || want == cur) continue;
                    section.setBlockState(dx, f & 15, dz, want, false);
                    changed[si] = true;
                }
            }
        }

        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        boolean anyChanged = false;
        for (int si = 0; si < sections.length; si++) {
            if (changed[si]) {
                anyChanged = true;
                // Sections that ended all air are not reported to the light engine.
                if (!sections[si].hasOnlyAir()) {
                    // 段仍非全空气时通知光照引擎
                    light.updateSectionStatus(
                            SectionPos.of(cpos, level.getSectionYFromSectionIndex(si)), false);
                }
            }
        }
        // A chunk where nothing changed gets no heightmap or light recompute and no packet.
        if (!anyChanged) return;
        flushChunk(chunk, light);
    }

    private void flushChunk(LevelChunk chunk,
                             ThreadedLevelLightEngine light) {
        ChunkPos cpos = chunk.getPos();
        // Direct section writes do not touch heightmaps, so all heightmap types are rebuilt from
        // the new section contents.
        Heightmap.primeHeightmaps(
                chunk, EnumSet.allOf(Heightmap.Types.class));
        // Light sources are collected again from the edited sections before propagation, so the
        // packet below carries light for the new terrain.
        chunk.initializeLightSources();
        light.propagateLightSources(cpos);
        // Marks the chunk for saving, because the section writes bypassed the level's own change
        // tracking.
        chunk.markUnsaved();

        ClientboundLevelChunkWithLightPacket packet =
                new ClientboundLevelChunkWithLightPacket(chunk, light, null, null);
        for (ServerPlayer player :
                level.getChunkSource().chunkMap.getPlayers(cpos, false)) {
            player.connection.send(packet);
        }
    }

    /**
     * Running totals of whole sections replaced and single blocks cleared; they are also reported
     * in the completion log.
     */
    public int sectionsCleared() { return sectionsCleared; }
    public int blocksCleared() { return blocksCleared; }
    public int chunksDone() { return chunksDone; }
    public int chunksSkipped() { return chunksSkipped; }
}
