package com.alterix.speed.lider;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * UDP link to the central, used when MainActivity.UseTcpPolling is false: frames go out as
 * datagrams to the protocol's DestinationAddress and DestinationPort, and received datagrams go
 * to the protocol's parser. Shutdown ends it.
 */
public class UDPListen extends Thread {

	public volatile boolean Shutdown = false;

	private final LthProtocol mProtocol;
	private final DatagramSocket mSocket;

	public UDPListen(Handler handler, LthProtocol protocol, DatagramSocket socket) {
		mProtocol = protocol;
		mSocket = socket;
	}

	@Override
	public void run() {
		mProtocol.Out = frame -> mSocket.send(new DatagramPacket(frame, frame.length,
				InetAddress.getByName(mProtocol.DestinationAddress), mProtocol.DestinationPort));
		byte[] buffer = new byte[2048];
		try {
			mSocket.setSoTimeout(500);
			while (!Shutdown) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					mSocket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				mProtocol.Parse(packet.getData(), packet.getLength());
			}
		} catch (IOException e) {
			Log.d("UDP", "Link error: " + e.getMessage());
		}
		mProtocol.Out = null;
	}
}
