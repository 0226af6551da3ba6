package com.pelbenix.util.util;

import android.content.Context;
import android.media.MediaPlayer;

public class Sound {
    /**
     * Plays the raw resource once and releases the player when done. Does nothing when the
     * resource cannot be played.
     */
    public static void play(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
