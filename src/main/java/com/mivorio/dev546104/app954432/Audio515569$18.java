package com.mivorio.dev546104.app954432;

final class Audio515569$18 implements Runnable {
    final Audio515569 f$0;
    final AudioItem f$1;

    Audio515569$18(Audio515569 audio515569, AudioItem audioItem) {
        this.f$0 = audio515569;
        this.f$1 = audioItem;
    }

    /**
     * Same result as a null lookup in Audio515569$17, but access$5500 runs before the fields are
     * set rather than after the ready flag.
     */
    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        Audio515569.access$5300(this.f$0);
        Audio515569.access$5500(this.f$0);
        this.f$0.trackTitle = this.f$1.title;
        this.f$0.trackArtist = "";
        this.f$0.trackAlbum = "";
        this.f$0.trackYear = "";
        this.f$0.trackNotes = "";
        this.f$0.trackFileName = this.f$1.fileName;
        Audio515569.access$5100(this.f$0);
        this.f$0.trackInfoReady = true;
        this.f$0.showDialog(2);
    }
}
