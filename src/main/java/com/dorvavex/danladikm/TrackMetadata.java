package com.dorvavex.danladikm;

/** A track's artist, album and year. */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
