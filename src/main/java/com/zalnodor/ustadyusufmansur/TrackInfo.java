package com.zalnodor.ustadyusufmansur;

/**
 * The artist, album and year that a track's file names; each is empty when it names none.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = (artist != null ? artist : "");
        this.album = (album != null ? album : "");
        this.year = (year != null ? year : "");
    }
}
