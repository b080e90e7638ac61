/*
 * Failure path: dismisses dialog 3 and shows the unable_to_get_track_info text as a long toast;
 * track-info fields stay as they were.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515541_TrackInfoErrorRunnable implements Runnable {
    final Audio515541 owner;

    Audio515541_TrackInfoErrorRunnable(Audio515541 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
