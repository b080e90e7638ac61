/*
 * Listener that closes dialog 3, fills the owner's track-info fields from the item and the
 * received TrackInfo, refreshes the view, and shows dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoLookupListener
	extends Object
	implements TrackInfoListener
    {

	final Audio515567 owner;
    final AudioItem item;

    TrackInfoLookupListener(Audio515567 paramAudio, AudioItem paramAudioItem)
    {
    super();
    this.owner = paramAudio;
    this.item = paramAudioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
    this.owner.removeDialog(3);
    Audio515567.resetTrackInfo(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and genre set to empty strings;
    // the title and description always come from the item.
    if (paramTrackInfo != null)
      {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoGenre = paramTrackInfo.genre;
      }
    else
      {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audio515567.updateTrackInfoView(this.owner);
    this.owner.trackInfoReady = true;
    // Here prepareTrackInfoDialog runs after the fields are filled and the view is updated,
    // whereas the fallback runnable calls it before filling them.
    Audio515567.prepareTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
    }

}
