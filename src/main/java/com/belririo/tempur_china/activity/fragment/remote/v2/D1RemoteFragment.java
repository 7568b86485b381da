/*
 * Turns touches on a bed remote-control screen into key codes that the hosting MainActivity sends
 * over either a BLE or a classic Bluetooth link, and shows the current timer state as an icon.
 * onCreateView inflates the layout, looks up the twenty buttons and the timer image, and reads the
 * shared App object. onActivityCreated attaches one ButtonListener to every button and caches the
 * host activity. On each touch, the listener reads the mode and settings from App, blocks input
 * when no device is ready, and then either sends one code on release or holds a continuous code
 * from press to release. updateTimerStatus is called from outside with a status byte and swaps the
 * timer icon, so it needs onCreateView to have run first.
 */
package com.belririo.tempur_china.activity.fragment.remote.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;

public class D1RemoteFragment extends Fragment {

    /**
     * The host activity that sends every code. It is set only in onActivityCreated and is null
     * before then, so the listener depends on that method having run.
     */
    private MainActivity mainActivity;
    /**
     * These are the twenty buttons of the remote. Each one must also appear in the array built in
     * onActivityCreated, or it never gets the touch listener.
     */
    private Button btnTimer, btnLevel, btnMasHeadAdd, btnMasHeadMin, btnMasFootAdd, btnMasFootMin, btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnTiltUp, btnTiltDown, btnLumbarUp, btnLumbarDown, btnZg, btnLight, btnLounge, btnTv, btnFlat, btnReset;
    /**
     * This is the only view changed after creation, through updateTimerStatus.
     */
    private ImageView ivTimer;
    /**
     * Application-wide settings. The listener reads isFeedBack, isBle and isAutoConnect again on
     * every touch event, so a changed setting takes effect from the next event.
     */
    App globalVariables;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_d1, container, false);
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
        btnTiltUp = view.findViewById(R.id.btnTiltUp);
        btnTiltDown = view.findViewById(R.id.btnTiltDown);
        btnLumbarUp = view.findViewById(R.id.btnLumbarUp);
        btnLumbarDown = view.findViewById(R.id.btnLumbarDown);
        btnZg = view.findViewById(R.id.btnZg);
        btnLight = view.findViewById(R.id.btnLight);
        btnLounge = view.findViewById(R.id.btnLounge);
        btnTv = view.findViewById(R.id.btnTv);
        btnFlat = view.findViewById(R.id.btnFlat);
        btnReset = view.findViewById(R.id.btnReset);

        // The cast requires the application object to be an App. If it is some other Application
        // class, a ClassCastException is thrown here.
        globalVariables = (App)getActivity().getApplication();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One shared listener serves every button and tells them apart by view id. Because of
        // this, each button id in the layout must match a case in its switch.
        ButtonListener buttonListener = new ButtonListener();
        // Every entry must be non-null, so the layout must contain all twenty ids. A missing id
        // leaves its field null, and calling setOnTouchListener on it throws a
        // NullPointerException.
        Button buttons[] = new Button[]{btnTimer, btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown, btnZg, btnLight, btnFlat, btnFootDown, btnFootUp, btnLounge, btnTv, btnReset,
                btnLevel, btnMasHeadMin, btnMasFootMin, btnTiltUp, btnTiltDown, btnLumbarUp, btnLumbarDown};
        for (Button button : buttons) {
            button.setOnTouchListener(buttonListener);
        }
        // The cast requires the fragment to be hosted by a MainActivity. Touch events and this
        // lifecycle call both run on the main thread, so no touch is handled before the field is
        // set.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * An inner (non-static) class, so it reads the fragment's mainActivity and globalVariables
     * fields each time it handles an event.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The feedback setting is read once per event, before the connection gate, but it is
            // used only on ACTION_DOWN inside the switch.
            boolean vibrate = globalVariables.isFeedBack();
            // The link type is decided again for every event. Flipping isBle in the middle of a
            // gesture can make a press and its release follow different patterns.
            if(globalVariables.isBle()){
                // While the BLE service is discovering, every event is swallowed and no single
                // message is sent; a release or cancel still ends a held key through buttonUp.
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering) {
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    }
                    return true;
                }
                // The auto-connect attempt comes before the connection check. So the first press
                // on a disconnected remote starts a connect and still shows the noDevice message,
                // because the link is not ready yet on that same event.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // In BLE mode both ismConnected and isInit must be true. Only ACTION_UP gets past
                // this gate while not ready, so a release still reaches the switch. Every
                // ACTION_MOVE during a held press shows the noDevice message again.
                if(!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }
            }else{
                // This mirrors the BLE branch. On a press, an auto-connect attempt is started
                // whenever the setting is on, before the connection state is checked.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // Unlike the BLE branch, ACTION_CANCEL gets through here as well as ACTION_UP, so
                // buttonUp still ends a key held when the link dropped.
                if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
                        && MotionEvent.ACTION_CANCEL != event.getAction()) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }
            // Two patterns are used. Timer, massage, Zg, light, flat and level send one code on
            // release (none on cancel) in BLE mode, and hold a continuous code from press to
            // release otherwise.
            // Motion and preset buttons hold a continuous code in both modes. ACTION_MOVE matches
            // neither branch and is ignored. An unlisted view id sends nothing but is still
            // consumed.
            switch (view.getId()) {
                // Timer: in BLE mode, a press only vibrates and the release sends 0x200 (512)
                // once. In classic mode, the press sets 512 as the continuous code and either
                // release or cancel calls buttonUp.
                case R.id.btnTimer:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            // This inner check is what stops a cancelled gesture from sending the
                            // single BLE message. Only a real lift of the finger sends it.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        // In BLE mode nothing is sent on press, so the single message on release
                        // is the only output for this button.
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                    }
                    break;
                // Head massage add follows the same pattern as the timer, with code 0x800 (2048).
                case R.id.btnMasHeadAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                    }
                    break;
                // Foot massage add follows the same pattern, with code 0x400 (1024).
                case R.id.btnMasFootAdd:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                    }
                    break;
                // Motion buttons ignore the link mode. A press sets a continuous code and a
                // release or cancel calls buttonUp, so the code is held only while the finger
                // stays down.
                case R.id.btnHeadUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        // The motion codes are 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40 and 0x80 for
                        // the eight motion buttons. Each is a different single bit, and none
                        // overlaps a code used by any other button here.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                // Head down holds code 0x2 (2) until release or cancel.
                case R.id.btnHeadDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                // Foot up holds code 0x4 (4).
                case R.id.btnFootUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                // Foot down holds code 0x8 (8).
                case R.id.btnFootDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                // Tilt up holds code 0x10 (16).
                case R.id.btnTiltUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                    }
                    break;
                // Tilt down holds code 0x20 (32).
                case R.id.btnTiltDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                    }
                    break;
                // Lumbar up holds code 0x40 (64).
                case R.id.btnLumbarUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000040", 16));
                    }
                    break;
                // Lumbar down holds code 0x80 (128).
                case R.id.btnLumbarDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000080", 16));
                    }
                    break;
                // This button uses the single-in-BLE, held-in-classic pattern with code 0x1000
                // (4096). That bit is also part of the reset code.
                case R.id.btnZg:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                    }
                    break;
                // Light uses the same two-mode pattern with code 0x20000 (131072).
                case R.id.btnLight:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                    }
                    break;
                // Flat uses the two-mode pattern with code 0x8000000 (134217728). That bit is the
                // other part of the reset code.
                case R.id.btnFlat:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                    }
                    break;
                // Lounge is a preset button. It holds code 0x2000 (8192) in both modes, rather
                // than sending a single message in BLE mode.
                case R.id.btnLounge:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                // TV is a preset button that holds code 0x4000 (16384) in both modes.
                case R.id.btnTv:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                // Head massage minus uses the two-mode pattern with code 0x800000 (8388608).
                case R.id.btnMasHeadMin:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00800000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00800000", 16));
                    }
                    break;
                // Foot massage minus uses the two-mode pattern with code 0x1000000 (16777216).
                case R.id.btnMasFootMin:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("01000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("01000000", 16));
                    }
                    break;
                // The reset code 0x08001000 equals 0x08000000 plus 0x00001000, the flat code and
                // the code at btnZg combined. Unlike those two buttons, reset holds its code in
                // both modes.
                case R.id.btnReset:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
                // Level uses the two-mode pattern with code 0x100 (256). BLE mode sends it once on
                // release, and classic mode holds it from press to release.
                case R.id.btnLevel:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (vibrate) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle())
                            mainActivity.setContinueKeyCode(Long.parseLong("00000100", 16));
                    }
                    break;
            }

            // Returning true consumes every event, including ACTION_MOVE and unmatched ids. The
            // button's own onTouchEvent never runs, so its click listeners and built-in
            // pressed-state handling do not fire from touches.
            return true;
        }
    }

    /**
     * Maps a timer status byte to an icon: 1, 2 and 3 pick the 10, 20 and 30 minute images, and
     * 0xFF picks the off image. Any other value leaves the current icon unchanged. Calling this
     * before onCreateView, while ivTimer is still null, throws a NullPointerException.
     */
    public void updateTimerStatus(byte timerNum) {
        switch (timerNum) {
            case (byte) 0x01:
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case (byte) 0x02:
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case (byte) 0x03:
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            // Java bytes are signed, so (byte) 0xFF is -1. A status byte of 0xFF from a device
            // therefore matches this case, while a plain 255 int literal could not be used as a
            // byte case.
            case (byte) 0xFF:
                ivTimer.setImageResource(R.drawable.ic_timer_off);
                break;
        }
    }
}
