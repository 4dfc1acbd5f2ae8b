package com.zalnodor.ustadyusufmansur;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

/**
 * The first podcast's episode list. The episodes come from the podcast's feed through
 * Podcast36979_PlaylistManager: the saved playlist file is loaded while it is less than a day old,
 * else the feed is expanded again and saved. Tapping an episode opens Podcast36979_Episode on it.
 */
public class Podcast36979 extends AndromoActivity
        implements TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    /** The playlist file; the download-and-play intent reloads it when playback starts. */
    static final String FILENAME = "Podcast36979_playlist.json";
    /** The part before '/' names this screen as the playlist's owner. */
    private static final String PLAYLIST_ID = "Podcast36979/playlist_36979";
    private static final String MANAGER = "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.";
    private static final String EXTRA = "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.";
    private static final long MAX_AGE_MILLISECS = 86400000L;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * The PendingIntent that the cache service sends once it has downloaded the episode: it plays
     * track trackIndex of the playlist through AudioService, reloading the playlist file first when
     * the service holds another playlist by then.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return createPlayIntent(context, playlist, trackIndex, title, requestCode,
                Podcast36979_PlaylistManager.getActionPrefix(),
                Podcast36979_PlaylistManager.createLoadIntent(context, FILENAME));
    }

    /** The download-and-play intent of a podcast, for its manager and its load intent. */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
                                          int requestCode, String managerPrefix, Intent loadIntent) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
        if (title != null && title.length() > 0) {
            intent.putExtra("com.zalnodor.ustadyusufmansur.extra.TITLE", title);
        }
        intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, flags));
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36979_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast36979_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Registered for the activity's life, so a result that arrives while an episode is in
        // front still reaches the list.
        playlistManagerReceiver = new PlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

        // A running expand answers with PLAYLIST_EXPANDED; anything else starts from the file.
        if (Podcast36979_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        } else {
            Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Podcast36979_PlaylistManager.class);
            loadIntent.putExtra(EXTRA + "FILENAME", FILENAME);
            loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
            startService(loadIntent);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the feed again: the manager expands a playlist that holds only this screen's marks,
     * saves it, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.className = getClass().getName();
        // The skeleton goes through the manager's static slot before the service is started.
        Podcast36979_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Podcast36979_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast36979_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast36979_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast36979_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast36979_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /** Shows the manager's current playlist: its episodes and, when the feed names one, its image. */
    private void refreshList() {
        Playlist.sync();
        Playlist current = Podcast36979_PlaylistManager.getCurrentPlaylist();
        if (current == null) {
            return;
        }
        playlist = current;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        ImageView image = (ImageView) findViewById(R.id.podcast_image);
        if (playlist.imageUrl != null && playlist.imageUrl.length() > 0) {
            image.setVisibility(View.VISIBLE);
            Glide.with(this).load(playlist.imageUrl).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    /** Opens the episode screen on the tapped episode, which finds the playlist in the manager. */
    @Override
    public void onTrackSelected(int position) {
        if (playlist == null || !playlist.hasItem(position)) {
            return;
        }
        Podcast36979_PlaylistManager.setCurrentPlaylist(playlist);
        startActivity(new Intent(this, Podcast36979_Episode.class)
                .putExtra("TRACK_INDEX", position)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Before the menu exists, the spinner waits for onCreateOptionsMenu. */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /** Shows loaded and expanded playlists; a file that is missing or too old is fetched again. */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                refreshList();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                refreshList();
                stopRefreshAnimation();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // A feed that cannot be read leaves the list as it was.
                stopRefreshAnimation();
            }
        }
    }
}
