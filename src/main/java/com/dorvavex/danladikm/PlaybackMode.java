/*
 * The playback modes a preference can name; STREAM is the only one.
 */
package com.dorvavex.danladikm;

enum PlaybackMode {
    STREAM
}
