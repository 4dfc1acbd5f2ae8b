/*
 * Runs file downloads one request at a time on an IntentService worker thread and reports each
 * step as a local broadcast. onHandleIntent reads the request extras, skips a request that a
 * stored cancel covers, and calls downloadFile, which picks the target file, holds a Wi-Fi lock
 * and hands a ProgressReporter to Downloader.download. Cancel intents are handled on the main
 * thread in onStartCommand and never enter the queue. They either flag the running download
 * through the service's and the reporter's volatile cancelled flags, or are stored in
 * queuedCancels for the worker to check later. Each broadcast copies the request's extras when
 * there is a request intent, then adds FROM_URI and the event's own data.
 */
package com.zalnodor.ustadyusufmansur;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
    /**
     * Made anew for each download, so the flag on a reporter belongs to one URI only; onDestroy
     * and a cancel set it from the main thread while the download runs.
     */
    private final class ProgressReporter implements Downloader.ProgressListener
    {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled; // set by a cancel on the main thread
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int progressInterval()
        {
            // The interval is 5% of the total, but never under 2 MiB: a 100 MiB file gives 5 MiB
            // steps, while a 10 MiB file (5% = 512 KiB) and an unknown total of 0 both give
            // 2097152 bytes.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // After a cancel no further PROGRESS is sent, and the returned flag passes the cancel
            // back to the caller.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes,
                        originalIntent);

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes)
        {
            // Until this is called, totalBytes stays 0, which PROGRESS broadcasts then report as
            // the total.
            totalBytes = bytes;
        }
    }

    /**
     * Set in onCreate, which runs before any request or cancel reaches the service, so every
     * broadcast method can use it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and onDestroy, cleared by the worker thread for each
     * request and read there, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The running request's URI and timestamp, written by the worker and read by cancels on the
     * main thread; they keep their values after the request ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels of requests that may still wait in the queue: the cancel's timestamp by URI. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Assigned just before each download starts, so a cancel arriving mid-download reaches that
     * download's reporter.
     */
    ProgressReporter progressListener;

    @SuppressWarnings("unused")
    public FileDownloader()
    {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent)
    {
        // Returning null here sends no broadcast; onHandleIntent has already rejected these cases
        // with ERROR.
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory())
        {
            // A directory target gets a name guessed from the URL. If none can be found, the
            // exception is not caught here and leaves onHandleIntent before the Wi-Fi lock is
            // made.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, fileName);
        }

        // An existing file kept when overwrite is off is returned as if it had just been fetched,
        // so the caller still broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Without reference counting, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // Continue the download without the lock.
                    e.printStackTrace();
                }
            }

            try
            {
                String toPathAbsolute = toFile.getAbsolutePath();
                broadcastDownloading(fromUri, toPathAbsolute, originalIntent);
                // The reporter gets its own copy of the request intent for its PROGRESS
                // broadcasts.
                progressListener =
                        new ProgressReporter(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, toFile, acceptHeader,
                        unacceptableMimeTypes, progressListener);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failed download broadcasts ERROR with the exception message and returns null,
                // so no DOWNLOADED follows.
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            }
        }
        finally
        {
            // Runs on every exit, including the IOException return, so the lock is not left held;
            // isHeld covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri,
                                    Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalnodor.ustadyusufmansur" +
                ".FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent); // a cancel may carry no extras
        // FROM_URI is put after the copied extras, so it overrides any value the cancel intent
        // carried under that key.
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath,
                                      Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalnodor.ustadyusufmansur" +
                ".FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        // The event extras are added after the request extras, so they win over same-named keys in
        // the request; the same order holds in every broadcast method.
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes,
                                   long totalBytes, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalnodor.ustadyusufmansur" +
                ".FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message,
                                Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalnodor.ustadyusufmansur" +
                ".FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stops a running download when the service is destroyed; with the flag set,
        // onHandleIntent returns without DOWNLOADED.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        fromUri = intent.getStringExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.FROM_URI");
        // A missing timestamp reads as 0, which the cancel checks treat as matching any cancel for
        // the URI.
        timestamp = intent.getLongExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.TIMESTAMP", 0);
        String toPath =
                intent.getStringExtra("com.zalnodor.ustadyusufmansur" +
                        ".extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(
                "com.zalnodor.ustadyusufmansur.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.zalnodor.ustadyusufmansur" +
                        ".extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite =
                intent.getBooleanExtra("com.zalnodor.ustadyusufmansur" +
                        ".extra.OVERWRITE", true);
        // Both extras are required; without them the request ends with an ERROR broadcast.
        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        // A request cancelled while it waited, by a cancel not older than it, is not fetched.
        Long cancelledAt = queuedCancels.remove(fromUri);
        // Example: a request stamped 100 is skipped by a cancel stamped 100 or 0, but fetched
        // after a cancel stamped 90. Either way, remove has already used up the stored cancel.
        if (cancelledAt != null && (cancelledAt == 0 || cancelledAt >= timestamp))
        {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Cleared for each request, so the cancel of an earlier download does not stop this one.
        cancelled = false;
        File file = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a cancelled download reports no DOWNLOADED, even when a file
        // came back. Its one CANCELLED was broadcast when the cancel came.
        if (cancelled)
            return;

        // A null file means the failure was already broadcast, or the parameters were missing.
        if (file != null)
        {
            String toPathAbsolute = file.getAbsolutePath();
            broadcastDownloaded(fromUri, toPathAbsolute, intent);
        }
    }

    /**
     * Cancel requests are handled here on the main thread and are not queued, because a queued
     * request would wait until the current download finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null &&
                    action.equals("com.zalnodor.ustadyusufmansur" +
                            ".FileDownloader.action.CANCEL"))
            {
                String fromUri =
                        intent.getStringExtra("com.zalnodor.ustadyusufmansur" +
                                ".extra.FROM_URI");
                long cancelTimestamp =
                        intent.getLongExtra("com.zalnodor.ustadyusufmansur" +
                                ".extra.TIMESTAMP", 0);
                // Example: with the running request stamped 100, a cancel stamped 120 or 0 counts
                // as current and one stamped 80 does not. If the running request has no timestamp,
                // any cancel counts.
                boolean isTimestampCurrent =
                        cancelTimestamp == 0 ||
                                timestamp == 0 ||
                                cancelTimestamp >= timestamp;

                // A cancel without FROM_URI stops the running download; an empty FROM_URI matches
                // none. Any other URI, or that of a running download already cancelled, is kept
                // for the worker, which skips a request for it that is still waiting. The service
                // keeps its queue.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(this.fromUri) &&
                                isTimestampCurrent && !cancelled))
                {
                    // Both flags are needed: the service flag suppresses DOWNLOADED, and the
                    // reporter flag ends the progress reports and is returned through onProgress.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Reports the URI of the running request, which fills in the URI when the
                    // cancel named none.
                    broadcastCancelled(this.fromUri, intent);
                }
                else if (fromUri.length() > 0)
                    queuedCancels.put(fromUri, cancelTimestamp);
                // Returning without calling the superclass keeps the cancel out of the
                // IntentService queue, so it takes effect at once.
                return START_NOT_STICKY;
            }
        }

        // Any other intent is queued by IntentService and later handled by onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toPath,
                                     Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalnodor.ustadyusufmansur" +
                ".FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        // Sent only when the request was not cancelled and a file came back, with the absolute
        // path of the file that was written or kept.
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.FROM_URI", fromUri);
        intent.putExtra("com.zalnodor.ustadyusufmansur" +
                ".extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }
}
