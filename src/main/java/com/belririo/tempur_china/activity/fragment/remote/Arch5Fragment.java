/*
 * Turns touches on five remote buttons into key commands for the host MainActivity. onCreateView
 * only inflates and keeps the root view. onActivityCreated then finds the buttons, reads the App
 * object, registers one shared ButtonListener and caches the activity. Each touch passes a BLE or
 * classic Bluetooth link check before being dispatched by view id to a held key or, for flat over
 * BLE, to a single message on release.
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

public class Arch5Fragment extends Fragment {

	private MainActivity mainActivity;
	private Button btnHeadUp;
	private Button btnHeadDown;
	private Button btnFootUp;
	private Button btnFootDown;
	private Button btnFlat;
	/**
	 * Kept so onActivityCreated can look up the buttons after onCreateView has returned.
	 */
	View rootView;
	App globalVariables;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_remote_arch_5, container,false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These ids (headUp, flat and the rest) differ from the btn-prefixed ids of the
		// thirteen-button layout, and the listener's switch matches these.
		btnHeadUp = (Button) rootView.findViewById(R.id.headUp);
		btnHeadDown = (Button) rootView.findViewById(R.id.headDown);
		btnFootUp = (Button) rootView.findViewById(R.id.footUp);
		btnFootDown = (Button) rootView.findViewById(R.id.footDown);
		btnFlat = (Button) rootView.findViewById(R.id.flat);
		globalVariables = (App) getActivity().getApplication();
		// 设置监听事件
		ButtonListener listener = new ButtonListener();
		btnHeadUp.setOnTouchListener(listener);
		btnHeadDown.setOnTouchListener(listener);
		btnFlat.setOnTouchListener(listener);
		btnFootDown.setOnTouchListener(listener);
		btnFootUp.setOnTouchListener(listener);
		// Assigned after the listeners but before any touch, since lifecycle callbacks and touch
		// dispatch share the main thread.
		mainActivity = (MainActivity) getActivity();
	}

	/**
	 * Shared by all five buttons; returning true for every event means the buttons' own touch
	 * handling never runs.
	 */
	class ButtonListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Runs on every event before any check. It asks the parent chain not to intercept the
			// gesture, so a scrolling container cannot take over the touch and turn a held key
			// into ACTION_CANCEL.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			boolean feedBack = globalVariables.isFeedBack();
			if (globalVariables.isBle()) {
				// During discovery events are swallowed, but a release or cancel still ends a held key.
				if (null != mainActivity.getmBluetoothLeService() && mainActivity.getmBluetoothLeService().isDiscovering) {
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
						mainActivity.buttonUp();
					}
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (globalVariables.isAutoConnect())
						mainActivity.autoConnectedBluetooth();
				}
				// While BLE is down or not initialised, only ACTION_UP passes. ACTION_CANCEL here
				// shows the no-device message and returns without buttonUp.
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
				// While disconnected only a release or cancel gets through, to end a held key.
				if (!mainActivity.getBtConnect() && event.getAction() != MotionEvent.ACTION_UP
						&& MotionEvent.ACTION_CANCEL != event.getAction()) {
					mainActivity.showRemoteMessage(R.string.noDevice);
					return true;
				}
			}
			// ACTION_MOVE matches neither branch of any case, so holding a key sends nothing
			// further from here.
			switch (v.getId()) {

			case R.id.headUp:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (feedBack) {
						mainActivity.vibrate();
					}
					// Parses to 1. The other held codes are 2, 4 and 8, and flat uses 0x08000000
					// (134217728).
					mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
				}
				break;
			case R.id.headDown:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (feedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
				}
				break;
			case R.id.footUp:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (feedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
				}
				break;
			case R.id.footDown:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (feedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
				}
				break;
			// Over BLE, flat is one message sent on release, none on a cancelled touch. Over classic
			// Bluetooth it is held, with 0x08000000 set on press and ended by buttonUp on release.
			case R.id.flat:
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
			}
			return true;
		}
	}

	/**
	 * Has the same signature as the timer method of the thirteen-button remote, but its body is
	 * empty; this fragment keeps no timer views, and any status leaves it unchanged.
	 */
	public void updateTimerStatus(byte res){
	}
}
