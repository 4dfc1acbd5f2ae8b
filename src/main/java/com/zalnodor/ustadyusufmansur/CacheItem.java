package com.zalnodor.ustadyusufmansur;

import android.content.Context;

/**
 * One entry of the download cache: its state, whether its file is downloaded, the file's path and
 * the playback position in ms.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The status line text; READY and STOPPED are never shown and have none. */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
