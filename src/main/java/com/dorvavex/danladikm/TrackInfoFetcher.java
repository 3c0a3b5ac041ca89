/*
 * Declares a listener told of fetched track info and of a fetch's result.
 */
package com.dorvavex.danladikm;

interface TrackInfoFetcher {

    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onFetchResult(String html, int lastFetchResult);
    }
}
