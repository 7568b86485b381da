/*
 * Robolectric tests of the settings page reached from the drawer. They cover its two switches
 * staying off, the version label, choosing a remote type, opening the privacy page, and the
 * Bluetooth mode toggle dropping the link of the mode being left. Before it builds MainActivity,
 * startMain sets the stored values, the BLE feature, an enabled adapter and a bindable
 * BluetoothLeService. SupportTest reuses startMain, idle, touchUp and waitFor. waitFor polls with
 * real sleeps for state that idling the looper alone does not reach.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.WebViewActivity;
import com.belririo.tempur_china.activity.fragment.remote.Arch5Fragment;
import com.belririo.tempur_china.service.BluetoothLeService;
import com.belririo.tempur_china.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

/** Job 10: the settings page, and the BLE/classic switch dropping the link of the mode left. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** MainActivity past the accepted privacy protocol, with BLE hardware on and the BLE service bindable. */
    static MainActivity startMain(App app) {
        // These are the values that accepting the protocol stores in MainScreenTest, so startup
        // goes straight past the dialog.
        SPUtils.put(app, "showprotocol", false);
        SPUtils.put(app, "permission_time", System.currentTimeMillis());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent bind = new Intent(app, BluetoothLeService.class);
        // The service is created here because Robolectric does not run a service for a bind. The
        // next call makes bindService hand the activity this service's binder for that intent.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touchUp(android.view.View view) {
        long now = SystemClock.uptimeMillis();
        // Only an up event, at the view's origin, for views that answer a touch rather than a
        // click; a view that needs the down first would ignore it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds, idling the main looper each time. The
        // final assert makes a timeout fail the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String label(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesStayOffRemoteTypeVersionAndPrivacy() throws Exception {
        // isFeedBack starts true, so one click on its switch turns it off.
        SPUtils.put(app, "isFeedBack", true);
        MainActivity main = startMain(app);
        main.findViewById(R.id.llSettings).performClick();
        idle();
        main.findViewById(R.id.sbFeedBackOn).performClick();
        main.findViewById(R.id.sbAutoConnectOn).performClick();
        main.findViewById(R.id.llHome).performClick();
        idle();
        // Leaving for home and coming back must show both switches off again, matching the stored
        // values.
        main.findViewById(R.id.llSettings).performClick();
        idle();
        assertFalse(((CompoundButton) main.findViewById(R.id.sbFeedBackOn)).isChecked());
        assertFalse(((CompoundButton) main.findViewById(R.id.sbAutoConnectOn)).isChecked());
        assertEquals(false, SPUtils.get(app, "isFeedBack", true));
        assertEquals(false, SPUtils.get(app, "isAutoConnect", true));

        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        // The label is V followed by the package's versionName.
        assertEquals("V" + versionName, label(main, R.id.versionInfo));

        ((ViewGroup) main.findViewById(R.id.scvRemote)).getChildAt(0).performClick();
        main.findViewById(R.id.llHome).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.llFragment) instanceof Arch5Fragment);
        assertEquals(main.getString(R.string.remote), label(main, R.id.tvLabel));

        main.findViewById(R.id.llSettings).performClick();
        idle();
        // The privacy row opens WebViewActivity. The first child of its content view is a WebView
        // that loads privacy.html from the app assets, and opening the asset shows the file ships
        // with the app.
        touchUp(main.findViewById(R.id.llPrivacy));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity privacy = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView web = (WebView) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        app.getAssets().open("privacy.html").close();
    }

    @Test
    public void bleOffDropsTheBleLink() throws Exception {
        String address = "00:11:22:33:44:55";
        SPUtils.put(app, "last_connected_address", address);
        SPUtils.put(app, "last_connected_device", "Base BLE");
        MainActivity main = startMain(app);
        // After startup with a stored BLE address, the service holds a GATT; notifyConnection then
        // reports the link as up.
        BluetoothGatt gatt = main.getmBluetoothLeService().getmBluetoothGatt();
        shadowOf(gatt).notifyConnection(address);
        idle();
        assertTrue(main.ismConnected());

        main.findViewById(R.id.llSettings).performClick();
        idle();
        assertEquals("Base BLE", label(main, R.id.ConnectedDevice));
        // From BLE the toggle turns to classic: the GATT is disconnected, the device label cleared
        // and isBle stored false.
        main.findViewById(R.id.toggleBluetoothVersionOn).performClick();
        idle();
        assertFalse(main.ismConnected());
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals("", label(main, R.id.ConnectedDevice));
        assertEquals(false, SPUtils.get(app, "isBle", true));
    }

    @Test
    public void bleOnDropsTheClassicLink() throws Exception {
        String mac = "00:11:22:33:44:66";
        SPUtils.put(app, "isBle", false);
        SPUtils.put(app, "last_connected_mac", mac);
        SPUtils.put(app, "last_connected_name", "base-i4 classic");
        // The base: a plain (non-networking) Bluetooth device that accepts the RFCOMM socket.
        BluetoothClass plain = ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setBluetoothClass(plain);
        MainActivity main = startMain(app);
        // The classic link comes up with the stored MAC and name, and only after real waiting.
        waitFor(main::getBtConnect);

        main.findViewById(R.id.llSettings).performClick();
        idle();
        assertEquals("base-i4 classic", label(main, R.id.ConnectedDevice));
        main.findViewById(R.id.toggleBluetoothVersionOn).performClick();
        idle();
        assertEquals("", label(main, R.id.ConnectedDevice));
        assertEquals(true, SPUtils.get(app, "isBle", false));
        // Turning BLE on drops the classic link, again only after real waiting.
        waitFor(() -> !main.getBtConnect());
    }
}
