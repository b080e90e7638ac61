/*
 * Forwards a lookup result for one audio item to the activity's track-info display; on error code
 * -3 or -1 it records only the failing URL.
 */
package com.mivorio.dev546104.app954432;

final class Audio515559_LookupCallback implements ListLookup.Callback {
	final Audio515559 activity;

	final AudioItem item;

	Audio515559_LookupCallback(Audio515559 audio515559, AudioItem audioitem) {
		activity = audio515559;
		item = audioitem;
	}

	@Override
	public final void onResult(LookupResult lookupresult) {
		activity.showTrackInfo(item, lookupresult);
	}

	@Override
	public final void onError(String url, int result) {
		if (result == -3 || result == -1) {
			activity.lastBadUrl = url;
			return;
		}
	}
}
