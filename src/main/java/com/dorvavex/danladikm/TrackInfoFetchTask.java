/*
 * Reads a remote track's metadata in the background from the first address given and reports it on
 * the main thread, with four nulls when it can't be read.
 */
package com.dorvavex.danladikm;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The metadata of a remote track, read from its address. */
class TrackInfoFetchTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    TrackInfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(final String... uris) {
        return read(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // An empty header map, so no extra request headers are sent.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] info) {
        report(listener, info);
    }
}
