/*
 * Queues block positions per ServerLevel and clears them during server ticks through a
 * SectionCraterBreaker kept for each level. submit appends positions up to a cap for each level.
 * onServerTick first flushes queued chunk broadcasts. It then either drains every queue in one
 * tick, or, when staged destruction is on, clears up to PER_TICK_BUDGET positions per level per
 * tick. A level's breaker lives across ticks and is submitted and dropped only once its queue is
 * empty. As a result, the chunk broadcasts for one job go out together at the end rather than once
 * per tick.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.config.ModConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 通用式分段方块破坏调度器。
 *
 * 破坏方块的效果把"想要清空的坐标集合"通过 {@link #submit(ServerLevel, List)} 登记进队列，
 * 由本监听器每 tick 最多处理 {@link #PER_TICK_BUDGET} 个位置，经 {@link SectionCraterBreaker}
 * 清空，队列处理完后统一提交。未启用分段破坏时，一个 tick 内处理完全部队列。
 *
 * 分工：
 * - 调用方只负责"决定哪些格被炸"，并通过本类登记；
 * - 调度（每 tick 消耗预算）+ 空气化 + 不可破坏判定 由本类和 SectionCraterBreaker 完成。
 * - 队列键是 ServerLevel，多个世界的队列互不影响。
 *
 * 上限保护：单个世界的待执行位置数受 {@link #MAX_JOB_BLOCKS} 约束；若本次登记总量
 * 加上现有队列已超出该上限，则只登记前 {@code MAX_JOB_BLOCKS - 现有大小} 个，
 * 避免队列无界堆积。
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class StagedBlockBreaker {

    /** 每 tick 最多处理的位置数。 */
    private static final int PER_TICK_BUDGET = 600;

    /** 单世界待执行位置上限——超出部分直接丢弃，避免队列无界堆积。 */
    private static final int MAX_JOB_BLOCKS = 20_000;

    /**
     * Positions for each level, in the order they were submitted. The head of each list is
     * consumed first and the tail waits for later ticks.
     */
    private static final Map<ServerLevel, List<BlockPos>> PENDING =
            new HashMap<>();
    /** 跨 tick 复用每世界的破坏器，队列清空后统一提交。 */
    private static final Map<ServerLevel, SectionCraterBreaker> sectionBreakers =
            new IdentityHashMap<>();

    private StagedBlockBreaker() {}

    /**
     * 登记一个"待清空方块位置列表"。调度器会在后续服务器 tick 中按预算逐块处理。
     * 可多次调用累加；同一 ServerLevel 的多个请求合并处理。
     *
     * 防护：单个 ServerLevel 的待执行位置上限为 {@link #MAX_JOB_BLOCKS}。若登记后总量
     * 将超过该上限，只保留前若干个位置入队。
     */
    public static void submit(ServerLevel level, List<BlockPos> positions) {
        if (level == null || positions == null || positions.isEmpty()) return;
        List<BlockPos> queue = PENDING.computeIfAbsent(level, k -> new ArrayList<>());
        // Example: with 19,500 positions already queued and 1,000 new ones, room is 500. Only the
        // first 500 are added and the other 500 are dropped.
        int room = Math.max(0, MAX_JOB_BLOCKS - queue.size());
        // When the level's queue is already at the cap, the whole request is ignored.
        if (room <= 0) return;
        if (positions.size() > room) {
            queue.addAll(positions.subList(0, room));
        } else {
            queue.addAll(positions);
        }
    }

    /** 查询某世界当前剩余待清空的方块数量，用于 UI/调试显示。 */
    public static int pendingCount(ServerLevel level) {
        // A level with no queue reports zero.
        List<BlockPos> q = PENDING.get(level);
        return q == null ? 0 : q.size();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // 先 flush 已排队的区块广播
        SectionChunkBroadcaster.processPending();

        // The flag is read on every tick, so switching it takes effect on the next tick, even
        // mid-job.
        if (!ModConfig.stagedBlockDestruction) {
            // 未启用分段破坏：本 tick 一次性清完全部队列
            if (PENDING.isEmpty()) return;
            Iterator<Map.Entry<ServerLevel, List<BlockPos>>> itAll = PENDING.entrySet().iterator();
            while (itAll.hasNext()) {
                Map.Entry<ServerLevel, List<BlockPos>> e = itAll.next();
                ServerLevel level = e.getKey();
                List<BlockPos> q = e.getValue();
                // Entries without a level are removed before a breaker is created for them.
                if (level == null) { itAll.remove(); continue; }
                var b = sectionBreakers.computeIfAbsent(level, SectionCraterBreaker::new);
                for (BlockPos pos : q) {
                    // Each position is checked separately and any failure is swallowed, so one bad
                    // position does not stop the rest of the queue or the submit.
                    try {
                        if (!level.isLoaded(pos)) continue;
                        if (level.getBlockState(pos).isAir()) continue;
                        b.setAir(pos.getX(), pos.getY(), pos.getZ());
                    } catch (Throwable ignore) {}
                }
                // Submitting and then removing the breaker makes the level's next job start with
                // an empty cache.
                b.submit();
                sectionBreakers.remove(level);
                itAll.remove();
            }
            return;
        }
        if (PENDING.isEmpty()) return;

        Iterator<Map.Entry<ServerLevel, List<BlockPos>>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ServerLevel, List<BlockPos>> entry = iterator.next();
            ServerLevel level = entry.getKey();
            List<BlockPos> queue = entry.getValue();
            // An empty queue can remain from an earlier drain. Its breaker, if any, is discarded
            // without a submit.
            if (queue.isEmpty() || level == null) {
                sectionBreakers.remove(level);
                iterator.remove();
                continue;
            }

            // Example: with 1,500 positions queued, the budget is 600, then 600, then 300; the
            // breaker is submitted on the third tick.
            int budget = Math.min(PER_TICK_BUDGET, queue.size());
            var b = sectionBreakers.computeIfAbsent(level, SectionCraterBreaker::new);
            for (int i = 0; i < budget; i++) {
                BlockPos pos = queue.get(i);
                try {
                    if (!level.isLoaded(pos)) continue;        // 区块没加载就跳过，避免触发区块加载
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;               // 已被清空（玩家、其它爆炸）
                    b.setAir(pos.getX(), pos.getY(), pos.getZ());
                } catch (Throwable ignore) {
                    // 吞异常保守处理，不影响其余位置
                }
            }
            // 从头部移除已处理的条目；剩余的下 tick 继续
            queue.subList(0, budget).clear();
            // Broadcasting waits until the whole queue is done. Blocks cleared on earlier ticks
            // stay written in the sections but are not sent until then.
            if (queue.isEmpty()) {
                b.submit();
                sectionBreakers.remove(level);
                iterator.remove();
            }
        }
    }
}
