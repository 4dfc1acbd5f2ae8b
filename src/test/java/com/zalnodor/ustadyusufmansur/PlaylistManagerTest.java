/*
 * Drives the three playlist managers (Audio56182 and two podcast ones) through their start intents
 * under Robolectric. Phone delivers each start, and a local receiver records every result
 * broadcast in order. await(n) waits for the n-th broadcast while running the main looper, because
 * the managers' work can finish off the main thread and the broadcasts are dispatched through that
 * looper. The tests cover saving and loading, including staleness and missing files. They also
 * cover expanding resource-defined entries and feeds served by a local StubServer, and handing the
 * expanded playlist to an AudioService that is waiting for it. The last test cancels an expand
 * whose server never answers.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.zalnodor.ustadyusufmansur.stub.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The three playlist managers, driven by their intents as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras of all three managers share this prefix. AUDIO prefixes the Audio56182 manager's
     * actions and broadcasts.
     */
    private static final String EXTRA = "com.zalnodor.ustadyusufmansur.PlaylistManager.extra.";
    private static final String AUDIO = "com.zalnodor.ustadyusufmansur.Audio56182.PlaylistManager.";
    private static final String FILE = "Audio56182_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    /**
     * Never cleared, so await(n) counts every broadcast since the test began.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five broadcasts for each of three manager prefixes, fifteen actions in all.
        for (String prefix : new String[] {AUDIO, "com.zalnodor.ustadyusufmansur.Podcast36979.PlaylistManager.",
                "com.zalnodor.ustadyusufmansur.Podcast36980.PlaylistManager."}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Waits for the n-th broadcast and returns it. */
    private Intent await(int n) throws InterruptedException {
        // Wall-clock limit of 10 s. The looper runs every 10 ms so that posted broadcasts get
        // dispatched; on timeout the assertion message lists what did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("broadcast " + n + " of " + received, received.size() >= n);
        // n counts from 1.
        return received.get(n - 1);
    }

    /**
     * Unlike the player test's playlist, this one keeps all four items, including the entry at
     * index 3 that an expand turns into tracks. ALL_TRACKS lets the save and load round trip be
     * checked.
     */
    private static Playlist audioPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio56182/playlist_442333_454869_56182";
        builder.className = "com.zalnodor.ustadyusufmansur.Audio56182";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio56182_track_files,
                R.array.Audio56182_track_titles, R.array.Audio56182_track_descriptions, R.array.Audio56182_track_types).build();
    }

    private Intent audio(String action) {
        return new Intent(AUDIO + "action." + action, null, app, Audio56182_PlaylistManager.class);
    }

    /**
     * Each resource id is looked up by name; getIdentifier returns 0 for a name that doesn't
     * exist.
     */
    private static Intent expand(Intent intent, String name) {
        return intent.putExtra(EXTRA + "FILES_RES_ID", res(name + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res(name + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(name + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(name + "_track_types"));
    }

    private static int res(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "array", "com.zalnodor.ustadyusufmansur");
    }

    @Test
    public void savedPlaylistLoadsWhileFreshOnly() throws Exception {
        Playlist playlist = audioPlaylist();
        // Index 2 is the live stream, so a correct load must restore it as the current item.
        playlist.setCurrentIndex(2);
        Audio56182_PlaylistManager.setLoadedPlaylist(playlist);
        phone.start(audio("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(AUDIO + "broadcast.PLAYLIST_SAVED", await(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio56182_PlaylistManager.getStatus(app));

        // Clearing the held playlist makes the load below read the file.
        Audio56182_PlaylistManager.setLoadedPlaylist(null);
        phone.start(Audio56182_PlaylistManager.createLoadIntent(app, FILE));
        Intent loaded = await(2);
        assertEquals(AUDIO + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist read = Audio56182_PlaylistManager.getLoadedPlaylist();
        // Four items, because nothing has been expanded yet.
        assertEquals(4, read.size());
        assertEquals("Live broadcast", read.getCurrentItem().title);
        assertTrue(read.getCurrentItem().type.isLiveStream());
        assertTrue(read.getItem(0).isAsset());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals(PlaylistStatus.FRESH, Audio56182_PlaylistManager.getStatus(app));

        // Waiting 5 ms with a 1 ms maximum age makes the file just written older than allowed, so
        // the load reports STALE instead of loading.
        Thread.sleep(5);
        phone.start(audio("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        Intent stale = await(3);
        assertEquals(AUDIO + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        phone.start(audio("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", await(4).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio56182_PlaylistManager.getStatus(app));
    }

    /**
     * Any name other than Podcast36979 gets the Podcast36980 manager class.
     */
    private static Intent manager(String podcast, String action) {
        String prefix = "com.zalnodor.ustadyusufmansur." + podcast + ".PlaylistManager.";
        Class<?> cls = podcast.equals("Podcast36979") ? Podcast36979_PlaylistManager.class : Podcast36980_PlaylistManager.class;
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), cls);
    }

    /** A download-and-play start makes the player wait for this playlist; its load is left unsent. */
    private AudioService waitingPlayer(String playlistId, String prefix, Intent load) {
        // A PLAY start with no track list. The player keeps the playlist id, manager prefix and
        // load PendingIntent, and Phone's cached instance is returned so the test can check which
        // playlist it takes.
        phone.start(new Intent("com.zalnodor.ustadyusufmansur.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra("com.zalnodor.ustadyusufmansur.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        return phone.service(AudioService.class);
    }

    @Test
    public void expandFetchesPlaylistEntriesAndFeedsAndSaves() throws Exception {
        // The started server answers the expand's fetches; the fake media info lets the waiting
        // player prepare what it receives.
        StubServer server = new StubServer();
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        try {
            Audio56182_PlaylistManager.setLoadedPlaylist(audioPlaylist());
            AudioService player = waitingPlayer(audioPlaylist().id, Audio56182_PlaylistManager.getActionPrefix(),
                    Audio56182_PlaylistManager.createLoadIntent(app, FILE));
            // With SAVE_AFTER_EXPANDING an expand yields two broadcasts, EXPANDED and then SAVED.
            phone.start(expand(audio("EXPAND"), "Audio56182").putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(AUDIO + "broadcast.PLAYLIST_EXPANDED", await(1).getAction());
            assertEquals(AUDIO + "broadcast.PLAYLIST_SAVED", await(2).getAction());
            Playlist audio = Audio56182_PlaylistManager.getLoadedPlaylist();
            // The expand grows the playlist from four items to five; the new last item is a
            // cacheable remote track.
            assertEquals(5, audio.size());
            assertEquals("Third lecture", audio.getItem(4).title);
            assertEquals("http://localhost:18089/audio/lecture3.wav", audio.getItem(4).uri);
            assertTrue(audio.getItem(4).isCacheable());
            assertEquals("com.zalnodor.ustadyusufmansur.Audio56182", audio.className);
            // The player holds the manager's own object, not a copy.
            assertSame(audio, player.getPlaylist()); // the waiting player takes the expanded playlist

            // An empty playlist with only the id the player waits for; the expand fills in its
            // title, image and two episodes from the feed.
            Playlist skeleton = new Playlist.Builder(app).build();
            skeleton.id = "Podcast36979/feed";
            Podcast36979_PlaylistManager.setCurrentPlaylist(skeleton);
            waitingPlayer(skeleton.id, Podcast36979_PlaylistManager.getActionPrefix(),
                    Podcast36979_PlaylistManager.createLoadIntent(app, "Podcast36979_playlist.json"));
            phone.start(expand(manager("Podcast36979", "EXPAND"), "Podcast36979")
                    .putExtra(EXTRA + "FILENAME", "Podcast36979_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // Broadcasts 3 and 4 are this expand's EXPANDED and SAVED, counted on from the two
            // audio broadcasts.
            await(4);
            Playlist first = Podcast36979_PlaylistManager.getCurrentPlaylist();
            assertEquals("First Podcast", first.title);
            assertEquals("http://localhost:18089/feeds/podcast36979.png", first.imageUrl);
            assertEquals(2, first.size());
            AudioItem episode = first.getItem(1);
            assertEquals("Episode one", episode.title);
            assertEquals("Guest speaker", episode.author);
            assertEquals("Mon, 01 Jan 2024 09:00:00 +0000", episode.publishDate);
            assertEquals(1, episode.durationSeconds);
            assertEquals("First host", first.getItem(0).author);
            // The check passes for any part of that text.
            assertTrue("Podcast36979_Episode".contains(first.classNamePart));
            assertEquals(PlaylistStatus.SAVED, Podcast36979_PlaylistManager.getStatus(app));
            assertSame(first, player.getPlaylist());

            Playlist second = new Playlist.Builder(app).build();
            second.id = "Podcast36980/feed";
            Podcast36980_PlaylistManager.setCurrentPlaylist(second);
            waitingPlayer(second.id, Podcast36980_PlaylistManager.getActionPrefix(),
                    Podcast36980_PlaylistManager.createLoadIntent(app, "Podcast36980_playlist.json"));
            phone.start(expand(manager("Podcast36980", "EXPAND"), "Podcast36980")
                    .putExtra(EXTRA + "FILENAME", "Podcast36980_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // Broadcasts 5 and 6 belong to the second podcast's expand.
            await(6);
            assertSame(Podcast36980_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
            // Clearing forces the LOAD to read the file that the expand saved; its result is
            // broadcast 7.
            Podcast36980_PlaylistManager.setCurrentPlaylist(null);
            phone.start(manager("Podcast36980", "LOAD").putExtra(EXTRA + "FILENAME", "Podcast36980_playlist.json"));
            assertTrue(await(7).getAction().endsWith("PLAYLIST_LOADED"));
            assertEquals("Second Podcast", Podcast36980_PlaylistManager.getCurrentPlaylist().title);
            assertEquals("Episode two", Podcast36980_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        } finally {
            server.stop();
        }
    }

    /** A bound server that is not started takes the connection and never answers: the expand runs on. */
    @Test
    public void cancelStopsARunningExpandOnce() throws Exception {
        StubServer silent = new StubServer();
        try {
            Audio56182_PlaylistManager.setLoadedPlaylist(audioPlaylist());
            phone.start(expand(audio("EXPAND"), "Audio56182").putExtra(EXTRA + "FILENAME", FILE));
            // Gives the expand time to reach EXPANDING while its fetch hangs on the silent server.
            Thread.sleep(300);
            assertEquals(PlaylistStatus.EXPANDING, Audio56182_PlaylistManager.getStatus(app));
            // The expand never finished, so the cancel's ERROR is the first broadcast of the test.
            phone.start(audio("CANCEL"));
            Intent cancelled = await(1);
            assertEquals(AUDIO + "broadcast.ERROR", cancelled.getAction());
            assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));

            // The cancel stopped the service: a later EXPAND starts a new one, which expands.
            phone.start(expand(audio("EXPAND"), "Audio56182").putExtra(EXTRA + "FILENAME", FILE));
            // Still exactly one broadcast, so no second cancel error arrived. EXPANDING again
            // comes from the new service instance.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, received.size());
            assertEquals(PlaylistStatus.EXPANDING, Audio56182_PlaylistManager.getStatus(app));
        } finally {
            silent.stop();
        }
    }
}
