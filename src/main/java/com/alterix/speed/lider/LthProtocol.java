package com.alterix.speed.lider;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The link to the central (dispatch server).
 *
 * Frame, both ways: 0x7E | RtId 4 | command 1 | length 2 | payload | checksum 1. Numbers are
 * big-endian; the checksum is the XOR of every byte from RtId to the payload's end. RtId is
 * MainActivity.RtId: the company in the upper 16 bits, the car in the lower. Latitude and
 * Longitude go on the wire as the 4 low bytes of the app's longs, big-endian. A text in a
 * payload is its bytes followed by a 0 byte.
 *
 * A whole frame whose checksum holds reaches the Handler as
 * obtainMessage(MESSAGE_PARSER_OK, length, 0, payload), with Command and Length set first. The
 * parser then holds (ProtocolState FRAME_READY) until the Handler has returned from that message
 * (a marker posted after it has run), so Command and Length stay those of the frame handled.
 *
 * App to central, payloads in the order of each send method's parameters:
 *   1 status report, 2 location, 3 panic, 5 run ACK, 6 run NACK, 9 quit point, 11 pick-up (AC),
 *   12 end of run (AE), 13 cad-point request, 14 request pendency, 17 repeat status, 21 car point,
 *   24 point-choice reply, 30 run abort, 31 run-abort ACK, 36 message, 49 login, 68 cant-accept,
 *   80 logout, 96 coded message, 97 client message, 98 client-message ACK, 175 message ACK.
 * Sizes: run numbers, users, passwords, positions, codes and message ids 4 bytes; points and
 * pendency index 2; status, reasons and flags 1. AE carries km_init, km_end, voucher_nbr,
 * voucher_value and voucher_obs (4 bytes each) after its flag when the flag is 1.
 *
 * Central to app: see MainActivity.mHandler. Pendencies (42) are names, each ended by '|'.
 * Messages (170, 186) are the message id 4, then the text.
 */
public class LthProtocol {

	private static final int CMD_STATUS_REPORT = 1;
	private static final int CMD_LOCATION = 2;
	private static final int CMD_PANIC = 3;
	private static final int CMD_RUN_ACK = 5;
	private static final int CMD_RUN_NACK = 6;
	private static final int CMD_QUIT_CAD = 9;
	private static final int CMD_AC = 11;
	private static final int CMD_AE = 12;
	private static final int CMD_CAD_POINT = 13;
	private static final int CMD_REQUEST_PEND = 14;
	private static final int CMD_REP_STATUS = 17;
	private static final int CMD_CAR_POINT = 21;
	private static final int CMD_CAD_DEF_REPLY = 24;
	private static final int CMD_RUN_ABORT = 30;
	private static final int CMD_RUN_ABORT_ACK = 31;
	private static final int CMD_MSG = 36;
	private static final int CMD_LOGIN = 49;
	private static final int CMD_CANT_ACCEPT = 68;
	private static final int CMD_LOGOUT = 80;
	private static final int CMD_CODE_MSG = 96;
	private static final int CMD_CLIENT_MSG = 97;
	private static final int CMD_CLIENT_MSG_ACK = 98;
	private static final int CMD_MSG_ACK = 175;

	private static final int FRAME_START = 0x7E;
	private static final int FRAME_READY = 10;

	/** Configuration sent by the central (command 38). */
	public static class ConfigData {
		public int LocType;
		public int MaxLocDistance;
		public int MaxLocTime;
		public int MaxDeregDistance;
		public int ScaleFactor;
		public int WhenToLoc;
	}

	/** One pendency announced by the central (command 42). */
	public static class PendencyData {
		public String PendName;
	}

	/** Where frames go out: set by TcpThread or UDPListen. */
	interface Link {
		void write(byte[] frame) throws IOException;
	}

	/* Last frame received */
	public int Command;
	public int Length;
	public volatile int ProtocolState = 0;

	public ConfigData Config = new ConfigData();
	public long Latitude;
	public long Longitude;
	public int Velocidade;
	public int Accuracy;

	public int CadPoint;
	public int CadPointDef;
	public int[] CarpointDefArray = new int[5];
	public int PagPoint;
	public int QuitCadReason;
	public int CantAcceptReason;
	public long RunToNack;

	public int NumberOfPendencies = 0;
	public PendencyData[] PendData = new PendencyData[0];

	public long km_init, km_end, voucher_nbr, voucher_value, voucher_obs;

	public long CodeMsgToSend;
	public String MsgUncoded;
	public long AddDataMsgToSend;

	public String DestinationAddress;
	public int DestinationPort;

	volatile Link Out;

	private final Handler mHandler;
	private final long RtId;

