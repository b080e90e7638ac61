/*
 * Removes dialog 3, clears the pending request, and shows dialog 2 with track info built from the
 * item alone.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoFallback implements Runnable {
  final Audio515557 owner;
  final AudioItem item;
  TrackInfoFallback(Audio515557 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  } 
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoRequest();
    owner.resetTrackInfoScroll();

    // Only the title and description come from the item; artist, album, year and the shoutcast
    // field are left blank.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
