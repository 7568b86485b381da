/*
 * Builds a bed remote-control screen: a layout of thirteen buttons and a timer icon, with each
 * button's touch events turned into key codes that the hosting MainActivity sends. onCreateView
 * binds the views and the App object, then onActivityCreated attaches one shared touch listener
 * and caches the activity; the listener relies on both steps having run. App.isBle() picks between
 * two ways of sending: in BLE mode some keys send one code on release, while in the other mode
 * every key sets a held code on press and calls buttonUp on release or cancel. updateTimerStatus
 * only swaps the timer icon.
 */
package com.belririo.tempur_china.activity.fragment.remote.v2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;

/**
 * Silences the lint warning raised because the buttons get touch listeners that handle raw events
 * without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class B2RemoteFragment extends Fragment {

    /**
     * Icon whose drawable updateTimerStatus replaces; bound in onCreateView.
     */
    private ImageView ivTimer;

    /**
     * Null until onActivityCreated runs, yet every touch event dereferences it, so the listener
     * must not be attached before this field is set.
     */
    private MainActivity mainActivity;

    /**
     * Each of these is bound in onCreateView and registered with the shared listener in
     * onActivityCreated; a new button needs both steps plus a case in the listener's switch.
     */
    private Button btnTimer, btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnFlat, btnZg, btnLevel1, btnLevel2, btnLevel3, btnReset;

    /**
     * Read on every touch for the vibration-feedback, BLE-mode and auto-connect flags, so changing
     * those flags takes effect on the next event.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_b2, container, false);

        ivTimer = view.findViewById(R.id.ivTimer);
        btnTimer = view.findViewById(R.id.btnTimer);
        btnLevel1 = view.findViewById(R.id.btnLevel1);
        btnLevel2 = view.findViewById(R.id.btnLevel2);
        btnLevel3 = view.findViewById(R.id.btnLevel3);
        btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
        btnMasFootAdd = view.findViewById(R.id.btnMasFootAdd);
        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);
        btnFootUp = view.findViewById(R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);
        btnZg = view.findViewById(R.id.btnZg);
        btnFlat = view.findViewById(R.id.btnFlat);
        btnReset = view.findViewById(R.id.btnReset);

        // The activity is attached while onCreateView runs, so getActivity() is non-null here.
        globalVariables = (App) getActivity().getApplication();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single listener instance serves all thirteen buttons and tells them apart by view id.
        ButtonListener buttonListener = new B2RemoteFragment.ButtonListener();
        Button[] views = new Button[]{btnTimer, btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown, btnZg, btnFlat, btnFootDown, btnFootUp, btnLevel2, btnLevel3, btnReset, btnLevel1};
        for (Button view : views
        ) {
            // A touch listener is used instead of a click listener so that both press and release
            // are seen, which the hold-to-move keys need.
            view.setOnTouchListener(buttonListener);
        }
        // Set after the listeners are attached, but both happen in this one call, so no touch can
        // arrive in between.
        mainActivity = (MainActivity) getActivity();
    }


    /**
     * Maps the status byte to an icon: -1 shows the off icon, and 1, 2 and 3 show the 10, 20 and
     * 30 minute icons, so a status of 2 gives the 20 minute icon. Any other value, 0 included,
     * matches no case and leaves the current icon in place.
     */
    public void updateTimerStatus(byte timerStatus) {
        switch (timerStatus) {
            case -1:
                ivTimer.setImageResource(R.drawable.ic_timer_off);
                break;
            case 1:
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 2:
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 3:
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
        }
    }


    /**
     * Inner class, so it reads the fragment's globalVariables and mainActivity fields directly at
     * each event.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The feedback flag is read once per event and used only to decide whether a press
            // vibrates.
            boolean isOn = globalVariables.isFeedBack();
            // Connection gating comes before the per-key switch, and each branch may consume the
            // event early with return true so that no key code is set or sent.
            if (globalVariables.isBle()) {
                if (mainActivity.getmBluetoothLeService() != null) {
                    // While discovery runs, every event is swallowed and nothing is sent; a
                    // release or cancel still stops a held key through buttonUp.
                    if (mainActivity.getmBluetoothLeService().isDiscovering) {
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        }
                        return true;
                    }
                }
                // On a press with auto-connect enabled, a connection attempt is requested first,
                // but the connection checks just below still run on this same event.
                if (MotionEvent.ACTION_DOWN == event.getAction() && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // While BLE is not connected or not initialised, only ACTION_UP gets through to
                // the switch; every other action, cancel and move included, shows the no-device
                // message and is consumed.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    if (MotionEvent.ACTION_UP != event.getAction()) {
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }
            } else {
                // Same auto-connect request on press as in the BLE branch.
                if (MotionEvent.ACTION_DOWN == event.getAction() && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // In the non-BLE mode every event but release and cancel is stopped while
                // disconnected, so buttonUp still ends a key held when the link dropped.
                if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
                        && MotionEvent.ACTION_CANCEL != event.getAction()) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }
            // Each key code is a 32-bit value written as eight hex digits and parsed with radix
            // 16; for example "00000200" parses to 512.
            switch (v.getId()) {
                case R.id.btnTimer://睡觉时间

                    // Release and cancel end the key; the press branch below starts it. Move
                    // events match neither branch and do nothing.
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // In BLE mode the code goes out once, on release; nothing is sent on
                            // press apart from the vibration, nor on cancel.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        // Vibration happens on press in both modes, before any code is stored.
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            // In the non-BLE mode the press stores a held code, and the buttonUp
                            // call on release or cancel ends it.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                        }
                    }
                    break;
                // Same press/release pattern as the timer key, with code 0x00080000.
                case R.id.btnLevel1:
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00080000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00080000", 16));
                        }
                    }
                    break;
                // Same pattern as the timer key, with code 0x00000800.
                case R.id.btnMasHeadAdd://背部加
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                // Same pattern, with code 0x08000000 sent once on release in BLE mode or held
                // while pressed otherwise.
                case R.id.btnFlat://平躺数据请求
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                    break;
                // Same pattern, with code 0x00000400.
                case R.id.btnMasFootAdd://腿部加
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                    break;
                // The four head and foot movement keys use hold-to-move in both modes: the code is
                // set on press and buttonUp ends it, with no isBle check.
                case R.id.btnHeadUp://背部升
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        // The four movement codes are the single bits 1, 2, 4 and 8, one per key.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                // Head down holds code 2 until release or cancel.
                case R.id.btnHeadDown://背部降
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                // Foot up holds code 4 until release or cancel.
                case R.id.btnFootUp://腿升
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                // Foot down holds code 8 until release or cancel.
                case R.id.btnFootDown://腿降
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                // Same single-send or held pattern as the timer key, with code 0x00001000.
                case R.id.btnZg://Zg点数据请求
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                    break;
                // Same pattern, with code 0x00100000.
                case R.id.btnLevel2://事前Memory1数据请求
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00100000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00100000", 16));
                        }
                    }
                    break;
                // Same pattern, with code 0x00200000.
                case R.id.btnLevel3://事前Memory2数据请求
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00200000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00200000", 16));
                        }
                    }
                    break;
                // Reset is held in both modes, like the movement keys, but is not one of them.
                case R.id.btnReset:
                    if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isOn) {
                            mainActivity.vibrate();
                        }
                        // 0x08001000 is the bitwise OR of the flat code 0x08000000 and the Zg code
                        // 0x00001000.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
            }
            // Every event that reaches here is consumed, so the Button's own onTouchEvent never
            // runs for these views, and no click or pressed-state handling happens.
            return true;
        }
    }
}
