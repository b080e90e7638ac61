package com.mivorio.dev546104.app954432;

final class Audio515569_BasicTrackInfoRunnable implements Runnable {
    final Audio515569 activity;
    final AudioItem item;

    Audio515569_BasicTrackInfoRunnable(Audio515569 audio515569, AudioItem audioItem) {
        this.activity = audio515569;
        this.item = audioItem;
    }

    /**
     * Same result as a null lookup in Audio515569_TrackInfoListener, but the pending item is cleared before the
     * fields are set rather than after the flag.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
