/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app954432;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    private final Audio515564 owner;

    UnableToGetInfoRunnable(Audio515564 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
