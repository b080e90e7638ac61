/*
 * Failure path: dismisses dialog 3 and shows a long toast, without touching dialog 2 or any
 * track-info field.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515530_TrackInfoErrorRunnable implements Runnable {
    final Audio515530 owner;

    Audio515530_TrackInfoErrorRunnable(Audio515530 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
