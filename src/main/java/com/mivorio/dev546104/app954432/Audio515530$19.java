package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515530$19 implements Runnable {
    final Audio515530 owner;

    Audio515530$19(Audio515530 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
