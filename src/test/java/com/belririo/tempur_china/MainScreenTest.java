/*
 * Robolectric tests of MainActivity on first start: the privacy-protocol dialog, the drawer pages
 * with Back and the toolbar arrow, and the null and empty guard in checkReturnValue. The
 * EndingProcess shadow replaces Process.killProcess, so declining the protocol records the kill
 * and then unwinds the task that called it with ProcessEnded. Each test first clears EventBus's
 * default instance. Helpers find the protocol dialogs by title and the toolbar's ImageButton.
 * After each click the main looper is drained, so posted work such as dialog results and fragment
 * transactions has run before anything is asserted.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.fragment.AlarmFragment;
import com.belririo.tempur_china.activity.fragment.SettingsFragment;
import com.belririo.tempur_china.activity.fragment.SleepFragment;
import com.belririo.tempur_china.activity.fragment.remote.Arch13Fragment;
import com.belririo.tempur_china.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 2: the main screen as a new user meets it, and the checks it rests on (issue 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.EndingProcess.class)
public class MainScreenTest {

    /** On a phone killProcess never returns; here it is recorded and stops the caller, so System.exit is not reached. */
    @Implements(Process.class)
    public static class EndingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // Lets ShadowProcess record the pid, so ShadowProcess.wasKilled can report it in
            // protocolDeclinedEndsTheProcess.
            ShadowProcess.killProcess(pid);
            // The throw unwinds the task that called killProcess, so the test sees it come out of
            // idle().
            throw new ProcessEnded();
        }
    }

    /**
     * An Error rather than an Exception, so no catch (Exception) block on the way up can swallow
     * it before assertThrows sees it.
     */
    static class ProcessEnded extends Error {
    }

    /**
     * The Robolectric application for this test; SPUtils reads and writes the stored values
     * through it.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * With the static field null, the next EventBus.getDefault() builds a fresh bus.
     */
    @Before
    public void freshEventBus() {
        // Activities other tests left on the process-wide bus must not answer this test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @Test
    public void protocolAcceptedThenDrawerPagesBackAndArrow() {
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // posted work before the dialog is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // get(0) throws IndexOutOfBoundsException if no dialog with the protocol title was shown.
        AlertDialog protocol = protocolDialogs().get(0);
        assertTrue(protocol.isShowing());
        // Not cancelable, so Back or an outside tap cannot dismiss it; the user has to accept or
        // decline.
        assertFalse(shadowOf(protocol).isCancelable());
        protocol.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(protocol.isShowing());
        // Accepting stores showprotocol as false; the true passed to get is only the default for a
        // key never written.
        assertEquals(false, SPUtils.get(app, "showprotocol", true));
        // Accepting also leads to a permission request that includes fine location, and to a
        // permission_time stamp above zero.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue((long) SPUtils.get(app, "permission_time", 0L) > 0);
        assertPage(Arch13Fragment.class, R.string.remote);

        // The drawer rows switch the page and the title; Back returns to the remote page.
        main.findViewById(R.id.llSleep).performClick();
        idle();
        assertPage(SleepFragment.class, R.string.sleep);
        pressBack();
        assertPage(Arch13Fragment.class, R.string.remote);

        main.findViewById(R.id.llAlarm).performClick();
        idle();
        assertPage(AlarmFragment.class, R.string.alarm);
        pressBack();
        assertPage(Arch13Fragment.class, R.string.remote);

        main.findViewById(R.id.llSettings).performClick();
        idle();
        assertPage(SettingsFragment.class, R.string.settings);
        // On the settings page the toolbar's navigation arrow leads back to the remote page, as
        // Back does on the other pages.
        navigationButton().performClick();
        idle();
        assertPage(Arch13Fragment.class, R.string.remote);
        // The arrow only switches the page; it must not finish the activity.
        assertFalse(main.isFinishing());

        // Accepted once: the next start does not ask again.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(1, protocolDialogs().size());
    }

    @Test
    public void protocolDeclinedEndsTheProcess() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        protocolDialogs().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The throw comes out of idle(), not out of the click, so the kill happens in posted work.
        assertThrows(ProcessEnded.class, this::idle);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // showprotocol is still unset after declining, so the dialog is shown again on the next
        // start.
        assertEquals(true, SPUtils.get(app, "showprotocol", true));
    }

    @Test
    public void checkReturnValueRefusesNullAndEmptyData() {
        // Only constructed, with no lifecycle run, so checkReturnValue is tested on its own.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertFalse(activity.checkReturnValue(new byte[0]));
        assertFalse(activity.checkReturnValue(null));
    }

    private void assertPage(Class<?> page, int title) {
        // llFragment is the container the drawer pages replace, and tvLabel holds the page title.
        assertTrue(page.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.llFragment)));
        assertEquals(main.getString(title), ((TextView) main.findViewById(R.id.tvLabel)).getText().toString());
    }

    /** The protocol dialogs shown so far (an update dialog may come too, if a server answers). */
    private List<AlertDialog> protocolDialogs() {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && main.getString(R.string.protocol_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    private View navigationButton() {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // The Toolbar adds its navigation icon as an ImageButton child; the first ImageButton
        // found is taken as the arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private void pressBack() {
        // Activity treats Back as pressed only on a tracked key up that follows a down, so both
        // events are sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void idle() {
        // idle() runs only the tasks that are due now; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
