/*
 * Runs the login and update flows against StandInServer, an HttpServer started for each test on
 * the port named in R.string.server_address and serving files from a temporary data directory.
 * Login is checked with a short serial, a serial the server rejects, a stopped server and an
 * accepted serial. The update checks write version.json, start MainActivity and look for the offer
 * dialog, then follow the download path on Wi-Fi and on mobile data. Requests finish away from the
 * main thread, so waitFor polls with the main looper idled.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.belririo.tempur_china.activity.LoginActivity;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.model.MessageEvent;
import com.belririo.tempur_china.util.SPUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/**
 * Jobs 12 and 13 against the stand-in server, on the port that the app's server setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndUpdateTest {
    private App app;
    private Path data;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Each test gets a fresh directory holding a copy of devices.properties, so files written
        // here, such as version.json, stay within that test.
        data = Files.createTempDirectory("server");
        Files.copy(Paths.get("stubs/server/data/devices.properties"), data.resolve("devices.properties"));
        // The port is taken from the app's own server address, so the app's requests reach this
        // server.
        server = StandInServer.start(Uri.parse(app.getString(R.string.server_address)).getPort(), data);
        SPUtils.put(app, "showprotocol", false);
    }

    @After
    public void stopServer() {
        // Stops at once with no grace delay; loginBySerialNumber replaces the field with a
        // restarted server, and then this stops that one.
        server.stop(0);
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 seconds, idling the main looper each time so that results
     * posted from background work are delivered; the final assertion fails if the condition never
     * held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void login(LoginActivity login, String serial) {
        // Clearing toasts first means a non-null latest toast can only come from this attempt.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.edit_serialnum)).setText(serial);
        // Only an ACTION_UP is dispatched, at (0, 0) with zero times.
        login.findViewById(R.id.btnLogin).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void loginBySerialNumber() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, "12");
        // Asserted with no wait, so a two-digit serial is rejected before any answer from the
        // server is needed.
        assertEquals(app.getString(R.string.invalid_serial_num), ShadowToast.getTextOfLatestToast());

        login(login, "654321");
        // This serial passes the local check, so the rejection comes back from the server and must
        // be waited for.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.invalid_serial_num), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the same kind of request fails and gives the network failure
        // toast instead.
        server.stop(0);
        login(login, "123456");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_failure), ShadowToast.getTextOfLatestToast());

        // Restarted on the same port and data directory, so the app's address still reaches it
        // with the same files.
        server = StandInServer.start(server.getAddress().getPort(), data);
        login(login, "123456");
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, SPUtils.get(app, "isLogin", false));
        // remoteSelect reads -1 when unset, so 2 shows that login stored a value.
        assertEquals(2, SPUtils.get(app, "remoteSelect", -1));
    }

    private AlertDialog startMainWithServerVersion(String version) throws Exception {
        // version.json is rewritten before each activity start, so the version check made at
        // startup reads this version; the download address stays fixed.
        Files.write(data.resolve("version.json"), ("{\"version\":\"" + version + "\",\"features\":\"Quieter motors\","
                + "\"download_address\":\"http://localhost:8089/download/bed-remote.apk\"}").getBytes());
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // version_info is matched by content, so the wait ends only once this version's response
        // has been stored.
        waitFor(() -> SPUtils.get(app, "version_info", "").toString().contains(version));
        shadowOf(Looper.getMainLooper()).idle();
        // Tearing the activity down leaves the dialog it created as the latest one; null means
        // none was shown.
        main.pause().stop().destroy();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private DownloadManager.Request queued() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        assertNull(startMainWithServerVersion("1.0.10"));

        // On Wi-Fi the positive button enqueues the download right away, with the address taken
        // from version.json.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        AlertDialog dialog = startMainWithServerVersion("1.2.0");
        assertEquals("V1.2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("Quieter motors", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8089/download/bed-remote.apk", shadowOf(queued()).getUri().toString());

        // On mobile data the positive button first shows a confirmation about the missing Wi-Fi,
        // and only its positive button enqueues, raising the request count by exactly one.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startMainWithServerVersion("2.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_no_wifi), shadowOf(confirm).getMessage().toString());
        int before = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * The version comparison: only a newer server version shows the dialog; an older version and
     * a non-numeric part do not, and nothing is shown when the server fails.
     */
    @Test
    public void versionComparisonAndServerErrors() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pair gives a server version and whether a dialog is expected; null means none.
        String[][] cases = {{"1.0.11", "shown"}, {"1.0.9", null}, {"1.x.0", null}};
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            // The JSON is handed straight to requestData, so these cases need no server.
            main.requestData(new MessageEvent(4, 0, "{\"version\":\"" + c[0] + "\",\"features\":\"f\",\"download_address\":\"d\"}"));
            // The version string is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1] != null, ShadowAlertDialog.getLatestAlertDialog() != null);
        }

        server.stop(0);
        // Cleared so that any later value could only come from this start.
        SPUtils.put(app, "version_info", "");
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fixed wait gives the failing request time to end before the checks, as there is no
        // condition to poll for.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The failed request leaves no dialog and no stored version.
        assertEquals("", SPUtils.get(app, "version_info", ""));
    }
}
