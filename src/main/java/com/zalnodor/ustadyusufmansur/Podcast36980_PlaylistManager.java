/*
 * Runs playlist loading, saving and expansion as queued background work, reports each outcome
 * through local broadcasts, and records a PlaylistStatus in private SharedPreferences so the
 * static query methods can read progress from any context. Callers start the service with LOAD,
 * SAVE or EXPAND intents, and createLoadIntent builds a LOAD intent. onHandleIntent handles these
 * intents one at a time on the IntentService worker thread. loadPlaylist and savePlaylist do the
 * file work through Playlist.PlaylistFile, and the EXPAND branch uses Playlist.PlaylistExpander.
 * The loaded or expanded playlist is kept in a static field that SAVE writes and EXPAND starts
 * from. A CANCEL intent takes effect at once in onStartCommand, which flags the running job, its
 * file and its expander so the worker stops and broadcasts ERROR.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36980_PlaylistManager extends IntentService {

    /**
     * MAX_AGE 0 turns off the age test in loadPlaylist, so the file is read however old it is. An
     * intent with no such extra gets the 86400000 ms default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.action.LOAD", null, context, Podcast36980_PlaylistManager.class);
        intent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class starts with this string. Extra names use a
     * different prefix, without Podcast36980.
     */
    public static String getActionPrefix() {
        return "com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.";
    }

    /**
     * Reads the status that setStatus last stored, so it works without a running instance and
     * gives UNKNOWN if nothing was ever stored. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the process-wide playlist that a later SAVE writes and a later EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other two checks, this reads the stored status each time, so it reflects the last
     * setStatus call made by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Podcast36980_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast36980_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sends through this manager. IntentService calls onHandleIntent only
        // after onCreate, so the manager already exists there.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to complete.
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running file operation is flagged. loadPlaylist sees the flag
            // through isCancelled after open returns.
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, even while a save is running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
        // takes effect while onHandleIntent is still busy with an earlier intent, rather than
        // waiting behind it.
        if (intent != null && "com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Volatile because the worker thread reads it. It is never reset, so later LOAD and
            // EXPAND intents handled by this instance also end as cancelled; SAVE does not check
            // it.
            cancelled = true;
            if (playlistStorage != null) { // Cancel as soon as possible
                playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding returns true while the file is
            // being read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME");
            // Without the extra, the file may be at most 86400000 ms old.
            final long maxAge = intent.getLongExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty name skips loading and ends in ERROR_LOADING with an ERROR broadcast
            // carrying no name.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // If a cancel request is received, or the file or expander was cancelled, bail...
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast36980_PlaylistManager.setCurrentPlaylist(playlist); // Set "current" before broadcast
                        broadcastIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", filename);
                        // Receivers get only the id and fetch the playlist itself through
                        // getCurrentPlaylist, which was set just above.
                        broadcastIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // Playlist not loaded
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when open reported a failure.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The intent carries no playlist. Whatever getCurrentPlaylist holds is written, so a
            // null current playlist or a missing FILENAME ends in ERROR_SAVING.
            savePlaylist(Podcast36980_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME"));
        } else if ("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Podcast36980_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                String pid = playlist.id;
                boolean autosave = false;
                // Each id names a string array resource. The four arrays are resolved below and
                // passed to expand together.
                int filesResId = intent.getIntExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeResId = intent.getIntExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME");
                // A null FILENAME also passes this test, so autosave can still be set.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    autosave = intent.getBooleanExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                // If a cancel request is received, bail...
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the id and title here. Description, source URL, folder
                        // and language are copied from the current playlist before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.sourceUrl = playlist.sourceUrl;
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.language = playlist.language;
                            // expand and build run on the worker thread. A CANCEL arriving
                            // meanwhile calls playlistExpander.cancel() from the main thread, and
                            // the check below picks that up.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander might have been cancelled... Note expandedPlaylist might have been created already...
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation wins even if expandedPlaylist was already built. Nothing is made
                    // current, broadcast or saved.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                } else if (expandedPlaylist != null) {
                    // Steps happen in this order: EXPANDED is stored, AudioService is told, the
                    // playlist is made current and broadcast, and then the optional save runs.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast36980_PlaylistManager.setCurrentPlaylist(expandedPlaylist); // Set "current" before broadcast
                        broadcastIntent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the broadcast, so the status moves on to SAVING and then
                    // SAVED or ERROR_SAVING only after receivers have been told of the expansion.
                    if (autosave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else {
                // With no current playlist there is nothing to expand, so the ERROR broadcast
                // carries neither a name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Opens the file, checks its age and reads it only when it is fresh enough. Every other
     * outcome returns null after setting a status that explains why. The new PlaylistFile is kept
     * in the field so onStartCommand and onDestroy can flag it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
                    // cancelled or failed
                    return playlist;
                }
                long age = now - playlistStorage.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                // 90000000, which exceeds maxAge, so the result is STALE and null is returned. A
                // timestamp later than now gives a negative age and is also STALE. A maxAge of 0
                // skips the test.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    // Max age given, but file is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStorage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the LOAD branch makes the playlist current and
                    // sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Serves both the SAVE action and the autosave after expansion. A successful write broadcasts
     * PLAYLIST_SAVED with the name. A null playlist, a null or empty name, or an IOException
     * broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL can flag it. onDestroy leaves it alone while the
            // status is SAVING.
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.write(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call getStatus see
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The volatile field feeds the STATUS extra of the ERROR and NOT_LOADED broadcasts. The stored
     * copy feeds the static getters. commit writes synchronously, so the stored value is current
     * before the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences sp = getSharedPreferences("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status. The name and id are added only when they are non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zalnodor.ustadyusufmansur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Static, so it outlives any one service instance and is what the next SAVE or EXPAND starts
     * from.
     */
    static private Playlist currentPlaylist;

    /**
     * The fields written by onStartCommand on the main thread and read by onHandleIntent on the
     * worker are volatile.
     */
    private volatile boolean                cancelled;
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager  broadcastManager;
    private volatile Playlist.PlaylistFile  playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
}
