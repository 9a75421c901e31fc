/*
 * Drives the main screen of a car dispatch client: it holds the car's status and the one active
 * run, turns taps and broadcasts from the app's other screens into requests sent through
 * mProtocol, and reacts to server frames posted to mHandler. onCreate sets up, in order,
 * per-package settings, the encrypted config, the protocol, a TCP thread or UDP listener, a first
 * position, report timers and the state restored from saved.dat. Timer threads mostly post to
 * mHandler, whose branches change carStatus, recolour buttons and call SaveDataFile. Positions are
 * kept in degrees and in a byte-reversed fixed-point form copied into mProtocol. FinalizeSpeed
 * tears all of this down.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.security.Key;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements LocationListener so onLocationChanged can be called in two ways: directly by the
 * location manager after RebootGps registers this activity, and indirectly by mLocBradcast, which
 * unpacks the package-prefixed location intents. The provider callbacks only log.
 */
public class MainActivity extends Activity implements LocationListener
{
	/**
	 * Message.what values understood by mHandler. Only some appear in its switch by name.
	 * MESSAGE_PARSER_OK carries a parsed server frame whose command number is read from
	 * mProtocol.Command, and the switch also matches bare numbers such as 300, 400 to 404 and 500.
	 */
	public static final int MESSAGE_READ = 1;
	public static final int MESSAGE_WRITE = 2;
	public static final int MESSAGE_RESULT = 3;
	public static final int MESSAGE_PARSER_OK = 4;
	/**
	 * Has the same value 3 as MESSAGE_RESULT, so a Message.what of 3 cannot tell the two apart.
	 */
	public static final int MESSAGE_CONN_OK = 3;
	public static final int MESSAGE_NO_RESPONSE = 5;
	/**
	 * For MESSAGE_SEND, arg1 picks the action: 0 goes free, 1 goes offline, 2 sends a point
	 * registration request, 3 goes busy, 4 acknowledges the message whose id is in arg2, and 100
	 * sends the periodic status report.
	 */
	public static final int MESSAGE_SEND = 6;
	public static final int MESSAGE_QUIT_CAD = 7;
	public static final int MESSAGE_DECAD = 8;
	public static final int UNREADED_MESSAGES = 9;
	public static final int LOGIN_RESULT = 10;
	public static final int MESSAGE_ERROR = 50;
	public static final int SEND_LOGIN = 11;
	/**
	 * Shares 11 with SEND_LOGIN. onActivityResult treats request code 11 as a configuration result
	 * whose "ConfigData" extra replaces config.dat.
	 */
	public static final int CONFIG 			= 	11;
	public static final int MESSAGE_WRONG_APP_VERSION = 12;
	
	
	/**
	 * Posted every second by UpdateStatusViewTask while the activity is started; onDestroy removes
	 * any that are still queued.
	 */
	public static final int MESSAGE_UPDATE_STATUS_VIEW = 251;
	/**
	 * Posted on the second back press. arg1 is 0 unless the car is offline, but the END_APP branch
	 * does not read arg1 and starts the same logout retries either way.
	 */
	public static final int END_APP = 250;
	
	public static final int PORT = 50004;
	/** Signature permission of this app: only its own broadcasts reach the receivers registered with it. */
	public static final String BROADCAST_PERMISSION = "com.alterix.speed.lider.permission.BROADCAST";
	/**
	 * Period in milliseconds of the run ACK and NACK repeats, the message-acknowledge repeat, the
	 * point registration and logout retries, and MustSendTimer. The can't-accept, quit-point and
	 * chosen-point retries use 30000 instead.
	 */
	public static final int TIMEOUT_TO_SEND = 15000;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult branches on RECEIVED_RUN_RESULT,
	 * RUN_DATA_RESULT, LOGIN_RESULT, ENABLE_BLUETOOTH and 11. Results for SAVED_RUNS_RESULT and
	 * PENDENCY_RESULT fall through with no action. RESULT_ABORTED and RUN_FINISHED share the value
	 * 5.
	 */
	public static final int RESULT_ABORTED = 5;
	public static final int RECEIVED_RUN_RESULT = 1;
	public static final int NAVIGATE_NO_RUN_RESULT = 2;
	public static final int RUN_DATA_RESULT = 4;
	public static final int RUN_FINISHED = 5;
	public static final int SAVED_RUNS_RESULT = 6;
	public static final int PENDENCY_RESULT = 8;
	
	/**
	 * Request code of the enable-Bluetooth prompt from onStart; a RESULT_OK answer leads to
	 * CheckBondDevices.
	 */
	public static final int ENABLE_BLUETOOTH = 0;
	
	/**
	 * Values stored in AddressShowMode, chosen per package name in ConfigEmpresas.
	 */
	public static final int ADDRESS_SHOW_NONE = 0;
	public static final int ADDRESS_SHOW_STREET = 1;
	public static final int ADDRESS_SHOW_NEIGHBOR = 2;
	public static final int ADDRESS_SHOW_ALL = 3;
	public static final int ADDRESS_SHOW_STREET_NUMBER_NEIGHBOR = 4;
	
	public static final int STATUS_CAD = 0;
	public static final int STATUS_FREE = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_PAG = 3;
	public static final int STATUS_OFFLINE = 255;
	
	// Divisor used to scale coordinates to fixed point
	public static final long LocDiv = 2147483648L;
	
	/**
	 * Read by RebootGps: GPS updates are requested every 15 s with no minimum distance, so a car
	 * standing still still receives locations.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final long MIN_TIME_BW_UPDATES = 15000;
	
	/**
	 * One progress dialog shared by the registration, quit-point, chosen-point, logout and
	 * run-cancel flows. Each flow overwrites the reference, and the retry timers cancel whatever
	 * dialog it points to when they finish or give up.
	 */
	ProgressDialog mWaitDialog;
	private Toast EndToast;
	/**
	 * True for 2 s after the first back press; a second press inside that window starts the
	 * logout.
	 */
	private boolean ExitButtonPressedOnce = false;
	int AppUID;
	/**
	 * Read from the third config line. ReadConfigFile then replaces it with (EmpresaId << 16) |
	 * RtId before it is passed to the LthProtocol constructor.
	 */
	public static long RtId;
	public static int LastLoggedUser;
	/**
	 * Value from TelephonyManager.getDeviceId, placed at the end of the "version|company|id"
	 * string that login and status reports carry.
	 */
	public String UniqueDeviceID;
	/**
	 * First and second config lines. ReadConfigFile may swap one fixed address for a host name, or
	 * replace the host with an all-zero address when the config belongs to another package.
	 * ServerPort is also the local UDP port when a DatagramSocket is opened.
	 */
	public static String ServerHost;
	public static int ServerPort;
	public static String VersionName;
	public static int VersionCode;
	public static String Titlename;
	/**
	 * Bit of MustSendMask. Server command 46 sets it and command 48 clears it; while it is set,
	 * MustSendTimer calls sendRepStatus every 15 s.
	 */
	public final static int MUST_SEND_STATUS			=	0x00000001;

	public int MustSendMask					=	0;
	public Timer MustSendTimer;

	/**
	 * Fourth config line. It must equal EMPRESA_ID for the config to be accepted, after which it
	 * is shifted into the high bits of RtId.
	 */
	public static long EmpresaId;
	public static String EmpresaName;
	/**
	 * Per-package company code set in ConfigEmpresas. ReadConfigFile parses it with Long.valueOf,
	 * so when no branch matched and it stays null, the parse throws, the exception is swallowed
	 * and the config is rejected.
	 */
	public static String EMPRESA_ID;
	public static int AddressShowMode;
	
	/**
	 * True from the confirmed registration tap until command 10, 20 or 255 arrives. Command 10's
	 * point list is ignored unless this is set, and 255 is read as an invalid point only while it
	 * is set.
	 */
	boolean RequestingCad = false;
	boolean ReconnectTimerRunning = false;
	/**
	 * Latch that keeps onLocationChanged from posting MESSAGE_QUIT_CAD again while a quit is
	 * pending. It is cleared when a status acknowledgement, MESSAGE_SEND or MESSAGE_DECAD settles
	 * the new status, or when the quit retry gives up.
	 */
	public boolean QuittingCad = false;
	/**
	 * Origin for automatic deregistration. It is set to the current position when registration is
	 * requested, or to the next location after a CAD status is restored through RegisterCadGeo;
	 * onLocationChanged measures distance from here.
	 */
	public double CadLat = 0;
	public double CadLong = 0;
	
	/**
	 * Reloaded from the database in onStart and incremented for each stored incoming message
	 * (commands 170 and 186). It is shown as the text of mBtnMsgReceived.
	 */
	public int NumberOfUnreadedMsg = 0;
	/**
	 * Set on the second back press. While true, SendAvlTask stops posting status reports and
	 * acknowledgement 80 finalizes the app. The END_APP retry timer clears it when it gives up.
	 */
	public Boolean SendingLogout = false;
	public int SavedPoint;
	public int SavedRunIndex;
	public int SavedLogged;
	public int SavedCollected;
	public int SavedStatus;
	public int SavedTime;
	
	boolean DummyIsBound = false;
	/**
	 * True between onStart and onPause. The reject and timeout branches show their cancel-wait
	 * dialog only when it is false.
	 */
	public boolean IsInForground = false;
	DummyService myService;
	
	/**
	 * Connection state written through setNetState. While it is 0, the status, registration,
	 * pending, messages and points buttons show a no-connection toast instead of acting.
	 */
	public static int NetworkConnState;
	/**
	 * Previous connection state; setNetState moves the old value here only when the state actually
	 * changes.
	 */
	public static int OldConnState;
	NetworkStateReceiver receiver;
	
	/**
	 * ConfigEmpresas gives this a per-package value, then always overwrites it from navtype.dat.
	 * It becomes false when the first byte is 0 or the folder or file is missing, and true
	 * otherwise, including the -1 that read() returns for an empty file.
	 */
	public static boolean UseWaze;
	/**
	 * Host written as the first config line when config.dat is missing or rejected, and when
	 * server command 100 resets the config.
	 */
	public static String DefaultIPAddress;
	
	/**
	 * Latest location, compared with each new one to count identical repeats in
	 * LocationUpdateRetries.
	 */
	public static Location LastLocationReceived;
	/**
	 * Deadline in epoch milliseconds: one minute after start or after the latest location, and
	 * four minutes after RebootGps.
	 */
	public static long LastLocationTime = 0;
	/**
	 * Counts new locations whose latitude and longitude equal the previous one. The location that
	 * arrives after the count reaches 10 resets it to 0.
	 */
	public static int LocationUpdateRetries = 0;
	public static BroadcastReceiver mLocBradcast;
	
	/**
	 * Set by onCreate when saved.dat names a run; onStart then calls OpenRunActivity and clears
	 * it.
	 */
	public static boolean MustOpenRunActivity = false;
	public static boolean IsRunning = false;
	/**
	 * Starts with the value from ConfigEmpresas and is replaced from app_conf.dat in onCreate: a
	 * first line of "1" turns it off, anything else turns it on, and a missing file turns it off.
	 * When true, new pendencies beep even while the car is offline or busy.
	 */
	public static boolean BeepPendWhenOffline = true;
	/**
	 * Set from the second line of app_conf.dat. When true, a pendency list brings the app to the
	 * front if it is stopped or the screen is off.
	 */
	public static boolean PopPendOnScreen = false;
	
	/**
	 * Panic state. PanicClick counts taps on the status view, and PanicStatus tells whether
	 * PanicTimer is posting message 500 every 5 s.
	 */
	public static Timer PanicTimer;
	public static int PanicClick = 0;
	public static boolean PanicStatus = false;
	
	/**
	 * Traffic counters for this app's uid, taken in onCreate; BytesTotal starts at 0.
	 */
	public long ByteTx;
	public long BytesRx;
	public long BytesTotal;
	StatisticsInfo Stats;
	public Timer UpdateTrafficTask;
	
	/**
	 * Latest location in degrees, with its accuracy in metres. CellSpeed is in metres per second,
	 * computed from successive locations.
	 */
	public double CellError;
	public double CellLat;
	public double CellLong;
	public double CellSpeed;
	
	public double DoubleLastLat;
	public double DoubleLastLong;
	public double DoubleLat;
	public double DoubleLong;
	/**
	 * Wire-format position. onLocationChanged builds a fixed-point value with its four bytes
	 * reversed, while telemetry command 7 replaces both fields with big-endian values from the
	 * frame. Each write is copied into mProtocol, and these fields are stamped on the run as its
	 * event positions.
	 */
	public long Latitude;
	public long Longitude;
	public int Speed;
	/**
	 * Two speed bytes from telemetry command 7, high byte first. The registration button tests
	 * only Velocidade[1], as a signed byte greater than 8.
	 */
	public byte[] Velocidade;
	
	Location Loc;
	LocationManager LocMan;
	LocationManager LocManNetwork;
	LocationManager mLocMan;
	Location mLocation;
	/**
	 * 1 after a GPS location and 4 when only the network provider is in use. It multiplies
	 * MaxDeregDistance, so network locations get four times the deregistration distance.
	 */
	public int LocationProviderType;
	public int LocTime = 0;
	public boolean isGpsEnabled = false;
	public boolean isNetworkEnabled = false;
	
	/**
	 * Package-prefixed broadcast actions. END_SERVICE is sent by FinalizeSpeed(1).
	 * SERVICE_KEEPALIVE is sent by mAvlRunnable every 30 s, after each status report, and at start
	 * when the service is already running.
	 */
	public String EndServiceString;
	public String KeepAliveString;
	
	public Dialog RunDialog;
	/**
	 * Posts MESSAGE_SEND with arg1 100 every 30 s while logged in and not logging out.
	 */
	public Timer SendAvlTask;
	/**
	 * Cancelled and cleared when the status leaves a point, through acknowledgements 15, 25, 16
	 * and 9 and through MESSAGE_DECAD.
	 */
	public Timer SendPositionTimer;
	public Timer SendTask;
	/**
	 * Posts MESSAGE_UPDATE_STATUS_VIEW every second; onStart recreates it each time.
	 */
	public Timer UpdateStatusViewTask;
	Timer mCantAccept;
	Timer mMsgAck;
	/**
	 * Repeats sendRunAck every 15 s after a run is accepted, or sendCantAccept every 30 s after an
	 * offer is refused. Command 68, acknowledgement 5, the end of the run and FinalizeSpeed stop
	 * it. Only one of mRunAck and mRunNack runs at a time, because each start cancels both.
	 */
	Timer mRunAck;
	/**
	 * Repeats sendRunNack for mProtocol.RunToNack every 15 s after a reject or timeout, until
	 * acknowledgement 6 cancels it.
	 */
	Timer mRunNack;
	/**
	 * Retry timer for the current waiting dialog; the registration, quit-point, chosen-point and
	 * logout flows each replace it.
	 */
	Timer mWaitingTimer;
	public CountDownTimer ct;
	
	/**
	 * UDP socket on ServerPort, opened when UseWiFi is false or TCP polling is off. FinalizeSpeed
	 * closes it only in the UDP path.
	 */
	DatagramSocket ServerSocket;
	public Intent ServiceIntent;
	/**
	 * True from onStop until the next onStart. While it is set, a run offer or a pendency list may
	 * relaunch the activity.
	 */
	protected boolean Stopped;
	/**
	 * Recreated by TcpHandler message 1, which passes itself, mProtocol and ServerHost to the
	 * constructor.
	 */
	public TcpThread TcpTask;
	public UDPListen UdpThread;
	/**
	 * Created in onCreate once the config is read. FinalizeSpeed sets it to null after cancelling
	 * the protocol timers that call it.
	 */
	public LthProtocol mProtocol;
	/**
	 * The single active run, or null. Whether it is null decides how an offer (command 4) is
	 * handled. Its Code, the database row, is what SaveDataFile stores so that onCreate can reload
	 * the run.
	 */
	public RunDataStorage mRunData;
	public Handler mAvlHandler;
	
	/**
	 * When UseWiFi is false, onCreate and onResume turn WiFi off and wait up to one second for it
	 * to report disabled.
	 */
	public WifiManager wifiManager;
	public boolean WifiEnabled;
	public boolean UseWiFi = true;
	
	BluetoothAdapter mBtAdapter;
	BluetoothDevice mDevice;
	public SpeedProtocol mBtProtocol;
	public BlueThread mBtThread;
	/**
	 * Gates the Bluetooth enable prompt and CheckBondDevices in onStart; onCreate sets it false
	 * when the device has no adapter.
	 */
	public boolean CanUseBtTRBO = false;
	
	/**
	 * Chooses the TCP thread (started through TcpHandler) over the UDP listener at start, and
	 * decides which of them FinalizeSpeed shuts down.
	 */
	public boolean UseTcpPolling = true;
	/**
	 * Once true, TcpHandler message 1 no longer restarts the TCP thread.
	 */
	public boolean MustStopTcp = false;
	/**
	 * False while the run screen is up, so onStop skips CreatNotification. It goes back to true
	 * when the run ends or is refused.
	 */
	public boolean CreateNotification = true;
	
	/**
	 * One of the STATUS_ values. It starts as STATUS_OFFLINE and is restored from saved.dat in
	 * onCreate.
	 */
	private int carStatus;
	public int ScaleFactor = 1;
	public boolean ScreenOn = true;
	/**
	 * Tap guard shared by the status buttons. It is set on a tap and cleared on cancel, on a
	 * no-connection toast, on timeouts and by BackAllButtonsToNormal. While it is true, the free,
	 * registration and busy buttons ignore taps.
	 */
	public boolean Clicked = false;
	/**
	 * Wake lock acquired and released around the relaunch that brings the app forward for
	 * pendencies.
	 */
	private PowerManager.WakeLock wl;
	
	Button mBtnBusy;
	Button mBtnCad;
	Button mBtnConsultar;
	Button mBtnInfo;
	Button mBtnMessages;
	Button mBtnMsgReceived;
	Button mBtnNavigate;
	Button mBtnOnOffLine;
	Button mBtnPoints;
	Button mBtnRuns;
	TextView mStatusView;
	
	public BroadcastReceiver mGeneralBroadcast;
	public BroadcastReceiver mRecScreenOnOff;
	public BroadcastReceiver mRunDataBroadcast;
	public BroadcastReceiver mShutdownBroadcast;
	
