/*
 * Robolectric tests of how playlists are built, saved, loaded and shown: the audio screen
 * expanding its .m3u and reusing the saved list, refresh, the podcast feed and episode screens,
 * odd documents, and the rules on a saved list's age. Screens opened through open are kept in
 * opened and torn down after each test, while the host supplies the app, the local server and the
 * settle waits. The load helper drives the playlist manager service directly with a file name and
 * maximum age and reads back the status it stores.
 */
package net.callanor.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.callanor.quranmp3.stub.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Base of the served files, which the expected urls are built from.
     */
    private static final String WWW = "http://localhost:8765/";
    private static final List<String> AUDIO_TITLES =
            Arrays.asList("Tone", "Track", "Live stream", "Recitation 1", "Recitation 2");
    /**
     * Controllers made by open, destroyed in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private AppHost host;

    @Before public void setUp() throws Exception {
        host = new AppHost();
    }

    /** Closes the screens, so their receivers don't hear the next test's broadcasts. */
    @After public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The first start expands the .m3u and saves the list; the next one loads it with the server gone. */
    @Test public void audioListExpandsThenLoadsSavedList() throws Exception {
        // Built directly rather than through open, since it is destroyed mid-test.
        ActivityController<Audio521255> first = Robolectric.buildActivity(Audio521255.class).setup();
        // The list counts as ready only when the manager reports SAVED and all five rows show.
        host.settle(8000, () -> Audio521255_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED
                && texts(first.get(), R.id.track_row_title).size() == 5);
        assertEquals(AUDIO_TITLES, texts(first.get(), R.id.track_row_title));
        first.pause().stop().destroy();

        // With the server down, the second screen can only get its five rows from the saved file.
        host.server.stop();
        Audio521255 second = open(Audio521255.class, null);
        host.settle(8000, () -> texts(second, R.id.track_row_title).size() == 5);
        assertEquals(AUDIO_TITLES, texts(second, R.id.track_row_title));
    }

    /** Refresh fetches the list again, with the spinner on until it is back. */
    @Test public void refreshReExpandsWithSpinner() throws Exception {
        Audio521255 audio = open(Audio521255.class, null);
        host.settle(8000, () -> Audio521255_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED
                && texts(audio, R.id.track_row_title).size() == 5);
        // The host's .m3u changes to the odd folder's: one untitled track.
        host.server.stop();
        // A new server on the same port now serves the odd folder, so the refresh gets a different
        // .m3u.
        StandInServer changed = new StandInServer(AppHost.PORT, new File("stubs/www/odd"));
        changed.start();
        try {
            MenuItem refresh = ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            audio.onOptionsItemSelected(refresh);
            // The spinner is the refresh item's action view: expanded as soon as refresh starts
            // and collapsed once the fetch is back.
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(host.settle(8000, () -> !refresh.isActionViewExpanded()));
            // The untitled line shows its url, formed from the base and the relative path as
            // written, "../audio/m2.wav".
            assertEquals(Arrays.asList("Tone", "Track", "Live stream", WWW + "../audio/m2.wav"), texts(audio, R.id.track_row_title));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            changed.stop();
        }
    }

    /**
     * The feed's episodes show with date and duration; an episode opens with its details, and the
     * player's next and previous move the episode screen through the list.
     */
    @Test public void podcastListOpensEpisodesAndSteps() throws Exception {
        Podcast37019 podcast = open(Podcast37019.class, null);
        host.settle(8000, () -> texts(podcast, R.id.track_row_title).size() == 3);
        assertEquals(Arrays.asList("Episode 1: Al-Fatiha", "Episode 2: Al-Ikhlas", "Episode 3: An-Nas"),
                texts(podcast, R.id.track_row_title));
        assertEquals(Arrays.asList("Jan 19, 2024", "Jan 12, 2024", "Jan 5, 2024"), texts(podcast, R.id.track_row_date));
        // Durations are shown as minutes and seconds, in feed order.
        assertEquals(Arrays.asList("0:02", "0:01", "0:02"), texts(podcast, R.id.track_row_duration));

        ((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent tapped = shadowOf(podcast).getNextStartedActivity();
        Podcast37019_Episode episode = open(Podcast37019_Episode.class, tapped);
        host.settle(500);
        assertEquals(Arrays.asList("Episode 2: Al-Ikhlas", "2 of 3", "Jan 12, 2024", "A short chapter, recited twice."),
                Arrays.asList(text(episode, R.id.title_text), text(episode, R.id.track_text),
                        text(episode, R.id.date_text), text(episode, R.id.description_text)));
        // The description is on screen, not just set, so its visible rectangle exists.
        assertTrue(episode.findViewById(R.id.description_text).getGlobalVisibleRect(new Rect()));

        episode.findViewById(R.id.play).performClick();
        AudioService service = host.service(AudioService.class);
        host.settle(5000, () -> service.getPlayerState() == AudioService.PlayerState.Playing);
        // The next action goes straight to the service, and the episode screen follows it to "3 of
        // 3"; previous brings it back to "2 of 3".
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        host.settle(5000, () -> "3 of 3".equals(text(episode, R.id.track_text)));
        assertEquals("Episode 3: An-Nas", text(episode, R.id.title_text));
        host.app.startService(new Intent(service.getPreviousAction(), null, host.app, AudioService.class));
        host.settle(5000, () -> "2 of 3".equals(text(episode, R.id.track_text)));
        assertEquals("Episode 2: Al-Ikhlas", text(episode, R.id.title_text));
    }

    /**
     * A .m3u line without #EXTINF is a relative url with no title; a feed item without an enclosure
     * is left out, and one with a bad date keeps the text, which the episode screen shows as is.
     */
    @Test public void expansionKeepsWhatTheDocumentsGive() throws Exception {
        // The .m3u entry expands to one untitled track and the feed to its one item with an
        // enclosure, so the list has two items; the feed item keeps its date text, takes the feed
        // title as album, has no description and duration 0.
        Playlist odd = new Playlist.PlaylistBuilder("odd", "Odd").addTracks(new String[] {WWW + "odd/list.m3u",
                WWW + "odd/feed.xml"}, null, null, new String[] {"PLAYLIST", "PODCAST"}).build();
        AudioItem track = odd.getItem(0);
        AudioItem undated = odd.getItem(1);
        assertEquals(Arrays.asList(2, WWW + "audio/m2.wav", null, "Undated", WWW + "audio/ep1.wav",
                "the first Friday of Ramadan", "Odd Feed", null, 0), Arrays.asList(odd.size(), track.url, track.title,
                undated.title, undated.url, undated.date, undated.album, undated.description, undated.durationSeconds));

        // Set as the current list so the episode screen at TRACK_INDEX 1 reads from it, showing "2
        // of 2".
        Podcast37019_PlaylistManager.setCurrentPlaylist(odd);
        Intent intent = new Intent(host.app, Podcast37019_Episode.class).putExtra("TRACK_INDEX", 1);
        Podcast37019_Episode episode = open(Podcast37019_Episode.class, intent);
        assertEquals("the first Friday of Ramadan", text(episode, R.id.date_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    /** A file absent is NOT_FOUND; a saved list is FRESH within the maximum age and STALE past it. */
    @Test public void savedListIsFreshUntilItAges() throws Exception {
        // Nothing saved yet, so the load reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, load(86_400_000L));

        Playlist saved = new Playlist.PlaylistBuilder("saved", "Saved")
                .addTracks(new String[] {WWW + "list.m3u"}, null, null, new String[] {"PLAYLIST"}).build();
        new Playlist.PlaylistFile(saved).save(host.app, "saved.json");
        // Cleared so the wait below sees only the list this load sets.
        Audio521255_PlaylistManager.setPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, load(86_400_000L));
        // The status is FRESH before the manager's thread sets the list, so wait for the list.
        host.settle(5000, () -> Audio521255_PlaylistManager.getPlaylist() != null);
        Playlist loaded = Audio521255_PlaylistManager.getPlaylist();
        // The loaded list has two items and its second equals the second item of the saved list.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(loaded.size(), saved.indexOf(loaded.getItem(1))));

        // Saving the loaded list again (as the screens do) keeps its age: it counts from the expansion.
        Thread.sleep(300);
        new Playlist.PlaylistFile(loaded).save(host.app, "saved.json");
        assertEquals(PlaylistStatus.STALE, load(200L));
    }

    /** With the feed unreachable the podcast screen ends in the error path: no list, spinner off, no crash. */
    @Test public void unreachableFeedEndsInError() throws Exception {
        // The server is down before the screen opens, so expanding the feed fails.
        host.server.stop();
        Podcast37019 podcast = open(Podcast37019.class, null);
        MenuItem refresh = ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        host.settle(8000, () -> Podcast37019_PlaylistManager.readStatus(podcast) == PlaylistStatus.ERROR_EXPANDING
                && !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast37019_PlaylistManager.readStatus(podcast));
        assertEquals(0, texts(podcast, R.id.track_row_title).size());
        assertFalse(podcast.isFinishing() || refresh.isActionViewExpanded());
    }

    private PlaylistStatus load(long maxAgeMillis) throws Exception {
        Intent load = new Intent(Audio521255_PlaylistManager.getPrefix() + "action.LOAD", null, host.app,
                Audio521255_PlaylistManager.class)
                .putExtra("net.callanor.quranmp3.PlaylistManager.extra.FILENAME", "saved.json")
                .putExtra("net.callanor.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Clears the manager's preferences, named by its prefix without the trailing dot, so no
        // status from an earlier load is read.
        host.app.getSharedPreferences(Audio521255_PlaylistManager.getPrefix().replaceAll("\\.$", ""), 0).edit().clear().commit();
        host.app.startService(load);
        // Waits until the status leaves UNKNOWN and LOADING, which marks the load as finished
        // either way.
        host.settle(5000, () -> {
            PlaylistStatus status = Audio521255_PlaylistManager.getStatus(host.app);
            return status != PlaylistStatus.UNKNOWN && status != PlaylistStatus.LOADING;
        });
        return Audio521255_PlaylistManager.getStatus(host.app);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the shown views with this id, in screen order. */
    private static List<String> texts(Activity activity, int id) {
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        // isShown is false when the view or any parent is hidden, so rows that are not visible are
        // skipped.
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        // Depth-first over the children, so the texts come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
