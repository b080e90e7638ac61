/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  extends Object
  implements Runnable
{

	final Audio515567 owner;

	TrackInfoErrorRunnable(Audio515567 paramAudio)
	{
		super();
		this.owner = paramAudio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
  
}
