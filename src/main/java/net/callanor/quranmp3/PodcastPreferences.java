/*
 * Activity that hosts the preferences fragment under a toolbar with up navigation and closes when
 * up is pressed. Its static getPlayMode reads the same DEFAULT_PLAY_MODE value the fragment edits.
 */
package net.callanor.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar = null;

    public static PlayerType getPlayMode(Context context) {
        // STREAM is used when nothing is stored; valueOf throws if the stored text is not a
        // PlayerType name, so the list's entry values must match the enum names.
        PlayerType result = PlayerType.STREAM;
        SharedPreferences prefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String prefValue = prefs.getString
                    ("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            result = PlayerType.valueOf(prefValue);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Runs on every onCreate, including recreation, and replaces whatever fragment sits in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the theme's own action bar, if any, is configured
        // instead.
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up simply finishes the activity and returns to whichever screen opened it.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }
}