	/**
	 * Keeps the DummyService instance and sets DummyIsBound when a bind made with this connection
	 * succeeds. onServiceDisconnected clears only the flag and leaves myService as it was.
	 */
	private ServiceConnection myConnection = new ServiceConnection() 
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			DummyService.MyLocalBinder binder = (DummyService.MyLocalBinder) service;
			 myService = binder.getService();
			 DummyIsBound = true;
		}
	
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			DummyIsBound = false;
		}
	};
	
	/**
	 * True after login acknowledgement 49, or when saved.dat says so. It gates SendAvlTask's
	 * reports, makes the first sendStatusReport argument 1, and decides what server command 100
	 * does.
	 */
	public boolean Logged = false;
	/**
	 * Set when a CAD status is restored. The next location then becomes CadLat and CadLong and
	 * clears it.
	 */
	public boolean RegisterCadGeo = false;
	
	public boolean FullFinalized = false;
	/**
	 * Set false by ConfigEmpresas for one package. ConfigEmpresas runs before onCreate applies the
	 * window flags, so the flags see the per-package value.
	 */
	public boolean ScreenCanGoOff = true;
	
	/**
	 * True in every ConfigEmpresas branch. It chooses sendStatusReport, which carries status, run
	 * and point, over the bare sendLocation.
	 */
	public boolean NEW_STATUS_REPORT_PROTOCOL = true;
	
	/**
	 * When true, the run offer passes mRunData.Address to ReceivedRun in the "ADDRESS" extra.
	 */
	public boolean ShowAddressWhenReceive = true;
	
	/**
	 * Previous location and its time, which onLocationChanged uses to derive CellSpeed.
	 */
	public long OldPosTime		= 0;
	public double OldLat		= 0;
	public double OldLong		= 0;
	
	/**
	 * Logs the failure, then hands it to the handler the platform set before this one, which ends
	 * the process. A null cause prints as "null".
	 */
	private static final Thread.UncaughtExceptionHandler mPlatformExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Installed through Thread.setDefaultUncaughtExceptionHandler near the end of onCreate. It
	 * therefore applies to every thread that has no handler of its own, timer threads included.
	 */
	private final Thread.UncaughtExceptionHandler mExceptionHandler =
		    new Thread.UncaughtExceptionHandler() {              
		    @Override
		        public void uncaughtException(Thread thread, Throwable ex) {
		    			Log.d( "PAU!!!","deu pau aqui: " + thread.toString() + " " + ex.getCause() + " " + ex.getMessage() );
		    			ex.printStackTrace();
		    			// mPlatformExceptionHandler is static and is read when the class loads,
		    			// before onCreate replaces the default, so it holds the earlier handler
		    			// and not this one.
		    			if (mPlatformExceptionHandler != null)
		    				mPlatformExceptionHandler.uncaughtException(thread, ex);
		    }};

	/* Handler used to manage messages from other Activities/Threads */
	private final Handler mHandler = new Handler() {
		// Runs on the main thread, so timer threads and other activities post here instead of
		// touching views. Most branches change carStatus, recolour buttons or start activities,
		// and many finish with SaveDataFile so that saved.dat matches the screen.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_READ: {
				byte[] readBuf = (byte[]) msg.obj;
				String readMessage = new String(readBuf, 0, msg.arg1);
				break;
			}
			// A server frame has been parsed. ProtocolState is reset to 0 before the command is
			// handled; mProtocol.Command picks the branch and msg.obj holds the payload.
			case MESSAGE_PARSER_OK:
				mProtocol.ProtocolState = 0;

				switch (mProtocol.Command) {
				// Run offer. It is shown only when no run is active and the car is neither offline
				// nor busy. When a run exists past the received stage, or the car is offline or
				// busy, a can't-accept reply is repeated instead. An offer that arrives while the
				// current one is still at the received stage and the car is neither offline nor
				// busy matches no branch and is dropped.
				case 4:
					if ((mRunData == null) && (carStatus != STATUS_OFFLINE) && (carStatus != STATUS_BUSY)) {

						/* Extract all data from incomming Run cmd. */
						byte[] Buf = (byte[]) msg.obj;

						// The handler is given to RunDataStorage, and ExtractAll then parses the
						// whole payload. The run's received position is stamped with the current
						// wire-format position.
						mRunData = new RunDataStorage(getApplicationContext(),
								mHandler);
						mRunData.ExtractAll(Buf);
						/* Saves position of the event */
						mRunData.ReceivedPosition[0] = Latitude;
						mRunData.ReceivedPosition[1] = Longitude;

						// Counts offers that are actually shown, not refused ones.
						Stats.RunsReceived++;
						// When the screen is off or the activity is stopped, the launch intent is
						// started again from the application context to bring the app forward
						// before the offer screen opens.
						if (!ScreenOn || Stopped) {
							getApplicationContext().startActivity(getIntent());
						}

						// ReceivedRun reads this static handler, so it is set before the activity
						// starts.
						ReceivedRun.mHandler = mHandler;

						Intent mRunRec = new Intent(MainActivity.this,
								ReceivedRun.class);
						mRunRec.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);

						if (ShowAddressWhenReceive)
							mRunRec.putExtra("ADDRESS", mRunData.Address);

						startActivity(mRunRec);
					} else if ((mRunData != null)
							&& (mRunData.RunCallStatus != RunDataStorage.RUN_CALL_RECEIVED)) {
						/* Extract data from incomming Run cmd. */
						byte[] Buf = (byte[]) msg.obj;
						// Big-endian run number from the first four payload bytes; bytes 00 00 01
						// 02 give 258. It is compared with the active run to choose reason 4 or
						// reason 1.
						long AuxRun = ((Buf[0] & 0xff) << 24)
								+ ((Buf[1] & 0xff) << 16)
								+ ((Buf[2] & 0xff) << 8) + (Buf[3] & 0xff);

						/*
						 * We store the reason why we can't accept the run
						 * because we will use this on the timertask, which
						 * every 30 seconds sends the suitable reason for not
						 * being able to accept the run.
						 */
						if (AuxRun == mRunData.RunNumber)
							mProtocol.CantAcceptReason = 4; /* Same Run */
						else
							mProtocol.CantAcceptReason = 1; /* New Run */

						// Both repeat timers are cancelled first. The new mRunAck sends the
						// can't-accept reply for the active run number after 100 ms and then every
						// 30 s, until command 68 or acknowledgement 5 stops it.
						if (mRunAck != null)
							mRunAck.cancel();
						if (mRunNack != null)
							mRunNack.cancel();

						mRunAck = new Timer();
						mRunAck.schedule(new TimerTask() {
							public void run() {
								mProtocol.sendCantAccept(mRunData.RunNumber,
										mProtocol.CantAcceptReason);
							}
						}, 100, 30000);
					}
					else if (carStatus == STATUS_OFFLINE || carStatus == STATUS_BUSY) {

						// With no active run to name, the reply below carries run number 0.
						if (carStatus == STATUS_OFFLINE)
							mProtocol.CantAcceptReason = 3; /* Cancelled/Offline */
						else
							mProtocol.CantAcceptReason = 2; /* Busy */

						if (mRunAck != null)
							mRunAck.cancel();
						if (mRunNack != null)
							mRunNack.cancel();

						mRunAck = new Timer();
						mRunAck.schedule(new TimerTask() {
							public void run() {
								mProtocol.sendCantAccept(0L,
										mProtocol.CantAcceptReason);
							}
						}, 100, 30000);

					}

					break;
				case 7: {
					/* Extract data from incomming GPS_Telemetry */
					byte[] LocBuff = (byte[]) msg.obj;

					// These overwrite the values onLocationChanged builds, so whichever source
					// wrote last supplies the position that reports and requests carry. Unlike the
					// location path, these bytes are read high byte first, with no reversal.
					Latitude = ((LocBuff[0] & 0xff) << 24)
							+ ((LocBuff[1] & 0xff) << 16)
							+ ((LocBuff[2] & 0xff) << 8) + (LocBuff[3] & 0xff);
					Longitude = ((LocBuff[4] & 0xff) << 24)
							+ ((LocBuff[5] & 0xff) << 16)
							+ ((LocBuff[6] & 0xff) << 8) + (LocBuff[7] & 0xff);
					Velocidade[0] = (byte) (LocBuff[8] & 0xff);
					Velocidade[1] = (byte) (LocBuff[9] & 0xff);

					mProtocol.Latitude = Latitude;
					mProtocol.Longitude = Longitude;
					// Speed is the two bytes with the high byte first; 0x01 and 0x2C give 300.
					// Byte 10 is copied as the accuracy.
					mProtocol.Velocidade = ((Velocidade[0] & 0xff) << 8)
							+ (Velocidade[1] & 0xff);
					mProtocol.Accuracy = (LocBuff[10] & 0xff);
					break;
				}
				case 10:
					/* List of points to choose from */
					if (RequestingCad) {
						// RequestingCad is set together with mWaitDialog and mWaitingTimer, so
						// both exist when the list arrives. The chooser dialog then sends the
						// chosen point.
						byte[] CadPointBuffer = (byte[]) msg.obj;
						mWaitDialog.cancel();
						mWaitingTimer.cancel();
						ShowChoosePointDialog(CadPointBuffer);
						RequestingCad = false;
						Clicked = false;
					}
					break;
				case 20: {
					/* Registered on a point */
					byte[] Buf = (byte[]) msg.obj;

					PlayNotification(R.raw.ok_sound, 2);
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					if (mWaitDialog != null)
						mWaitDialog.cancel();

					// Point number from two bytes, high byte first; 0x00 0x2A gives 42.
					mProtocol.CadPoint = ((Buf[0] & 0xff) << 8) + (Buf[1] & 0xff);

					mStatusView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.yellow_button));

					// Pattern used by most status changes. BackAllButtonsToNormal resets all three
					// status buttons and Clicked, then the button for the new status is relabelled
					// OFFLINE and grayed, so tapping it again leaves that status.
					BackAllButtonsToNormal();

					mBtnCad.setText("OFFLINE");
					mBtnCad.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.gray_button));

					// carStatus is set before SaveDataFile because the save reads it, together
					// with CadPoint, to choose the point it stores.
					carStatus = STATUS_CAD;
					RequestingCad = false;
					QuittingCad = false;
					Clicked = false;
					SaveDataFile();
					break;
				}
				case 21: {
					byte[] Buf = (byte[]) msg.obj;

					PlayNotification(R.raw.ok_sound, 2);

					// Count of cars at the point, two bytes with the high byte first, forwarded in
					// the CarPoints extra.
					int CarsOnPoint = ((Buf[0] & 0xff) << 8)
							+ (Buf[1] & 0xff);

					Intent iPto = new Intent("com.gui_test.SEND_POINT_CHK_ACK");
					iPto.putExtra("CarPoints", CarsOnPoint);
					sendBroadcast(iPto);
					break;
				}
				case 30: {
					/* Run aborted by the server */
					byte[] Buf = (byte[]) msg.obj;
					// Number of the aborted run, read the same way as in the offer branch.
					long AuxRun = ((Buf[0] & 0xff) << 24)
							+ ((Buf[1] & 0xff) << 16)
							+ ((Buf[2] & 0xff) << 8) + (Buf[3] & 0xff);

					/* The abort of another run is acknowledged and leaves the current run alone */
					if (mRunData != null && mRunData.RunNumber != AuxRun) {
						mProtocol.sendRunAbortAck(AuxRun, mProtocol.Latitude,
								mProtocol.Longitude);
						break;
					}

					// Reached only when the abort names the active run or no run exists. Without a
					// run, the branch only unregisters, cancels timers and acknowledges.
					if (mRunData != null) {
						if (mRunData.RunNumber == AuxRun) {
							// Byte 4 is the status the server assigns and bytes 5 to 6 are the
							// payment point. Any status other than STATUS_PAG is then replaced by
							// STATUS_FREE below.
							carStatus = Buf[4] & 0xff;
							mProtocol.PagPoint = ((Buf[5] & 0xff) << 8)
									+ (Buf[6] & 0xff);

							Intent i = new Intent("com.gui_test.RUN_ABORT");
							sendBroadcast(i);
						}

						BackAllButtonsToNormal();

						if (carStatus == STATUS_PAG)
							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.yellow_button));
						else {
							mBtnOnOffLine.setText("OFFLINE");
							mBtnOnOffLine
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.gray_button));

							carStatus = STATUS_FREE;
							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.green_button));

						}

						mRunData.RunStatus = RunDataStorage.RUN_ABORTED_BY_BS;
						// This timestamp pattern uses the default locale, while the login time is
						// formatted with Locale.US.
						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.FinishedTime = AuxDate.format(new Date());
						mRunData.FinishedPosition[0] = Latitude;
						mRunData.FinishedPosition[1] = Longitude;

						/*
						 * Delete Data from corridas otherwise there will be
						 * a lot of data on the listview and it will be tiny
						 */
						mRunData.Client = "";
						mRunData.Address = "";
						mRunData.AdditionalInfo = "";
						mRunData.RunPayment = "";
						mRunData.RunType = "";

						// A fresh DatabaseHandler is opened and closed around each write;
						// updateRun rewrites the existing row.
						DatabaseHandler mDbSource = new DatabaseHandler(
								getApplicationContext());
						RunDatabase mRunDatabase = new RunDatabase(
								mRunData);
						mDbSource.updateRun(mRunDatabase);
						mDbSource.close();
						Log.d("DB", "Corrida atualizada.");
					}

					/* Unregister and Null mRunData */
					try {
						// unregisterReceiver throws for a receiver that is not currently
						// registered, for example one already removed when an earlier run ended.
						// The try keeps that from stopping the cleanup.
						if (mRunDataBroadcast != null)
							unregisterReceiver(mRunDataBroadcast);
					} catch (Exception e) {
						Log.d("EXCEPTION",
								"MainActivity RunAbort, Unregister Receiver");
						e.printStackTrace();
					}

					// Set to null before SaveDataFile, so the saved run code becomes 0 and a
					// restart will not reopen this run.
					mRunData = null;

					/* Canceling Active Timers */
					if (mWaitDialog != null)
						mWaitDialog.cancel();
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					if (mRunAck != null)
						mRunAck.cancel();
					if (mRunNack != null)
						mRunNack.cancel();

					// The acknowledgement is sent whether or not a run was active.
					mProtocol.sendRunAbortAck(AuxRun, mProtocol.Latitude,
							mProtocol.Longitude);
					SaveDataFile();
					break;
				}
				case 38: {
					/* Configuration info */
					byte[] ConfBuffer = (byte[]) msg.obj;

					// Config payload layout: byte 0 is the location type, bytes 1 to 2 the maximum
					// distance with the high byte first, byte 3 is multiplied by 60 (5 gives 300),
					// byte 4 is the deregistration distance and byte 5 the scale factor.
					mProtocol.Config.LocType = ConfBuffer[0] & 0xFF;
					mProtocol.Config.MaxLocDistance = ((ConfBuffer[1] & 0xFF) << 8) + (ConfBuffer[2] & 0xFF);
					mProtocol.Config.MaxLocTime = (ConfBuffer[3] & 0xFF) * 60;
					mProtocol.Config.MaxDeregDistance = ConfBuffer[4] & 0xFF;
					mProtocol.Config.ScaleFactor = ConfBuffer[5] & 0xFF;
					// WhenToLoc is read only when the frame is longer than six bytes; shorter
					// frames leave its previous value.
					if (mProtocol.Length > 6){
						mProtocol.Config.WhenToLoc = ConfBuffer[6] & 0xFF;
					}
					
					break;
				}
				case 42: {
					/* Pendencies */
					byte[] PendBuffer = (byte[]) msg.obj;

					// When ExtractPendencies reports success, the button turns green with the
					// count on a second line.
					if (mProtocol.ExtractPendencies(PendBuffer)) {
						mBtnConsultar.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.green_button));
						mBtnConsultar.setText("PENDENCIAS\r\n"
								+ String.valueOf(mProtocol.NumberOfPendencies));
								
						/* Beep unless OFFLINE or BUSY, or always when BeepPendWhenOffline is set */
						if (BeepPendWhenOffline == true
								|| ((carStatus != STATUS_OFFLINE) && (carStatus != STATUS_BUSY))) {
							PlayNotification(R.raw.ok_sound, 1);
						}

						Intent i = new Intent("com.gui_test.PENDENCIA");

						// Sized from NumberOfPendencies and filled from PendData after the
						// optional wake-up.
						String PendItens[] = new String[mProtocol.NumberOfPendencies];

						if (PopPendOnScreen == true) {
							/* Brings the app to front when stopped or screen off, logged and without a run */
							if (!Pendencias.Running && Logged && mRunData == null
									&& (Stopped || !ScreenOn)) {
								PowerManager pm = (PowerManager) getApplicationContext()
										.getSystemService(POWER_SERVICE);
								// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on
								// for the relaunch. It is released as soon as startActivity
								// returns.
								wl = pm.newWakeLock(
										(PowerManager.FULL_WAKE_LOCK
												| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
										"MyWakeLock");
								wl.acquire();
								getApplicationContext().startActivity(
										getIntent());
								wl.release();
							}
						}

						for (int index = 0; index < mProtocol.NumberOfPendencies; index++) {
							PendItens[index] = mProtocol.PendData[index].PendName;
						}

						i.putExtra("PendItens", PendItens);
						i.putExtra("NbrPend", mProtocol.NumberOfPendencies);

						sendBroadcast(i);
					} else {
						// When extraction fails, the button returns to gray and the broadcast
						// carries only the count.
						mBtnConsultar.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));
						mBtnConsultar.setText("PENDENCIAS");

						Intent i = new Intent("com.gui_test.PENDENCIA");

						i.putExtra("NbrPend", mProtocol.NumberOfPendencies);

						sendBroadcast(i);
					}

					break;
				}
				case 46:
					// Command 46 turns on the repeating sendRepStatus in MustSendTimer; command 48
					// below turns it off.
					MustSendMask |= MUST_SEND_STATUS;
					break;

				case 48:
					MustSendMask &= ~MUST_SEND_STATUS;
					break;

				case 50: {
					/* Login rejected, forward the reason */
					byte[] LoginError = (byte[]) msg.obj;
					// The rejection payload bytes are forwarded unchanged in the Reason extra.
					Intent LogError = new Intent("com.gui_test.SEND_LOGIN_NACK_REASON");
					LogError.putExtra("Reason", LoginError);
					sendBroadcast(LogError);
					break;
				}
				case 68:
					// Stops whichever reply mRunAck is repeating, acceptance or can't-accept, and
					// clears the stored reason.
					mRunAck.cancel();
					mProtocol.CantAcceptReason = 0;
					break;
				case 97: {
					/* Message from the client */
					byte[] ClientMsg = (byte[]) msg.obj;

					// The payload needs at least the four id bytes, and arg1, the frame length,
					// must fit the buffer. Otherwise the frame is dropped with no acknowledgement.
					if (ClientMsg == null || msg.arg1 < 4
							|| msg.arg1 > ClientMsg.length)
						break;

					PlayNotification(R.raw.ok_sound, 2);

					// Message id, four bytes with the high byte first. The text is bytes 4 up to
					// arg1, decoded with the platform charset; an arg1 of 9 yields five bytes of
					// text.
					int ClientMsgId = ((ClientMsg[0] & 0xff) << 24)
							+ ((ClientMsg[1] & 0xff) << 16)
							+ ((ClientMsg[2] & 0xff) << 8) + (ClientMsg[3] & 0xff);

					Intent iMsg = new Intent("com.gui_test.MSG_FROM_CLIENT");
					byte[] b = new byte[msg.arg1 - 4];
					System.arraycopy(ClientMsg, 4, b, 0, b.length);
					String Aux = new String(b);
					iMsg.putExtra("MSG", Aux);
					sendBroadcast(iMsg);

					// The id is acknowledged after the broadcast has gone out.
					mProtocol.sendClientMsgAck(ClientMsgId);
					break;
				}
				case 99: {
					/* New user, password and id */
					byte[] Conf = (byte[]) msg.obj;

					// '+' binds tighter than '<<', so each line adds the next byte and then
					// shifts. Traced for bytes 01 02 03 04: 1, shifted to 0x100; then (0x100+2)<<8
					// = 0x10200; then (0x10200+3)<<8 = 0x1020300; adding 4 gives 0x1020304, the
					// big-endian value. The password below is built the same way from bytes 4 to
					// 7.
					long MyNewUser = Conf[0] & 0xff;
					MyNewUser <<= 8;
					MyNewUser = MyNewUser + (Conf[1] & 0xff) << 8;
					MyNewUser = MyNewUser + (Conf[2] & 0xff) << 8;
					MyNewUser += Conf[3] & 0xff;

					long MyNewPass = Conf[4] & 0xff;
					MyNewPass <<= 8;
					MyNewPass = MyNewPass + (Conf[5] & 0xff) << 8;
					MyNewPass = MyNewPass + (Conf[6] & 0xff) << 8;
					MyNewPass += Conf[7] & 0xff;

					// Id from bytes 8 and 9, high byte first.
					int MyNewId = Conf[8] & 0xff;
					MyNewId <<= 8;
					MyNewId += Conf[9] & 0xff;

					UpdateSpeedConfig(MyNewUser, MyNewPass, MyNewId);
					break;
				}
				case 100:
					// When not logged in, a CONFIG_CLEAR broadcast is sent. When logged in,
					// config.dat is rewritten with defaults, logout is sent three times in a row,
					// saved.dat is deleted so the next start opens the login screen, and the app
					// finalizes.
					if (Logged == false) {
						Intent iConfigClr = new Intent("com.gui_test.CONFIG_CLEAR");
						sendBroadcast(iConfigClr);
					} else {

						// Uses the five-line layout ReadConfigFile parses: host, port, RtId 0,
						// company code and package name, each ending in CRLF.
						String DataClear = DefaultIPAddress
								+ "\r\n50006\r\n0\r\n" + EMPRESA_ID + "\r\n"
								+ getPackageName() + "\r\n";

						WriteConfigFile(DataClear);

						mProtocol.sendLogout(mProtocol.Latitude,
								mProtocol.Longitude);
						mProtocol.sendLogout(mProtocol.Latitude,
								mProtocol.Longitude);
						mProtocol.sendLogout(mProtocol.Latitude,
								mProtocol.Longitude);
					   RemoveSaveFile();
						FinalizeSpeed(1);
					}

					break;
				case 102:
					// MustStopTcp is set before FinalizeSpeed so that a later TcpHandler message 1
					// does not restart the TCP thread.
					MustStopTcp = true;
					FinalizeSpeed(1);
					Logged = false;
					break;
				case 103: {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					// Forced-update dialog. OK opens the store listing through the market scheme,
					// falls back to the web listing when no app handles that scheme, and then
					// stops. Cancel finalizes without setting MustStopTcp.
					builder.setMessage("APLICATIVO DESATUALIZADO!\r\nNecessário fazer update.")
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {
											final String appPackageName = getPackageName();
											try {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("market://details?id="
																+ appPackageName)));
												MustStopTcp = true;
												FinalizeSpeed(1);
												Logged = false;
											} catch (ActivityNotFoundException anfe) {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("https://play.google.com/store/apps/details?id="
																+ appPackageName)));
												MustStopTcp = true;
												FinalizeSpeed(1);
												Logged = false;
											}
										}
									})
							.setNegativeButton("CANCEL",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {
											FinalizeSpeed(1);
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
					break;
				}
				case 127: {
					// Byte 0 picks the branch; values not listed are ignored.
					byte[] AckBuffer = (byte[]) msg.obj;

					// Stops the repeating acceptance or can't-accept reply.
					if (AckBuffer[0] == 5)
						mRunAck.cancel();

					else if (AckBuffer[0] == 6) {
						// Ends the NACK repeats for a refused run and confirms the cancellation to
						// the user.
						mRunNack.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						/* Feedback to the user */
						PlayNotification(R.raw.ok_sound, 2);

						Toast.makeText(getApplicationContext(),
								"Corrida cancelada com sucesso",
								Toast.LENGTH_LONG).show();

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));
					} else if (AckBuffer[0] == 15) {

						// Free confirmed. This matches what MESSAGE_SEND arg1 0 already did, and
						// also cancels the waiting timer and SendPositionTimer.
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						mBtnOnOffLine.setText("OFFLINE");
						mBtnOnOffLine.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						carStatus = STATUS_FREE;
						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.green_button));
						PlayNotification(R.raw.ok_sound, 2);

						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 25) {

						// Busy confirmed. It builds the same UI as MESSAGE_DECAD and
						// acknowledgement 9, which differ only in when the sound plays.
						carStatus = STATUS_BUSY;
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						mBtnBusy.setText("OFFLINE");
						mBtnBusy.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.red_buttom));
						PlayNotification(R.raw.ok_sound, 2);
						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 16) {

						// Offline confirmed: the status view turns gray and no button is
						// relabelled, because the default labels already offer the ways out.
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						carStatus = STATUS_OFFLINE;

						mStatusView
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_button));

						PlayNotification(R.raw.ok_sound, 2);
						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 24) {
					
						// Point choice confirmed. The pending CadPointDef becomes CadPoint and is
						// cleared, then the car shows as registered just as for command 20.
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						mProtocol.CadPoint = mProtocol.CadPointDef;
						mProtocol.CadPointDef = 0;

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.yellow_button));

						BackAllButtonsToNormal();

						mBtnCad.setText("OFFLINE");
						mBtnCad.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						/* Saves the New State to the file */

						carStatus = STATUS_CAD;
						SaveDataFile();
						Clicked = false;

					} else if (AckBuffer[0] == 11) {
						// Pickup confirmed. Time and position are stamped on the run,
						// SavedCollected 1 lets a restart restore the collected flag, and the
						// status report then adds 1 to its run field.
						mRunData.Collected = true;
						PlayNotification(R.raw.ok_sound, 2);

						Intent i = new Intent("com.gui_test.COLLECTED");
						i.putExtra("Collected", true);

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.CollectedTime = AuxDate.format(new Date());
						mRunData.CollectedPosition[0] = Latitude;
						mRunData.CollectedPosition[1] = Longitude;

						sendBroadcast(i);
						SavedCollected = 1;
						SaveDataFile();

					} else if (AckBuffer[0] == 12) {
						// Run finished: the finish time and position are stored and the row
						// updated. This branch neither clears the run nor calls SaveDataFile.
						mRunData.Collected = false;
						PlayNotification(R.raw.ok_sound, 2);
						Intent i = new Intent("com.gui_test.COLLECTED");
						i.putExtra("Collected", false);

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.FinishedTime = AuxDate.format(new Date());
						mRunData.FinishedPosition[0] = Latitude;
						mRunData.FinishedPosition[1] = Longitude;

						/* Informa ao banco que a corrida foi concluída. */

						DatabaseHandler mDbSource = new DatabaseHandler(
								getApplicationContext());

						RunDatabase mRunDatabase = new RunDatabase(mRunData);

						mDbSource.updateRun(mRunDatabase);
						Log.d("DB", "Corrida atualizada.");

						mDbSource.close();
						sendBroadcast(i);
						break;
					} else if (AckBuffer[0] == 36) {
						// Acknowledgements 36 and 96 both end in the same SEND_MSG_ACK broadcast.
						PlayNotification(R.raw.ok_sound, 2);
						Intent i = new Intent("com.gui_test.SEND_MSG_ACK");
						sendBroadcast(i);

					} else if (AckBuffer[0] == 96) {
						PlayNotification(R.raw.ok_sound, 2);
						Intent i = new Intent("com.gui_test.SEND_MSG_ACK");
						sendBroadcast(i);

					} else if (AckBuffer[0] == 9) {
						// Same as acknowledgement 25, with the sound played first.
						PlayNotification(R.raw.ok_sound, 2);
						carStatus = STATUS_BUSY;
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						mBtnBusy.setText("OFFLINE");
						mBtnBusy.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.red_buttom));
						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 49) {
						/* Tell user the login was performed. */
						PlayNotification(R.raw.ok_sound, 2);

						/* Bcast to Login Intent so it closes */
						Intent i = new Intent("com.gui_test.SEND_LOGIN_ACK");
						sendBroadcast(i);

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss", Locale.US);
						Stats.LoginTime = AuxDate.format(new Date());
						Logged = true;
						SaveDataFile();

					} else if (AckBuffer[0] == 80) {
						// Logout by user
						if (SendingLogout == true) {
							// Tell user the logout was performed.
							PlayNotification(R.raw.ok_sound, 2);
							// Stop TcpService
							MustStopTcp = true;
							FinalizeSpeed(1);
							Logged = false;
						}
					} else if (AckBuffer[0] == 30) {
						/* Data from the cmd */
						carStatus = AckBuffer[1] & 0xff;
						// Abort confirmed. Byte 1 is the new status and bytes 2 to 3 the payment
						// point, handled as in server command 30; this branch expects mRunData to
						// be set.
						mProtocol.PagPoint = ((AckBuffer[2] & 0xff) << 8)
								+ (AckBuffer[3] & 0xff);

						/* Warn that server has retreived the cmd */
						Intent i = new Intent("com.gui_test.RUN_CANCEL_ACK");
						sendBroadcast(i);

						BackAllButtonsToNormal();

						if (carStatus == STATUS_PAG)
							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.yellow_button));
						else {
							mBtnOnOffLine.setText("OFFLINE");
							mBtnOnOffLine
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.gray_button));

							carStatus = STATUS_FREE;

							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.green_button));

						}

						mRunData.RunStatus = RunDataStorage.RUN_ABORTED_BY_CL;

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.FinishedTime = AuxDate.format(new Date());
						mRunData.FinishedPosition[0] = Latitude;
						mRunData.FinishedPosition[1] = Longitude;

						DatabaseHandler mDbSource = new DatabaseHandler(
								getApplicationContext());
						RunDatabase mRunDatabase = new RunDatabase(mRunData);
						mDbSource.updateRun(mRunDatabase);
						mDbSource.close();
						Log.d("DB", "Corrida atualizada.");
						/* Unregister and Null mRunData */
						try {
							if (mRunDataBroadcast != null)
								unregisterReceiver(mRunDataBroadcast);
						} catch (Exception e) {
							Log.d("EXCEPTION",
									"MainActivity RunAbortAck, Unregister Receiver");
							e.printStackTrace();
						}

						mRunData = null;

						/* Canceling Active Timers */
						if (mRunAck != null)
							mRunAck.cancel();
						if (mRunNack != null)
							mRunNack.cancel();
						SaveDataFile();
					} else if (AckBuffer[0] == 97) {
						/* MessageFromClient ACK */
						Intent i = new Intent("com.gui_test.MSG_CLIENT_ACK");

						sendBroadcast(i);

					}

					break;
				}
				case 170:
				case 186: {

					// Both commands store an incoming message; 170 also requires an
					// acknowledgement.
					PlayNotification(R.raw.ok_sound, 1);
					DatabaseHandler mDbSource = new DatabaseHandler(
							getApplicationContext());

					final MessageDatabase mMsgDatabase = new MessageDatabase();

					byte[] MsgBuff = (byte[]) msg.obj;

					// ExtractMessageInfo fills mMsgDatabase from the payload, with arg1 as its
					// length. After addMsg, the object is given the code that getActualMsgCode
					// returns.
					mProtocol.ExtractMessageInfo(MsgBuff, mMsgDatabase, msg.arg1);

					mDbSource.addMsg(mMsgDatabase);

					mMsgDatabase.setCode(mDbSource.getActualMsgCode());

					NumberOfUnreadedMsg++;

					mBtnMsgReceived.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.green_button));
					mBtnMsgReceived.setText(String
							.valueOf(NumberOfUnreadedMsg));
					mDbSource.close();

					/* Message that needs an ACK: resend it every 15 seconds until stopped */
					if (mProtocol.Command == 170) {
						// Each new message replaces the acknowledgement timer, so only the latest
						// message is re-acknowledged, until command 175 stops it. The first post
						// comes after 1 ms and then every 15 s. mMsgDatabase is final so the
						// TimerTask can read its id.
						if (mMsgAck != null)
							mMsgAck.cancel();
						mMsgAck = new Timer();

						mMsgAck.schedule(new TimerTask() {
							public void run() {
								// Goes through MESSAGE_SEND arg1 4, which calls sendMessageAck
								// with the id carried in arg2.
								mHandler.obtainMessage(MESSAGE_SEND, 4, mMsgDatabase.getMsgID()).sendToTarget();
							}
						}, 1, TIMEOUT_TO_SEND);
					}
					/*
					 * Bcast to inform Mensagens that a message has been
					 * received so occurs the uptade of the list
					 */
					Intent iMsg = new Intent("com.gui_test.NEW_MSG");
					iMsg.putExtra("MsgNbr", NumberOfUnreadedMsg);
					sendBroadcast(iMsg);
					break;
				}
				case 175:
					/* MSG-ACK stops next retry */
					if (mMsgAck != null)
						mMsgAck.cancel();
					break;
				case 255:
					// 255 is handled by state. During a registration request it shows an invalid
					// point; otherwise, when not logged in, it reports a failed login; in any
					// other state it is ignored.
					if (RequestingCad) {
						RequestingCad = false;
						PlayNotification(R.raw.wrong_soung, 1);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("PONTO INVALIDO !")
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int id) {
											}
										});
						builder.create().show();
						Clicked = false;
						if (mWaitDialog != null)
							mWaitDialog.cancel();
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						break;
					}
					if (!Logged) {
						/* Tell user that login didnt work. */
						PlayNotification(R.raw.wrong_soung, 1);
						Intent i = new Intent("com.gui_test.SEND_LOGIN_NACK");
						sendBroadcast(i);
					}
					break;
				default:
					break;
				}

				break;

			case MESSAGE_NO_RESPONSE: {
				/* Timeout */
				final String aux = mStatusView.getText().toString();
				// The current text is captured first so the Runnable can restore it after 2 s. The
				// status view is also rewritten by the one-second status timer.
				PlayNotification(R.raw.wrong_soung, 1);

				mStatusView.setText("SEM RESPOSTA DA CENTRAL.\rTENTE NOVAMENTE.");

				mStatusView.postDelayed(new Runnable() {
					public void run() {
						mStatusView.setText(aux);
					}
				}, 2000);

				/*
				 * Ativa Botões quando receber Timeout
				 */
				Clicked = false;
				
				break;
			}
			case MESSAGE_SEND:
				// With arg1 0 the car goes free locally at once, then arg1 100 queues the report
				// that carries the new status to the server. Arg1 1 and 3 follow the same order.
				if (msg.arg1 == 0) {
					BackAllButtonsToNormal();

					mBtnOnOffLine.setText("OFFLINE");
					mBtnOnOffLine.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.gray_button));

					carStatus = STATUS_FREE;
					mStatusView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.green_button));
					PlayNotification(R.raw.ok_sound, 2);

					QuittingCad = false;
					SaveDataFile();

					mHandler.obtainMessage(MESSAGE_SEND, 100, 0).sendToTarget();
				} else if (msg.arg1 == 1) {
					BackAllButtonsToNormal();

					carStatus = STATUS_OFFLINE;

					mStatusView
							.setBackgroundDrawable(getResources().getDrawable(
									 R.drawable.gray_button));
					PlayNotification(R.raw.ok_sound, 2);

					QuittingCad = false;
					SaveDataFile();

					mHandler.obtainMessage(MESSAGE_SEND, 100, 0).sendToTarget();
				} else if (msg.arg1 == 2) {
					// Registration request with the current wire-format position, posted by the
					// registration retry timer.
					mProtocol.sendCadPoint(Latitude, Longitude);
				} else if  (msg.arg1 == 3) {
					carStatus = STATUS_BUSY;
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					if (mWaitDialog != null)
						mWaitDialog.cancel();

					BackAllButtonsToNormal();

					mBtnBusy.setText("OFFLINE");
					mBtnBusy.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.gray_button));

					mStatusView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.red_buttom));
					PlayNotification(R.raw.ok_sound, 2);
					QuittingCad = false;
					SaveDataFile();
					mHandler.obtainMessage(MESSAGE_SEND, 100, 0).sendToTarget();
				} else if (msg.arg1 == 4) {
					// Acknowledges the message id carried in arg2.
					mProtocol.sendMessageAck(msg.arg2);
				} else if (msg.arg1 == 100) {
					if (NEW_STATUS_REPORT_PROTOCOL) {
						// Status report. report_point is CadPoint at a point, PagPoint at a
						// payment point and 0 otherwise. With a run, report_status puts
						// RunCallStatus in the high four bits and adds 1 once the client is
						// collected: a RunCallStatus of 2 with the client collected gives 0x21.
						int report_status = 0;
						int report_point = 0;

						/* Defines the current point */
						if (carStatus == STATUS_CAD)
							report_point = mProtocol.CadPoint;
						else if (carStatus == STATUS_PAG)
							report_point = mProtocol.PagPoint;
						else
							report_point = 0;

						/* Creates the data that will be sent to the server */
						String AppData = VersionName + "|" + EmpresaName + "|"
								+ UniqueDeviceID + "\r\n";

						// The first argument is 1 only when logged in; without a run, the run
						// number sent is 0.
						if (Logged == true) {
							if (mRunData != null) {
								report_status = (mRunData.RunCallStatus << 4);
								if (mRunData.Collected == true)
									report_status++;

								mProtocol.sendStatusReport(1, carStatus,
										report_status, mRunData.RunNumber,
										report_point, Latitude, Longitude,
										LastLoggedUser, AppData);
							} else
								mProtocol.sendStatusReport(1, carStatus,
										report_status, 0L, report_point,
										Latitude, Longitude, LastLoggedUser,
										AppData);
						} else
							mProtocol.sendStatusReport(0, carStatus,
									report_status, 0L, report_point,
									Latitude, Longitude, LastLoggedUser,
									AppData);
					} else
						mProtocol.sendLocation(Latitude, Longitude);

					// Each report is followed by a keep-alive broadcast.
					Intent i = new Intent(KeepAliveString);
					sendBroadcast(i);
					Log.d("MAIN KEEPALIVE", "Sending KEEPALIVE");
				}
				break;
			case MESSAGE_QUIT_CAD:
				/* Dereg distancia ou dereg velocidade */
				if (msg.arg1 == 0)
				/* CMD Por Distancia */
				{
					mWaitDialog = ProgressDialog.show(MainActivity.this, "",
							"Descadastrando carro por distancia...");
				} else if (msg.arg1 == 1) {
					/* CMD Por Velocidade */
					mWaitDialog = ProgressDialog.show(MainActivity.this, "",
							"Descadastrando carro por velocidade...");
				}
				// Three warning sounds play before the quit request goes out.
				PlayNotification(R.raw.wrong_soung, 3);
				// Retry trace: the first run, at 50 ms, sends sendQuitCad with QuitCadReason. The
				// second run, 30 s later, gives up, clears QuittingCad and posts MESSAGE_DECAD.
				// The car is therefore treated as having left the point after one send, even with
				// no answer.
				mWaitingTimer = new Timer();
				mWaitingTimer.schedule(new TimerTask() {
					int retry_attempts = 0;

					public void run() {
						retry_attempts++;
						if (retry_attempts < 2)
							mProtocol.sendQuitCad(mProtocol.QuitCadReason,
									mProtocol.Latitude, mProtocol.Longitude);
						else {
							mWaitDialog.cancel();
							mWaitingTimer.cancel();
							Clicked = false;
							QuittingCad = false;
							mHandler.obtainMessage(MESSAGE_DECAD).sendToTarget();
						}
					}
				}, 50, 30000);

				break;
			case MESSAGE_DECAD:
				PlayNotification(R.raw.ok_sound, 2);
				// Leaving the point ends in STATUS_BUSY, not free, with the busy UI shown and
				// SendPositionTimer stopped.
				carStatus = STATUS_BUSY;
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				if (mWaitDialog != null)
					mWaitDialog.cancel();

				BackAllButtonsToNormal();

				mBtnBusy.setText("OFFLINE");
				mBtnBusy.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gray_button));

				mStatusView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.red_buttom));
				QuittingCad = false;
				SaveDataFile();
				if (SendPositionTimer != null)
					SendPositionTimer.cancel();
				SendPositionTimer = null;
				break;
			case MESSAGE_WRONG_APP_VERSION: {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				// msg.obj carries the server's current version, shown next to VersionName.
				builder.setMessage("APLICATIVO DESATUALIZADO!\r\nNecessário fazer update.\r\n\r\nSua Versão: "+ VersionName + "\r\nAtual: "+msg.obj)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										final String appPackageName = getPackageName();
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ appPackageName)));
											MustStopTcp = true;
											FinalizeSpeed(1);
											Logged = false;
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://play.google.com/store/apps/details?id="
															+ appPackageName)));
											MustStopTcp = true;
											FinalizeSpeed(1);
											Logged = false;
										}
									}
								})
						.setNegativeButton("CANCEL",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										FinalizeSpeed(1);
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			
				break;
			}
			case END_APP:
				if (mWaitDialog != null)
					mWaitDialog.cancel();
				// Any earlier dialog is closed first, so the finishing dialog is the only one
				// showing.
				mWaitDialog = ProgressDialog.show(MainActivity.this,
						"Finalizando SpeedTaxi.", "Aguarde...");
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				mWaitingTimer = new Timer();
				// Logout trace: runs 1 to 4, at 50 ms and then every 15 s, send logout. Run 5,
				// about 60 s in, closes the dialog and clears SendingLogout. An acknowledgement 80
				// that arrives in between finalizes the app.
				mWaitingTimer.schedule(new TimerTask() {
					int retry_attempts = 0;
					public void run() {
						retry_attempts++;
						if (retry_attempts < 5)
							mProtocol.sendLogout(mProtocol.Latitude,
									mProtocol.Longitude);
						else {
							mWaitDialog.cancel();
							mWaitingTimer.cancel();
							Clicked = false;
							SendingLogout = false;
						}
					}
				}, 50, TIMEOUT_TO_SEND);
				break;
			case MESSAGE_UPDATE_STATUS_VIEW:
				UpdateStatusView();
				break;
			case 300:
				// Forwards to TcpHandler case 2, which does nothing.
				TcpHandler.obtainMessage(2).sendToTarget();
				break;
			case 400: {
				/* The user has clicked to accept the run. Send the ACK response to the server. */

				/* Change the status to "ocupado" */
				carStatus = STATUS_BUSY;
				// Offer accepted. The status goes busy, and the acceptance repeats every 15 s
				// until acknowledgement 5 or command 68 stops it. onActivityResult runs the same
				// steps for RECEIVED_RUN_RESULT.
				mRunData.RunCallStatus = RunDataStorage.RUN_CALL_ACCEPTED;

				mStatusView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.red_buttom));

				BackAllButtonsToNormal();

				mBtnBusy.setText("OFFLINE");
				mBtnBusy.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gray_button));

				/* Statitstics */
				Stats.RunsAccepted++;

				/* The ACK will be send to the server every 15 seconds */
				if (mRunAck != null)
					mRunAck.cancel();
				if (mRunNack != null)
					mRunNack.cancel();

				mRunAck = new Timer();
				mRunAck.schedule(new TimerTask() {
					public void run() {
						mProtocol.sendRunAck(mRunData.RunNumber);
					}
				}, 100, TIMEOUT_TO_SEND);

				/* Register BroadCast received when Save_AC_AE Activity is Finished */
				mRunDataBroadcast = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// Broadcast from the run screen. A "CMD" of SEND_AC calls sendAC. SEND_AE
						// calls sendAE, and carries the voucher fields only for payments
						// containing one of the two markers tested below.
						String result = intent.getExtras().getString("CMD");

						if (result.equals("SEND_AC")) {
							mProtocol.sendAC(mRunData.RunNumber,
									mProtocol.Latitude, mProtocol.Longitude);
						} else if (result.equals("SEND_AE")) {
							/*
							 * Conditions to check AE Data. It has to be Voucher
							 * or Wappa
							 */
							if (mRunData.RunPayment.contains("VOUCHER")
									|| mRunData.RunPayment.contains("WAPPA")) {

								// Missing extras default to 0.
								mProtocol.km_init = intent.getLongExtra(
										"VoucherKmInit", 0);
								mProtocol.km_end = intent.getLongExtra(
										"VoucherKmEnd", 0);
								mProtocol.voucher_nbr = intent.getLongExtra(
										"VoucherCode", 0);
								mProtocol.voucher_value = intent.getLongExtra(
										"VoucherValue", 0);
								mProtocol.voucher_obs = intent.getLongExtra(
										"VoucherAddData", 0);

								mProtocol.sendAE(mRunData.RunNumber,
										mProtocol.Latitude, mProtocol.Longitude,
										true);

							} else {
								/*
								 * Client did not pay with Voucher or Wappa:
								 * erase AE Data and send AE
								 */
								mProtocol.km_init = 0;
								mProtocol.km_end = 0;
								mProtocol.voucher_nbr = 0;
								mProtocol.voucher_value = 0;
								mProtocol.voucher_obs = 0;
								
								mProtocol.sendAE(mRunData.RunNumber,
										mProtocol.Latitude, mProtocol.Longitude,
										false);

							}
						}

					}
				};

				// The run is added to the database only now, on acceptance.
				mRunData.RunStatus = RunDataStorage.RUN_ACCEPTED;
				mRunData.RunCallStatus = RunDataStorage.RUN_CALL_ACCEPTED;

				DatabaseHandler mDbSource = new DatabaseHandler(
						getApplicationContext());

				RunDatabase mRunDatabase = new RunDatabase(mRunData);

				mDbSource.addRun(mRunDatabase);

				Log.d("DB",
						"Corrida Salva. Total de corridas: "
								+ mDbSource.getRunsCount());

				// The row code is read back into mRunData.Code before SaveDataFile, which saves it
				// as the run index a restart uses to reload the run.
				mRunData.Code = mDbSource.getActualRunCode();

				mDbSource.close();

				Intent mRun = new Intent(MainActivity.this,
						RunDataActivity.class);
				mRun.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mRun.putExtra("mRunData", mRunData);

				/* Register Receiver */
				IntentFilter mIntFilter = new IntentFilter("com.gui_test.SEND_AC_AE");
				registerReceiver(mRunDataBroadcast, mIntFilter, BROADCAST_PERMISSION, null);

				/* Flag to control the SavedFile */
				SavedCollected = 0;
				SaveDataFile();

				// Keeps onStop from creating a notification while the run screen is in front.
				CreateNotification = false;

				// The run screen reads this static handler, so it is set before startActivity.
				RunDataActivity.mMainHandler = mHandler;

				startActivity(mRun);

				break;
			}
			case 401:
			case 402: {

				// 401 and 402 share the refusal steps; only the stored status and the counter
				// differ.
				carStatus = STATUS_OFFLINE;

				BackAllButtonsToNormal();

				mStatusView
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.gray_button));

				/* Enviar o runACK = NACK */
				mProtocol.RunToNack = mRunData.RunNumber;
				// RunToNack keeps the run number in mProtocol, because mRunData is set to null
				// below while the NACK timer keeps repeating.
				if (mRunAck != null)
					mRunAck.cancel();
				if (mRunNack != null)
					mRunNack.cancel();

				mRunNack = new Timer();
				mRunNack.schedule(new TimerTask() {
					public void run() {
						mProtocol.sendRunNack(mProtocol.RunToNack);
					}
				}, 100, TIMEOUT_TO_SEND);

				/* Salva a corrida no banco como recusada (401) ou perdida (402) */
				if (msg.what == 401) {
					mRunData.RunStatus = RunDataStorage.RUN_REJECTED;
					Stats.RunsRefused++;
				} else {
					mRunData.RunStatus = RunDataStorage.RUN_TIMEOUT;
					Stats.RunsLost++;
				}

				/*
				 * Delete Data from corridas otherwise there will be a lot of
				 * data on the listview and it will be tiny
				 */
				mRunData.Client = "";
				mRunData.Address = "";
				mRunData.AdditionalInfo = "";
				mRunData.RunPayment = "";
				mRunData.RunType = "";

				DatabaseHandler mDbSource = new DatabaseHandler(
						getApplicationContext());

				RunDatabase mRunDatabase = new RunDatabase(mRunData);

				// A refused run is still added to the database, with its client and address fields
				// cleared.
				mDbSource.addRun(mRunDatabase);

				Log.d("DB",
						"Corrida Salva. Total de corridas: "
								+ mDbSource.getRunsCount());

				mDbSource.close();

				// Setting the run to null before SaveDataFile stores run index 0.
				mRunData = null;

				SaveDataFile();

				CreateNotification = true;

				// The wait dialog is shown only when the activity is not in the foreground.
				if (!IsInForground)
					mWaitDialog = ProgressDialog.show(MainActivity.this, "",
							"Cancelando a Corrida. Aguarde...");

				break;
			}
			case 403:

				/* Desbloqueia o BroadCast */
				try {
					// Wrapped in try because the receiver may already be unregistered.
					unregisterReceiver(mRunDataBroadcast);
				} catch (Exception e) {
					Log.d("EXCEPTION",
							"MainActivity 403, Unregister Receiver");
					e.printStackTrace();
				}

				BackAllButtonsToNormal();

				mBtnOnOffLine.setText("OFFLINE");
				mBtnOnOffLine.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gray_button));

				// Run over: the car goes free, every run timer is cancelled and the run is dropped
				// before saving.
				carStatus = STATUS_FREE;

				mStatusView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_button));

				/* Cancelando Timers ativos */
				if (mWaitDialog != null)
					mWaitDialog.cancel();
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				if (mRunAck != null)
					mRunAck.cancel();
				if (mRunNack != null)
					mRunNack.cancel();

				mRunData = null;

				SaveDataFile();
				break;
			case 404: {
				SimpleDateFormat AuxDate = new SimpleDateFormat(
						"dd-MM-yyyy HH:mm:ss");

				// Stamps finish time and position, marks the run with status 3 and updates the
				// row, but keeps mRunData. The cancelled RUN_DATA_RESULT path does the same.
				mRunData.FinishedTime = AuxDate.format(new Date());
				mRunData.FinishedPosition[0] = Latitude;
				mRunData.FinishedPosition[1] = Longitude;

				mRunData.RunStatus = 3;
				DatabaseHandler mDbSource = new DatabaseHandler(
						getApplicationContext());
				RunDatabase mRunDatabase = new RunDatabase(mRunData);
				mDbSource.updateRun(mRunDatabase);
				Log.d("DB", "Corrida atualizada.");
				mDbSource.close();
				SaveDataFile();
				break;
			}
			case 500:
				// Posted every 5 s by PanicTimer while panic is active.
				mProtocol.sendPanic(mProtocol.Latitude, mProtocol.Longitude);
				break;
			default:
				break;
			}
		}
	};


