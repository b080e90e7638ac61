package com.mivorio.dev546104.app954432;

import android.content.Context;
import android.preference.PreferenceManager;

/** The playback settings the audio screens read from the app's default preferences. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
