/*
 * Fills the activity's track-info fields for one item from a tag result that may be null, then
 * opens dialog 2. Title and description always come from the item, and the comment field and
 * scroll are reset on both branches.
 */
package com.mivorio.dev546104.app954432;

final class Audio515569_TrackInfoListener implements TrackInfoListener {
    final Audio515569 activity;
    final AudioItem item;

    Audio515569_TrackInfoListener(Audio515569 audio515569, AudioItem audioItem) {
        this.activity = audio515569;
        this.item = audioItem;
    }

    /**
     * Removes dialog 3, fills the track fields and sets the showing flag before showing dialog 2.
     * Null info leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The task reference is dropped as soon as its result arrives.
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll goes back to 0 so dialog 2 doesn't open where an earlier track left it.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Cleared only after the fields and flag are set; Audio515569_BasicTrackInfoRunnable
        // clears it before setting them.
        this.activity.pendingInfoItem = null;
        this.activity.showDialog(2);
    }
}
