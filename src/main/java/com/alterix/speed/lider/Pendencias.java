/*
 * Shows the pendency names as a list, first from the launch intent and then from each PENDENCIA
 * broadcast. Tapping a row sends that row's index as a request broadcast. Running is true while
 * the screen is started, between onStart and onStop.
 */
package com.alterix.speed.lider;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the pendencies; picking one asks the central for it (com.gui_test.REQUEST_PEND).
 */
public class Pendencias extends ListActivity {

	public static boolean Running = false;
	String[] PendItens = new String[0];
	BroadcastReceiver mBroad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pendencias);
		setTitle(MainActivity.Titlename);
		ShowPendencies(getIntent());

		mBroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.gui_test.PENDENCIA")) {
					ShowPendencies(intent);
				} else if (intent.getAction().equals("com.gui_test.CLOSE_ALL")) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.PENDENCIA");
		filter.addAction("com.gui_test.CLOSE_ALL");
		registerReceiver(mBroad, filter);
	}

	/**
	 * NbrPend 0, or no NbrPend extra, gives an empty list; otherwise the names come from
	 * PendItens. Each call sets a new adapter, which replaces the whole list.
	 */
	public void ShowPendencies(Intent intent) {
		if (intent.getIntExtra("NbrPend", 0) != 0)
			PendItens = intent.getStringArrayExtra("PendItens");
		else
			PendItens = new String[0];
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PendItens));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is the index into the array last shown, starting at 0.
		Intent i = new Intent("com.gui_test.REQUEST_PEND");
		i.putExtra("Index", position);
		sendBroadcast(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Running = true;
	}

	@Override
	protected void onStop() {
		Running = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws. The catch logs it, so
		// super.onDestroy still runs.
		try {
			unregisterReceiver(mBroad);
		} catch (Exception e) {
			Log.d("EXCEPTION", "Pendencias OnDestroy, Unregister Receiver");
		}
		super.onDestroy();
	}
}
