/*
 * Turns touches on eight remote-control buttons into key codes that are passed to the hosting
 * MainActivity. onCreateView inflates the layout, caches the buttons and the App object.
 * onActivityCreated then gives every button one shared ButtonListener and caches the activity, so
 * it must follow onCreateView. On each touch the listener reads App's feedback, BLE-mode and
 * auto-connect flags and checks the activity's connection state. It then either holds a code from
 * press to release through setContinueKeyCode and buttonUp, or, for four keys in BLE mode, sends
 * one message on release through sendSingleMessage.
 */
package com.belririo.tempur_china.activity.fragment.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;

public class Arch8Fragment extends Fragment {


    private Button btnHeadUp;

    private Button btnHeadDown;

    private Button btnFootUp;

    private Button btnFootDown;

    private Button btnMasAll;

    private Button btnZg;

    private Button btnSpa;

    private Button btnFlat;

    /**
     * Set in onCreateView and read by the listener on every touch event for its feedback, BLE-mode
     * and auto-connect flags.
     */
    App globalVariables;

    /**
     * Every command and connection query in the listener goes through this field, so it must be
     * assigned before the first touch arrives.
     */
    private MainActivity mainActivity;

    public Arch8Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_remote_arch_8, container, false);
        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);
        btnFootUp = view.findViewById(R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);
        btnMasAll = view.findViewById(R.id.btnMasAll);
        btnZg = view.findViewById(R.id.btnZg);
        btnSpa = view.findViewById(R.id.btnSpa);
        btnFlat = view.findViewById(R.id.btnFlat);
        // The cast requires the application class to be App; any other Application subclass throws
        // ClassCastException here.
        globalVariables = (App) getActivity().getApplication();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One listener instance serves all eight buttons and tells them apart by view id inside
        // onTouch.
        ButtonListener listener = new ButtonListener();
        // Every id bound in onCreateView must exist in fragment_remote_arch_8, since a null entry
        // here fails at setOnTouchListener.
        Button[] buttons = {btnHeadUp, btnHeadDown, btnZg, btnFlat, btnFootDown, btnFootUp, btnSpa, btnMasAll};
        for (Button button : buttons) {
            button.setOnTouchListener(listener);
        }
        // Assigned after the loop, but still within this main-thread callback, so no touch can be
        // delivered before the field is set.
        mainActivity = (MainActivity) getActivity();
    }


    /**
     * Leaves the screen unchanged; this fragment holds no timer view to update.
     */
    public void updateTimerStatus(byte status) {
    }

    /**
     * Shared handler for all eight buttons. Because it returns true for ACTION_DOWN, the view
     * keeps receiving the MOVE, UP and CANCEL events of the same gesture.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event, so a change to the setting takes effect from the next touch
            // event.
            boolean feedBack = globalVariables.isFeedBack();
            if (globalVariables.isBle()) {
                // While BLE discovery runs, every event is swallowed and no command is sent; a
                // release or cancel still ends a held key through buttonUp.
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering) {
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    }
                    return true;
                }

                // Auto-connect starts before the connection check below. A first press while
                // disconnected therefore both begins connecting and shows noDevice; that press is
                // not kept, and no code is held.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()) {
                        mainActivity.autoConnectedBluetooth();
                    }
                }

                // Only ACTION_UP passes while disconnected or not initialised. ACTION_CANCEL is
                // stopped, and each ACTION_MOVE of a held finger calls showRemoteMessage again.
                if ((!mainActivity.ismConnected() || !mainActivity.isInit()) && event.getAction() != MotionEvent.ACTION_UP) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }

                // Unlike the BLE branch, this path lets ACTION_CANCEL through as well as ACTION_UP
                // when not connected, so a key held when the link dropped is still ended.
                if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
                        && MotionEvent.ACTION_CANCEL != event.getAction()) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }
            // btnHeadUp, btnHeadDown, btnFootUp and btnFootDown hold a code in both modes.
            // ACTION_MOVE and other actions match neither branch of any case and change nothing.
            switch (v.getId()) {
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
                        // In BLE mode a preset key sends one message on release, none on
                        // ACTION_CANCEL, and a press only vibrates. In the other mode it is held
                        // like a motion key.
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
                            // "08000000" parses to 134217728, which is bit 27. btnZg's "00001000"
                            // gives 4096, btnSpa's "40000000" gives 1073741824 and btnMasAll's
                            // "00000100" gives 256.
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
                case R.id.btnSpa:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("40000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("40000000", 16));
                        }
                    }
                    break;
                case R.id.btnMasAll:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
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
            }
            // Every event reaching this point is consumed, including ids with no case, so no other
            // handler sees them.
            return true;
        }
    }

}
