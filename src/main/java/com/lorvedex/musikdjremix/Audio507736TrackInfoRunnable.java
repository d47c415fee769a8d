/*
 * Opens the track info dialog for item without fetched metadata: it closes the progress dialog,
 * takes title and description from item and clears the other track info fields before showing it.
 */
package com.lorvedex.musikdjremix;

final class Audio507736TrackInfoRunnable implements Runnable   {

	final Audio507736 owner;
	final AudioItem item;

	Audio507736TrackInfoRunnable( final Audio507736 owner, final AudioItem item ){
		this.owner = owner;
		this.item = item;
	}//end constructor


	public final void run(){
		owner.removeDialog( Audio507736.DIALOG_GETTING_INFO );
		owner.stopTimeBlink();
		owner.startRefreshSpin();
		owner.trackInfoTitle = item.title;
		// Cleared so that values left from an earlier track are not kept in owner.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog( Audio507736.DIALOG_TRACK_INFO );
	}//end run


}//end class
