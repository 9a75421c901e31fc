/*
 * Chat screen for one run. Typed text goes out as a broadcast and is echoed at once, while
 * receiver events add delivery marks and the client's replies to the same TextView. When the
 * client's first message opens the screen, that text arrives as the MSG extra and is shown before
 * anything else. CLOSE_ALL finishes the screen; the receiver lives from onCreate to onDestroy.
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

/**
 * Chat with the client of the run: sends com.gui_test.MSG_TO_CLIENT, shows the delivery ACK
 * (com.gui_test.MSG_CLIENT_ACK) and the client's messages (com.gui_test.MSG_FROM_CLIENT, or the
 * MSG extra of the intent that opens it on the client's first message).
 */
public class ClientChat extends Activity {

	public long RunNumber;
	public TextView mChat;
	public EditText mChatMsg;
	BroadcastReceiver mBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_chat);
		setTitle(MainActivity.Titlename);
		RunNumber = getIntent().getLongExtra("RunNumber", 0);
		mChat = (TextView) findViewById(R.id.tvChat);
		mChatMsg = (EditText) findViewById(R.id.etChatMsg);
		if (getIntent().hasExtra("MSG"))
			mChat.append("Cliente: " + getIntent().getStringExtra("MSG") + "\r\n");

		((Button) findViewById(R.id.btnChatSend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String Message = mChatMsg.getText().toString();
				// The blank check uses the trimmed text, but the text sent and echoed keeps its
				// spaces.
				if (Message.trim().length() == 0)
					return;
				Intent i = new Intent("com.gui_test.MSG_TO_CLIENT");
				i.putExtra("MSG", Message);
				sendBroadcast(i);
				// The text is echoed before any ACK arrives. The field is cleared only after the
				// broadcast is sent.
				mChat.append("Eu: " + Message + "\r\n");
				mChatMsg.setText("");
			}
		});

		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.gui_test.MSG_CLIENT_ACK")) {
					// The ACK carries nothing that ties it to one message here; it just adds a
					// line below the latest text.
					mChat.append("(entregue)\r\n");
				} else if (action.equals("com.gui_test.MSG_FROM_CLIENT")) {
					mChat.append("Cliente: " + intent.getStringExtra("MSG") + "\r\n");
				} else if (action.equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.MSG_CLIENT_ACK");
		filter.addAction("com.gui_test.MSG_FROM_CLIENT");
		filter.addAction("com.gui_test.CLOSE_ALL");
		registerReceiver(mBroad, filter);
	}

	@Override
	protected void onDestroy() {
		try {
			// Unregistering a receiver that is not registered throws. The catch logs it, so
			// super.onDestroy still runs.
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "ClientChat OnDestroy, Unregister Receiver");
		}
		super.onDestroy();
	}
}
