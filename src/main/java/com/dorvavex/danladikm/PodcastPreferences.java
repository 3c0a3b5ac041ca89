/*
 * Reads the stored playback mode, or STREAM when none is saved.
 */
package com.dorvavex.danladikm;

import android.content.Context;

/** The player preferences that the user may set. */
final class PodcastPreferences {

    static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("com.dorvavex.danladikm.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        // A stored name that matches no PlaybackMode makes valueOf throw.
        return PlaybackMode.valueOf(mode);
    }
}
