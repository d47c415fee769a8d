package com.lorvedex.musikdjremix;

final class Audio507740TrackInfoListener
implements  MetadataFetchTask.Listener
{

	final Audio507740 owner;
	final AudioItem item;


	Audio507740TrackInfoListener( Audio507740 owner, AudioItem item ){
		this.owner = owner;
		this.item = item;
	}//end constructor


	@Override
	public final void onStreamStats( StreamStats stats ){
		owner.loadTrackInfo( item, stats );
	}


	@Override
	public final void onError( String response, int code ){
		// Codes -3 and -1 keep the stream url in lastBadStatusUrl; the fall-through into default adds
		// nothing.
		switch( code ){
			case -3: case -1:
				owner.lastBadStatusUrl = response;
			default:
		}//end switch
	}//end method


}//end class
