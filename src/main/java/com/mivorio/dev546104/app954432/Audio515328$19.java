package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515328$19
    implements Runnable
{

    final Audio515328 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, com.mivorio.dev546104.app954432.R.string.unable_to_get_track_info, 1).show();
    }

    Audio515328$19(Audio515328 audio515328)
    {
        super();
        audio = audio515328;
    }
}
