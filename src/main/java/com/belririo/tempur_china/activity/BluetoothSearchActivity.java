/*
 * Runs a BLE scan only while the screen is in the foreground, because onResume starts it and
 * onPause stops it. The scan callback adds each device it has not seen to a list that the row
 * adapter reads directly. Tapping a row saves that device's address and the name shown in the row
 * to shared preferences, then closes with RESULT_OK so the caller can connect. When the phone has
 * no Bluetooth adapter the scanner is null, every start and stop does nothing, and the list stays
 * empty.
 */
package com.belririo.tempur_china.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.adapter.BAdapter;
import com.belririo.tempur_china.util.SPUtils;

import java.util.ArrayList;

/**
 * BLE device search: scans while shown and lists what it finds; the chosen device is stored for
 * MainActivity to connect to.
 */
public class BluetoothSearchActivity extends BaseActivity {
    /**
     * The adapter reads this list directly, so every add or clear must be followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private BAdapter adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device is reported again each time it advertises, so the equality check keeps it
            // to one row.
            if (!devices.contains(device)) {
                devices.add(device);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_search_base_class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.btn_return);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The connect button is hidden because choosing a row already makes the choice.
        findViewById(R.id.bt_connect).setVisibility(View.GONE);
        findViewById(R.id.bt_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old scan is stopped before the new one starts, because starting a second
                // scan with the same callback fails on the platform.
                stopScan();
                devices.clear();
                adapter.notifyDataSetChanged();
                startScan();
            }
        });
        ListView list = findViewById(R.id.devicefound);
        adapter = new BAdapter(this, devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                SPUtils.put(BluetoothSearchActivity.this, "last_connected_address", device.getAddress());
                // The name the row shows, so a nameless base is saved as the list names it.
                String name = ((TextView) view.findViewById(R.id.device_name)).getText().toString();
                SPUtils.put(BluetoothSearchActivity.this, "last_connected_device", name);
                // Only this path sets a result. Leaving by the toolbar arrow finishes with the
                // default RESULT_CANCELED, and nothing is saved.
                setResult(RESULT_OK);
                finish();
            }
        });
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Null when there is no adapter. The platform also returns null here while Bluetooth is
        // switched off.
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        // Stopping here, before super, keeps a scan from running behind other screens and pairs
        // each start in onResume with one stop.
        stopScan();
        super.onPause();
    }

    private void startScan() {
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
