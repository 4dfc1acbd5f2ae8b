package com.zalnodor.ustadyusufmansur;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps the summary of each ListPreference equal to its current entry. The change listener is
 * registered only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws if this is called before super.onCreate has set a_4.
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen prefScreen = a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean xmlToUse = false;
        if (prefScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = prefScreen;
            xmlToUse = true;
        }
        if (xmlToUse && prefScreen != null) {
            b = true;
            // Message 1 is queued only when none is pending, so repeated calls do not stack
            // duplicates.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Throws ClassCastException if DEFAULT_PLAY_MODE is not a ListPreference. If the key is
        // absent this is null, and onResume fails.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set summary from current value.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only ListPreference keys are handled. A key without a preference gives null, which fails
        // the instanceof check.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
