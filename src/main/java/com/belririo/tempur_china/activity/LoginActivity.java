/*
 * Logs the user in with a serial number. When a finger lifts over the login button, the text is
 * checked for length and sent to Client.hadDeviceOnServer. The answer comes back to requestData as
 * a MessageEvent on the main thread. On success it stores the remote selection and the login flag,
 * updates the App designation and opens MainActivity in place of this screen; failures show a
 * toast.
 */
package com.belririo.tempur_china.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.apkfuns.logutils.LogUtils;
import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.model.MessageEvent;
import com.belririo.tempur_china.util.CustomToast;
import com.belririo.tempur_china.util.SPUtils;
import com.belririo.tempur_china.util.http.Client;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
	Button btnLogin;
	protected App globalVariables;
	EditText editSerialnum;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tb);
		toolbar.setTitle("");
		btnLogin = (Button)findViewById(R.id.btnLogin);
		editSerialnum = (EditText)findViewById(R.id.edit_serialnum);
		globalVariables = (App) getApplication();
		// Uses a touch listener, not a click listener. onTouch returns true for every event, which
		// consumes it so the button's own touch handling does not run, and the request is sent
		// once per ACTION_UP.
		btnLogin.setOnTouchListener(new ButtonListener());
	}

	class ButtonListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {

				case R.id.btnLogin:
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							String serialNum = editSerialnum.getText().toString();
							if (isValidSerialNum(serialNum)) {
								Client.hadDeviceOnServer(LoginActivity.this, serialNum);
							} else {
								CustomToast.showToast(getBaseContext(), R.string.invalid_serial_num, 1000);
							}
							break;
						default:
							break;
					}
					break;
			}
			return true;
		}
	}

	/**
	 * Only the length is checked: "abcd" passes and "abc" fails.
	 */
	private boolean isValidSerialNum(String serialNum) {
		return serialNum.length() > 3;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void requestData(MessageEvent messageEvent){
		// Only event type 1 is handled. Code 0 means the request returned; any other code is
		// reported as a network failure.
		if (messageEvent.getEventType() == 1){
			if(messageEvent.getCode() == 0){
				try {

					// A message that is not a String throws here and falls into the catch, which
					// shows the invalid-serial toast.
					String rev= (String) messageEvent.getMessage();
					if (rev != null && rev.length() != 0) {
						// Reads the stored selection with a default of 2 and writes it back, so
						// the default is persisted after the first login.
						int remoteSelect = (Integer) SPUtils.get(LoginActivity.this, "remoteSelect", 2);
						SPUtils.put(LoginActivity.this, "remoteSelect", remoteSelect);
						SPUtils.put(LoginActivity.this, "isLogin",true);
						globalVariables.setDesignation(remoteSelect);
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClass(getApplication(), MainActivity.class);
						// NEW_TASK together with the finish below replaces the login screen with
						// MainActivity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						finish();
					} else {
						CustomToast.showToast(getBaseContext(), R.string.invalid_serial_num, 1000);
					}
				} catch (Exception e) {
					CustomToast.showToast(getBaseContext(), R.string.invalid_serial_num, 1000);
				}
			}else {
				LogUtils.d("onFailure");
				CustomToast.showToast(getBaseContext(), R.string.network_failure, 1000);
			}
		}
	}
	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

}
