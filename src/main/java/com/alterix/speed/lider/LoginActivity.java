/*
 * Collects a numeric user and password, sends them as one broadcast and waits for the answer
 * broadcasts. The caller learns the outcome through the activity result: RESULT_OK only on
 * SEND_LOGIN_ACK, RESULT_CANCELED on back. A refusal leaves the screen open with its status text,
 * and a NACK reason is appended below it. Config broadcasts fill or clear both fields, and
 * CLOSE_ALL finishes with no result set here.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Login screen: user and password (numbers) go to MainActivity in com.gui_test.SEND_LOGIN.
 * Closes with RESULT_OK on the login ACK; back closes it with RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

	public EditText mUser;
	public EditText mPass;
	public TextView mLoginStatus;
	public boolean UseWifi;
	BroadcastReceiver mBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		setTitle(MainActivity.Titlename);
		// Taken from the extra UseWiFi; it is true when the launcher does not pass that extra.
		UseWifi = getIntent().getBooleanExtra("UseWiFi", true);

		mUser = (EditText) findViewById(R.id.etUser);
		mPass = (EditText) findViewById(R.id.etPass);
		mLoginStatus = (TextView) findViewById(R.id.tvLoginStatus);

		Button mBtnLogin = (Button) findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String User = mUser.getText().toString().trim();
				String Pass = mPass.getText().toString().trim();
				// Both fields must be non-blank after trimming; otherwise nothing is sent.
				if (User.length() == 0 || Pass.length() == 0) {
					mLoginStatus.setText("Preencha usuário e senha.");
					return;
				}
				Intent i = new Intent("com.gui_test.SEND_LOGIN");
				// Both values go out as int extras, so the text "0042" is sent as 42.
				i.putExtra("User", Integer.parseInt(User));
				i.putExtra("Pass", Integer.parseInt(Pass));
				sendBroadcast(i);
				mLoginStatus.setText("Aguarde...");
			}
		});

		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.gui_test.SEND_LOGIN_ACK")) {
					// setResult comes before finish so that the caller's onActivityResult sees
					// RESULT_OK.
					LoginActivity.this.setResult(RESULT_OK);
					finish();
				} else if (action.equals("com.gui_test.SEND_LOGIN_NACK")) {
					mLoginStatus.setText("Login recusado.");
				} else if (action.equals("com.gui_test.SEND_LOGIN_NACK_REASON")) {
					byte[] Reason = intent.getByteArrayExtra("Reason");
					// The reason bytes are decoded with the platform default charset and added on
					// a new line, after the refusal text.
					mLoginStatus.append("\r\n" + new String(Reason));
				} else if (action.equals("com.gui_test.CONFIG_RECEIVED")) {
					mUser.setText(intent.getStringExtra("USER"));
					mPass.setText(intent.getStringExtra("PASS"));
				} else if (action.equals("com.gui_test.CONFIG_CLEAR")) {
					mUser.setText("");
					mPass.setText("");
				} else if (action.equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.SEND_LOGIN_ACK");
		filter.addAction("com.gui_test.SEND_LOGIN_NACK");
		filter.addAction("com.gui_test.SEND_LOGIN_NACK_REASON");
		filter.addAction("com.gui_test.CONFIG_RECEIVED");
		filter.addAction("com.gui_test.CONFIG_CLEAR");
		filter.addAction("com.gui_test.CLOSE_ALL");
		registerReceiver(mBroad, filter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so that the caller gets RESULT_CANCELED explicitly; other keys
		// keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws. The catch only logs it, so
		// super.onDestroy still runs.
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "LoginActivity OnDestroy, Unregister Receiver");
		}
		super.onDestroy();
	}
}
