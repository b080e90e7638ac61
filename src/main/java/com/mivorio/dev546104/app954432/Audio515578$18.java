package com.mivorio.dev546104.app954432;

final class Audio515578$18
  implements Runnable
{
  final Audio515578 owner;
  final AudioItem item;

  Audio515578$18(Audio515578 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio515578.access$5300(this.owner);
    Audio515578.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    Audio515578.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
