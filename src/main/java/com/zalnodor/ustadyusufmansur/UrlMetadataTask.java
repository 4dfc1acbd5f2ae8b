/*
 * Reads a remote track's embedded title on the task's worker thread through MediaMetadataRetriever
 * and hands it to the MetadataTask callback. A runtime failure gives null, and the retriever is
 * released on every path.
 */
package com.zalnodor.ustadyusufmansur;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the embedded title of a remote track from its URL.
 */
public class UrlMetadataTask extends MetadataTask<String>
{
    public UrlMetadataTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first url is read, with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return (titled(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        }
        catch (RuntimeException e)
        {
            return (null);
        }
        finally
        {
            release(retriever);
        }
    }
}
