package com.zalnodor.ustadyusufmansur;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first.
 * The names are the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