	/* Parser of the frame being received */
	private int RxCommand, RxLength, RxCount, RxSum;
	private byte[] RxPayload;

	public LthProtocol(Context context, Handler handler, long rtId) {
		mHandler = handler;
		RtId = rtId;
	}

	/* ************************** Receiving ************************** */

	/** Feeds received bytes to the parser. Called by the thread that reads the link. */
	void Parse(byte[] buffer, int count) {
		for (int index = 0; index < count; index++) {
			int b = buffer[index] & 0xFF;
			switch (ProtocolState) {
			case 0:
				if (b == FRAME_START) {
					RxSum = 0;
					RxCount = 0;
					ProtocolState = 1;
				}
				break;
			case 1:
				RxSum ^= b;
				if (++RxCount == 4)
					ProtocolState = 2;
				break;
			case 2:
				RxSum ^= b;
				RxCommand = b;
				ProtocolState = 3;
				break;
			case 3:
				RxSum ^= b;
				RxLength = b << 8;
				ProtocolState = 4;
				break;
			case 4:
				RxSum ^= b;
				RxLength += b;
				RxPayload = new byte[RxLength];
				RxCount = 0;
				ProtocolState = RxLength == 0 ? 6 : 5;
				break;
			case 5:
				RxSum ^= b;
				RxPayload[RxCount++] = (byte) b;
				if (RxCount == RxLength)
					ProtocolState = 6;
				break;
			default:
				if (b == RxSum) {
					Command = RxCommand;
					Length = RxLength;
					ProtocolState = FRAME_READY;
					mHandler.obtainMessage(MainActivity.MESSAGE_PARSER_OK, RxLength, 0, RxPayload).sendToTarget();
					WaitFrameHandled();
				} else {
					Log.d("LTH", "Checksum error, command " + RxCommand);
					ProtocolState = 0;
				}
				break;
			}
		}
	}

