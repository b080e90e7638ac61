package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515569$19 implements Runnable {
    final Audio515569 activity;

    Audio515569$19(Audio515569 audio515569) {
        this.activity = audio515569;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
