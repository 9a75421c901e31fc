package com.alterix.speed.lider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	public static Timer PanicTimer;
	public static int VersionCode;
	public static String VersionName;
	public static boolean MustOpenRunActivity = false;
	public static boolean PopPendOnScreen = false;
	public static boolean BeepPendWhenOffline = true ;
	public static BroadcastReceiver mLocBradcast;
	public static String ServerHost;
	public static int ServerPort;
	public static String DefaultIPAddress;
	public static String EMPRESA_ID;
	public static String EmpresaName;
	public static long RtId;
	public static String Titlename;
	public static long LastLocationTime = 0;
	public static int PanicClick = 0;
	public static boolean PanicStatus = false;
	public static int NetworkConnState;
	public static Location LastLocationReceived;
	public static boolean UseWaze = false;
	public static int LastLoggedUser;
	public String EndServiceString;
	public String KeepAliveString;
	public Timer MustSendTimer;
	public int SavedLogged;
	public int SavedPoint;
	public int SavedCollected;
	public int SavedRunIndex;
	public int SavedStatus;
	int AppUID;
	public long ByteTx;
	public long BytesRx;
	public long BytesTotal;
	public byte[] Velocidade;
	DatagramSocket ServerSocket;
	Timer mRunNack;
	Timer mMsgAck;
	public int MustSendMask = 0;

	boolean RequestingCad = false;
	public double CadLat = 0;
	public double CadLong = 0;

	public Boolean SendingLogout = false;
	public boolean ScreenOn = true;
	public boolean Clicked = false;
	public boolean isGpsEnabled = false;
	public boolean isNetworkEnabled = false;
	public WifiManager wifiManager;
	public boolean WifiEnabled;
	public boolean UseWiFi = true;
	public boolean CanUseBtTRBO = false;
	public boolean UseTcpPolling = true;
	public boolean Logged = false;
	public boolean RegisterCadGeo = false;
	public boolean ScreenCanGoOff = true;

	public Timer SendTask;
	public Timer SendAvlTask;
	public Handler mAvlHandler;
	//--------------------------------------------------------------------
	public long OldPosTime = 0;
	public double OldLat = 0;
	public double OldLong = 0;
	//--------------------------------------------------------------------
	public int LocationProviderType;
	public UDPListen UdpThread;
	public Intent ServiceIntent;
	public LthProtocol mProtocol;
	Timer mCantAccept;
	NetworkStateReceiver receiver;
	private Toast EndToast;
	public RunDataStorage mRunData;
	public String UniqueDeviceID;
	public double CellLat;
	public double CellLong;
	public long Latitude;
	public long Longitude;
	public BroadcastReceiver mGeneralBroadcast;
	public BroadcastReceiver mRecScreenOnOff;
	public BroadcastReceiver mShutdownBroadcast;
	Location Loc;
	LocationManager LocMan,LocMan2;
	StatisticsInfo Stats;

	Button mBtnOnOffLine, mBtnCad, mBtnBusy, mBtnConsultar, mBtnMessages,
	mBtnNavigate, mBtnRuns, mBtnPoints, mBtnInfo, mBtnMsgReceived ;
	BluetoothAdapter mBtAdapter;
	TextView mStatusView;
	private int carStatus ;
	ProgressDialog mWaitDialog;
	Timer mWaitingTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		//------------------------------------------------------------------
		Intent FirstCloseAll = new Intent("com.gui_test.END_ALL");
		sendBroadcast(FirstCloseAll);
		//------------------------------------------------------------------
		this.getApplicationInfo();
		//------------------------------------------------------------------
		KeepAliveString = this.getPackageName() + ".SERVICE_KEEPALIVE";
		EndServiceString = this.getPackageName() + ".END_SERVICE";
		//------------------------------------------------------------------
		this.AppUID = this.getApplicationInfo().uid;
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
			VersionName = "0.0.0";
			VersionCode = 0 ;
		}

		Clicked = false;
		Stats = new StatisticsInfo();

		ConfigEmpresas(this.getPackageName()+ "1");
		Titlename = "SpeedTAXI" + " v" + VersionName  + " - " + EmpresaName ;
		setTitle(Titlename);
		new DownloadWebPageTask().execute("https://play.google.com/store/apps/details?id=" + this.getPackageName());

		Window W =  getWindow();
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
								int msg = 0;
								if (carStatus == 1)
									msg = 1;
								mHandler.obtainMessage( 6, msg, 0).sendToTarget();
								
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

						if (carStatus != 0)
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
										if (carStatus == 0)
										{
											int msg = 1;
											mHandler.obtainMessage(6, msg, 0).sendToTarget();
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
														int msg = 2;
														mHandler.obtainMessage(6, msg, 0).sendToTarget();									
													}
													else
													{
														mWaitDialog.cancel();
														mWaitingTimer.cancel();
														mHandler.obtainMessage( 5, 0, 0, null).sendToTarget();
														Clicked = false;
													}
												}} , 50, 15000);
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
									if (carStatus == 0)
									{
										int msg = 1;
										mHandler.obtainMessage(6, msg, 0).sendToTarget();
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
													int msg = 2;
													mHandler.obtainMessage(6, msg, 0).sendToTarget();									
												}
												else
												{
													mWaitDialog.cancel();
													mWaitingTimer.cancel();
													mHandler.obtainMessage( 5, 0, 0, null).sendToTarget();
													Clicked = false;
												}
											}} , 50, 15000);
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
								int msg = 3;
								if (carStatus == 2) msg = 1;
								mHandler.obtainMessage(6, msg, 0).sendToTarget();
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
				if (NetworkConnState == 0)
				{
					Toast.makeText(getApplicationContext(), "Sem conexão. Tente Mais tarde.", Toast.LENGTH_SHORT).show();
					Clicked = false;
				}
				else
				{
					Intent i = new Intent(MainActivity.this, Pendencias.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
					startActivityForResult(i, 8);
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
				startActivityForResult(i, 6);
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
				Intent i = new Intent(MainActivity.this, ChoosePointActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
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
		carStatus = 255 ;
		//------------------------------------------------------------------
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) 
		{
			CanUseBtTRBO = false;
		}
		//------------------------------------------------------------------
		Velocidade = new byte[2];
		//------------------------------------------------------------------
		mRunNack = new Timer();
		mMsgAck = new Timer();

		mCantAccept = new Timer();
		//------------------------------------------------------------------
		mRecScreenOnOff =new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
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
				if (intent.getAction().equals("com.gui_test.SEND_MSG"))
				{
					mProtocol.CodeMsgToSend = intent.getExtras().getLong("Code");
					mProtocol.MsgUncoded	= intent.getExtras().getString("Message");
					mProtocol.AddDataMsgToSend = intent.getExtras().getLong("AddData");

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

					LastLoggedUser = User;

					String AppData = new String();
					AppData = VersionName + "|" +  EmpresaName + "|" + UniqueDeviceID +"\r\n";

					mProtocol.sendLogin(User, Pass, mProtocol.Latitude, mProtocol.Longitude, AppData);
				}
				else if (intent.getAction().equals("com.gui_test.SEND_CAR_POINT")) 
				{
					int ChoosedPoint = intent.getIntExtra("Point", 0);
					mProtocol.sendCarPoint(ChoosedPoint, mProtocol.Latitude, mProtocol.Longitude); 

				}
				else if (intent.getAction().equals("com.gui_test.SEND_RUN_CANCEL")) 
				{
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
		registerReceiver(mGeneralBroadcast, mGeneral);
		//------------------------------------------------------------------
		mShutdownBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				try 
				{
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
		mShutdown.addAction("android.intent.action.QUICKBOOT_POWEROFF");
		registerReceiver(mShutdownBroadcast, mShutdown);


		//------------------------------------------------------------------
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiEnabled = wifiManager.isWifiEnabled();
		//----------------------------------------------------------------------	

		try
		{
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
				ServerSocket = new DatagramSocket(ServerPort);
			} catch (SocketException e1) 
			{
				e1.printStackTrace();
			}
		}

		//------------------------------------------------------------------
		mProtocol = new LthProtocol(getApplicationContext(), mHandler, RtId);
		mProtocol.DestinationAddress = ServerHost;
		mProtocol.DestinationPort = ServerPort;



		if (UseTcpPolling)
		{
			SendTask = new Timer();
			TcpHandler.obtainMessage( 1 ).sendToTarget();
		}
		else
		{
			try 
			{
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
		LocMan2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		isGpsEnabled = LocMan.isProviderEnabled("gps");
		isNetworkEnabled = LocMan2.isProviderEnabled("network");

		LastLocationTime = System.currentTimeMillis() + 60000;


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
						if (isNetworkEnabled)
							LocationProviderType = 4 ; // NETWORK	
					}				

					if (Loc == null)
						if (isNetworkEnabled)
						{
							Loc = LocMan2.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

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

						Latitude = (long) (2.3860929E07 * Aux) ;
						aux = Latitude ;

						Latitude = (byte) aux ;

						Latitude <<= 8;
						Latitude += (long) ((byte) (aux >> 8)) ;
						Latitude <<= 8;
						Latitude += (long) ((byte) (aux >> 16)) ;
						Latitude <<= 8;
						Latitude += (long) ((byte) (aux >> 24)) ;

						if (Os)
							Latitude |= 0x80 ;
						mProtocol.Latitude = Latitude;

						int Lo;
						//------------------------------------
						double AuxLat =  CellLong ;

						Lo = (int) (1.1930464E07 * AuxLat )  ; 

						Longitude = (byte) Lo;

						Longitude <<= 8;
						Longitude += (long) ((byte) (Lo >> 8) & 0xFF) ;
						Longitude <<= 8;
						Longitude += (long) ((byte) (Lo >> 16) & 0xFF) ;
						Longitude <<= 8;
						Longitude += (long) ((byte) (Lo >> 24) & 0xFF) ;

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
		IntentFilter mLocationFilter = new IntentFilter((this.getPackageName() + ".LocationHasChanged"));
		mLocationFilter.addAction(this.getPackageName() + ".ProviderDisabled");
		mLocationFilter.addAction(this.getPackageName() + ".ProviderEnabled");
		mLocationFilter.addAction(this.getPackageName() + ".StatusChanged");
		registerReceiver(mLocBradcast, mLocationFilter);




		SendAvlTask = new Timer();
		SendAvlTask.scheduleAtFixedRate( new TimerTask()
		{
			public void run()
			{
				try
				{
					if (Logged  && !SendingLogout)
					{
						Log.d("GPS","GPS SENT");
						mHandler.obtainMessage( 6, 100, 0).sendToTarget();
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

		Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
		MustSendTimer = new Timer();
		MustSendTimer.schedule(new TimerTask() 
		{
			public void run()
			{
				if ((MustSendMask & 0x01) == 1)
				{
					mProtocol.sendRepStatus(mProtocol.Latitude, mProtocol.Longitude);
				}
			}
		}, 50, 15000); 


		if (!UseWiFi)
		{
			wifiManager.setWifiEnabled(false);
			while (wifiManager.isWifiEnabled()) ;
		}

		try 
		{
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

					if (carStatus == 1 ) 
					{
						BackAllButtonsToNormal();
						mBtnOnOffLine.setText("OFFLINE");
						mBtnOnOffLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
					}
					else if (carStatus == 255 ) 
					{
						BackAllButtonsToNormal();
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
					}
					else if (carStatus == 2 ) 
					{
						BackAllButtonsToNormal();
						mBtnBusy.setText("OFFLINE");
						mBtnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_buttom));
					}
					else if (carStatus == 0 ) 
					{

						mProtocol.CadPoint = SavedPoint;

						BackAllButtonsToNormal();
						mBtnCad.setText("OFFLINE");
						mBtnCad.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
						mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_button));

						RegisterCadGeo = true;
					}
					else if (carStatus == 3 ) 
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
				startActivityForResult(Login, 10);	
			}
		} 
		catch (Exception e) 
		{
		}



		//APPCONFIG
		String AppConf = "";
		AppConf = ReadAppConf();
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
	//--------------------------------------------------------------
	private final Thread.UncaughtExceptionHandler mExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            Log.d("PAU!!!", "deu pau aqui: " +  thread.toString() + " " + ex.getCause() + " "+ ex.getMessage());
            ex.printStackTrace();
        }
    };
	
	
}
