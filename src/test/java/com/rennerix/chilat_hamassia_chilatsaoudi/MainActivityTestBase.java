/*
 * Supplies what MainActivity's tests share: a reset of its static state before each test, a fixed
 * media duration, and helpers to build the activity, advance the main looper and click list rows.
 * The @Before here runs before any subclass @Before. start() must come before any helper that
 * reads activity or controller, because both are null until then.
 */
package com.rennerix.chilat_hamassia_chilatsaoudi;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * What the tests of MainActivity share: a fresh process's static state, a host whose
 * MediaPlayer plays any sound for DURATION ms, and the clicks a user makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainActivityTestBase {
    static final int DURATION = 2500;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        // These static fields outlive an activity, so they are reset to make each test begin like
        // a new process.
        MainActivity.playlistMode = false;
        MainActivity.storagePermissionGranted = false;
        // currentRingtone is private, so it is cleared through reflection.
        Field current = MainActivity.class.getDeclaredField("currentRingtone");
        current.setAccessible(true);
        current.set(null, null);
        // Every data source reports DURATION ms, so a sound ends after that much idled looper
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    MainActivity start() {
        // setup() runs create, start and resume; idle(0) then runs the work they posted, such as
        // layout.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        return activity;
    }

    static void idle(long millis) {
        // Moves the main looper clock forward by millis and runs every task that falls due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.rvRingtones);
    }

    View item(int position) {
        // Off-screen positions have no holder and return null here, so callers scroll first.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int position, int button) {
        item(position).findViewById(button).performClick();
        idle(0);
    }

    CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }
}
