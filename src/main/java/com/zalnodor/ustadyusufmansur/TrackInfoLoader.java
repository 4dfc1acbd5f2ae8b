/*
 * Reads a track's artist, album and year off the UI thread and hands them to a TrackInfoCallback
 * on the UI thread. load picks the source on the calling thread by asking the cache service
 * whether the uri is cached. An AsyncTask then points a MediaMetadataRetriever at that file or at
 * the uri, wraps the three fields in a TrackInfo and releases the retriever however the read ends.
 */
package com.zalnodor.ustadyusufmansur;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.File;
import java.util.HashMap;

/**
 * Reads the artist, album and year that a track's file names: from its downloaded copy when the
 * download cache holds one, else from its URL. It reads on a worker thread and answers on the UI
 * thread.
 */
public class TrackInfoLoader
{
    private final AudioCacheService cacheService;

    public TrackInfoLoader(AudioCacheService cacheService)
    {
        this.cacheService = cacheService;
    }

    public void load(final String uri, final TrackInfoCallback callback)
    {
        // The cache is queried on the caller's thread, before the task starts. An empty path
        // stands for "not cached", so the worker tests a single string.
        final String path = cacheService.isCached(uri) ? cacheService.getFilePath(uri) : "";
        new AsyncTask<Void, Void, TrackInfo>()
        {
            @Override
            protected TrackInfo doInBackground(Void... nothing)
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                {
                    // A cache record whose file no longer exists falls back to the uri, so a stale
                    // record still yields info.
                    if (path.length() > 0 && new File(path).isFile())
                    {
                        retriever.setDataSource(path);
                    }
                    else
                    {
                        // The uri is read with no extra request headers.
                        retriever.setDataSource(uri, new HashMap<String, String>());
                    }
                    return (new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
                }
                catch (RuntimeException e)
                {
                    // Any runtime failure of the retriever, such as a source it cannot open, gives
                    // null, which the callback receives as "could not be read".
                    return (null);
                }
                finally
                {
                    // Runs after the return and after the catch, so the retriever is released on
                    // both paths.
                    MetadataTask.release(retriever);
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo)
            {
                callback.onTrackInfo(trackInfo);
            }
        }.execute();
    }
}
