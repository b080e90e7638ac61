package com.mivorio.dev546104.app954432;

final class Audio515569$18 implements Runnable {
    final Audio515569 f$0;
    final AudioItem f$1;

    Audio515569$18(Audio515569 audio515569, AudioItem audioItem) {
        this.f$0 = audio515569;
        this.f$1 = audioItem;
    }

    /**
     * Same result as a null lookup in Audio515569$17, but the pending item is cleared before the
     * fields are set rather than after the flag.
     */
    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        this.f$0.metadataTask = null;
        this.f$0.pendingInfoItem = null;
        this.f$0.trackInfoTitle = this.f$1.title;
        this.f$0.trackInfoArtist = "";
        this.f$0.trackInfoAlbum = "";
        this.f$0.trackInfoYear = "";
        this.f$0.trackInfoShoutcast = "";
        this.f$0.trackInfoDescription = this.f$1.description;
        this.f$0.trackInfoScrollY = 0;
        this.f$0.showingTrackInfo = true;
        this.f$0.showDialog(2);
    }
}
