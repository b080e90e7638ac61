package com.mivorio.dev546104.app954432;

final class Audio515578$17
  implements TrackInfoListener
{
  final Audio515578 owner;
  final AudioItem item;

  Audio515578$17(Audio515578 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Track fields are set before showDialog is called.
    this.owner.removeDialog(3);
    Audio515578.access$5300(this.owner);
    this.owner.trackTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track never remain.
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    // Cleared in both cases.
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    Audio515578.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio515578.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
