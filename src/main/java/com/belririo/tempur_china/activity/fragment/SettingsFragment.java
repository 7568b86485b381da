/*
 * Runs the settings screen. Three switches mirror flags held on the App object, and each change is
 * written both to App and to SPUtils. onResume re-reads App so the switches and the device label
 * follow changes made elsewhere. A seven-item segmented control picks a remote level, which is
 * saved under "remoteSelect" and pushed to App. Tapping the device selector checks location
 * permission, requests it on a throttle, then hands off to MainActivity's BLE or classic search
 * according to App.isBle(). Views are bound in onCreateView, but listeners and mainActivity are
 * set in onActivityCreated, which the fragment lifecycle runs before onResume reads mainActivity.
 */
package com.belririo.tempur_china.activity.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.apkfuns.logutils.LogUtils;
import com.dld.view.SegmentedControlItem;
import com.dld.view.SegmentedControlView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.WebViewActivity;
import com.belririo.tempur_china.util.CommonUtils;
import com.belririo.tempur_china.util.SPUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
    /**
     * Application-wide state shared with other screens; it holds the feedback, auto-connect and
     * BLE flags that the switches display and write.
     */
    private App globalVariables;
    private SwitchButton sbFeedBackOn;
    private SwitchButton sbAutoConnectOn;
    private SegmentedControlView scvRemote;
    private ToggleButton toggleBluetoothVersionOn;
    private TextView btnSelectDevice;
    private TextView connectedDeviceName;
    private LinearLayout llFeed, llPrivacy;
    /**
     * Stays null until onActivityCreated, so nothing that uses it may run before that callback.
     */
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mview = inflater.inflate(R.layout.activity_setting, container, false);
        sbFeedBackOn = (SwitchButton) mview.findViewById(R.id.sbFeedBackOn);
        sbAutoConnectOn = (SwitchButton) mview.findViewById(R.id.sbAutoConnectOn);
        scvRemote = (SegmentedControlView) mview.findViewById(R.id.scvRemote);
        btnSelectDevice = (TextView) mview.findViewById(R.id.btnSelectDevice);
        toggleBluetoothVersionOn = (ToggleButton) mview.findViewById(R.id.toggleBluetoothVersionOn);
        connectedDeviceName = (TextView) mview.findViewById(R.id.ConnectedDevice);
        llFeed = (LinearLayout) mview.findViewById(R.id.llFeed);
        llPrivacy = (LinearLayout) mview.findViewById(R.id.llPrivacy);

        // The cast only succeeds if the manifest's Application class is App.
        globalVariables = (App) getActivity().getApplication();
        // The initial switch states are set here, before onActivityCreated attaches the change
        // listeners, so restoring them does not write anything back to SPUtils.
        sbFeedBackOn.setChecked(globalVariables.isFeedBack());
        sbAutoConnectOn.setChecked(globalVariables.isAutoConnect());
        toggleBluetoothVersionOn.setChecked(globalVariables.isBle());

        // On hardware without Bluetooth LE the toggle is locked in whatever state App.isBle() gave
        // it.
        if (!getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            toggleBluetoothVersionOn.setEnabled(false);
        }
        // If the package lookup throws, this default stays and the label reads "Vunknown".
        String version = "unknown";
        try {
            PackageInfo packInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionInfo = (TextView) mview.findViewById(R.id.versionInfo);
        // For example, versionName "1.2.0" is shown as "V1.2.0".
        versionInfo.setText("V" + version);
        return mview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switches are re-read on every resume, because the flags on App may have changed
        // while this fragment was hidden.
        sbFeedBackOn.setChecked(globalVariables.isFeedBack());
        sbAutoConnectOn.setChecked(globalVariables.isAutoConnect());
        toggleBluetoothVersionOn.setChecked(globalVariables.isBle());
        // A name is shown only for the transport that matches the BLE flag and only when it is
        // connected; otherwise the label keeps whatever text it had before.
        if (globalVariables.isBle()) {
            if (mainActivity.ismConnected()) {
                LogUtils.e("++=" + mainActivity.getmDeviceName());
                connectedDeviceName.setText(mainActivity.getmDeviceName());
            }
        } else {
            if (mainActivity.getBtConnect()) {
                connectedDeviceName.setText(mainActivity.getmBtName());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single listener instance serves all three views and dispatches on the view id.
        ButtonListener buttonListener = new ButtonListener();
        btnSelectDevice.setOnTouchListener(buttonListener);
        llFeed.setOnTouchListener(buttonListener);
        llPrivacy.setOnTouchListener(buttonListener);
        CheckedChangeListener checkedChangeListener = new CheckedChangeListener();
        sbFeedBackOn.setOnCheckedChangeListener(checkedChangeListener);
        sbAutoConnectOn.setOnCheckedChangeListener(checkedChangeListener);
        toggleBluetoothVersionOn.setOnCheckedChangeListener(checkedChangeListener);
        // Both the touch and check listeners and onResume depend on this reference.
        mainActivity = (MainActivity) getActivity();
        /**
         * 遥控器档位
         */
        List<SegmentedControlItem> segmentedControlItems = new ArrayList<SegmentedControlItem>();
        // The order of these adds defines positions 0 to 6, and those positions are the values
        // saved and sent to App.
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_low)));
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_mid)));
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_high)));
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_b1)));
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_b2)));
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_c1)));
        segmentedControlItems.add(new SegmentedControlItem(getResources().getString(R.string.remote_d1)));
        scvRemote.addItems(segmentedControlItems);
        // The stored value is the position passed to onItemClick, fed straight back to
        // setSelectedItem. It defaults to 2 when nothing has been saved, which is the third of the
        // seven items added above.
        int selected = (int) SPUtils.get(getContext(), "remoteSelect", 2);
        scvRemote.setSelectedItem(selected);
        scvRemote.setOnSegItemClickListener(new SegmentedControlView.OnSegItemClickListener() {
            @Override
            public void onItemClick(SegmentedControlItem segItem, int position) {
                try {
                    Context context = SettingsFragment.this.getContext();
                    // While the fragment is detached getContext() is null, and the click is then
                    // neither saved nor forwarded.
                    if (context != null) {
                        LogUtils.d(String.format(Locale.getDefault(),"click scvRemote selected:%d",position));
                        SPUtils.put(SettingsFragment.this.getContext(), "remoteSelect", position);
                        // App receives the same raw position that was just stored, for example 4
                        // for the fifth item.
                        globalVariables.setDesignation(position);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    private void showToast(String message) {
        CommonUtils.showShortToastTips(getActivity(), message);
    }

    /**
     * onTouch returns true for every event, so the view consumes the whole gesture. Actions run
     * only on ACTION_UP, which still arrives when the finger slides off the view before release.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.btnSelectDevice:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The 0L default means that the first tap with permission missing always
                        // passes the time check below.
                        long oldTime = (long) SPUtils.get(getContext(), "permission_time", 0L);
                        long curTime = System.currentTimeMillis();
                        String[] permissions = new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        };

                        // The request is skipped only if both location permissions are already
                        // granted.
                        if (!XXPermissions.isGrantedPermission(getContext(), permissions)) {
                            // ask again at most once every 48 hours
                            if (curTime - oldTime >= 172800000L) {
                                XXPermissions.with(getActivity())
                                        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        .request(new OnPermissionCallback() {

                                            @Override
                                            public void onGranted(List<String> permissions, boolean all) {
                                                // all is false when only some permissions were
                                                // granted; in that case no search is started and
                                                // only a toast is shown.
                                                if (all) {
                                                    goNextBluetooth();
                                                } else {
                                                    showToast("获取部分权限成功,请在应用-权限中开启位置信息权限，以正常使用蓝牙相关等功能");
                                                }
                                            }

                                            @Override
                                            public void onDenied(List<String> permissions, boolean never) {
                                                showToast("请在应用-权限中开启位置信息权限，以正常使用蓝牙相关等功能");
                                            }
                                        });
                                // The timestamp is saved right after the request is launched, not
                                // in the callback, so a denied or dismissed dialog also starts the
                                // waiting period.
                                SPUtils.put(getActivity(), "permission_time", curTime);
                            } else {
                                showToast("请在应用-权限中开启相应权限，以正常使用蓝牙相关等功能");
                            }
                        } else {
                            goNextBluetooth();
                        }

                    }
                    break;
                case R.id.llFeed:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mainActivity.changePage(6);
                    }
                    break;
                case R.id.llPrivacy:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        startActivity(new Intent(getActivity(), WebViewActivity.class));
                    }
                    break;

            }

            return true;
        }
    }

    /**
     * Picks the search screen from the current BLE flag, so flipping the toggle before tapping
     * changes which search opens.
     */
    private void goNextBluetooth() {
        LogUtils.e("+++" + globalVariables.isBle());
        if (globalVariables.isBle()) {
            mainActivity.goBleSearchActivity();
        } else {
            mainActivity.goClassicSearchActivity();
        }
    }

    /**
     * Each case updates App first and then persists under a matching SPUtils key ("isFeedBack",
     * "isAutoConnect", "isBle"), which keeps the two stores in step.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sbFeedBackOn:
                    globalVariables.setFeedBack(isChecked);
                    SPUtils.put(getContext(), "isFeedBack", isChecked);
                    break;
                case R.id.sbAutoConnectOn:
                    globalVariables.setAutoConnect(isChecked);
                    SPUtils.put(getContext(), "isAutoConnect", isChecked);
                    break;
                case R.id.toggleBluetoothVersionOn:
                    globalVariables.setBle(isChecked);
                    SPUtils.put(getContext(), "isBle", isChecked);
                    // Switching transport drops the other link. Turning BLE off while a BLE device
                    // is connected disconnects it, and turning it on while classic Bluetooth is
                    // connected disconnects that link; in both cases the name label is cleared.
                    if (!isChecked && mainActivity.ismConnected()) {
                        mainActivity.disconnectBleBox();
                        connectedDeviceName.setText("");
                    } else {
                        if (isChecked && mainActivity.getBtConnect()) {
                            mainActivity.disconnectClassicBt();
                            connectedDeviceName.setText("");
                        }
                    }

                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Lets other code update the connected-device label. It needs onCreateView to have run,
     * because that is where connectedDeviceName is bound.
     */
    public void setDeviceName(String name) {
        connectedDeviceName.setText(name);
    }
}
