/*
 * Forwards a list lookup's result to audio's showTrackInfo for the given item; on error codes -3
 * or -1 it keeps the failing HTML on audio, and other codes are ignored.
 */
package com.mivorio.dev546104.app954432;

final class LookupCallback implements ListLookup.Callback
{
	final Audio515554 audio;
	final AudioItem item;
	LookupCallback(final Audio515554 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final LookupResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String lastHtml, final int error)
	{
		if (error == -3
				|| error == -1) {
			audio.lastBadHtml = lastHtml;
		}
	}
}
