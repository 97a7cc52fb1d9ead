/*
 * Builds the preference screen from XML and keeps each list preference's summary showing its
 * chosen entry. The change listener is registered in onResume and removed in onPause, so summaries
 * update only while the screen is visible.
 */
package net.callanor.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preferences and attach the new screen to the preference manager
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Cast fails unless the XML declares this key as a ListPreference, and a missing key
        // leaves null for onResume to dereference.
        playModePreference =
                (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry() is null when the stored value matches no entry, so this needs a value or
        // default that is one of the list's values.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails instanceof and is ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
