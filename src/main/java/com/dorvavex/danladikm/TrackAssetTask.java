package com.dorvavex.danladikm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The metadata of an asset track, read through its AssetFileDescriptor. */
class TrackAssetTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    TrackAssetTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return extract(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
