/*
 * Runnable that removes dialog 3 and shows a long toast from a string resource instead of any
 * track-info dialog.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio515549 outer;
	
	TrackInfoErrorTask(Audio515549 outerClass) {
		outer = outerClass;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
