/*
 * Failure path: dismisses dialog 3 and shows a long toast; dialog 2 and the track-info fields are
 * left as they were.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class Audio515578_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio515578 owner;

  Audio515578_TrackInfoErrorRunnable(Audio515578 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
