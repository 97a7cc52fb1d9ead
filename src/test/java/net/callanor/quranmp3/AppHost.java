package net.callanor.quranmp3;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import net.callanor.quranmp3.stub.StandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves to the caller: it creates services,
 * delivers their binds and started intents, and runs the stand-in server the playlists name.
 */
final class AppHost {
    /**
     * Must match the port in the test URLs, localhost:8765.
     */
    static final int PORT = 8765;
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final StandInServer server;
    private int startId;

    AppHost() throws Exception {
        // Serves the files under stubs/www, which the tests also read to compare downloaded and
        // copied bytes.
        server = new StandInServer(PORT, new File("stubs/www"));
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source prepares at once and lasts 60 000 ms, so playback starts without delay and
        // runs past the progress the tests wait for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Each test is a new process: screens left open by an earlier test must not hear its broadcasts.
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the singleton cleared, the next getInstance builds a manager with no receivers.
        broadcasts.set(null, null);
        // Registered before any test code binds, so every bind with these actions gets this host's
        // instance.
        bindable(AudioService.class, "net.callanor.quranmp3.audio.action.START", "net.callanor.quranmp3.audio.action.PLAY");
        bindable(AudioCacheService.class, "net.callanor.quranmp3.AudioCache.action.START");
    }

    /** Ends the app as its process would end: the services are destroyed and the statics it kept are gone. */
    void close() {
        server.stop();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // The playlists and cache maps live in statics that would otherwise carry into the next
        // test.
        Audio521255_PlaylistManager.setPlaylist(null);
        Podcast37019_PlaylistManager.setCurrentPlaylist(null);
        for (String file : new String[] {"audio_cache.dat", "Audio521255_cache.dat", "Podcast37019_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /**
     * One instance per class, made on first use and returned on every later call, as Android keeps
     * one instance of a started service.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Binds with these actions reach the one instance of the service. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // onBind runs once per action here, and its binder answers every later bind of that
            // intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
        }
    }

    void settle(long millis) throws InterruptedException {
        settle(millis, () -> false);
    }

    /** Runs what was posted, started services and background work until done holds or the time is up. */
    boolean settle(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Drains intents started from inside onStartCommand too. The idle after each lets its
            // posts run before the next intent.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Start ids rise from 1 across all services of this host.
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // An unknown component is a setup error, not a condition to wait for.
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // The real sleep gives the download and server threads time to work.
            Thread.sleep(20);
            // The app's clock moves with the real one, so delayed posts and playback go on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        // One last pass, so a condition reached in the final round still counts. False means the
        // time ran out.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The nearest clickable view around a shown text or content description. */
    static View findText(View view, String text) {
        boolean match = view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()));
        // Hidden views never match. A match with no clickable ancestor lets the search go on into
        // its children.
        if (match && view.isShown()) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v;
                }
            }
        }
        // Depth first in child order, so the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
