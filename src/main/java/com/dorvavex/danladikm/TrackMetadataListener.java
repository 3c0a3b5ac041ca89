/*
 * Callback that receives a track's artist, album and year together.
 */
package com.dorvavex.danladikm;

interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
