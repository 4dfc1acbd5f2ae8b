/*
 * Fetches a URL and turns its body into a PlaylistResult in one of three ways. load opens the
 * connection, rejects HTTP errors, and treats a media content type as a single-track result
 * without reading the body. Anything else is read as text and handed to parse. parse sends RSS
 * text to parseFeed and reads the rest line by line as .pls or .m3u. When the class runs as a
 * task, doInBackground stores a RequestException in error for onPostExecute to report, and abort
 * can stop a load from another thread through the two volatile fields.
 */
package com.zalnodor.ustadyusufmansur;

import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL off the main thread and reads it as a playlist: a .pls or .m3u list, a podcast's
 * RSS feed, or a media file standing for itself. The listener hears on the main thread: an error
 * first goes to onError and is followed by onResult(null), so every request ends in one onResult.
 */
public class PlaylistRequest extends AsyncTask<String, Void, PlaylistResult> {
    /** The page is text but no playlist (an HTML page, say); the text is the requested URL. */
    public static final int ERROR_NOT_A_PLAYLIST = -1;
    /** The server could not be reached or the read failed; the text is the cause. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error; the text is the requested URL. */
    public static final int ERROR_HTTP = -3;
    /**
     * readText stops once the buffer holds this many bytes, but the check comes after each read,
     * so the body can run up to one 8192-byte buffer past it.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    /**
     * This applies separately to connecting and to each wait for data, so a slow but steady
     * download has no overall limit.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public interface PlaylistResultListener {
        void onResult(PlaylistResult result);

        void onError(String text, int code);
    }

    /** A failed {@link #load}: code is one of the ERROR_ constants. */
    public static class RequestException extends IOException {
        /**
         * One of the negative ERROR_ constants, so callers can tell it apart from an HTTP status
         * code.
         */
        public final int code;
        public final String text;

        RequestException(int code, String text) {
            super(code + ": " + text);
            this.code = code;
            this.text = text;
        }
    }

    private final PlaylistResultListener listener;
    /**
     * Volatile so that abort on another thread sees the connection that load stored; disconnecting
     * it makes the blocked call in load fail.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean aborted;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the two.
     */
    private RequestException error;

