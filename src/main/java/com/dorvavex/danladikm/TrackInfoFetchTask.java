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
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return extract(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        report(listener, info);
    }
}
