package com.lorvedex.musikdjremix;

final class Audio507720$17
    implements TrackInfoHandler
{
    final Audio507720 audio;
    final AudioItem item;

    Audio507720$17(Audio507720 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and stops the lookup before filling the fields, then shows dialog 2 with
     * them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideTitleBlink();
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
        audio.showDialog(2);
    }
}
