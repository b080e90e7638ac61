/*
 * Receives the track-info result, removes dialog 3, clears the request, and fills the owner's
 * track-info fields before refreshing the views and showing dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoLoadedCallback implements TrackInfoListener {
  final Audio515557 owner;
  final AudioItem item;
  TrackInfoLoadedCallback(Audio515557 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }    
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoRequest();

    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with the title and description from the item and
    // artist, album and year blank.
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

    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.resetTrackInfoScroll();
    owner.showDialog(2);
  }
}
