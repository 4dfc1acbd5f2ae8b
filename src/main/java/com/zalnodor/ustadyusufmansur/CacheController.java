package com.zalnodor.ustadyusufmansur;

/**
 * A read-only view of the download cache: the state and the stored playback position of each URI.
 */
public interface CacheController {

    CacheItem.CacheState getState(String fromUri);

    int getProgress(String fromUri);

    /** Told of every state change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
