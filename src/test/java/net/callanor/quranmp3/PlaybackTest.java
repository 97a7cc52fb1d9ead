/*
 * Robolectric tests that drive AudioService through the audio list screen, the podcast list, an
 * episode screen and plain service intents, then check player state, on-screen texts and the local
 * broadcasts the service sends. setUp records every ShadowMediaPlayer created and every broadcast
 * heard into two ordered lists, which helpers such as played and last read back after each step.
 * Most steps are followed by host.settle with a condition, so assertions run only once the
 * asynchronous playback work has reached the expected state or the time limit has passed. tearDown
 * closes the host and resets the audio cache map, so each test starts from the same state.
 */
package net.callanor.quranmp3;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback: AudioService and the player controls of the audio list, the podcast list and an episode. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys that both the service intents and the broadcasts use, joined with
     * names such as TRACK_INDEX, STATE, CURRENT_ITEM and ERROR_MESSAGE.
     */
    private static final String EXTRA = "net.callanor.quranmp3.extra.";
    private AppHost host;
    private AudioService service;
    /** The broadcasts AudioService sent, in order. */
    private final List<Intent> heard = new ArrayList<>();
    /** The players AudioService made, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The service instance is taken from the host before any screen opens, so tests can query
        // and set its state directly alongside the screens.
        service = host.service(AudioService.class);
        // Registered before any player exists, so players holds them in creation order and the
        // last entry is the one serving the latest play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // Each of the five broadcast names gets the shared broadcast prefix; last matches on the
        // part after the final dot.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("net.callanor.quranmp3.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the app context rather than a screen, so it keeps recording across screen
        // recreates for the whole test.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        // Puts a null map under the cache file name, so no cache map is left set for the next
        // test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    // ---- Audio521255 ----

    @Test
    public void audioRowTapPlaysThatTrackAndTheRowsShowIt() throws Exception {
        Audio521255 a = openAudio();
        // A tap on a row plays that row; only the playing row shows "Playing", every other row
        // shows an empty state.
        find(a, "Track").performClick();
        assertTrue(host.settle(10_000, service::isPlaying));
        assertEquals("Track", text(a, R.id.track_title));
        assertEquals("Playing", rowState(a, "Track"));
        assertEquals("", rowState(a, "Tone"));

        // The long-press menu is titled with the row's track and its "Track info" entry carries
        // item id 0.
        ContextMenuBuilder menu = contextMenu(a, "Tone");
        assertEquals("Tone", menu.getHeaderTitle().toString());
        assertEquals(0, item(menu, "Track info").getItemId());
    }

    @Test
    public void audioControlsPlayPauseSeekAndSkipWithTitleAndTime() throws Exception {
        Audio521255 a = openAudio();
        // With no track chosen, play starts the first row, "Tone".
        a.findViewById(R.id.play).performClick();
        assertTrue(host.settle(10_000, service::isPlaying));
        assertEquals("Tone", text(a, R.id.track_title));

        a.findViewById(R.id.pause).performClick();
        assertTrue(host.settle(10_000, service::isPaused));
        assertEquals("Paused", rowState(a, "Tone"));
        // While paused the current time blinks, so the test waits to see it hidden and then shown
        // again.
        View time = a.findViewById(R.id.time_current);
        assertTrue(host.settle(5000, () -> time.getVisibility() == View.INVISIBLE));
        assertTrue(host.settle(5000, () -> time.getVisibility() == View.VISIBLE));

        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 30000 ms seeks to
        // 30 s, shown as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        host.settle(100);
        assertEquals(30_000, service.getCurrentPosition());
        assertEquals("0:30", text(a, R.id.time_current));

        a.findViewById(R.id.play).performClick();
        // Resuming from 30 s, one second of play turns the shown time to "0:31".
        assertTrue(host.settle(10_000, () -> service.isPlaying() && "0:31".equals(text(a, R.id.time_current))));
        // Play ends the blinking: the time stays shown.
        for (int i = 0; i < 6; i++) {
            // Six steps of 250 ms cover 1.5 s, more than one blink cycle.
            idle(250);
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        // From "Tone", next moves to the second row "Track" and previous moves back.
        a.findViewById(R.id.next).performClick();
        assertTrue(host.settle(10_000, () -> service.isPlaying() && "Track".equals(text(a, R.id.track_title))));
        a.findViewById(R.id.prev).performClick();
        assertTrue(host.settle(10_000, () -> service.isPlaying() && "Tone".equals(text(a, R.id.track_title))));
    }

    @Test
    public void audioShuffleAndRepeatFromTheMenuAreShownAndRemembered() throws Exception {
        // Built through its controller so this screen can be destroyed later and the modes checked
        // on a fresh one.
        ActivityController<Audio521255> controller = Robolectric.buildActivity(Audio521255.class).setup();
        Audio521255 a = controller.get();
        assertTrue(host.settle(10_000, () -> find(a, "Recitation 2") != null));
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // The tint in sequential mode, compared later to show the shuffle indicator changed.
        Object sequentialTint = shuffle.getColorFilter();
        // Five tracks in list order, the reference hasSameOrder compares the service's shuffled
        // list against.
        Playlist sequential = playlist(5, "seq");
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        // One shuffle of five tracks keeps the list order once in 120 tries.
        for (int i = 0; i < 3 && service.getPlaylist().hasSameOrder(sequential); i++) {
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        }
        assertFalse(service.getPlaylist().hasSameOrder(sequential));
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(a, R.id.indicator_repeat));

        // After the first screen is destroyed, the new one must read both modes back from the
        // service and show the same indicators.
        controller.pause().stop().destroy();
        Audio521255 again = openAudio();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(again, R.id.indicator_repeat));
        assertNotEquals(sequentialTint, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void audioMenuStopEndsPlayback() throws Exception {
        Audio521255 a = openAudio();
        // Stop from the menu clears the title to "No track", blanks the row state and brings back
        // the play button.
        find(a, "Tone").performClick();
        assertTrue(host.settle(10_000, service::isPlaying));
        shadowOf(a).clickMenuItem(R.id.stop);
        assertTrue(host.settle(10_000, service::isStopped));
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("", rowState(a, "Tone"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    /** A launch with AutoPlayTrack plays that track once: stopped, it stays stopped when the screen is recreated. */
    @Test
    public void autoPlayRunsOnceAcrossARecreate() throws Exception {
        // AutoPlayTrack 1 is the second row, "Track", which starts as soon as the list loads.
        ActivityController<Audio521255> c = Robolectric.buildActivity(Audio521255.class, new Intent().putExtra("AutoPlayTrack", 1)).setup();
        assertTrue(host.settle(10_000, () -> service.isPlaying() && "Track".equals(text(c.get(), R.id.track_title))));
        shadowOf(c.get()).clickMenuItem(R.id.stop);
        assertTrue(host.settle(10_000, service::isStopped));
        // Recreate keeps the launch intent with AutoPlayTrack; the extra 500 ms after the list is
        // back shows it does not start playing a second time.
        c.recreate();
        assertTrue(host.settle(10_000, () -> find(c.get(), "Recitation 2") != null));
        host.settle(500);
        assertTrue(service.isStopped());
    }

    // ---- Podcast37019 and its episodes ----

    @Test
    public void podcastRowMenuPlaysPausesRewindsAndStops() throws Exception {
        Podcast37019 p = openPodcast();
        String row = "Episode 2: Al-Ikhlas";
        select(p, row, "Stream");
        assertTrue(host.settle(10_000, () -> service.isPlaying() && "Playing".equals(rowState(p, row))));
        // 1.1 s of play leaves the position above zero when paused, so the rewind to zero below is
        // a real change.
        host.settle(1100);
        select(p, row, "Pause");
        assertTrue(host.settle(10_000, () -> service.isPaused() && "Paused".equals(rowState(p, row))));
        assertTrue(service.getCurrentPosition() > 0);
        select(p, row, "Rewind");
        assertEquals(0, service.getCurrentPosition());

        // Going to the current track opens the episode screen with TRACK_INDEX 1, the zero-based
        // index of the second episode.
        shadowOf(p).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(p).getNextStartedActivity();
        assertEquals(Podcast37019_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        select(p, row, "Stop");
        assertTrue(host.settle(10_000, service::isStopped));
        assertEquals("", rowState(p, row));
    }

    @Test
    public void episodePlaysPausesSeeksAndRewinds() throws Exception {
        Podcast37019_Episode e = openEpisode("Episode 2: Al-Ikhlas");
        e.findViewById(R.id.play).performClick();
        assertTrue(host.settle(10_000, service::isPlaying));
        assertEquals("Episode 2: Al-Ikhlas", service.getNowPlayingText());
        assertEquals("Playing", text(e, R.id.status_text));

        e.findViewById(R.id.pause).performClick();
        assertTrue(host.settle(10_000, () -> service.isPaused() && "Paused".equals(text(e, R.id.status_text))));
        SeekBar bar = e.findViewById(R.id.seekbar);
        // 20000 ms seeks to 20 s, shown as "0:20"; rewind then resets both position and text to
        // zero.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20_000, true);
        host.settle(100);
        assertEquals(20_000, service.getCurrentPosition());
        assertEquals("0:20", text(e, R.id.time_current));

        shadowOf(e).clickMenuItem(R.id.rewind);
        host.settle(100);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(e, R.id.time_current));
    }

    @Test
    public void episodeStreamsFromItsUrl() throws Exception {
        Podcast37019_Episode e = openEpisode("Episode 2: Al-Ikhlas");
        e.findViewById(R.id.play).performClick();
        assertTrue(host.settle(10_000, service::isPlaying));
        assertTrue(service.isStreaming());
        // The last created player serves this play, and its data source must be the episode's own
        // url.
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/ep2.wav"), players.get(players.size() - 1).getDataSource());
    }

    // ---- AudioService ----

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception {
        // Every source reports 200 ms of audio and no prepare delay, so tracks finish quickly and
        // completion drives the sequence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        service.setPlaylist(playlist(3, "t"));
        // ONE_TRACK makes T0 follow itself, so the first two plays are both T0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        assertTrue(host.settle(10_000, () -> played().size() >= 2));
        assertEquals(Arrays.asList("T0", "T0"), played().subList(0, 2));

        // Turning repeat off mid-run lets playback move on through T1 and T2 and stop after the
        // last track, so the last three plays are T0, T1, T2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertTrue(host.settle(10_000, service::isStopped));
        List<String> played = played();
        assertEquals(Arrays.asList("T0", "T1", "T2"), played.subList(played.size() - 3, played.size()));

        // ALL_TRACKS wraps: starting at T2, the next play is T0; heard is cleared so played() sees
        // only this run.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        heard.clear();
        send("PLAY", 2);
        assertTrue(host.settle(10_000, () -> played().size() >= 2));
        assertEquals(Arrays.asList("T2", "T0"), played().subList(0, 2));
        send("STOP", 0);
        host.settle(100);

        // Current index 3 is set before the shuffle; with repeat off the run plays each of the
        // five tracks once, T3 first, then stops.
        Playlist shuffled = playlist(5, "s");
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(3);
        shuffled.shuffle();
        service.setPlaylist(shuffled);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        heard.clear();
        send("PLAY", 3);
        assertTrue(host.settle(10_000, service::isStopped));
        assertEquals(5, played().size());
        assertEquals(5, new HashSet<>(played()).size());
        assertEquals("T3", played().get(0));
    }

    @Test
    public void playOfAnUnknownPlaylistLoadsItThenPlays() throws Exception {
        // The saved file holds the "saved" list while the service holds "other", so PLAY names a
        // list the service does not have.
        Playlist saved = playlist(3, "saved");
        new Playlist.PlaylistFile(saved).save(host.app, "Audio521255_playlist.json");
        service.setPlaylist(playlist(2, "other"));
        Intent load = Audio521255_PlaylistManager.createLoadIntent(host.app, "Audio521255_playlist.json");
        // The pending intent lets the service load the named list itself before playing index 2,
        // so it ends up playing T2 from "saved".
        Intent play = intent("PLAY", 2).putExtra(EXTRA + "PLAYLIST_ID", "saved")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(play);
        assertTrue(host.settle(10_000, service::isPlaying));
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("T2", service.getNowPlayingText());
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() throws Exception {
        Playlist p = playlist(2, "t");
        // Track 0 fails when its source is set, track 1 prepares and then hits a scheduled player
        // error 500 ms in; both paths must broadcast "Error: T<index>" and end Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(p.getUri(0)), new IOException("unreadable"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.getUri(1)), failing);
        service.setPlaylist(p);
        for (int index = 0; index < 2; index++) {
            heard.clear();
            send("PLAY", index);
            assertTrue(host.settle(10_000, () -> last("ERROR") != null));
            assertEquals("Error: T" + index, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertTrue(service.isStopped());
            assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        }
    }

    @Test
    public void stopWhilePreparingReleasesThePlayer() throws Exception {
        // A 1000 ms prepare delay holds the player in Preparing long enough for STOP to arrive
        // mid-prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 1000));
        service.setPlaylist(playlist(2, "t"));
        send("PLAY", 0);
        assertTrue(host.settle(500, () -> service.getPlayerState() == AudioService.PlayerState.Preparing));
        send("STOP", 0);
        // 1.5 s passes the prepare delay, so a late completion of the prepare would show up as a
        // state change here.
        idle(1500);
        assertTrue(service.isStopped());
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void aForegroundNotificationWhilePlayingReopensThePlaylistScreen() throws Exception {
        // The builder's className is what the foreground notification's content intent opens.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("t", "T");
        builder.className = Audio521255.class.getName();
        service.setPlaylist(builder.addTracks(new String[] {"http://localhost:8765/track.wav"}, null, null, null).build());
        send("PLAY", 0);
        assertTrue(host.settle(10_000, service::isPlaying));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio521255.class.getName(), open.getComponent().getClassName());
        // Pausing takes the service out of the foreground.
        send("PAUSE", 0);
        host.settle(100);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // ---- helpers ----

    private Audio521255 openAudio() throws InterruptedException {
        // "Recitation 2" is the last of the five rows, so finding it means the list has loaded.
        Audio521255 a = Robolectric.buildActivity(Audio521255.class).setup().get();
        assertTrue(host.settle(10_000, () -> find(a, "Recitation 2") != null));
        return a;
    }

    private Podcast37019 openPodcast() throws InterruptedException {
        Podcast37019 p = Robolectric.buildActivity(Podcast37019.class).setup().get();
        // "Episode 3: An-Nas" is the last feed row, so its presence means all episodes are listed.
        assertTrue(host.settle(10_000, () -> find(p, "Episode 3: An-Nas") != null));
        return p;
    }

    private Podcast37019_Episode openEpisode(String title) throws InterruptedException {
        Podcast37019 p = openPodcast();
        // Robolectric does not launch the started activity, so the intent the tap produced is
        // taken and used to build the episode screen.
        find(p, title).performClick();
        host.settle(200);
        Podcast37019_Episode e = Robolectric.buildActivity(Podcast37019_Episode.class, shadowOf(p).getNextStartedActivity()).setup().get();
        host.settle(500);
        return e;
    }

    /** n remote tracks T0..T(n-1). */
    private static Playlist playlist(int n, String id) {
        String[] files = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            // Track i gets url id+i under the audio folder and title "T"+i, e.g. playlist(3, "t")
            // gives T0, T1, T2.
            files[i] = "http://localhost:8765/audio/" + id + i + ".wav";
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, titles, null, null).build();
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent intent(String action, int index) {
        // An explicit intent to AudioService whose action is the service action prefix plus the
        // name, e.g. "PLAY", with the track index extra.
        return new Intent("net.callanor.quranmp3.audio.action." + action, null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index);
    }

    private void send(String action, int index) throws InterruptedException {
        host.app.startService(intent(action, index));
        // A zero wait runs the work the start posted before the caller goes on.
        host.settle(0);
    }

    /** Titles of the tracks that started playing, from the STATE_CHANGED broadcasts. */
    private List<String> played() {
        List<String> titles = new ArrayList<>();
        for (Intent intent : heard) {
            // Only "Playing" states count, so a repeated track appears once for each time it
            // started.
            if ("Playing".equals(intent.getStringExtra(EXTRA + "STATE"))) {
                titles.add(((AudioItem) intent.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
            }
        }
        return titles;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : heard) {
            // Keeps the latest match, or null if none arrived; the dot stops one name from
            // matching as a mere tail of a longer word.
            if (intent.getAction().endsWith("." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawableOf(Activity activity, int id) {
        // The resource id the indicator's drawable was created from, compared against R.drawable
        // ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The state text of the list row showing title. */
    private static String rowState(Activity activity, String title) {
        return ((TextView) find(activity, title).findViewById(R.id.track_row_state)).getText().toString();
    }

    /** The context menu a long press on the row showing title opens. */
    private static ContextMenuBuilder contextMenu(Activity activity, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        find(activity, title).createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // Failing here names the missing entry instead of returning null to the caller.
        throw new AssertionError("no " + title + " in the menu");
    }

    /** Long-presses the row showing title and picks the menu entry named entry. */
    private void select(Activity activity, String title, String entry) throws InterruptedException {
        // The menu item goes straight to the screen's handler, as a pick from the shown menu
        // would.
        activity.onContextItemSelected(item(contextMenu(activity, title), entry));
        host.settle(0);
    }

    /** The nearest clickable view around a shown text. */
    private static View find(Activity activity, String text) {
        return AppHost.findText(activity.getWindow().getDecorView(), text);
    }

}
