/*
 * Keeps chunks loaded by holding a PORTAL ticket of radius 2 per chunk, shared between callers
 * through a per-dimension reference count. acquire adds the ticket only on the first reference,
 * and release removes it when the last reference goes. A server tick hook re-adds the ticket for
 * every tracked chunk once per second, and server stop wipes the counts. Ticket is the
 * caller-facing handle: it remembers which chunk keys it took, caps how many it holds at
 * maxChunks, and gives them back through retainNear or releaseAll, so each handle should end with
 * releaseAll.
 */
package by.TeldeNex.pud.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 区块强加载：通过 PORTAL ticket 让指定区块保持加载。
 *
 * <p>该系统按维度引用计数，引用归零时自动释放对应 PORTAL ticket。
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class ChunkForceLoadHelper {
    private ChunkForceLoadHelper() {}

    /**
     * Maps a dimension key to a packed chunk key and then to a reference count. A key is present
     * only while its count is at least 1, and the inner HashMaps are changed only inside the
     * synchronized methods.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Integer>> REFS = new ConcurrentHashMap<>();

    /** 为某个维度的区块增加一次引用（PORTAL ticket，radius 2）。 */
    public static synchronized void acquire(ServerLevel level, long chunkKey) {
        Map<Long, Integer> map = REFS.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        int count = map.getOrDefault(chunkKey, 0);
        // Only the first reference adds the ticket. If adding throws, the method returns before
        // recording a count, so the next acquire tries again.
        if (count == 0) {
            try {
                level.getChunkSource().addTicketWithRadius(
                        TicketType.PORTAL,
                        new ChunkPos(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)),
                        2);
            } catch (Throwable ignored) { return; }
        }
        map.put(chunkKey, count + 1);
    }

    /** 释放一次引用；引用归零时移除 ticket。 */
    public static synchronized void release(ServerLevel level, long chunkKey) {
        Map<Long, Integer> map = REFS.get(level.dimension());
        if (map == null) return;
        int count = map.getOrDefault(chunkKey, 0);
        // A count of 1 means this is the last reference. A key with no recorded count (0) also
        // lands here and still gets a removal call.
        if (count <= 1) {
            map.remove(chunkKey);
            try {
                level.getChunkSource().removeTicketWithRadius(
                        TicketType.PORTAL,
                        new ChunkPos(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)),
                        2);
            } catch (Throwable ignored) {}
        } else {
            map.put(chunkKey, count - 1);
        }
    }

    /** 服务器关闭时清空引用表，确保下次启动不携带旧引用。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        REFS.clear();
    }

    /** 每秒续期所有仍被引用区块的 PORTAL ticket；它在最后一次添加 300 tick 后自行过期。 */
    @SubscribeEvent
    public static synchronized void onServerTick(ServerTickEvent.Post event) {
        // Runs on every 20th server tick, which is once per second at the normal 20 ticks per
        // second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (Map.Entry<ResourceKey<Level>, Map<Long, Integer>> e : REFS.entrySet()) {
            ServerLevel level = event.getServer().getLevel(e.getKey());
            // Dimensions that are not currently loaded are skipped but keep their counts.
            if (level == null) continue;
            for (long key : e.getValue().keySet()) {
                try {
                    level.getChunkSource().addTicketWithRadius(
                            TicketType.PORTAL,
                            new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key)),
                            2);
                } catch (Throwable ignored) {}
            }
        }
    }

    /** 当前跟踪的区块数。 */
    public static int trackedChunks() {
        int n = 0;
        for (Map<Long, Integer> m : REFS.values()) n += m.size();
        return n;
    }

    /** 一组强加载句柄；结束时统一释放。 */
    public static final class Ticket {
        private final ServerLevel level;
        private final Set<Long> held = new HashSet<>();
        private final int maxChunks;

        public Ticket(ServerLevel level) { this(level, 96); }

        public Ticket(ServerLevel level, int maxChunks) {
            this.level = level;
            // The cap never drops below 9, which is the 3x3 square that acquireAround takes at
            // radius 1.
            this.maxChunks = Math.max(9, maxChunks);
        }

        public ServerLevel level() { return level; }
        public int size() { return held.size(); }

        public void acquireAround(double x, double z, int chunkRadius) {
            int r = Math.max(0, chunkRadius);
            // Block coordinates become chunk coordinates by flooring and then an arithmetic shift
            // by 4. So x = -1.5 floors to -2 and gives chunk -1, and x = 31.9 gives chunk 1.
            int cx = (int) Math.floor(x) >> 4;
            int cz = (int) Math.floor(z) >> 4;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    long key = ChunkPos.pack(cx + dx, cz + dz);
                    // Keys this handle already holds are skipped, so one handle never counts a
                    // chunk twice. Once the cap is reached, the rest of the square is left out.
                    if (held.contains(key)) continue;
                    if (held.size() >= maxChunks) return;
                    acquire(level, key);
                    held.add(key);
                }
            }
        }

        /**
         * 沿 a→b 路径每 8 格预加载一次周围区块。每次加载仍受 maxChunks 限制，
         * 仅进入 held 并实际 acquire 的区块才会保留强加载。
         */
        public void acquireCorridor(Vec3 a, Vec3 b, int chunkRadius, double maxLength) {
            Vec3 delta = b.subtract(a);
            // A near-zero segment cannot be normalized, so the method falls back to the area
            // around a.
            if (delta.lengthSqr() < 1.0e-4) { acquireAround(a.x, a.z, chunkRadius); return; }
            // Path length is clipped to at least 8 and at most maxLength. A 30-block segment with
            // maxLength 20 gets len 20 and samples at d = 0, 8 and 16.
            double len = Math.min(delta.length(), Math.max(8.0, maxLength));
            Vec3 dir = delta.normalize();
            for (double d = 0.0; d <= len; d += 8.0) {
                Vec3 p = a.add(dir.scale(d));
                acquireAround(p.x, p.z, chunkRadius);
                if (held.size() >= maxChunks) return;
            }
        }

        public void retainNear(Collection<Vec3> anchors, double maxDist) {
            // With no anchors, nothing is released rather than everything.
            if (held.isEmpty() || anchors.isEmpty()) return;
            double limit2 = maxDist * maxDist;
            Iterator<Long> it = held.iterator();
            while (it.hasNext()) {
                long key = it.next();
                // Distance is measured from the chunk centre, so chunk (2, -1) becomes block (40,
                // -8).
                double wx = (ChunkPos.getX(key) << 4) + 8.0;
                double wz = (ChunkPos.getZ(key) << 4) + 8.0;
                boolean near = false;
                for (Vec3 a : anchors) {
                    double dx = wx - a.x;
                    double dz = wz - a.z;
                    // Squared distances avoid a square root. Only the horizontal plane counts, and
                    // the anchors' y is ignored.
                    if (dx * dx + dz * dz <= limit2) { near = true; break; }
                }
                if (!near) {
                    release(level, key);
                    // Removing through the iterator keeps held in step with the references just
                    // dropped.
                    it.remove();
                }
            }
        }

        public void releaseAll() {
            // Afterwards the handle holds nothing, and acquireAround can fill it again.
            for (long key : held) release(level, key);
            held.clear();
        }
    }
}
