package com.zalnodor.ustadyusufmansur;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The download cache index: one CacheItem per URI key. AudioCacheSaver writes a map on its own
 * thread while the main thread changes it, so the entries are guarded by the map's lock; the
 * listeners are called outside it.
 */
public class AudioCacheMap {

    /** Told when the map itself deletes a downloaded file (a duplicate dropped by mergeFrom). */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener listener) {
        fileDeleteListener = listener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        edit(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        edit(key).filePath = path != null ? path : "";
    }

    public void setState(String key, CacheItem.CacheState state) {
        setProgressAndState(key, null, state);
    }

    /** A position alone is no status change; it is saved with the next one. */
    public synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgressAndState(key, Integer.valueOf(progress), state);
    }

    private void setProgressAndState(String key, Integer progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = edit(key);
            if (progress != null) {
                item.progress = progress;
            }
            if (state != null) {
                item.state = state;
            }
            state = item.state;
        }
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the entries of other. Where both hold a key, what other has set wins: its state
     * unless NONE, its position unless 0, its downloaded file. A file of this map that other
     * replaces with another downloaded file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = edit(entry.getKey());
                if (theirs.state != CacheItem.CacheState.NONE) {
                    mine.state = theirs.state;
                }
                if (theirs.progress != 0) {
                    mine.progress = theirs.progress;
                }
                if (theirs.downloaded && mine.downloaded && !theirs.filePath.equals(mine.filePath)) {
                    replaced.add(new String[] {entry.getKey(), mine.filePath});
                }
                if (theirs.downloaded || (!mine.downloaded && theirs.filePath.length() > 0)) {
                    mine.downloaded = theirs.downloaded;
                    mine.filePath = theirs.filePath;
                }
            }
        }
        for (final String[] keyAndPath : replaced) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean success) {
                    FileDeleteListener listener = fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(keyAndPath[0], keyAndPath[1], success);
                    }
                }
            }).execute(keyAndPath[1]);
        }
    }

    public String getCacheDir() {
        return new File(StorageUtils.getStorageDir(), "audio").getAbsolutePath();
    }

    /** The same readable, per-URI unique path each time, e.g. ".../audio/5f3a2b1c_episode1.mp3". */
    public String createFilePath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDir(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The index file format: one JSON object keyed by URI, each value
     * {"state": CacheState name, "downloaded": boolean, "path": String, "progress": ms}.
     */
    synchronized String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            root.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("path", item.filePath)
                    .put("progress", item.progress));
        }
        return root.toString();
    }

    /** Reads toJson's form. A download that was running when the index was saved is queued again. */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject root = new JSONObject(text);
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = root.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.downloaded = value.optBoolean("downloaded");
            item.filePath = value.optString("path", "");
            item.progress = value.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