	private void WaitFrameHandled() {
		CountDownLatch handled = new CountDownLatch(1);
		mHandler.post(handled::countDown);
		try {
			handled.await(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.d("LTH", "Stopped waiting for command " + Command);
		}
		ProtocolState = 0;
	}

	/** Reads the pendency names; answers whether there is any. */
	public boolean ExtractPendencies(byte[] buffer) {
		String[] names = new String(buffer).split("\\|");
		int count = 0;
		for (String name : names)
			if (name.length() > 0)
				count++;
		PendData = new PendencyData[count];
		count = 0;
		for (String name : names) {
			if (name.length() > 0) {
				PendData[count] = new PendencyData();
				PendData[count++].PendName = name;
			}
		}
		NumberOfPendencies = count;
		return count > 0;
	}

	/** Fills a received message (170 or 186) from its payload. */
	public void ExtractMessageInfo(byte[] buffer, MessageDatabase msg, int length) {
		msg.setMsgID((int) ReadLong(buffer, 0));
		msg.setMsgText(new String(buffer, 4, length - 4));
		msg.setMsgRecTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
		RunDatabase position = new RunDatabase();
		msg.setMsgRecPos(position.Convlat(Latitude) + "," + position.ConvLong(Longitude));
		msg.setMsgReaded("UNREADED");
		msg.setMsgType(Command == 186 ? "UNCONFIRMED" : "QUESTION");
		msg.setMsgResponse("");
	}

	private static long ReadLong(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xFFL) << 24) + ((buffer[offset + 1] & 0xFF) << 16)
				+ ((buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 3] & 0xFF);
	}

	/* ************************** Sending ************************** */

	/** Builds a frame for this car. */
	private byte[] BuildFrame(int command, byte[] payload) {
		byte[] frame = new byte[payload.length + 9];
		frame[0] = (byte) FRAME_START;
		frame[1] = (byte) (RtId >> 24);
		frame[2] = (byte) (RtId >> 16);
		frame[3] = (byte) (RtId >> 8);
		frame[4] = (byte) RtId;
		frame[5] = (byte) command;
		frame[6] = (byte) (payload.length >> 8);
		frame[7] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		int sum = 0;
		for (int index = 1; index < frame.length - 1; index++)
			sum ^= frame[index] & 0xFF;
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	private synchronized void Send(int command, Payload payload) {
		Link out = Out;
		if (out == null) {
			Log.d("LTH", "No link, command " + command + " not sent");
			return;
		}
		try {
			out.write(BuildFrame(command, payload.toByteArray()));
		} catch (IOException e) {
			Log.d("LTH", "Send error, command " + command + ": " + e.getMessage());
		}
	}

	/** Payload writer: big-endian numbers, texts ended by 0. */
	private static class Payload extends ByteArrayOutputStream {
		Payload b1(long value) {
			write((int) value);
			return this;
		}

		Payload b2(long value) {
			return b1(value >> 8).b1(value);
		}

		Payload b4(long value) {
			return b2(value >> 16).b2(value);
		}

		Payload text(String value) {
			byte[] bytes = value == null ? new byte[0] : value.getBytes();
			write(bytes, 0, bytes.length);
			return b1(0);
		}

		Payload pos(long lat, long lon) {
			return b4(lat).b4(lon);
		}
	}

	public void sendLogin(int User, int Pass, long Lat, long Lon, String AppData) {
		Send(CMD_LOGIN, new Payload().b4(User).b4(Pass).pos(Lat, Lon).text(AppData));
	}

	public void sendLogout(long Lat, long Lon) {
		Send(CMD_LOGOUT, new Payload().pos(Lat, Lon));
	}

	public void sendStatusReport(int Logged, int Status, int RunStatus, long RunNumber, int Point,
			long Lat, long Lon, int User, String AppData) {
		Send(CMD_STATUS_REPORT, new Payload().b1(Logged).b1(Status).b1(RunStatus).b4(RunNumber)
				.b2(Point).pos(Lat, Lon).b4(User).text(AppData));
	}

	public void sendLocation(long Lat, long Lon) {
		Send(CMD_LOCATION, new Payload().pos(Lat, Lon));
	}

	public void sendRepStatus(long Lat, long Lon) {
		Send(CMD_REP_STATUS, new Payload().pos(Lat, Lon));
	}

	public void sendPanic(long Lat, long Lon) {
		Send(CMD_PANIC, new Payload().pos(Lat, Lon));
	}

	public void sendCadPoint(long Lat, long Lon) {
		Send(CMD_CAD_POINT, new Payload().pos(Lat, Lon));
	}

	public void sendCadDefReply(int Point) {
		Send(CMD_CAD_DEF_REPLY, new Payload().b2(Point));
	}

	public void sendQuitCad(int Reason, long Lat, long Lon) {
		Send(CMD_QUIT_CAD, new Payload().b1(Reason).pos(Lat, Lon));
	}

	public void sendCarPoint(int Point, long Lat, long Lon) {
		Send(CMD_CAR_POINT, new Payload().b2(Point).pos(Lat, Lon));
	}

	public void sendRequestPend(int Index, long Lat, long Lon) {
		Send(CMD_REQUEST_PEND, new Payload().b2(Index).pos(Lat, Lon));
	}

	public void sendRunAck(long RunNumber) {
		Send(CMD_RUN_ACK, new Payload().b4(RunNumber));
	}

	public void sendRunNack(long RunNumber) {
		Send(CMD_RUN_NACK, new Payload().b4(RunNumber));
	}

	public void sendCantAccept(long RunNumber, int Reason) {
		Send(CMD_CANT_ACCEPT, new Payload().b4(RunNumber).b1(Reason));
	}

	public void sendAC(long RunNumber, long Lat, long Lon) {
		Send(CMD_AC, new Payload().b4(RunNumber).pos(Lat, Lon));
	}

	public void sendAE(long RunNumber, long Lat, long Lon, boolean Voucher) {
		Payload payload = new Payload().b4(RunNumber).pos(Lat, Lon).b1(Voucher ? 1 : 0);
		if (Voucher)
			payload.b4(km_init).b4(km_end).b4(voucher_nbr).b4(voucher_value).b4(voucher_obs);
		Send(CMD_AE, payload);
	}

	public void sendRunAbort(long RunNumber, long Lat, long Lon) {
		Send(CMD_RUN_ABORT, new Payload().b4(RunNumber).pos(Lat, Lon));
	}

	public void sendRunAbortAck(long RunNumber, long Lat, long Lon) {
		Send(CMD_RUN_ABORT_ACK, new Payload().b4(RunNumber).pos(Lat, Lon));
	}

	public void sendMsg(long RunNumber, String Message, long AddData, long Lat, long Lon) {
		Send(CMD_MSG, new Payload().b4(RunNumber).text(Message).b4(AddData).pos(Lat, Lon));
	}

	public void sendCodeMsg(long RunNumber, long Code, long AddData, long Lat, long Lon) {
		Send(CMD_CODE_MSG, new Payload().b4(RunNumber).b4(Code).b4(AddData).pos(Lat, Lon));
	}

	public void sendMessageAck(int MsgId) {
		Send(CMD_MSG_ACK, new Payload().b4(MsgId));
	}

	public void sendClientMsg(long RunNumber, String Message) {
		Send(CMD_CLIENT_MSG, new Payload().b4(RunNumber).text(Message));
	}

	public void sendClientMsgAck(int ClientMsgId) {
		Send(CMD_CLIENT_MSG_ACK, new Payload().b4(ClientMsgId));
	}
}
