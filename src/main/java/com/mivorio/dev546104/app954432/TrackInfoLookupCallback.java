/*
 * Lookup callback that passes a result to the owner's showTrackInfoDialog for its item; on error
 * codes -3 or -1 it only stores the error string in lastBadHtml.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoLookupCallback
	extends Object
	implements ListLookup.Callback
	{

	final Audio515567 owner;
    final AudioItem item;

    TrackInfoLookupCallback(Audio515567 paramAudio, AudioItem paramAudioItem)
    {
    super();
    this.owner = paramAudio;
    this.item = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
    // Other error codes are ignored, and no dialog is changed on any error.
    if ((paramInt == -3) || (paramInt == -1))
      {
      this.owner.lastBadHtml = paramString;
      return;
      }
    }
    
	@Override
	public final void onResult(LookupResult paramLookupResult)
	{
		this.owner.showTrackInfoDialog(this.item, paramLookupResult);
	}
  
}
