/*
 * Opens an RFCOMM socket to one Bluetooth device and, on its own thread, posts each chunk it reads
 * to a Handler. run() connects, then reads until end of stream, an I/O error or Terminate;
 * cancel() from another thread closes the socket, which makes a blocked read throw and ends the
 * loop.
 */
package com.alterix.speed.lider;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Reads the radio over its serial (RFCOMM) socket and posts what it reads as the handler's
 * message 1. Terminate ends the loop, cancel() closes the socket.
 */
public class BlueThread extends Thread {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public volatile boolean Terminate = false;

	private final Handler mHandler;
	private BluetoothSocket mSocket;

	public BlueThread(Context context, BluetoothDevice device, Handler handler) {
		mHandler = handler;
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		} catch (IOException e) {
			Log.d("BT", "Socket error: " + e.getMessage());
		}
	}

	@Override
	public void run() {
		try {
			mSocket.connect();
			InputStream in = mSocket.getInputStream();
			while (!Terminate) {
				// A new array for each read, because the message hands the array itself to the
				// handler; reusing one array could overwrite bytes the handler has not handled
				// yet.
				byte[] buffer = new byte[1024];
				int count = in.read(buffer);
				if (count < 0)
					break;
				mHandler.obtainMessage(MainActivity.MESSAGE_READ, count, -1, buffer).sendToTarget();
			}
		} catch (IOException e) {
			Log.d("BT", "Link error: " + e.getMessage());
		}
	}

	public void cancel() {
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			Log.d("BT", "Close error: " + e.getMessage());
		}
	}
}
