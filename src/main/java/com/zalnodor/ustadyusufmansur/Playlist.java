package com.zalnodor.ustadyusufmansur;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the order it is played in (sequential or
 * shuffled), its repeat mode and what the screen that owns it needs to find it again.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist is kept up to date; it is stored with the playlist. */
    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final String PACKAGE = "com.zalnodor.ustadyusufmansur.";
    private static final Object SYNC_LOCK = new Object();

    public String id;
    public String title;
    /** The full class name of the screen that owns the playlist. */
    public String className;
    /** The owner's simple class name: its episode screens' class names contain it. */
    public String classNamePart;
    /** Asset uris are relative to this folder when it is not empty. */
    public String folder;
    public String artist;
    public String year;
    public String album;
    public String genre;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String sourceUrl;
    public String language;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /** The playback state that the player last had on this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffling: item indices. */
    public ArrayList<Integer> shuffleOrder;
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        setOwner(id != null && id.indexOf('/') > 0 ? PACKAGE + id.substring(0, id.indexOf('/')) : null);
    }

    private void setOwner(String ownerClassName) {
        className = ownerClassName;
        classNamePart = (ownerClassName != null)
                ? ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1) : id;
    }

    /**
     * Makes what worker threads wrote into playlists (reading a file, expanding) visible to the
     * calling thread. Call it before using a playlist that another thread handed over.
     */
    public static void sync() {
        synchronized (SYNC_LOCK) {
            // The lock's release by the worker orders its writes before this acquire.
        }
    }

    private static void publish() {
        synchronized (SYNC_LOCK) {
            // Pairs with sync()
        }
    }

    /** True when an entry of the track arrays is a remote playlist or a feed to fetch. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]).needsExpanding() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < size();
    }

    /** Null for any index out of range, -1 included. */
    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = hasItem(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; url != null && i < size(); i++) {
            if (url.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), not necessarily the same instance; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (hasItem(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A track that ends is played again in ONE_TRACK
     * mode; past the last track the order starts over only in ALL_TRACKS mode.
     *
     * @return false when the current index did not move (or stayed for ONE_TRACK)
     */
    public boolean advance(AdvanceType type) {
        if (size() == 0) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && hasItem(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first only in ALL_TRACKS mode. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds a playlist from its screen's settings and, optionally, the track arrays. */
    public static class Builder {
        public String id;
        public String className;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds one item per index of the four parallel arrays; nothing is fetched. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addItems(items, res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id);
            if (className != null) {
                playlist.setOwner(className);
            }
            playlist.updateMode = updateMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static String at(String[] array, int i) {
        return (array != null && i < array.length) ? array[i] : null;
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem(files[i], at(titles, i), AudioItem.Type.parse(at(types, i)));
            item.description = at(descriptions, i);
            items.add(item);
        }
    }

    /**
     * Turns the four track arrays into items, fetching the entries whose type needs it: a
     * podcast's feed becomes its episodes, a remote .pls or .m3u playlist its entries. It runs on
     * a worker thread and can be cancelled from any other thread.
     */
    public static class PlaylistExpander {
        public String artist;
        public String year;
        public String album;
        public String genre;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String sourceUrl;
        public String folder;
        public String language;
        private final String id;
        private final String title;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile PlaylistRequest request;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            PlaylistRequest r = request;
            if (r != null) {
                r.abort();
            }
        }

        /** Expands the arrays; {@link #build()} then gives the playlist, or null on failure. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                Playlist result = new Playlist(id);
                result.title = title;
                result.artist = artist;
                result.year = year;
                result.album = album;
                result.genre = genre;
                result.author = author;
                result.imageUrl = imageUrl;
                result.description = description;
                result.link = link;
                result.sourceUrl = sourceUrl;
                result.folder = folder;
                result.language = language;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(at(trackTypes, i));
                    if (!type.needsExpanding()) {
                        addItems(result.items, new String[]{files[i]}, new String[]{at(titles, i)},
                                new String[]{at(descriptions, i)}, new String[]{type.name()});
                        continue;
                    }
                    request = new PlaylistRequest(null);
                    if (cancelled) {
                        break;
                    }
                    PlaylistResult fetched = request.load(files[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        result.title = result.title != null ? result.title : fetched.title;
                        result.author = result.author != null ? result.author : fetched.author;
                        result.description = result.description != null ? result.description : fetched.description;
                        result.imageUrl = result.imageUrl != null ? result.imageUrl : fetched.imageUrl;
                        result.link = result.link != null ? result.link : fetched.link;
                        result.language = result.language != null ? result.language : fetched.language;
                        result.sourceUrl = result.sourceUrl != null ? result.sourceUrl : files[i];
                    }
                    for (int n = 0; n < fetched.items.size(); n++) {
                        AudioItem entry = fetched.items.get(n);
                        if (entry.title == null || entry.title.length() == 0) {
                            entry.title = at(titles, i) + " " + (n + 1);
                        }
                        entry.description = entry.description != null ? entry.description : at(descriptions, i);
                        entry.author = entry.author != null ? entry.author : fetched.author;
                        result.items.add(entry);
                    }
                }
                playlist = cancelled ? null : result;
            } catch (PlaylistRequest.RequestException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
                playlist = null;
            } finally {
                request = null;
                running = false;
            }
            return this;
        }

        public Playlist build() {
            publish();
            return cancelled ? null : playlist;
        }
    }

    /**
     * A playlist stored as one JSON file in the app's private storage, with the time it was saved.
     * The state is polled while reading and writing, so setting it to CANCELLED from another
     * thread stops the work.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private void setState(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; when
         * cancelled it returns early with {@link #isCancelled()} true.
         */
        public void open(Context context, String filename) throws IOException {
            setState(FileState.RUNNING);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist of the file that {@link #open} read. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("not open");
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                playlist = new Playlist(p.optString("id", null));
                if (p.has("className")) {
                    playlist.setOwner(p.getString("className"));
                }
                playlist.title = p.optString("title", null);
                playlist.folder = p.optString("folder", null);
                playlist.artist = p.optString("artist", null);
                playlist.year = p.optString("year", null);
                playlist.album = p.optString("album", null);
                playlist.genre = p.optString("genre", null);
                playlist.author = p.optString("author", null);
                playlist.imageUrl = p.optString("imageUrl", null);
                playlist.description = p.optString("description", null);
                playlist.link = p.optString("link", null);
                playlist.sourceUrl = p.optString("sourceUrl", null);
                playlist.language = p.optString("language", null);
                playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                playlist.updateMode = UpdateMode.valueOf(p.getString("updateMode"));
                playlist.state = AudioService.PlaybackState.valueOf(p.getString("state"));
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.description = o.optString("description", null);
                    item.author = o.optString("author", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.publishDate = o.optString("publishDate", null);
                    item.durationSeconds = o.optInt("durationSeconds");
                    playlist.items.add(item);
                }
                JSONArray order = p.optJSONArray("shuffleOrder");
                if (order != null) {
                    playlist.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        playlist.shuffleOrder.add(order.getInt(i));
                    }
                }
                playlist.setCurrentIndex(p.getInt("currentIndex"));
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
                throw new IOException(e);
            }
            setState(FileState.DONE);
            publish();
            return isCancelled() ? null : playlist;
        }

        /** Writes the playlist with the current time; the old file stays until the new one is whole. */
        public void write(Context context, String filename) throws IOException {
            setState(FileState.RUNNING);
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id).put("title", playlist.title).put("className", playlist.className)
                        .put("folder", playlist.folder).put("artist", playlist.artist).put("year", playlist.year)
                        .put("album", playlist.album).put("genre", playlist.genre).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                        .put("link", playlist.link).put("sourceUrl", playlist.sourceUrl)
                        .put("language", playlist.language).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("updateMode", playlist.updateMode.name())
                        .put("state", playlist.state.name()).put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("type", item.type.name()).put("description", item.description)
                            .put("author", item.author).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("publishDate", item.publishDate)
                            .put("durationSeconds", item.durationSeconds));
                }
                p.put("items", items);
                if (playlist.shuffleOrder != null) {
                    p.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", p)
                        .toString().getBytes("UTF-8");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                }
                if (isCancelled() || !temp.renameTo(target)) {
                    throw new IOException(isCancelled() ? "cancelled" : "cannot replace " + target);
                }
                setState(FileState.DONE);
            } catch (JSONException | IOException e) {
                temp.delete();
                setState(FileState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
