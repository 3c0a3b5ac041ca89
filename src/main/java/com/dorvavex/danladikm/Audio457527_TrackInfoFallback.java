/*
 * Shows dialog 2 filled only from the AudioItem. It removes dialog 3, clears the progress and
 * refreshes the view, then takes title and description from the item and blanks artist, album,
 * year and Shoutcast.
 */
package com.dorvavex.danladikm;

final class Audio457527_TrackInfoFallback implements Runnable {
	final Audio457527 outer;
    final AudioItem item;
	
	Audio457527_TrackInfoFallback(Audio457527 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	
    	outer.removeDialog(3);
    	outer.clearTrackInfoProgress();
    	outer.refreshTrackInfoView();

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
    	        	
		outer.updateInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	
    }
}
