/*
 * Queues area excavation jobs and advances them a little on each server tick instead of clearing
 * everything at once. enqueue builds a SweepTask and appends it to a shared static list.
 * onServerTick walks that list from its head. Each visited task force-loads the chunks around its
 * center and drives a StarCarver one step. A task is dropped when it reports done, when its
 * dimension can no longer be found, or when it throws. Every removal path calls dispose first so
 * the chunk tickets are released, and onServerStopped does the same for whatever is left.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.util.ChunkForceLoadHelper;
import by.TeldeNex.pud.util.StarCarver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 激光开挖：按 tick 分批推进的开挖任务队列。
 * <ul>
 *   <li>每个开挖请求创建一个独立 SweepTask，登记到全局队列。</li>
 *   <li>Server tick 阶段每 tick 最多推进少量任务，由 StarCarver 逐步清除方块。</li>
 *   <li>任务完成或服务器停止时自动释放。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class LaserExcavationHandler {
    private LaserExcavationHandler() {}

    private static final int SCAN_BUDGET_PER_TICK = 3000;
    private static final int DESTROY_BUDGET_PER_TICK = 512;
    /**
     * Only the first two tasks in list order are stepped each tick; later tasks wait until earlier
     * ones finish or are removed.
     */
    private static final int MAX_ACTIVE_TASKS_PER_TICK = 2;
    /**
     * When the list already holds 16 tasks, enqueue evicts the oldest to make room, so the list
     * never grows past 16.
     */
    private static final int MAX_QUEUED_TASKS = 16;

    /**
     * Insertion order decides both which tasks get stepped each tick and which task is evicted
     * when the queue is full.
     */
    private static final List<SweepTask> TASKS = new ArrayList<>();

    /**
     * 注册一次开挖请求：圆心世界坐标 (centerX, centerZ)，半径 radius，目标底部 Y。
     * 服务端立即返回，由 ServerTick 后续分批推进。
     */
    public static void enqueue(ServerLevel level, double centerX, double centerZ, float radius, int bottomY) {
        enqueue(level, centerX, centerZ, radius, bottomY, null);
    }

    /**
     * 同 {@link #enqueue(ServerLevel, double, double, float, int)} 但附带发起玩家，
     * 开挖每一列前会用该玩家身份向 FTBChunks 询问该坐标是否允许破坏，不允许则跳过此列。
     */
    public static void enqueue(ServerLevel level, double centerX, double centerZ, float radius, int bottomY,
                               @Nullable ServerPlayer actor) {
        // The radius is rounded up and floored at 1: 2.3 becomes 3, and a radius of 0 or below
        // becomes 1.
        int r = Math.max(1, (int) Math.ceil(radius));
        if (TASKS.size() >= MAX_QUEUED_TASKS) {
            // The evicted task's chunk tickets are released before it is discarded.
            TASKS.remove(0).dispose();
        }
        // Only the player's UUID is stored, and the live player is looked up again later, so a
        // queued task does not hold on to the player object.
        TASKS.add(new SweepTask(level.dimension(), centerX, centerZ, r, bottomY, actor != null ? actor.getUUID() : null));
        Pu_Dragon.LOGGER.info("[激光开挖] 登记任务: 中心=({}, {}), 半径={}, 挖至Y={}",
                (int) Math.floor(centerX), (int) Math.floor(centerZ), r, bottomY);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TASKS.isEmpty()) return;

        int processed = 0;
        Iterator<SweepTask> iter = TASKS.iterator();
        while (iter.hasNext() && processed < MAX_ACTIVE_TASKS_PER_TICK) {
            SweepTask task = iter.next();
            // The counter goes up before the step runs, so a task that is removed for a missing
            // level or an exception still uses one of this tick's two slots.
            processed++;
            try {
                ServerLevel lvl = event.getServer().getLevel(task.dimension);
                if (lvl == null) {
                    task.dispose();
                    iter.remove();
                    continue;
                }
                boolean done = task.step(lvl);
                if (done) {
                    if (!ModConfig.laserBreakBlocks) {
                        Pu_Dragon.LOGGER.info("[激光开挖] 任务结束: 方块破坏已在配置中禁用，未开挖");
                    } else {
                        Pu_Dragon.LOGGER.info("[激光开挖] 任务完成: 移除方块 {} 个（分tick开挖结束）", task.destroyedTotal);
                    }
                    task.dispose();
                    iter.remove();
                }
            } catch (Throwable t) {
                task.dispose();
                iter.remove();
                Pu_Dragon.LOGGER.warn("[激光开挖] 任务异常终止: {}", t.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Every remaining task's tickets are released before the list is cleared, so nothing
        // carries over to a later server start in the same process.
        for (SweepTask task : TASKS) {
            task.dispose();
        }
        TASKS.clear();
    }

    private static final class SweepTask {
        private final ResourceKey<Level> dimension;
        private final double centerX, centerZ;
        private final int radius;
        private final int bottomY;
        private final UUID actorId;

        private ChunkForceLoadHelper.Ticket ticket;
        private StarCarver carver;
        private int destroyedTotal = 0;
        /** 开挖启动时的游戏 tick，用于实现 {@link ModConfig#laserMaxSeconds} 时长上限 */
        private long startedTick = -1L;

        SweepTask(ResourceKey<Level> dimension, double centerX, double centerZ, int radius, int bottomY, UUID actorId) {
            this.dimension = dimension;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.bottomY = bottomY;
            this.actorId = actorId;
        }

        /**
         * @return true 表示任务已完成可移除。
         */
        boolean step(ServerLevel level) {
            // 全局布尔值：激光开挖总开关（方块破坏）。关闭时直接结束任务，连 Carver 都不创建。
            if (!ModConfig.laserBreakBlocks) return true;

            // 时长上限：laserMaxSeconds > 0 时，超过该秒数即强制结束（剩余方块保留）
            if (startedTick < 0L) {
                // The start tick is stamped on the first step, not at enqueue, so time spent
                // waiting in the queue does not count toward the limit.
                startedTick = level.getGameTime();
            }
            int maxSec = ModConfig.laserMaxSeconds;
            // With laserMaxSeconds 30 the budget is 600 ticks; the comparison is strict, so the
            // task ends on the first step more than 600 game ticks after its start.
            if (maxSec > 0 && level.getGameTime() - startedTick > (long) maxSec * 20L) {
                Pu_Dragon.LOGGER.info("激光开挖达到时长上限 {} 秒，提前结束（已清除 {} 方块）", maxSec, destroyedTotal);
                return true;
            }

            // This is resolved on every step, but the column filter only captures the value from
            // the step that builds the carver.
            ServerPlayer actor = resolveActor(level);

            if (ticket == null) {
                ticket = new ChunkForceLoadHelper.Ticket(level, 256);
                // Example: radius 40 gives ceil(2.5) + 1 = 4 chunks, which is one chunk beyond
                // what the radius alone reaches.
                int chunkR = Math.max(1, (int) Math.ceil(radius / 16.0) + 1);
                ticket.acquireAround(centerX, centerZ, chunkR);
            }

            if (carver == null) {
                // The center is floored to block coordinates, and those same values serve as the
                // carver origin and as the circle-test center.
                int bx = (int) Math.floor(centerX);
                int bz = (int) Math.floor(centerZ);
                int r = radius;
                int by = bottomY;
                ServerPlayer act = actor;
                carver = new StarCarver(level,
                        new BlockPos(bx, by, bz),
                        r,
                        (x, z) -> {
                            // Circle test with r = 3: the offset (2, 2) gives 8 ≤ 9 and is kept,
                            // while (3, 1) gives 10 > 9 and is skipped.
                            double dx = (double) x - bx;
                            double dz = (double) z - bz;
                            // 形状过滤：列不在圆内则返回 Integer.MIN_VALUE 跳过
                            if (dx * dx + dz * dz > (double) r * r) return Integer.MIN_VALUE;
                            // FTBChunks 权限过滤：无该坐标破坏权限时整列跳过
                            if (!FTBChunksCompat.allowsBlockDestruction(level, new BlockPos(x, by, z), act)) return Integer.MIN_VALUE;
                            return by;
                        },
                        null,
                        null,
                        6);
                Pu_Dragon.LOGGER.info("[激光开挖] 启动 Carver: 中心=({}, {}), 半径={}, 挖至 Y={}",
                        bx, bz, r, by);
            }

            boolean done = carver.tick();
            // A cleared section counts as 16×16×16 = 4096 blocks; for example, 100 single blocks
            // plus 2 sections gives 8292.
            destroyedTotal = carver.blocksCleared() + carver.sectionsCleared() * 4096;
            return done;
        }

        /**
         * Both fields are nulled, so a second call finds nothing left to release.
         */
        void dispose() {
            if (ticket != null) {
                ticket.releaseAll();
                ticket = null;
            }
            carver = null;
        }

        /** 反查发起玩家对象；无发起玩家或玩家不在线时返回 null。 */
        private ServerPlayer resolveActor(ServerLevel level) {
            if (actorId == null) return null;
            MinecraftServer server = level.getServer();
            return server == null ? null : server.getPlayerList().getPlayer(actorId);
        }
    }
}
