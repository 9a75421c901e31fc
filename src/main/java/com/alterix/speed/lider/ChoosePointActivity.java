/*
 * Sends a point number to the rest of the app as a broadcast and shows the car count that comes
 * back in a reply broadcast. The click sends the request and shows a waiting text. The receiver is
 * registered in onCreate and dropped in onDestroy; it replaces that text with the count, or closes
 * the screen on CLOSE_ALL.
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
 * Asks the central how many cars are on a point (com.gui_test.SEND_CAR_POINT) and shows the
 * answer (com.gui_test.SEND_POINT_CHK_ACK).
 */
public class ChoosePointActivity extends Activity {

	public EditText mPoint;
	public TextView mCarPoints;
	BroadcastReceiver mBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_point_activity);
		setTitle(MainActivity.Titlename);
		mPoint = (EditText) findViewById(R.id.etPoint);
		mCarPoints = (TextView) findViewById(R.id.tvCarPoints);

		Button mBtnCheck = (Button) findViewById(R.id.btnChkPoint);
		mBtnCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String Point = mPoint.getText().toString().trim();
				// An empty field sends nothing. The point goes out as an int extra, so the text
				// "12" is sent as 12.
				if (Point.length() == 0) {
					mCarPoints.setText("Digite o ponto.");
					return;
				}
				Intent i = new Intent("com.gui_test.SEND_CAR_POINT");
				i.putExtra("Point", Integer.parseInt(Point));
				sendBroadcast(i);
				mCarPoints.setText("Aguarde...");
			}
		});

		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.gui_test.SEND_POINT_CHK_ACK")) {
					// A reply without CarPoints shows 0, the getIntExtra default.
					mCarPoints.setText("Carros no ponto: " + intent.getIntExtra("CarPoints", 0));
				} else if (intent.getAction().equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.SEND_POINT_CHK_ACK");
		filter.addAction("com.gui_test.CLOSE_ALL");
		registerReceiver(mBroad, filter);
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The catch only logs it, so onDestroy still reaches super.
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "ChoosePointActivity OnDestroy, Unregister Receiver");
		}
		super.onDestroy();
	}
}
