/*
 * Lists Bluetooth devices whose names start with "base-i4", first from the bonded set and then
 * from discovery broadcasts, and saves the tapped device's MAC and name to preferences before
 * finishing with result code 12. Three collections run in parallel by index: btArrayAdapter shows
 * the names, DeviceNameList keeps the names and MacList keeps the addresses, so every add and
 * clear must touch them together. onResume and handleBtRefresh rebuild the list and start
 * discovery. ActionFoundReceiver is registered in onCreate and unregistered in onDestroy; it
 * appends found devices and swaps the progress bar and reload button. onPause and onBackPressed
 * cancel discovery.
 */
package com.belririo.tempur_china.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.apkfuns.logutils.LogUtils;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.util.SPUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * 蓝牙搜索
 */
public class BluetoothSearchActivityBaseClass extends BaseActivity implements
		View.OnClickListener {
	private ProgressBar discover;
	private Button BtConnect = null;
	private Button BtReload = null;
	private ListView listdevicefound;
	private ArrayAdapter<String> btArrayAdapter;
	/**
	 * Holds addresses at the same positions as the adapter's rows. The list click reads it by row
	 * position, and contains() on it keeps one row per MAC.
	 */
	private ArrayList<String> MacList = new ArrayList<String>();
	private ArrayList<String> DeviceNameList = new ArrayList<String>();
	/**
	 * Changed only on the branch where the progress bar view is absent, to track whether discovery
	 * is running.
	 */
	protected boolean btSearching = false;
	TextView tvTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_search_base_class);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.btn_return);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			discover = (ProgressBar) findViewById(R.id.progressBar1);
			BtConnect = (Button)findViewById(R.id.bt_connect);
			BtConnect.setOnClickListener(this);
			BtReload = (Button)findViewById(R.id.bt_reload);
			BtReload.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setProgressBarIndeterminateVisibility(false);

		mBA = BluetoothAdapter.getDefaultAdapter();

		listdevicefound = (ListView) findViewById(R.id.devicefound);
		btArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
		listdevicefound.setAdapter(btArrayAdapter);
		listdevicefound.setClickable(true);
		listdevicefound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// An empty MAC marks the demo entry, so tapping it finishes without overwriting
				// the saved device.
				if (MacList.get(position).length() != 0) {
					SPUtils.put(BluetoothSearchActivityBaseClass.this, "last_connected_mac", MacList.get(position));
					SPUtils.put(BluetoothSearchActivityBaseClass.this, "last_connected_name", DeviceNameList.get(position));
				}
				// Result code 12 is returned whether or not a device was saved.
				setResult(12);
				finish();
			}
		});
		// register receiver to start(from created) and end of scanning
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED));

		btArrayAdapter.clear();
		MacList.clear();
		btArrayAdapter.notifyDataSetChanged();

		// A value of 0 picks landscape on tablets and portrait otherwise, 1 forces portrait and 2
		// forces landscape; any other value leaves the requested orientation unchanged.
		int orientation = getResources().getInteger(R.integer.orientation);

		if (orientation == 0) {
			if (isTablet(this.getWindowManager().getDefaultDisplay())) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if (orientation == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Treats a display whose natural orientation is landscape as a tablet. A 1280x800 panel at
	 * ROTATION_0 returns true, and the same panel at ROTATION_90 reports 800x1280 and also returns
	 * true. A phone at 1080x1920 in ROTATION_0 returns false.
	 */
	private static boolean isTablet(Display d) {
		int width = d.getWidth();
		int height = d.getHeight();
		switch (d.getOrientation()) {
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				return width < height;
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				return width > height;
			default:
				return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// check and start discovering
		if (mBA == null) {
			// The dialogs only inform the user: the list is left as it is, and no discovery starts
			// until the next resume.
			new AlertDialog.Builder(this).setMessage(
					getString(R.string.no_bt_found)).setNeutralButton(
					android.R.string.ok, null).show();

		} else {
			if (!mBA.isEnabled()) {
				new AlertDialog.Builder(this).setMessage(
						getString(R.string.please_activate_bt)).setNeutralButton(
						android.R.string.ok, null).show();
			} else {
				// Clears all three lists so the bonded entries below are not appended again on
				// each resume.
				btArrayAdapter.clear();
				MacList.clear();
				DeviceNameList.clear();

				// only for demo purpose: add demo
				if (getResources().getBoolean(R.bool.demo_mode)) {
					DeviceNameList.add("demo-mode");
					btArrayAdapter.add("demo-mode");
					btArrayAdapter.notifyDataSetChanged();
					// The empty MAC pairs with the "demo-mode" row, and the click handler checks
					// for it.
					MacList.add("");
				}

				// Bonded devices show up at once; discovery below adds nearby unbonded ones
				// through ActionFoundReceiver.
				Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
				LogUtils.e("devices1:"+ pairedDevices.size());
				if (pairedDevices.size() > 0) {

					for (BluetoothDevice bt : pairedDevices) {

						LogUtils.e("infor"+bt.getName());

						{
							if (isBTUBB(bt.getName())) {
								// The MAC check keeps a device from appearing twice in the three
								// lists.
								if (!MacList.contains(bt.getAddress())) {
									DeviceNameList.add(bt.getName());
									btArrayAdapter.add(bt.getName());
									btArrayAdapter.notifyDataSetChanged();
									MacList.add(bt.getAddress());
								}
							}
						}
					}
				}

				// call discover the devices
				try {
					// Discovery runs asynchronously. Its start and finish arrive as broadcasts
					// that toggle the progress bar and title.
					mBA.startDiscovery();
				} catch (Exception e) {
					Log.e("BluetoothSearchActivity", "startDiscovery failed");
					Toast.makeText(getBaseContext(),
							"internal error: startDiscovery failed",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Returns true only for a non-null name beginning with "base-i4". "base-i4x" passes, while
	 * "Base-i4" and null fail.
	 */
	public boolean isBTUBB(String pairName){
		boolean b=false;
		if(pairName!=null){
			if(pairName.startsWith("base-i4")){
				b=true;
			}
		}
		return b;
	}
	private BluetoothAdapter mBA;
	private BroadcastReceiver searchDevices = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String str = device.getName() + "|" + device.getAddress();

				LogUtils.e("onReceive str: " + str);

			} else if (action
					.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				Toast.makeText(getBaseContext(), "正在扫描", Toast.LENGTH_SHORT)
						.show();
				tvTitle.setText("正在扫描");
			tvTitle.setTextColor(Color.RED);
			} else if (action
					.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				tvTitle.setText("扫描设备");
				tvTitle.setTextColor(Color.BLACK);
			}
		}
	};

	/**
	 * Receives every broadcast registered in onCreate; the ACL connect and disconnect events are
	 * matched but do nothing.
	 */
	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;
			try {
				action = intent.getAction();
			} catch (Exception e) {
				Log.e("BluetoothSearchActivity", "onReceive failed");
				return;
			}

			// Any exception from the handling below is logged with the action and dropped, so one
			// bad broadcast does not end the activity.
			try {
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				}

				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				}

				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					// With the progress bar in the layout, the reload button is hidden while
					// scanning. Without it, the window's indeterminate indicator and btSearching
					// are used, and the options menu is rebuilt.
					if (discover != null) {
						BtReload.setVisibility(View.GONE);
						discover.setVisibility(View.VISIBLE);
						tvTitle.setText("正在扫描");
					} else {
						setProgressBarIndeterminateVisibility(true);
						btSearching = true;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					}

				}

				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					if (discover != null) {
						discover.setVisibility(View.GONE);
						BtReload.setVisibility(View.VISIBLE);
						// Restores the title that was set to the scanning text when discovery
						// started.
						tvTitle.setText(getResources().getString(R.string.bt_device_search));
					} else {
						setProgressBarIndeterminateVisibility(false);
						btSearching = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					}

				}
				// When Bluetooth is switched on, discovery starts again; when it is switched off,
				// the visible list is cleared together with the kept MACs and names.
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (mBA != null && mBA.isEnabled()) {
						// discover again
						mBA.startDiscovery();
					}
				}

				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (mBA != null && !mBA.isEnabled()) {
						// clear list
						btArrayAdapter.clear();
						MacList.clear();
						DeviceNameList.clear();
					}
				}

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					LogUtils.e("devices3:"+device.getName());

					{
						// Uses the same name filter and MAC check as the bonded list, so a bonded
						// device that discovery finds again is not added a second time.
						if (isBTUBB(device.getName())) {
							if (!MacList.contains(device.getAddress())) {
								DeviceNameList.add(device.getName());
								btArrayAdapter.add(device.getName());
								btArrayAdapter.notifyDataSetChanged();
								MacList.add(device.getAddress());
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("BluetoothSearchActivity", "onReceive failed - " + action);
				return;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate, so broadcasts stop once the activity is gone.
		unregisterReceiver(ActionFoundReceiver);
	}

	@Override
	protected void onPause() {
		if (mBA != null) {
			// Stops the scan while the screen is not visible; onResume starts it again.
			mBA.cancelDiscovery();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (mBA != null) {
			mBA.cancelDiscovery();
		}
		// Calls finish directly rather than super after cancelling discovery.
		finish();
	}

	/**
	 * With Bluetooth off, opens the system enable request. With it on, shows a notice and turns
	 * the adapter off, which fires ACTION_STATE_CHANGED so the receiver clears the list. Does
	 * nothing when there is no adapter.
	 */
	protected void handleBtOnOff() {
		if (mBA == null) {
			return;
		} else {
			if (!mBA.isEnabled()) {
				Intent intent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(intent);
			} else {
				new AlertDialog.Builder(this).setMessage(
						R.string.bt_going_off).setNeutralButton(
						android.R.string.ok, null).show();
				mBA.disable();
			}
		}
	}

	/**
	 * Rebuilds the list as onResume does, without the demo entry, and then starts discovery. If
	 * Bluetooth is off it only shows the activate prompt.
	 */
	protected void handleBtRefresh() {
		if (mBA == null) {
			return;
		} else {
			if (mBA.isEnabled()) {
				btArrayAdapter.clear();
				MacList.clear();
				DeviceNameList.clear();
				Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
				LogUtils.e("pairedDevices.size()="+pairedDevices.size());

				if (pairedDevices.size() > 0) {
					for (BluetoothDevice bt : pairedDevices) {
						{
							if (isBTUBB(bt.getName())) {
								if (!MacList.contains(bt.getAddress())) {
									DeviceNameList.add(bt.getName());
									btArrayAdapter.add(bt.getName());
									btArrayAdapter.notifyDataSetChanged();
									MacList.add(bt.getAddress());
								}
							}
						}
					}
				}
				mBA.startDiscovery();
			} else {
				new AlertDialog.Builder(this).setMessage(
						getString(R.string.please_activate_bt))
						.setNeutralButton(android.R.string.ok, null).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in onCreate.
		if(v==BtConnect){
			LogUtils.e("click open or close ble");
			handleBtOnOff();
		}

		if(v==BtReload){
			LogUtils.e("click reoad");
			handleBtRefresh();
		}

	}
}
