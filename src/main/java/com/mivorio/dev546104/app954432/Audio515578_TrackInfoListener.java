/*
 * When a track-info request finishes for one AudioItem, fills the owner's trackInfo fields,
 * refreshes its views, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class Audio515578_TrackInfoListener
  implements TrackInfoListener
{
  final Audio515578 owner;
  final AudioItem item;

  Audio515578_TrackInfoListener(Audio515578 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoRequest();
    this.owner.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year; the title and description always come from
    // the item, and the shoutcast field is cleared in both cases.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoScroll();
    this.owner.showDialog(2);
  }
}
