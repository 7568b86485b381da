/*
 * Robolectric tests of the sleep-sounds page: play, next track, the volume and time bars, stop,
 * the sleep timer ending playback, and the time bar snapping to four durations. Before each test,
 * @Before resets EventBus, gives every media source a length of three hours, stores a volume of
 * 0.3, skips the protocol and opens the page from the drawer. The current player is read from
 * MainActivity's private mPlayer field, which is null once playback stops. drag sends down, move
 * and up events at x positions computed from the bar's padding and max.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;

import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Job 7: the sleep sounds page, opened from the drawer, with the media player shadow as the codec.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openSleepPage() {
        // Activities other tests left on the process-wide bus must not answer this test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Sounds longer than the test's span: each loop of a looping player doubles the shadow's
        // pending playback events.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3 * 60 * 60_000, 0));
        SPUtils.put(app, "showprotocol", false);
        SPUtils.put(app, "cur_volume", 0.3f);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llSleep).performClick();
        idle();
    }

    @Test
    public void playNextVolumeDurationAndStop() {
        Button play = main.findViewById(R.id.btnPlay);
        // Before anything plays, the button shows the first track's title.
        assertEquals("惊雷滚滚", play.getText().toString());
        play.performClick();
        idle();
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(R.raw.rolling_thunder, shadowOf(player).getSourceResId());
        // The stored cur_volume of 0.3 is applied to the new player.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 1e-6f);
        assertPlayArea(R.drawable.btn_stop);

        main.findViewById(R.id.btnNext).performClick();
        idle();
        player = player();
        assertTrue(player.isPlaying());
        assertEquals(R.raw.birds_forrest, shadowOf(player).getSourceResId());
        assertEquals("林中鸟鸣", play.getText().toString());

        // Progress 7 gives volume 0.7, which is applied to the playing player and stored in
        // cur_volume.
        drag(R.id.volumeBar, 7);
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 1e-6f);
        assertEquals(0.7f, (float) SPUtils.get(app, "cur_volume", 0.3f), 1e-6f);

        // Tapping play while playing stops it.
        play.performClick();
        idle();
        // Stopping sets mPlayer to null and releases the player, leaving its shadow in state END.
        assertNull(player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertPlayArea(R.drawable.btn_play);

        drag(R.id.timeBar, 10);
        // Time bar progress 10 stores 60 minutes.
        assertEquals(60, SPUtils.get(app, "cur_duration", 30));
        play.performClick();
        idle();
        player = player();
        // The new player takes the 0.7 stored by the earlier drag.
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 1e-6f);
        // The timer ends playback at exactly 60 minutes: the player is still playing after 59 and
        // is stopped and released after one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertPlayArea(R.drawable.btn_play);
    }

    @Test
    public void timeBarSnapsToTheFourDurations() {
        SeekBar time = main.findViewById(R.id.timeBar);
        // progress set, progress shown, duration in minutes
        int[][] cases = {{5, 10, 60}, {4, 0, 30}, {14, 10, 60}, {15, 20, 90}, {25, 30, 120}, {24, 20, 90}};
        for (int[] c : cases) {
            time.setProgress(c[0]);
            assertEquals("progress " + c[0], c[1], time.getProgress());
            assertEquals("progress " + c[0], c[2], app.getDuration());
        }
        // Coming back to the page shows the duration kept.
        main.findViewById(R.id.llHome).performClick();
        main.findViewById(R.id.llSleep).performClick();
        idle();
        // The last case left progress 20, and the reopened page shows it again.
        assertEquals(20, ((SeekBar) main.findViewById(R.id.timeBar)).getProgress());
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(main, "mPlayer");
    }

    private void assertPlayArea(int drawable) {
        // The play area's background is a drawable: btn_stop while playing, btn_play when stopped.
        assertEquals(drawable, shadowOf(main.findViewById(R.id.linearLayoutPlay).getBackground()).getCreatedFromResId());
    }

    /** A finger drag along the bar from its thumb to the given progress. */
    private void drag(int barId, int progress) {
        SeekBar bar = main.findViewById(barId);
        // Events go along the bar's vertical middle, 50 ms apart, starting at the thumb's current
        // position.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(bar, bar.getProgress()), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x(bar, progress), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x(bar, progress), y, 0));
        idle();
        assertEquals(progress, bar.getProgress());
    }

    private static float x(SeekBar bar, int progress) {
        // For example, width 500, padding 20 on each side, max 30 and progress 10 give 20 + 460 *
        // 10 / 30, about 173.3.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getPaddingLeft() + track * progress / (float) bar.getMax();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
