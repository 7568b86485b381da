/*
 * Hosts the app's single navigation screen, swapping page fragments into llFragment and acting as
 * the bridge between those fragments and a Bluetooth device. App.isBle() chooses the link for
 * every connect and teardown path. In BLE mode, initPageInfo registers the broadcast receiver,
 * autoConnectedBluetooth binds BluetoothLeService and connects, and displayGattServices stores the
 * two characteristics that writeMessage needs before any packet can go out. In classic mode, an
 * input and an output thread share one protocol object. Incoming status bytes reach the visible
 * remote fragment, while EventBus events drive a looping sound player with a stop timer and an
 * update check. Page, designation and user settings are shared with other screens through the App
 * object.
 */
package com.belririo.tempur_china.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.apkfuns.logutils.LogUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.fragment.AlarmFragment;
import com.belririo.tempur_china.activity.fragment.AlarmSettingsFragment;
import com.belririo.tempur_china.activity.fragment.SettingsFragment;
import com.belririo.tempur_china.activity.fragment.SleepFragment;
import com.belririo.tempur_china.activity.fragment.SupportFragment;
import com.belririo.tempur_china.activity.fragment.remote.Arch13Fragment;
import com.belririo.tempur_china.activity.fragment.remote.Arch5Fragment;
import com.belririo.tempur_china.activity.fragment.remote.Arch8Fragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.B1RemoteFragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.B2RemoteFragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.C1RemoteFragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.D1RemoteFragment;
import com.belririo.tempur_china.classicbt.BluetoothConnection;
import com.belririo.tempur_china.classicbt.BluetoothIO;
import com.belririo.tempur_china.classicbt.FurniBusProtocol;
import com.belririo.tempur_china.classicbt.InputThread;
import com.belririo.tempur_china.classicbt.OutputThread;
import com.belririo.tempur_china.model.Melody;
import com.belririo.tempur_china.model.MessageEvent;
import com.belririo.tempur_china.service.BluetoothLeService;
import com.belririo.tempur_china.util.AlertDialogUtil;
import com.belririo.tempur_china.util.CommonUtils;
import com.belririo.tempur_china.util.Constants;
import com.belririo.tempur_china.util.CustomToast;
import com.belririo.tempur_china.util.SPUtils;
import com.belririo.tempur_china.util.http.Client;
import com.loveplusplus.update.AppUtils;
import com.loveplusplus.update.UpdateDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Lifecycle callbacks split teardown between the two links: classic threads stop on every pause,
 * while the BLE binding stays until the screen turns off, onStop sees another activity on top, or
 * onDestroy runs.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Both fields are filled only by displayGattServices and cleared only by the disconnected
     * broadcast; writeMessage and isInit need both to be non-null.
     */
    private BluetoothGattCharacteristic sendCharacteristic, readCharacteristic;
    /**
     * Key value that the repeat runnable resends every 100 ms; setContinueKeyCode replaces it, so
     * a running repeat picks up the new key on its next tick.
     */
    private long keyCode;
    /**
     * Set by the connected broadcast, cleared by the disconnected broadcast and by
     * disconnectBleBox; autoConnectedBluetooth starts a new BLE connect only while it is false.
     */
    private boolean mConnected = false;
    /**
     * Becomes true only when service discovery has found both characteristics, and resets on
     * disconnect; isInit treats false as not ready.
     */
    private boolean isInitSuccess = false;
    /**
     * Request code for the system dialog that asks to switch Bluetooth on; onActivityResult
     * matches it to react to the user's answer.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Application-wide state, assigned in initPageInfo; nearly every method reads the current page
     * name or a setting from it, so it must be set before any click or broadcast arrives.
     */
    App globalVariables;
    Toolbar toolbar;
    DrawerLayout dlContainer;
    TextView tvLabel;
    LinearLayout llFragment, llAlarm, llSleep, llHome, llSettings;
    private ActionBarDrawerToggle toggle;
    /**
     * Main-thread handler with two roles: sendMessage delivers the "initTime" message here, and
     * the repeat runnable is posted to it. Posted runnables run as callbacks and never reach
     * handleMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The clock packet from getCurrentDateTime is written only while the remote page is
            // the current view; any other message object is ignored.
            if ("initTime".equals(msg.obj.toString()) && "remote" == globalVariables.getViewSelection()) {
                try {
                    writeMessage(getCurrentDateTime());
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Built in initPageInfo; each run sends the current keyCode packet and reposts itself after
     * 100 ms, so it repeats until stopTimer removes it.
     */
    private Runnable runnable;
    /**
     * Peer MAC and name for the classic link, loaded from preferences by autoConnectedBluetooth;
     * mBtName is cleared by disconnectClassicBt.
     */
    private String mBtMac;
    private String mBtName;
    /**
     * Classic link objects, created together in autoConnectedBluetooth and stopped in
     * disconnectClassicBt; the non-null pair ioTask and ledTask means a session is running.
     */
    protected BluetoothConnection btCon;
    protected InputThread ledTask;
    protected Thread ledTaskThread;
    protected OutputThread ioTask;
    protected Thread ioTaskThread;
    /**
     * Lets freshVersion query the newest version only on the first onResume of this activity
     * instance.
     */
    private boolean isOnCreateVersion = true;
    /**
     * Sound list whose positions are the indices App.getMusicIndex returns; startPlayer picks the
     * melody by that index, so the order of the add calls matters.
     */
    private List<Melody> mItems;
    private int mIndex;
    /**
     * Null whenever no sound is loaded; startPlayer creates it, and stopPlayer and onDestroy
     * release it and set it back to null.
     */
    private MediaPlayer mPlayer;
    /**
     * Kept apart from handler so that removeCallbacksAndMessages(null) in startPlayer clears only
     * the sound stop timer and never the key repeat runnable.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        llFragment = findViewById(R.id.llFragment);
        dlContainer = findViewById(R.id.dlContainer);
        llHome = findViewById(R.id.llHome);
        llSleep = findViewById(R.id.llSleep);
        llAlarm = findViewById(R.id.llAlarm);
        llSettings = findViewById(R.id.llSettings);
        tvLabel = findViewById(R.id.tvLabel);
        llHome.setOnClickListener(this);
        llSleep.setOnClickListener(this);
        llAlarm.setOnClickListener(this);
        llSettings.setOnClickListener(this);
        toolbar.setTitle("");      //设置主标题
        toggle = new ActionBarDrawerToggle(this, dlContainer, toolbar,
                R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // On the settings page, setDrawLayoutIcon swaps the drawer icon for a back arrow, so the
        // same button then returns to the remote page instead of opening the drawer.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (globalVariables.getViewSelection() == "settings") {
                    changePage(1);
                } else {
                    dlContainer.openDrawer(Gravity.START);
                }
                LogUtils.e("+++setToolbarNavigationClickListener.onClick");
            }
        });
        // Draws the indicator to match the drawer's current open or closed state before the
        // listener is attached.
        toggle.syncState();
        dlContainer.addDrawerListener(toggle);
        // Loads settings into App and shows the remote page; it may finish the activity when the
        // phone has no Bluetooth adapter.
        initPageInfo();
        showPrivacy();
        // Indices 0 to 4 follow this add order and are looked up with App.getMusicIndex in
        // startPlayer.
        mItems = new ArrayList<>();
        mItems.add(new Melody(R.raw.rolling_thunder, "惊雷滚滚"));
        mItems.add(new Melody(R.raw.birds_forrest, "林中鸟鸣"));
        mItems.add(new Melody(R.raw.ocean_sea_beach_ambience_with_seaguls, "碧海蓝天"));
        mItems.add(new Melody(R.raw.rain, "大雨滂沱"));
        mItems.add(new Melody(R.raw.white_noise, "白噪滋滋"));
    }

    /**
     * The "showprotocol" preference defaults to true, so the agreement dialog appears until the
     * user confirms once. Confirming stores false and moves on to the permission check; cancelling
     * kills the process. Later launches go straight to the permission check.
     */
    private void showPrivacy() {
        boolean showprotocol = (boolean) SPUtils.get(this, "showprotocol", true);
        if (showprotocol) {
            AlertDialogUtil.showProtocol2Dialog(this, new AlertDialogUtil.OnChooseConfirmListener() {
                @Override
                public void onClick() {
                    SPUtils.put(MainActivity.this, "showprotocol", false);
                    checkXXPermission();
                }
            }, new AlertDialogUtil.OnChooseCancelListener() {
                @Override
                public void onClick() {
                    try {
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            checkXXPermission();
        }
    }

    /**
     * Requests location and storage access when any of the three permissions is missing, but at
     * most once per 48 hours. The stored request time defaults to 0, so the first check always
     * asks.
     */
    private void checkXXPermission() {
        /*********权限**********/
        long permission_time = (long) SPUtils.get(this, "permission_time", 0L);
        long current_time = System.currentTimeMillis();
        if (!XXPermissions.isGrantedPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.MANAGE_EXTERNAL_STORAGE})) {
            // 48 hours is 172,800,000 ms, which still fits in int. Example: a request stored 47
            // hours ago gives a smaller difference, so only the reminder toast is shown.
            if ((current_time - permission_time) >= (48 * 60 * 60 * 1000)) {//两天间隔弹一次框
                XXPermissions.with(this).permission(Manifest.permission.ACCESS_FINE_LOCATION).permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                // allGranted false means some, but not all, of the requested
                                // permissions were granted.
                                if (!allGranted) {
                                    showToast("获取部分权限成功,请在应用-权限中开启位置信息权限，以正常使用蓝牙相关等功能");
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                showToast("请在应用-权限中开启位置信息权限，以正常使用蓝牙相关等功能");
                            }
                        });
                // The timestamp is stored as soon as the request starts, not in the callbacks, so
                // the 48-hour wait begins whether the user grants or denies.
                SPUtils.put(this, "permission_time", current_time);
            } else {
                showToast("请在应用-权限中开启相应权限，以正常使用蓝牙相关等功能");
            }
        }
    }

    private void showToast(String msg) {
        CommonUtils.showShortToastTips(this, msg);
    }

    /**
     * Copies stored preferences into App with their defaults: designation 2, no feedback, auto
     * connect on, Fahrenheit on, a 30-minute duration and volume 0.5. It then decides the link
     * type and, for BLE, prepares the adapter and receiver before the repeat runnable is built.
     */
    private void initPageInfo() {
        //全局变量
        globalVariables = (App) getApplication();
        // Designation default 2 selects Arch13Fragment in changePage, which reads the preference
        // again itself.
        globalVariables.setDesignation((int) SPUtils.get(this, "remoteSelect", 2));
        changePage(1);
        tvLabel.setText(getResources().getString(R.string.remote));
        //获取并保存是否反馈
        globalVariables.setFeedBack((boolean) SPUtils.get(this, "isFeedBack", false));
        globalVariables.setAutoConnect((boolean) SPUtils.get(this, "isAutoConnect", true));
        globalVariables.setFahrenheit((boolean) SPUtils.get(this, "isFahrenheit", true));
        globalVariables.setDuration((int) SPUtils.get(this, "cur_duration", 30));
        globalVariables.setVolume((float) SPUtils.get(this, "cur_volume", 0.5f));
        globalVariables.setViewSelection("remote");
        globalVariables.setMainActivity(this);
        // A phone without BLE is forced into classic mode, and that choice is saved. Otherwise the
        // saved "isBle" value is used, defaulting to true.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            globalVariables.setBle(false);
            SPUtils.put(this, "isBle", false);
        } else {
            globalVariables.setBle((boolean) SPUtils.get(this, "isBle", true));
        }
        // BLE setup: with no adapter the activity finishes; with Bluetooth off the user is asked
        // to enable it. The receiver is registered only while App's broadcast flag is false, and
        // that flag outlives this activity.
        if (globalVariables.isBle()) {
            // 初始化蓝牙管理连接
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // 手机是否支持蓝牙连接
            if (mBluetoothAdapter == null) {
                CustomToast.showToast(getBaseContext(), R.string.error_bluetooth_not_supported, 1000);
                finish();
                return;
            }
            // 蓝牙是否已开启
            if (!mBluetoothAdapter.isEnabled()) {
                askOpenBT();
            }
            if (!globalVariables.isBroadcast()) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                globalVariables.setBroadcast(true);
                LogUtils.d("注册广播");
            }
        }

        //震动
        mVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        //连续发送
        runnable = new Runnable() {
            @Override
            public void run() {
                // handler自带方法实现定时器
                sendContinueMessage();
                // 100毫秒调用一次 可执行多次
                handler.postDelayed(this, 100);
            }
        };
    }

    /**
     * The four navigation items map to pages 1 to 4 of changePage; pages 5 and 6 are reached only
     * through direct changePage calls.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llHome:
                changePage(1);
                break;
            case R.id.llSleep:
                changePage(2);
                break;
            case R.id.llAlarm:
                changePage(3);
                break;
            case R.id.llSettings:
                changePage(4);
                break;
            default:
                break;
        }
    }

    /**
     * Pages 1 to 6 are remote, sleep, alarm, settings, alarm settings and support; each replaces
     * the fragment in llFragment and records the page name in App for back-key and status routing.
     * Any other value replaces nothing, yet the icon update and commit still run. Exceptions are
     * only printed, and the drawer always closes afterwards.
     */
    public void changePage(int pageSelect) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = null;
            // Designations 0 to 6 map to Arch5, Arch8, Arch13, B1, B2, C1 and D1. Any other value
            // leaves the fragment null, commits an empty transaction and keeps the current title
            // and selection.
            switch (pageSelect) {
                case 1:
                    // The designation is reloaded from preferences on every call, so a remote type
                    // changed in settings takes effect the next time page 1 opens.
                    globalVariables.setDesignation((int) SPUtils.get(this, "remoteSelect", 2));
                    if (globalVariables.getDesignation() == 0) {
                        fragment = new Arch5Fragment();
                    } else if (globalVariables.getDesignation() == 1) {
                        fragment = new Arch8Fragment();
                    } else if (globalVariables.getDesignation() == 2) {
                        fragment = new Arch13Fragment();
                    } else if (globalVariables.getDesignation() == 3) {
                        fragment = new B1RemoteFragment();
                    } else if (globalVariables.getDesignation() == 4) {
                        fragment = new B2RemoteFragment();
                    } else if (globalVariables.getDesignation() == 5) {
                        fragment = new C1RemoteFragment();
                    } else if (globalVariables.getDesignation() == 6) {
                        fragment = new D1RemoteFragment();
                    }
                    LogUtils.e("++show Remote" + globalVariables.getDesignation() + (fragment != null));
                    if (null != fragment) {
                        fragmentTransaction.replace(R.id.llFragment, fragment);
                        tvLabel.setText(getResources().getString(R.string.remote));
                        globalVariables.setViewSelection("remote");
                    }
                    break;
                case 2:
                    fragment = new SleepFragment();
                    fragmentTransaction.replace(R.id.llFragment, fragment);
                    tvLabel.setText(getResources().getString(R.string.sleep));
                    globalVariables.setViewSelection("sleep");
                    break;
                case 3:
                    fragment = new AlarmFragment();
                    fragmentTransaction.replace(R.id.llFragment, fragment);
                    tvLabel.setText(getResources().getString(R.string.alarm));
                    globalVariables.setViewSelection("alarm");
                    break;
                case 4:
                    fragment = new SettingsFragment();
                    fragmentTransaction.replace(R.id.llFragment, fragment);
                    tvLabel.setText(getResources().getString(R.string.settings));
                    globalVariables.setViewSelection("settings");
                    break;
                case 5:
                    fragment = new AlarmSettingsFragment();
                    fragmentTransaction.replace(R.id.llFragment, fragment);
                    // Alarm settings reuse the settings title but keep the drawer icon, because
                    // only page 4 gets the back arrow.
                    tvLabel.setText(getResources().getString(R.string.settings));
                    globalVariables.setViewSelection("alarmsettings");
                    break;
                case 6:
                    fragment = new SupportFragment();
                    fragmentTransaction.replace(R.id.llFragment, fragment);
                    tvLabel.setText(getResources().getString(R.string.support));
                    globalVariables.setViewSelection("support");
                    break;
            }
            setDrawLayoutIcon(pageSelect);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the drawer closes even when building or committing the
        // transaction throws.
        dlContainer.closeDrawers();
    }

    /**
     * Page 4 alone shows the back-arrow icon with the drawer indicator off; every other page,
     * including unknown values, restores the drawer icon. Passing 0 to setHomeAsUpIndicator
     * restores the theme's default.
     */
    private void setDrawLayoutIcon(int pageSelect) {
        if (pageSelect == 4) {
            toggle.setDrawerIndicatorEnabled(false);
            toggle.setHomeAsUpIndicator(R.mipmap.btn_return);
        } else {
            toggle.setDrawerIndicatorEnabled(true);
            toggle.setHomeAsUpIndicator(0);
        }
    }

    /**
     * Subscribes to the five service actions the receiver handles, plus the system screen-off
     * action, which triggers a BLE disconnect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_UNCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return intentFilter;
    }

    // 处理各种蓝牙广播
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // 蓝牙已链接
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // Only the flag is set here; packets still cannot be written until discovery
                // supplies both characteristics.
                mConnected = true;
                // 蓝牙已断开
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Clearing the characteristics and the init flag makes writeMessage drop packets
                // and isInit return false until the next discovery; the empty name blanks the
                // settings page's device label.
                mConnected = false;
                isInitSuccess = false;
                sendCharacteristic = null;
                readCharacteristic = null;
                CustomToast.showToast(getBaseContext(), R.string.disconnect, 1000);
                updateDeviceNameStatus("");
                // 初始化蓝牙失败
            } else if (BluetoothLeService.ACTION_GATT_UNCONNECTED.equals(action)) {
                CustomToast.showToast(getBaseContext(), R.string.please_reboot_bt, 1000);
                // 扫描蓝牙服务
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Any exception while reading the discovered services is logged, and the broadcast
                // is otherwise ignored.
                try {

                    if (null == mBluetoothLeService) {    //意外情况
                        LogUtils.e("null == mBluetoothLeService");
                    }
                    // 展示蓝牙连接状态
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                }
                // 接收数据
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Packets with a missing or wrong checksum are dropped before any byte is read.
                if (!checkReturnValue(data)) {
                    return;
                }
                // 维护按钮状态;
                if (16 == data.length) {
                    if (1 == ((data[13] >> 5) & 1)) {
                        return;
                    } else {
                        updateLedStatus(data[14]);
                    }
                } else if (19 == data.length) {
                    if (1 == ((data[13] >> 5) & 1)) {
                        return;
                    } else {
                        updateLedStatus(data[14]);
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 屏幕熄灭或者跳转到主页，关闭蓝牙连接
                LogUtils.d("屏幕熄灭或者跳转到主页，关闭蓝牙连接");
                // Drops the connection and the service binding; the next onResume with auto
                // connect, or any other call to autoConnectedBluetooth, binds again.
                disconnectBleBox();
            }
        }
    };
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected, disconnectBleBox and
     * onDestroy; many callers check it for null before use.
     */
    private BluetoothLeService mBluetoothLeService;

    // 绑定蓝牙服务
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        //连接Service时调用，并传递相应的Binder
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // The activity finishes when the service cannot initialize its Bluetooth side, but the
            // lines below still run for this callback.
            if (!mBluetoothLeService.initialize()) {
                LogUtils.e("Unable to initialize Bluetooth");
                finish();
            }
            LogUtils.d("service 绑定成功");
            // Automatically connects to the device upon successful start-up initialization.
            if (StringUtils.isNotEmpty(mDeviceAddress)) {
                mBluetoothLeService.connect(mDeviceAddress);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.d("onServiceDisconnected");
            if (mBluetoothLeService != null) {
                mBluetoothLeService = null;
            }
        }
    };

    // 自动连接之前链接蓝牙
    public void autoConnectedBluetooth() {
        if (globalVariables.isBle()) {
            if (null == mBluetoothAdapter) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            // 手机是否支持蓝牙连接
            if (mBluetoothAdapter == null) {
                CustomToast.showToast(getBaseContext(), R.string.error_bluetooth_not_supported, 1000);
                finish();
                return;
            }
            // 蓝牙是否已开启
            if (!mBluetoothAdapter.isEnabled()) {
                CustomToast.showToast(getBaseContext(), R.string.please_activate_bt, 1000);
                return;
            }
            if (!mConnected) {
                mDeviceAddress = (String) SPUtils.get(this, "last_connected_address", "");
                mDeviceName = (String) SPUtils.get(this, "last_connected_device", "");
                LogUtils.d("mDeviceAddress:" + mDeviceAddress);
                LogUtils.d("mDeviceName:" + mDeviceName);

                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                // The bind result is only logged; the service reference arrives later through
                // mServiceConnection.
                if (this.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    LogUtils.d("---------------");
                } else {
                    LogUtils.d("===============");
                }
                // Registered once, under the same App-wide flag as in onCreate.
                if (!globalVariables.isBroadcast()) {
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                    globalVariables.setBroadcast(true);
                }
                // mBluetoothLeService is non-null here only while a binding from an earlier call
                // is still active; otherwise the connect happens in onServiceConnected.
                if (mBluetoothLeService != null && StringUtils.isNotEmpty(mDeviceAddress)) {
                    final boolean result = mBluetoothLeService.connect(mDeviceAddress);
                    LogUtils.d("Connect request result=" + result);
                }
            }
        } else {
            if (ioTask == null || ledTask == null) {
                mBtMac = (String) SPUtils.get(this, "last_connected_mac", "");
                mBtName = (String) SPUtils.get(this, "last_connected_name", "");
                LogUtils.d("mBtMac:" + mBtMac);
                LogUtils.d("mBtName:" + mBtName);
                if (StringUtils.isEmpty(mBtMac)) {
                    return;
                } else {
                    // One BluetoothIO and one FurniBusProtocol are shared by both workers:
                    // OutputThread sends keys through them, and InputThread reads replies and gets
                    // this activity for callbacks.
                    btCon = new BluetoothConnection(this);
                    btCon.setPeer(mBtMac);
                    BluetoothIO blueIO = new BluetoothIO(btCon);
                    FurniBusProtocol protocol = new FurniBusProtocol(blueIO);
                    ioTask = new OutputThread(blueIO, protocol);
                    ioTaskThread = new Thread(ioTask, "OutputThread - ioTask");
                    ledTask = new InputThread(protocol, this);
                    ledTaskThread = new Thread(ledTask, "InputThread - ledTask");
                    ioTaskThread.start();
                    ledTaskThread.start();
                }
            }
        }
    }

    // 关闭蓝牙连接
    public void disconnectBleBox() {
        try {
            if (mConnected && null != mBluetoothLeService) {
                mBluetoothLeService.disconnect();
                mConnected = false;
            }
            if (null != mBluetoothLeService) {
                LogUtils.d("解除" + mBluetoothLeService.toString());
                this.unbindService(mServiceConnection);
                if (null != mBluetoothLeService) {
                    mBluetoothLeService = null;
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    // 扫描蓝牙
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                String uuid = gattCharacteristic.getUuid().toString();
                if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    readCharacteristic = gattCharacteristic;
                    mBluetoothLeService.getmBluetoothGatt().setCharacteristicNotification(readCharacteristic, true);
                } else if ("0000ffe9-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    sendCharacteristic = gattCharacteristic;
                }
            }
        }
        // If either UUID is missing, nothing changes, isInitSuccess stays false, and isInit later
        // reports the device as not ready.
        if (null != readCharacteristic && null != sendCharacteristic) {
            isInitSuccess = true;
            CustomToast.showToast(getBaseContext(), R.string.connected_success, 1000);
            updateDeviceNameStatus(mDeviceName);
            Message msg = Message.obtain();
            msg.obj = "initTime";
            handler.sendMessage(msg);
        }

    }

    /**
     * BLE mode unbinds the service, unregisters the receiver and resets App's broadcast flag so
     * the next MainActivity registers again; classic mode stops the worker threads. The player is
     * released in either mode.
     */
    @Override
    protected void onDestroy() {
        LogUtils.d("onDestroy");
        super.onDestroy();
        if (globalVariables.isBle()) {
            try {
                if (null != mBluetoothLeService) {
                    LogUtils.d("解除" + mBluetoothLeService.toString());
                    this.unbindService(mServiceConnection);
                    if (null != mBluetoothLeService) {
                        mBluetoothLeService = null;
                    }
                }

                unregisterReceiver(mGattUpdateReceiver);
                globalVariables.setBroadcast(false);
            } catch (Exception e) {
                LogUtils.e("注销广播");
            }
        } else {
            disconnectClassicBt();
        }
        try {
            if (null != mPlayer) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping and nulling both workers makes autoConnectedBluetooth rebuild the whole chain next
     * time; clearing the peer and the name marks the classic link as idle.
     */
    public void disconnectClassicBt() {
        // 关闭线程 释放资源
        if (null != ioTask) {
            ioTask.stopThread();
            ioTask = null;
        }
        if (null != ledTask) {
            ledTask.stopThread();
            ledTask = null;
        }
        if (null != btCon) {
            btCon.setPeer(null);
        }
        mBtName = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (globalVariables.isAutoConnect()) {
            autoConnectedBluetooth();
        }
        freshVersion();
    }

    private void freshVersion() {
        if (isOnCreateVersion) {
            isOnCreateVersion = false;
            Client.getNewestVersion(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!globalVariables.isBle()) {
            disconnectClassicBt();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!Constants.isTopActivity(getApplicationContext(), "com.belririo.tempur_china.activity.MainActivity")) {
            if (globalVariables.isBle()) {
                disconnectBleBox();
            } else {
                disconnectClassicBt();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            if (!globalVariables.getViewSelection().equals("remote")) {
                changePage(1);
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public void onBackPressed() {
        if (!globalVariables.getViewSelection().equals("remote")) {
            changePage(1);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * 8-byte key packet: three fixed header bytes, the low 32 bits of key in little-endian order
     * in bytes 3 to 6, and the checksum in byte 7. Example: key 0x0102 gives bytes 3 to 6 = 0x02,
     * 0x01, 0x00, 0x00; any bits above 32 are dropped.
     */
    public byte[] buildBluetoothPackage(long key) {
        byte[] sendText = new byte[8];
        sendText[0] = (byte) 229;
        sendText[1] = (byte) 254;
        sendText[2] = (byte) 22;
        sendText[3] = (byte) key;
        sendText[4] = (byte) (key >>> 8);
        sendText[5] = (byte) (key >>> 16);
        sendText[6] = (byte) (key >>> 24);
        sendText[7] = (byte) calcChecksum(sendText);
        return sendText;
    }

    /**
     * Layout is two header bytes, the name from byte 2 up to byte 16, and the checksum in byte 17.
     * That leaves room for at most 15 name bytes, so a longer name loses whole characters from its
     * end; unused bytes stay zero.
     */
    public byte[] buildDeviceNamePackage(String name) {
        byte[] sendText = new byte[18];
        // String.getBytes uses the platform charset, UTF-8 on Android, so the limit counts bytes,
        // not characters. Example: six characters of 3 bytes each (18 bytes) are cut to five (15
        // bytes).
        while (name.getBytes().length > 15) {
            name = name.substring(0, name.length() - 1);
        }
        byte[] sendTextArr = name.getBytes();
        sendText[0] = (byte) 239;
        sendText[1] = (byte) 2;
        for (int i = 2; i < sendTextArr.length + 2; i++) {
            sendText[i] = sendTextArr[i - 2];
        }
        // The checksum covers bytes 0 to 16, including any zero padding after the name.
        sendText[17] = (byte) calcChecksum(sendText);
        return sendText;
    }

    public void sendDeviceName(String name) {
        writeMessage(buildDeviceNamePackage(name));
    }

    /**
     * Sums every byte except the last as signed values and returns the bitwise NOT; callers keep
     * the low 8 bits. The last slot must hold the checksum position. Example: {1, 2, 3, x} sums to
     * 6, and ~6 = -7, which is 0xF9 as a byte.
     */
    public int calcChecksum(byte[] packet) {
        int checksum = 0x00;
        for (int i = 0; i < packet.length - 1; i++) {
            checksum += packet[i];
        }
        return ~checksum;
    }

    /**
     * A status packet is valid when it is not empty and its last byte is the checksum.
     */
    public boolean checkReturnValue(byte[] data) {
        // Recomputes the checksum over all but the last byte and compares low 8 bits. Example: {5,
        // 3, 0xF7} sums to 8, ~8 is 0xF7, so the check passes.
        return data != null && data.length > 0 && data[data.length - 1] == (byte) calcChecksum(data);
    }

    // 发送单独设置项
    private void writeMessage(byte[] message) {
        if (null != sendCharacteristic && null != readCharacteristic && null != mBluetoothLeService) {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte byteChar : message) {
                stringBuilder.append(byteChar).append("|");
            }
            LogUtils.e(stringBuilder.toString());
            // The value must be set on the characteristic before the service writes it.
            sendCharacteristic.setValue(message);
            mBluetoothLeService.writeCharacteristic(sendCharacteristic);
        }
    }

    /**
     * Reads keyCode at send time, so each tick of the repeat sends the latest key.
     */
    private void sendContinueMessage() {
        writeMessage(buildBluetoothPackage(keyCode));
    }

    public void sendSingleMessage(long key) {
        writeMessage(buildBluetoothPackage(key));
    }

    /**
     * BLE posts the repeat runnable at once, and it keeps sending every 100 ms until stopTimer;
     * stopTimer removes every pending post of it. Classic mode queues the key on the output worker
     * and interrupts its thread, which needs a running session.
     */
    public void setContinueKeyCode(long key) {
        keyCode = key;
        if (globalVariables.isBle()) {
            handler.postDelayed(runnable, 0);
        } else {
            ioTask.addKey((int) keyCode);
            ioTaskThread.interrupt();
        }
    }

    /**
     * In BLE mode the repeat stops first, then a single key 0 is sent if connected. In classic
     * mode the key buffer is set to 0, and the output thread is interrupted as in
     * setContinueKeyCode. With no output task (none started, or stopped on pause) no key is held.
     */
    public void buttonUp() {
        if (globalVariables.isBle()) {
            stopTimer();
            if (ismConnected()) {
                sendSingleMessage(0);
            }
        } else if (null != ioTask) {
            ioTask.changeKeybuffer(0);
            ioTaskThread.interrupt();
        }
    }

    public void stopTimer() {
        handler.removeCallbacks(runnable);
    }

    /**
     * Vibrates for 500 ms using the vibrator obtained in initPageInfo.
     */
    public void vibrate() {
        mVibrator.vibrate(500);
    }

    /**
     * Request codes 11 and 12 both lead onActivityResult back to the remote page and a new auto
     * connect.
     */
    public void goBleSearchActivity() {
        startActivityForResult(new Intent(this, BluetoothSearchActivity.class), 11);
    }

    public void goClassicSearchActivity() {

        startActivityForResult(new Intent(this, BluetoothSearchActivityBaseClass.class), 12);
    }

    /**
     * Requires a bound service. When either characteristic is missing or discovery has not
     * completed, it asks the service to disconnect and reports false.
     */
    public boolean isInit() {
        if (null == sendCharacteristic || null == readCharacteristic || !isInitSuccess) {
            mBluetoothLeService.disconnect();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Declining the enable dialog only shows a toast; no connection is tried until the
                // next resume or search.
                if (resultCode == RESULT_CANCELED) {
                    CustomToast.showToast(getBaseContext(), R.string.please_activate_bt, 1000);
                    return;
                }
                // 打开蓝牙
                if (resultCode == RESULT_OK) {
                    LogUtils.d("打开蓝牙");
                    if (globalVariables.isAutoConnect()) {
                        autoConnectedBluetooth();
                    }
                }
                break;
            case 11:
            case 12:
                changePage(1);
                autoConnectedBluetooth();
                break;
            case 1001:
                LogUtils.e("write settings back from system");
                EventBus.getDefault().post(new MessageEvent(3, 0, ""));
                break;
        }
    }

    public void askOpenBT() {
        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(btIntent, REQUEST_ENABLE_BT);
    }

    /**
     * The toast appears only while the remote page is shown; runOnUiThread lets callers on other
     * threads use it.
     */
    public void showRemoteMessage(@StringRes final int message) {
        if (globalVariables.getViewSelection().equals("remote")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    CustomToast.showToast(getBaseContext(), message, 2000);
                }
            });
        }
    }

    public void showMessage(@StringRes final int message) {
        runOnUiThread(new Runnable() {
            public void run() {
                CustomToast.showToast(getBaseContext(), message, 2000);
            }
        });
    }

    /**
     * Only acts while the settings page is shown, and passes the name to each attached
     * SettingsFragment; an empty name is how disconnects blank the label.
     */
    public void updateDeviceNameStatus(final String name) {
        if (globalVariables.getViewSelection().equals("settings")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof SettingsFragment) {
                            SettingsFragment settingsFragment = (SettingsFragment) fragment;
                            settingsFragment.setDeviceName(name);
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards the status byte only while the remote page is shown, to whichever of the seven
     * remote fragment types is attached; other fragments are skipped.
     */
    public void updateLedStatus(final byte status) {
        if (globalVariables.getViewSelection().equals("remote")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof Arch13Fragment) {
                            Arch13Fragment remoteFragment = (Arch13Fragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        } else if (fragment instanceof Arch5Fragment) {
                            Arch5Fragment remoteFragment = (Arch5Fragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        } else if (fragment instanceof Arch8Fragment) {
                            Arch8Fragment remoteFragment = (Arch8Fragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        } else if (fragment instanceof B1RemoteFragment) {
                            B1RemoteFragment remoteFragment = (B1RemoteFragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        } else if (fragment instanceof B2RemoteFragment) {
                            B2RemoteFragment remoteFragment = (B2RemoteFragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        } else if (fragment instanceof C1RemoteFragment) {
                            C1RemoteFragment remoteFragment = (C1RemoteFragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        } else if (fragment instanceof D1RemoteFragment) {
                            D1RemoteFragment remoteFragment = (D1RemoteFragment) fragment;
                            remoteFragment.updateTimerStatus(status);
                        }
                    }
                }
            });
        }
    }

    public boolean ismConnected() {
        return mConnected;
    }

    public void setmConnected(boolean mConnected) {
        this.mConnected = mConnected;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public void setmDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public BluetoothLeService getmBluetoothLeService() {
        return mBluetoothLeService;
    }

    public void setmBluetoothLeService(BluetoothLeService mBluetoothLeService) {
        this.mBluetoothLeService = mBluetoothLeService;
    }

    public String getmBtName() {
        return mBtName;
    }

    public void setmBtName(String mBtName) {
        this.mBtName = mBtName;
    }

    /**
     * The classic link counts as connected only while BluetoothConnection holds a socket.
     */
    public Boolean getBtConnect() {
        if (null != btCon && btCon.getSocket() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null context or when no active network exists; otherwise it reports
     * whether the active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    // 生成设置当前时间的数据包
    public byte[] getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int secondTime = calendar.get(Calendar.SECOND);
        byte[] time = new byte[10];
        time[0] = (byte) 0xE7;
        time[1] = (byte) 0x80;
        time[2] = 0x01;
        time[3] = (byte) (year - 1900);
        time[4] = (byte) month;
        time[5] = (byte) day;
        time[6] = (byte) hour;
        time[7] = (byte) min;
        time[8] = (byte) secondTime;
        time[9] = (byte) calcChecksum(time);
        // The logged month is the zero-based value that is sent, not the calendar month number.
        LogUtils.i("current Time:" + year + "-" + month + "-" + day + " " + hour + ":" + min + ":" + secondTime);
        return time;
    }

    public void sendMessage(byte[] message) {
        writeMessage(message);
    }

    /**
     * Builds a fixed 4-byte packet and sends it twice, 400 ms apart, so the calling thread blocks
     * for about 800 ms. Byte 3 is zeroed first but never enters the checksum, which skips the last
     * byte.
     */
    public void oneKeyShutDown() {
        byte[] message = new byte[4];
        message[0] = (byte) 225;
        message[1] = (byte) 128;
        message[2] = 0x04;
        message[3] = 0x00;
        message[3] = (byte) calcChecksum(message);
        try {
            for (int i = 0; i < 2; i++) {
                sendMessage(message);
                Thread.sleep(400);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false while the service is discovering or when no initialized connection exists. In
     * that case the "no device" toast is shown on the remote page. Any exception is logged and
     * reported as false.
     */
    public static boolean autoConnectBT(MainActivity mainActivity, App globalVariables) {
        try {
            if (null != mainActivity.getmBluetoothLeService() &&
                    mainActivity.getmBluetoothLeService().isDiscovering) {
                return false;
            } else {
                // Starts or refreshes the link when auto connect is on; a connect requested here
                // counts only once the connected broadcast has set mConnected.
                if (globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // isInit runs only when connected, and its disconnect side effect applies when
                // discovery has not supplied both characteristics.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
            return false;
        }
    }

    /**
     * Each byte becomes two uppercase hex digits; masking with 0xFF turns negative bytes into 0 to
     * 255 first. Example: {0x0A, (byte) 0xFF} gives "0AFF", and null input returns null.
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestData(MessageEvent message) {
        switch (message.getEventType()) {
            // 展示助眠详情内容
            case 14:
                startActivity(new Intent(this, WebViewActivity.class).putExtra("status", message.getCode()));
                break;
            // 获得最新版本
            case 4:
                disposeGetNewVersion(message);
                break;
            // 播放或停止
            case 9:
                if (null != mPlayer) {
                    if (mPlayer.isPlaying()) {
                        stopPlayer();
                    } else {
                        startPlayer();
                    }
                } else {
                    startPlayer();
                }
                break;
            case 11:
                if (null != mPlayer && mPlayer.isPlaying()) {
                    mPlayer.setVolume(globalVariables.getVolume(), globalVariables.getVolume());
                }
                break;
            case 7:
            case 8:
                // With a player that exists but is not playing, 7 and 8 do nothing; with no player
                // they start one.
                if (null != mPlayer) {
                    if (mPlayer.isPlaying()) {
                        stopPlayer();
                        startPlayer();
                    }
                } else {
                    startPlayer();
                }
                break;
            case 10:
                // Event 10 always reports the resulting state as event 12, even when the player
                // already matched the flag.
                if (globalVariables.isMusicPlaying()) {
                    if (null == mPlayer || !mPlayer.isPlaying()) {
                        startPlayer();
                    }
                    EventBus.getDefault().post(new MessageEvent(12, 1, ""));
                } else {
                    if (null != mPlayer && mPlayer.isPlaying()) {
                        stopPlayer();
                    }
                    EventBus.getDefault().post(new MessageEvent(12, 0, ""));
                }
                break;
        }
    }

    /**
     * Clears App's playing flag, stops and releases the player, and posts event 12 with code 0.
     * Callers check mPlayer for null first; only IllegalStateException is caught.
     */
    public void stopPlayer() {
        try {
            globalVariables.setMusicPlaying(false);
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            EventBus.getDefault().post(new MessageEvent(12, 0, ""));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks playing, posts event 13, plays melody mItems[musicIndex] on a loop at App's volume,
     * posts event 12 with code 1, then schedules a stop after the duration in minutes. Example: 30
     * minutes gives 30 * 60 * 1000 = 1,800,000 ms.
     */
    public void startPlayer() {
        globalVariables.setMusicPlaying(true);
        EventBus.getDefault().post(new MessageEvent(13, 0, ""));
        mIndex = globalVariables.getMusicIndex();
        mPlayer = MediaPlayer.create(MainActivity.this, mItems.get(mIndex).getId());
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setLooping(true);
        mPlayer.start();
        mPlayer.setVolume(globalVariables.getVolume(), globalVariables.getVolume());
        EventBus.getDefault().post(new MessageEvent(12, 1, ""));
        // 到设定时长后停止播放
        // The timer of an earlier start is dropped first, so it cannot stop this one early.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the timer fires, it posts the stopped state and stops the player only if
                // one is still playing.
                LogUtils.e("++++dhandler end");
                try {
                    EventBus.getDefault().post(new MessageEvent(12, 0, ""));
                    if (null != mPlayer && mPlayer.isPlaying()) {
                        stopPlayer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, globalVariables.getDuration() * 60 * 1000);
    }

    /**
     * Code 0 means the version query succeeded: the date and raw JSON are stored, then the remote
     * and installed versions are compared numerically part by part. The first larger remote part
     * shows the dialog, and a smaller part stops the comparison. Example: "1.2.10" vs "1.2.9"
     * shows it; "1.3" vs "1.3.1" does not. Parse errors are printed.
     */
    private void disposeGetNewVersion(MessageEvent message) {
        try {
            if (message.getCode() == 0) {
                SPUtils.put(this, "version_update_time", DateTime.now().toString("yyyy-MM-dd"));
                SPUtils.put(this, "version_info", (String) message.getMessage());
                JSONObject jsonObject = new JSONObject((String) message.getMessage());
                String nowVersion = AppUtils.getVersionName(this);
                String[] version1Array = jsonObject.getString("version").split("\\.");
                String[] version2Array = nowVersion.split("\\.");
                int index = 0;
                int minLen = Math.min(version1Array.length, version2Array.length);
                while (index < minLen) {
                    if (Integer.parseInt(version1Array[index]) > Integer.parseInt(version2Array[index])) {
                        LogUtils.e("true" + version1Array[index] + ",     " + version2Array[index]);
                        showUpdateDialog(jsonObject.getString("version"), jsonObject.getString("features"), jsonObject.getString("download_address"));
                        break;
                    } else if (Integer.parseInt(version1Array[index]) == Integer.parseInt(version2Array[index])) {
                        index++;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming on Wi-Fi starts the download at once; on any other network a second dialog asks
     * first. Cancelling the update dialog does nothing.
     */
    private void showUpdateDialog(String version, String features, String downloadAddress) {
        Context context = this;
        AlertDialogUtil.showUpdateDialog(this, features, "V" + version, new AlertDialogUtil.OnChooseConfirmListener() {
                    @Override
                    public void onClick() {
                        if (CommonUtils.isWifi(context)) {
                            CommonUtils.showShortToastTips(context, "开始下载");
                            UpdateDialog.goToDownload(context, downloadAddress);
                        } else {
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.download_no_wifi)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonUtils.showShortToastTips(context, "开始下载");
                                            UpdateDialog.goToDownload(context, downloadAddress);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.android_auto_update_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true)
                                    .show();
                        }
                    }
                },
                new AlertDialogUtil.OnChooseCancelListener() {
                    @Override
                    public void onClick() {
                    }
                });
    }
}