//CHECK CAD===============================================================
	
	private final TimerTask DecadTimerTask = new TimerTask() {

		public void run() {
			//Se estiver parado
			if(carStatus == STATUS_CAD && QuittingCad == false) {
				float distanciaD[] = new float[3];
				Location.distanceBetween(CadLat, CadLong, CellLat, CellLong, distanciaD);
				
				if(distanciaD[0] > mProtocol.Config.MaxDeregDistance) {
					mHandler.obtainMessage(MESSAGE_QUIT_CAD, 0, 0).sendToTarget();
					mProtocol.QuitCadReason = 1;
					// Setting QuittingCad stops this timer from sending MESSAGE_QUIT_CAD again on later
					// runs.
					QuittingCad = true;
				}
				else if(Velocidade[1] > 8) {
					mHandler.obtainMessage(MESSAGE_QUIT_CAD, 1, 0).sendToTarget();
					QuittingCad = true;
					mProtocol.QuitCadReason = 2;
				}
			}

		}
	};


//AVL KEEPALIVE TIMER 30S==============================================================
	
	public Runnable mAvlRunnable = new Runnable() {

		@Override
		public void run() {
		    // Keep-alive loop. The first run is 45 s after onCreate, each run reposts itself 30 s
		    // later, and FinalizeSpeed removes it.
		    Intent intent = new Intent(KeepAliveString);
			sendBroadcast(intent);
			Log.d("MAIN KEEPALIVE","Sending KEEPALIVE");
		    mAvlHandler.postDelayed(this, 30000);	
		}
	};
	

