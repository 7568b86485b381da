/*
 * Resolves the manifest's launcher activity and builds it. It starts the splash playback through
 * the fake surface callbacks and advances the clock past the video's length. The test then checks
 * that MainActivity is started, the splash finishes and the login flag is saved. Finally it builds
 * MainActivity from the captured intent and checks which page it shows first.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;


import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Job 1, and the README's start command: the launcher activity that the manifest names plays the
 * splash video and, when it ends, opens MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherPlaysSplashThenOpensMain() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The query returns the activity declared with MAIN and LAUNCHER for this package; the
        // first match is the one used.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        // The codec is the host's: a two-second video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The class is loaded from the resolved name, so the test follows whatever the manifest
        // declares.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        SurfaceView surface = splash.findViewById(R.id.sv_splash);
        // Robolectric creates no real surface, so surfaceCreated is called by hand on every
        // registered callback to start playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // This reads the private field named "player" by reflection; renaming that field breaks
        // the test.
        MediaPlayer player = ReflectionHelpers.getField(splash, "player");
        assertTrue(player.isPlaying());
        System.out.println("Started " + launch.getComponent().getShortClassName() + ": playing the splash video");

        // Three seconds passes the 2000 ms length set above, so the completion callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash stores isLogin as true; reading it with a Boolean default returns the stored
        // Boolean.
        assertEquals(true, SPUtils.get(app, "isLogin", false));

        // MainActivity is built from the intent the splash started, as Android would launch it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String title = ((TextView) main.findViewById(R.id.tvLabel)).getText().toString();
        // The first page shown is expected to carry the remote title.
        assertEquals(main.getString(R.string.remote), title);
        System.out.println("The video ended: " + next.getComponent().getShortClassName() + " shows the page '" + title + "'");
    }
}
