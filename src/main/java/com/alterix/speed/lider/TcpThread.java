package com.alterix.speed.lider;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP link to the central: connects to host and the protocol's DestinationPort, becomes the
 * protocol's way out and feeds what it reads to the protocol's parser. Tells the handler 2 once
 * connected, 1 when it can't connect or the link drops. Terminate ends it.
 */
public class TcpThread extends Thread {

	public volatile boolean Terminate = false;

	private final Handler mHandler;
	private final LthProtocol mProtocol;
	private final String mHost;

	public TcpThread(Handler handler, LthProtocol protocol, String host) {
		mHandler = handler;
		mProtocol = protocol;
		mHost = host;
	}

	@Override
	public void run() {
		boolean connected = false;
		LthProtocol.Link link = null;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(mHost, mProtocol.DestinationPort), 10000);
			socket.setSoTimeout(500);
			final OutputStream out = socket.getOutputStream();
			link = frame -> out.write(frame);
			mProtocol.Out = link;
			connected = true;
			mHandler.obtainMessage(2).sendToTarget();

			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			while (!Terminate) {
				int count;
				try {
					count = in.read(buffer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (count < 0)
					break;
				mProtocol.Parse(buffer, count);
			}
		} catch (IOException e) {
			Log.d("TCP", "Link error: " + e.getMessage());
		}
		if (mProtocol.Out == link)
			mProtocol.Out = null;
		if (!Terminate) {
			if (!connected) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			mHandler.obtainMessage(1).sendToTarget();
		}
	}
}
