/*
 * Queues side-effecting operations tagged with a dimension and runs them in FIFO order at the end
 * of server ticks, a bounded number per tick. add appends to a single ArrayDeque that it shares
 * with the tick handler. The tick handler resolves each dimension to a loaded level and runs the
 * operation there, and server stop drops whatever is left.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.ArrayDeque;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 延后执行的爆炸体量变更队列：按“操作数量 + 纳秒预算”双重上限，
 * 把可以延后几个 tick 再做的操作拆散到多个服务器 tick 执行，平滑峰值耗时。
 *
 * <p>超出本 tick 预算的操作留到下一 tick 继续执行；队列已满时新操作被丢弃。
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class DeferredBlastWork {
    /** 每服务器 tick 最多执行的操作数上限。 */
    private static final int MAX_OPS_PER_TICK = 32;
    /** 单服 tick 延步操作允许占用的纳秒预算（约 2.5 ms）。 */
    private static final long MAX_NS_PER_TICK = 2_500_000L;
    /**
     * Cap on queued entries. At this size, add returns without queuing anything.
     */
    private static final int MAX_QUEUE = 8192;

    @FunctionalInterface
    public interface Op {
        /** 在可用的 {@link ServerLevel} 上执行副作用（level 保证不为 null）。 */
        void run(ServerLevel level);
    }

    private record Entry(ResourceKey<Level> dimension, Op op) {}

    private static final ArrayDeque<Entry> QUEUE = new ArrayDeque<>();

    private DeferredBlastWork() {}

    /** 排入一个延步操作；队列满时丢弃该新操作。 */
    public static void add(ResourceKey<Level> dimension, Op op) {
        // A null dimension or op is ignored outright.
        if (dimension == null || op == null) return;
        if (QUEUE.size() >= MAX_QUEUE) {
            return;
        }
        QUEUE.addLast(new Entry(dimension, op));
    }

    public static int pending() { return QUEUE.size(); }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (QUEUE.isEmpty()) return;
        long start = System.nanoTime();
        int done = 0;
        // 双重背压：操作数上限 + 纳秒预算，队列按 FIFO 排空。
        while (!QUEUE.isEmpty() && done < MAX_OPS_PER_TICK) {
            Entry entry = QUEUE.pollFirst();
            if (entry == null) break;
            try {
                ServerLevel level = event.getServer().getLevel(entry.dimension());
                // If the dimension is not loaded, the op is discarded rather than requeued, yet it
                // still counts toward this tick's limit.
                if (level != null) entry.op().run(level);
            } catch (Throwable t) {
                // 异常只记录，不影响后续操作执行
                Pu_Dragon.LOGGER.warn("[延迟破坏任务] 操作异常已忽略: {}", t.toString());
            }
            done++;
            // The time check comes after the op runs. So every tick that finds work runs at least
            // one op, even if that one op takes longer than 2.5 ms.
            if ((System.nanoTime() - start) > MAX_NS_PER_TICK) break;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Pending ops are dropped without being run.
        QUEUE.clear();
    }
}
