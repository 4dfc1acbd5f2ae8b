package com.zalnodor.ustadyusufmansur;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page from the stream's server: /7.html on the stream's host and
 * port, whose body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class StreamMetadataTask extends MetadataTask<String>
{
    private static final int TIMEOUT_MS = 15000;

    public StreamMetadataTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream servers give the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    page.write(buffer, 0, n);
                }
            }
            finally
            {
                connection.disconnect();
            }
            return (parse(page.toString("UTF-8")));
        }
        catch (IOException | RuntimeException e)
        {
            return (null);
        }
    }

    /**
     * The song title may itself hold commas, so it is the rest of the line.
     */
    static StreamMetadata parse(String page)
    {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
        {
            return (null);
        }
        StreamMetadata metadata = new StreamMetadata(fields[6].trim());
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return (metadata);
    }
}
