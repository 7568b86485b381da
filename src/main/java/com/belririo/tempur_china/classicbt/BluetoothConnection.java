/*
 * Keeps one RFCOMM socket to the device whose MAC address was last given to setPeer, and reports
 * each step to MainActivity as an on-screen message. reConnect closes any old socket, starts
 * pairing if the device is unpaired, then creates a socket and connects it. It tries an insecure
 * socket first only for devices that report the networking service, and otherwise uses a secure
 * one. getSocket, reConnect and getClose are synchronized on this object, and BluetoothIO locks
 * the same object around its stream use, so socket replacement and I/O never overlap.
 */
package com.belririo.tempur_china.classicbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import com.apkfuns.logutils.LogUtils;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Umsetzung eines Bluetooth Connection.
 * <p>
 * Es wird eine Verbindung aufgebaut und kontrolliert.
 */
public class BluetoothConnection {
    private static final String TAG = "BluetoothConnection";
    /**
     * Null when the platform has no Bluetooth adapter; reConnect checks this before doing anything
     * else.
     */
    private BluetoothAdapter myBluetoothAdapter = null;
    /**
     * Null whenever no connection is open: reConnect replaces it and getClose clears it.
     */
    private BluetoothSocket btSocket = null;
    private MainActivity uiActivity;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String lastMacAddress = null;


    public BluetoothConnection(MainActivity activity) {
        this.uiActivity = activity;
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    /**
     * Liefert den aktuellen Socket.
     *
     * @return liefert Referenz auf Socket.
     */
    public synchronized BluetoothSocket getSocket() {
        // May return null if reConnect has not succeeded yet or getClose has run.
        return (btSocket);
    }


    /**
     * Stellt die Verbindung zum gewählten Bluetooth Gerät her
     *
     * @return liefert Referenz auf Socket.
     */
    public synchronized BluetoothSocket reConnect() {
        if (myBluetoothAdapter == null) {
            uiActivity.showRemoteMessage(R.string.error_bluetooth_not_supported);
            return null;
        } else {
            if (!myBluetoothAdapter.isEnabled()) {
                uiActivity.showRemoteMessage(R.string.please_activate_bt);
                return null;
            }
        }
        if (lastMacAddress != null && lastMacAddress.length() != 0) {
            uiActivity.showRemoteMessage(R.string.connecting);
        } else {
            uiActivity.showRemoteMessage(R.string.noDevice);
        }
        // Any previous socket is closed first, so a reconnect always starts from a fresh socket,
        // and the disconnect message shows before the new attempt.
        this.getClose(); // make sure the connection is closed
        // Device discovery is cancelled because a running scan slows down or disturbs RFCOMM
        // connects.
        myBluetoothAdapter.cancelDiscovery();
        if (lastMacAddress != null && lastMacAddress.length() != 0) {
            BluetoothDevice device = myBluetoothAdapter.getRemoteDevice(lastMacAddress);

            // Pairing is started through the device's createBond method, called by reflection; any
            // failure is ignored, and the bond state is read again on the next line.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    Method createBond = device.getClass().getDeclaredMethod("createBond", (Class[]) null);
                    createBond.setAccessible(true);
                    createBond.invoke(device, (Object[]) null);
                } catch (Exception e) {
                }
            }

            // While pairing is still in progress, it waits 200 ms and returns null without a
            // socket, so the caller has to call again once the bond is done.
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                btSocket = null;
                return null;

            } else if (device.getBluetoothClass() != null && device.getBluetoothClass().hasService(BluetoothClass.Service.NETWORKING))
            {
                // Only devices reporting the networking service try an insecure socket first. All
                // others, and those whose class is not known yet, go straight to the secure socket
                // below.
                try {
                    // API level 10 and later have a public insecure-socket call; older levels
                    // build the socket with BluetoothSocket's private constructor, looked up by
                    // reflection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    } else {
                        Constructor<BluetoothSocket> constructor = BluetoothSocket.class.getDeclaredConstructor(int.class, int.class,
                                boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);

                        if (constructor != null) {
                            constructor.setAccessible(true);

                            Field typeField = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
                            typeField.setAccessible(true);
                            int type = typeField.getInt(null);
                            btSocket = constructor.newInstance(type, -1, false, true, device, -1, new ParcelUuid(MY_UUID));
                        }
                    }
                } catch (Exception e) {
                    // The socket is left null here, so the secure socket below is tried next.
                    LogUtils.e("getConnect(): Socket creation failed 2");
                    uiActivity.showRemoteMessage(R.string.noDevice);
                    btSocket = null;
                }
            } else {
                // Ensures the fallback below runs for devices without the networking service or
                // with an unknown class.
                btSocket = null;
            }
            // Reached with null either by design or after the insecure attempt failed; the secure
            // socket is the last try.
            if (btSocket == null) {
                try {
                    btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                } catch (IOException e) {
                    LogUtils.e("getConnect(): Socket creation failed 1");
                    uiActivity.showRemoteMessage(R.string.noDevice);
                    btSocket = null;
                }
            }

            if (btSocket != null) {
                try {
                    // Blocks until the link is up or the attempt fails with an IOException.
                    btSocket.connect();
                    LogUtils.i("GET CONNECT: Bluetooth connection established");
                    uiActivity.showRemoteMessage(R.string.connected);
                    uiActivity.updateDeviceNameStatus(uiActivity.getmBtName());
                } catch (IOException connectException) {
                    // Unable to connect; close the socket and get out
                    LogUtils.d("GET CONNECT: connect() failed", connectException);
                    uiActivity.showRemoteMessage(R.string.noDevice);
                    // A socket that failed to connect is closed and dropped, so the method returns
                    // null rather than an unconnected socket.
                    try {
                        btSocket.close();
                    } catch (IOException closeException) {
                        LogUtils.e("GET CONNECT: Unable to close socket during connection failure", closeException);
                    }
                    btSocket = null;
                }
            }
            return (btSocket);
        } else {
            // With no address set, there is nothing to connect to; the noDevice message was
            // already shown above.
            btSocket = null;
            return null;
        }
    }


    /**
     * Setzt die MAC-Adresse des Geräts.
     */
    public void setPeer(String lastMacAddr) {
        // Takes effect only on the next reConnect; an open socket stays connected to the previous
        // device.
        this.lastMacAddress = lastMacAddr;
    }


    /**
     * Bluetooth schliessen
     */
    public synchronized void getClose() {
        // May be called when no socket is open; the field ends up null either way, even if close
        // throws.
        if (btSocket != null) {
            try {
                btSocket.close();
                LogUtils.i("GET CLOSE: Bluetooth conncetion closed");
                uiActivity.showRemoteMessage(R.string.disconnect);
                uiActivity.updateDeviceNameStatus("");
            } catch (IOException e2) {
                LogUtils.d("GET CLOSE: Unable to close socket", e2);
            }
        }
        btSocket = null;
    }
}
