/*
 * Shows dialog 2 for one item with no tag data: title and description from the item, every other
 * field blank.
 */
package com.mivorio.dev546104.app954432;

final class Audio515578_BasicTrackInfoRunnable
  implements Runnable
{
  final Audio515578 owner;
  final AudioItem item;

  Audio515578_BasicTrackInfoRunnable(Audio515578 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoRequest();
    // The scroll is reset before the fields here, while Audio515578_TrackInfoListener resets it
    // after setting the flag.
    this.owner.resetTrackInfoScroll();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Views are refreshed only after every field holds its new value.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
