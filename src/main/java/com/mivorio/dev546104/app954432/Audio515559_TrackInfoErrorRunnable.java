/*
 * Failure path: closes dialog 3 and shows a long toast; the track-info fields and dialog 2 stay
 * untouched.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515559_TrackInfoErrorRunnable implements Runnable {
	final Audio515559 activity;

	Audio515559_TrackInfoErrorRunnable(Audio515559 audio515559) {
		activity = audio515559;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
