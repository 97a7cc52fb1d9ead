package net.callanor.quranmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an outside ad service that can't be had here: no ads are loaded. Banner containers
 * are hidden and actions that would wait for an ad run at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Hides the banner container; {@code container} may be null. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }

    /** Runs {@code action} at once, since no ad is ever shown first. */
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    public static void onActivityStopped(Activity activity) {
    }
}
