package com.dorvavex.danladikm;

/** What a stream server's status page tells of a live stream. */
public class MediaItem {
    private static final MediaItem NONE = new MediaItem();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The shared marker for "nothing known"; compared by reference. */
    public static MediaItem none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
