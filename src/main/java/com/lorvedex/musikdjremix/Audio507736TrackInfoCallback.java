package com.lorvedex.musikdjremix;

final class Audio507736TrackInfoCallback implements TrackInfoHandler {

	final AudioItem item;
	final Audio507736 o;

	Audio507736TrackInfoCallback( final Audio507736 owner, final AudioItem item ){
		this.o = owner;
		this.item = item;
	}//end constructor


	/**
	 * A null info still opens dialog 2, with empty artist, album and year; title and description
	 * always come from item.
	 */
	public final void onTrackInfo( final TrackInfo info ){
		o.removeDialog( 3 );
		o.resetTitleBlink();

		o.trackInfoTitle = item.title;
		if( info != null ){
			o.trackInfoArtist = info.artist;
			o.trackInfoAlbum = info.album;
			o.trackInfoYear = info.year;
		} else {
			o.trackInfoArtist = "";
			o.trackInfoAlbum = "";
			o.trackInfoYear = "";
		}//end if
		o.trackInfoShoutcast = "";
		o.trackInfoDescription = item.description;
		o.updatePlaylistView();
		o.showingTrackInfo = true;

		o.startRefreshSpin();
		o.showDialog( 2 );
	}//end method


}//end class
