package com.zalnodor.ustadyusufmansur;

/**
 * What a track or live stream reports about itself: the song title, and for a live stream the
 * server's status (non-zero when on the air), listener counts and bitrate.
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public StreamMetadata(String songTitle)
    {
        this.songTitle = (songTitle != null ? songTitle : "");
    }

    /**
     * The one instance that stands for "nothing known"; callers compare with it by identity.
     */
    public static StreamMetadata empty()
    {
        return (EMPTY);
    }

    /**
     * Never null; empty when unknown.
     */
    public String getSongTitle()
    {
        return (songTitle);
    }
}
