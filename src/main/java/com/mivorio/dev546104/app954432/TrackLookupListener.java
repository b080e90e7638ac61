/*
 * Lookup callback bound to one AudioItem: a result goes with that item to the outer object's
 * showTrackInfo.
 */
package com.mivorio.dev546104.app954432;

final class TrackLookupListener implements ListLookup.Callback {
	
	final Audio515549 outer;
	
	final AudioItem item;

	TrackLookupListener(Audio515549 outerClass, AudioItem audioItem) {
		outer = outerClass;
		item = audioItem;
	}
	
	@Override
	public final void onResult(LookupResult lookupResult) {
		outer.showTrackInfo(item, lookupResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these two codes keep the message; any other error code is dropped with no effect.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
