package com.alterix.speed.lider;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the radio link (BlueThread) and the handler its data goes to.
 */
public class SpeedProtocol {

	public BlueThread mBtThread;
	public Handler mHandler;

	public SpeedProtocol(Context context, BlueThread thread, Handler handler) {
		mBtThread = thread;
		mHandler = handler;
	}
}
