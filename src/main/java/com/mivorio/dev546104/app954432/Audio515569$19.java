package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515569$19 implements Runnable {
    final Audio515569 f$0;

    Audio515569$19(Audio515569 audio515569) {
        this.f$0 = audio515569;
    }

    @Override
    public final void run() {
        this.f$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.f$0, R.string.unable_to_get_track_info, 1).show();
    }
}
