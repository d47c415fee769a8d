package com.lorvedex.musikdjremix;

final class Audio507736TrackInfoCallback implements TrackInfoHandler {

	final AudioItem item;
	final Audio507736 owner;

	Audio507736TrackInfoCallback( final Audio507736 owner, final AudioItem item ){
		this.owner = owner;
		this.item = item;
	}//end constructor


	/**
	 * A null info still opens the track info dialog, with empty artist, album and year; title and description
	 * always come from item.
	 */
	public final void onTrackInfo( final TrackInfo info ){
		owner.removeDialog( Audio507736.DIALOG_GETTING_INFO );
		owner.stopTimeBlink();

		owner.trackInfoTitle = item.title;
		if( info != null ){
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}//end if
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaylistView();
		owner.showingTrackInfo = true;

		owner.startRefreshSpin();
		owner.showDialog( Audio507736.DIALOG_TRACK_INFO );
	}//end method


}//end class
