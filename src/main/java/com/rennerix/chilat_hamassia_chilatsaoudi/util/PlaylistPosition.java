package com.rennerix.chilat_hamassia_chilatsaoudi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the position of the ringtone last played in the app's SharedPreferences, so that it
 * outlives the activity and the process.
 */
public class PlaylistPosition {
    private static final String PREFERENCES = "playlist";
    private static final String KEY_POSITION = "position";
    private final SharedPreferences preferences;

    public PlaylistPosition(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The position last kept, 0 when none was.
     */
    public int getPosition() {
        return preferences.getInt(KEY_POSITION, 0);
    }

    public void setPosition(int position) {
        preferences.edit().putInt(KEY_POSITION, position).apply();
    }
}
