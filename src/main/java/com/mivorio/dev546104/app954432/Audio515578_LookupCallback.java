/*
 * Passes a track lookup's outcome to the owning Audio515578 for its AudioItem: results go to
 * showTrackInfo, and codes -3 or -1 store the error message in lastBadHtml.
 */
package com.mivorio.dev546104.app954432;

final class Audio515578_LookupCallback
  implements ListLookup.Callback
{
  final Audio515578 owner;
  final AudioItem item;

  Audio515578_LookupCallback(Audio515578 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(LookupResult info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    if (code == -3)
      this.owner.lastBadHtml = message;
    if (code == -1)
      this.owner.lastBadHtml = message;
  }
}
