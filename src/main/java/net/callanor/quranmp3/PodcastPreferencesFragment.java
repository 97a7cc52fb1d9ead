package net.callanor.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only while resumed: it registers in onResume and unregisters in
 * onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // Inflate the preferences and attach the new screen to the preference manager
        final PreferenceScreen preferenceScreen = a
                .a(d_3, b());
        final android.support.v7.preference.PreferenceManager _preferenceManager = a;
        boolean result = false;
        if (preferenceScreen != _preferenceManager.c) {
            if (_preferenceManager.c != null) {
                _preferenceManager.c.l();
            }
            _preferenceManager.c = preferenceScreen;
            result = true;
        }
        if (result) {
            if (preferenceScreen != null) {
                b = true;

                if (c) {
                    if (!e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }

        // Must find the DEFAULT_PLAY_MODE entry, because onResume uses playModePreference with no
        // null check.
        playModePreference =
                (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pairs with the registration in onResume, so changes made while paused are not handled
        // and the listener is not added twice.
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            // Only ListPreference entries are handled. A null result fails instanceof and is
            // ignored.
            pref.a(((ListPreference) pref).f());
        }
    }
}
