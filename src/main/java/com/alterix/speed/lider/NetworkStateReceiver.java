/*
 * Turns each connectivity change into a 0 or 1 state stored through MainActivity, and broadcasts a
 * lost or online event only when that state changes.
 */
package com.alterix.speed.lider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * On CONNECTIVITY_ACTION sets MainActivity.setNetState (0 without a connection, 1 with one) and,
 * when that changes, broadcasts com.gui_test.CONNECTION_LOST or com.gui_test.CONNECTION_ONLINE.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		int state = (info != null && info.isConnected()) ? 1 : 0;
		// The old value is read before setNetState so the comparison sees the previous state. A
		// null active network counts as 0.
		int old = MainActivity.NetworkConnState;
		MainActivity.setNetState(state);
		if (old != state)
			context.sendBroadcast(new Intent(state == 0 ? "com.gui_test.CONNECTION_LOST" : "com.gui_test.CONNECTION_ONLINE"));
	}
}
