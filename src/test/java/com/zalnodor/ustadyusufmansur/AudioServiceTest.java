/*
 * Drives AudioService under Robolectric the way the app's screens do. A Phone binds the service
 * and delivers its start intents. The main looper's clock is advanced by hand so that the
 * simulated media preparation and playback time pass. A local receiver records every broadcast in
 * order, so each test can check the sequence of state changes. Each test hands the service a
 * playlist built from the Audio56182 resource arrays, then sends actions or calls service methods.
 * Every timing assertion rests on the fake media set up in setUp: each track lasts 3000 ms and
 * takes 100 ms to prepare.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService, bound and driven by its actions as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name, which are built as BASE +
     * "audio.action." + name, BASE + "extra." + name and BASE + "broadcast." + name.
     */
    private static final String BASE = "com.zalnodor.ustadyusufmansur.";
    /**
     * The uri that playlist track 1 resolves to (checked after the auto-advance). Tests also use
     * it as the key for an injected media error and for a cache entry.
     */
    private static final String REMOTE = "http://localhost:18089/audio/lecture1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    /**
     * Broadcasts in arrival order; states() empties it, and tests also clear it before a step
     * whose broadcasts they want alone.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioService service;

    @Before
    public void setUp() {
        // The device's media part: every source lasts 3 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts that carry that category through.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BASE + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // bindable creates the single instance that Phone keeps for this class, so later
        // phone.start calls reach this same object. Because the class is then marked bound, Phone
        // never destroys it when it calls stopSelf.
        service = (AudioService) ((ServiceBinder) phone.bindable(AudioService.class)
                .onBind(new Intent(BASE + "audio.action.START"))).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Phone keeps the bound service alive, so the test destroys it here; unregistering keeps
        // receivers from piling up across tests.
        service.onDestroy();
    }

    /**
     * The playlist's className is the activity that the notification's content intent opens, as
     * the first playback test checks.
     */
    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio56182/playlist_442333_454869_56182";
        builder.className = BASE + "Audio56182";
        Playlist playlist = builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio56182_track_files,
                R.array.Audio56182_track_titles, R.array.Audio56182_track_descriptions, R.array.Audio56182_track_types).build();
        // Three tracks remain, per the assertions: 0 an asset, 1 the remote uri, 2 a live stream.
        playlist.items.remove(3); // the remote playlist entry, which only an expand turns into tracks
        return playlist;
    }

    /**
     * A TRACK_INDEX of -1 is passed for actions that take no track. idle(0) runs the tasks the
     * start posted without moving the clock.
     */
    private void send(String action, int index) {
        phone.start(new Intent(BASE + "audio.action." + action, null, app, AudioService.class)
                .putExtra(BASE + "extra.TRACK_INDEX", index));
        idle(0);
    }

    /**
     * Runs every main-looper task due within millis of simulated time; this is what lets the 100
     * ms prepare and the 3000 ms track end happen.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call. */
    private String states() {
        // Clears every recorded broadcast, not only the STATE_CHANGED ones, so a later last() sees
        // only newer intents.
        StringBuilder states = new StringBuilder();
        for (Intent intent : received) {
            if ((BASE + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.append(intent.getStringExtra(BASE + "extra.STATE")).append(' ');
            }
        }
        received.clear();
        return states.toString().trim();
    }

    /**
     * Returns the latest match or null, and leaves the list as it is.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BASE + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackAtItsSeekPosition() {
        service.setPlaylist(playlist());
        // Started without idling, so the PAUSE below arrives while the 100 ms prepare is still
        // running.
        phone.start(new Intent(BASE + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(BASE + "extra.TRACK_INDEX", 0).putExtra(BASE + "extra.SEEK_TO", 1000));
        send("PAUSE", -1);
        // The prepare has finished by now, but the track stays paused at its 1000 ms seek point.
        idle(500);
        assertEquals("Preparing Paused", states());
        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());

        // Playback resumes from 1000 ms, so after 500 ms the position is at least 1500.
        send("PLAY", -1);
        assertEquals("Playing", states());
        idle(500);
        assertTrue(service.getPosition() >= 1500);
    }

    @Test
    public void playsPausesSeeksAndMovesThroughThePlaylist() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals("Introduction", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(BASE + "extra.NOW_PLAYING_TEXT"));
        // 100 ms is exactly the prepare time, which gives the "Preparing Playing" pair.
        idle(100);
        AudioItem current = last("STATE_CHANGED").getParcelableExtra(BASE + "extra.CURRENT_ITEM");
        assertTrue(current.isAsset());
        assertEquals("Preparing Playing", states());
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BASE + "Audio56182", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        assertEquals("Paused", states());
        // A pause takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", -1);
        assertEquals("Playing", states());
        // The seek puts the 3000 ms track at its halfway point.
        service.seekTo(1500);
        idle(0);
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(BASE + "extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());

        // The end of the track plays the next one
        idle(1550);
        // After the seek 1500 ms remained, so idling 1550 ms passes the end and track 1 starts
        // preparing; its own 100 ms prepare follows.
        assertEquals("Preparing", states());
        idle(100);
        assertEquals("Playing", states());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        // Track 2 is the live stream, which reports a duration of -1.
        send("NEXT", -1);
        idle(100);
        assertTrue(service.getCurrentItem().type.isLiveStream());
        assertEquals(-1, service.getDuration());
        received.clear();
        send("NEXT", -1); // past the last track with repeat off: nothing moves
        assertEquals("", states());
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, NEXT from index 2 wraps to 0, and PREVIOUS from 0 wraps back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT", -1);
        assertEquals(0, service.currentTrackIndex);
        send("PREVIOUS", -1);
        idle(100);
        assertEquals(2, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        received.clear();
        // STOP drops the track, so the position reads -1.
        send("STOP", -1);
        assertEquals("Stopped", states());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void followsTheShuffleOrderAndRepeatsOneTrack() {
        Playlist playlist = playlist();
        // In order 2, 0, 1: NEXT from 2 reaches 0, then 1; at the end of the order with repeat off
        // it stays at 1; PREVIOUS goes back along the order to 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(java.util.Arrays.asList(2, 0, 1));
        service.setPlaylist(playlist);
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals(0, service.currentTrackIndex);
        send("NEXT", -1);
        send("NEXT", -1); // the last of the order, repeat off
        assertEquals(1, service.currentTrackIndex);
        send("PREVIOUS", -1);
        idle(100);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Track 0 has been playing since PREVIOUS. Its 3000 ms end plus a 100 ms prepare is 3100
        // ms, after which ONE_TRACK has restarted it once.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        received.clear();
        idle(3100);
        assertEquals("Preparing Playing", states());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(1, service.repeatCount);
    }

    @Test
    public void reportsATrackThatCannotBePlayed() {
        // Setting the data source for REMOTE now throws, so playing track 1 fails. The error text
        // uses the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        service.setPlaylist(playlist());
        send("PLAY", 1);
        assertEquals("Unable to play First lecture", last("ERROR").getStringExtra(BASE + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsADownloadedTrackFromItsFile() throws Exception {
        // Marks REMOTE as downloaded to a small local file under the cache name that the service
        // reads. The finally block unregisters the cache so other tests stream as usual.
        java.io.File file = new java.io.File(app.getFilesDir(), "lecture1.wav");
        java.nio.file.Files.write(file.toPath(), new byte[64]);
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(REMOTE, file.getPath());
        cache.setDownloaded(REMOTE, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send("PLAY", 1); // from a screen that is not bound yet: it waits for the playlist
            assertFalse(service.hasTrack());
            // Setting the playlist lets the waiting PLAY for track 1 proceed; 100 ms covers its
            // prepare from the file.
            service.setPlaylist(playlist());
            idle(100);
            assertTrue(service.isPlaying());
            assertTrue(service.isCachedPlayback());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    /** As the cache service fires it after a download: the intent names only the playlist. */
    private PendingIntent downloadAndPlay(String playlistId, String file, int requestCode) {
        // Mirrors a download-and-play start. The intent names the playlist id and manager prefix
        // and carries a PendingIntent to the manager's load intent, not a playlist.
        Intent play = new Intent(BASE + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(BASE + "extra.TRACK_INDEX", 1)
                .putExtra(BASE + "extra.PLAYER_TYPE", 0)
                .putExtra(BASE + "extra.PLAYLIST_ID", playlistId)
                .putExtra(BASE + "extra.PLAYLIST_MANAGER_PREFIX", Audio56182_PlaylistManager.getActionPrefix())
                .putExtra(BASE + "extra.TITLE", "First lecture")
                .putExtra(BASE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, requestCode,
                        Audio56182_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
        // PendingIntents are matched without their extras. Distinct request codes (1 and 2 for the
        // first call, 3 and 4 for the second) keep a second call from getting back the first one
        // with its old extras.
        return PendingIntent.getService(app, requestCode + 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Bounded by 10 s of wall time. Each round, settle delivers started services (such as the load
     * fired through the PendingIntent) and lets their threads run, and idle moves the looper clock
     * on for preparation.
     */
    private void settleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            phone.settle(50);
            idle(100);
        }
    }

    @Test
    public void downloadAndPlayIntentLoadsItsPlaylistFirst() throws Exception {
        Playlist saved = playlist();
        // Written first so that the load fired by the PendingIntent finds the playlist on disk.
        new Playlist.PlaylistFile(saved).write(app, "Audio56182_playlist.json");
        downloadAndPlay(saved.id, "Audio56182_playlist.json", 1).send();
        settleUntil(service::isPlaying);
        assertTrue(service.isPlaying());
        assertEquals("First lecture", service.getCurrentItem().title);
        assertTrue(service.getPlaylist().isSamePlaylist(saved));

        received.clear();
        // An unknown id with a missing file: the load fails, so the service reports an error,
        // changes no track and keeps its current playlist.
        downloadAndPlay("Audio56182/other", "missing.json", 3).send();
        settleUntil(() -> last("ERROR") != null);
        assertEquals("Unable to load the playlist.", last("ERROR").getStringExtra(BASE + "extra.ERROR_MESSAGE"));
        assertNull(last("TRACK_CHANGED"));
        assertNotNull(service.getPlaylist());
    }
}
