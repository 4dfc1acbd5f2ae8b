/*
 * Reads the title tag of one asset track with MediaMetadataRetriever; only the first descriptor
 * passed in is used, and it is closed afterwards.
 */
package com.zalnodor.ustadyusufmansur;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the embedded title of a track stored, uncompressed, in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length limit the retriever to this track's bytes within the packaged
            // file the descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return (titled(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        }
        catch (RuntimeException e)
        {
            // A source the retriever cannot read yields null.
            return (null);
        }
        finally
        {
            release(retriever);
            // Closed here, so callers must not reuse the descriptor.
            try
            {
                files[0].close();
            }
            catch (IOException e)
            {
                // Nothing more is read from it
            }
        }
    }
}
