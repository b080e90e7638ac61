package com.mivorio.dev546104.app954432;

final class Audio515569$17 implements TrackInfoListener {
    final Audio515569 f$0;
    final AudioItem f$1;

    Audio515569$17(Audio515569 audio515569, AudioItem audioItem) {
        this.f$0 = audio515569;
        this.f$1 = audioItem;
    }

    /**
     * Removes dialog 3, fills the track fields and sets the ready flag before showing dialog 2.
     * Null info leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.f$0.removeDialog(3);
        Audio515569.access$5300(this.f$0);
        this.f$0.trackTitle = this.f$1.title;
        if (trackInfo != null) {
            this.f$0.trackArtist = trackInfo.artist;
            this.f$0.trackAlbum = trackInfo.album;
            this.f$0.trackYear = trackInfo.year;
        } else {
            this.f$0.trackArtist = "";
            this.f$0.trackAlbum = "";
            this.f$0.trackYear = "";
        }
        this.f$0.trackNotes = "";
        this.f$0.trackFileName = this.f$1.fileName;
        Audio515569.access$5100(this.f$0);
        this.f$0.trackInfoReady = true;
        Audio515569.access$5500(this.f$0);
        this.f$0.showDialog(2);
    }
}
