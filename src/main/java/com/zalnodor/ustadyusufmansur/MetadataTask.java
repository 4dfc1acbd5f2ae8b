package com.zalnodor.ustadyusufmansur;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Reads a track's or stream's metadata on a worker thread and hands it to the callback on the UI
 * thread. A cancelled task calls nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata>
{
    public interface Callback
    {
        /**
         * result is null when nothing could be read.
         */
        void onResult(StreamMetadata result);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata result)
    {
        callback.onResult(result);
    }

    /**
     * A file's own title, or StreamMetadata.empty() when it names none.
     */
    static StreamMetadata titled(String title)
    {
        return (title != null && title.length() > 0 ? new StreamMetadata(title) : StreamMetadata.empty());
    }

    /**
     * release() may throw from API 29 on; a retriever that fails to let go has nothing left to
     * give anyway.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException | RuntimeException e)
        {
            // Already released or never set up
        }
    }
}
