/*
 * Sends one typed message through a broadcast and repeats it on a timer until an ACK broadcast
 * arrives or the attempts run out. Each click cancels any earlier timer and starts a new one, so
 * only one retry loop runs at a time. The ACK, onDestroy and the timer itself can each cancel it.
 * The timer thread only broadcasts; the views change only on the click and in the receiver.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a text message to the central (com.gui_test.SEND_MSG, code -1), repeated every 15 s
 * until com.gui_test.SEND_MSG_ACK.
 */
public class MessageActivity extends Activity {

	/**
	 * The period between sends, in milliseconds.
	 */
	public static final int TIMEOUT_TO_SEND = 15000;
	public EditText mMessage;
	public TextView mMsgStatus;
	public Timer mWaitingTimer;
	BroadcastReceiver mBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		setTitle(MainActivity.Titlename);
		mMessage = (EditText) findViewById(R.id.etMessage);
		mMsgStatus = (TextView) findViewById(R.id.tvMsgStatus);

		Button mBtnSend = (Button) findViewById(R.id.btnSendMsg);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String Text = mMessage.getText().toString();
				if (Text.trim().length() == 0) {
					mMsgStatus.setText("Digite a mensagem.");
					return;
				}
				mMsgStatus.setText("Enviando...");
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				// The first tick comes after 50 ms, then one every 15 s. Ticks 1 to 4 send, at
				// about 0.05, 15.05, 30.05 and 45.05 s. Tick 5, near 60.05 s, cancels the timer,
				// so each click makes at most four sends.
				mWaitingTimer = new Timer();
				mWaitingTimer.schedule(new TimerTask() {
					int retry_attempts = 0;

					@Override
					public void run() {
						retry_attempts++;
						if (retry_attempts < 5) {
							Intent i = new Intent("com.gui_test.SEND_MSG");
							i.putExtra("Code", -1L);
							i.putExtra("Message", Text);
							i.putExtra("AddData", 0L);
							sendBroadcast(i);
						} else {
							mWaitingTimer.cancel();
						}
					}
				}, 50, TIMEOUT_TO_SEND);
			}
		});

		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.gui_test.SEND_MSG_ACK")) {
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					// The status changes only here; a loop that runs out of attempts leaves the
					// sending text in place.
					mMsgStatus.setText("Mensagem enviada.");
					mMessage.setText("");
				} else if (intent.getAction().equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.SEND_MSG_ACK");
		filter.addAction("com.gui_test.CLOSE_ALL");
		registerReceiver(mBroad, filter);
	}

	@Override
	protected void onDestroy() {
		if (mWaitingTimer != null)
			mWaitingTimer.cancel();
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "MessageActivity OnDestroy, Unregister Receiver");
		}
		super.onDestroy();
	}
}
