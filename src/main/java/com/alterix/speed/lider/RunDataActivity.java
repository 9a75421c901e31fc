/*
 * Screen for one run, taken from the mRunData extra. It shows the run's details and state, and
 * turns the pick-up and end buttons into SEND_AC_AE broadcasts that the CMD extra tells apart. The
 * end broadcast also carries five voucher numbers when the payment text holds VOUCHER or WAPPA;
 * otherwise those fields are hidden. Broadcasts from the rest of the app mark the passenger on
 * board, or close the screen on abort, cancel ACK or CLOSE_ALL. A result of 1 from the options
 * screen becomes a cancel request broadcast.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The run in progress: pick-up (SEND_AC), end (SEND_AE, with the voucher figures for VOUCHER or
 * WAPPA payments) and the run options, whose result 1 cancels the run.
 */
public class RunDataActivity extends Activity {

	/**
	 * A static flag that is true between onStart and onStop, so other code can tell whether this
	 * screen is started.
	 */
	public static boolean IsRunning = false;
	/**
	 * Static, and set outside this class. It must be set before a COLLECTED broadcast with
	 * Collected false arrives.
	 */
	public static Handler mMainHandler;

	private static final int RUN_OPTIONS_RESULT = 1;

	public RunDataStorage mRunData;
	public TextView mRunText;
	public boolean Voucher;
	EditText mKmInit, mKmEnd, mVoucherCode, mVoucherValue, mVoucherAddData;
	BroadcastReceiver mBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_data_activity);
		setTitle(MainActivity.Titlename);
		mRunData = (RunDataStorage) getIntent().getSerializableExtra("mRunData");
		// This is a substring match, so a payment such as "VOUCHER ABC" also counts.
		Voucher = mRunData.RunPayment.contains("VOUCHER") || mRunData.RunPayment.contains("WAPPA");

		mRunText = (TextView) findViewById(R.id.tvRunData);
		mKmInit = (EditText) findViewById(R.id.etKmInit);
		mKmEnd = (EditText) findViewById(R.id.etKmEnd);
		mVoucherCode = (EditText) findViewById(R.id.etVoucherCode);
		mVoucherValue = (EditText) findViewById(R.id.etVoucherValue);
		mVoucherAddData = (EditText) findViewById(R.id.etVoucherAddData);
		// GONE hides a field and frees its layout space; the same choice applies to all five
		// fields.
		int VoucherVisibility = Voucher ? View.VISIBLE : View.GONE;
		for (EditText field : new EditText[] { mKmInit, mKmEnd, mVoucherCode, mVoucherValue, mVoucherAddData })
			field.setVisibility(VoucherVisibility);
		// At launch the shown state follows Collected; after that, the COLLECTED broadcast updates
		// it.
		ShowRun(mRunData.Collected ? "PASSAGEIRO A BORDO" : "A CAMINHO DO CLIENTE");

		((Button) findViewById(R.id.btnCollected)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent("com.gui_test.SEND_AC_AE");
				i.putExtra("CMD", "SEND_AC");
				sendBroadcast(i);
			}
		});
		((Button) findViewById(R.id.btnFinished)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent("com.gui_test.SEND_AC_AE");
				i.putExtra("CMD", "SEND_AE");
				// Without a voucher, the AE broadcast has no voucher extras at all, not zeros.
				if (Voucher) {
					i.putExtra("VoucherKmInit", Number(mKmInit));
					i.putExtra("VoucherKmEnd", Number(mKmEnd));
					i.putExtra("VoucherCode", Number(mVoucherCode));
					i.putExtra("VoucherValue", Number(mVoucherValue));
					i.putExtra("VoucherAddData", Number(mVoucherAddData));
				}
				sendBroadcast(i);
			}
		});
		((Button) findViewById(R.id.btnRunOptions)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(RunDataActivity.this, RunOptionsActivity.class);
				i.putExtra("RunNumber", mRunData.RunNumber);
				startActivityForResult(i, RUN_OPTIONS_RESULT);
			}
		});

		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.gui_test.COLLECTED")) {
					// A missing Collected extra reads as false and takes the 403 path, which also
					// closes the screen.
					if (intent.getBooleanExtra("Collected", false)) {
						mRunData.Collected = true;
						ShowRun("PASSAGEIRO A BORDO");
					} else {
						mMainHandler.obtainMessage(403).sendToTarget();
						finish();
					}
				} else if (action.equals("com.gui_test.RUN_ABORT") || action.equals("com.gui_test.RUN_CANCEL_ACK")
						|| action.equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.COLLECTED");
		filter.addAction("com.gui_test.RUN_ABORT");
		filter.addAction("com.gui_test.RUN_CANCEL_ACK");
		filter.addAction("com.gui_test.CLOSE_ALL");
		registerReceiver(mBroad, filter);
	}

	public void ShowRun(String State) {
		mRunText.setText("Cliente: " + mRunData.Client + "\r\n\r\nEndereço: " + mRunData.Address
				+ "\r\n\r\nInformação: " + mRunData.AdditionalInfo + "\r\n\r\nTipo: " + mRunData.RunType
				+ "\r\n\r\nPagamento: " + mRunData.RunPayment + "\r\n\r\n" + State);
	}

	private static long Number(EditText field) {
		String text = field.getText().toString().trim();
		// A blank field or one of only spaces gives 0; " 120 " gives 120.
		return text.length() == 0 ? 0 : Long.parseLong(text);
	}

	@Override
	protected void onActivityResult(int RequestCode, int ResultCode, Intent intent) {
		// Only result 1 from the options screen sends the cancel. The screen stays open until a
		// later RUN_CANCEL_ACK, RUN_ABORT or CLOSE_ALL broadcast finishes it.
		if (RequestCode == RUN_OPTIONS_RESULT && ResultCode == 1)
			sendBroadcast(new Intent("com.gui_test.SEND_RUN_CANCEL"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		IsRunning = true;
	}

	@Override
	protected void onStop() {
		IsRunning = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws. The catch logs it, so
		// super.onDestroy still runs.
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "RunDataActivity OnDestroy, Unregister Receiver");
		}
		super.onDestroy();
	}
}
