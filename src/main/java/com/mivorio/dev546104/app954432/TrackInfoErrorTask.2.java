package com.mivorio.dev546104.app954432;

import android.widget.Toast;

/**
 * Task that notifies the user an error has occurred.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio515561 activity;

	TrackInfoErrorTask(Audio515561 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, and no track info dialog follows.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
