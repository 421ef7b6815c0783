/*
 * Checks the ringtone list and playback in MainActivity: the grid and playlist layouts, play and
 * stop from the row buttons, the countdown title, the seek bar, repeat, playlist advance and the
 * position restored on a new start. Time moves only through idle, so each track ends after
 * DURATION ms of looper time. Each test begins from the static state reset by the base class.
 */
package com.rennerix.chilat_hamassia_chilatsaoudi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The list and playback. */
public class PlaybackTest extends MainActivityTestBase {

    private int spanCount() {
        return ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
    }

    private int drawableOf(View view) {
        // Compares a view's background by the resource id its drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheGridOfRingtonesAndHidesTheEmptyBanner() {
        start();
        assertEquals("Ringtones", title());
        // Outside playlist mode the list is a grid of 2 columns.
        assertEquals(2, spanCount());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Bell", ((TextView) item(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Ringtone 2", ((TextView) item(1).findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((ImageView) item(0).findViewById(R.id.ivImage)).getDrawable() != null);
        // Item 2 has no image name, so its image view is left empty.
        assertNull(((ImageView) item(2).findViewById(R.id.ivImage)).getDrawable());
        assertEquals(View.GONE, view(R.id.adsBanner).getVisibility());
        // The first analytics log entry is the main_activity event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("main_activity"));
    }

    @Test
    public void playCountsDownThenTheSameButtonOrTheEndStopsIt() {
        start();
        click(0, R.id.ibPlayer);
        assertEquals("Bell", title());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.contenair_sb).getVisibility());
        // The seek bar spans the full sound length given by the media info in the base class.
        assertEquals(DURATION, ((SeekBar) view(R.id.sbTime)).getMax());
        assertEquals(View.VISIBLE, view(R.id.ibRepeat).getVisibility());
        idle(300);
        // 2500 − 300 leaves 2200 ms, which the title shows as 2s before the ringtone's name.
        assertEquals("(2s) Bell", title());

        click(0, R.id.ibPlayer);
        assertEquals("Ringtones", title());
        assertEquals(View.GONE, view(R.id.contenair_sb).getVisibility());
        // Stopping with the same button releases the player and sets the field to null.
        assertNull(activity.mediaPlayer);

        click(0, R.id.ibPlayer);
        idle(DURATION + 200);
        assertEquals("Ringtones", title());
        assertEquals(View.GONE, view(R.id.contenair_sb).getVisibility());
        // When the sound ends by itself, the player is kept but stops, unlike a stop by the
        // button.
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void anotherItemSwitchesPlaybackAndItsButtonShowsIt() {
        start();
        click(0, R.id.ibPlayer);
        click(3, R.id.ibPlayer);
        assertEquals("Whistle", title());
        assertTrue(activity.mediaPlayer.isPlaying());
        int stop = R.drawable.ic_stop, play = R.drawable.ic_play;
        // The new item shows the stop icon and the previous item shows play again.
        assertEquals(stop, shadowOf(((ImageButton) item(3).findViewById(R.id.ibPlayer)).getDrawable()).getCreatedFromResId());
        assertEquals(play, shadowOf(((ImageButton) item(0).findViewById(R.id.ibPlayer)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void touchingTheSeekBarMovesThePlayer() {
        start();
        click(0, R.id.ibPlayer);
        SeekBar seekBar = view(R.id.sbTime);
        // The progress is set first and then a touch down is sent; the assertion shows that the
        // player seeks to the bar's progress once the bar is touched.
        seekBar.setProgress(1200);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(0);
        assertEquals(1200, activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void repeatTogglesLoopingOnlyWhenSomethingIsLoaded() {
        start();
        view(R.id.ibRepeat).performClick();
        // With nothing loaded, repeat does nothing, so no toast is shown.
        assertNull(ShadowToast.getLatestToast());

        click(0, R.id.ibPlayer);
        view(R.id.ibRepeat).performClick();
        assertTrue(activity.mediaPlayer.isLooping());
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        // With repeat on, the button shows ic_repeat_black_24dp, and with it off,
        // ic_repeat_one_black_24dp.
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(view(R.id.ibRepeat)));

        view(R.id.ibRepeat).performClick();
        assertFalse(activity.mediaPlayer.isLooping());
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(view(R.id.ibRepeat)));
    }

    @Test
    public void playlistPlaysEachNextTrackToTheEndThenReturnsToTheGrid() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_playlist);
        idle(0);
        // Playlist mode lays the list out in a single column.
        assertEquals(1, spanCount());
        click(0, R.id.ibPlayer);
        for (String next : new String[]{"Ringtone 2", "Drum", "Whistle", "Beep"}) {
            // Each track ends after DURATION and the next one starts playing.
            idle(DURATION + 100);
            assertTrue(title().toString().endsWith(next));
            assertTrue(activity.mediaPlayer.isPlaying());
        }
        GridLayoutManager layout = (GridLayoutManager) list().getLayoutManager();
        // The list follows the playing track, so the last item is visible by the end.
        assertEquals(4, layout.findLastVisibleItemPosition());
        idle(DURATION + 100);
        // After the last track, the playlist stops and the title returns to the app's title.
        assertEquals("Ringtones", title());
        assertFalse(activity.mediaPlayer.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.action_playlist);
        assertEquals(2, spanCount());
        shadowOf(activity).clickMenuItem(R.id.action_playlist);
        // A back press in playlist mode leaves the playlist, so no exit dialog appears.
        activity.onBackPressed();
        assertEquals(2, spanCount());
        assertFalse(MainActivity.playlistMode);
    }

    @Test
    public void playlistTurnsOffTheRepeatOfThePlayingTrack() {
        start();
        click(0, R.id.ibPlayer);
        view(R.id.ibRepeat).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_playlist);
        // Entering the playlist turns off looping for the current track and hides the repeat
        // button.
        assertFalse(activity.mediaPlayer.isLooping());
        assertEquals(View.GONE, view(R.id.ibRepeat).getVisibility());
    }

    @Test
    public void aNewStartScrollsToThePositionLastPlayed() {
        // Starts directly in playlist mode, so the list is one column from the first layout.
        MainActivity.playlistMode = true;
        start();
        click(0, R.id.ibPlayer);
        assertEquals(0, ((GridLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        list().scrollToPosition(4);
        idle(0);
        click(4, R.id.ibPlayer);
        // Full teardown; the last played position survives, because PlaylistPosition keeps it in
        // SharedPreferences.
        controller.pause().stop().destroy();

        start();
        GridLayoutManager layout = (GridLayoutManager) list().getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // The new activity scrolls so that position 4, the one last played, is shown.
        assertEquals(4, layout.findLastVisibleItemPosition());
    }
}
