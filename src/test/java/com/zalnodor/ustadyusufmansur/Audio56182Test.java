/*
 * Drives the Audio56182 screen under Robolectric as a user would: tapping rows and buttons,
 * picking menu and dialog entries, then checking texts, visibilities, toasts and system settings.
 * A stub HTTP server serves the remote tracks and the live stream's status page for the whole
 * class. Each test gets its player and cache service instances from the phone object, opens the
 * screen, and calls settle so the services, the server and the main looper run until a condition
 * holds. Every test relies on the screen loading five tracks with fixed titles: asset, remote file
 * and live stream.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zalnodor.ustadyusufmansur.stub.StubServer;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen, run as a user runs it: its list, controls, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio56182Test {
    private static final String BASE = "com.zalnodor.ustadyusufmansur.";
    /**
     * Track 1's remote URL on the stub server; the share and download tests expect exactly this
     * string.
     */
    private static final String REMOTE = "http://localhost:18089/audio/lecture1.wav";
    /**
     * Static and shared by every test: started once before the first test and stopped after the
     * last.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    /**
     * The tests read the player's state and the cache's contents straight from these instances
     * instead of through the screen.
     */
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio56182> controller;
    private Audio56182 activity;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Reset before each test because checkedMistakesAreTold unmounts storage, and setting
        // sounds and downloading need it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's media player: every track lasts a minute and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // The actions given here are the intents each service answers, and the returned instance
        // is the one whose state the assertions read.
        player = phone.bindable(AudioService.class, BASE + "audio.action.START", BASE + "audio.action.PLAY");
        cache = phone.bindable(AudioCacheService.class, BASE + "AudioCache.action.START");
    }

    /** The local broadcasts outlive a test, so its screen leaves as a user leaves it. */
    @After
    public void leave() {
        // isDestroyed guards tests that already destroyed the screen themselves; controller is
        // null when no test opened one.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen as the launcher does and waits for its five tracks. */
    private Audio56182 open() {
        // setup drives the activity's lifecycle through create, start and resume until it is
        // visible.
        controller = Robolectric.buildActivity(Audio56182.class).setup();
        activity = controller.get();
        // The list is filled asynchronously, so open returns only once the adapter holds all five
        // tracks.
        settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        return activity;
    }

    /** Lets the services, the server and the phone's clock run until done. */
    private void settle(BooleanSupplier done) {
        // The limit is 10 s of wall time, not looper time, so a condition that never holds fails
        // with "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass lets the phone settle and then advances the main looper's clock by 50 ms;
            // both are needed because work moves between the services and the screen.
            phone.settle(20);
            idle(50);
        }
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then, so
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Null when the row is not laid out; the assertion makes a wrong position fail here and
        // not later with a less clear error.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs the work the click posted before the caller checks anything.
        idle(0);
    }

    /** The entries of the track's context menu, as a long press on its row shows them. */
    private List<String> trackMenu(int position) {
        row(position).performLongClick();
        idle(0);
        // The long press shows the menu as the latest AlertDialog, whose list holds the entry
        // titles in menu order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses the track's row and picks the context menu entry with that title. */
    private void pick(int position, String title) {
        // The title's index in this list is the dialog list index that clickOnItem expects.
        int index = trackMenu(position).indexOf(title);
        if (index == -1) {
            fail(title + " is not offered");
        }
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle(0);
    }

    private void play(int position) {
        row(position).performClick();
        // Waits for both playback and the index, because a tap first prepares the track, which the
        // shadow player delays by 100 ms.
        settle(() -> player.isPlaying() && player.currentTrackIndex == position);
    }

    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // share.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the app-op for writing system settings, which decides whether the screen must send
        // the user to the settings screen before setting a sound.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithTheTracksAndControls() {
        open();
        assertEquals("Audio Lectures", activity.getTitle().toString());
        assertEquals("Introduction", text(row(0), R.id.track_row_title));
        assertEquals("Third lecture", text(row(4), R.id.track_row_title));
        // "No track" stays until something plays.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleTimeAndSeekBar() {
        open();
        play(1);
        assertEquals("First lecture", text(R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.track_row_state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Three seconds of looper time into a one-minute track; the 2000 ms floor leaves slack for
        // the preparation delay.
        idle(3000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        // The time text must equal formatPosition of the bar's progress, so the bar counts
        // milliseconds.
        assertEquals(TimeFormatter.formatPosition(seekBar.getProgress()), text(R.id.time_current));
        // The provider's 60000 ms duration formats as 1:00.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheControls() {
        open();
        play(1);
        click(R.id.pause);
        settle(() -> player.isPaused());
        assertEquals("Paused", text(row(1), R.id.track_row_state));
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, half a second of looper time must flip the current time's visibility.
        idle(500);
        assertTrue(shown != time.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle(() -> player.isStopped());
        // Stopping resets the time to 0:00 and leaves it visible even if the blink had hidden it.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveThroughTheTracks() {
        open();
        play(3);
        click(R.id.next);
        settle(() -> player.currentTrackIndex == 4 && player.isPlaying());
        assertEquals("Third lecture", text(R.id.track_title));
        click(R.id.prev);
        // Two presses from track 4 reach track 2, the live broadcast.
        click(R.id.prev);
        settle(() -> player.currentTrackIndex == 2 && player.isPlaying());
        // Track 2 is the live stream (see the info test), so it must be played by streaming.
        assertTrue(player.isStreaming());
    }

    @Test
    public void theSeekBarSeeksThePlayer() {
        open();
        play(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user's drag would (fromUser true) with 30000 ms, which reads
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        // The upper bound allows for playback moving on after the seek.
        assertTrue(player.getPosition() >= 30000 && player.getPosition() < 31000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Destroying the screen and opening it again checks that both modes outlive the screen.
        controller.pause().stop().destroy();

        open();
        assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsItem(R.id.shuffle_mode_off).isChecked());
        // The adapter's playlist carries the restored repeat mode as well.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((TrackListAdapter) list().getAdapter()).playlist.repeatMode);
        // From ALL_TRACKS the next press gives OFF, just as from OFF the first press gave
        // ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    /** Picks "Track info" from the track's menu and waits for the info dialog with that title. */
    private View trackInfo(int position, String title, int waitForId) {
        pick(position, "Track info");
        // The dialog fills in after a background read, so this waits until the given view is
        // visible.
        settle(() -> ShadowDialog.getLatestDialog().findViewById(waitForId) != null
                && ShadowDialog.getLatestDialog().findViewById(waitForId).getVisibility() == View.VISIBLE);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // startsWith because the title line may hold more than the track title.
        assertTrue(text(info, R.id.title_text).startsWith(title));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Robolectric prepares a managed dialog only when it creates it; on a phone showDialog
        // prepares it each time.
        activity.removeDialog(Audio56182.DIALOG_TRACK_INFO);
        return info;
    }

    @Test
    public void tellsTheInfoOfAnAssetARemoteFileAndTheLiveStream() {
        String second = "http://localhost:18089/audio/lecture2.wav";
        // Metadata is keyed by the track's URL; the album is left unset, so its row must hide.
        ShadowMediaMetadataRetriever.addMetadata(second, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A lecturer");
        ShadowMediaMetadataRetriever.addMetadata(second, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        View info = trackInfo(0, "Introduction", R.id.description_text);
        assertEquals("A short introduction, stored with the app.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Closing the dialog clears the screen's flag that the info is showing.
        assertFalse(activity.showingTrackInfo);

        info = trackInfo(3, "Second lecture", R.id.artist_text);
        assertEquals("A lecturer", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // The live stream's status comes from the stub server's status page, read by
        // StreamMetadataTask.
        String status = text(trackInfo(2, "Live broadcast", R.id.shoutcast_text), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("On the air\nListeners: "));
        // The bitrate is the sixth field of that page.
        assertTrue(status, status.endsWith("Bitrate: 64 kbit/s"));
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSoundAfterThePermissions() {
        // Values read before the test, so each later assertion proves the matching setting
        // changed.
        String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        String notification = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        String alarm = Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT);
        // Write-settings is denied first, so the screen must go through its explanation and the
        // system settings screen.
        allowWriteSettings(false);
        open();
        pick(0, "Set as ringtone");
        // The app explains, the system screen grants the settings, then storage is asked for
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The screen must start the system screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Granted before the result is delivered, so the screen finds it allowed when it handles
        // the result.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the grant to the screen's callback itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The toast is posted by SetRingtoneService once the copy is stored and set.
        settle(() -> "\"Introduction\" is now the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(ringtone, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        // Both permissions are held now, so these picks go straight to the service.
        pick(1, "Set as notification sound");
        settle(() -> "\"First lecture\" is now the notification sound.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(notification, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        pick(0, "Set as alarm sound");
        settle(() -> "\"Introduction\" is now the alarm sound.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(alarm, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void sharesATrackAndThePlayingTrack() {
        open();
        pick(1, "Share");
        // A remote track's share text ends with its URL; an asset's, below, has only the title.
        assertEquals("Listening to First lecture " + REMOTE, sharedText());
        play(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Introduction", sharedText());
    }

    @Test
    public void refreshRebuildsTheList() {
        open();
        Playlist before = ((TrackListAdapter) list().getAdapter()).playlist;
        MenuItem refresh = optionsItem(R.id.refresh);
        // Called directly so the action view that marks the refresh can be checked while the list
        // reloads.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        // A new Playlist object, compared by identity, marks the rebuild as done.
        settle(() -> ((TrackListAdapter) list().getAdapter()).playlist != before);
        assertEquals(5, list().getAdapter().getItemCount());
        // The action view is removed once the list is back.
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void downloadsCancelsRewindsAndDeletesFromTheTrackMenu() {
        // Built without open() because the started services must be counted before the list
        // settles.
        controller = Robolectric.buildActivity(Audio56182.class).setup();
        activity = controller.get();
        // Started as well as bound, the cache outlives the screen while it downloads. Robolectric
        // lists a bind's intent with the started services, so the start makes it two.
        assertEquals(2, shadowOf(app).getAllStartedServices().stream()
                .filter(i -> (BASE + "AudioCache.action.START").equals(i.getAction())).count());
        settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        pick(1, "Download");
        settle(() -> cache.isCached(REMOTE));
        assertTrue(trackMenu(1).contains("Delete download"));
        pick(1, "Delete download");
        settle(() -> !cache.isCached(REMOTE));

        // While a download waits, its track offers to cancel it, and the downloader is told
        pick(4, "Download");
        pick(4, "Cancel download");
        Intent last = null;
        // Drains the started-service queue; the last intent is the cancel sent for track 4.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            last = started;
        }
        assertEquals(BASE + "FileDownloader.action.CANCEL", last.getAction());
        assertEquals("http://localhost:18089/audio/lecture3.wav", last.getStringExtra(BASE + "extra.FROM_URI"));

        pick(1, "Download and play");
        settle(() -> cache.isCached(REMOTE) && player.isPlaying() && player.currentTrackIndex == 1);
        // Played from the downloaded copy, not streamed.
        assertFalse(player.isStreaming());
        idle(3000);
        pick(1, "Play from the start");
        // Checked right after the pick, so the position must have gone back under one second.
        assertTrue(player.getPosition() < 1000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle(() -> player.isStopped());
        pick(1, "Delete download");
        settle(() -> !cache.isCached(REMOTE));
    }

    @Test
    public void checkedMistakesAreTold() {
        controller = Robolectric.buildActivity(Audio56182.class).setup();
        activity = controller.get();
        // Before the playlist loads there is nothing to move to, so next only shows a toast.
        click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        settle(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        // Storage is granted so that what fails below is the checks on the track and the storage
        // state, not the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, "Set as ringtone");
        assertEquals("A live stream cannot be the ringtone.", ShadowToast.getTextOfLatestToast());
        // Unmounted for this test only; setUp mounts storage again for the next one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, "Set as alarm sound");
        assertEquals("No external storage, so the track cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareTextFallsBackToTheScreenName() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share text falls back to the screen's title.
        assertEquals("Listening to Audio Lectures", sharedText());
    }

    @Test
    public void aNewScreenTakesThePlaylistThatThePlayerPlays() {
        open();
        play(1);
        controller.pause().stop().destroy();
        open();
        // The new screen's adapter must take the very playlist object that the player holds.
        settle(() -> ((TrackListAdapter) list().getAdapter()).playlist == player.getPlaylist());
        assertEquals("First lecture", text(R.id.track_title));
        assertEquals("Playing", text(row(1), R.id.track_row_state));
        assertNotSame(AudioService.PlaybackState.Stopped, player.getState());
        assertSame(player.getPlaylist(), ((TrackListAdapter) list().getAdapter()).playlist);

        // Saved while track 1 plays; then the player plays another list
        controller.pause().stop().destroy();
        // A one-item list that the player switches to after the screen was saved while track 1
        // played.
        Playlist other = new Playlist("Podcast36979/other");
        other.items.add(new AudioItem("introduction.wav", "Introduction", AudioItem.Type.ASSET));
        player.setPlaylist(other);
        phone.start(new Intent(BASE + "audio.action.PLAY", null, app, AudioService.class).putExtra(BASE + "extra.TRACK_INDEX", 0));
        open();
        // The reopened screen shows its saved list, where track 1 is only Current because the
        // player now plays the other list.
        assertEquals("Current", text(row(1), R.id.track_row_state));
    }
}
