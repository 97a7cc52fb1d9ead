package net.callanor.quranmp3;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Starts an activity when run. The activity is held weakly, since the run may come after it is
 * gone; then nothing is started.
 */
public final class ActivityStarter implements Runnable {
    private final WeakReference<Activity> activityRef;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activityRef = new WeakReference<>(activity);
        this.intent = intent;
    }

    @Override public void run() {
        // Read once into a local, so the reference cannot be cleared between the null check and
        // the start.
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }
}
