/*
 * Failure path for a track-info request: closes dialog 3 and shows a long toast, leaving dialog 2
 * and the fields untouched.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515328_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio515328 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio515328_TrackInfoErrorRunnable(Audio515328 audio515328)
    {
        super();
        audio = audio515328;
    }
}
