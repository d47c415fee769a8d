/*
 * Closes the progress dialog and opens the track info dialog for item with no fetched metadata,
 * filling title and description from item and setting the remaining track info fields to empty.
 */
package com.lorvedex.musikdjremix;

final class Audio507740TrackInfoRunnable implements Runnable   {

	final Audio507740 owner;
	final AudioItem item;


	Audio507740TrackInfoRunnable( Audio507740 owner, AudioItem item ){
		this.owner = owner;
		this.item  = item;
	}//end constructor


	public final void run(){
		owner.removeDialog( Audio507740.DIALOG_GETTING_INFO );
		owner.stopTimeBlink();
		owner.startRefreshAnimation();
		owner.trackInfoTitle = this.item.title;
		// Set to empty, since owner's fields would otherwise keep the previous track's values.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog( Audio507740.DIALOG_TRACK_INFO );
	}//end run


}//end class
