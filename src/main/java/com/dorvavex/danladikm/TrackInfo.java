package com.dorvavex.danladikm;

/** The stream details that a track info fetch hands on. */
public class TrackInfo extends MediaItem {
}
