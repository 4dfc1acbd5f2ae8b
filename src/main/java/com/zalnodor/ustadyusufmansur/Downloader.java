package com.zalnodor.ustadyusufmansur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches an HTTP(S) URL into a file. The data goes to a ".part" file beside the target, which is
 * renamed to the target only when the download is complete, so no partial file is left there.
 */
public final class Downloader {

    public interface ProgressListener {
        /** Bytes between two progress reports; asked once, after setTotalBytes. */
        int progressInterval();

        /** Reports the bytes received so far; returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);

        /** The content length, or -1 when the server does not give it. */
        void setTotalBytes(long bytes);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * Follows redirects and sends acceptHeader when it is not null. Fails with a readable
     * IOException for a non-2xx answer, an unacceptable content type or any I/O error. A cancel
     * removes the partial data and returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("The server sent " + mimeType + " instead of a media file for " + fromUri);
                    }
                }
            }

            listener.setTotalBytes(connection.getContentLength());
            int interval = Math.max(1, listener.progressInterval());

            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File temp = new File(toFile.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                out.close();
                // The last report also catches a cancel that came after the one before.
                if (listener.onProgress(bytes)) {
                    return;
                }
                if (!temp.renameTo(toFile) && !(toFile.delete() && temp.renameTo(toFile))) {
                    throw new IOException("Unable to write " + toFile);
                }
            } finally {
                out.close();
                in.close();
                temp.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Redirects are followed here, so that switches between http and https are followed too. */
    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an http or https address: " + uri);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (status < 200 || status > 299) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("The server answered " + status
                        + (message != null ? " " + message : "") + " for " + url);
            } else {
                return connection;
            }
        }
    }
}