    /** The listener may be null when {@link #load} is called directly on a worker thread. */
    public PlaylistRequest(PlaylistResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        try {
            // Only the first URL is fetched; any others are ignored.
            return load(urls[0]);
        } catch (RequestException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (listener != null) {
            // An error is reported before the null result, so a listener can treat onResult as the
            // end of the request.
            if (error != null) {
                listener.onError(error.text, error.code);
            }
            listener.onResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute for a cancelled task, so the listener hears nothing after
        // a cancel.
        abort();
    }

    /** Stops a {@link #load} that is running on another thread; it then throws. */
    public void abort() {
        aborted = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Fetches and reads the URL on the calling thread. */
    public PlaylistResult load(String url) throws RequestException {
        String body;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is stored before the aborted flag is checked. Either abort then sees
            // it and disconnects, or load sees the flag, so an abort that races with this line is
            // not lost.
            connection = c;
            if (aborted) {
                throw new IOException("cancelled");
            }
            c.setConnectTimeout(TIMEOUT_MILLISECS);
            c.setReadTimeout(TIMEOUT_MILLISECS);
            // This call sends the request, so the status and content type are known before any of
            // the body is read.
            int code = c.getResponseCode();
            // The type is lowercased so matching ignores case. A missing type becomes "", which
            // matches no media prefix, so the body is read.
            String type = c.getContentType() != null ? c.getContentType().toLowerCase() : "";
            if (code >= 400) {
                throw new RequestException(ERROR_HTTP, url);
            }
            // For example, "audio/mpeg" becomes one REMOTE item for the URL itself.
            // "audio/x-scpls" and "audio/mpegurl" name playlists despite their audio/ prefix, so
            // their text is read instead.
            if ((type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("application/ogg"))
                    && !type.contains("scpls") && !type.contains("mpegurl")) {
                c.disconnect();
                PlaylistResult result = new PlaylistResult(url);
                result.items.add(new AudioItem(url, null, AudioItem.Type.REMOTE));
                return result;
            }
            body = readText(c.getInputStream());
        } catch (RequestException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            // A disconnect from abort lands here as an IOException, so an aborted load ends as
            // ERROR_CONNECTION. A null message becomes the text "null".
            throw new RequestException(ERROR_CONNECTION, String.valueOf(e.getMessage()));
        } finally {
            // Cleared on every exit so that a later abort does not disconnect a finished
            // connection.
            connection = null;
        }
        PlaylistResult result = parse(url, body);
        // This also rejects an RSS feed with no usable enclosures and HTML pages, since both parse
        // to no items.
        if (result.items.isEmpty()) {
            throw new RequestException(ERROR_NOT_A_PLAYLIST, url);
        }
        return result;
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            // An empty body parses to no items, so load reports ERROR_NOT_A_PLAYLIST.
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1 && out.size() < MAX_BYTES) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declared.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Reads a document as a playlist; the result has no items when it is none. */
    static PlaylistResult parse(String url, String body) {
        PlaylistResult result = new PlaylistResult(url);
        String text = body.trim();
        // Markup that does not contain "<rss", such as an HTML page, returns the empty result.
        if (text.startsWith("<")) {
            if (text.contains("<rss")) {
                try {
                    parseFeed(text, result);
                } catch (XmlPullParserException | IOException e) {
                    // A feed that fails partway yields nothing, not the episodes read before the
                    // error.
                    result.items.clear();
                }
            }
            return result;
        }
        // The list is .pls only if it begins with "[playlist]" in any case; everything else is
        // read as .m3u.
        boolean pls = text.regionMatches(true, 0, "[playlist]", 0, 10);
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (pls) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.regionMatches(true, 0, "File", 0, 4)) {
                    result.items.add(new AudioItem(line.substring(eq + 1).trim(), null, AudioItem.Type.REMOTE));
                } else if (eq > 0 && line.regionMatches(true, 0, "Title", 0, 5)) {
                    // TitleN follows its FileN
                    AudioItem last = result.items.isEmpty() ? null : result.items.get(result.items.size() - 1);
                    if (last != null && last.title == null) {
                        last.title = line.substring(eq + 1).trim();
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // "#EXTINF:120,Talk" keeps "Talk" for the next URL line, which then clears it so
                // the title is not reused.
                title = comma > 0 ? line.substring(comma + 1).trim() : null;
            } else if (line.startsWith("http://") || line.startsWith("https://")) {
                // Only absolute http(s) lines count. A relative path falls through to the next
                // branch and empties the result.
                result.items.add(new AudioItem(line, title, AudioItem.Type.REMOTE));
                title = null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // Not a list of URLs
                result.items.clear();
                return result;
            }
        }
        return result;
    }

    private static void parseFeed(String text, PlaylistResult result) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed tags arrive as names like "itunes:image" and match the
        // literal strings below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(text));
        AudioItem item = null;
        boolean inImage = false;
        // A non-null item means the parser is inside an <item>, so text goes to that episode;
        // otherwise it goes to the channel.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                if ("item".equals(parser.getName())) {
                    // Episodes without an enclosure url are dropped.
                    if (item != null && item.uri != null) {
                        result.items.add(item);
                    }
                    item = null;
                } else if ("image".equals(parser.getName())) {
                    inImage = false;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("item".equals(name)) {
                item = new AudioItem(null, null, AudioItem.Type.REMOTE);
            } else if ("enclosure".equals(name) && item != null) {
                item.uri = parser.getAttributeValue(null, "url");
            } else if ("itunes:image".equals(name) && item == null) {
                result.imageUrl = parser.getAttributeValue(null, "href");
            } else if ("image".equals(name)) {
                inImage = true;
            } else if (item != null) {
                if ("title".equals(name)) {
                    item.title = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    item.description = parser.nextText().trim();
                } else if ("pubDate".equals(name)) {
                    item.publishDate = parser.nextText().trim();
                } else if ("itunes:author".equals(name)) {
                    item.author = parser.nextText().trim();
                } else if ("itunes:duration".equals(name)) {
                    item.durationSeconds = parseDuration(parser.nextText().trim());
                }
            } else if (inImage) {
                // Because the inImage branch comes first, an <image>'s own <title> never replaces
                // the channel title.
                if ("url".equals(name) && result.imageUrl == null) {
                    result.imageUrl = parser.nextText().trim();
                }
            } else if ("title".equals(name)) {
                result.title = parser.nextText().trim();
            } else if ("description".equals(name)) {
                result.description = parser.nextText().trim();
            } else if ("link".equals(name)) {
                result.link = parser.nextText().trim();
            } else if ("language".equals(name)) {
                result.language = parser.nextText().trim();
            } else if ("itunes:author".equals(name)) {
                result.author = parser.nextText().trim();
            }
        }
    }

    /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                // For example, "1:02:03" gives ((1*60)+2)*60+3 = 3723. An empty or non-numeric
                // part throws, and the method returns 0.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
