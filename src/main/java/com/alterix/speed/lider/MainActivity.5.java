package com.alterix.speed.lider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	public static long RtId;
	public static long EmpresaId;
	public static String ServerHost;
	public static int ServerPort;
	public static boolean MustOpenRunActivity = false, IsRunning = false;	
	
	protected boolean Stopped;

	/*** BLUETOOTH ***/
	BluetoothAdapter mBtAdapter;	
	public BlueThread mBtThread;
	public SpeedProtocol mBtProtocol;
	/*** WIFI ***/
	public WifiManager wifiManager;
	
	public LthProtocol mProtocol;
	public RunDataStorage mRunData;
	public BroadcastReceiver mRunDataBroadcast;
	
	private boolean ExitButtonPressedOnce = false;	
	public int NumberOfUnreadedMsg = 0;
	public Boolean SendingLogout = false;

	public long Latitude, Longitude;
	public Timer UpdateStatusViewTask;
	public boolean Clicked = false, UseWiFi = true, CanUseBtTRBO = false, MustStopTcp = false;
	
	public boolean CreateNotification = true, IsInForground = false;	

	private Toast EndToast;	
	public int SavedCollected = 0;

	Button mBtnOnOffLine, mBtnMsgReceived, mBtnBusy, mBtnCad;
	TextView mStatusView;
	ProgressDialog mWaitDialog = null;
	StatisticsInfo Stats;
	Timer mRunAck, mRunNack;
	Timer mWaitingTimer = null;

	
	public static String EMPRESA_ID;

	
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
    			    			
    			String[] temp2 = ConfigString.split("\r\n");
    			try{
    				ServerHost = temp2[0];
    				if (ServerHost.equals("203.0.113.10")) ServerHost = "dispatch.example";
    				ServerPort = Integer.valueOf(temp2[1]);
    				RtId = Long.valueOf(temp2[2]);
    				EmpresaId = Long.valueOf(temp2[3]);
    				if (temp2.length > 4){
	    				String PkgName = new String();
	    				PkgName = temp2[4];
    					if (!PkgName.equals(this.getPackageName())){
    						config_ok = false;
    						ServerHost = "0.0.0.0";
    						return config_ok;
    					}    					
    				}else {
    					String Data2 = new String();
    					Data2 = ServerHost+"\r\n"+ServerPort+"\r\n"+RtId+"\r\n"+EmpresaId+"\r\n"+this.getPackageName()+"\r\n";
    					WriteConfigFile(Data2);
    				}
    				
    				if (EmpresaId != Long.valueOf(EMPRESA_ID)) config_ok = false;
    				else {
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
	        		// request code 0: enable Bluetooth
		    		startActivityForResult(enableBluetooth, 0);
	        	}else if (mBtThread == null){
	        		CheckBondDevices();
	        	}
        	}
    		
    		UpdateStatusViewTask = new Timer();
    		UpdateStatusViewTask.scheduleAtFixedRate(new TimerTask(){
    			@Override
    			public void run(){
    				// 251: periodic status view update
    				mHandler.obtainMessage(251, 0, 0).sendToTarget();    				
    			}    				
    		}, 1000, 1000);       		
    		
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
		nm.cancelAll();
		
		if (UseWiFi == false){
			 wifiManager.setWifiEnabled(false);
			 while (wifiManager.isWifiEnabled());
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
		if (this.isFinishing() == false && CreateNotification){
			CreatNotification();
		}
		Log.d("STOP", "OnStop");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (UpdateStatusViewTask != null)UpdateStatusViewTask.cancel();
		UpdateStatusViewTask = null;
		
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
		// request codes: 0 enable Bluetooth, 1 run offer, 4 run data activity,
		// 8 Bluetooth device list, 10 Bluetooth thread finished, 11 service finished
	    if(RequestCode == 0){              	 
	       if(ResultCode == MainActivity.RESULT_OK) CheckBondDevices();		
	       
	    }else if(RequestCode == 1){              	 
		       if(ResultCode == MainActivity.RESULT_OK){
		    	   mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_buttom));
		    	   carStatus = 2;
		    	   mRunData.RunCallStatus = 1;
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
		    	   }, 100, 15000); 		    	   
		    	   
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
					   
		           mRunData.RunStatus = 0;
		           mRunData.RunCallStatus = 1;		           
		           DatabaseHandler mDbSource = new DatabaseHandler(getApplicationContext());
		           RunDatabase mRunDatabase = new RunDatabase(mRunData);
		           mDbSource.addRun(mRunDatabase);		           
		           Log.d("DB", "Corrida Salva. Total de corridas: "+mDbSource.getRunsCount());		           
		           mRunData.Code = mDbSource.getActualRunCode();
		           mDbSource.close();		        		           		           
				   Intent mRun = new Intent(this, RunDataActivity.class);
					
        		   mRun.putExtra("mRunData", mRunData);
        		   
    			   IntentFilter mIntFilter = new IntentFilter("com.gui_test.SEND_AC_AE");
    			   registerReceiver(mRunDataBroadcast, mIntFilter);
    			   SavedCollected = 0;
    			   SaveDataFile();
    			   CreateNotification = false;
    			   startActivityForResult(mRun, 4);   
		       }else if (ResultCode == MainActivity.RESULT_CANCELED || ResultCode == MainActivity.RESULT_FIRST_USER){
		    	   carStatus = 255;
		    	   BackAllButtonsToNormal();
		    	   mStatusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
		    	   mProtocol.RunToNack = mRunData.RunNumber;
		    	   if (mRunAck != null) mRunAck.cancel();
		    	   if (mRunNack != null) mRunNack.cancel();
		    	   mRunNack = new Timer();		    	   
		    	   mRunNack.schedule(new TimerTask() {
					@Override
					public void run() {
						mProtocol.sendRunNack(mProtocol.RunToNack);						
					}    				
		    	   }, 100, 15000); 
		    	   
		    	   if (ResultCode == MainActivity.RESULT_CANCELED){
			           mRunData.RunStatus = 1;
			           Stats.RunsRefused ++;
		    	   }else {
		    		   mRunData.RunStatus = 2;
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
		    	    	   		    	   
		    }else if (RequestCode == 4){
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
		    		carStatus = 1;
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
		    }else if (RequestCode == 10){
		    	if (ResultCode == MainActivity.RESULT_CANCELED){
		    		MustStopTcp = true;
		    		FinalizeSpeed(1);
		    	}
		    }else if (RequestCode == 11){
		    	if (ResultCode == MainActivity.RESULT_CANCELED){
		    		FinalizeSpeed(1);
		    	}else if (ResultCode == MainActivity.RESULT_OK){
		    		String Data = intent.getStringExtra("ConfigData");
		    		WriteConfigFile(Data);
		    		FinalizeSpeed(1);
		    	}
	    }    
	}
	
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
        		// 250: logout; arg1 is 1 while a run is pending (status 255)
        		if (carStatus != 255)mHandler.obtainMessage(250, 0, 0, null).sendToTarget();        		
        		else mHandler.obtainMessage(250, 1, 0, null).sendToTarget();
        	}
        }else Retorno = super.onKeyDown(keyCode, event);
        
        return Retorno;
    }	
	
	public double Convlat(byte[] obj){
    	int AuxLat = (obj[3] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[2] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[1] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[0] & 0xFF);
		AuxLat = (AuxLat & 0x7FFFFFFF);
		return (AuxLat * 90.0) / -2147483648.0;
    } 
	
	public double ConvLong(byte[] obj){
		int AuxLat = (obj[7] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[6] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[5] & 0xFF);
		AuxLat = (AuxLat << 8) + (obj[4] & 0xFF);
		return -((AuxLat * 360.0) / -2147483648.0 / 2.0);
	}	

	private int carStatus;
		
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
		String[] items = new String[6];
		int i = 0, idx = 0, Length = mProtocol.Length;
		do{
			mProtocol.CarpointDefArray[idx] = ((msg[i] & 0xFF)<<8) + (msg[i+1] & 0xFF);		    		
			items[idx] = String.valueOf(mProtocol.CarpointDefArray[idx]);
			i += 2;
			Length -= 2;
			idx ++; 					
		}while (Length > 0 && i < 9);		    				
		items[idx] = "CANCELAR";
			    	
		AlertDialog.Builder mbuilder = new AlertDialog.Builder(MainActivity.this);
		mbuilder.setTitle("Selecione o ponto.");
		mbuilder.setIcon(R.drawable.alterix);
		mbuilder.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int item){
					if (item == 5){
						Clicked = false;
					}else {
						mProtocol.CadPointDef = mProtocol.CarpointDefArray[item];
		    			mWaitDialog = ProgressDialog.show(MainActivity.this, "", "Aguarde...");
						mWaitingTimer = new Timer();
						mWaitingTimer.schedule(new TimerTask(){
							int retry_attempts = 0;
							public void run() {								
								retry_attempts ++;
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
}
