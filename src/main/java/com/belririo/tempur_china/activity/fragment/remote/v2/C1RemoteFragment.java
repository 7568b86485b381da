/*
 * Shows a remote-control screen whose sixteen buttons send key codes through the hosting
 * MainActivity, plus a timer icon that other code updates. onCreateView inflates the layout and
 * finds every view. onActivityCreated then gives all buttons one shared touch listener and stores
 * the activity. On each touch the listener reads the link mode and settings from the App object,
 * checks connection state and may trigger an auto-connect, then switches on the button id. Seven
 * keys always set a held code on press and call buttonUp() on release or cancel; the other nine do
 * the same on the non-BLE link but, in BLE mode, send one message on release instead.
 */
package com.belririo.tempur_china.activity.fragment.remote.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;

/**
 * Keeps no link state of its own; every connection check and every send goes through MainActivity,
 * and the settings come from App.
 */
public class C1RemoteFragment extends Fragment {
    /**
     * Timer indicator; only updateTimerStatus changes its image, and it stays null until
     * onCreateView has run.
     */
    private ImageView ivTimer;
    /**
     * Every button is found in onCreateView and registered in onActivityCreated; all of them share
     * one ButtonListener, which tells them apart by view id.
     */
    private Button btnTimer, btnLevel, btnMasHeadAdd, btnMasHeadMin, btnMasFootAdd, btnMasFootMin, btnHeadUp, btnHeadDown
            , btnFootUp, btnFootDown, btnZg, btnLight, btnLounge, btnTv, btnFlat, btnReset;
    /**
     * Application object cast from the host activity; it is read on every touch for the feedback,
     * BLE and auto-connect flags, so a change to those settings takes effect on the next event
     * without rebuilding the fragment.
     */
    App globalVariables;
    /**
     * Set in onActivityCreated; the listener reads this field at touch time for connection state,
     * vibration and key codes.
     */
    private MainActivity mainActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_c1, container, false);
        ivTimer = view.findViewById(R.id.ivTimer);
        btnTimer = view.findViewById(R.id.btnTimer);
        btnLevel = view.findViewById(R.id.btnLevel);
        btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
        btnMasHeadMin = view.findViewById(R.id.btnMasHeadMin);
        btnMasFootAdd = view.findViewById(R.id.btnMasFootAdd);
        btnMasFootMin = view.findViewById(R.id.btnMasFootMin);
        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);
        btnFootUp = view.findViewById(R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);
        btnZg = view.findViewById(R.id.btnZg);
        btnLight = view.findViewById(R.id.btnLight);
        btnLounge = view.findViewById(R.id.btnLounge);
        btnTv = view.findViewById(R.id.btnTv);
        btnFlat = view.findViewById(R.id.btnFlat);
        btnReset = view.findViewById(R.id.btnReset);

        // The cast requires the application class to be App; any other class throws
        // ClassCastException here.
        globalVariables = (App) getActivity().getApplication();
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One listener instance serves all buttons because it holds no per-button state and
        // dispatches on v.getId(); it runs after onCreateView, so the button fields are already
        // set.
        ButtonListener buttonListener = new ButtonListener();
        // Order in this array does not matter, but a button left out gets no listener and ignores
        // touches; each of the sixteen fields appears exactly once.
        Button[] buttons = new Button[]{btnTimer, btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown,
                btnZg, btnLight, btnFlat, btnFootDown, btnFootUp, btnLounge, btnTv, btnReset, btnLevel, btnMasHeadMin, btnMasFootMin,};
        for (Button button : buttons) {
            button.setOnTouchListener(buttonListener);
        }

        // The cast requires the host to be MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Handles raw touch events rather than clicks so a key can be held: the press starts a
     * continuous code and the release or cancel ends it.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event so the vibration calls in the switch all see the same setting.
            boolean feedBack = globalVariables.isFeedBack();
            // The two branches apply different gates; only the BLE one also waits for service
            // discovery and also checks isInit().
            if (globalVariables.isBle()) {
                // While the BLE service is discovering, every event is swallowed and no key code
                // is sent; a release or cancel still calls buttonUp(), so a held key stops.
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering) {
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    }
                    return true;
                }
                // An auto-connect is attempted once per press, not on every move event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()) {
                        mainActivity.autoConnectedBluetooth();
                    }
                }
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    // When BLE is not connected or not initialised, a release still falls through
                    // to the switch, so buttonUp() or the single BLE message runs. Any other action
                    // shows the no-device message and stops.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()) {
                        mainActivity.autoConnectedBluetooth();
                    }
                }
                // On the non-BLE path, every action but release and cancel shows the message when
                // not connected, so buttonUp() still ends a key held when the link dropped.
                if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
                        && MotionEvent.ACTION_CANCEL != event.getAction()) {
                    // A move event on a disconnected link also lands here, so the message can be
                    // shown many times during one drag.
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }
            // Reached only when the link checks above let the event through. ACTION_MOVE matches
            // no branch in any case, so a finger held still or sliding on a key changes nothing
            // until release or cancel.
            switch (v.getId()) {
                // Held key: ACTION_DOWN may vibrate and sets a continuous code parsed from hex,
                // here 0x00000001 = 1; ACTION_UP or ACTION_CANCEL calls buttonUp() to stop it.
                // Head down, foot up and foot down follow the same pattern with 2, 4 and 8.
                case R.id.btnHeadUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.btnHeadDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                case R.id.btnFootUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                case R.id.btnFootDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                case R.id.btnTimer:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // In BLE mode this key sends one message on release, nothing on press or
                        // cancel. On the other link it is held like a motion key, with the code set
                        // on press and buttonUp() on release.
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Vibration happens on press in both modes, so in BLE mode the feedback
                        // comes before the message, which is only sent later on release.
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                        }
                    }
                    break;
                // Same press and release split as the timer key, with code 0x800 = 2048. The other
                // keys below that check isBle() differ only in their code, each parsed from its
                // own hex string.
                case R.id.btnMasHeadAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                case R.id.btnMasHeadMin:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00800000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00800000", 16));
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
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                    break;
                case R.id.btnMasFootMin:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // Parsing 01000000 in base 16 gives 16777216, which still fits the
                            // long parameter with room to spare.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("01000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("01000000", 16));
                        }
                    }
                    break;
                case R.id.btnLevel:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000100", 16));
                        }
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
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                    break;
                // Lounge, like TV and reset, always takes the held-code path, even in BLE mode,
                // unlike its neighbours Light and Flat.
                case R.id.btnLounge:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                // Its code 0x20000 = 131072 is the same in both modes; only the moment of sending
                // differs.
                case R.id.btnLight:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                        }

                    }
                    break;
                case R.id.btnTv:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                case R.id.btnFlat:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                    break;
                // The reset code 0x08001000 has the bits of both the Flat code 0x08000000 and the
                // Zg code 0x00001000. Unlike those two keys, it is always sent as a held code,
                // even in BLE mode.
                case R.id.btnReset:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (feedBack) mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
            }
            // Returning true consumes every event, the early returns included, so the framework's
            // default touch handling never runs for these buttons, and they neither fire click
            // listeners nor change their pressed state.
            return true;
        }
    }

    /**
     * Maps a timer state byte to the indicator image: 1, 2 and 3 pick the 10, 20 and 30 minute
     * icons and -1 the off icon. Any other value, 0 included, leaves the current image unchanged.
     * Must be called after onCreateView, since ivTimer is null before that.
     */
    public void updateTimerStatus(byte timerStatus) {
        switch (timerStatus) {
            case 1:
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 2:
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 3:
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            // Java bytes are signed, so this case also matches a raw 0xFF value stored into a
            // byte.
            case -1:
                ivTimer.setImageResource(R.drawable.ic_timer_off);
                break;
        }
    }
}
