package com.lorvedex.musikdjremix;

/**
 * Passes metadata results for one item on to its owner.
 */
final class Audio507736TrackInfoListener implements MetadataFetchTask.Listener   {

	final AudioItem item;
	final Audio507736 owner;

	Audio507736TrackInfoListener( final Audio507736 owner, final AudioItem item ){
		this.owner = owner;
		this.item = item;
	}//end constructor


	public final void onStreamStats( StreamStats stats ){
		Audio507736.showTrackInfoFrom( owner, item, stats );
	}//end method


	/**
	 * Only codes -3 and -1 keep the stream url in lastBadStatusUrl; every other code is ignored.
	 */
	public final void onError( String response, final int code ){
		switch ( code ) {
			case -3:
			case -1:
				owner.lastBadStatusUrl = response;
				break;
		}//end switch
	}//end method


}//end class
