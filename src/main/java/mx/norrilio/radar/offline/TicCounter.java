/*
 * Counts the trip's slow time, which DemoFare charges by the whole minute. Each fix hands in its
 * elapsed time; the time since the previous fix counts only while counting is on and the speed is
 * below the slow-speed threshold.
 */
package mx.norrilio.radar.offline;

final class TicCounter {
    /**
     * 15 km/h: below it a minute ($1.00) pays more than the distance covered ($4.00 a km), the
     * point where a taximeter changes from distance to time.
     */
    static final double SLOW_SPEED_MPS = 15 / 3.6;
    /** TripStore.fix refuses a longer interval, which would stop the recording. */
    private static final long MAX_INTERVAL_MS = 15_000;
    private long previous = -1;

    void reset() { previous = -1; }

    long interval(long elapsedMs, boolean counting, double speedMps) {
        long last = previous;
        previous = elapsedMs;
        // A NaN speed is not below the threshold either.
        if (last < 0 || !counting || !(speedMps < SLOW_SPEED_MPS)) return 0;
        return Math.max(0, Math.min(MAX_INTERVAL_MS, elapsedMs - last));
    }
}
