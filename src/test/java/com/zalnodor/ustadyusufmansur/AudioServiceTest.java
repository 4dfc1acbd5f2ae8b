package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
    private static final String BASE = "com.zalnodor.ustadyusufmansur.";
    private static final String REMOTE = "http://localhost:18089/audio/lecture1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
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
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BASE + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = (AudioService) ((ServiceBinder) phone.bindable(AudioService.class)
                .onBind(new Intent(BASE + "audio.action.START"))).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
    }

    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio56182/playlist_442333_454869_56182";
        builder.className = BASE + "Audio56182";
        Playlist playlist = builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio56182_track_files,
                R.array.Audio56182_track_titles, R.array.Audio56182_track_descriptions, R.array.Audio56182_track_types).build();
        playlist.items.remove(3); // the remote playlist entry, which only an expand turns into tracks
        return playlist;
    }

    private void send(String action, int index) {
        phone.start(new Intent(BASE + "audio.action." + action, null, app, AudioService.class)
                .putExtra(BASE + "extra.TRACK_INDEX", index));
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call. */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : received) {
            if ((BASE + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.append(intent.getStringExtra(BASE + "extra.STATE")).append(' ');
            }
        }
        received.clear();
        return states.toString().trim();
    }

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
    public void playsPausesSeeksAndMovesThroughThePlaylist() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals("Introduction", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(BASE + "extra.NOW_PLAYING_TEXT"));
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
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", -1);
        assertEquals("Playing", states());
        service.seekTo(1500);
        idle(0);
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(BASE + "extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());

        // The end of the track plays the next one
        idle(1550);
        assertEquals("Preparing", states());
        idle(100);
        assertEquals("Playing", states());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        send("NEXT", -1);
        idle(100);
        assertTrue(service.getCurrentItem().type.isLiveStream());
        assertEquals(-1, service.getDuration());
        received.clear();
        send("NEXT", -1); // past the last track with repeat off: nothing moves
        assertEquals("", states());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT", -1);
        assertEquals(0, service.currentTrackIndex);
        send("PREVIOUS", -1);
        idle(100);
        assertEquals(2, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        received.clear();
        send("STOP", -1);
        assertEquals("Stopped", states());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }
}
