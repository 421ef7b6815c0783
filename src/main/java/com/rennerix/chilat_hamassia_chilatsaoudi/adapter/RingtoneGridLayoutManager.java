package com.rennerix.chilat_hamassia_chilatsaoudi.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import com.rennerix.chilat_hamassia_chilatsaoudi.model.Ringtone;

import java.util.List;

/**
 * Lays the ringtones out in spanCount columns: 2 for the grid, 1 for the playlist.
 */
public class RingtoneGridLayoutManager extends GridLayoutManager {
    public RingtoneGridLayoutManager(Context context, int spanCount, List<Ringtone> ringtones) {
        super(context, spanCount);
    }
}
