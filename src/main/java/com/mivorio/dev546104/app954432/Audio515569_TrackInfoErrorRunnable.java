/*
 * Failure path for a track-info request: dismisses dialog 3 and shows a long toast instead of
 * opening dialog 2.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515569_TrackInfoErrorRunnable implements Runnable {
    final Audio515569 activity;

    Audio515569_TrackInfoErrorRunnable(Audio515569 audio515569) {
        this.activity = audio515569;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
