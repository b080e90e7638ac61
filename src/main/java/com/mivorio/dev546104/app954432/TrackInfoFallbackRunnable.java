/*
 * Runnable that closes dialog 3 and then shows dialog 2 with track info taken only from the
 * AudioItem's title and description, leaving artist, album, genre and comment empty.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoFallbackRunnable
    extends Object
    implements Runnable
    {

	final Audio515567 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio515567 paramAudio, AudioItem paramAudioItem)
    {
    super();
    this.owner = paramAudio;
    this.item = paramAudioItem;
    }

    @Override
	public final void run()
    {
    this.owner.removeDialog(3);
    Audio515567.resetTrackInfo(this.owner);
    Audio515567.prepareTrackInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audio515567.updateTrackInfoView(this.owner);
    // Marked ready only after the view has been updated, just before dialog 2 is shown.
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
    }

}
