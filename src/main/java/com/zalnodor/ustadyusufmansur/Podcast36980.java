/*
 * Shows the second podcast's episode list and a track info dialog for each episode. At creation it
 * asks Podcast36980_PlaylistManager to load the saved playlist file, turns a PLAYLIST_NOT_LOADED
 * answer into a feed expand, and redraws the list on PLAYLIST_LOADED or PLAYLIST_EXPANDED. Track
 * info runs from the context menu: a wait dialog shows, a PlaylistRequest resolves the episode's
 * URL, and getTrackInfoForAudioItem chooses among a failure toast, a dialog built from the feed
 * text alone, or a TrackInfoLoader read of the resolved file through the AudioCacheService bound
 * between onStart and onStop. The info fields are shared state that the callbacks must set before
 * showDialog, because onPrepareDialog reads them.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The second podcast's episode list, built as Podcast36979's through Podcast36980_PlaylistManager.
 * Tapping an episode opens Podcast36980_Episode on it; its context menu shows the episode's track
 * info: the title and description from the feed, and the artist, album and year from its file.
 */
public class Podcast36980 extends AndromoActivity
        implements TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * createAutoplayIntent puts this same name into the playback load intent, so playback reloads
     * the file this screen loads and saves.
     */
    static final String FILENAME = "Podcast36980_playlist.json";
    private static final String PLAYLIST_ID = "Podcast36980/playlist_36980";
    private static final String MANAGER = "com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.";
    private static final String EXTRA = "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the load's MAX_AGE_MILLISECS.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;
    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * branch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /** The context menu group of "track info"; the item id is the episode's index. */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /** The text of the last lookup that ended in ERROR_NOT_A_PLAYLIST or ERROR_HTTP. */
    volatile String lastErrorMessage;
    // The track info dialog's fields, set by the lookup's callbacks before it is shown
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set true just before an info dialog is shown, and false again when its OK button or a cancel
     * closes it.
     */
    boolean trackInfoShown;

    /**
     * Made while the activity is constructed, so it posts to the main thread; the lookup's
     * outcomes go through it so dialogs and toasts are touched there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private BroadcastReceiver playlistManagerReceiver;
    /**
     * The running lookup, or null; the wait dialog's cancel and removeTrackInfoDialog clear it.
     */
    private PlaylistRequest infoRequest;
    private View trackInfoView;
    /**
     * Non-null only while the cache service is bound and connected; while it is null, track info
     * shows only the feed's text.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Keeps onStart from binding twice and keeps onStop from unbinding when bindService returned
     * false.
     */
    private boolean cacheBound;

    /** The track info of an episode reads its downloaded copy when the cache holds one. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service over through a reference that can yield null; in that
            // case no loader is made.
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            if (cacheService != null) {
                trackInfoLoader = new TrackInfoLoader(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until a reconnect builds a new loader, lookups fall back to the feed-only dialog.
            trackInfoLoader = null;
        }
    };

    /** The download-and-play intent that Podcast36980_Episode hands to the cache service. */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Shares Podcast36979's intent builder and passes in this podcast's manager prefix and
        // load intent, so both podcasts build the same intent layout.
        return Podcast36979.createPlayIntent(context, playlist, trackIndex, title, requestCode,
                Podcast36980_PlaylistManager.getActionPrefix(),
                Podcast36980_PlaylistManager.createLoadIntent(context, FILENAME));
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
        return getString(R.string.Podcast36980_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast36980_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Registered in onCreate and removed in onDestroy, so answers that arrive while the
        // activity is stopped still update the list.
        playlistManagerReceiver = new PlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

        // An expand already under way answers with PLAYLIST_EXPANDED, so the only thing to do is
        // show the spinner.
        if (Podcast36980_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        } else {
            Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Podcast36980_PlaylistManager.class);
            loadIntent.putExtra(EXTRA + "FILENAME", FILENAME);
            loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
            // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
            // receiver turns into expandPlaylist.
            startService(loadIntent);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the service when it is not running; the stored result
            // records whether the bind took.
            cacheBound = bindService(new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cacheBound) {
            // Android does not call onServiceDisconnected for an unbind the app makes itself, so
            // the loader is cleared here by hand.
            unbindService(cacheConnection);
            cacheBound = false;
            trackInfoLoader = null;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the feed again. The manager's slot gets a skeleton playlist that carries only this
     * screen's id and class; SAVE_AFTER_EXPANDING has the result written to FILENAME.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.className = getClass().getName();
        // The slot is filled before the service starts, so the expand finds the skeleton waiting
        // for it.
        Podcast36980_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Podcast36980_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast36980_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast36980_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast36980_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast36980_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // When the menu is not inflated yet, this only sets progressWhenReady and the spinner
        // waits.
        startRefreshAnimation();
    }

    /**
     * Playlist.sync() runs first, then the manager's current playlist is shown. A null playlist
     * returns early and leaves the list as it was. The adapter is created once and then only given
     * the new playlist.
     */
    private void refreshList() {
        Playlist.sync();
        Playlist current = Podcast36980_PlaylistManager.getCurrentPlaylist();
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
        // A null or empty image URL hides the image view entirely.
        if (playlist.imageUrl != null && playlist.imageUrl.length() > 0) {
            image.setVisibility(View.VISIBLE);
            Glide.with(this).load(playlist.imageUrl).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Ignores taps that arrive before a playlist is loaded or that fall outside it.
        if (playlist == null || !playlist.hasItem(position)) {
            return;
        }
        // The episode screen reads the playlist from the manager's slot, so the slot is filled
        // before the start; SINGLE_TOP reuses an episode screen that is already on top.
        Podcast36980_PlaylistManager.setCurrentPlaylist(playlist);
        startActivity(new Intent(this, Podcast36980_Episode.class)
                .putExtra("TRACK_INDEX", position)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item's id carries the position, so the tap on it can find the episode without
        // stored state: position 4 gives item id 4.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: the wait dialog shows while the episode's URL is resolved to its file. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item is looked up before the group check; a menu item from any other group still
        // falls through to super.
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != MENU_GROUP_TRACK_INFO || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // The wait dialog shows before the request starts, and each outcome of the request removes
        // it again.
        showDialog(DIALOG_GETTING_INFO);
        infoRequest = new PlaylistRequest(new TrackInfoRequestListener(this, item));
        infoRequest.execute(item.uri);
        return true;
    }

    /**
     * Reads the artist, album and year of the file that the episode's URL resolved to. With no
     * file to read, the dialog shows the feed's title and description; with no result, the
     * failure is told.
     */
    void getTrackInfoForAudioItem(AudioItem item, PlaylistResult result) {
        // A null result (the listener forwards it unchanged) gives the failure toast. An empty
        // result or no loader gives the feed-only dialog. Otherwise the first resolved item is
        // read.
        if (result == null) {
            handler.post(new TrackInfoFailureRunnable(this));
        } else if (result.items.isEmpty() || trackInfoLoader == null) {
            handler.post(new ItemInfoDialogRunnable(this, item));
        } else {
            // Only the first resolved URL is read; a document that lists three files is read
            // through its first.
            trackInfoLoader.load(result.items.get(0).uri, new TrackInfoDialogCallback(this, item));
        }
    }

    /** The lookup is over; an info dialog still built for an earlier episode goes. */
    void removeTrackInfoDialog() {
        // Dropping the stored dialog makes the next showDialog build it anew through
        // onCreateDialog.
        infoRequest = null;
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The "getting track info" wait is over. */
    void removeGettingInfoDialog() {
        removeDialog(DIALOG_GETTING_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Kept for onPrepareDialog to fill; a fresh view replaces it each time this dialog is
            // created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    trackInfoShown = false;
                }
            };
            // The OK button and a cancel from the back key or an outside touch both reset
            // trackInfoShown.
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShown = false;
                        }
                    })
                    .setOnCancelListener(closed)
                    .create();
        }
        if (id == DIALOG_GETTING_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelable, so the back key ends the wait and runs the cancel below.
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The request's answer is then dropped: no dialog pops up later.
                    if (infoRequest != null) {
                        infoRequest.cancel(true);
                        infoRequest = null;
                    }
                    removeDialog(DIALOG_GETTING_INFO);
                }
            });
            return progress;
        }
        // Any other id goes to the superclass.
        return super.onCreateDialog(id);
    }

    /** Fills the info dialog; each section shows only when its field has text. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The null check skips filling when this activity has not built the info view.
        if (id == DIALOG_TRACK_INFO && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
            // The title always shows, with a placeholder when it is empty; the remaining sections
            // follow showSection's rule.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            // The comment sits under the shoutcast ids; every callback here sets it to "", so this
            // section stays hidden.
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        }
    }

    /**
     * The heading, divider line and text share one visibility: GONE for null or "", VISIBLE
     * otherwise. The text is set even when it is hidden.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        // Captured so the spinner can attach; a start that came before the menu existed is
        // replayed here.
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

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                refreshList();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A missing or too-old file leads to an expand, which starts the spinner itself.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                refreshList();
                stopRefreshAnimation();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // An error only stops the spinner, so the list keeps what it last showed.
                stopRefreshAnimation();
            }
        }
    }

    /**
     * Forwards results to the outer activity.
     */
    private static final class TrackInfoRequestListener implements PlaylistRequest.PlaylistResultListener {

        /**
         * Static nested classes hold the activity explicitly, through this field.
         */
        final Podcast36980 outer;
        final AudioItem item;

        TrackInfoRequestListener(Podcast36980 podcast, AudioItem audioItem) {
            super();
            outer = podcast;
            item = audioItem;
        }

        @Override
        public final void onResult(PlaylistResult result) {
            // The result may be null; getTrackInfoForAudioItem turns that into the failure toast.
            outer.getTrackInfoForAudioItem(item, result);
        }

        @Override
        public final void onError(String msg, int code) {
            // Only ERROR_HTTP and ERROR_NOT_A_PLAYLIST record the message; other codes are ignored.
            if (code == PlaylistRequest.ERROR_HTTP || code == PlaylistRequest.ERROR_NOT_A_PLAYLIST) {
                // This only stores the text; the wait dialog is not closed here.
                outer.lastErrorMessage = msg;
            }
        }
    }

    /**
     * Shows the info dialog once track info arrives.
     */
    private static final class TrackInfoDialogCallback implements TrackInfoCallback {

        final Podcast36980 outer;
        final AudioItem item;

        TrackInfoDialogCallback(Podcast36980 podcast, AudioItem audioItem) {
            super();
            outer = podcast;
            item = audioItem;
        }
        @Override
        public final void onTrackInfo(final TrackInfo result) {
            // The getting-info dialog is removed before the track info dialog is shown.
            outer.removeDialog(DIALOG_GETTING_INFO);
            // Clears infoRequest too, and drops an info dialog built for an earlier episode, so
            // the new one is rebuilt.
            outer.removeTrackInfoDialog();
            // The title and description come from the feed item; only artist, album and year come
            // from the file.
            outer.infoTitle = item.title;
            // A null result leaves artist, album and year blank rather than null.
            if (result != null){
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoYear = result.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment is always cleared.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.trackInfoShown = true;
            outer.removeGettingInfoDialog();
            // showDialog creates the dialog if needed and then runs onPrepareDialog, which reads
            // the fields set above.
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog using only the item's title and description.
     */
    private static final class ItemInfoDialogRunnable implements Runnable {

        final Podcast36980 outer;
        final AudioItem item;

        ItemInfoDialogRunnable(Podcast36980 podcast, AudioItem audioItem) {
            super();
            outer = podcast;
            item = audioItem;
        }

        @Override
        public final void run() {
            // The same steps as the file-based callback, but every field that is read from a file
            // is left blank.
            outer.removeDialog(DIALOG_GETTING_INFO);
            outer.removeTrackInfoDialog();
            outer.removeGettingInfoDialog();
            outer.infoTitle = item.title;
            // Artist, album, year and comment are always blank here.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.trackInfoShown = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the getting-info dialog and reports the failure.
     */
    private static final class TrackInfoFailureRunnable implements Runnable {

        final Podcast36980 outer;

        TrackInfoFailureRunnable(Podcast36980 podcast) {
            super();
            outer = podcast;
        }

        @Override
        public final void run() {
            // The wait dialog goes before the toast, so the failure is told with nothing left
            // waiting.
            outer.removeDialog(DIALOG_GETTING_INFO);
            // Shows a toast in place of the info dialog.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
