/*
 * Turns touches on thirteen remote buttons into key commands for the host MainActivity, and lights
 * one of three timer icons when given a timer status. onCreateView inflates the layout, looks up
 * the views and reads the App object; onActivityCreated then registers one shared ButtonListener
 * on every button and caches the activity, so both must have run before a touch is handled. Each
 * touch first passes a link check for BLE or classic Bluetooth. It is then dispatched by view id
 * either to a held key, started on press with setContinueKeyCode and ended with buttonUp, or, over
 * BLE, to a single message sent on release.
 */
package com.belririo.tempur_china.activity.fragment.remote;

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

public class Arch13Fragment extends Fragment {

	private MainActivity mainActivity;
	private Button btnMasHeadAdd;
	private Button btnMasFootAdd;
	private Button btnHeadUp;
	private Button btnHeadDown;
	private Button btnFootUp;
	private Button btnFootDown;
	private Button btnTv;
	private Button btnLight;
	private Button btnZg;
	private Button btnMusic;
	private Button btnFlat;
	private Button btnSpa;
	private Button btnTimer;
	/**
	 * Application object read on every touch for the feedback, BLE and auto-connect flags; it is
	 * assigned in onCreateView, before any listener exists.
	 */
	App globalVariables;
	/**
	 * The three timer indicators change only through updateTimerStatus; they are given no touch
	 * listener.
	 */
	private ImageView ivTimer10;
	private ImageView ivTimer20;
	private ImageView ivTimer30;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_remote_arch_13, container,false);

		ivTimer10 = view.findViewById(R.id.ivTimer10);
		ivTimer20 = view.findViewById(R.id.ivTimer20);
		ivTimer30 = view.findViewById(R.id.ivTimer30);
		btnTimer = view.findViewById(R.id.btnTimer);

		btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
		btnMasFootAdd = view.findViewById(R.id.btnMasFootAdd);
		btnHeadUp =  view.findViewById(R.id.btnHeadUp);
		btnHeadDown =  view.findViewById(R.id.btnHeadDown);
		btnFootUp =  view.findViewById(R.id.btnFootUp);
		btnFootDown =  view.findViewById(R.id.btnFootDown);
		btnTv=  view.findViewById(R.id.btnTv);
		btnLight =  view.findViewById(R.id.btnLight);
		btnZg =  view.findViewById(R.id.btnZg);
		btnMusic =  view.findViewById(R.id.btnMusic);
		btnFlat =  view.findViewById(R.id.btnFlat);
		btnSpa =  view.findViewById(R.id.btnSpa);
		// The cast throws ClassCastException unless the running Application is an App.
		globalVariables = (App) getActivity().getApplication();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ButtonListener listener = new ButtonListener();
		// Holds all thirteen buttons. A view id missing from the layout leaves a null here, and
		// the loop then throws NullPointerException. The order has no effect, since one listener
		// serves them all.
		Button [] buttons = {btnTimer,btnMasHeadAdd,btnMasFootAdd,btnHeadUp,btnHeadDown,btnZg,btnFlat,btnFootDown,btnFootUp,btnSpa,btnLight,btnMusic,btnTv};
		for (Button button: buttons
			 ) {
			button.setOnTouchListener(listener);
		}
		// Assigned after the listeners but still before any touch, because lifecycle callbacks and
		// touch dispatch both run on the main thread.
		mainActivity = (MainActivity) getActivity();
	}

	/**
	 * One instance serves every button and tells them apart by view id. It returns true for every
	 * event, so each button's own touch handling, such as pressed state and click, never runs.
	 */
	class ButtonListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Read once per event, so a change to the setting applies from the next press.
			boolean feedBack = globalVariables.isFeedBack();
			// This try guards only the link checks; any exception there consumes the event without
			// sending anything.
			try {
				if (globalVariables.isBle()) {
					// While the BLE service is discovering, every event is swallowed; a release or
					// cancel still ends a held key through buttonUp, so its repeat stops.
					if (null != mainActivity.getmBluetoothLeService() && mainActivity.getmBluetoothLeService().isDiscovering) {
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							mainActivity.buttonUp();
						}
						return true;
					}
					// Auto-connect is attempted only on ACTION_DOWN; the event still goes on to
					// the connection check below.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (globalVariables.isAutoConnect())
							mainActivity.autoConnectedBluetooth();
					}
					// Over BLE both the connection and the init flag must be true. Otherwise every
					// action except ACTION_UP, including ACTION_CANCEL, shows the no-device
					// message and stops, so only a release reaches the switch.
					if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
						if (event.getAction() != MotionEvent.ACTION_UP) {
							mainActivity.showRemoteMessage(R.string.noDevice);
							return true;
						}
					}
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (globalVariables.isAutoConnect())
							mainActivity.autoConnectedBluetooth();
					}
					// On classic Bluetooth every event but a release or cancel stops here while
					// disconnected, so a key held when the link dropped is still ended.
					if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
							&& MotionEvent.ACTION_CANCEL != event.getAction()) {
						mainActivity.showRemoteMessage(R.string.noDevice);
						return true;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				return true;
			}
			// This try covers the dispatch; an exception is printed and the event is still
			// consumed by the return below.
			try {
				switch (v.getId()) {

					// Held keys: on press the code goes to setContinueKeyCode, and on release or
					// cancel buttonUp ends it. ACTION_MOVE matches neither branch and does
					// nothing. The head and foot keys behave this way on both transports.
					case R.id.btnHeadUp:
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							mainActivity.buttonUp();
						} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (feedBack) {
								mainActivity.vibrate();
							}
							// The hex string parses to 1. The codes in this switch are distinct
							// single bits, for example 0x00000008 is 8 and 0x40000000 is
							// 1073741824, all well within a long.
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
					// TV is held on both transports, unlike the keys below, whose handling splits
					// on isBle.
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
					// Over BLE these keys send one message on release and nothing on press or on a
					// cancelled touch. Over classic Bluetooth they are held like the motion keys. Each
					// key uses the same code string in both paths, so the two must be kept in step.
					case R.id.btnLight:
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							if (globalVariables.isBle()) {
								// ACTION_CANCEL is filtered out here, so an aborted touch sends
								// nothing.
								if (event.getAction() == MotionEvent.ACTION_UP)
									mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
							} else {
								mainActivity.buttonUp();
							}
						} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (feedBack) {
								mainActivity.vibrate();
							}
							// Over BLE a press only vibrates; the message waits for the release.
							if (!globalVariables.isBle()) {
								mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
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
							if (feedBack) {
								mainActivity.vibrate();
							}
							if (!globalVariables.isBle()) {
								mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
							}
						}
						break;
					case R.id.btnMusic:
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							if (globalVariables.isBle()) {
								if (event.getAction() == MotionEvent.ACTION_UP)
									mainActivity.sendSingleMessage(Long.parseLong("00010000", 16));
							} else {
								mainActivity.buttonUp();
							}
						} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (feedBack) {
								mainActivity.vibrate();
							}
							if (!globalVariables.isBle()) {
								mainActivity.setContinueKeyCode(Long.parseLong("00010000", 16));
							}
						}
						break;
					// Over BLE the timer code 0x200 (512) is sent once on release. The timer icons
					// are not touched here and change only when updateTimerStatus is called.
					case R.id.btnTimer:
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							if (globalVariables.isBle()) {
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
					case R.id.btnMasHeadAdd:
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							if (globalVariables.isBle()) {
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
					case R.id.btnFlat:
						if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
							if (globalVariables.isBle()) {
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
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return true;
		}

	}

	/**
	 * A status of -1 turns all three timer icons off, while 1, 2 and 3 light only the 10, 20 or 30
	 * indicator. Any other value leaves the icons unchanged.
	 */
	public void updateTimerStatus(byte status){
		// If this is called before onCreateView has found the icons, the null fields throw
		// NullPointerException, which is caught and printed so the caller carries on.
		try {
			// Each matching case writes all three icons, so the display depends only on the latest
			// status and not on earlier calls.
			switch (status) {
				case -1:
					ivTimer10.setImageResource(R.drawable.icon_timer_off);
					ivTimer20.setImageResource(R.drawable.icon_timer_off);
					ivTimer30.setImageResource(R.drawable.icon_timer_off);
					break;
				case 1:
					ivTimer10.setImageResource(R.drawable.icon_timer_on);
					ivTimer20.setImageResource(R.drawable.icon_timer_off);
					ivTimer30.setImageResource(R.drawable.icon_timer_off);
					break;
				case 2:
					ivTimer10.setImageResource(R.drawable.icon_timer_off);
					ivTimer20.setImageResource(R.drawable.icon_timer_on);
					ivTimer30.setImageResource(R.drawable.icon_timer_off);
					break;
				case 3:
					ivTimer10.setImageResource(R.drawable.icon_timer_off);
					ivTimer20.setImageResource(R.drawable.icon_timer_off);
					ivTimer30.setImageResource(R.drawable.icon_timer_on);
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
