package com.alterix.speed.lider;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.net.DatagramSocket;
import java.util.Timer;

public class MainActivity extends Activity
{
	public static final int MESSAGE_READ = 1;
	public static final int MESSAGE_WRITE = 2;
	public static final int MESSAGE_RESULT = 3;
	public static final int MESSAGE_PARSER_OK = 4;
	public static final int MESSAGE_CONN_OK = 3;
	public static final int MESSAGE_NO_RESPONSE = 5;
	public static final int MESSAGE_SEND = 6;
	public static final int MESSAGE_QUIT_CAD = 7;
	public static final int MESSAGE_DECAD = 8;
	public static final int UNREADED_MESSAGES = 9;
	public static final int LOGIN_RESULT = 10;
	public static final int MESSAGE_ERROR = 50;
	public static final int SEND_LOGIN = 11;
	public static final int CONFIG 			= 	11;
	public static final int MESSAGE_WRONG_APP_VERSION = 12;
	
	
	public static final int MESSAGE_UPDATE_STATUS_VIEW = 251;
	public static final int END_APP = 250;
	
	public static final int PORT = 50004;
	public static final int TIMEOUT_TO_SEND = 15000;
	
	public static final int RESULT_ABORTED = 5;
	public static final int RECEIVED_RUN_RESULT = 1;
	public static final int NAVIGATE_NO_RUN_RESULT = 2;
	public static final int RUN_DATA_RESULT = 4;
	public static final int RUN_FINISHED = 5;
	public static final int SAVED_RUNS_RESULT = 6;
	public static final int PENDENCY_RESULT = 8;
	
	public static final int ENABLE_BLUETOOTH = 0;
	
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
	
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final long MIN_TIME_BW_UPDATES = 15000;
	
	ProgressDialog mWaitDialog;
	private Toast EndToast;
	private boolean ExitButtonPressedOnce = false;
	int AppUID;
	/**
	 * Static fields like this are shared by every MainActivity instance in the process and keep
	 * their values when a new instance is created.
	 */
	public static long RtId;
	public static int LastLoggedUser;
	public String UniqueDeviceID;
	public static String ServerHost;
	public static int ServerPort;
	public static String VersionName;
	public static int VersionCode;
	public static String Titlename;
	/**
	 * Bit flag for MustSendMask. Any new flag needs a bit of its own so flags can be combined with
	 * OR and tested with AND.
	 */
	public final static int MUST_SEND_STATUS			=	0x00000001;

	/**
	 * Zero means no flag is set.
	 */
	public int MustSendMask					=	0;
	public Timer MustSendTimer;

	public static long EmpresaId;
	public static String EmpresaName;
	public static String EMPRESA_ID;
	public static int AddressShoMode;
	
	boolean RequestingCad = false;
	boolean ReconnectTimerRunning = false;
	public boolean QuittingCad = false;
	public double CadLat = 0;
	public double CadLong = 0;
	
	public int NumberOfUnreadedMsg = 0;
	/**
	 * Boxed Boolean. It starts as false, but if null is ever assigned, unboxing it in a condition
	 * throws NullPointerException.
	 */
	public Boolean SendingLogout = false;
	public int SavedPoint;
	public int SavedRunIndex;
	public int SavedLogged;
	public int SavedCollected;
	public int SavedStatus;
	public int SavedTime;
	
	boolean DummyIsBound = false;
	public boolean IsInForground = false;
	DummyService myService;
	
	public static int NetworkConnState;
	public static int OldConnState;
	NetworkStateReceiver receiver;
	
	public static boolean UseWaze;
	public static String DefaultIPAddress;
	
	public static Location LastLocationReceived;
	public static long LastLocationTime = 0;
	public static int LocationUpdateRetries = 0;
	/**
	 * Static, so a receiver held here outlives the activity instance that registered it.
	 */
	public static BroadcastReceiver mLocBradcast;
	
	public static boolean MustOpenRunActivity = false;
	public static boolean IsRunning = false;
	public static boolean BeepPendWhenOffline = true;
	public static boolean PopPendOnScreen = false;
	
	public static Timer PanicTimer;
	public static int PanicClick = 0;
	public static boolean PanicStatus = false;
	
	public long ByteTx;
	public long BytesRx;
	public long BytesTotal;
	StatisticsInfo Stats;
	public Timer UpdateTrafficTask;
	
	public double CellError;
	public double CellLat;
	public double CellLong;
	public double CellSpeed;
	
	public double DoubleLastLat;
	public double DoubleLastLong;
	public double DoubleLat;
	public double DoubleLong;
	public long Latitude;
	public long Longitude;
	public int Speed;
	public byte[] Velocidade;
	
	Location Loc;
	LocationManager LocMan;
	LocationManager LocMan2;
	LocationManager mLocMan;
	Location mLocation;
	public int LocationProviderType;
	public int LocTime = 0;
	public boolean isGpsEnabled = false;
	public boolean isNetworkEnabled = false;
	
	public String EndServiceString;
	public String KeepAliveString;
	
	public Dialog RunDialog;
	public Timer SendAvlTask;
	public Timer SendPositionTimer;
	public Timer SendTask;
	public Timer UpdateStatusViewTask;
	Timer mCantAccept;
	Timer mMsgAck;
	Timer mRunAck;
	Timer mRunNack;
	Timer mWaitingTimer;
	public CountDownTimer ct;
	
	DatagramSocket ServerSocket;
	public Intent ServiceIntent;
	protected boolean Stopped;
	public TcpThread TcpTask;
	public UDPListen UdpThread;
	public LthProtocol mProtocol;
	public RunDataStorage mRunData;
	public Handler mAvlHandler;
	
	public WifiManager wifiManager;
	public boolean WifiEnabled;
	public boolean UseWiFi = true;
	
	BluetoothAdapter mBtAdapter;
	BluetoothDevice mDevice;
	public SpeedProtocol mBtProtocol;
	public BlueThread mBtThread;
	public boolean CanUseBtTRBO = false;
	
	public boolean UseTcpPolling = true;
	public boolean MustStopTcp = false;
	public boolean CreateNotification = true;
	
	private int carStatus;
	/**
	 * 1 leaves values unscaled.
	 */
	public int ScaleFactor = 1;
	public boolean ScreenOn = true;
	public boolean Clicked = false;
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
	 * Binding callbacks for DummyService. They keep myService and DummyIsBound in step.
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
			 // The service is stored before DummyIsBound becomes true, so code that checks the
			 // flag first always finds myService set.
			 myService = binder.getService();
			 DummyIsBound = true;
		}
	
		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag is cleared; myService still holds the old reference, so test
			// DummyIsBound before using it.
			DummyIsBound = false;
		}
	};
	
	public boolean Logged = false;
	public boolean RegisterCadGeo = false;
	
	public boolean FullFinalized = false;
	public boolean ScreenCanGoOff = true;
	
	public boolean NEW_STATUS_REPORT_PROTOCOL = true;
	
	public boolean ShowAddressWhenReceive = true;
	
	public long OldPosTime		= 0;
	public double OldLat		= 0;
	public double OldLong		= 0;
	
	/**
	 * Only logs the failure. The thread that threw still ends, since this runs after the exception
	 * has left its code. A null cause prints as "null".
	 */
	private final Thread.UncaughtExceptionHandler mExceptionHandler =
		    new Thread.UncaughtExceptionHandler() {              
		    @Override
		        public void uncaughtException(Thread thread, Throwable ex) {
		    			Log.d( "PAU!!!","deu pau aqui: " + thread.toString() + " " + ex.getCause() + " " + ex.getMessage() );
		    			ex.printStackTrace();

		    }};
}
