/*
 * Plays the tracks of one playlist through a single MediaPlayer that is rebuilt for each track,
 * driven by start intents and by calls from bound screens on the main thread. A PLAY either goes
 * straight to playIndex or, when it names another playlist and carries a load intent, fires that
 * intent and waits until a playlist manager hook hands the loaded playlist to the running instance
 * through adopt. prepare picks an asset, a cached file or the raw URI as data source and prepares
 * asynchronously; onPrepared seeks and starts unless a pause came first, and onCompletion repeats,
 * advances or stops. Each state change goes through setState, which copies it into the playlist
 * when the track is in it and sends it as a local broadcast. While playing, a ticker broadcasts
 * the position each second and the service runs in the foreground with a notification.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, cached files, remote files and live
 * streams. Screens bind to it (the binder is a {@link ServiceBinder}) and send it the START, PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions; it reports through local broadcasts and shows a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * All action, extra and broadcast names start with this prefix, so senders and receivers must
     * use the same full strings.
     */
    private static final String BASE = "com.zalnodor.ustadyusufmansur.";
    private static final String ACTION_START = BASE + "audio.action.START";
    private static final String ACTION_PLAY = BASE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = BASE + "audio.action.PAUSE";
    private static final String ACTION_STOP = BASE + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = BASE + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = BASE + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = BASE + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = BASE + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = BASE + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = BASE + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = BASE + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = BASE + "extra.TITLE";
    private static final String EXTRA_STATE = BASE + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = BASE + "extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = BASE + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = BASE + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = BASE + "extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = BASE + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = BASE + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BASE + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BASE + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";
    /** The cache index that AudioCacheService keeps; a cached track plays from its file. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Used as the channel of the notification; the channel itself is created in buildNotification
     * on Android O and later.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground is called with this same id on every start, so a new notification replaces
     * the old one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Period of positionTicker: one POSITION_CHANGED broadcast per second while playing.
     */
    private static final long POSITION_INTERVAL_MILLISECS = 1000;

    /** The running instance, which the playlist managers' hooks hand playlists to. */
    private static AudioService instance;

    /** The kind of screen that plays (0 the audio list, 2 the podcast episodes); broadcast with each state. */
    public int playerType;
    /** How often the current track was played again in a row. */
    public int repeatCount;
    /**
     * Assigned only in setState, so the playlist and the receivers see every change.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;
    /** The playlist index of the track the player holds, or -1. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and releasePlayer; getPosition, getDuration, seekTo and
     * broadcastPosition read the player only then.
     */
    private boolean prepared;
    /**
     * Set by prepare for a non-local URI that is not cached; cleared for every new track.
     */
    private boolean streaming;
    private boolean cachedPlayback;
    /**
     * Checked before autoStart in onCompletion, so it wins over the playlist's advance.
     */
    private boolean autoRepeat;
    private boolean autoStart = true;
    /**
     * Applied once in onPrepared; seekTo replaces it while the track is still preparing.
     */
    private int seekOnPrepared;
    private String nowPlayingText = "";
    /**
     * Non-null only while a PLAY waits for this playlist; adopt and the manager receiver both
     * check it.
     */
    private String awaitedPlaylistId;
    /**
     * Also filled by playIndex when no playlist is set, for setPlaylist to use.
     */
    private int awaitedIndex;
    private int awaitedSeek;
    /** A PLAY that came before any playlist (from a screen not bound yet) waits for setPlaylist. */
    private boolean playOnPlaylist;
    /**
     * Registered only while a playlist load is awaited; stopListening removes it.
     */
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Reposts itself only while Playing, so a pause or stop ends the loop at its next run; start
     * removes a pending run before posting to keep a single loop.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    // Hooks for the playlist managers (called on their worker threads) ***********
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playback that waits for this playlist (see PLAYLIST_LOAD_INTENT) starts with it. */
    private static void handOver(final Playlist playlist) {
        // Null playlists are ignored; the work is posted to the main looper, and instance is
        // checked when it runs, since the service may be gone by then.
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.adopt(playlist);
                    }
                }
            });
        }
    }

    // Service ****************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service through this; onDestroy clears it only if no newer
        // instance replaced it.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand may receive a null intent; every action test then fails and nothing
        // happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || ACTION_START.equals(action)) {
            // Only PLAY and START update playerType; without the extra the current value stays.
            // START does nothing else.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stop releases the player; stopSelf ends the started state, and the service is
            // destroyed once no screen is bound.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and advance return false when there is no track to move to, and then
            // nothing is played; a move always plays from 0 ms.
            if (playlist != null && playlist.previous()) {
                playIndex(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playIndex(playlist.getCurrentIndex(), 0);
            }
        }
        // The service is not restarted with a new command after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, unregisters the manager receiver, cancels the ticker and removes
        // the notification before the instance is dropped.
        releasePlayer();
        stopListening();
        handler.removeCallbacks(positionTicker);
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Actions ****************************************************************
    public String getPlayAction() {
        // Screens build their intents with these action names.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void onPlay(Intent intent) {
        // -1 lets playIndex choose the current track, or the first of the play order.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The wait is taken only when both the id and the load intent are present and the current
        // playlist differs; otherwise the index is played from the current playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Started from a download-and-play intent: the playlist is read first, and the
            // manager's hook hands it over.
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            awaitedSeek = seekTo;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title is shown while the playlist is still loading.
            setNowPlayingText(title != null ? title : "");
            // With a null prefix no receiver is registered, so a failed load is not reported and
            // the wait simply stays open.
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                // Fires the load; the manager's hook later calls adopt on the main thread.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait at once.
                giveUpWaiting();
            }
            return;
        }
        playIndex(index, seekTo);
    }

    /**
     * Plays a track of the playlist from seekTo ms; -1 plays the current track (or the first of
     * the play order). A paused track resumes; the track already playing goes on.
     */
    private void playIndex(int index, int seekTo) {
        // No playlist yet: the request is stored and setPlaylist plays it, for example PLAY index
        // 3 at 5000 ms before binding becomes playIndex(3, 5000) once a playlist arrives.
        if (playlist == null) {
            playOnPlaylist = true;
            awaitedIndex = index;
            awaitedSeek = seekTo;
            return;
        }
        if (playlist.size() == 0) {
            broadcastError(getString(R.string.playback_error_no_track));
            return;
        }
        // -1 resolves to the playlist's current index; if there is none, a manual advance picks
        // the first of the play order, and if that fails the index stays -1 for getItem.
        if (index == -1) {
            index = playlist.getCurrentIndex();
            if (index == -1 && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                index = playlist.getCurrentIndex();
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.playback_error_no_track));
            return;
        }
        // The playlist's current index is set before preparing, so onCompletion advances from this
        // track.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        // The same prepared item that is not stopped is not rebuilt: a positive seek moves it, a
        // paused track resumes, a playing one goes on.
        if (prepared && item.isSameItem(currentItem) && playbackState != PlaybackState.Stopped) {
            if (seekTo > 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                start();
            }
            return;
        }
        prepare(item, seekTo);
    }

    private void prepare(AudioItem item, int seekTo) {
        // Drops the old player, clears prepared and cancels the ticker before the new player is
        // built.
        releasePlayer();
        currentItem = item;
        seekOnPrepared = seekTo;
        streaming = false;
        cachedPlayback = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while the player plays, which needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED is sent before the data source is set, so screens move to the track even
        // if it then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
        setNowPlayingText(item.title != null ? item.title : "");
        try {
            String cachedPath = getCachedPath(item);
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // An asset is opened under the playlist's folder when it has one; folder "audio"
                // and uri "a.mp3" give "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + '/' + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned, since the player
                // keeps its own reference.
                fd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
                cachedPlayback = true;
            } else {
                player.setDataSource(item.uri);
                // Only a URI that is not local counts as streaming.
                streaming = !item.isLocal();
            }
            // Preparing is set before prepareAsync, so a pause arriving before onPrepared holds
            // the track.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure of openFd, setDataSource or prepareAsync stops playback and broadcasts
            // the error.
            fail();
        }
    }

    /** The file of a downloaded track, or null. */
    private String getCachedPath(AudioItem item) {
        // Only cacheable items are looked up, and findCache may give no cache at all.
        AudioCacheMap cache = item.isCacheable() ? AudioCacheService.findCache(CACHE_FILENAME) : null;
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // The file must still exist on disk; otherwise the track falls back to its URI.
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    private void start() {
        // Order matters: the player starts, the state is broadcast, the notification is built with
        // the current texts, then the ticker is restarted.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The notification is removed while paused; a final position broadcast shows where the
            // track stopped.
            stopForeground(true);
            broadcastPosition();
        } else if (playbackState == PlaybackState.Preparing) {
            // Held: onPrepared leaves the track paused at its seek position, and Play resumes it.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Both kinds of waiting end here: the PLAY kept for a missing playlist and the playlist
        // load.
        playOnPlaylist = false;
        giveUpWaiting();
        releasePlayer();
        // Stopped is broadcast only when the state actually changes.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Reports that the current track cannot be played and stops. */
    private void fail() {
        // The message names the current track, or is empty when it has no title.
        String title = (currentItem != null && currentItem.title != null) ? currentItem.title : "";
        stop();
        // The error is sent after the Stopped broadcast that stop produces.
        broadcastError(getString(R.string.playback_error, title));
    }

    // MediaPlayer listeners ***************************************************
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // currentItem is set by prepare before the player exists; live streams are never seeked.
        if (seekOnPrepared > 0 && !currentItem.type.isLiveStream()) {
            mp.seekTo(seekOnPrepared);
        }
        // Paused here means a pause came while preparing, so the track waits at its seek position.
        if (playbackState != PlaybackState.Paused) {
            start();
        }
    }

    /** Plays the track again (auto-repeat), or the next one as the playlist's modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished index is kept to tell whether the advance landed on the same track.
        int finished = currentTrackIndex;
        if (autoRepeat && currentItem != null) {
            repeatCount++;
            // Auto-repeat replays the same item from 0 ms, with or without a playlist.
            prepare(currentItem, 0);
        } else if (autoStart && playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            // Landing on the same index counts as a repeat: finished 4 then current 4 adds one,
            // current 5 resets to 0.
            repeatCount = (playlist.getCurrentIndex() == finished) ? repeatCount + 1 : 0;
            currentTrackIndex = playlist.getCurrentIndex();
            prepare(playlist.getCurrentItem(), 0);
        } else {
            // Only playback stops here; the service keeps running.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        return true;
    }

    // Members the screens use ****************************************************
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The player keeps its track; the index follows it into the new playlist. A PLAY that came
     * before any playlist starts now.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The current track is searched in the new playlist; -1 when there is none or it is not
        // there.
        currentTrackIndex = (playlist != null && currentItem != null) ? playlist.indexOf(currentItem) : -1;
        if (currentTrackIndex != -1) {
            // The new playlist takes the current state only when it holds the playing track.
            playlist.state = playbackState;
        }
        // A PLAY stored by playIndex while no playlist was set runs now, with its index and seek.
        if (playOnPlaylist && playlist != null) {
            playOnPlaylist = false;
            playIndex(awaitedIndex, awaitedSeek);
        }
    }

    /** Never null: {@link AudioItem#none()} when there is no track. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.none();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when a track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        // Until onPrepared, position and duration read as -1.
        return prepared;
    }

    /** True when the current track comes from the network. */
    public boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /** True when the current track plays from its downloaded file. */
    public boolean isCachedPlayback() {
        return cachedPlayback && playbackState != PlaybackState.Stopped;
    }

    /** In ms; -1 without a prepared track. */
    public int getPosition() {
        // The player is read only when prepared, since it may be null or not ready.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (no prepared track, or a live stream). */
    public int getDuration() {
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // On a prepared track the seek is broadcast right away with the requested ms; live streams
        // ignore seeks.
        if (prepared) {
            if (!currentItem.type.isLiveStream()) {
                player.seekTo(ms);
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri)
                        .putExtra(EXTRA_SEEK_POSITION, ms));
            }
        } else if (playbackState == PlaybackState.Preparing) {
            // While preparing, the target replaces the one onPrepared will apply; in other states
            // without a prepared track the call does nothing.
            seekOnPrepared = ms;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** When set, a track that ends is played again whatever the repeat mode. */
    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
    }

    /** When set (the default), the next track starts by itself when one ends. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The modes live in the playlist; without one the getters give OFF and SEQUENTIAL and
        // setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Waiting for a playlist ***************************************************
    private void adopt(Playlist loaded) {
        // Only the awaited playlist with at least one track is taken; any other hand-over is
        // ignored and the wait goes on.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            Playlist.sync();
            int index = awaitedIndex;
            int seek = awaitedSeek;
            // The receiver is removed and the id cleared first, so a late NOT_LOADED or ERROR from
            // the manager no longer reports an error.
            stopListening();
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            // Plays the awaited index from the awaited seek; -1 picks the current or first track.
            playIndex(index, seek);
        }
    }

    /** The manager's NOT_LOADED and ERROR broadcasts end the wait with an error. */
    private void listenToManager(String prefix) {
        // Only one manager receiver exists at a time.
        stopListening();
        if (prefix == null) {
            return;
        }
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast after the hand-over or after a stop finds no awaited id and is
                // ignored.
                if (awaitedPlaylistId != null) {
                    giveUpWaiting();
                    broadcastError(getString(R.string.playback_error_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Both actions are built from the manager's prefix, so a prefix P gives P +
        // "broadcast.ERROR".
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        // An intent matches only if the filter lists all its categories, so the manager's
        // broadcasts may carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void stopListening() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void giveUpWaiting() {
        // playOnPlaylist is left as it is; only the playlist load is abandoned.
        awaitedPlaylistId = null;
        stopListening();
    }

    // Broadcasts and notification *************************************************
    private void setState(PlaybackState state) {
        playbackState = state;
        // The playlist takes the state only while the current track is in it.
        if (playlist != null && currentTrackIndex != -1) {
            playlist.state = state;
        }
        // The state goes by name, with the player type and a current item that is never null.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition() {
        // No position is sent without a prepared track.
        if (prepared) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri)
                    .putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so each receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Tapping it reopens the playlist's screen, which is told so by "fromNotification". */
    private Notification buildNotification() {
        Intent open = new Intent();
        // The playlist's own screen class is opened when it names one, otherwise the app's launch
        // intent.
        if (playlist != null && playlist.className != null) {
            open.setClassName(this, playlist.className);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true);
        // NEW_TASK lets the activity start from the service; SINGLE_TOP reuses the screen when it
        // is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Newer Android versions require mutability flags on PendingIntents, so FLAG_IMMUTABLE is
        // added from M on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each build update the same PendingIntent's
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs on every build; creating a channel whose id already exists adds no second
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The title is the now-playing text and the text the playlist's title; ongoing keeps the
        // user from swiping it away.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
