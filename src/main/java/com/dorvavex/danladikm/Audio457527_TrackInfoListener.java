/*
 * Connects a TrackInfoFetcher to the owning Audio457527 for one AudioItem. A fetched TrackInfo
 * goes to showTrackInfo together with that item. A fetch result only stores the returned HTML in
 * lastBadHtml, and only for the two codes checked below.
 */
package com.dorvavex.danladikm;

final class Audio457527_TrackInfoListener implements TrackInfoFetcher.Listener {
	final Audio457527 outer;
    final AudioItem item;
	
	Audio457527_TrackInfoListener(Audio457527 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo mediaItem) {
    
    	outer.showTrackInfo(item, mediaItem);
    	
    }
    
    @Override
    public final void onFetchResult(String html, int lastFetchResult) {
    	// The page is only kept for the result codes -3 and -1
    	if (lastFetchResult == -3 || lastFetchResult == -1) {
    	    outer.lastBadHtml = html;
    	}
    }
}
