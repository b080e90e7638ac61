/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class TrackInfoFailed implements Runnable {
  final Audio515557 owner;
  TrackInfoFailed(Audio515557 owner) {
    this.owner = owner;
  } 
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
