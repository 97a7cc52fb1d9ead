package net.callanor.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Seeded from the clock in seconds, so codes from an
 * earlier run of the process (whose PendingIntents may still exist) are not handed out again.
 */
public final class IdGenerator {
    /**
     * The mask clears the sign bit, so the seed is never negative. incrementAndGet wraps to
     * negative values after Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter =
        new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & Integer.MAX_VALUE));

    private IdGenerator() {
    }

    /** An int not returned before in this process. */
    public static int next() {
        return counter.incrementAndGet();
    }
}
