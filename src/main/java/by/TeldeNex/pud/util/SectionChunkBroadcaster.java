/*
 * Re-sends whole chunks, with lighting, to the players tracking them, spread over several calls.
 * enqueue appends a chunk to its level's queue, and each processPending call sends up to three
 * chunks per level. send rebuilds heightmaps and light for the chunk before building the packet.
 */
package by.TeldeNex.pud.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 把发生大范围变化的区块批量重新推送给客户端。
 *
 * 每次处理每个维度最多发送 PER_TICK_BUDGET 个区块，多余的留到下一次，平滑单 tick
 * 内区块包编码及广播的尖峰占用。
 */
public final class SectionChunkBroadcaster {
    private static final int PER_TICK_BUDGET = 3;
    /**
     * Keyed by level instance identity. The order in which levels are visited is not defined, and
     * a level's entry disappears once its queue is drained.
     */
    private static final Map<ServerLevel, Deque<LevelChunk>> PENDING = new IdentityHashMap<>();

    private SectionChunkBroadcaster() {}

    /** 排入一个待推送区块；同一区块可重复排入。 */
    public static void enqueue(ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null) return;
        // There is no de-duplication, so a chunk queued twice is sent twice.
        PENDING.computeIfAbsent(level, k -> new ArrayDeque<>()).addLast(chunk);
    }

    /** 每个维度最多推送 PER_TICK_BUDGET 个区块，队列清空的维度被移除。 */
    public static void processPending() {
        if (PENDING.isEmpty()) return;
        Iterator<Map.Entry<ServerLevel, Deque<LevelChunk>>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerLevel, Deque<LevelChunk>> e = it.next();
            ServerLevel level = e.getKey();
            Deque<LevelChunk> queue = e.getValue();
            int sent = 0;
            // Example: seven queued chunks in one level go out as 3, 3 and 1 over three calls,
            // after which the level's entry is removed.
            while (!queue.isEmpty() && sent < PER_TICK_BUDGET) {
                LevelChunk chunk = queue.pollFirst();
                send(level, chunk);
                sent++;
            }
            if (queue.isEmpty()) it.remove();
        }
    }

    private static void send(ServerLevel level, LevelChunk chunk) {
        // A failure drops only this chunk. It was already taken off its queue and is not retried.
        try {
            ChunkPos pos = chunk.getPos();
            ThreadedLevelLightEngine lightEngine =
                    level.getChunkSource().getLightEngine();
            // Heightmaps and light sources are rebuilt first because the packet is filled from the
            // chunk and the light engine when it is constructed.
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            chunk.initializeLightSources();
            lightEngine.propagateLightSources(pos);
            // Marked unsaved so the changed chunk is written on the next save.
            chunk.markUnsaved();
            ClientboundLevelChunkWithLightPacket pkt =
                    new ClientboundLevelChunkWithLightPacket(
                            chunk, lightEngine, null, null);
            for (ServerPlayer sp
                    : level.getChunkSource().chunkMap.getPlayers(pos, false)) {
                sp.connection.send(pkt);
            }
        } catch (Throwable ignored) {
            // 单个区块推送失败不得影响后续或宿主 tick
        }
    }
}
