/*
 * Hosts the podcast settings screen. onCreate inflates the layout, puts a
 * PodcastPreferencesFragment in R.id.podcast_pref_content, and makes the toolbar an action bar
 * with an up button. The static getDefaultPlayMode reads the same default shared preferences the
 * fragment edits, so other code can get the chosen play mode without opening this screen.
 */
package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Returns STREAM when nothing is stored. A stored string that is not a PlayerType constant
     * name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context c) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        if (sp != null) {
            playMode = PlayerType.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, such as one restored after
        // recreation, so only one preference fragment is shown.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout contains one; otherwise
        // getSupportActionBar may return null, and the setup below is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdLoader is told each time this screen stops.
        AdLoader.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen and returns to whatever started it; the super call still
        // runs afterward.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected Toolbar toolbar;
}
