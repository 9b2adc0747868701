/*
 * Batches direct writes into chunk sections and puts off the client updates until the end.
 * setBlock and setAir write block states in place and mark each touched section index per chunk.
 * getBlockState reads through the same chunk lookup. submit walks the cached chunks, reports each
 * dirty section that still holds blocks to the light engine, and hands each chunk with a dirty
 * section to SectionChunkBroadcaster. It then resets all caches. Because the chunk cache, the
 * dirty masks and the last-chunk shortcut are shared between calls, submit has to follow a batch's
 * writes before the instance starts a new batch.
 */
package by.TeldeNex.pud.util;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * 截面破坏器：直接写入区块段内的方块状态，并按 <b>区块 → 段</b> 记录改动，
 * 在 {@link #submit()} 时对每个被改动的区块统一处理光照状态并交给
 * {@link SectionChunkBroadcaster} 排队广播。
 *
 * 用法：
 * <pre>
 *   SectionCraterBreaker b = new SectionCraterBreaker(level);
 *   for (...) b.setAir(x, y, z);
 *   b.submit();
 * </pre>
 *
 * 约定：
 * - 写入立即作用于区块段，广播延后到 {@link #submit()}；
 * - 同一 {@code (x, y, z)} 可重复调用，后一次覆盖前一次；
 * - 被替换方块的 BlockEntity 会通过 {@code removeBlockEntity} 一并删除。
 */
public final class SectionCraterBreaker {

    private final ServerLevel level;

    /** 本次操作触达的区块缓存；未加载的区块 getChunkNow 返回 null，对其的写入会被丢弃。 */
    private final Long2ObjectMap<LevelChunk> chunkCache = new Long2ObjectOpenHashMap<>();

    /** 每区块的 dirty 段掩码，数组长度 = chunk.getSections().length；脏段索引置 true。 */
    private final Long2ObjectMap<boolean[]> dirtySections = new Long2ObjectOpenHashMap<>();

    /** 上一个命中的区块 key，同区块连续调用时跳过 Long2Object 查找。 */
    private long lastChunkKey = Long.MIN_VALUE;
    /**
     * Paired with lastChunkKey. A null here under a matching key means that chunk was not loaded,
     * so setBlock returns at once without another map lookup.
     */
    private LevelChunk lastChunk;
    private boolean[] lastDirty;

    public SectionCraterBreaker(ServerLevel level) {
        this.level = level;
    }

    /**
     * 把 (x,y,z) 写成目标状态。超出世界高度、区块未加载或不可破坏的方块会跳过。
     * 写入立即生效，但不会立即广播，由 {@link #submit()} 统一处理。
     */
    public void setBlock(int x, int y, int z, BlockState state) {
        // Accepts only heights from getMinY() to getMaxY() - 1. A y equal to getMaxY() is dropped,
        // so getSectionIndex below never sees a height outside the chunk's sections.
        if (y < level.getMinY() || y > level.getMaxY() - 1) return;
        // The arithmetic shift floors for negatives: x = -1 gives chunk -1, not 0, which matches
        // how chunks are keyed.
        long chunkKey = ChunkPos.pack(x >> 4, z >> 4);
        LevelChunk chunk;
        boolean[] dirty;
        if (chunkKey == lastChunkKey) {
            chunk = lastChunk;
            dirty = lastDirty;
            // Consecutive writes into an unloaded chunk are dropped here without touching the
            // maps.
            if (chunk == null) return;
        } else {
            lastChunkKey = chunkKey;
            // getChunkNow returns only chunks already loaded and never loads one. A null result
            // drops this write and is remembered through lastChunk for the following calls in the
            // same chunk.
            chunk = chunkCache.computeIfAbsent(chunkKey, k -> level.getChunkSource().getChunkNow(x >> 4, z >> 4));
            if (chunk == null) { lastChunk = null; lastDirty = null; return; }
            // The mask has one slot per section of the chunk, so the index from getSectionIndex
            // addresses it directly.
            dirty = dirtySections.computeIfAbsent(chunkKey, k -> new boolean[chunk.getSections().length]);
            lastChunk = chunk;
            lastDirty = dirty;
        }

        int sectionIdx = chunk.getSectionIndex(y);
        LevelChunkSection section = chunk.getSections()[sectionIdx];
        // The & 15 mask gives local coordinates 0..15 for negative positions too: x = -1 gives 15.
        BlockState prev = section.getBlockState(x & 15, y & 15, z & 15);
        // The guard runs before the write, so an unbreakable block is never replaced, even
        // temporarily.
        if (BlockGuard.isUnbreakable(prev)) return;
        // The false argument skips the section's locking. The returned value is the state that was
        // there before, and it is reused below for the no-change check.
        prev = section.setBlockState(x & 15, y & 15, z & 15, state, false);
        // Block states are shared instances, so identity comparison is enough. Rewriting the same
        // state leaves the section unmarked.
        if (prev == state) return;

        dirty[sectionIdx] = true;
        // Only the block entity is dropped. The section write triggers no neighbour, shape or
        // light updates; lighting is handled in submit.
        if (prev.hasBlockEntity()) chunk.removeBlockEntity(new BlockPos(x, y, z));
    }

    /**
     * 清空 (x,y,z)：含流体的方块替换为对应的流体方块，否则变为空气；
     * 空气和不可破坏的方块跳过。
     */
    public void setAir(int x, int y, int z) {
        // Goes through this breaker's own lookup, so a position in an unloaded chunk reads as air
        // and is skipped.
        BlockState cur = getBlockState(x, y, z);
        if (cur.isAir()) return;
        if (BlockGuard.isUnbreakable(cur)) return;
        // A block holding fluid becomes that fluid's own block (for example a waterlogged block
        // becomes the fluid block), so liquids stay in the crater.
        BlockState target = cur.getFluidState().isEmpty()
                ? Blocks.AIR.defaultBlockState()
                : cur.getFluidState().createLegacyBlock();
        setBlock(x, y, z, target);
    }

    /** 读取当前方块状态；区块未加载时视为空气。 */
    public BlockState getBlockState(int x, int y, int z) {
        long chunkKey = ChunkPos.pack(x >> 4, z >> 4);
        // Reuses the last-chunk shortcut from setBlock but never updates it; a miss goes through
        // the cache map.
        LevelChunk chunk = chunkKey == lastChunkKey
                ? lastChunk
                : chunkCache.computeIfAbsent(chunkKey, k -> level.getChunkSource().getChunkNow(x >> 4, z >> 4));
        if (chunk == null) return Blocks.AIR.defaultBlockState();
        return chunk.getBlockState(new BlockPos(x, y, z));
    }

    /**
     * 统一提交：
     * 1) 每个脏段若仍非全空气 → updateSectionStatus(…, false)；
     * 2) 每个有脏段的区块 → 交给 SectionChunkBroadcaster 排队广播。
     * 之后清空本批缓存。
     */
    public void submit() {
        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        LongArrayList removedChunks = new LongArrayList();

        ObjectIterator<Long2ObjectMap.Entry<LevelChunk>> it = chunkCache.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<LevelChunk> e = it.next();
            LevelChunk chunk = e.getValue();
            boolean[] dirty = dirtySections.get(e.getLongKey());
            // Chunks that were only read through getBlockState have no mask and are passed over.
            if (dirty == null) continue;

            LevelChunkSection[] sections = chunk.getSections();
            boolean any = false;
            for (int i = 0; i < dirty.length; i++) {
                if (!dirty[i]) continue;
                any = true;
                // Sections that became all air are left out. Sections still holding blocks are
                // reported as not empty so the light engine keeps their data.
                if (!sections[i].hasOnlyAir()) {
                    lightEngine.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
                }
            }
            if (any) {
                // A chunk is queued only if at least one of its sections changed, so a batch of
                // no-op writes sends nothing to clients.
                refreshChunk(chunk);
                removedChunks.add(e.getLongKey());
            }
        }

        // 重置本批缓存
        chunkCache.clear();
        dirtySections.clear();
        // Resetting the key together with the cached chunk makes the next batch fetch every chunk
        // afresh, instead of reusing a chunk reference from an earlier batch.
        lastChunkKey = Long.MIN_VALUE;
        lastChunk = null;
        lastDirty = null;
    }

    /** 把区块交给 SectionChunkBroadcaster 排队广播。 */
    private void refreshChunk(LevelChunk chunk) {
        SectionChunkBroadcaster.enqueue(level, chunk);
    }

    /**
     * True while the chunk cache holds nothing, as right after construction or after submit.
     */
    public boolean isEmpty() {
        return chunkCache.isEmpty();
    }
}
