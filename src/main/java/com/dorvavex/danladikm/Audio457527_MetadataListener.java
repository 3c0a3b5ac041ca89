/*
 * Receives the metadata lookup result for one AudioItem and fills the owning Audio457527's info
 * fields, then updates the fields and view and shows dialog 2 after removing dialog 3. Title and
 * description always come from the item itself.
 */
package com.dorvavex.danladikm;

final class Audio457527_MetadataListener implements TrackMetadataListener {
	final Audio457527 outer;
    final AudioItem item;
	
	Audio457527_MetadataListener(Audio457527 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	
    	outer.removeDialog(3);
    	outer.clearTrackInfoProgress();
    	
    	outer.infoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year left blank.
		if (null != metadata) {
			outer.infoArtist = metadata.artist;
			outer.infoAlbum = metadata.album;
			outer.infoYear = metadata.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
    	// This path never has a Shoutcast value, so it is always blanked.
    	outer.infoShoutcast = "";
    	outer.infoDescription = item.description;
    	
    	outer.updateInfoFields();
    	outer.showingTrackInfo = true;
    	outer.refreshTrackInfoView();
		outer.showDialog(2);
        
    }
}
