/*
 * Plays the first podcast the way a user would: it opens the episode list fed by a local stub
 * server, opens an episode, and taps its buttons and menus under Robolectric. After each action it
 * waits until the player and cache services reach the expected state. One server serves every test
 * in the class, and setUp clears the static playlists, caches and broadcast manager so no test
 * sees an earlier one's state. The podcast-specific hooks (listScreen to managerPrefix) are the
 * only place that names the podcast, so a subclass overrides them to run every test on another.
 * openEpisode opens the list, clicks a row and passes the started intent to showEpisode, which
 * records each status text and waits for the cache status.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zalnodor.ustadyusufmansur.stub.StubServer;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The first podcast run as a user runs it: its episode list from the feed, then an episode's
 * controls and menus. Podcast36980Test runs the same jobs on the second podcast.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36979Test {
    /**
     * Prefix of the app's intent actions and extra keys.
     */
    static final String BASE = "com.zalnodor.ustadyusufmansur.";
    /**
     * Shared by every test in the class; a test that stops it starts a new one in a finally block,
     * so later tests still find it.
     */
    static StubServer server;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in every setUp; player and cache are the service instances this phone binds for the
     * screens, and tests query them directly.
     */
    Phone phone;
    AudioService player;
    AudioCacheService cache;
    Activity list;
    /**
     * Kept so a test can deliver a new intent to the shown episode screen, or pause and stop it.
     */
    ActivityController<? extends Activity> episodeController;
    Activity episode;
    /**
     * Every text the status view takes after showEpisode attaches its listener, in order; it shows
     * short-lived states that a later text replaces, and it goes into timeout messages.
     */
    final List<String> statuses = new ArrayList<>();
    /**
     * Set by a test in which the cache cannot bind, so showEpisode does not wait for a cache
     * status that never appears.
     */
    boolean cacheless;

    // The podcast under test
    Class<? extends Activity> listScreen() {
        return Podcast36979.class;
    }

    Class<? extends Activity> episodeScreen() {
        return Podcast36979_Episode.class;
    }

    Class<? extends Service> managerClass() {
        return Podcast36979_PlaylistManager.class;
    }

    /**
     * Episode URLs and the saved playlist's id are built from this; "podcast" is seven letters, so
     * feed().substring(7) gives "36979".
     */
    String feed() {
        return "podcast36979";
    }

    String title() {
        return "First Podcast";
    }

    /**
     * Puts the playlist in the static slot of this podcast's playlist manager, which the episode
     * screen reads its tracks from.
     */
    void setManagerPlaylist(Playlist playlist) {
        Podcast36979_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Its last character is cut off to name the manager's shared preferences in
     * anUnreachableFeedLeavesTheListEmptyAndStopsTheSpinner.
     */
    String managerPrefix() {
        return Podcast36979_PlaylistManager.getActionPrefix();
    }

    /** Binds the port, waiting while another run on this machine holds it. */
    static StubServer startServer() throws IOException, InterruptedException {
        // Tries 0 to 300 make up to 301 attempts with 200 ms sleeps between them, about a minute,
        // before the last IOException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                StubServer started = new StubServer();
                started.start();
                return started;
            } catch (IOException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Runs once per test class, so Podcast36980Test starts and stops its own server through the
     * same static field.
     */
    @BeforeClass
    public static void startStubServer() throws Exception {
        server = startServer();
    }

    @AfterClass
    public static void stopStubServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Receivers that earlier tests' screens left registered would hear this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Storage is reported as mounted in every test, so the cache's downloads have somewhere to
        // go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's media player: every track lasts a minute and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // What earlier tests left in the app's static slots
        Podcast36979_PlaylistManager.setCurrentPlaylist(null);
        Podcast36980_PlaylistManager.setCurrentPlaylist(null);
        // Registers null under each cache index name the app uses, so no cache read by an earlier
        // test is found again.
        for (String index : new String[] {"audio_cache.dat", "Podcast36979_cache.dat", "Podcast36980_cache.dat"}) {
            AudioCacheService.registerCache(index, null);
        }
        phone = new Phone();
        // The player answers both its start and play actions, the cache only its start action; the
        // returned instances are the ones the screens bind.
        player = phone.bindable(AudioService.class, BASE + "audio.action.START", BASE + "audio.action.PLAY");
        cache = phone.bindable(AudioCacheService.class, BASE + "AudioCache.action.START");
    }

    /** Lets the services, the server and the phone's clock run until done. */
    void until(BooleanSupplier done) {
        // A 15-second wall-clock deadline; each round lets the phone settle 20 ms, then advances
        // the main looper 50 ms, so service work and posted UI work alternate.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; status " + statuses, System.currentTimeMillis() < end);
            phone.settle(20);
            idle(50);
        }
    }

    /**
     * Advances the paused main looper's clock by millis and runs whatever falls due; idle(0) runs
     * only what is due now.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    RecyclerView rows() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    String rowTitle(int position) {
        RecyclerView.ViewHolder holder = rows().findViewHolderForAdapterPosition(position);
        // A row that is not laid out has no holder, so this fails here instead of with a
        // NullPointerException.
        assertNotNull(holder);
        return ((TextView) holder.itemView.findViewById(R.id.track_row_title)).getText().toString();
    }

    Activity openList() {
        list = Robolectric.buildActivity(listScreen()).setup().get();
        // The stub feed has two episodes, so two rows mean the feed has been read and shown.
        until(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 2);
        return list;
    }

    /** Taps the row and opens the screen that the list starts, once its cache status shows. */
    Activity openEpisode(int position) {
        openList();
        // Robolectric records the intent instead of starting the screen, so showEpisode builds the
        // screen from it.
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        return showEpisode(shadowOf(app).getNextStartedActivity());
    }

    Activity showEpisode(Intent intent) {
        // Fails if the row started any screen other than this podcast's episode screen.
        assertEquals(episodeScreen().getName(), intent.getComponent().getClassName());
        episodeController = Robolectric.buildActivity(episodeScreen(), intent).setup();
        episode = episodeController.get();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Records each text once it has changed, including the empty text that a stop
                // leaves.
                statuses.add(s.toString());
            }
        });
        // The cache status shows once the cache is bound and read
        until(() -> status().length() > 0 || cacheless);
        return episode;
    }

    /** Opens an episode of a playlist that the test makes, as the list would hand it over. */
    Activity openEpisodeOf(AudioItem item) {
        // The id joins the owner and the title, e.g. "Podcast36979/Undated"; TRACK_INDEX 0 then
        // selects its only item.
        Playlist playlist = new Playlist(feedOwner() + "/" + item.title);
        playlist.items.add(item);
        setManagerPlaylist(playlist);
        return showEpisode(new Intent(app, episodeScreen()).putExtra("TRACK_INDEX", 0));
    }

    String feedOwner() {
        // E.g. "Podcast36979"; it prefixes playlist ids and the saved playlist file name.
        return listScreen().getSimpleName();
    }

    String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    String status() {
        return text(R.id.status_text);
    }

    String episodeUrl(int n) {
        return "http://localhost:18089/audio/" + feed() + "-episode" + n + ".wav";
    }

    void tap(int id) {
        episode.findViewById(id).performClick();
        // idle(0) runs the work the click posted before the test checks anything.
        idle(0);
    }

    /** The options menu item, after the screen has prepared the menu. */
    MenuItem option(int id) {
        // Invalidating and idling lets the screen prepare the menu again, so visibility reflects
        // the current player and cache state.
        episode.invalidateOptionsMenu();
        idle(0);
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void choose(int id) {
        MenuItem item = option(id);
        // Fails on a hidden item, so a test cannot choose an option the user could not see.
        assertTrue(item.getTitle() + " shown", item.isVisible());
        ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    /** Long-presses play and picks the context menu entry with that title. */
    void chooseFromContextMenu(String title) {
        assertTrue(episode.findViewById(R.id.play).performLongClick());
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        // Collects the labels so the chosen one is found by title, and a failure message lists
        // what the menu offered.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        assertTrue(title + " in " + titles, titles.contains(title));
        shadowOf(menu).clickOnItem(titles.indexOf(title));
        idle(0);
    }

    void download() {
        choose(R.id.download);
        // Waits on episode two's URL, so callers must be showing row 0; the cache holding the file
        // comes before the screen says "Downloaded".
        until(() -> cache.isCached(episodeUrl(2)));
        until(() -> status().equals("Downloaded"));
    }

    void play() {
        tap(R.id.play);
        // Waits for the player itself, not the screen, to report playing.
        until(() -> player.isPlaying());
    }

    // The list ------------------------------------------------------------------------

    @Test
    public void listShowsTheFeedsEpisodesAndImage() {
        openList();
        assertEquals(title(), list.getTitle().toString());
        // The feed's two episodes appear with episode two in row 0.
        assertEquals("Episode two", rowTitle(0));
        assertEquals("Episode one", rowTitle(1));
        assertEquals(View.VISIBLE, list.findViewById(R.id.podcast_image).getVisibility());
    }

    @Test
    public void refreshRebuildsTheListFromTheFeed() {
        // A saved list younger than a day is shown as it is
        Playlist saved = new Playlist(feedOwner() + "/playlist_" + feed().substring(7));
        // The saved playlist's id is "Podcast36979/playlist_36979" for the first podcast, with one
        // item that is not in the feed.
        saved.items.add(new AudioItem(episodeUrl(1), "Saved episode", AudioItem.Type.REMOTE));
        setManagerPlaylist(saved);
        // The manager's SAVE action writes the playlist to the named file, and the next line waits
        // until that file exists.
        phone.start(new Intent(managerPrefix() + "action.SAVE", null, app, managerClass())
                .putExtra(BASE + "PlaylistManager.extra.FILENAME", feedOwner() + "_playlist.json"));
        until(() -> app.getFileStreamPath(feedOwner() + "_playlist.json").exists());
        // Built only after the file exists, so the list shows the saved single row instead of the
        // feed.
        list = Robolectric.buildActivity(listScreen()).setup().get();
        until(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 1);
        assertEquals("Saved episode", rowTitle(0));

        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item carries an action view (the spinner) while the feed loads, and loses it
        // once the rows are rebuilt.
        assertNotNull("spinner", refresh.getActionView());
        until(() -> rows().getAdapter().getItemCount() == 2);
        assertEquals("Episode two", rowTitle(0));
        assertNull(refresh.getActionView());
    }

    @Test
    public void anUnreachableFeedLeavesTheListEmptyAndStopsTheSpinner() throws Exception {
        // With the server down, the feed cannot be fetched; the finally block starts a new server
        // for later tests.
        server.stop();
        try {
            list = Robolectric.buildActivity(listScreen()).setup().get();
            MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The manager records ERROR_EXPANDING under STATUS in its own preferences once the
            // fetch fails.
            until(() -> PlaylistStatus.ERROR_EXPANDING.name().equals(app.getSharedPreferences(
                    managerPrefix().substring(0, managerPrefix().length() - 1), 0).getString("STATUS", "")));
            // Gives the screen time to react to the failed status before the rows and spinner are
            // checked.
            idle(100);
            assertEquals(0, rows().getAdapter() == null ? 0 : rows().getAdapter().getItemCount());
            assertNull(refresh.getActionView());
        } finally {
            server = startServer();
        }
    }

    // An episode ------------------------------------------------------------------------

    @Test
    public void anEpisodeShowsItsDetails() {
        openEpisode(0);
        assertEquals(title(), episode.getTitle().toString());
        assertEquals("Episode two", text(R.id.title_text));
        // Row 0 is the first of two tracks.
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("Jan 8, 2024", text(R.id.date_text));
        assertTrue(text(R.id.description_text).startsWith("The second episode of the "));
        // Before playing, the total time reads 0:01; once playing it shows the one-minute length
        // from the media info provider.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("Not downloaded", status());
    }

    @Test
    public void anUnreadableDateShowsTheRawText() {
        AudioItem item = new AudioItem(episodeUrl(1), "Undated", AudioItem.Type.REMOTE);
        item.publishDate = "some day in spring";
        openEpisodeOf(item);
        // An unparseable publish date is shown as given, and an item without a description shows
        // "No description".
        assertEquals("some day in spring", text(R.id.date_text));
        assertEquals("No description", text(R.id.description_text));
    }

    @Test
    public void playStreamsWithTheSeekBarAndTimeMoving() {
        openEpisode(0);
        play();
        assertTrue(player.isStreaming());
        assertEquals(episodeUrl(2), player.getCurrentItem().uri);
        // Only changes after the listener was attached are recorded, so the first entry is the
        // status the play tap set.
        assertEquals("Streaming", statuses.get(0));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        idle(3000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Three seconds of clock, minus the 100 ms prepare time and the update interval, leave the
        // position at two seconds or more.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.formatPosition(seekBar.getProgress()), text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("Streaming", status()); // the positions stored meanwhile change no status
        tap(R.id.pause);
        until(() -> status().equals("Paused"));
        tap(R.id.play);
        until(() -> player.isPlaying());
        idle(2000);
        // After a pause and a resume the stream still reads "Streaming".
        assertEquals("Streaming", status());
    }

    @Test
    public void pausePausesTheEpisode() {
        openEpisode(0);
        play();
        tap(R.id.pause);
        until(() -> player.isPaused());
        until(() -> status().equals("Paused"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        choose(R.id.stop);
        until(() -> player.isStopped());
        // Stopping clears the status to an empty text.
        assertEquals("", status());
    }

    @Test
    public void seekingMovesThePlayerAndIsRemembered() {
        openEpisode(0);
        play();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true makes this a user drag to 30000 ms, which the screen passes to the player
        // and stores as the episode's progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertTrue(player.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(cache.getProgress(episodeUrl(2)) >= 30000);
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndPlaysTheFile() {
        openEpisode(0);
        download();
        // By now the status reads "Downloaded", so the "Downloading" progress text is found only
        // in the recorded history.
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.startsWith("Downloading")));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        play();
        assertTrue(player.isCachedPlayback());
        tap(R.id.pause);
        until(() -> player.isPaused());
        until(() -> status().equals("Paused"));
        play();
        // Playback from the downloaded file reads "Playing", not "Streaming".
        assertEquals("Playing", status());
        choose(R.id.stop);
        until(() -> player.isStopped());
        assertEquals("", status());
    }

    @Test
    public void aDownloadThatEndsWhileAnotherEpisodePlaysKeepsItsOwnPosition() {
        // Episode one plays for three seconds, then the screen switches to episode two through a
        // new intent, and episode two is downloaded.
        openEpisode(1);
        play();
        idle(3000);
        episodeController.newIntent(new Intent(app, episodeScreen()).putExtra("TRACK_INDEX", 0));
        idle(0);
        download();
        // Episode two's stored progress stays 0 instead of taking the position of the episode that
        // was playing.
        assertEquals(0, cache.getProgress(episodeUrl(2)));
    }

    @Test
    public void anotherPlaylistsNextTrackLeavesTheShownEpisode() {
        openEpisode(0);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.setProgress(500);
        // The seek bar is set to 500 and reported as a drag while nothing plays.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true); // a drag
        Playlist other = new Playlist("Audio56182/other");
        other.items.add(new AudioItem("introduction.wav", "Introduction", AudioItem.Type.ASSET));
        other.items.add(new AudioItem(episodeUrl(1), "Other", AudioItem.Type.REMOTE));
        player.setPlaylist(other);
        // Plays track 1 of a playlist from another screen through the player's PLAY action.
        phone.start(new Intent(BASE + "audio.action.PLAY", null, app, AudioService.class).putExtra(BASE + "extra.TRACK_INDEX", 1));
        until(() -> player.isPlaying());
        assertEquals("Episode two", text(R.id.title_text));
        // The screen keeps episode two and the dragged position, so its Play would resume from 500
        // ms.
        assertEquals(500, seekBar.getProgress()); // so that its Play resumes there
    }

    @Test
    public void aNewEpisodeOfTheRefreshedFeedIsTheOneThatPlays() {
        openEpisode(0);
        play();
        // The feed now starts with a new episode; the player still holds the list as it was
        Playlist refreshed = new Playlist(player.getPlaylist().id);
        refreshed.items.add(new AudioItem(episodeUrl(1), "New episode", AudioItem.Type.REMOTE));
        refreshed.items.addAll(player.getPlaylist().items);
        setManagerPlaylist(refreshed);
        showEpisode(new Intent(app, episodeScreen()).putExtra("TRACK_INDEX", 0));
        assertEquals("New episode", text(R.id.title_text));
        tap(R.id.play);
        // Play starts the new item's URL rather than the track at index 0 of the player's older
        // list.
        until(() -> episodeUrl(1).equals(player.getCurrentItem().uri));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() {
        openEpisode(0);
        // Chosen from the long-press menu on the play button instead of the options menu.
        chooseFromContextMenu("Download and play");
        until(() -> player.isPlaying());
        assertTrue(cache.isCached(episodeUrl(2)));
        assertTrue(player.isCachedPlayback());
        assertEquals(episodeUrl(2), player.getCurrentItem().uri);
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        StubServer held = new StubServer(0); // bound, but it never answers
        try {
            openEpisodeOf(new AudioItem("http://localhost:" + held.getPort() + "/audio/slow.wav", "Slow", AudioItem.Type.REMOTE));
            choose(R.id.download);
            // Cancelling only once the cache reports DOWNLOADING makes the cancel hit a running
            // download.
            until(() -> cache.getState("http://localhost:" + held.getPort() + "/audio/slow.wav") == CacheItem.CacheState.DOWNLOADING);
            choose(R.id.cancel_download);
            until(() -> status().equals("Download cancelled"));
            assertFalse(cache.isCached("http://localhost:" + held.getPort() + "/audio/slow.wav"));
        } finally {
            held.stop();
        }
    }

    @Test
    public void deleteRemovesTheDownload() {
        openEpisode(0);
        download();
        choose(R.id.delete);
        until(() -> status().equals("Deleted"));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isCached(episodeUrl(2)));
        // 4600 ms later the "Deleted" status is gone and Download is offered again.
        idle(4600);
        assertFalse(status().equals("Deleted"));
        assertTrue(option(R.id.download).isVisible());
    }

    @Test
    public void aDownloadedEpisodeOffersDeleteOnceTheCacheFileIsRead() {
        openEpisode(0);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.setProgress(500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true); // a drag
        download();
        // Pausing and stopping the screen makes the cache write audio_cache.dat, which the next
        // line waits for.
        episodeController.pause().stop(); // saves the cache file
        until(() -> app.getFileStreamPath("audio_cache.dat").exists());
        // The app starts again: a new cache service reads the file while the episode shows
        setUp();
        // setUp replaced the phone, both services and the cache slots, so the download and its 500
        // ms position can come only from the file.
        openEpisode(0);
        until(() -> cache.isCached(episodeUrl(2)));
        idle(0);
        MenuItem delete = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete);
        assertTrue(delete.isVisible());
        assertFalse(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.download).isVisible());
        // The position dragged before the restart comes back with the cache file.
        assertEquals(500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress()); // the position read with it
    }

    @Test
    public void rewindGoesBackToTheStart() {
        openEpisode(0);
        play();
        idle(3000);
        choose(R.id.rewind);
        // Three seconds in, rewind puts the player under one second and resets the bar and the
        // time to zero.
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void stopStopsThePlayer() {
        openEpisode(0);
        play();
        choose(R.id.stop);
        until(() -> player.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Stop brings the Play button back and resets the shown time.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheEpisode() {
        openEpisode(0);
        choose(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode two ("));
        // The shared text names the title, the date in parentheses, and then the episode URL.
        assertTrue(text, text.contains("Jan 8, 2024) " + episodeUrl(2)));
    }

    @Test
    public void goToCurrentTrackShowsWhatPlays() {
        openEpisode(0);
        play();
        // A new intent shows track 2 while track 1 keeps playing, which makes Go to current track
        // apply.
        episodeController.newIntent(new Intent(app, episodeScreen()).putExtra("TRACK_INDEX", 1));
        idle(0);
        assertEquals("2 of 2", text(R.id.track_text));
        choose(R.id.goto_current_track);
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("Episode two", text(R.id.title_text));
        // Once the shown track is the one playing, the item is hidden again.
        assertFalse(option(R.id.goto_current_track).isVisible());
    }

    @Test
    public void withDownloadFirstPlayDownloadsBeforePlaying() {
        // With DOWNLOAD as the default play mode, the first Play only downloads; the second Play
        // plays the cached file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(0);
        tap(R.id.play);
        until(() -> status().equals("Downloaded"));
        assertFalse(player.isPlaying());
        play();
        assertTrue(player.isCachedPlayback());
    }

    // Error paths ---------------------------------------------------------------------

    @Test
    public void aDownloadErrorIsShownWithItsMessage() {
        openEpisodeOf(new AudioItem("http://localhost:18089/audio/missing.wav", "Missing", AudioItem.Type.REMOTE));
        choose(R.id.download);
        // A download that fails shows "Error: " followed by its message, and nothing is cached.
        until(() -> status().startsWith("Error: "));
        assertFalse(cache.isCached("http://localhost:18089/audio/missing.wav"));
    }

    @Test
    public void withoutTheCacheADownloadableEpisodeSaysSoAndAnAssetStillPlays() {
        // Binds to the cache's start action now fail, and cacheless stops showEpisode waiting for
        // a cache status.
        shadowOf(app).declareActionUnbindable(BASE + "AudioCache.action.START");
        cacheless = true;
        openEpisodeOf(new AudioItem("introduction.wav", "Introduction", AudioItem.Type.ASSET));
        tap(R.id.play);
        until(() -> player.isPlaying());
        // An asset item plays without the cache.
        assertEquals("introduction.wav", player.getCurrentItem().uri);

        openEpisodeOf(new AudioItem(episodeUrl(1), "Episode one", AudioItem.Type.REMOTE));
        tap(R.id.play);
        // A remote item needs the cache, so Play only shows this toast.
        assertEquals("Unable to reach the download cache.", ShadowToast.getTextOfLatestToast());
    }
}
