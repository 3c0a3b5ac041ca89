package com.dorvavex.danladikm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what is known of a track in the background. A task that was cancelled reports
 * nothing; one that failed reports what it has, so that the info still shows.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfoFetched(String title, String album, String artist, String year);
    }

    /** Gives a retriever its data source. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** Title, album, artist and year of a track; null when they can't be read. */
    static String[] read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Hands the four fields to the listener; a failed fetch hands on empty ones. */
    static void report(Listener listener, String[] info) {
        if (info == null) {
            info = new String[4];
        }
        listener.onTrackInfoFetched(info[0], info[1], info[2], info[3]);
    }
}
