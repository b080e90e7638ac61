/*
 * Closes dialog 3 on Audio515556 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Audio515556 outer;
    
    TrackInfoFailedRunnable(Audio515556 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
