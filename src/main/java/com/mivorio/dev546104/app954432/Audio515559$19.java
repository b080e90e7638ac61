package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515559$19 implements Runnable {
	final Audio515559 activity;

	Audio515559$19(Audio515559 audio515559) {
		activity = audio515559;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Removes dialog 3 first; a duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
