package net.callanor.quranmp3;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} ms while started. The posted loop holds
 * the Blinker weakly, so a Blinker that is never stopped does not keep its owner alive.
 */
public class Blinker {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Made once, so removeCallbacks in stop() finds the same Runnable that start() and every tick
     * posted.
     */
    private final Loop loop = new Loop(this);
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already started. Call on the main thread. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops ticking. Call on the main thread. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }

    private static final class Loop implements Runnable {
        private final WeakReference<Blinker> blinkerRef;

        Loop(Blinker blinker) {
            this.blinkerRef = new WeakReference<>(blinker);
        }

        @Override public void run() {
            Blinker blinker = blinkerRef.get();
            // If the tick calls stop(), the repost below still happens. This check then ends the
            // loop on the next run, and a collected Blinker ends it too.
            if (blinker != null && blinker.running) {
                blinker.tick.run();
                blinker.handler.postDelayed(this, INTERVAL_MS);
            }
        }
    }
}
