/*
 * Shows one podcast episode from a shared playlist and drives its playback and download. It binds
 * to AudioService for playback and to AudioCacheService for cached files and saved positions, and
 * in onStart it registers three local broadcast receivers that keep the seek bar, status text,
 * play and pause buttons and menu items current; onStop unbinds both services and unregisters
 * every receiver. loadTrack is the central path: it sets trackIndex and redraws the screen from
 * the playlist item, the cache state and the service state. Most checks ask whether the service
 * holds the same playlist and whether its current index equals trackIndex. Views are looked up
 * lazily and kept in fields, and onStop clears statusText and seekBar so they are looked up again
 * on the next start.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.ustadyusufmansur.AudioService.PlaybackState;
import com.zalnodor.ustadyusufmansur.CacheItem.CacheState;

import java.util.Date;

public class Podcast36979_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate resolves it once through ActivityIds under this podcast's class
     * name; loadTrack passes it to ActivityIds.getName.
     */
    int podcastId = -1;
    /**
     * Static, so every instance of this screen shares it; while false, onPrepareOptionsMenu hides
     * the download, cancel and delete items, and the context menu leaves out both download
     * entries.
     */
    private static boolean downloadAllowed = true;
    /**
     * Index of the shown episode in playlist, with -1 meaning none is loaded yet. loadTrack sets
     * it only after finding an item at the index, and onCreate restores it from the "Track" key
     * written by onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Taken from Podcast36979_PlaylistManager in onStart and onNewIntent, or replaced by the
     * service's own instance on connect, so both sides can share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding turns true just before bindService and serviceBound once the connection
     * delivers the service; onStop unbinds when either is true, which also releases a bind that
     * has not connected yet, then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Same pairing as serviceBound and serviceBinding, but for AudioCacheService and
     * cacheConnection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background colour taken from the toolbar swatch and applied to the controls and header
     * layouts.
     */
    private int toolbarColor;
    /**
     * Colour used for the play and pause icons and the time, status, track and date texts until
     * applyToolbarTint replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Flipped on each blinker tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences; the play button and the
     * context menu Play entry pass it to playWithType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread; it posts the delayed status reset after a
     * downloaded file is deleted.
     */
    private final Handler handler = new Handler();

    // Views
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    // Menu items
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Blinks the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time text view is only looked up by setCurrentTime, so a tick can arrive before
            // it exists and must then do nothing.
            if(currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Event listeners
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();


    // Broadcast receiver for receiving status updates from the AudioService
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference to the service; when that reference yields null
            // the method returns early, so serviceBound stays false and no playlist is exchanged.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            if(audioService == null) {
                return;
            }

            serviceBound = true;

            // updateSeekBar needs audioService, so it can only run after the assignment above; the
            // call in onStart returns early before the first connection.
            updateSeekBar();

            if(playlist != null) {
                // Check if the service has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist wins unless it is empty or idle. An empty one gets ours;
                // an equal one that holds the shown episode at its index (a refreshed feed may not)
                // replaces our reference so both sides share one instance; a
                // different one is replaced only when it is not preparing, playing or paused, so
                // active playback started elsewhere is never cut off.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set playlist in the service
                    audioService.setPlaylist(playlist);
                    // Type 2 is the player type this screen sends in its bind and play intents,
                    // and the receiver reacts to state broadcasts only when they carry it.
                    audioService.playerType = 2;
                }
                else if(playlist.isSamePlaylist(servicePlaylist) && servicePlaylist.hasItem(trackIndex) && isCurrentFile(servicePlaylist.getItem(trackIndex).uri)) {
                    // Same playlist, update reference in this Activity
                    playlist = servicePlaylist;
                }
                else if(servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused) {
                    // The playlists are different but the service hasn't started playback
                    // Set the current playlist in the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track item depends on whether the service now holds this playlist, so
                // the options menu is rebuilt after the exchange.
                supportInvalidateOptionsMenu();

                // When the service is paused on the episode shown here, the time text stops
                // blinking so the paused position stays steady, as the receiver does on a Paused
                // broadcast.
                if(audioService != null && (playlist.getCurrentIndex() == trackIndex) && audioService.playbackState == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if(item != null && item.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {

                // If there is no playlist, check if we have a playlist in the service, and if those episodes are in THIS activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own and an empty or missing one in the service, there is
                // nothing to show.
                if(servicePlaylist == null || servicePlaylist.size() <= 0) {
                    return;
                }
                // A playlist started by another player type is never taken over.
                if(audioService.getPlayerType() != 2) {
                    return;
                }

                // The service playlist is adopted only when it records this class, either by its
                // exact name or by a fragment the name contains; the service's current index then
                // becomes the shown episode.
                String className = Podcast36979_Episode.this.getClass().getName();
                if(className.equals(servicePlaylist.className) ||
                        className.contains(servicePlaylist.classNamePart)) {
                    playlist = servicePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing audioService makes every later guarded call skip the service until the next
            // connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();

            // cacheBound is set before the null check, so onStop still unbinds the connection even
            // when no service object was obtained.
            cacheBound = true;

            if(audioCacheService == null) {
                return;
            }

            // onStart repeats these two calls when the cache is already bound, so the same cache
            // file is selected on every start of the screen.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast36979_cache.dat");

            // Without a playlist nothing is loaded yet; loadTrack reads the cache state itself
            // once a track exists.
            if(playlist == null) {
                return;
            }

            // Get the item for the current index
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                // Update UI
                updateCacheStatus(item.uri);

                // Reload progress if this is not the current item
                boolean isCurrentPlaylist = false;
                // When the service is playing this very track, its live position owns the seek
                // bar, so the saved cache position is not applied over it.
                if(audioService != null) {
                    isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                }

                if(!isCurrentPlaylist) {
                    restoreProgress(item.uri);
                }
            }

            // Download, cancel and delete visibility all depend on the cache state that has only
            // just become readable.
            updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    //
    // Broadcast receiver for listening to broadcasts from the AudioService
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver handles every AudioService action registered in onStart; each branch
            // below checks that the broadcast concerns the episode shown before touching the
            // views.
            String action = intent.getAction();

            if("com.zalnodor.ustadyusufmansur.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.ustadyusufmansur.extra.CURRENT_ITEM");

                // Only type-2 broadcasts for the shown track, which must also be the playlist's
                // current item, drive the controls. Anything else resets them to the stopped look;
                // the bar keeps the shown episode's position unless the service is on its track.
                // PlaybackState.valueOf throws if the state extra is null or not a constant name.
                if(playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Update controls
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    // Exactly one of the play and pause buttons is shown, and the whole buttons
                    // area gets the matching click listener.
                    setControlsPlaying(state == PlaybackState.Playing);
                    if(state == PlaybackState.Playing) {
                        updateSeekBar();
                        // The time text blinks while playing, preparing or stopped, and only a
                        // pause holds it steady.
                        startBlinking();
                        // A stream is labelled STREAMING, as the play button labels it. Otherwise a
                        // recorded cache state such as DOWNLOADED is shown in preference to the
                        // plain PLAYING label.
                        setStatusText(audioService != null && audioService.isStreaming() ? CacheState.STREAMING : resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if(state == PlaybackState.Paused) {
                        // Paused always shows the PAUSED label, whatever state the cache has
                        // recorded for the file.
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if(state == PlaybackState.Stopped) {
                        // A stop puts the bar back at 0:00, and the status falls back to a cache
                        // state such as DOWNLOADED, or to the empty text that STOPPED produces.
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if(state == PlaybackState.Preparing) {
                        startBlinking();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is only announced for cacheable items that are not yet
                            // cached; a cached file plays from storage without it.
                            if (item != null && item.isCacheable()) {
                                if(audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Update menu item
                    if(PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        // The go-to-track item is hidden once the service plays the episode shown
                        // here.
                        updateGoToTrackItem();
                    }
                }
                else {
                    // The position is cleared only when the service is on this very track; a
                    // broadcast about another episode leaves this episode's saved position on the
                    // bar.
                    if(isCurrentTrack()) {
                        resetProgress();
                    }
                    setControlsPlaying(false);
                    startBlinking();
                }
            }
            else if("com.zalnodor.ustadyusufmansur.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file rather than by index, so updates for any other
                // episode are ignored.
                String filename = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FILE");
                if (isCurrentFile(filename)) {
                    // Positions share units with the seek bar's max, which loadTrack sets to
                    // item.durationSeconds * 1000.
                    int seekPos = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        // getSeekBar has just filled the seekBar field, so it is used directly.
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatPosition(seekPos));
                    }

                    if(audioCacheService != null) {
                        // Every position update is written to the cache, so leaving and reopening
                        // the episode restores the last position heard.
                        audioCacheService.setProgress(filename, seekPos);
                    }
                }
            }
            else if("com.zalnodor.ustadyusufmansur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if("com.zalnodor.ustadyusufmansur.broadcast.TRACK_CHANGED".equals(action)) {

                // This local shadows the field, which is why the comparison below names the outer
                // instance's trackIndex explicitly.
                int trackIndex = intent.getIntExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", -1);

                // A missing TRACK_INDEX extra yields -1, which differs from any loaded track, but
                // loadTrack ignores indices with no item. An index into another playlist is not
                // followed.
                if (trackIndex != Podcast36979_Episode.this.trackIndex && hasActivePlaylist()) {
                    loadTrack(trackIndex);
                }
            }
            else if("com.zalnodor.ustadyusufmansur.broadcast.ERROR".equals(action)) {
                // An error is shown only while the service is bound; without it the status text is
                // left as it was.
                if(audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    //
    // Broadcast receiver for receiving status updates from the FileDownloaderService
    //
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action handled here is filtered on FROM_URI matching the shown item's uri;
            // getCurrentFile returns an empty string when nothing is loaded, and the length check
            // keeps an empty uri from matching it.
            String action = intent.getAction();

            if("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.zalnodor.ustadyusufmansur.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.ustadyusufmansur.extra.TOTAL_BYTES", 0);

                    // Show the download progress
                    if(totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgressText(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            // Max and progress pass through the same scaleBytes, so they stay in
                            // the same units; the bar is set to GONE once the scaled progress
                            // reaches the scaled total.
                            downloadProgress.setMax(TimeFormatter.scaleBytes(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.scaleBytes(progressBytes));

                            downloadProgress.setVisibility((TimeFormatter.scaleBytes(progressBytes) < TimeFormatter.scaleBytes(totalBytes)) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytesText(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // A running download can change which of the download, cancel and delete items
                    // apply, so they are rechecked on every progress update.
                    updateMenuItems();
                }
            }
            else if("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    // A cancelled download leaves no progress to show, so the bar is hidden along
                    // with the CANCELLED label.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the downloader is shown in full;
                        // otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    //
    // Broadcast receiver for receiving status updates from the AudioCacheService
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action is checked in turn; apart from LOADED, which is matched on a cache file
            // name, every branch acts only when the broadcast's uri is the shown episode.
            String action = intent.getAction();
            if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FILENAME");
                // Both names are accepted: the shared cache file selected on connect and the
                // podcast-specific file merged into it.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast36979_cache.dat"))) {
                    updateMenuItems();
                    // The stored position is read again, as the cache bound before its file was in.
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (item != null && !isCurrentTrack()) {
                        restoreProgress(item.uri);
                    }
                }
            }
            else if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A started download turns the download item into a cancel item, so the menu
                    // is rechecked.
                    updateMenuItems();
                }
            }
            else if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A finished download, or one already present in the cache, hides the bar and
                    // shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if(audioCacheService != null && playlist != null) {
                        // -1 marks that the service is not on this episode, so only the state is
                        // stored; otherwise its position is stored along with it.
                        int seekPos = isCurrentTrack() ? audioService.getPosition() : -1;
                        if(seekPos != -1) {
                            audioCacheService.setProgressState(fromUri, seekPos, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deletion message is temporary: after 4500 ms the status falls back to
                    // the playback state, or else to the cache's record for the file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Revert to status text after a few seconds
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // onStop clears both service fields, so a run after the screen
                                // stops skips every status update and only hides the menu items
                                // through updateMenuItems.
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    }
                                    else if(audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if(audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // A toast confirms the deletion even if the status line is replaced before the
                    // user reads it.
                    Toast.makeText(Podcast36979_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                }
            }
            else if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    // Unlike the downloader's cancel broadcast, this one does not hide the
                    // download progress bar.
                    updateMenuItems();
                }
            }
            else if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.zalnodor.ustadyusufmansur.extra.STATUS");
                    if(status != null) {
                        // CacheState.valueOf throws on a status name that is not a constant, so
                        // only valid names reach the status text.
                        CacheState state = CacheState.valueOf(status);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is reported as the screen name for analytics.
        return getString(R.string.Podcast36979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    //
    // Returns a reference to the seekbar within the layout.
    //
    private SeekBar getSeekBar() {
        // The view is found once and kept; onStop clears the field, so the next call after a
        // restart looks it up again.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    private SeekBar seekBar;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int txtColor) {
        // A swatch of -1 means no colour, so the layouts keep their current backgrounds; the tint
        // is applied either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(txtColor);
    }

    private void applyToolbarTint(int txtColor) {
        // A text colour of -1 means none was given, so the primary text colour of the toolbar
        // theme is used; if that theme attribute resolves to 0, tintColor keeps its earlier value.
        if (txtColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                txtColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                tintColor = txtColor;
            }
        } else {
            tintColor = txtColor;
        }
        // Each view is looked up every time and skipped when it is absent from the layout, so the
        // method can run before or after the controls exist.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(tintColor);
        TextView statusTxt = (TextView) findViewById(R.id.status_text);
        if (statusTxt != null) statusTxt.setTextColor(tintColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(tintColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(tintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class presumably builds the layout through the setContentView override above,
        // since the view lookups below depend on it.
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers the receivers in onStart and unregisters them
        // in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36979_activity_title);

        // Inflate player controls into the ViewStub
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The player controls must be inflated into the stub before the play, pause and buttons
        // lookups below, which search the inflated views.
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if(inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to player controls
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on the play or pause button, or on the buttons area, opens the playback
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
            podcastId = ActivityIds.getId(this, "com.zalnodor.ustadyusufmansur.Podcast36979");
        }

        // Get saved state
        if(savedInstanceState != null) {
            // The restored index is kept even though no playlist exists yet; onStart then loads it
            // because trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                // A missing TRACK_INDEX extra gives -1, which loadTrack ignores when the playlist
                // has no item there.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36979_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // The content ad is loaded into its container here, and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the tint fall back to the toolbar theme's text colour until a swatch arrives.
        applyToolbarTint(-1);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            // Replacing the stored intent means a later onStart with no loaded track reads this
            // new TRACK_INDEX.
            setIntent(intent);

            // Get the current playlist
            Playlist newPlaylist = Podcast36979_PlaylistManager.getCurrentPlaylist();
            // Only a non-null playlist from the manager replaces the current one, so an existing
            // playlist survives when none is registered.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX keeps the episode already shown.
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist and track are set up before binding, so the connection callbacks that
        // follow find playlist and trackIndex already filled.
        if(playlist == null) {
            // Try to get the playlist from the singleton
            playlist = Podcast36979_PlaylistManager.getCurrentPlaylist();
        }

        // If we have a playlist, load the current track
        if(playlist != null) {

            // If we have a track index (e.g. from state), load current track.
            if(trackIndex != -1) {

                // A saved or earlier index takes priority over the index in the launching intent.
                loadTrack(trackIndex);
            }
            else {
                // Otherwise load the track passed to this Activity
                Intent intent = getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Get preference for player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the audio service
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent already carries player type 2, which the service can check against
            // this screen's playlist.
            Intent serviceIntent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running beyond this binding, and
            // BIND_ADJUST_WITH_ACTIVITY ties its priority to whether this activity is visible.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if(cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast36979_cache.dat");
        }

        // Register the broadcast receiver
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ERROR");
            // The receiver handles these two as well: LOADED refreshes the menu once the cache file
            // is read, DOWNLOADING once a download starts.
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // On a first start audioService is still null, so this returns early; the connection
        // callback calls it again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbind the service
        if(serviceBound || serviceBinding) {
            // Unbinding while only serviceBinding is true also cancels a connection that has not
            // arrived yet.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if(cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receiver
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks these views up again instead of reusing the old
        // references.
        statusText = null;

        seekBar = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // Shows the given track and refreshes the controls
    private void loadTrack(int index) {
        // Without a playlist, or when the index has no item, the method returns before changing
        // trackIndex, so the previous episode stays shown.
        if(playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if(item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A parseable publish date is shown relative to now at minute resolution, so one published
        // five minutes ago reads as a span in minutes; a date string that cannot be parsed is
        // shown as it is.
        if(item.publishDate != null && item.publishDate.length() > 0) {
            Date date = DateParser.parse(item.publishDate);
            Date now = new Date();
            if(date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
            else {
                dateText = item.publishDate;
            }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);
        if(titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if(trackIndex != -1 && playlist != null) {
            // The position shown is one-based: index 0 of a 12-item playlist is shown as 1 of 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if(trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if(trackView != null) {
            trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if(dateText != null && dateText.length() > 0) {
            if(dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if(dateView != null) {
            dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if(descriptionView != null) {
            // A null description is replaced by the no-description string rather than leaving the
            // view blank.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if(artist.length() > 0) {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if(artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if(artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if(artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if(artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);

        String url = item.uri;
        // The download bar stays up only while the cache reports this uri as DOWNLOADING; without
        // a cache service the state counts as NONE and the bar is hidden.
        if((audioCacheService != null ? audioCacheService.getState(url) : CacheState.NONE) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The saved position is applied only when it is greater than zero; otherwise the seek bar
        // is left as it is.
        restoreProgress(item.uri);

        if(item.durationSeconds > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
            if(getSeekBar() != null) {
                // The seek bar counts milliseconds, so an 1800-second episode gets a max of
                // 1,800,000; positions from the service and the cache use the same units.
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        updateGoToTrackItem();
        updateMenuItems();

        // The service's state is mapped to the controls as in AudioServiceReceiver, so a freshly
        // loaded episode shows it without waiting for the next broadcast.
        if(audioService != null) {
            setControlsPlaying(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if(state == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                // STREAMING is shown only when the service's current item is this episode's file
                // and it is streaming; otherwise a recorded cache state wins over PLAYING.
                setStatusText(isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            }
            else if(state == PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheState.PAUSED);
            }
            else if(state != PlaybackState.Stopped) {
                // Preparing shows buffering only for cacheable items not yet cached; any other
                // state that is not Stopped leaves the status unchanged.
                if(state == PlaybackState.Preparing) {
                    startBlinking();
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if(currentItem != null && currentItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
            else {
                resetProgress();
                startBlinking();
                setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            }
        }

        // The title lookup and the podcast name built from podcastId happen on every load.
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
    }

    private void playWithType(PlayerType audioPlayerType) {

        // If we have no playlist
        if(playlist == null ||
                !playlist.hasItem(trackIndex)) {
            return;
        }

        // Hand the playlist to the audio service
        if(audioService != null) {
            // The service receives this playlist first, so the TRACK_INDEX in each PLAY intent
            // below indexes into the same list, and auto start is switched on.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }

        // Get the item for the current index
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) {
            return;
        }
        // Local files and assets play at once; cacheable items that are not stream-only play from
        // the cache if present, stream when the type is STREAM, or otherwise start a download if
        // the cache state allows one.
        if(item.isLocal() || item.isAsset()) {

            Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);

            // Start playing from the seek position
            int seekPos = getSeekPosition();
            intent.putExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_TO", seekPos);
            if(audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPos);
            }

            setStatusText(CacheState.PLAYING);

            startAndBind(intent);
        }
        else if(!item.isStreamOnly() && item.isCacheable()) {

            // Every remaining branch needs the cache service, so without it the user is told and
            // nothing is played.
            if(audioCacheService == null) {
                Toast.makeText(Podcast36979_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if(audioCacheService.isCached(item.uri)) {
                Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);

                // Start playing from the seek position
                int seekPos = getSeekPosition();
                intent.putExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(item.uri, seekPos);

                // A cached file normally shows PLAYING; STREAMING appears only when the service is
                // still streaming this same file.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

                startAndBind(intent);
            }
            else if (audioPlayerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.zalnodor.ustadyusufmansur.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYER_TYPE", 2);

                // Start playing from the seek position
                int seekPos = getSeekPosition();
                intent.putExtra("com.zalnodor.ustadyusufmansur.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(item.uri, seekPos);

                // Streaming shows STREAMING unless the service is already playing this same file
                // from the cache.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCachedPlayback() ? CacheState.PLAYING : CacheState.STREAMING);

                startAndBind(intent);
            } else if (canDownload(item.uri)) {
                // Start downloading
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    // Check if storage is writable
                    if (StorageUtils.isStorageAvailable()) {
                        // The current position is saved before the download starts, so later
                        // playback can resume there.
                        int seekPos = getSeekPosition();
                        audioCacheService.setProgress(item.uri, seekPos);
                        // A false result from download means no download was started, and the user
                        // is told.
                        if (!audioCacheService.download(url, true)) {
                            Toast.makeText(Podcast36979_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast36979_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // Pausing is sent only when the service is playing this very track of this playlist; a tap
        // on another episode's pause does nothing.
        if(audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {

            // Update cache status
            if(audioCacheService != null) {
                // The recorded PAUSED state is set before the pause is sent; resolveCacheState
                // skips PAUSED later, so it never overrides PLAYING or STOPPED.
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }

            // Send pause action to the service
            Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // The pause goes out as a service intent rather than a direct call, so it works even
            // if the binding has not yet connected.
            startService(intent);
        }
    }

    private void setStatusMessage(String message) {
        // Takes free text such as buffering or download progress, while setStatusText shows the
        // label of a CacheState.
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * NONE means the cache has no record, and a recorded PAUSED is stale once the player plays or
     * stops. Any other state wins over the fallback: with a DOWNLOADED file a PLAYING fallback
     * shows as DOWNLOADED.
     */
    private CacheState resolveCacheState(String file, CacheState fallback) {
        CacheState cacheState = audioCacheService != null ? audioCacheService.getState(file) : CacheState.NONE;
        if(cacheState != CacheState.NONE && cacheState != CacheState.PAUSED) return cacheState;
        return fallback;
    }

    private void setStatusText(CacheState state) {
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null) {
            // STOPPED and READY produce an empty status line; every other state shows its label.
            if(state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    private void updateCacheStatus(String url) {
        // Update UI
        if(audioCacheService != null) {

            // Get and show the cached state of the item
            CacheState cacheState = audioCacheService.getState(url);
            setStatusText(cacheState);
        }
    }

    private void updateSeekBar() {
        // Set and start seekbar updater
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar == null || audioService == null) {
            return;
        }

        // The live position is used only when the service is on this very track; otherwise the
        // position saved in the cache is shown.
        boolean isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

        if(audioService.hasTrack() && isCurrentPlaylist) {
            // The service's duration becomes the bar's max, replacing the one loadTrack computed
            // from the item.
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getPosition();
            if(pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatPosition(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Set total time
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");

            if(audioService.isPlaying()) {
                // The updater refreshes the bar once a second for as long as playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Set the progress of the seekbar from the item
            AudioItem audioItem = null;
            if(playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            // Without the cache service or an item the bar goes to zero but the time text is left
            // unchanged.
            if(audioCacheService != null && audioItem != null) {
                int pos = audioCacheService.getProgress(audioItem.uri);
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    String timeText = TimeFormatter.formatPosition(pos);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is set again on every call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the service and set time text
                if(fromUser && audioService != null) {
                    boolean isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                    if(isCurrentPlaylist) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatPosition(progress));
                    // Update progress in cache
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service is playing this very track.
        setControlsPlaying(audioService.isPlaying() && isCurrentPlaylist);
    }

    private void setControlsPlaying(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            // The whole buttons area follows the visible button, so tapping anywhere in it plays
            // or pauses.
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }


    private void resetProgress() {
        // Resets the bar and time text to the start without touching the saved position in the
        // cache.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Runnable class for updating the seekbar progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A run after onStop finds seekBar null and stops; a run while paused updates once and
            // does not post again.
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

                // The bar moves only while the service is on this track, but the updater keeps
                // rescheduling as long as anything is playing.
                if(isCurrentPlaylist) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.formatPosition(pos);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Blinker for blinking the seek position
    private void stopBlinking() {
        // Stopping leaves the time text in whatever visibility its last tick set.
        if(blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Until setCurrentTime has looked up the time text, starting the blinker does nothing.
        if(blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            // A tap on play uses the preferred player type, unlike the context menu's Stream
            // entry, which forces STREAM.
            playWithType(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        private PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private String getCurrentFile() {
        // Starts as an empty string, which callers guard against with length checks before
        // comparing it with broadcast uris.
        String url = "";
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
                url = audioItem.uri;
            }
        }

        return url;
    }

    private boolean canDownload(String filename) {

        // Without the cache service no download is offered.
        if(audioCacheService == null) {
            return false;
        }

        // Get the current state of the file
        CacheState cacheState = audioCacheService.getState(filename);

        return !(cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if(audioCacheService == null) {
            return false;
        }
        // Only QUEUED and DOWNLOADING count, which decides whether a cancel entry is offered.
        CacheState cacheState = audioCacheService.getState(filename);
        return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
    }

    private void startAndBind(Intent intent) {
        // Starting the service first keeps it running after this screen unbinds; if it is already
        // bound, the seek bar is refreshed at once, and otherwise the new connection refreshes it.
        startService(intent);
        if(!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(url);
            // A saved position of zero or less is not applied, so the seek bar keeps its current
            // value.
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                String timeText = TimeFormatter.formatPosition(seekPos);
                setCurrentTime(timeText);
            }
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentFile(String filename) {
        // A null or empty name never matches, even when no episode is loaded and getCurrentFile
        // returns an empty string.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    // Returns the position of the seekbar
    private int getSeekPosition() {
        // In milliseconds, like the bar's max; zero when the bar is not in the layout.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private boolean isCurrentTrack() {
        // True only when the service holds the same playlist and is on the shown index;
        // hasActivePlaylist below drops the index check.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean hasActivePlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Shows the "go to current track" item when another track of this playlist is playing
    private void updateGoToTrackItem() {
        if(goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean newVisible = false;
            // Visible when the service holds this playlist and its current index points at a
            // different episode from the one shown.
            if(audioService != null && trackIndex != -1 && hasActivePlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                newVisible = true;
            }
            // The menu is rebuilt only when visibility actually changes.
            if(visible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


/// OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get references to the menu items so that we can toggle them
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Add share menu items on the actionbar
        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class gets the inflater and menu to finish setting up the options menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(goToTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // A current index of -1 means the playlist has no current track, so there is
                // nothing to jump to.
                goToTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        // Disable downloading if disabled globally
        if(!downloadAllowed || audioCacheService == null || playlist == null) {
            if(downloadItem != null) downloadItem.setVisible(false);
            if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if(deleteItem != null) deleteItem.setVisible(false);
        }
        else {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isCacheable());
            boolean isDownloaded = audioCacheService.isCached(filename);

            // Download and cancel apply only to a cacheable item that is not cached; delete
            // applies once it is cached.
            boolean canDownloaded = isDownloadable && !isDownloaded;

            if(downloadItem != null) {
                downloadItem.setVisible(canDownloaded && canDownload(filename));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownloaded && isQueuedOrDownloading(filename));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(isDownloadable && audioCacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItems() {
        // Visibility is set only where it changes, and the menu is rebuilt once at the end, so the
        // frequent progress broadcasts that call this do not rebuild the menu each time.
        boolean invalidate = false;
        if(audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isCacheable());
            boolean isDownloaded = audioCacheService.isCached(filename);

            boolean canDownloaded = isDownloadable && !isDownloaded;

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (canDownloaded && canDownload(filename));
                if(visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // The cancel item follows the DOWNLOADING state of the shown file.
                boolean newVisible = (canDownloaded && audioCacheService != null && audioCacheService.getState(filename) == CacheState.DOWNLOADING);
                if(visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = isDownloadable && audioCacheService.isCached(getCurrentFile());
                if(visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    // Builds the playback context menu for the player controls
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A null menu returns before the header and items are set.
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Get current item
        if(audioCacheService == null || playlist == null) {
            return;
        }

        // An uncached cacheable episode gets download, cancel and stream entries along with pause
        // and stop; otherwise play, pause and stop are offered. The numeric ids 11 to 19 are
        // matched in onContextItemSelected.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isCacheable() && !audioCacheService.isCached(getCurrentFile())) {
            // Both download entries need downloads to be allowed and a cache state that permits
            // one.
            if(Podcast36979_Episode.downloadAllowed && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if(isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String filename = getCurrentFile();
            CacheState cacheState = audioCacheService != null ? audioCacheService.getState(filename) : CacheState.NONE;
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = audioCacheService != null && cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
                    && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;

            if(canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if(isCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if(isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // With no service, isCurrentTrack is false, so this condition holds and Play is always
            // added.
            if (audioService == null) {
                if(!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if(!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if(isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only when the bar is past the start.
        if(seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears for any cached file, in either layout above.
        if(audioCacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // An id already in the menu is not added a second time.
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that break fall through to the analytics title call below; cases that return skip
        // it.
        switch(item.getItemId()) {
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent from replacing one
                        // created for another download.
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingPlayIntent = Podcast36979.createAutoplayIntent(Podcast36979_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // With the service bound the call is direct; otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the pending play
                            // intent to the cache service.
                            audioCacheService.downloadWithOptions(getCurrentFile(), false, true, pendingPlayIntent);
                        } else {
                            Intent downloadService = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFile());
                            downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", true);
                            downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadService);
                        }
                        break;
                    }
                }
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadService = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFile());
                    downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;
            case 13: // Cancel Download
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; without it the selection does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                playWithType(PlayerType.STREAM);
                break;
            case 15: // Play
                playWithType(playerType);
                break;
            case 16: // Pause
                if(isCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (hasActivePlaylist()) {
                    Intent intent = new Intent("com.zalnodor.ustadyusufmansur.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (hasActivePlaylist()) {
                    // hasActivePlaylist guarantees audioService is not null; the zero position is
                    // stored for the playlist's current item, and the bar is reset only when that
                    // item is the episode shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    // Without the bound service, the deletion is sent as a DELETE intent carrying
                    // the uri.
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so another screen's
                // playback is never stopped from here.
                if(hasActivePlaylist()) {
                    // Send stop action to the service
                    startService(new Intent("com.zalnodor.ustadyusufmansur.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.rewind:
                if(hasActivePlaylist()) {
                    // Same rewind as the context menu: the service returns to 0 and the saved
                    // position of the playlist's current item is set to 0.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    // Without the bound service, a DOWNLOAD intent with autoplay off starts it
                    // instead.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadService = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFile());
                    downloadService.putExtra("com.zalnodor.ustadyusufmansur.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;

            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    // Do in the background
                    Intent deleteIntent = new Intent("com.zalnodor.ustadyusufmansur.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zalnodor.ustadyusufmansur.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            case R.id.preferences:
                // Preferences and share set intent and break, so startActivity below launches
                // them; every other case returns first.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.goto_current_track:
                int messageId;
                if (playlist != null) {
                    // Jumps to the playlist's current item, or shows a toast when there is none or
                    // no playlist exists.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.share: {
                String title = "";
                String listeningTo;
                // The window title is shared when there is no playlist; otherwise the text built
                // from the item replaces it.
                String sharedText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String author = audioItem.author;
                        String artist = audioItem.artist;
                        String publishDate = audioItem.publishDate;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasPublishDate = (publishDate != null && publishDate.length() > 0);
                        // Builds "Title (author, artist, date) uri": with an author and a
                        // parseable date but no artist, "Ep 5" becomes "Ep 5 (author, date) uri";
                        // an unparseable date is left out.
                        if (hasAuthor || hasArtist || hasPublishDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasArtist) {
                                    title += ", " + artist;
                                }
                                if (hasPublishDate) {
                                    Date d = DateParser.parse(publishDate);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasPublishDate) {
                                    Date d = DateParser.parse(publishDate);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublishDate) {
                                Date d = DateParser.parse(publishDate);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                    }
                    sharedText = title;
                }
                // The listening_to string wraps the built text before it is sent as plain text.
                listeningTo = getString(R.string.listening_to, sharedText);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                intent = sendIntent;
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected boolean isParentReachable() {
        // The static lookup is shared by every instance and asked whether the parent screen can be
        // reached.
        return parentLookup.isReachable(this, "material");
    }
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    @Override
    public String[] getParentClassNamesArray() {
        // The class names listed in this string array resource are returned as the possible
        // parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling of back.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded into the same container as in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
