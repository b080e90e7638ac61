package com.mivorio.dev546104.app954432;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio515557 owner;
  final AudioItem item;
  TrackInfoLoadedCallback(Audio515557 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }    
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 and any open alert are closed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.dismissLastAlert();

    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.EnchufarInfoPista();
    owner.showingTrackInfo = true;
    owner.IeltHideSpeech();
    owner.showDialog(2);
  }
}
