/*
 * Opens the preferences screen and checks its default play mode. It reads the mode through
 * PodcastPreferences.getDefaultPlayMode and through the ListPreference summary, changes the
 * preference and sees both follow. Tapping home then finishes the screen.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeDefaultsToStreamAndFollowsAChange() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // With nothing stored, the default play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The play mode is the list preference stored under DEFAULT_PLAY_MODE, the key that the
        // podcast tests also write.
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary());

        // Setting the preference to DOWNLOAD's name changes both what getDefaultPlayMode returns
        // and the summary shown.
        mode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", mode.getSummary());

        // The Home (up) item finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
