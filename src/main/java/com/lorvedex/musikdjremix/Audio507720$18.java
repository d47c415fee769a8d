package com.lorvedex.musikdjremix;

final class Audio507720$18
    implements Runnable
{
    final Audio507720 audio;
    final AudioItem item;

    Audio507720$18(Audio507720 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The artist, album, year and
     * shoutcast fields are blanked.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideTitleBlink();
        audio.showRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
