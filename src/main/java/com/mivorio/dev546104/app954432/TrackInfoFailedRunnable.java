/*
 * Removes dialog 3 on audio and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio515554 audio;
	TrackInfoFailedRunnable(final Audio515554 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		final Toast toast = Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
