/*
 * Removes dialog 3 on the owning Audio457527 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dorvavex.danladikm;

import android.widget.Toast;

final class Audio457527_TrackInfoError implements Runnable {
	final Audio457527 outer;
	
	Audio457527_TrackInfoError(Audio457527 audio) {
		outer = audio;
	}
	
    @Override
    public final void run() {
    	
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	
    }
}
