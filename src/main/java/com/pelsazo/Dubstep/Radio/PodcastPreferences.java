/*
 * Returns PlayerType.STREAM for every context, so the screens always stream.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;

/**
 * Player settings of the screens.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