//TESTA CONEXAO AO LER OS ESTADOS ========================================================	
	
	public static void setNetState(int State) {
		// The old state is kept only on a real change. Going from 1 to 0 leaves OldConnState at 1,
		// and setting 0 again keeps it at 1.
		if(NetworkConnState != State) {
			OldConnState = NetworkConnState;
		}
		NetworkConnState = State;
	}

	
	  private boolean isMyServiceRunning(Class<?> serviceClass) {
		    // Matches by class name among the running services reported by the ActivityManager.
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (serviceClass.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}

    
    Handler TcpHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Case 1 rebuilds the TCP thread after a 250 ms busy wait on this handler's thread,
            // unless MustStopTcp is set. onCreate posts the first message 1.
            switch (msg.what) {
            //Falha no envio de Login
            case 1:
				
				if(MustStopTcp == false) {
				long delay = System.currentTimeMillis() + 250;
				while(delay > System.currentTimeMillis()) {}
				try {
					TcpTask = null;
					System.gc();
					// Exceptions thrown while creating or starting the thread are swallowed.
					TcpTask = new TcpThread(TcpHandler,mProtocol,ServerHost);
					TcpTask.start();
					
				} catch (Exception e) { }
				}
            	
                break;
            //Envio de Login com sucesso
            case 2:
				break;
            
            }

        }
    };


	/**
	 * Order matters in onCreate. Per-package settings come before the title, the window flags and
	 * the config check. The config is read before mProtocol is built from RtId, ServerHost and
	 * ServerPort. The connection thread and location priming need mProtocol. Saved state is
	 * restored near the end, once the buttons exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		//------------------------------------------------------------------
		Intent FirstCloseAll = new Intent("com.gui_test.END_ALL");
		// Sent before this instance registers its own END_ALL receiver, so only instances already
		// listening receive it and finish.
		sendBroadcast(FirstCloseAll);
		//------------------------------------------------------------------
		this.getApplicationInfo();
		//------------------------------------------------------------------
		KeepAliveString = this.getPackageName() + ".SERVICE_KEEPALIVE";
		EndServiceString = this.getPackageName() + ".END_SERVICE";
		//------------------------------------------------------------------
		this.AppUID = this.getApplicationInfo().uid;
		// Snapshot of this uid's transmitted and received byte counts at start.
		this.ByteTx = TrafficStats.getUidTxBytes(AppUID);
		this.BytesRx = TrafficStats.getUidRxBytes(AppUID);
		this.BytesTotal = 0;

		//Get the App Version from Manifest
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			VersionName = info.versionName;
			VersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			// Without package info, the version falls back to "0.0.0" and code 0.
			VersionName = "0.0.0";
			VersionCode = 0 ;
		}

		Clicked = false;
		Stats = new StatisticsInfo();

		// "1" is appended to the package name before matching, so each ConfigEmpresas branch is
		// keyed on the package name plus "1".
		ConfigEmpresas(this.getPackageName()+ "1");
		Titlename = "SpeedTAXI" + " v" + VersionName  + " - " + EmpresaName ;
		setTitle(Titlename);
		// Fetches the store listing in the background and compares its version with VersionName.
		new DownloadWebPageTask().execute("https://play.google.com/store/apps/details?id=" + this.getPackageName());

		Window W =  getWindow();
		// FLAG_KEEP_SCREEN_ON is added only when ScreenCanGoOff is false. Both branches show the
		// window over the lock screen and turn the screen on.
		if (!ScreenCanGoOff) W.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
				|  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_FULLSCREEN| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
				|  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_FULLSCREEN| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else W.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
				|  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
				|  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//------------------------------------------------------------------
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		UniqueDeviceID = tm.getDeviceId();
		//------------------------------------------------------------------
		if (!isMyServiceRunning(DummyService .class))
		{
			// The service is started only if it is not already running; otherwise it only gets a
			// keep-alive.
			Log.d("SERVICE","Starting SERVICE...");

			ServiceIntent = new Intent(this, DummyService.class);
			startService(ServiceIntent);
		}
		else
		{
			Log.d("SERVICE","Service Already started.");
			Intent i = new Intent(KeepAliveString);
			sendBroadcast(i);
			Log.d("MAIN KEEPALIVE","Sending KEEPALIVE");
		}
		//------------------------------------------------------------------
		mBtnOnOffLine = (Button) findViewById(R.id.btnFree);

		mBtnOnOffLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicked makes the button ignore taps until the chosen action or a cancel clears
				// it.
				if (!Clicked)
				{
					Clicked = true;

					if (NetworkConnState == 0)
					{
						Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
						Clicked = false;
					}
					else
					{		
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("Confirma mudança de estado?")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// OK sends arg1 1 (go offline) when the car is free, and arg1 0
								// (go free) in any other status.
								int msg = 0;
								if (carStatus == STATUS_FREE)
									msg = 1;
								mHandler.obtainMessage(MESSAGE_SEND, msg, 0).sendToTarget();
								
							}
						})
						.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Clicked = false;
								dialog.cancel();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
					}

					mBtnOnOffLine.setClickable(  true  );


				}
			}
		});

		//------------------------------------------------------------------
		// CADASTRO de Carro. Seja em ponto ou em Geo
		mBtnCad = (Button) findViewById(R.id.btnCad);
		mBtnCad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!Clicked)
				{
					Clicked = true;

					if (NetworkConnState == 0)
					{
						Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
						Clicked = false;
					}
					else
					{

						// Not at a point: registration is refused while Velocidade[1] exceeds 8,
						// and otherwise asks for confirmation. At a point: confirming leaves the
						// point through MESSAGE_SEND arg1 1.
						if (carStatus != STATUS_CAD)
						{
							if ( Velocidade[1] > 8 )
							{
								Toast.makeText(getApplicationContext(), "Não é permitido cadastrar com carro em movimento", Toast.LENGTH_SHORT).show();
								Clicked = false;
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setMessage("Confirma mudança de estado?")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										// The status is checked again when OK is pressed, since it
										// can change while the dialog is open.
										if (carStatus == STATUS_CAD)
										{
											mHandler.obtainMessage(MESSAGE_SEND, 1, 0).sendToTarget();
										}
										else
										{
											RequestingCad = true;
											// The registration origin is the current position in
											// degrees, used later for automatic deregistration.
											CadLat = CellLat;
											CadLong = CellLong;
											mWaitDialog = ProgressDialog.show(MainActivity.this, "",
											"Aguarde...");
											mWaitingTimer = new Timer();
											mWaitingTimer.schedule( new TimerTask() {
												int retry_attempts = 0;
												public void run()
												{
													retry_attempts++;
													// Retry trace: runs 1 to 4, at 50 ms and then every
													// 15 s, post MESSAGE_SEND arg1 2. Run 5, about 60 s
													// in, closes the dialog and posts
													// MESSAGE_NO_RESPONSE. Command 10 or 20 cancels the
													// timer earlier.
													if (retry_attempts < 5)
													{
														mHandler.obtainMessage(MESSAGE_SEND, 2, 0).sendToTarget();									
													}
													else
													{
														mWaitDialog.cancel();
														mWaitingTimer.cancel();
														mHandler.obtainMessage(MESSAGE_NO_RESPONSE, 0, 0, null).sendToTarget();
														Clicked = false;
													}
												}} , 50, TIMEOUT_TO_SEND);
										}
									}
								})
								.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Clicked = false;
										dialog.cancel();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.setCancelable(false);
								dialog.show();
							}
						}
						else
						{

							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage("Confirma mudança de estado?")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									if (carStatus == STATUS_CAD)
									{
										mHandler.obtainMessage(MESSAGE_SEND, 1, 0).sendToTarget();
									}
									else
									{
										RequestingCad = true;
										CadLat = CellLat;
										CadLong = CellLong;
										mWaitDialog = ProgressDialog.show(MainActivity.this, "",
										"Aguarde...");
										mWaitingTimer = new Timer();
										mWaitingTimer.schedule( new TimerTask() {
											int retry_attempts = 0;
											public void run()
											{
												retry_attempts++;
												if (retry_attempts < 5)
												{
													mHandler.obtainMessage(MESSAGE_SEND, 2, 0).sendToTarget();									
												}
												else
												{
													mWaitDialog.cancel();
													mWaitingTimer.cancel();
													mHandler.obtainMessage(MESSAGE_NO_RESPONSE, 0, 0, null).sendToTarget();
													Clicked = false;
												}
											}} , 50, TIMEOUT_TO_SEND);
									}
								}
							})
							.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Clicked = false;
									dialog.cancel();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.setCancelable(false);
							dialog.show();
						}
					}
				}
			}
		});
		//------------------------------------------------------------------
		mBtnBusy = (Button) findViewById(R.id.btnBusy);
		mBtnBusy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Clicked)
				{
					Clicked = true;

					if (NetworkConnState == 0)
					{
						Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
						Clicked = false;
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("Confirma mudança de estado?")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// OK sends arg1 3 (go busy), or arg1 1 (go offline) when the car
								// is already busy.
								int msg = 3;
								if (carStatus == STATUS_BUSY) msg = 1;
								mHandler.obtainMessage(MESSAGE_SEND, msg, 0).sendToTarget();
							}
						})
						.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Clicked = false;
								dialog.cancel();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
					}	
				}
			}
		});

		//------------------------------------------------------------------
		mBtnConsultar = (Button) findViewById(R.id.btnConsultar);
		mBtnConsultar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing connection clears Clicked, even though this button does not set it.
				if (NetworkConnState == 0)
				{
					Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
					Clicked = false;
				}
				else
				{
					Intent i = new Intent(MainActivity.this, Pendencias.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Pendency names are passed only when there are any; the count is always
					// passed.
					if (mProtocol.NumberOfPendencies != 0)
					{
						String[] PendItens = new String[mProtocol.NumberOfPendencies];
						for (int index = 0;index < mProtocol.NumberOfPendencies;index++)
						{
							PendItens[index] = mProtocol.PendData[index].PendName;
						}
						i.putExtra("PendItens", PendItens);
					}
					i.putExtra("NbrPend", mProtocol.NumberOfPendencies);
					startActivityForResult(i, PENDENCY_RESULT);
				}
			}
		});

		//------------------------------------------------------------------
		mBtnMessages = (Button) findViewById(R.id.btnMessages);
		mBtnMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkConnState == 0)
				{
					Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
					Clicked = false;
				}
				else
				{
					Intent i = new Intent(MainActivity.this, MessageActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 3);
				}
			}
		});

		//------------------------------------------------------------------
		mBtnNavigate = (Button) findViewById(R.id.btnNavigate);
		mBtnNavigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without UseWaze, a general navigation intent with an empty query opens.
				// Otherwise the navigation app's scheme is used, falling back to its store listing
				// when nothing handles it.
				if (!UseWaze)
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=")));
				else
				try 	{
					String url = "waze://?q=";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);

				} catch (ActivityNotFoundException ex)  {
					// If Waze is not installed, open it in Google Play:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.waze"));
					startActivity(intent);
				}
			}
		});
		//------------------------------------------------------------------
		mBtnRuns = (Button) findViewById(R.id.btnRuns);
		mBtnRuns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, SavedRunsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, SAVED_RUNS_RESULT);
			}
		});

		//------------------------------------------------------------------
		mBtnPoints = (Button) findViewById(R.id.btnPoints);
		mBtnPoints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkConnState == 0)
				{
					Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent i = new Intent(MainActivity.this, ChoosePointActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
		});

		//------------------------------------------------------------------
		mBtnMsgReceived = (Button) findViewById(R.id.btnMsgReceived);
		mBtnMsgReceived.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, RecMessages.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("UNREADED", true);	    
				startActivityForResult(i, 9);
			}
		});
		//------------------------------------------------------------------
		mBtnInfo = (Button) findViewById(R.id.btnMainInfo);
		mBtnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, InfoActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("Stats", Stats);
				startActivity(i);
			}
		});


		//------------------------------------------------------------------
		mStatusView = (TextView) findViewById(R.id.statusView);
		mStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panic toggle needs three taps within 500 ms. The first tap sets PanicClick
				// to 1 and schedules a reset to 0, the second sets 2, and a third tap before the
				// reset toggles panic.
				if (PanicClick == 0)
				{
					PanicClick = 1;
					Timer Panic = new Timer();
					Panic.schedule(new TimerTask() 
					{
						public void run()
						{
							PanicClick=0;
						}
					}, 500);
				}
				else if (PanicClick == 1)
				{ 
					PanicClick = 2;
				}
				else if (PanicClick == 2)
				{
					if (!PanicStatus)
					{
						PanicStatus = true;
						PanicTimer = new Timer();
						// While panic is active, message 500 is posted after 100 ms and then every
						// 5 s, and mHandler sends a panic frame for each.
						PanicTimer.scheduleAtFixedRate(new TimerTask() 
						{
							public void run()
							{
								mHandler.obtainMessage( 500 ).sendToTarget();
							}
						}, 100, 5000);  // 5 segundos

						EndToast = Toast.makeText(getApplicationContext(), "ATIVADO", Toast.LENGTH_SHORT);
						EndToast.show();
					}
					else
					{
						//PANICbUTTON DESATIVADO...
						PanicStatus = false;
						if (PanicTimer != null)
						{
							PanicTimer.cancel();
							PanicTimer = null;
						}
						EndToast = Toast.makeText(getApplicationContext(), "DESATIVADO", Toast.LENGTH_SHORT);
						EndToast.show();
					}
				}
			}
		});


		//------------------------------------------------------------------
		carStatus = STATUS_OFFLINE ;
		//------------------------------------------------------------------
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, the Bluetooth features stay off.
		if (mBtAdapter == null) 
		{
			CanUseBtTRBO = false;
		}
		//------------------------------------------------------------------
		Velocidade = new byte[2];
		//------------------------------------------------------------------
		mRunNack = new Timer();
		// Empty timers are created so that early cancel calls find objects.
		mMsgAck = new Timer();

		mCantAccept = new Timer();
		//------------------------------------------------------------------
		mRecScreenOnOff =new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps ScreenOn current for the relaunch checks in the offer and pendency
				// branches.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
					ScreenOn = false;
				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
					ScreenOn = true;
				}

			}
		};
		//------------------------------------------------------------------
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);        
		receiver = new NetworkStateReceiver();
		registerReceiver(receiver, filter);

		IntentFilter mIntFilter = new IntentFilter (Intent. ACTION_SCREEN_ON ) ;
		mIntFilter .addAction (Intent. ACTION_SCREEN_OFF ) ;
		registerReceiver(mRecScreenOnOff, mIntFilter);

		//------------------------------------------------------------------
		mGeneralBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Requests from other screens arrive as broadcasts and are turned into protocol
				// calls here, using mProtocol's current position.
				if (intent.getAction().equals("com.gui_test.SEND_MSG"))
				{
					mProtocol.CodeMsgToSend = intent.getExtras().getLong("Code");
					mProtocol.MsgUncoded	= intent.getExtras().getString("Message");
					mProtocol.AddDataMsgToSend = intent.getExtras().getLong("AddData");

					// A Code of -1 means free text in "Message"; any other value is sent as a
					// coded message. Both forms carry the active run number, or 0.
					if (mProtocol.CodeMsgToSend != -1)  // Mensagem codificada
					{
						if (mRunData != null)
							mProtocol.sendCodeMsg(mRunData.RunNumber, mProtocol.CodeMsgToSend, mProtocol.AddDataMsgToSend, mProtocol.Latitude, mProtocol.Longitude);
						else
							mProtocol.sendCodeMsg(0L, mProtocol.CodeMsgToSend, mProtocol.AddDataMsgToSend, mProtocol.Latitude, mProtocol.Longitude);
					}
					else // Mensagem não codificada
					{
						if (mRunData != null)
							mProtocol.sendMsg(mRunData.RunNumber, mProtocol.MsgUncoded, mProtocol.AddDataMsgToSend, mProtocol.Latitude, mProtocol.Longitude);
						else
							mProtocol.sendMsg(0L, mProtocol.MsgUncoded, mProtocol.AddDataMsgToSend, mProtocol.Latitude, mProtocol.Longitude);
					}
				}
				else if (intent.getAction().equals("com.gui_test.REQUEST_PEND"))
				{
					mProtocol.sendRequestPend( intent.getExtras().getInt("Index"), mProtocol.Latitude, mProtocol.Longitude);
				}
				else if (intent.getAction().equals("com.gui_test.SEND_LOGIN"))
				{
					int User = intent.getIntExtra("User", 0);
					int Pass = intent.getIntExtra("Pass", 0);

					// LastLoggedUser is set before the login goes out, so status reports and
					// saved.dat carry it even before the acknowledgement arrives.
					LastLoggedUser = User;

					String AppData = VersionName + "|" +  EmpresaName + "|" + UniqueDeviceID +"\r\n";

					mProtocol.sendLogin(User, Pass, mProtocol.Latitude, mProtocol.Longitude, AppData);
				}
				else if (intent.getAction().equals("com.gui_test.SEND_CAR_POINT")) 
				{
					int ChoosedPoint = intent.getIntExtra("Point", 0);
					mProtocol.sendCarPoint(ChoosedPoint, mProtocol.Latitude, mProtocol.Longitude); 

				}
				else if (intent.getAction().equals("com.gui_test.SEND_RUN_CANCEL")) 
				{
					// The cancel and client-message requests read mRunData directly, so they
					// assume a run is active.
					mProtocol.sendRunAbort(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude);
				}
				else if (intent.getAction().equals("com.gui_test.MSG_TO_CLIENT")) {
					String Message = intent.getStringExtra("MSG");

					mProtocol.sendClientMsg(mRunData.RunNumber, Message);
				}

				else if (intent.getAction().equals("com.gui_test.TIMEOUT_RECEIVED_RUN")) 
				{
					Log.d("TIMEOUT", "RECEIVED_RUN_TIMEOUT");
				}
				else if (intent.getAction().equals("com.gui_test.END_ALL")) 
				{


					// CLOSE_ALL is passed on before this activity finishes.
					Intent CloseAll = new Intent("com.gui_test.CLOSE_ALL");
					sendBroadcast(CloseAll);	

					finish();

				}

			}
		};
		//------------------------------------------------------------------
		IntentFilter mGeneral = new IntentFilter("com.gui_test.SEND_MSG");
		mGeneral.addAction("com.gui_test.REQUEST_PEND");
		mGeneral.addAction("com.gui_test.SEND_LOGIN");
		mGeneral.addAction("com.gui_test.SEND_CAR_POINT");
		mGeneral.addAction("com.gui_test.SEND_RUN_CANCEL");
		mGeneral.addAction("com.gui_test.MSG_TO_CLIENT");
		mGeneral.addAction("com.gui_test.TIMEOUT_RECEIVED_RUN");
		mGeneral.addAction("com.gui_test.END_ALL");
		// Senders must hold BROADCAST_PERMISSION, as with the run receiver.
		registerReceiver(mGeneralBroadcast, mGeneral, BROADCAST_PERMISSION, null);
		//------------------------------------------------------------------
		mShutdownBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				try 
				{
					// On shutdown, logout is sent three times and saved.dat is removed, so the
					// next start opens the login screen.
					if (mProtocol != null)
					{
						mProtocol.sendLogout(mProtocol.Latitude, mProtocol.Longitude);
						mProtocol.sendLogout(mProtocol.Latitude, mProtocol.Longitude);
						mProtocol.sendLogout(mProtocol.Latitude, mProtocol.Longitude);

						RemoveSaveFile();
					}

				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}

			}
		};
		IntentFilter mShutdown = new IntentFilter(Intent. ACTION_SHUTDOWN);
		// A second power-off action name is listened for alongside ACTION_SHUTDOWN.
		mShutdown.addAction("android.intent.action.QUICKBOOT_POWEROFF");
		registerReceiver(mShutdownBroadcast, mShutdown);


		//------------------------------------------------------------------
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiEnabled = wifiManager.isWifiEnabled();
		//----------------------------------------------------------------------	

		try
		{
			// When config.dat is missing, unreadable or rejected, a default config is written and
			// read once more. An IOException skips both steps.
			if (!ReadConfigFile())
			{
				String data = DefaultIPAddress+"\r\n50006\r\n0\r\n" + EMPRESA_ID + "\r\n" + this.getPackageName() +"\r\n" ;						
				WriteConfigFile(data);

				ReadConfigFile();
			}	

		}
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}

		if (!UseWiFi)
		{

			try 
			{
				// With UseWiFi false, a UDP socket is bound on ServerPort before the protocol even
				// exists.
				ServerSocket = new DatagramSocket(ServerPort);
			} catch (SocketException e1) 
			{
				e1.printStackTrace();
			}
		}

		//------------------------------------------------------------------
		mProtocol = new LthProtocol(getApplicationContext(), mHandler, RtId);
		// The protocol gets its destination from the config; RtId was already combined with the
		// company code in ReadConfigFile.
		mProtocol.DestinationAddress = ServerHost;
		mProtocol.DestinationPort = ServerPort;



		if (UseTcpPolling)
		{
			SendTask = new Timer();
			// TcpHandler message 1 starts the first TCP thread only after onCreate returns, since
			// the handler runs on this thread.
			TcpHandler.obtainMessage( 1 ).sendToTarget();
		}
		else
		{
			try 
			{
				// The UDP path reuses the socket opened above, or opens one now.
				if (ServerSocket == null)
					ServerSocket = new DatagramSocket(ServerPort);
				UdpThread = new UDPListen(mHandler,mProtocol ,  ServerSocket);
				UdpThread.start();
			} catch (SocketException e1) 
			{
				e1.printStackTrace();
			}
		}
		//------------------------------------------------------------------
		LocMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LocManNetwork = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		isGpsEnabled = LocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = LocManNetwork.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The location deadline starts one minute ahead.
		LastLocationTime = System.currentTimeMillis() + 60000;


		// Priming runs only when GPS is enabled. It tries the last GPS location first, then the
		// last network location.
		if (isGpsEnabled)
		{
			if (Loc == null)
				if (LocMan != null)
				{
					Loc = LocMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					if (Loc != null) 
					{	
						Log.d("GPS","GPS Last Location Acquired");
						LocationProviderType = 1 ; // GPS  

						LastLocationReceived = Loc;
					}
					else
					{
						// Type 4 is set when GPS has no location but the network provider is
						// enabled, even if no network location turns up either.
						if (isNetworkEnabled)
							LocationProviderType = 4 ; // NETWORK	
					}				

					if (Loc == null)
						if (isNetworkEnabled)
						{
							Loc = LocManNetwork.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

							if (Loc != null) 
								Log.d("GPS","NETWORK Last Location Acquired");				
						}

					if (Loc != null) 
					{	
						LastLocationReceived = Loc;
						CellLat = Loc.getLatitude();
						CellLong = Loc.getLongitude();

						OldLat = CellLat;
						OldLong = CellLong;

						// Start time for the first speed calculation.
						OldPosTime = System.currentTimeMillis();

						boolean Os = false;

						double Aux = CellLat;
						long aux;
						//------------------------------------
						if (Aux  < 0)
						{
							Os = true;
							Aux  = -1.0 * Aux ;
						}

						// Same fixed-point encoding as onLocationChanged: the magnitude is scaled,
						// cut to a long, and its four low bytes reversed. A scaled value of
						// 0x01020304 leaves Latitude as 0x04030201. The sign goes in bit 0x80 of
						// the last byte.
						Latitude = (long) (2.3860929E07 * Aux) ;
						aux = Latitude ;

						Latitude = (byte) aux ;

						Latitude <<= 8;
						Latitude += ((byte) (aux >> 8) & 0xFF) ;
						Latitude <<= 8;
						Latitude += ((byte) (aux >> 16) & 0xFF) ;
						Latitude <<= 8;
						Latitude += ((byte) (aux >> 24) & 0xFF) ;

						if (Os)
							Latitude |= 0x80 ;
						mProtocol.Latitude = Latitude;

						int Lo;
						//------------------------------------
						double AuxLong =  CellLong ;

						// Longitude keeps its sign in the two's complement int and is reversed the
						// same way.
						Lo = (int) (1.1930464E07 * AuxLong )  ; 

						Longitude = (byte) Lo;

						Longitude <<= 8;
						Longitude += ((byte) (Lo >> 8) & 0xFF) ;
						Longitude <<= 8;
						Longitude += ((byte) (Lo >> 16) & 0xFF) ;
						Longitude <<= 8;
						Longitude += ((byte) (Lo >> 24) & 0xFF) ;

						mProtocol.Longitude = Longitude;

						Log.d("Location Init","Lat: " + String.valueOf(CellLat) +" Long: " + String.valueOf(CellLong) ); 

					}

				}
		}
		//-------------------------------------------------------------------------------
		mLocBradcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// Unpacks intents for location, provider-enabled, provider-disabled and status
				// events and feeds them to this activity's LocationListener methods. The status
				// event passes null extras.
				if (intent.getAction().equals(getPackageName() + ".LocationHasChanged")) 
				{
					if (intent.hasExtra("LOCATION"))
						onLocationChanged((Location) intent.getExtras().get("LOCATION"));
				}
				else if (intent.getAction().equals(getPackageName() + ".ProviderDisabled"))
				{
					if (intent.hasExtra("PROVIDER"))
						onProviderDisabled(intent.getExtras().getString("PROVIDER"));
				}


				else if (intent.getAction().equals(getPackageName() + ".ProviderEnabled"))
				{
					if (intent.hasExtra("PROVIDER"))
						onProviderEnabled(intent.getExtras().getString("PROVIDER"));
				}

				else if (intent.getAction().equals(getPackageName() + ".StatusChanged")) 
				{
					if (intent.hasExtra("PROVIDER"))
						onStatusChanged(intent.getExtras().getString("PROVIDER"), intent.getExtras().getInt("STATUS"), null);
				}
			}

		};
		// All four actions are prefixed with the package name.
		IntentFilter mLocationFilter = new IntentFilter((this.getPackageName() + ".LocationHasChanged"));
		mLocationFilter.addAction(this.getPackageName() + ".ProviderDisabled");
		mLocationFilter.addAction(this.getPackageName() + ".ProviderEnabled");
		mLocationFilter.addAction(this.getPackageName() + ".StatusChanged");
		registerReceiver(mLocBradcast, mLocationFilter);




		SendAvlTask = new Timer();
		// The first report is 30 s after start, then every 30 s at a fixed rate. Exceptions are
		// caught so the timer thread keeps running.
		SendAvlTask.scheduleAtFixedRate( new TimerTask()
		{
			public void run()
			{
				try
				{
					if (Logged  && !SendingLogout)
					{
						Log.d("GPS","GPS SENT");
						mHandler.obtainMessage(MESSAGE_SEND, 100, 0).sendToTarget();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}, 30000, 30000); // enviado a cada 30 segundos


		mAvlHandler = new Handler();
		mAvlHandler.postDelayed(mAvlRunnable, 45 * 1000);
		//------------------------------------------------------------------
		AdjustTextFontSize();

		// Installed here, after mPlatformExceptionHandler has already captured the previous
		// default.
		Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
		MustSendTimer = new Timer();
		MustSendTimer.schedule(new TimerTask() 
		{
			public void run()
			{
				// Runs from 50 ms on and every 15 s after; it sends only while the
				// MUST_SEND_STATUS bit is set.
				if ((MustSendMask & MUST_SEND_STATUS) == MUST_SEND_STATUS)
				{
					mProtocol.sendRepStatus(mProtocol.Latitude, mProtocol.Longitude);
				}
			}
		}, 50, TIMEOUT_TO_SEND); 


		if (!UseWiFi)
		{
			// Disables WiFi and waits up to one second for the state to change.
			wifiManager.setWifiEnabled(false);
			long lnow = System.currentTimeMillis() + 1000;
			while (wifiManager.isWifiEnabled() && System.currentTimeMillis() < lnow) ;
		}

		try 
		{
			// A save file with a run index reloads that run from the database and leaves opening
			// it to onStart. Otherwise the saved status is restored with its colours and point.
			// Without a save file, the login screen opens. An exception here, such as a malformed
			// number in saved.dat, lands in the empty catch, leaving the car offline with no login
			// screen opened.
			if (ReadSaveFile()) 
			{
				Logged = SavedLogged == 1;

				if (SavedRunIndex != 0)
				{
					MustOpenRunActivity = true;
					mRunData = new RunDataStorage(getApplicationContext(), mHandler);	

					// Carregar dados da corrida
					//--------------------------------------------------
					DatabaseHandler mDbSource = new DatabaseHandler(this.getApplicationContext());

					mRunData = mDbSource.getRunData(SavedRunIndex);

					Log.d("DB", "Corrida carregada.");

					mDbSource.close();
					//--------------------------------------------------
					
					mRunData.Collected =   SavedCollected == 1; 
				}
				else
				{
					carStatus = SavedStatus ;

					if (carStatus == STATUS_FREE ) 
					{
						BackAllButtonsToNormal();
						mBtnOnOffLine.setText("OFFLINE");
						mBtnOnOffLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
					}
					else if (carStatus == STATUS_OFFLINE ) 
					{
						BackAllButtonsToNormal();
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
					}
					else if (carStatus == STATUS_BUSY ) 
					{
						BackAllButtonsToNormal();
						mBtnBusy.setText("OFFLINE");
						mBtnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_buttom));
					}
					else if (carStatus == STATUS_CAD ) 
					{

						// The registration point comes from the saved point. CadLat and CadLong
						// are not saved, so RegisterCadGeo makes the next location the
						// deregistration origin.
						mProtocol.CadPoint = SavedPoint;

						BackAllButtonsToNormal();
						mBtnCad.setText("OFFLINE");
						mBtnCad.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_button));

						RegisterCadGeo = true;
					}
					else if (carStatus == STATUS_PAG ) 
					{
						mProtocol.PagPoint = SavedPoint;

						BackAllButtonsToNormal();
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_button));
					}
				}
			}
			else
			{
				// MOSTRAR A TELA DE LOGIN JÁ.
				Intent Login = new Intent(this, LoginActivity.class);
				Login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Login.putExtra("UseWiFi", UseWiFi);
				// A cancelled login stops the app in onActivityResult.
				startActivityForResult(Login, LOGIN_RESULT);	
			}
		} 
		catch (Exception e) 
		{
		}



		//APPCONFIG
		String AppConf = ReadAppConf();
		// app_conf.dat lines: a first line of "1" turns the offline pendency beep off, and a
		// second line of "1" turns pop-up pendencies on. Without the file, the beep is off.
		if (AppConf != null)
		{
			String[] temp = AppConf.split("\r\n");
			if (temp[0].equals("1"))
			{
				BeepPendWhenOffline = false ;
			}
			else
			{
				BeepPendWhenOffline = true ;
			}
			if (temp[1].equals("1"))
			{
				PopPendOnScreen = true ;
			}
			else
			{
				PopPendOnScreen = false ;
			}
		}
		else
		{
			BeepPendWhenOffline = false ;
			ScreenCanGoOff = true;
		}

		Log.d("CREATE", "OnCreate");

	}


	
	/**
	 * Reads config.dat: at most 1024 bytes, decrypted and split on CRLF into host, port, RtId,
	 * company id and package. It returns true only when the company id matches EMPRESA_ID and the
	 * package line, if present, matches. A missing folder is created and reported as false.
	 */
	private boolean ReadConfigFile() throws IOException{
		File root = new File(Environment.getExternalStorageDirectory()+"/SpeedCell");
		boolean config_ok = false;		
    	if (root.exists()){
    		File gpxfile = new File(root, "/config.dat");
    		if (gpxfile.exists()){
    			InputStream Config = new FileInputStream(gpxfile);
    			int data;
    			
    			byte [] ConfigBuffer = new byte[1024];
        		int bytesCount = 0;
        		
    			do{
    				data = Config.read();
    				if (data != -1){
    					// A file longer than the buffer is rejected outright.
    					if (bytesCount >= ConfigBuffer.length){
    						Config.close();
    						return false;
    					}
    					ConfigBuffer[bytesCount++] = (byte) (data & 0xFF);
    				}
    			}while (data != -1);
    			
    			Config.close();
    			
    			byte [] Data = new byte[bytesCount];
    			System.arraycopy(ConfigBuffer, 0, Data, 0, bytesCount);
    			
    			String ConfigString = DecodeCOnfig(Data);
    			if (ConfigString == null) return false;
    			    			
    			String[] ConfigLines = ConfigString.split("\r\n");
    			// Any parse failure, such as too few lines or a non-numeric field, is swallowed
    			// and leaves config_ok false.
    			try{
    				ServerHost = ConfigLines[0];
    				// One fixed address in the first line is replaced by a host name.
    				if (ServerHost.equals("203.0.113.10")) ServerHost = "dispatch.example";
    				ServerPort = Integer.valueOf(ConfigLines[1]);
    				RtId = Long.valueOf(ConfigLines[2]);
    				EmpresaId = Long.valueOf(ConfigLines[3]);
    				if (ConfigLines.length > 4){
	    				String PkgName = ConfigLines[4];
    					// A config written for another package is rejected and its host cleared,
    					// so onCreate writes defaults.
    					if (!PkgName.equals(this.getPackageName())){
    						config_ok = false;
    						ServerHost = "0.0.0.0";
    						return config_ok;
    					}    					
    				}else {
    					// A four-line config is rewritten with the package name added, so later
    					// reads check it.
    					String NewConfig = ServerHost+"\r\n"+ServerPort+"\r\n"+RtId+"\r\n"+EmpresaId+"\r\n"+this.getPackageName()+"\r\n";
    					WriteConfigFile(NewConfig);
    				}
    				
    				if (EmpresaId != Long.valueOf(EMPRESA_ID)) config_ok = false;
    				else {
    					// Example: company 7 and RtId 42 give (7 << 16) | 42 = 458794, which
    					// becomes the new RtId.
    					EmpresaId = (EmpresaId << 16);
    					EmpresaId = (EmpresaId | RtId);
    					RtId = EmpresaId;
    					config_ok = true;
    				}										
    			}catch(Exception e){}    			
    		}else config_ok = false;
    	}else {
    		root.mkdirs();
    		config_ok = false;
    	}    	
    	return config_ok;
	}

	
	/**
	 * onStart finishes at once when this is not the task root. Otherwise it marks the activity
	 * running, reloads the unread count, checks Bluetooth, restarts the one-second status timer
	 * and reopens a run screen that is pending or already running.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		
        if (!isTaskRoot()) {
            this.finish();
        } else {       
        	
        	IsRunning = true;
        	Stopped = false;
        	IsInForground = true;        		        	
        	
        	DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
        	NumberOfUnreadedMsg = mDbSource.getUnreadedMsg(); 
        	mDbSource.close();
        	
        	if (NumberOfUnreadedMsg > 0)mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
    		else mBtnMsgReceived.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));    		
    		    		
        	mBtnMsgReceived.setText(String.valueOf(NumberOfUnreadedMsg));
        	
        	if (CanUseBtTRBO){
	        	if (!mBtAdapter.isEnabled()){
	        		Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    		startActivityForResult(enableBluetooth, ENABLE_BLUETOOTH);
	        	}else if (mBtThread == null){
	        		CheckBondDevices();
	        	}
        	}
    		
    		if (UpdateStatusViewTask != null)UpdateStatusViewTask.cancel();
    		UpdateStatusViewTask = new Timer();
    		UpdateStatusViewTask.scheduleAtFixedRate(new TimerTask(){
    			@Override
    			public void run(){
    				mHandler.obtainMessage(MESSAGE_UPDATE_STATUS_VIEW, 0, 0).sendToTarget();    				
    			}    				
    		}, 1000, 1000);       		
    		
    		// Opens the run screen when onCreate restored a run, or when RunDataActivity reports
    		// that it is running.
    		if (MustOpenRunActivity | RunDataActivity.IsRunning){
    			OpenRunActivity();
    			MustOpenRunActivity = false;
    		}
    		
    		Log.d("START", "OnStart");
        }               
	}

	
	@Override
	protected void onResume(){
		super.onResume();
		
		IsRunning = true;
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		nm.cancelAll();
		
		if (UseWiFi == false){
			 wifiManager.setWifiEnabled(false);
			 long lnow = System.currentTimeMillis() + 1000;
			 while (wifiManager.isWifiEnabled() && System.currentTimeMillis() < lnow);
		}
			
		Log.d("RESUME", "OnResume");
	}

	
	@Override
	protected void onPause(){
		Log.d("PAUSE", "OnPause");
		IsInForground = false;
		super.onPause();
	}

	
	@Override
	protected void onStop(){
		super.onStop();
		Stopped = true;
		IsInForground = false;
		// A notification is created only when leaving without finishing and no run screen is up.
		if (this.isFinishing() == false && CreateNotification){
			CreatNotification();
		}
		Log.d("STOP", "OnStop");
	}

	
	/**
	 * FinalizeSpeed(0) releases timers, threads and receivers but keeps the service and saved.dat.
	 * A restart after the system kills the activity can therefore resume the saved state.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (UpdateStatusViewTask != null)UpdateStatusViewTask.cancel();
		UpdateStatusViewTask = null;
		mHandler.removeMessages(MESSAGE_UPDATE_STATUS_VIEW);
		
		if (this.isFinishing() == false){
			Log.d("DESTROY", "KILLED BY OS");
		}else Log.d("DESTROY", "KILLED BY USER");
		
		IsRunning = false;
		IsInForground = false;
		FinalizeSpeed(0);
		System.gc();
		System.gc();
		System.gc();
	}

	
	@Override
	public void onLowMemory(){
		Log.d("MEMORY", "LOW MEMORY");
	}

	
	@Override 
	protected void onActivityResult(int RequestCode, int ResultCode, Intent intent) {
	    if(RequestCode == ENABLE_BLUETOOTH){              	 
	       if(ResultCode == MainActivity.RESULT_OK) CheckBondDevices();		
	       
	    }else if(RequestCode == RECEIVED_RUN_RESULT){              	 
		       // Same acceptance steps as mHandler case 400, except that the run screen is started
		       // for RUN_DATA_RESULT. RESULT_CANCELED is stored as rejected and RESULT_FIRST_USER
		       // as timed out.
		       if(ResultCode == MainActivity.RESULT_OK){
		    	   mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_buttom));
		    	   carStatus = STATUS_BUSY;
		    	   mRunData.RunCallStatus = RunDataStorage.RUN_CALL_ACCEPTED;
		    	   BackAllButtonsToNormal();
		    	   mBtnBusy.setText("OFFLINE");
		    	   mBtnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
		    	   Stats.RunsAccepted++;
		    	   
		    	   if (mRunAck != null) mRunAck.cancel();
		    	   if (mRunNack != null) mRunNack.cancel();
		    	   
		    	   mRunAck = new Timer();		    	   
		    	   mRunAck.schedule(new TimerTask() {
					@Override
					public void run() {
						mProtocol.sendRunAck(mRunData.RunNumber);
					}    				
		    	   }, 100, TIMEOUT_TO_SEND); 		    	   
		    	   
		    	   mRunDataBroadcast = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {	        		  
		        	   String result = intent.getExtras().getString("CMD");	        	   
		        	   if (result.equals("SEND_AC")){
		        		   mProtocol.sendAC(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude);
		        	   }else if (result.equals("SEND_AE")){
		        		   if (mRunData.RunPayment.contains("VOUCHER") == false && mRunData.RunPayment.contains("WAPPA") == false){
		        			   mProtocol.km_init = 0;
		        			   mProtocol.km_end = 0;
		        			   mProtocol.voucher_nbr = 0;
		        			   mProtocol.voucher_value = 0;
		        			   mProtocol.voucher_obs = 0;        			   
		    				   mProtocol.sendAE(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude, false);
		    			   }else {
		    				   mProtocol.km_init = intent.getLongExtra("VoucherKmInit", 0);
		        			   mProtocol.km_end = intent.getLongExtra("VoucherKmEnd", 0);
		        			   mProtocol.voucher_nbr = intent.getLongExtra("VoucherCode", 0);
		        			   mProtocol.voucher_value = intent.getLongExtra("VoucherValue", 0);
		        			   mProtocol.voucher_obs = intent.getLongExtra("VoucherAddData", 0);
		        			   mProtocol.sendAE(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude, true);
		        		   }    		    				               	
		        	   }
					}		    		   
		    	   };		    	   
					   
		           mRunData.RunStatus = RunDataStorage.RUN_ACCEPTED;
		           mRunData.RunCallStatus = RunDataStorage.RUN_CALL_ACCEPTED;		           
		           DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		           RunDatabase mRunDatabase = new RunDatabase(mRunData);
		           mDbSource.addRun(mRunDatabase);		           
		           Log.d("DB", "Corrida Salva. Total de corridas: "+mDbSource.getRunsCount());		           
		           mRunData.Code = mDbSource.getActualRunCode();
		           mDbSource.close();		        		           		           
				   Intent mRun = new Intent(this, RunDataActivity.class);
					
        		   mRun.putExtra("mRunData", mRunData);
        		   
    			   IntentFilter mIntFilter = new IntentFilter("com.gui_test.SEND_AC_AE");
    			   registerReceiver(mRunDataBroadcast, mIntFilter, BROADCAST_PERMISSION, null);
    			   SavedCollected = 0;
    			   SaveDataFile();
    			   CreateNotification = false;
    			   startActivityForResult(mRun, RUN_DATA_RESULT);   
		       }else if (ResultCode == MainActivity.RESULT_CANCELED || ResultCode == MainActivity.RESULT_FIRST_USER){
		    	   carStatus = STATUS_OFFLINE;
		    	   BackAllButtonsToNormal();
		    	   mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
		    	   // RunToNack keeps the run number because mRunData is set to null below while
		    	   // the NACK keeps repeating.
		    	   mProtocol.RunToNack = mRunData.RunNumber;
		    	   if (mRunAck != null) mRunAck.cancel();
		    	   if (mRunNack != null) mRunNack.cancel();
		    	   mRunNack = new Timer();		    	   
		    	   mRunNack.schedule(new TimerTask() {
					@Override
					public void run() {
						mProtocol.sendRunNack(mProtocol.RunToNack);						
					}    				
		    	   }, 100, TIMEOUT_TO_SEND); 
		    	   
		    	   if (ResultCode == MainActivity.RESULT_CANCELED){
			           mRunData.RunStatus = RunDataStorage.RUN_REJECTED;
			           Stats.RunsRefused ++;
		    	   }else {
		    		   mRunData.RunStatus = RunDataStorage.RUN_TIMEOUT;
		    		   Stats.RunsLost ++;
		    	   }
		    	   		               
		           mRunData.Client = "";
		           mRunData.Address = "";
		           mRunData.AdditionalInfo = "";
		           mRunData.RunPayment = "";
		           mRunData.RunType = "";
		           
		           DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		           RunDatabase mRunDatabase = new RunDatabase(mRunData);
		           mDbSource.addRun(mRunDatabase);		           
		           Log.d("DB", "Corrida Salva. Total de corridas: "+mDbSource.getRunsCount());		           		            
		           mDbSource.close();		        	   
				   mRunData = null;				   
				   SaveDataFile();
				   CreateNotification = true;
				   if (!IsInForground)mWaitDialog = ProgressDialog.show(this, "", "Cancelando a Corrida. Aguarde...");
		       }
		    	    	   		    	   
		    }else if (RequestCode == RUN_DATA_RESULT){
		    	// OK ends the run and frees the car. CANCELED marks the run with status 3 and
		    	// keeps it, as message 404 does.
		    	if (ResultCode == MainActivity.RESULT_OK){
		    		try{
		    			unregisterReceiver(mRunDataBroadcast);
		    		}catch(Exception e){
			    		Log.d("EXCEPTION", "MainActivity RunDataResult, Unregister Receiver");
			    		e.printStackTrace();
			    	}		    			    		
		    		BackAllButtonsToNormal();
		    		mBtnOnOffLine.setText("OFFLINE");
		    		mBtnOnOffLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
		    		carStatus = STATUS_FREE;
		    		mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		    		if (mWaitDialog != null)mWaitDialog.cancel();
		    		if (mWaitingTimer != null)mWaitingTimer.cancel();
		    		if (mRunAck != null)mRunAck.cancel();
		    		if (mRunNack != null)mRunNack.cancel();
		    		mRunData = null;		    		
		    		SaveDataFile();
		    		CreateNotification = true;
		    	}else if (ResultCode == MainActivity.RESULT_CANCELED){
		    		SimpleDateFormat AuxDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");    				
		    		mRunData.FinishedTime = AuxDate.format(new Date());
		    	   	mRunData.FinishedPosition[0] = Latitude;
		    	   	mRunData.FinishedPosition[1] = Longitude;
		    	   	mRunData.RunStatus = 3;
		            
		    	   	DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		    	   	RunDatabase mRunDatabase = new RunDatabase(mRunData);		            
		            mDbSource.updateRun(mRunDatabase);
		            Log.d("DB", "Corrida atualizada.");
		            mDbSource.close();		        		           		           
		    		SaveDataFile();
		    	}		    	
		    }else if (RequestCode == LOGIN_RESULT){
		    	if (ResultCode == MainActivity.RESULT_CANCELED){
		    		MustStopTcp = true;
		    		FinalizeSpeed(1);
		    	}
		    }else if (RequestCode == 11){
		    	if (ResultCode == MainActivity.RESULT_CANCELED){
		    		FinalizeSpeed(1);
		    	}else if (ResultCode == MainActivity.RESULT_OK){
		    		// The new config takes effect only on the next start, so the app is finalized
		    		// right after writing it.
		    		String Data = intent.getStringExtra("ConfigData");
		    		WriteConfigFile(Data);
		    		FinalizeSpeed(1);
		    	}
	    }    
	}

	
	/**
	 * Scans paired devices for a fixed name fragment. Each match creates a new BlueThread and
	 * points the protocol at it, so the last match wins; an existing protocol object is reused.
	 */
	public void CheckBondDevices(){
		Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
    	if (devices.size() > 0){    		
    		for (BluetoothDevice pairedDevice : devices){	    			
    			if (pairedDevice.getName().contains("Motorola")){    				    				
    				mBtThread = new BlueThread(getApplicationContext(), pairedDevice, mHandler);    				
    				if (mBtProtocol == null)mBtProtocol = new SpeedProtocol(getApplicationContext(), mBtThread, mHandler);
    				else {
    					mBtProtocol.mBtThread = mBtThread;
    					mBtProtocol.mHandler = mHandler;    					
    				}
    				Clicked = false;
    			}    				
    		}    		 
    	}
	}

		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean Retorno = false;
        if (keyCode == KeyEvent.KEYCODE_BACK){        	
        	// Double back press: the first shows a toast and opens a 2 s window, and a second
        	// press within it starts END_APP with SendingLogout set.
        	if (ExitButtonPressedOnce == false){        		
        	    EndToast = Toast.makeText(getApplicationContext(), "Pressione novamente para sair.", Toast.LENGTH_SHORT);
                EndToast.show();
        		ExitButtonPressedOnce = true;        		
        		Timer tm = new Timer();
                tm.schedule(new TimerTask() {
						
					@Override
					public void run() {
						ExitButtonPressedOnce = false;						
					}
                }, 2000);        		
        	}else {
        		EndToast.cancel();
        		SendingLogout = true;
        		if (carStatus != STATUS_OFFLINE)mHandler.obtainMessage(END_APP, 0, 0, null).sendToTarget();        		
        		else mHandler.obtainMessage(END_APP, 1, 0, null).sendToTarget();
        	}
        }else Retorno = super.onKeyDown(keyCode, event);
        
        return Retorno;
    }
	
	
	/**
	 * Reads bytes 0 to 3 with the low byte first, drops the top bit and scales the result to a
	 * latitude that is never positive. 0x40000000 gives 0x40000000 * 90 / -2147483648 = -45.0.
	 */
	public double Convlat(byte[] obj){
    	int AuxLat = (obj[3] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[2] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[1] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[0] & 0xFF);
		AuxLat = (AuxLat & 0x7FFFFFFF);
		return (AuxLat * 90.0) / -LocDiv;
    }
 
	
	/**
	 * Reads bytes 4 to 7 with the low byte first as a signed int. The expression reduces to value
	 * * 180 / 2147483648, so 0x40000000 gives 90.0 and negative ints give negative degrees.
	 */
	public double ConvLong(byte[] obj){
		int AuxLong = (obj[7] & 0xFF);
		AuxLong = (AuxLong << 8) + (obj[6] & 0xFF);
		AuxLong = (AuxLong << 8) + (obj[5] & 0xFF);
		AuxLong = (AuxLong << 8) + (obj[4] & 0xFF);
		return -((AuxLong * 360.0) / -LocDiv / 2.0);
	}

		
	/**
	 * Resets all three status buttons to their labels and colours and clears Clicked. Callers then
	 * relabel the button for the status just entered.
	 */
	public void BackAllButtonsToNormal(){
		mBtnOnOffLine.setText("LIVRE");
		mBtnOnOffLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
		mBtnBusy.setText("OCUPADO");
		mBtnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_buttom));
		mBtnCad.setText("CADASTRAR");
		mBtnCad.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_button));
		Clicked = false;
	}

	
	public void ShowChoosePointDialog(byte[] msg){
		// Room for five points plus the cancel item.
		String[] items = new String[6];
		int i = 0, idx = 0, Length = mProtocol.Length;
		// Reads two-byte point numbers, high byte first, while payload remains and i < 9, so at
		// most five. Example: an mProtocol.Length of 6 reads three points (i at 0, 2 and 4), and
		// "CANCELAR" becomes item 3 of a four-item list.
		do{
			mProtocol.CarpointDefArray[idx] = ((msg[i] & 0xFF)<<8) + (msg[i+1] & 0xFF);		    		
			items[idx] = String.valueOf(mProtocol.CarpointDefArray[idx]);
			i += 2;
			Length -= 2;
			idx ++; 					
		}while (Length > 0 && i < 9);		    				
		items[idx] = "CANCELAR";
		final int CancelItem = idx;
		// Trimmed so the list holds only the points read plus cancel.
		items = java.util.Arrays.copyOf(items, idx + 1);
			    	
		AlertDialog.Builder mbuilder = new AlertDialog.Builder(MainActivity.this);
		mbuilder.setTitle("Selecione o ponto.");
		mbuilder.setIcon(R.drawable.alterix);
		mbuilder.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int item){
					if (item == CancelItem){
						Clicked = false;
					}else {
						// The choice is held in CadPointDef until acknowledgement 24 makes it
						// CadPoint.
						mProtocol.CadPointDef = mProtocol.CarpointDefArray[item];
		    			mWaitDialog = ProgressDialog.show(MainActivity.this, "", "Aguarde...");
						mWaitingTimer = new Timer();
						mWaitingTimer.schedule(new TimerTask(){
							int retry_attempts = 0;
							public void run() {								
								retry_attempts ++;
								// Retry trace: runs 1 to 4, at 50 ms and then every 30 s, send
								// sendCadDefReply. Run 5, about two minutes in, closes the dialog
								// and stops the timer.
								if (retry_attempts < 5) mProtocol.sendCadDefReply(mProtocol.CadPointDef);
								else {
									mWaitDialog.cancel();
							    	mWaitingTimer.cancel();
								}								
							}								
						},50, 30000);
					}		    			    			    		
		    	}    		    		    					    	
		    });
		AlertDialog alert = mbuilder.create();			
		alert.show();
	}


	/**
	 * Plays the sound `times` times. Each completion restarts it until TimesToPlay reaches 0, then
	 * releases the player. For times 2: TimesToPlay starts at 1, the first completion restarts it
	 * and drops TimesToPlay to 0, and the second completion releases.
	 */
	public void PlayNotification(int sound,int times){
		MediaPlayer mp = MediaPlayer.create(getBaseContext(), sound); 
		mp.setLooping(false);
		mp.start();

		mp.setOnCompletionListener(new  MediaPlayer.OnCompletionListener() {  

			int TimesToPlay = times - 1;

			public void onCompletion(MediaPlayer player)  
			{  
				if(TimesToPlay == 0)
					player.release();
				else{
					player.start();
					TimesToPlay --;
				}
			}  

		});  



	}


	/**
	 * Every location, direct or relayed, passes through here. It updates the repeat count,
	 * provider type, speed, and both the degree and wire-format positions, and may start leaving
	 * the point. Everything runs inside one try, so a failing step drops the rest of that
	 * location.
	 */
	public void onLocationChanged(Location location) {
		float [] results = new float [3];

		if (location != null) {

			try{

				// Identical locations count up to 10; the next location after that resets the
				// count to 0.
				if(LocationUpdateRetries < 10){
					if(LastLocationReceived != null && location.getLatitude() == LastLocationReceived.getLatitude() && location.getLongitude() == LastLocationReceived.getLongitude()){
						LocationUpdateRetries ++;
					}

				}
				else LocationUpdateRetries = 0;

				// On the first GPS location after another provider, the type becomes 1 and the
				// previous point becomes this location, so no speed is computed across the
				// provider change.
				if(location.getProvider().equals(LocationManager.GPS_PROVIDER) && LocationProviderType != 1){
					LocationProviderType = 1;
					Log.d("GPS","LocationUpdatesRequested");
					OldLat = location.getLatitude();
					OldLong = location.getLongitude();
					OldPosTime = 1;
				}

				if(RegisterCadGeo == true){
					CadLat = location.getLatitude();
					CadLong = location.getLongitude();
					RegisterCadGeo = false;
				}

				
				CellLat = location.getLatitude();
				CellLong = location.getLongitude();
				// Moves of under 10 m count as standing still.
				Location.distanceBetween(OldLat, OldLong, CellLat, CellLong, results);
				if(results[0] > 10){
					// Speed in m/s: 50 m over 10 000 ms gives 50 / 10 = 5. Elapsed time is whole
					// seconds by integer division, so a gap under one second divides by zero,
					// giving an infinity that is reset to 0.
					CellSpeed =  results[0] / ((System.currentTimeMillis() - OldPosTime)/1000);
					if(Double.isInfinite(CellSpeed) || Double.isNaN(CellSpeed)){
						CellSpeed = 0;
					}
				}
				else CellSpeed = 0;
				
				OldPosTime = System.currentTimeMillis();
				OldLat = CellLat;
				OldLong = CellLong;
				
				CellError = location.getAccuracy();

				double AuxLat = CellLat;
				if (AuxLat < 0) {
					AuxLat *= -1;

				}


				// Fixed-point latitude, byte order reversed, sign in the 0x80 bit
				Latitude = (long) (AuxLat*2.3860929E07);
				// Example of the reversal: a scaled magnitude of 0x01020304 becomes 0x04030201.
				// For a negative latitude, bit 0x80 of the last byte, which holds the top byte of
				// the magnitude, is set.
				long aux = Latitude;
				Latitude = (byte) aux;
				Latitude <<= 8;
				Latitude += (((byte)(aux >> 8)) & 0xff);
				Latitude <<= 8;
				Latitude += (((byte)(aux >> 16)) & 0xff);
				Latitude <<= 8;
				Latitude += (((byte)(aux >> 24)) & 0xff);
				if (CellLat < 0) {
					Latitude |= 0b10000000;

				}
				mProtocol.Latitude = Latitude;
				

				AuxLat = CellLong;
				// Fixed-point longitude, byte order reversed
				int Lo = (int) (AuxLat*1.1930464E07);
				// Longitude is not split into sign and magnitude; its int form is reversed as it
				// is.
				Longitude = (byte) Lo;
				Longitude <<= 8;
				Longitude += (((byte)(Lo >> 8)) & 0xff);
				Longitude <<= 8;
				Longitude += (((byte)(Lo >> 16)) & 0xff);
				Longitude <<= 8;
				Longitude += (((byte)(Lo >> 24)) & 0xff);
				mProtocol.Longitude =  Longitude ;

				Log.d("Location Changed", "Provider: "+location.getProvider()+" Lat: "+String.valueOf(CellLat)+" Long: "+String.valueOf(CellLong));

				// Automatic leaving of the point, once per quit thanks to QuittingCad. Reason 1
				// applies beyond MaxDeregDistance times LocationProviderType (200 gives 200 m on
				// GPS and 800 m on network); otherwise reason 2 applies above 2.5 m/s.
				if(carStatus == STATUS_CAD && !QuittingCad){

					Location.distanceBetween(CadLat, CadLong, CellLat, CellLong, results);
					if(results[0] > mProtocol.Config.MaxDeregDistance*LocationProviderType){
						QuittingCad = true;
				    	mProtocol.QuitCadReason = 1;
						mHandler.obtainMessage(MESSAGE_QUIT_CAD, 0, 0).sendToTarget();
					}

					else if(CellSpeed > 2.5){
						QuittingCad = true;
				    	mProtocol.QuitCadReason = 2;
						mHandler.obtainMessage(MESSAGE_QUIT_CAD, 1, 0).sendToTarget();
					}
				}

				// Pushes the location deadline one minute ahead.
				LastLocationTime = (System.currentTimeMillis() + 1000*60);
				LastLocationReceived = location;

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

	}


	public void onProviderDisabled(String provider) {
		Log.d("Provider Disabled",provider);
	}


	public void onProviderEnabled(String provider) {
		Log.d("Provider Enabled",provider);
	}


	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("Status Changed",provider+","+String.valueOf(status));
	}

	public long ConverteLatitude(Double Latitude) {

		boolean Negative = false;
		if (Latitude < 0) {
			Negative = true;

		}
		long l = (long)(Latitude*LocDiv/90);
		if(Negative)
			l *= -1;

		byte [] b = new byte [4];
		b[3] = (byte) ((l >> 24) & 0x00000000000000FFL);
		b[2] = (byte) ((l >> 16) & 0x00000000000000FFL);
		b[1] = (byte) ((l >> 8) & 0x00000000000000FFL);
		b[0] = (byte) (l & 0x00000000000000FFL);


		if(Negative)
			b[3] |= 0b10000000;
		return 0;
	}


	public long ConverteLongitude(Double Longitude) {


		byte [] b = new byte [4];
		long l = (long)(Longitude*LocDiv*2/360);
		b[3] = (byte) ((l >> 24) & 0x00000000000000FFL);
		b[2] = (byte) ((l >> 16) & 0x00000000000000FFL);
		b[1] = (byte) ((l >> 8) & 0x00000000000000FFL);
		b[0] = (byte) (l & 0x00000000000000FFL);


		return 0;
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}



	/**
	 * Picks the text size from the screen's long side in whole inches. Both operands are ints, so
	 * 1920 px at 480 dpi gives 4, which is under 7 and so gives 12. The status view gets one point
	 * more.
	 */
	public void AdjustTextFontSize(){
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  
		int height = display.getHeight();  
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float TextSize;
		float ScreenSize;
		if(height>width)
			ScreenSize =  height/metrics.densityDpi;
		else
			ScreenSize =  width/metrics.densityDpi;

		if(ScreenSize < 7)
			TextSize = 12;
		else TextSize = 20;
		mBtnOnOffLine.setTextSize(TextSize);
		mBtnCad.setTextSize(TextSize);
		mBtnBusy.setTextSize(TextSize);
		mBtnConsultar.setTextSize(TextSize);
		mBtnMessages.setTextSize(TextSize);
		mBtnNavigate.setTextSize(TextSize);
		mBtnRuns.setTextSize(TextSize);
		mBtnPoints.setTextSize(TextSize);
		mBtnInfo.setTextSize(TextSize);
		mBtnMsgReceived.setTextSize(TextSize);
		mStatusView.setTextSize(TextSize+1);
	}


	/**
	 * Shuts down timers, threads and receivers. Type 0, from onDestroy, stops there. Type 1 also
	 * broadcasts END_SERVICE, waits one second, stops DummyService, deletes saved.dat and
	 * finishes, which runs onDestroy and therefore this method again with type 0.
	 */
	public void FinalizeSpeed(int type){
		try{
			// Each unregister is wrapped because the second pass after finish finds receivers
			// already removed, and unregisterReceiver throws for those.
			unregisterReceiver(mLocBradcast);
		}
		catch(Exception e){
			Log.d("EXCEPTION","MainActivity FInalizeSpeed Loc, Unregister Receiver");
			e.printStackTrace();
		}

		if(mWaitDialog != null)
			mWaitDialog.cancel();
		if(mWaitingTimer != null)
			mWaitingTimer.cancel();
		if(MustSendTimer != null)
			MustSendTimer.cancel();
		if(ct != null)
			ct.cancel();
		if(SendPositionTimer != null)
			SendPositionTimer.cancel();
		if(SendAvlTask != null)
			SendAvlTask.cancel();
		if(PanicTimer != null)
			PanicTimer.cancel();
		PanicTimer = null;
		PanicStatus = false;
		// Drops panic messages that are already queued.
		mHandler.removeMessages(500);

		try{
			mAvlHandler.removeCallbacks(mAvlRunnable);
		}catch(Exception e){
			e.printStackTrace();
		}

		if(mRunAck != null)
			mRunAck.cancel();
		if(mRunNack != null)
			mRunNack.cancel();
		if(mMsgAck != null)
			mMsgAck.cancel();
		if(mCantAccept != null)
			mCantAccept.cancel();

		if(UpdateTrafficTask != null)
			UpdateTrafficTask.cancel();
		if(SendTask != null)
			SendTask.cancel();
		SendTask = null;
		// UDP mode: the listener is flagged, given one second by a busy wait, interrupted, and its
		// socket closed.
		if(UseTcpPolling == false){
			UdpThread.Shutdown = true;

			long lnow= System.currentTimeMillis()+ (1000);
			while(lnow > System.currentTimeMillis()){

			}
			if(UdpThread != null)
				UdpThread.interrupt();
			UdpThread = null;
			if(ServerSocket != null)
				ServerSocket.close();
			ServerSocket = null;
		}
		if(mBtThread != null){
			mBtThread.Terminate = true;

			long lnow= System.currentTimeMillis()+ (1000);
			// Waits up to one second for the Bluetooth thread to end after flagging it.
			while(mBtThread.isAlive() == true && System.currentTimeMillis() < lnow){

			}
			mBtThread.cancel();
			mBtThread = null;
		}
		// The TCP thread is only flagged to stop.
		if(TcpTask != null)
			TcpTask.Terminate = true;
		try{
			unregisterReceiver(receiver);
		}
		catch(Exception e){
			Log.d("EXCEPTION","MainActivity FInalizeSpeed 1, Unregister Receiver");
			e.printStackTrace();
		}
		try{
			unregisterReceiver(mGeneralBroadcast);
		}catch(Exception e){
			Log.d("EXCEPTION","MainActivity FInalizeSpeed 2, Unregister Receiver");
			e.printStackTrace();
		}

		try{
			unregisterReceiver(mRunDataBroadcast);
		}catch(Exception e){
			Log.d("EXCEPTION","MainActivity FInalizeSpeed 3, Unregister Receiver");
			e.printStackTrace();
		}
		try{
			unregisterReceiver(mRecScreenOnOff);
		}	
		catch(Exception e){
			Log.d("EXCEPTION","MainActivity FInalizeSpeed 4, Unregister Receiver");
			e.printStackTrace();
		}

		try{
			unregisterReceiver(mShutdownBroadcast);
		}catch(Exception e){
			Log.d("EXCEPTION","MainActivity FInalizeSpeed 5, Unregister Receiver");
			e.printStackTrace();
		}


		mProtocol = null;
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels notification id 1.
		mNM.cancel(1);

		if(type == 1){
			Intent i = new Intent(EndServiceString);
			sendBroadcast(i);
			// One-second busy wait after END_SERVICE, before stopService.
			long Millis = System.currentTimeMillis();
			while(System.currentTimeMillis() < Millis + 1000){

			}
			if(ServiceIntent == null)
				ServiceIntent = new Intent(MainActivity.this, DummyService.class);
			stopService(ServiceIntent);
			RemoveSaveFile();
			FullFinalized = true;
		}
		mBtThread = null;
		System.gc();
		if(type==1)
			finish();	
	}


	/**
	 * A new random 128-bit AES key is made on every call and written before the ciphertext, so the
	 * output is 16 key bytes followed by the encrypted text; DecodeCOnfig relies on that layout.
	 * Returns null when key generation or encryption fails.
	 */
	public byte[] EncodeConfig(String Data){
		byte[] Result = null;
		//generate a AES key
		KeyGenerator kg;
		SecretKeySpec sks = null;
		byte[] genKey = null;
		try{
			SecureRandom sr = new SecureRandom();
			// Get a KeyGenerator for  AES
			kg = KeyGenerator.getInstance("AES"); 
			kg.init(128,sr);
			//generate the key and use in in encryption or decryption 
			Key key = kg.generateKey(); 
			genKey = key.getEncoded();
			sks = new SecretKeySpec(genKey, "AES");

		}
		catch(Exception e){
			Log.d("CRIPTO","AES secret key spec error");
		}
		try{
			// Instantiate a Cipher for AES encryption
			Cipher c = Cipher.getInstance("AES");
			// Encrypt the cleartext


			c.init(Cipher.ENCRYPT_MODE, sks);
			// getBytes encodes with the platform charset, and DecodeCOnfig decodes with the same
			// default.
			byte[] encodedBytes = c.doFinal(Data.getBytes());

			// The key is stored in front of the encrypted data
			byte [] sendResult = new byte[encodedBytes.length+genKey.length];
			System.arraycopy(genKey, 0, sendResult, 0, genKey.length);
			System.arraycopy(encodedBytes, 0, sendResult, genKey.length, encodedBytes.length);

			Result = sendResult;
		}
		catch(Exception e){
			Log.d("CRIPTO","AES encryption error");
		}
		return Result;
	}


	/**
	 * Takes the first 16 bytes as the key and decrypts the rest. Input shorter than 16 bytes, or
	 * any cipher error, gives null, which both readers treat as an unusable file.
	 */
	public String DecodeCOnfig(byte[] Data){
		String Result = null;
		if(Data.length < 16)
			return Result;

		byte[] genKey = new byte [16];
		System.arraycopy(Data, 0, genKey, 0, 16);


		// reinstantiate the key
		SecretKeySpec sks = new SecretKeySpec(genKey, "AES");
		byte [] NewData = new byte [Data.length-16];

		System.arraycopy(Data, 16, NewData, 0, Data.length-16);
		try{
			// decrypt the message
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, sks);
			byte[] decodedBytes =c.doFinal(NewData);
			// Converting to string
			Result = new String(decodedBytes);

		}
		catch(Exception e){
			Log.d("CRIPTO","AES decryption error");
		}
		return Result;

	}


	/**
	 * Overwrites config.dat with the encoded text. If the folder is missing, it is created and the
	 * write retried once; nothing is written if creation fails. Any write error is swallowed.
	 */
	public void WriteConfigFile(String Data){
		File f = new File(Environment.getExternalStorageDirectory()+"/SpeedCell");

		if(f.exists()){
			File F1 = new File(f, "/config.dat");
			try(OutputStream ConfigOut = new FileOutputStream(F1)){
				byte [] out = EncodeConfig(Data);
				ConfigOut.write(out);
			}catch(Exception e){}
		}

		else{
			if(f.mkdirs())
				WriteConfigFile(Data);
		}
	}


	public void CreatNotification(){
	}


	/**
	 * Called every second. Any status not matched above is shown as a payment point with PagPoint.
	 * The text is black only on the green free background.
	 */
	public void UpdateStatusView(){
		String Status;
		if (carStatus == STATUS_FREE){
			Status = "LIVRE";
			mStatusView.setTextColor(Color.BLACK);
		}
		else if (carStatus == STATUS_OFFLINE){
			Status = "OFFLINE";
			mStatusView.setTextColor(Color.WHITE);
		}
		else if (carStatus == STATUS_BUSY){
			Status = "OCUPADO";
			mStatusView.setTextColor(Color.WHITE);
		}
		else if (carStatus == STATUS_CAD){
			Status = "CADASTRADO NO PONTO ";
			Status = Status + mProtocol.CadPoint;
			mStatusView.setTextColor(Color.WHITE);
		}
		else{
			Status = "PAGAMENTO PONTO ";
			Status = Status + mProtocol.PagPoint;
			mStatusView.setTextColor(Color.WHITE);
		}
		mStatusView.setText(Status);
	}


	/**
	 * Sends the new user, password and id as decimal strings in a CONFIG_RECEIVED broadcast.
	 */
	void UpdateSpeedConfig(long user,long pass,int id){

		Intent iConfig = new Intent("com.gui_test.CONFIG_RECEIVED");
		String User,Pass,ID;
		User = String.valueOf(user);
		Pass = String.valueOf(pass);
		ID = String.valueOf(id);
		iConfig.putExtra("USER", User);
		iConfig.putExtra("PASS", Pass);
		iConfig.putExtra("ID", ID);
		sendBroadcast(iConfig);

	}

	
	/**
	 * Reads saved.dat and decrypts it into CRLF lines. The first five are required. The sixth,
	 * LastLoggedUser, falls back to 0 when missing or bad. Statistics are read only when there are
	 * more than seven lines. A missing folder returns false and leaves the mirrors unchanged.
	 */
	private boolean ReadSaveFile() throws IOException{
		File f = new File(Environment.getExternalStorageDirectory()+"/SpeedCell");
		boolean loaded = false;
		if(f.exists()){
			File F1 = new File(f, "/saved.dat");
			if(F1.exists()){
				InputStream Config = new FileInputStream(F1);

				byte [] ConfigBuffer = new byte[1024];
				int data, BytesCount = 0;

				do{	
					data = Config.read();
					if(data != -1){
						ConfigBuffer[BytesCount++] = (byte)(data & 0x00ff);
					}

				}while(data != -1);
				Config.close();

				byte[] Data = new byte[BytesCount];
				System.arraycopy(ConfigBuffer, 0, Data, 0, BytesCount);

				String BufferConfigAux = DecodeCOnfig(Data);
				if(BufferConfigAux == null)
					return false;
				String[] SavedLines = BufferConfigAux.split("\r\n");
				SavedLogged = Integer.valueOf(SavedLines[0]);
				SavedStatus = Integer.valueOf(SavedLines[1]);
				SavedPoint = Integer.valueOf(SavedLines[2]);
				SavedRunIndex = Integer.valueOf(SavedLines[3]);
				SavedCollected = Integer.valueOf(SavedLines[4]);
				try{
				LastLoggedUser = Integer.valueOf(SavedLines[5]);
				}
				catch(Exception e){
					LastLoggedUser = 0;
				}
				

				if(SavedLines.length > 7){
					Stats.LoginTime = SavedLines[6];

					Stats.RunsAccepted = Integer.valueOf(SavedLines[7]);
		        	Stats.RunsLost = Integer.valueOf(SavedLines[8]);
		        	Stats.RunsReceived = Integer.valueOf(SavedLines[9]);
		        	Stats.RunsRefused = Integer.valueOf(SavedLines[10]);
				}
				
				loaded = true;
			}
			else{
				// A missing file resets the mirrors to defaults, with status -1.
				SavedLogged = 0;
				SavedStatus = -1;
				SavedPoint = 0;
				SavedRunIndex = 0;
				SavedCollected = 0;
				loaded = false;
			}


		}
		return loaded;
	}


    public void WriteSaveFile(String Data) {

        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        // Writes only when the folder exists; ReadConfigFile creates it at start.
        if (root.exists()) {
            // Write to saved state file
            File F1 = new File(root, "/saved.dat");
            try (OutputStream ConfigOut = new FileOutputStream(F1)) {

                byte[] out = EncodeConfig(Data);
                ConfigOut.write(out);
            } catch (Exception e) {

            }
        }

    }


    /**
     * Builds the eleven-line CRLF record that ReadSaveFile reads. SavedPoint keeps its previous
     * value when the car is neither at a point nor at a payment point. Example: logged in, free
     * and with no run, the record starts "1", "1", the prior point, "0".
     */
    public void SaveDataFile() {
        if (Logged) {
            SavedLogged = 1;
        } else {
            SavedLogged = 0;
        }
        SavedStatus = carStatus;

        // Only these two states keep a point to restore
        if (carStatus == STATUS_CAD) {
            SavedPoint = mProtocol.CadPoint;
        } else if (carStatus == STATUS_PAG) {
            SavedPoint = mProtocol.PagPoint;
        }

        if (mRunData != null) {
            SavedRunIndex = mRunData.Code;
        } else {
            SavedRunIndex = 0;
        }

        // Make the save string

        String Data = String.valueOf(SavedLogged) + "\r\n";
        Data = Data + String.valueOf(SavedStatus) + "\r\n";
        Data = Data + String.valueOf(SavedPoint) + "\r\n";
        Data = Data + String.valueOf(SavedRunIndex) + "\r\n";
        Data = Data + String.valueOf(SavedCollected) + "\r\n";
        Data = Data + String.valueOf(LastLoggedUser) + "\r\n";
        Data = Data + Stats.LoginTime + "\r\n";
        Data = Data + String.valueOf(Stats.RunsAccepted) + "\r\n";
        Data = Data + String.valueOf(Stats.RunsLost) + "\r\n";
        Data = Data + String.valueOf(Stats.RunsReceived) + "\r\n";
        Data = Data + String.valueOf(Stats.RunsRefused) + "\r\n";

        WriteSaveFile(Data);

    }


    /**
     * Deleting the file makes the next start open the login screen.
     */
    public void RemoveSaveFile() {
        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {
            // Delete saved state file
            File F1 = new File(root, "/saved.dat");
            if (F1.exists()) {
                F1.delete();
            }

        }
    }


    /**
     * Restores the run screen for a run reloaded at start. Status and both points come from
     * saved.dat, and the busy button is relabelled. The AC/AE receiver is registered afresh, after
     * any old one is removed so it is not registered twice, and RunDataActivity starts with the
     * handler set. Does nothing without a run.
     */
    public void OpenRunActivity() {

        if (mRunData == null) {
            return;
        }

        CreateNotification = false;

        carStatus = SavedStatus;
        mProtocol.CadPoint = SavedPoint;
        mProtocol.PagPoint = SavedPoint;

        BackAllButtonsToNormal();
        mBtnBusy.setText("OFFLINE");
        mBtnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));

        try {
            if (mRunDataBroadcast != null) {
                unregisterReceiver(mRunDataBroadcast);
            }
        } catch (Exception e1) {
            Log.d("EXCEPTION", "MainActivity OpenRunActivity, Unregister Receiver");
            e1.printStackTrace();
        }

        mRunDataBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getExtras().getString("CMD");
                if (result.equals("SEND_AC")) {
                    mProtocol.sendAC(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude);
                } else if (result.equals("SEND_AE")) {
                    if (mRunData.RunPayment.contains("VOUCHER") ||
                            mRunData.RunPayment.contains("WAPPA")) {
                        mProtocol.km_init = intent.getLongExtra("VoucherKmInit", 0);
                        mProtocol.km_end = intent.getLongExtra("VoucherKmEnd", 0);
                        mProtocol.voucher_nbr = intent.getLongExtra("VoucherCode", 0);
                        mProtocol.voucher_value = intent.getLongExtra("VoucherValue", 0);
                        mProtocol.voucher_obs = intent.getLongExtra("VoucherAddData", 0);
                        mProtocol.sendAE(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude, true);
                    } else {
                        mProtocol.km_init = 0;
                        mProtocol.km_end = 0;
                        mProtocol.voucher_nbr = 0;
                        mProtocol.voucher_value = 0;
                        mProtocol.voucher_obs = 0;
                        mProtocol.sendAE(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude, false);
                    }
                }
            }
        };

        Intent mRun = new Intent(this, RunDataActivity.class);
        mRun.putExtra("mRunData", mRunData);
        mRun.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Register broadcast receiver

        IntentFilter mRunFilter = new IntentFilter("com.gui_test.SEND_AC_AE");
        registerReceiver(mRunDataBroadcast, mRunFilter, BROADCAST_PERMISSION, null);
        RunDataActivity.mMainHandler = mHandler;
        startActivity(mRun);
    }


    /**
     * Shows a plain dialog with the received-run layout.
     */
    public void OpenReceivedRunView() {
        RunDialog = new Dialog(this);
        RunDialog.setContentView(R.layout.corrida_recebida);
        RunDialog.setTitle("Corrida Recebida.");
        RunDialog.show();
    }


    /**
     * Picks company settings by the package name passed in; an unknown name leaves the defaults
     * and a null EMPRESA_ID. Afterwards navtype.dat decides UseWaze, whatever the branch set.
     */
    public void ConfigEmpresas(String PackageName) {

        if (PackageName.equals("com.alterix.speed.artm1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "9";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = true;
            EmpresaName = "EMPRESA 01";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.curitiba1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "6";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 02";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.coopercamp1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 03";
            DefaultIPAddress = "203.0.113.10";
        } else if (PackageName.equals("com.alterix.speed.rtsj1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = false;
            AddressShowMode = ADDRESS_SHOW_NONE;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 04";
            DefaultIPAddress = "203.0.113.11";
        } else if (PackageName.equals("com.alterix.speed.atcap1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 05";
            DefaultIPAddress = "203.0.113.12";
        } else if (PackageName.equals("com.alterix.speed.aerotaxi1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = false;
            AddressShowMode = ADDRESS_SHOW_NONE;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 06";
            DefaultIPAddress = "";
        } else if (PackageName.equals("com.alterix.speed.capital1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "5";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 07";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.floripa1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            // The only branch that keeps the screen on and turns pendency pop-ups off.
            ScreenCanGoOff = false;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = false;
            UseWaze = false;
            EmpresaName = "EMPRESA 08";
            PopPendOnScreen = false;
            DefaultIPAddress = "dispatch2.example";
        } else if (PackageName.equals("com.alterix.speed.faixavermelha1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "4";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 09";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.pinhais1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "2";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 10";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.utc1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_STREET_NUMBER_NEIGHBOR;
            EMPRESA_ID = "11";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 11";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.compartilhado1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "8";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 12";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.sereia1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "3";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 13";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.lider1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "7";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 14";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.rtprincesa1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_STREET_NUMBER_NEIGHBOR;
            EMPRESA_ID = "12";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 15";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speedtaxi1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 16";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.cotapem1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_ALL;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 17";
            DefaultIPAddress = "203.0.113.13";
        } else if (PackageName.equals("com.alterix.speed.araucaria1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShowMode = ADDRESS_SHOW_NONE;
            EMPRESA_ID = "13";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 18";
            DefaultIPAddress = "dispatch.example";
        }

        // Check if the user wants to use waze or not
        int navig = ReadNavFile();

        if (navig == 0) {
            UseWaze = false;
        } else {
            UseWaze = true;
        }
    }


    /**
     * Returns the first byte of navtype.dat: 0 when the folder or file is missing or reading
     * fails, and -1 for an empty file.
     */
    public int ReadNavFile() {
        int data = 0;
        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {

            // Search for navigation type file
            File F1 = new File(root, "/navtype.dat");
            if (F1.exists()) {
                try {

                    InputStream Config = new FileInputStream(F1);
                    data = Config.read();
                    Config.close();

                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    data = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    data = 0;
                }

            } else {
                data = 0;
            }
        }
        return data;
    }


    /**
     * Reads at most 16 bytes of app_conf.dat as text in the platform charset. Returns null when
     * the folder or file is missing or reading fails.
     */
    public String ReadAppConf() {
        String data = null;
        int readed_data;
        byte[] ConfigBuffer = new byte[16];
        int bytesCount = 0;

        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {

            // Search for app config file
            File F1 = new File(root, "/app_conf.dat");
            if (F1.exists()) {

                try {

                    InputStream Config = new FileInputStream(F1);
                    readed_data = 0;
                    while (readed_data != -1 && bytesCount < ConfigBuffer.length) {
                        readed_data = Config.read();
                        if (readed_data != -1) {
                            ConfigBuffer[bytesCount++] = (byte) (readed_data & 0xff);
                        }
                    }
                    Config.close();
                    data = new String(ConfigBuffer, 0, bytesCount);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    data = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    data = null;
                }

            } else {
                data = null;
            }
        }
        return data;
    }


    /**
     * Drops the location manager reference and busy-waits 3 s on the calling thread. It then
     * requests GPS updates, sent straight to this activity every 15 s with no distance limit, sets
     * the deadline four minutes ahead and resets the repeat counter.
     */
    public void RebootGps() {
        if (LocMan != null) {
            try {
                LocMan = null;
                Log.d("GPS Disabled", "GPS Disabled");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Busy wait for 3 seconds before restarting the location manager
        long timeout = System.currentTimeMillis() + 3000;
        while (timeout > System.currentTimeMillis()) {

        }
        LocMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        LocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        LastLocationTime = System.currentTimeMillis() + (60000 * 4);
        LocationUpdateRetries = 0;
        Log.d("GPS Enabled", "GPS Enabled");
    }


    /**
     * Fetches each URL with a blocking GET on the background thread and joins the response lines
     * with no separators. Failures are printed, keeping whatever text was read so far.
     */
    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            String response = "";
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();

                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                    String s = "";
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            String WebText = result;

            // Check if the string is valid
            int Index = WebText.indexOf("itemprop=\"softwareVersion\">");
            // The marker is 27 characters long, so skipping 27 lands on the version text, which
            // runs up to the next '<'. A missing marker, or an empty response after a failure,
            // shows nothing.
            if (Index > 0) {
                Index = Index + 27;

                WebText = result.substring(Index);
                int EndIndex = WebText.indexOf("<");
                String Code = WebText.substring(0, EndIndex).trim();
                // Any difference from VersionName, not only an older listing, shows the outdated
                // toast.
                if (!Code.equals(VersionName)) {
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            "APP Desatualizado. ",
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
