package com.mivorio.dev546104.app954432;

final class Audio515569$17 implements TrackInfoListener {
    final Audio515569 f$0;
    final AudioItem f$1;

    Audio515569$17(Audio515569 audio515569, AudioItem audioItem) {
        this.f$0 = audio515569;
        this.f$1 = audioItem;
    }

    /**
     * Removes dialog 3, fills the track fields and sets the showing flag before showing dialog 2.
     * Null info leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.f$0.removeDialog(3);
        this.f$0.metadataTask = null;
        this.f$0.trackInfoTitle = this.f$1.title;
        if (trackInfo != null) {
            this.f$0.trackInfoArtist = trackInfo.artist;
            this.f$0.trackInfoAlbum = trackInfo.album;
            this.f$0.trackInfoYear = trackInfo.year;
        } else {
            this.f$0.trackInfoArtist = "";
            this.f$0.trackInfoAlbum = "";
            this.f$0.trackInfoYear = "";
        }
        this.f$0.trackInfoShoutcast = "";
        this.f$0.trackInfoDescription = this.f$1.description;
        this.f$0.trackInfoScrollY = 0;
        this.f$0.showingTrackInfo = true;
        this.f$0.pendingInfoItem = null;
        this.f$0.showDialog(2);
    }
}
