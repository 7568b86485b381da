package com.belririo.tempur_china.util.http;

import android.content.Context;
import android.net.Uri;

import com.belririo.tempur_china.R;
import com.belririo.tempur_china.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the app's server off the main thread and posts the answer on EventBus: code 0 with the
 * body when the server answered 200, otherwise the HTTP status (or -1 when there was no answer)
 * with the error text.
 */
public class Client {

    /**
     * Event type 1: the device's record for a known serial number, an empty body for an unknown one.
     */
    public static void hadDeviceOnServer(Context context, String serial) {
        get(context, 1, "device?serial=" + Uri.encode(serial));
    }

    /**
     * Event type 4: the newest version as JSON with version, features and download_address.
     */
    public static void getNewestVersion(Context context) {
        get(context, 4, "version");
    }

    private static void get(Context context, final int eventType, String path) {
        final String address = context.getString(R.string.server_address) + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageEvent event;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        event = new MessageEvent(eventType, 0, read(connection.getInputStream()));
                    } else {
                        event = new MessageEvent(eventType, status, connection.getResponseMessage());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    event = new MessageEvent(eventType, -1, e.toString());
                }
                EventBus.getDefault().post(event);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
