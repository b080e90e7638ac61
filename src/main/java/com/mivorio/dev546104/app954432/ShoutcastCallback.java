package com.mivorio.dev546104.app954432;

/**
 * Handles the result of a ListLookup.
 */
final class ShoutcastCallback implements ListLookup.Callback {
	final AudioItem item;
	final Audio515561 activity;

	ShoutcastCallback(Audio515561 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onResult(LookupResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the URL; other errors leave lastBadUrl unchanged.
		if (error == -3 || error == -1) {
			// Remember the URL that failed.
			activity.lastBadUrl = url;
		}
	}
}
