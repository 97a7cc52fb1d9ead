/*
 * Drives the podcast screen and its settings screen under Robolectric to check that the play-mode
 * preference shows its entry, follows a change and is read back by getPlayMode, and that Up
 * finishes the settings. A fresh AppHost is made before each test and closed after it, so no test
 * shares another's host.
 */
package net.callanor.quranmp3;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;

    @Before public void setUp() throws Exception {
        host = new AppHost();
    }

    @After public void tearDown() {
        host.close();
    }

    /**
     * The podcast's preferences item opens the settings, whose play mode shows the chosen entry,
     * follows a change, and is what getPlayMode returns; Up closes the screen.
     */
    @Test public void settingsShowAndChangePlayMode() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and toolbar
        // menu exist before they are looked up.
        ActivityController<Podcast37019> podcast = Robolectric.buildActivity(Podcast37019.class).setup();
        RecyclerView list = podcast.get().findViewById(R.id.recycler);
        // The menu is touched only after settle returns, and the condition it is handed is that
        // the list shows three children.
        host.settle(8000, () -> list.getChildCount() == 3);
        MenuItem item = ((Toolbar) podcast.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences);
        podcast.get().onOptionsItemSelected(item);
        // Robolectric records started activities instead of launching them, so the preferences
        // item is checked by the intent it left behind.
        Intent intent = shadowOf(podcast.get()).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // Built from the recorded intent, so the settings screen receives whatever extras the
        // podcast screen put on it.
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals("Settings", ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // Read through the settings activity here and through the podcast activity after the
        // change, so the value must live where both contexts reach it.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(settings));

        // What the list dialog does when "Download first" is picked.
        if (playMode.callChangeListener("DOWNLOAD")) {
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(podcast.get()));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Only the podcast controller is wound down; the settings screen is already finishing
        // after Up.
        podcast.pause().stop().destroy();
    }
}
