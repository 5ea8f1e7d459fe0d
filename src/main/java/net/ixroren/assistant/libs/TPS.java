package net.ixroren.assistant.libs;

import java.util.ArrayDeque;

/**
 * Scheduled every tick on the main thread, where each run notes the tick's time. Times older than
 * 15 minutes are dropped.
 */
public class TPS implements Runnable {
    /**
     * One minute in nanoseconds, the unit of System.nanoTime.
     */
    private static final long MINUTE = 60_000_000_000L;
    private static final ArrayDeque<Long> TICKS = new ArrayDeque<>();

    @Override
    public void run() {
        long now = System.nanoTime();
        TICKS.addLast(now);
        // The loop never empties the deque, because the tick just added is never older than now.
        while (now - TICKS.getFirst() > 15 * MINUTE) {
            TICKS.removeFirst();
        }
    }

    /**
     * Ticks per second over the last minutes, or since the first noted tick when that is sooner, at
     * most 20.0. Example: 10 ticks noted 100 ms apart give 10.0.
     */
    public static double getAverageTPS(int minutes) {
        long now = System.nanoTime();
        // A window that reaches back before the first noted tick starts at that tick. An empty
        // deque gives start = now and 0.0.
        long start = TICKS.isEmpty() ? now : Math.max(now - minutes * MINUTE, TICKS.getFirst());
        // The strict > leaves out the tick at start, so n ticks count as n - 1 intervals.
        long ticks = TICKS.stream().filter(time -> time > start).count();
        return Math.min(20.0, ticks * 1e9 / Math.max(1, now - start));
    }
}
