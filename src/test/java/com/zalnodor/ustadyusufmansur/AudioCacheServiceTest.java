/*
 * Exercises the audio download cache end to end under Robolectric against a local stub HTTP
 * server. Each test starts the cache service, drives it through its public methods or start
 * intents, then calls await, which pumps started services, the downloader's worker looper and the
 * main looper until a condition holds. A local broadcast receiver records every cache and
 * downloader broadcast in arrival order, and last, count, states and errorMessage read that record
 * back to check transitions, paths, errors and saves. Downloader intents go to one Phone so a
 * single downloader keeps its worker queue across intents, while any other intent service is
 * built, run once and destroyed.
 */
package com.zalnodor.ustadyusufmansur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnodor.ustadyusufmansur.CacheItem.CacheState;
import com.zalnodor.ustadyusufmansur.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download cache driven as the episode screens drive it: AudioCacheService through its
 * intents and binder, with this test playing the phone for the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Index file names in the app's private files directory, checked on disk through
     * getFileStreamPath.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String LEGACY = "Podcast36979_cache.dat";
    /**
     * Every action name the test builds or matches starts with this prefix.
     */
    private static final String PREFIX = "com.zalnodor.ustadyusufmansur.";

    /**
     * Every received broadcast in arrival order; nothing is removed during a test, so helpers scan
     * the whole history.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Intent services already run and destroyed by run(), kept so a test can still inspect their
     * last foreground notification.
     */
    private final List<Service> helpers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Captured at each progress broadcast, so shown holds what was posted at the last
            // progress, not what remains after the foreground stops.
            if (intent.getAction().endsWith("PROGRESS")) { // the service has had it first
                shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };
    private Application app;
    private Notification shown;
    /**
     * Shared server; its port is read after start to build the URLs the tests request.
     */
    private StubServer server;
    /**
     * URL of the sample file; the download test expects it to arrive as 5004 bytes.
     */
    private String sample;
    /**
     * Replaced each time startCacheService runs; tearDown destroys whichever is current.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Starts downloader intents so the same downloader instance sees every one of them.
     */
    private final Phone phone = new Phone();
    /**
     * Null until the first downloader intent runs; startDownloadAndWait polls it and tearDown
     * destroys it.
     */
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage makes the external files directory available, where downloads are
        // expected to land.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StubServer(0);
        server.start();
        sample = "http://localhost:" + server.getPort() + "/audio/sample.mp3";
        // Both index names are set to null before the service starts, so no index is left over
        // from an earlier test.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache(LEGACY, null);
        service = startCacheService();
        IntentFilter filter = new IntentFilter();
        // The six cache broadcasts; CANCELLED is only recorded from the downloader.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // Lets broadcasts carrying the default category match; an intent with any category the
        // filter lacks would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistered before the services are destroyed, so their shutdown broadcasts are not
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        if (downloader != null) {
            // The downloader is run through phone, not a controller, so its teardown is called
            // here directly.
            downloader.onDestroy();
        }
        server.stop();
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedIntoTheCacheDir() throws Exception {
        // True means the request was accepted, not that the file has arrived.
        assertTrue(service.download(sample, false));
        await(() -> service.isCached(sample));

        // states collapses repeats, so many DOWNLOADING updates show as one entry.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states(sample).toString());
        File file = new File(service.getFilePath(sample));
        assertEquals(new File(app.getExternalFilesDir(null), "audio"), file.getParentFile());
        assertEquals(5004, file.length());
        // The final progress broadcast reports progress equal to the total, both 5004.
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(5004, progress.getLongExtra(AudioCacheService.Constants.PROGRESS_BYTES, 0));
        assertEquals(5004, progress.getLongExtra(AudioCacheService.Constants.TOTAL_BYTES, 0));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.Constants.TO_PATH));
        assertEquals("Downloading", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(file.getName(), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5004, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(5004, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The foreground the download took is dropped once nothing is left to download.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsItsIntentWhenDone() throws Exception {
        PendingIntent play = PendingIntent.getActivity(app, 1, new Intent(app, PodcastPreferences.class), 0);
        // startId 2, since startCacheService already used 1 on this controller.
        controller.withIntent(new Intent(AudioCacheService.Actions.DOWNLOAD_ACTION)
                .putExtra(AudioCacheService.Constants.FROM_URI, sample)
                .putExtra(AudioCacheService.Constants.AUTOPLAY, true)
                .putExtra(AudioCacheService.Constants.AUTOPLAY_INTENT, play)).startCommand(0, 2);
        // The play intent must not fire before the file is in the cache.
        assertNull(shadowOf(app).getNextStartedActivity());

        await(() -> service.isCached(sample));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cachedUriAnswersAlreadyInCache() throws Exception {
        service.download(sample, false);
        await(() -> service.isCached(sample));

        assertTrue(service.download(sample, false));
        // An already cached URI is answered without starting the downloader or any other service.
        assertNull(shadowOf(app).peekNextStartedService());
        await(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(service.getFilePath(sample), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(AudioCacheService.Constants.TO_PATH));
        // A cached entry reports READY, the same state a deleted one returns to.
        assertEquals(CacheState.READY, service.getState(sample));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheState() throws Exception {
        service.download(sample, false);
        await(() -> service.isCached(sample));
        File file = new File(service.getFilePath(sample));

        // Deletes through the start intent rather than the public method, startId 2 after the
        // creating command's 1.
        controller.withIntent(new Intent(AudioCacheService.Actions.DELETE_ACTION)
                .putExtra(AudioCacheService.Constants.FROM_URI, sample)).startCommand(0, 2);
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(sample));
        assertEquals(CacheState.READY, service.getState(sample));
    }

    @Test
    public void indexRoundTripsThroughSelectMergeSaveAndReload() throws Exception {
        String other = sample + "?second";
        service.selectCache(LEGACY);
        // Progress 1000 is written into the legacy index while it is selected.
        service.setProgress(sample, 1000);
        // After this save the legacy file exists and counts as the first SAVED broadcast.
        service.selectCache(INDEX); // saves the legacy index first
        await(() -> app.getFileStreamPath(LEGACY).exists());
        // Entries from the legacy index move into INDEX and the legacy file is removed.
        service.mergeAndDelete(LEGACY);
        await(() -> !app.getFileStreamPath(LEGACY).exists());
        AudioCacheService.saveCache(app, service);
        // Two saves so far: the legacy one from selectCache and this one.
        await(() -> count("AudioCache.broadcast.SAVED") == 2);
        service.setProgressState(other, 2000, CacheState.PAUSED);
        AudioCacheService.saveCache(app, service);
        await(() -> count("AudioCache.broadcast.SAVED") == 3);

        // A new process: nothing registered, a new service reads the index from disk.
        controller.destroy();
        // Setting INDEX to null again stands for a restarted process that must read both entries
        // back from the file.
        AudioCacheService.registerCache(INDEX, null);
        service = startCacheService();
        service.selectCache(INDEX);
        await(() -> service.getProgress(sample) == 1000);
        assertEquals(2000, service.getProgress(other));
        // Nothing is started because the legacy index is marked as merged, even though its file is
        // gone.
        service.mergeAndDelete(LEGACY); // flagged as merged: not loaded again
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherIndexIsSavedThereByTheUpdater() throws Exception {
        service.selectCache(INDEX);
        // This download ends in a 404; it still has to be counted down for the foreground to stop.
        service.download("http://localhost:" + server.getPort() + "/audio/missing.mp3", false);
        service.download(sample, false);
        // Runs the service started by selectCache before the downloads are handed on.
        run(shadowOf(app).getNextStartedService()); // loads the index
        service.selectCache(LEGACY); // the downloads now belong to an index that is not current
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        assertTrue(shadowOf(service).isForegroundStopped()); // the failed one is counted down too

        // The finished download is written into the INDEX file on disk, while the in-memory LEGACY
        // index does not hold it.
        assertTrue(AudioCacheLoader.readFile(app, INDEX).isCached(sample));
        assertFalse(service.isCached(sample));
        for (Service helper : helpers) {
            if (helper instanceof AudioCacheUpdater || helper instanceof AudioCacheSaver) {
                // Each updater or saver that ran posted a foreground notification of its own.
                assertNotNull(shadowOf(helper).getLastForegroundNotification());
            }
        }
    }

    @Test
    public void htmlAnswerMissingFileAndFailedDeleteEndInError() throws Exception {
        String html = "http://localhost:" + server.getPort() + "/page.html";
        String missing = "http://localhost:" + server.getPort() + "/audio/missing.mp3";
        service.download(html, false);
        service.download(missing, false);
        await(() -> service.getState(html) == CacheState.ERROR && service.getState(missing) == CacheState.ERROR);
        // An HTML response is refused by content type and a missing file by its 404 status; both
        // end in ERROR.
        assertTrue(String.valueOf(errorMessage(html)).contains("text/html"));
        assertTrue(String.valueOf(errorMessage(missing)).contains("404"));
        // Neither the final file nor its .part partial is left behind after a failure.
        assertFalse(new File(service.getFilePath(html)).exists());
        assertFalse(new File(service.getFilePath(html) + ".part").exists());

        service.download(sample, false);
        await(() -> service.isCached(sample));
        File file = new File(service.getFilePath(sample));
        // The cached file is replaced by a directory holding a subdirectory, so deleting that path
        // fails on a non-empty directory.
        assertTrue(file.delete() && new File(file, "busy").mkdirs()); // a path that cannot be deleted
        service.deleteCache(sample);
        await(() -> errorMessage(sample) != null);
        assertEquals("Unable to delete " + file, errorMessage(sample));
        // A failed delete leaves the entry cached and reports the exact path in the error.
        assertTrue(service.isCached(sample));
    }

    /** A bound server that is not started holds the first download until both cancels are in. */
    @Test
    public void cancelEndsARunningOrWaitingDownloadOnceAndTheQueueGoesOn() throws Exception {
        StubServer held = new StubServer(0);
        String running = "http://localhost:" + held.getPort() + "/audio/sample.mp3";
        String waiting = running + "?waiting";
        try {
            service.download(running, false);
            service.download(waiting, false);
            service.download(sample, false);
            // The first download now blocks on the server that is not started yet.
            startDownloadAndWait();
            // Two more services are started here, one for each download that waits behind the
            // first.
            run(shadowOf(app).getNextStartedService()); // queued behind the first
            run(shadowOf(app).getNextStartedService());
            service.cancelDownload(waiting);
            run(shadowOf(app).getNextStartedService());
            service.cancelDownload(running);
            run(shadowOf(app).getNextStartedService());
            // Starting the server releases the blocked fetch so both cancels can complete and the
            // sample can follow.
            held.start();
            await(() -> service.getState(running) == CacheState.CANCELLED && service.getState(waiting) == CacheState.CANCELLED
                    && service.isCached(sample));
        } finally {
            held.stop();
        }
        // The waiting download was never DOWNLOADING, so it went straight from QUEUED to
        // CANCELLED.
        assertEquals("[QUEUED, CANCELLED]", states(waiting).toString()); // never fetched
        for (String uri : new String[] {running, waiting}) {
            int cancels = 0;
            for (Intent intent : broadcasts) {
                // Only the downloader's CANCELLED broadcast matches, since the filter records no
                // cache CANCELLED; it must come once per URI.
                cancels += intent.getAction().endsWith("CANCELLED") && uri.equals(intent.getStringExtra(AudioCacheService.Constants.FROM_URI)) ? 1 : 0;
            }
            assertEquals(1, cancels);
            String path = service.getFilePath(uri);
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertFalse(service.isCached(uri));
        }
        assertEquals(CacheState.DOWNLOADED, service.getState(sample));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Downloaded again while its cancelled download still stops, and cancelled again: not fetched. */
    @Test
    public void aSecondCancelWhileTheFirstStillStopsHoldsForTheNewRequest() throws Exception {
        StubServer held = new StubServer(0);
        String uri = "http://localhost:" + held.getPort() + "/audio/sample.mp3";
        try {
            service.download(uri, false);
            startDownloadAndWait();
            service.cancelDownload(uri);
            run(shadowOf(app).getNextStartedService());
            // Idling the main looper delivers the cancel so the state can be checked before the
            // blocked fetch ends.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheState.CANCELLED, service.getState(uri)); // at once; the fetch still stops
            service.download(uri, false);
            run(shadowOf(app).getNextStartedService()); // waits behind the one that stops
            service.cancelDownload(uri);
            run(shadowOf(app).getNextStartedService());
            held.start();
            // Two downloader cancels, one for each request, and the URI no longer pending.
            await(() -> count("FileDownloader.broadcast.CANCELLED") == 2 && !service.isPending(uri));
        } finally {
            held.stop();
        }
        assertFalse(service.isCached(uri));
        assertEquals(CacheState.CANCELLED, service.getState(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A cancel with no extras at all stops whatever download runs. */
    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownload() throws Exception {
        StubServer held = new StubServer(0);
        String running = "http://localhost:" + held.getPort() + "/audio/sample.mp3";
        try {
            service.download(running, false);
            startDownloadAndWait();
            // An explicit cancel intent to the downloader with no URI and no extras.
            run(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
            held.start();
            await(() -> service.getState(running) == CacheState.CANCELLED);
        } finally {
            held.stop();
        }
        assertFalse(service.isCached(running));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Neither a refused download nor one already in the cache leaves a download counted. */
    @Test
    public void refusedAndCachedDownloadsLeaveTheCountAsTheyFoundIt() throws Exception {
        service.selectCache(INDEX);
        // An empty URI is refused and must not raise the foreground.
        assertFalse(service.download("", false));
        assertNull(shadowOf(service).getLastForegroundNotification());
        service.download(sample, false);
        // The first SAVED broadcast follows the first download into INDEX.
        await(() -> count("AudioCache.broadcast.SAVED") == 1);

        // Answered from the cache, so no download is counted for it.
        assertTrue(service.download(sample, false)); // already in the cache
        String other = sample + "?other";
        service.download(other, false);
        await(() -> count("AudioCache.broadcast.SAVED") == 2);
        assertTrue(service.isCached(other));
        // Had either the refused or the cached request been counted, the foreground would not have
        // stopped after the last download.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private AudioCacheService startCacheService() {
        Intent start = new Intent(AudioCacheService.Actions.START_ACTION);
        // Created and started once with START_ACTION as startId 1.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(start);
        return binder.serviceRef.get();
    }

    /** Hands the next started download to the downloader and waits until it runs. */
    private void startDownloadAndWait() throws Exception {
        // Only the downloader is expected as the next started service here.
        run(shadowOf(app).getNextStartedService());
        // Polls every 5 ms, at most 1000 times or about five seconds, by sleeping rather than
        // idling loopers, until the downloader has set its progress listener.
        for (int i = 0; i < 1000 && downloader.progressListener == null; i++) {
            Thread.sleep(5);
        }
        assertNotNull(downloader.progressListener);
    }

    /** Runs a service the app started as the phone would: the downloader keeps its worker queue. */
    private void run(Intent intent) throws ClassNotFoundException {
        // The class is looked up by the intent's component name; intents for any other kind of
        // service are dropped.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == FileDownloader.class) {
            phone.start(intent);
            downloader = phone.service(FileDownloader.class);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // Created, handed the intent, and destroyed at once; the instance is kept for later
            // checks.
            helpers.add(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy().get());
        }
    }

    /** Runs started services and delivers broadcasts until the condition holds and all is quiet. */
    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds; each one drains started services, idles the downloader's worker
        // looper and the main looper, then sleeps.
        for (int round = 0; round < 1000; round++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                run(intent);
            }
            if (downloader != null) {
                // The worker looper is read from the downloader's private field by reflection, so
                // its queued intents can be run here.
                Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5); // the service tells changes from saves by the clock
            // Returns only when the condition holds and no service is left waiting to be started.
            if (done.getAsBoolean() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * Latest broadcast with exactly this action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + action).equals(intent.getAction())) {
                result = intent;
            }
        }
        return result;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += (PREFIX + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Status broadcasts for the URI by its FILE extra, with consecutive repeats collapsed: QUEUED,
     * DOWNLOADING, DOWNLOADING, DOWNLOADED gives [QUEUED, DOWNLOADING, DOWNLOADED].
     */
    private List<CacheState> states(String uri) {
        List<CacheState> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(AudioCacheService.Constants.FILE))) {
                CacheState state = CacheState.valueOf(intent.getStringExtra(AudioCacheService.Constants.STATUS));
                if (states.isEmpty() || states.get(states.size() - 1) != state) {
                    states.add(state);
                }
            }
        }
        return states;
    }

    /**
     * Message of the latest cache error for the URI by its FROM_URI extra, or null if none
     * arrived.
     */
    private String errorMessage(String uri) {
        String message = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("AudioCache.broadcast.ERROR") && uri.equals(intent.getStringExtra(AudioCacheService.Constants.FROM_URI))) {
                message = intent.getStringExtra(AudioCacheService.Constants.ERROR_MESSAGE);
            }
        }
        return message;
    }
}
