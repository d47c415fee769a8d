/*
 * Receives the tag lookup result for one AudioItem, writes it into the owning Audio507720's track
 * info fields, and then opens the track info dialog. The item supplies the title and description,
 * and the TrackInfo supplies artist, album and year.
 */
package com.lorvedex.musikdjremix;

final class Audio507720TrackInfoCallback
    implements TrackInfoHandler
{
    final Audio507720 audio;
    final AudioItem item;

    Audio507720TrackInfoCallback(Audio507720 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes the progress dialog and stops the lookup before filling the fields, then shows the track info dialog with
     * them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio507720.PROGRESS_DIALOG_ID);
        audio.stopTimeBlink();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showRefreshAction();
        // Called last, after every field and the showingTrackInfo flag are already in place.
        audio.showDialog(Audio507720.TRACK_INFO_DIALOG_ID);
    }
}
