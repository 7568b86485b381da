/*
 * Drives a remote screen of thirteen buttons and a timer icon, turning touches into key codes that
 * are passed to the hosting MainActivity. onCreateView inflates remote_b1 and caches the views and
 * the App object. onActivityCreated then attaches one shared ButtonListener to every button and
 * caches the activity. The listener checks App's mode and auto-connect flags and the activity's
 * connection state, then either holds a code from press to release or, for six keys in BLE mode,
 * sends one message on release. updateTimerStatus is the one inbound call and only swaps the timer
 * icon, so it needs onCreateView to have run.
 */
package com.belririo.tempur_china.activity.fragment.remote.v2;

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

public class B1RemoteFragment extends Fragment {

    /**
     * Display only; it is not in the listener's button array. updateTimerStatus sets its image, so
     * that call must come after onCreateView has bound it.
     */
    private ImageView ivTimer;

    private Button btnTimer;

    private Button btnHeadUp;

    private Button btnHeadDown;

    private Button btnFootUp;

    private Button btnFootDown;

    private Button btnZg;

    private Button btnTv;

    private Button btnLounge;

    private Button btnFlat;


    private Button btnReset;


    /**
     * Set in onCreateView; the listener reads its feedback, BLE-mode and auto-connect flags on
     * every touch event.
     */
    App globalVariables;

    /**
     * All commands and connection queries from the listener go through this field, which
     * onActivityCreated assigns before any touch can be delivered.
     */
    private MainActivity mainActivity;

    /**
     * Bound and given the shared listener like the buttons declared above; the field order has no
     * effect.
     */
    private Button btnLevel;

    private Button btnMasHeadAdd;

    private Button btnMasFootAdd;

    public B1RemoteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.remote_b1, container, false);
        ivTimer = view.findViewById(R.id.ivTimer);
        btnTimer = view.findViewById(R.id.btnTimer);
        btnLevel = view.findViewById(R.id.btnLevel);
        btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
        btnMasFootAdd = view.findViewById(R.id.btnMasFootAdd);

        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);
        btnFootUp = view.findViewById(R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);

        btnZg = view.findViewById(R.id.btnZg);
        btnLounge = view.findViewById(R.id.btnLounge);
        btnTv = view.findViewById(R.id.btnTv);
        btnFlat = view.findViewById(R.id.btnFlat);
        btnReset = view.findViewById(R.id.btnReset);
        // The cast requires the application class to be App; any other Application subclass throws
        // ClassCastException here.
        globalVariables = (App) getActivity().getApplication();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButtonListener listener = new ButtonListener();
        // These are the thirteen buttons bound in onCreateView. Each id must exist in remote_b1,
        // since a null entry fails at setOnTouchListener.
        Button[] buttons = {btnTimer, btnMasHeadAdd, btnMasFootAdd,
                btnHeadUp, btnHeadDown, btnZg, btnFlat, btnFootDown, btnFootUp, btnLounge, btnTv, btnReset, btnLevel};
        for (Button button : buttons) {
            button.setOnTouchListener(listener);
        }
        // Set after the listeners are attached, but within the same main-thread callback, so no
        // touch can arrive before it is assigned.
        mainActivity = (MainActivity) getActivity();
    }


    public void updateTimerStatus(byte status) {
        // -1 means the timer is off; other unknown values leave the icon unchanged
        switch (status) {
            case 0x01:
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 0x02:
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 0x03:
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            // status is a signed byte, so this case matches a raw value of 0xFF sent as one byte.
            case -1:
                ivTimer.setImageResource(R.drawable.ic_timer_off);
                break;
        }
    }

    /**
     * Shared handler for all thirteen buttons. Because it returns true for ACTION_DOWN, the view
     * keeps receiving the rest of the gesture.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event, so a change to the setting takes effect from the next touch
            // event.
            boolean feedBack = globalVariables.isFeedBack();
            if (globalVariables.isBle()) {
                // While BLE discovery runs, every event is dropped and no command is sent; a
                // release or cancel still stops a held key through buttonUp.
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering) {
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    }
                    return true;
                }

                // Auto-connect starts before the connection check below. A first press while
                // disconnected therefore both begins connecting and shows noDevice, and that press
                // is not kept.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // Only ACTION_UP passes while disconnected or not initialised. An ACTION_CANCEL
                // here never reaches buttonUp, and each ACTION_MOVE calls showRemoteMessage again.
                if ((!mainActivity.ismConnected() || !mainActivity.isInit()) && event.getAction() != MotionEvent.ACTION_UP) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            } else {
                // Same order as the BLE branch: auto-connect is tried on press before the
                // connection state is checked.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // When not connected, this path blocks every action but ACTION_UP and
                // ACTION_CANCEL, so a key held when the link dropped is still stopped.
                if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
                        && MotionEvent.ACTION_CANCEL != event.getAction()) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }

            // Outside the group described at btnLevel, the head, foot, lounge, TV and reset keys
            // hold their code from press until buttonUp in both modes. ACTION_MOVE matches no
            // branch and changes nothing.
            switch (v.getId()) {
                case R.id.btnLevel:
                    // btnLevel, btnMasHeadAdd, btnMasFootAdd, btnZg, btnFlat and btnTimer all
                    // behave alike. In BLE mode each sends one message on release, none on
                    // CANCEL, and a press only vibrates. In the other mode the code is held from
                    // ACTION_DOWN until buttonUp.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // "00000100" parses to 256. The same value is sent on release in BLE
                            // mode and held on press otherwise.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                        } else {
                            mainActivity.buttonUp();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000100", 16));
                        }
                    }
                    break;
                case R.id.btnMasHeadAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // "00000800" parses to 2048 here, and btnMasFootAdd's "00000400"
                            // parses to 1024.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                case R.id.btnMasFootAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                    break;
                case R.id.btnHeadUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Parsed base 16, "00000001" gives 1. Head down, foot up and foot down
                        // give 2, 4 and 8, so each motion key sets its own single bit.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.btnHeadDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                case R.id.btnZg:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                    break;
                case R.id.btnFlat:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // "08000000" parses to 134217728, which is bit 27, and btnZg's
                            // "00001000" gives 4096.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                    break;
                case R.id.btnFootDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                case R.id.btnFootUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                case R.id.btnLounge:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // Unlike the preset group, btnLounge is held even in BLE mode. "00002000"
                        // gives 8192, and btnTv's "00004000" gives 16384.
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                case R.id.btnTv:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                case R.id.btnReset:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        // "08001000" parses to 134221824, which is btnFlat's 134217728 plus
                        // btnZg's 4096, so this one code carries both of their bits. It is held in
                        // both modes.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
                case R.id.btnTimer:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // "00000200" parses to 512. Pressing this key does not touch ivTimer;
                            // the icon changes only when updateTimerStatus is called.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                        } else {
                            mainActivity.buttonUp();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                        }
                    }
                    break;
            }
            // Every event reaching this point is consumed, including ids with no case, so no other
            // handler sees them.
            return true;
        }
    }

}
