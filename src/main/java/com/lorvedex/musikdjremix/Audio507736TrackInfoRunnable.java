package com.lorvedex.musikdjremix;

final class Audio507736TrackInfoRunnable implements Runnable   {

	final Audio507736 o;
	final AudioItem item;

	Audio507736TrackInfoRunnable( final Audio507736 owner, final AudioItem item ){
		this.o = owner;
		this.item = item;
	}//end constructor


	/**
	 * Gives the same result as the callback with a null info: empty artist, album and year, with
	 * title and description from item.
	 */
	public final void run(){
		o.removeDialog( 3 );
		o.resetTitleBlink();
		o.startRefreshSpin();
		o.trackInfoTitle = item.title;
		o.trackInfoArtist = "";
		o.trackInfoAlbum = "";
		o.trackInfoYear = "";
		o.trackInfoShoutcast = "";
		o.trackInfoDescription = item.description;
		o.updatePlaylistView();
		o.showingTrackInfo = true;
		o.showDialog( 2 );
	}//end run


}//end class
