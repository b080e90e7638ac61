/*
 * Forwards a lookup result to the owner's track-info display, and on error codes -3 or -1 keeps
 * the returned HTML on the owner.
 */
package com.mivorio.dev546104.app954432;

final class ShoutcastLookupCallback implements ListLookup.Callback {
  final Audio515557 owner;
  final AudioItem item;
  
  ShoutcastLookupCallback(Audio515557 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(LookupResult shoutcastInfo) {
    owner.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int statusCode) {
    // Any other error code is ignored.
    if (statusCode == -3
        || statusCode == -1) {
      owner.lastBadHtml = html;
    }
  }
}
