/*
 * Holds StarCarver jobs in one static list and advances each one a frame at a time when tickAll is
 * called. Every tickAll walks the list from its head, so with more than four pending jobs the
 * later ones wait until earlier ones finish or are dropped. A job leaves the list when its tick
 * returns true or throws.
 */
package by.TeldeNex.pud.util;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 全局雕刻调度器。{@link StarCarver} 被推入这里之后，由 {@link #tickAll()} 逐步推进；
 * 每次调用受两道闸门限制：
 * <ul>
 *   <li>任务闸门（{@link #MAX_TASKS_PER_TICK}）— 每次最多推进的任务数；</li>
 *   <li>时间闸门（{@link #MAX_NS_PER_TICK}）— 纳秒预算，用完即停止本次推进。</li>
 * </ul>
 *
 * <p>未推进完的任务留在列表里继续下一次；推进完毕的自动移除。</p>
 */
public final class CarveTaskManager {
    private CarveTaskManager() {}

    private static final List<StarCarver> TASKS = new ArrayList<>();

    /** 每 tick 最多推进多少个 carver。 */
    private static final int MAX_TASKS_PER_TICK = 4;
    /** 单 tick 时间预算（8 ms）。 */
    private static final long MAX_NS_PER_TICK = 8_000_000L;

    /** 把一个新的雕刻任务交给调度器（不会立即执行）。 */
    public static void submit(StarCarver carver) {
        if (carver != null) {
            TASKS.add(carver);
        }
    }

    /**
     * 提交后立即推进第一帧。如果一帧没推完，仍然进入调度器排队。
     */
    public static void submitAndPulse(StarCarver carver) {
        if (carver == null) return;
        // Completion here is read from isDone, not from tick's return value as in tickAll.
        carver.tick();
        if (!carver.isDone()) {
            TASKS.add(carver);
        }
    }

    /** 把挂起任务各推进一帧，受任务数和时间预算限制。 */
    public static void tickAll() {
        if (TASKS.isEmpty()) return;
        long start = System.nanoTime();
        Iterator<StarCarver> it = TASKS.iterator();
        int processed = 0;
        // The time gate is checked before each job starts, so a single long tick can overrun the
        // budget.
        while (it.hasNext()
                && processed < MAX_TASKS_PER_TICK
                && (System.nanoTime() - start) <= MAX_NS_PER_TICK) {
            StarCarver carver = it.next();
            processed++;
            try {
                if (carver.tick()) {
                    it.remove();
                }
            } catch (Throwable t) {
                // 单任务异常不应污染整个调度器；摘除并打印堆栈
                Pu_Dragon.LOGGER.error("雕刻任务异常，已丢弃", t);
                it.remove();
            }
        }
    }

    public static boolean busy() { return !TASKS.isEmpty(); }

    public static int activeCount() { return TASKS.size(); }

    /** 清空所有挂起任务。 */
    public static void clear() { TASKS.clear(); }
}
