/*
 * Exercises downloads and the audio cache under Robolectric by opening the podcast list and
 * episode screens, clicking play, pause or context-menu entries, and then checking status text,
 * local broadcasts, AudioCacheService state and files in the cache folder. Each test starts with
 * every static cache map cleared and a new AppHost, and ends by destroying each screen, receiver
 * and service it opened. Two tests call stop and start in the middle to act out a process restart,
 * so anything still true afterwards must have come from disk. Most assertions go through
 * host.settle, given a time budget and a condition whose result the assertion needs to be true.
 */
package net.callanor.quranmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Downloads and the audio cache, driven through the podcast screens and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EP1 = "http://localhost:8765/audio/ep1.wav";
    private static final String EP2 = "http://localhost:8765/audio/ep2.wav";
    private static final String EP3 = "http://localhost:8765/audio/ep3.wav";
    /**
     * Row text in the podcast list, used both to find and to tap the episode's row.
     */
    private static final String EP1_TITLE = "Episode 1: Al-Fatiha";
    /**
     * Prefix of the cache service's broadcast actions; tests append SAVED or ERROR to it.
     */
    private static final String BROADCAST = "net.callanor.quranmp3.AudioCache.broadcast.";
    /**
     * Every cache map file name; start nulls the static map of each one.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast37019_cache.dat", "Audio521255_cache.dat"};

    /**
     * Replaced in each start call, so after a stop/start pair the fields below refer to the new
     * host.
     */
    private AppHost host;
    /**
     * Every activity controller a test opens, so stop can take each one through the rest of its
     * lifecycle.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Every receiver that listen registers, so stop can unregister it from the local broadcast
     * manager.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // a fresh process holds no cache maps
        for (String name : CACHE_FILES) {
            // The maps are static, process-wide state; without this a map loaded by an earlier
            // test, or before a simulated restart, would still answer and the restart tests would
            // prove nothing.
            AudioCacheService.putCacheMap(name, null);
        }
        host = new AppHost();
    }

    /** Ends the app: screens and services go, so none of them answers later broadcasts. */
    @After
    public void stop() {
        // Pause, then stop, then destroy follows the activity lifecycle order; a screen already
        // destroyed must not be left here, so tests that destroy screens themselves clear the list
        // first.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Tests call stop themselves and @After calls it again, so clearing here keeps the second
        // call from destroying the same screens twice.
        screens.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
        receivers.clear();
        // Destroying each service controller that host.services holds ends the services, so none
        // of them answers broadcasts meant for the next host.
        for (ServiceController<?> service : host.services.values()) {
            service.destroy();
        }
        // Drops the recorded started-service intents, so later checks such as
        // peekNextStartedService see none left over from this run.
        shadowOf(host.app).clearStartedServices();
        host.close();
    }

    /**
     * Download mode plays only after the file is downloaded; after a simulated restart the paused
     * position and the cached file are both expected to be used again without a new download.
     */
    @Test
    public void downloadFirstPlaysTheDownloadedCopyAndKeepsItAcrossARestart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast37019_Episode episode = openEpisode(open(Podcast37019.class), EP1_TITLE);
        List<String> seen = new ArrayList<>();
        listen("net.callanor.quranmp3.FileDownloader.broadcast.PROGRESS", intent -> seen.add(status(episode)
                + (episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE ? " [bar]" : "")));
        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.settle(5000, player::isPlaying));
        assertTrue(seen.toString(), !seen.isEmpty() && seen.get(0).matches("Downloading .+ of .+ \\[bar]"));
        assertTrue(player.isPlayingFromCache());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(new File("stubs/www/audio/ep1.wav").length(), new File(cache.getFilePath(EP1)).length());

        assertTrue(host.settle(3000, () -> cache.getProgress(EP1) >= 1000));
        episode.findViewById(R.id.pause).performClick();
        assertTrue(host.settle(2000, () -> "Paused".equals(status(episode))));
        // Built before the restart from the live progress, for example "Paused " plus formatClock
        // of 1200; after the restart the list row must show exactly this text.
        String row = "Paused " + TimeFormat.formatClock(cache.getProgress(EP1));

        // the user leaves, the process dies and the app starts again
        List<Intent> saved = record(BROADCAST + "SAVED");
        // Only pause and stop at this point: the SAVED broadcast is awaited before destroy, so the
        // cache map is on disk before the process goes.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop();
        }
        assertTrue(host.settle(3000, () -> !saved.isEmpty()));
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        screens.clear();
        // Destroys the services and host; screens is already empty, so no activity is destroyed
        // twice.
        stop();
        // Static maps are nulled again and a new host starts, so the row state below can only come
        // from the saved file.
        start();
        Podcast37019 list = open(Podcast37019.class);
        assertTrue(host.settle(5000, () -> row.equals(rowState(list, EP1_TITLE))));
        Podcast37019_Episode again = openEpisode(list, EP1_TITLE);
        assertTrue(host.settle(2000, () -> "Paused".equals(status(again))));
        again.findViewById(R.id.play).performClick();
        AudioService player2 = host.service(AudioService.class);
        assertTrue(host.settle(5000, player2::isPlaying));
        assertTrue(player2.isPlayingFromCache());
        // The new host never started FileDownloader, so the second play used the file already in
        // the cache.
        assertFalse("downloaded again", host.services.containsKey(FileDownloader.class));
    }

    /**
     * Cancels a queued download and a running one from their menus, then deletes a finished
     * download, checking status text, cache state and the cache folder after each step.
     */
    @Test
    public void cancelAndDeleteFromTheEpisodeMenu() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast37019_Episode episode = openEpisode(open(Podcast37019.class), EP1_TITLE);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache folder is checked later to show that cancelling left no file behind.
        File folder = new File(cache.getCacheDirectory());
        // the endless live stream keeps the downloader busy, so the episode waits in its queue
        String stream = "http://localhost:8765/stream";
        // Queued ahead of the episode, so EP1 has to wait while the stream occupies the
        // downloader.
        cache.downloadFile(stream, false);
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.settle(3000, () -> cache.getStatus(stream) == CacheItem.CacheState.DOWNLOADING));
        // The stream is still downloading, so the episode shows its queued state.
        assertEquals("Queued", status(episode));
        // A long press on the play button opens the episode's context menu.
        choose(episode.findViewById(R.id.play), "Cancel download");
        assertTrue(host.settle(3000, () -> "Cancelled".equals(status(episode))));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EP1));
        // the running download stops between two chunks and leaves no part file behind
        cache.cancelDownload(stream);
        assertTrue(host.settle(3000, () -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED));
        // The folder must become empty: no part file of the stream is left, and the cancelled EP1
        // never started.
        assertTrue(host.settle(1000, () -> folder.list().length == 0));

        // Playing again after the cancel downloads EP1 fully (download mode still applies) and
        // then plays it.
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.settle(5000, host.service(AudioService.class)::isPlaying));
        File file = new File(cache.getFilePath(EP1));
        assertTrue(file.isFile());
        // With playback running, the context menu is opened from the pause button instead.
        choose(episode.findViewById(R.id.pause), "Delete download");
        assertTrue(host.settle(3000, () -> "Deleted".equals(status(episode))));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(EP1));
    }

    /**
     * A download recorded as finished whose file was removed while the app was down is expected to
     * be unmarked when the list screen returns to the foreground.
     */
    @Test
    public void theListUnmarksADownloadWhoseFileIsGone() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Recorded before the download starts, so the SAVED broadcast cannot be missed.
        List<Intent> saved = record(BROADCAST + "SAVED");
        // No screen is open, so the service is pointed at the main cache map file directly.
        cache.selectFile("audio_cache.dat");
        cache.downloadFile(EP1, false);
        assertTrue(host.settle(5000, () -> !saved.isEmpty() && cache.isDownloaded(EP1)));
        File file = new File(cache.getFilePath(EP1));
        // The host is stopped before the file is deleted, so nothing running can see or rewrite it
        // before the restart.
        stop();
        assertTrue(file.delete());
        start();
        // Kept as a controller so the lifecycle can be driven again below.
        ActivityController<Podcast37019> list = Robolectric.buildActivity(Podcast37019.class).setup();
        screens.add(list);
        assertTrue(host.settle(5000, () -> rowState(list.get(), EP1_TITLE) != null));
        // back on the list with its rows loaded, the check runs on them
        list.pause().stop().restart().resume();
        // Looked up again through the host because start replaced it.
        assertTrue(host.settle(3000, () -> !host.service(AudioCacheService.class).isDownloaded(EP1)));
    }

    /**
     * A URL that answers with an HTML page is expected to end in the ERROR state, show a toast
     * naming the content type, and leave the cache folder empty.
     */
    @Test
    public void anHtmlAnswerIsAnErrorWithItsText() throws Exception {
        open(Podcast37019.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits until opening the list has loaded the main cache map, so the download below uses
        // it.
        assertTrue(host.settle(3000, () -> AudioCacheService.getCacheMap("audio_cache.dat") != null));
        String page = "http://localhost:8765/html/track.wav";
        cache.downloadFile(page, false);
        // The download ends in ERROR rather than storing the page.
        assertTrue(host.settle(5000, () -> cache.getStatus(page) == CacheItem.CacheState.ERROR));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("text/html"));
        // No file for the page is kept in the cache folder.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    /**
     * When the file of a downloaded entry is missing, deleting the entry still succeeds and resets
     * it to READY, so a new request downloads the file again without any error broadcast.
     */
    @Test
    public void deleteOfAMissingFileResetsTheEntry() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        cache.downloadFile(EP1, false);
        assertTrue(host.settle(5000, () -> cache.isDownloaded(EP1)));
        // a request for the file in the cache queues nothing and leaves the foreground
        assertTrue(cache.downloadFile(EP1, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Recorded only from here on, so errors from the first download do not count.
        List<Intent> errors = record(BROADCAST + "ERROR");
        // The file is removed behind the service's back before the delete request.
        assertTrue(new File(cache.getFilePath(EP1)).delete());
        // The delete still reports success when the file is already gone.
        assertTrue(cache.deleteCachedFile(EP1));
        assertFalse(cache.isDownloaded(EP1));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(EP1));
        // so it downloads again rather than answering ALREADY_IN_CACHE
        cache.downloadFile(EP1, false);
        assertTrue(host.settle(5000, () -> cache.isDownloaded(EP1)));
        assertTrue(new File(cache.getFilePath(EP1)).isFile());
        // No ERROR broadcast came from the missing-file delete or from the download that follows
        // it.
        assertTrue(errors.isEmpty());
    }

    /**
     * Merging a cache file that does not exist keeps the live values, records the file as not
     * found in the service's preferences, and starts nothing when the same merge is asked for
     * again.
     */
    @Test
    public void loadOfAnAbsentCacheFileKeepsTheLiveMap() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        // A live value that the failed merge must not overwrite.
        cache.setProgressAndState(EP1, 3000, CacheItem.CacheState.PAUSED);
        cache.mergeAndDelete("Podcast37019_cache.dat");
        // The not-found mark is stored under "notfound_" plus the file name in the
        // "AudioCacheService" preferences.
        assertTrue(host.settle(3000, () -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Podcast37019_cache.dat", false)));
        assertEquals(3000, cache.getProgress(EP1));
        // The same value is visible through the static map for that file name.
        assertEquals(3000, AudioCacheService.getCacheMap("audio_cache.dat").getProgress(EP1));
        // a file found missing in a merge is not looked for again
        cache.mergeAndDelete("Podcast37019_cache.dat");
        // The second merge of the same name starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * Merging an older cache file into the live map keeps live changes, adds entries found only in
     * the file, and deletes the file that was merged.
     */
    @Test
    public void loadedMapsMergeWithTheLiveOne() throws Exception {
        // The shared map on disk holds EP1 as downloaded at 1000 and EP2 as paused at 2000.
        AudioCacheMap shared = new AudioCacheMap(1024, null);
        shared.setMerged(EP1, true);
        shared.setFilePath(EP1, "ep1.wav");
        shared.setProgressAndState(EP1, 1000, CacheItem.CacheState.DOWNLOADED);
        shared.setProgressAndState(EP2, 2000, CacheItem.CacheState.PAUSED);
        shared.writeFile(host.app.getFileStreamPath("audio_cache.dat"));
        // The old file holds only EP3, so EP3 can come only from merging it.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setProgressAndState(EP3, 4000, CacheItem.CacheState.PAUSED);
        File oldFile = host.app.getFileStreamPath("Podcast37019_cache.dat");
        old.writeFile(oldFile);

        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        cache.setProgress(EP2, 9000);   // changed while the file loads: the live value wins
        cache.mergeAndDelete("Podcast37019_cache.dat");
        // Waits for both effects of the merge: EP3 arrives and the old file is deleted.
        assertTrue(host.settle(3000, () -> cache.getProgress(EP3) == 4000 && !oldFile.exists()));
        // EP1's values come from the shared file that selectFile loaded.
        assertTrue(cache.isDownloaded(EP1));
        assertEquals(1000, cache.getProgress(EP1));
        assertEquals(9000, cache.getProgress(EP2));
        // The merged entry is visible through the static map as well as through the service.
        assertEquals(4000, AudioCacheService.getCacheMap("audio_cache.dat").getProgress(EP3));
    }

    /**
     * Builds the activity through its whole startup, records the controller for stop, and returns
     * the activity.
     */
    private <T extends Activity> T open(Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Robolectric records the activity the row tap starts but does not launch it, so the episode
     * screen is built from that recorded intent and added to screens.
     */
    private Podcast37019_Episode openEpisode(Podcast37019 list, String title) throws Exception {
        // Waits until the list shows a view with the title, because rows may load after startup.
        assertTrue(host.settle(5000, () -> AppHost.findText(list.getWindow().getDecorView(), title) != null));
        AppHost.findText(list.getWindow().getDecorView(), title).performClick();
        assertTrue(host.settle(1000, () -> shadowOf(list).peekNextStartedActivity() != null));
        ActivityController<Podcast37019_Episode> episode =
                Robolectric.buildActivity(Podcast37019_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        screens.add(episode);
        // Returns only once the main cache map is loaded, so callers can query the cache service
        // right away.
        assertTrue(host.settle(1000, () -> AudioCacheService.getCacheMap("audio_cache.dat") != null));
        return episode.get();
    }

    /** Long-presses anchor and picks the context menu entry of that title. */
    private static void choose(View anchor, String title) {
        // The long press must be handled, otherwise no menu dialog opens.
        assertTrue(anchor.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        // The first entry equal to title is clicked; titles seen so far are kept only for the
        // failure message.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(items.getAdapter().getItem(i)));
            if (title.equals(titles.get(i))) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no entry matched; the message lists every entry shown.
        fail(title + " is not in the menu " + titles);
    }

    /**
     * Reads the episode screen's status text, which the tests compare with values such as "Queued"
     * or "Paused".
     */
    private static String status(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** The state text of the list row with that title, or null when no such row shows. */
    private static String rowState(Activity list, String title) {
        // Null when no view with the title is found or it holds no state view, so a settle
        // condition can keep checking while rows load.
        View row = AppHost.findText(list.getWindow().getDecorView(), title);
        TextView state = row != null ? (TextView) row.findViewById(R.id.track_row_state) : null;
        return state != null ? state.getText().toString() : null;
    }

    private List<Intent> record(String action) {
        // The list is synchronized so it can be read while broadcast delivery appends to it.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        listen(action, received::add);
        return received;
    }

    private void listen(String action, Consumer<Intent> consumer) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        // An intent filter matches only when every category of the intent is in it, so adding the
        // default category lets broadcasts that carry it match.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

}
