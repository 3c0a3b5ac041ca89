/*
 * Reads a packaged asset's title, album, artist and year off the main thread, then hands them to
 * the listener on it; the shared read and report helpers do the extraction and the null handling.
 */
package com.dorvavex.danladikm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The metadata of an asset track, read through its AssetFileDescriptor. */
class TrackAssetTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    TrackAssetTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        String[] info = read(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Offset and length limit the retriever to this asset's slice of the file that
                // holds it.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
        });
        // Closed whether or not read succeeded, since read catches its own failures.
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    protected void onPostExecute(String[] info) {
        report(listener, info);
    }
}
