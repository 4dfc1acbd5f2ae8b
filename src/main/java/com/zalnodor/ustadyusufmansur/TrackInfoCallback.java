package com.zalnodor.ustadyusufmansur;

/**
 * Receives a track's info on the UI thread; null when it could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
