package com.lorvedex.musikdjremix;

final class Audio507740TrackInfoCallback
implements  TrackInfoHandler
{

	final Audio507740 owner;
	final AudioItem item;


	Audio507740TrackInfoCallback( Audio507740 owner, AudioItem item ){
		this.owner = owner;
		this.item  = item;
	}//end constructor


	/**
	 * A null info still opens the track info dialog, with empty artist, album and year. Title and description
	 * always come from item, and the refresh animation starts before the dialog opens.
	 */
	@Override
	public final void onTrackInfo( final TrackInfo info ){

				///// Post-Loading Processing ////
			owner.removeDialog( Audio507740.DIALOG_GETTING_INFO );
			owner.stopTimeBlink();
			owner.trackInfoTitle = this.item.title;
			if( info != null ){
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum  = "";
				owner.trackInfoYear   = "";
			}//end if
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;

			owner.refreshPlaylistView();
			owner.showingTrackInfo = true;
			owner.startRefreshAnimation();

		owner.showDialog( Audio507740.DIALOG_TRACK_INFO );
	}//end method


}//end class
