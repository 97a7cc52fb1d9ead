/*
 * Checks the home screen: it is expected to show two tiles, "Quran MP3" and "Podcast", in that
 * order, and a tap on each must start its list screen, whose toolbar then shows the same title. A
 * fresh home activity is built for each tile, and each opened screen is built from the intent that
 * Robolectric recorded.
 */
package net.callanor.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppHost host;

    @Before public void setUp() throws Exception {
        host = new AppHost();
    }

    @After public void tearDown() {
        host.close();
    }

    /** The home lists both entries by title, and a tap on each opens that screen under its title. */
    @Test public void homeListsAndOpensBothEntries() throws Exception {
        String[] titles = {"Quran MP3", "Podcast"};
        Class<?>[] screens = {Audio521255.class, Podcast37019.class};
        // A new home activity for each tile, so each tap starts from a freshly built grid.
        for (int i = 0; i < titles.length; i++) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            RecyclerView grid = home.findViewById(R.id.recycler);
            // The grid must hold one child for each expected title, two in all.
            assertEquals(titles.length, grid.getChildCount());
            TextView tile = grid.getChildAt(i).findViewById(R.id.tile_title);
            assertEquals(titles[i], tile.getText().toString());
            grid.getChildAt(i).performClick();
            // The tap is only recorded; the next line builds the screen from this intent so it
            // starts with the extras that home sent.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup();
            RecyclerView list = screen.get().findViewById(R.id.recycler);
            // The settle result is not asserted; the toolbar title is checked whether or not rows
            // have loaded.
            host.settle(8000, () -> list.getChildCount() > 0);
            Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
            assertEquals(titles[i], toolbar.getTitle().toString());
            screen.pause().stop().destroy();
        }
    }
}
