/*
 * Runs as a bound service. A screen binds, gets this instance from LocalBinder, calls initialize,
 * then connect with an address. The GATT callback turns connection changes into broadcasts, and on
 * connecting it starts service discovery, so readers hear "connected" first and "services
 * discovered" later. After discovery, callers take services from getSupportedGattServices and send
 * through writeCharacteristic. Each notification from the base arrives as a data broadcast.
 * Unbinding closes the GATT client, and the next connect then opens a new one.
 */
package com.belririo.tempur_china.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.apkfuns.logutils.LogUtils;

import java.util.List;

/**
 * Holds the GATT link to the base and reports on it with broadcasts: connected, disconnected,
 * unconnected (the link could not be made), services discovered and data available (each
 * notification, its bytes in EXTRA_DATA).
 */
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.belririo.tempur_china.service.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.belririo.tempur_china.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_UNCONNECTED = "com.belririo.tempur_china.service.ACTION_GATT_UNCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.belririo.tempur_china.service.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.belririo.tempur_china.service.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.belririo.tempur_china.service.EXTRA_DATA";

    /**
     * True from the connection until the services have been discovered.
     */
    public boolean isDiscovering = false;
    /**
     * True while the link is up: a link that goes down is disconnected whatever the status, an
     * attempt that never came up is unconnected.
     */
    private boolean mLinked = false;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Hands back this instance directly, so only clients in the same process can use it.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mLinked = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Set before the call: the services may be reported before it returns.
                isDiscovering = true;
                if (!gatt.discoverServices()) {
                    // A false return means discovery never started and no onServicesDiscovered
                    // call will follow, so the flag is cleared here.
                    isDiscovering = false;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isDiscovering = false;
                // Example: a failed first attempt, not linked and with an error status, sends
                // UNCONNECTED. A drop after linking sends DISCONNECTED whatever the status.
                broadcastUpdate(mLinked || status == BluetoothGatt.GATT_SUCCESS ? ACTION_GATT_DISCONNECTED : ACTION_GATT_UNCONNECTED);
                // Cleared so the next attempt is judged on its own.
                mLinked = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Cleared on both success and failure, because discovery is over either way.
            isDiscovering = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                LogUtils.e("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Receivers read the bytes with getByteArrayExtra(EXTRA_DATA).
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mBluetoothGatt != null) {
            // Nulling the field after close makes the next connect call connectGatt again rather
            // than reconnect a closed client.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // connect needs this to have succeeded; without it, connect only broadcasts UNCONNECTED
        // and returns false.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // checkBluetoothAddress accepts only uppercase "XX:XX:XX:XX:XX:XX" and rejects null.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            broadcastUpdate(ACTION_GATT_UNCONNECTED);
            return false;
        }
        // The same address with a live client reconnects that client and returns the platform's
        // result, keeping the same callback.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this is a direct attempt. True only means it started, and the
        // outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the client object, so the same address can reconnect later. The result arrives
            // as STATE_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connect and after unbinding.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False when there is no client or the write could not be started. The platform runs one
        // GATT operation at a time, so a write sent while another is still pending fails.
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
