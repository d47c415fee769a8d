/*
 * Fallback for Audio507720 when no tag data can be read. It closes the progress dialog, stops the
 * time blink, shows the refresh action, and opens the track info dialog filled only from the
 * AudioItem.
 */
package com.lorvedex.musikdjremix;

final class Audio507720TrackInfoRunnable
    implements Runnable
{
    final Audio507720 audio;
    final AudioItem item;

    Audio507720TrackInfoRunnable(Audio507720 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's title and description. The artist, album, year and
     * shoutcast fields are blanked.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(Audio507720.PROGRESS_DIALOG_ID);
        audio.stopTimeBlink();
        audio.showRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        // showingTrackInfo is set immediately before the dialog is requested, after all the fields
        // are filled.
        audio.showDialog(Audio507720.TRACK_INFO_DIALOG_ID);
    }
}
