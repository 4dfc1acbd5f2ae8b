package com.zalnodor.ustadyusufmansur;

import java.util.ArrayList;
import java.util.List;

/**
 * What a {@link PlaylistRequest} read from a URL: the tracks that a .pls, .m3u or RSS document
 * lists (or the URL itself when it is a media file), and for a feed its channel's details.
 */
public class PlaylistResult {
    public final String url;
    public final List<AudioItem> items = new ArrayList<>();
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String language;

    PlaylistResult(String url) {
        this.url = url;
    }
}
