package com.alterix.speed.lider;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Timer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends Activity{
	

	
	NetworkStateReceiver receiver;

	//Cellbus Data
	private int carStatus;
	public int SavedLogged, SavedStatus, SavedPoint,SavedRunIndex, SavedCollected;
	public static int LastLoggedUser = 0;
	public String EndServiceString;
	StatisticsInfo Stats;
	public static BroadcastReceiver mLocBradcast;
	public boolean QuittingCad = false;
	public double CadLat = 0,CadLong = 0;
	public boolean UseTcpPolling = true; 


	//Sockets
	public int LocationProviderType;
	public UDPListen UdpThread;
	public BlueThread mBtThread;

	//TimerTasks
	public Timer MustSendTimer,SendTask,UpdateTrafficTask,SendAvlTask,SendPositionTimer;
	public boolean RegisterCadGeo = false, FullFinalized = false;
	public CountDownTimer ct;
	public Handler mAvlHandler;

	//Views
	Button mBtnOnOffLine,mBtnCad, mBtnBusy,mBtnConsultar, mBtnMessages, mBtnMsgReceived, mBtnNavigate,mBtnRuns, mBtnPoints, mBtnInfo;;
	TextView mStatusView;

	DatagramSocket ServerSocket;

	ProgressDialog mWaitDialog;

	//Info sharing
	public static Location LastLocationReceived;
	public LthProtocol mProtocol;
	public Intent ServiceIntent;

	//Network tests
	public static long LastLocationTime = 0;
	public static int LocationUpdateRetries = 0;

	Timer mWaitingTimer, mRunAck, mRunNack,  mMsgAck, mCantAccept;

	public TcpThread TcpTask; 

	public BroadcastReceiver mGeneralBroadcast, mRunDataBroadcast,mRecScreenOnOff,mShutdownBroadcast;

	public void PlayNotification(int sound,int times){
		MediaPlayer mp;
		mp = MediaPlayer.create(getBaseContext(), sound); 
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

	public double CellLat, CellLong, CellSpeed, CellError;
	public long OldPosTime = 0;
	public double OldLat = 0, OldLong = 0;

	public void onLocationChanged(Location location) {
		float [] results = new float [3];

		if (location != null) {

			try{

				if(LocationUpdateRetries < 10){
					if(location.getLatitude() == LastLocationReceived.getLatitude() && location.getLongitude() == LastLocationReceived.getLongitude()){
						LocationUpdateRetries ++;
					}

				}
				else LocationUpdateRetries = 0;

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
				Location.distanceBetween(OldLat, OldLong, CellLat, CellLong, results);
				if(results[0] > 10){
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
				long aux = Latitude;
				Latitude = (byte) aux;
				Latitude <<= 8;
				Latitude += (byte)(aux >> 8);
				Latitude <<= 8;
				Latitude += (byte)(aux >> 16);
				Latitude <<= 8;
				Latitude += (byte)(aux >> 24);
				if (CellLat < 0) {
					Latitude |= 0b10000000;

				}
				mProtocol.Latitude = Latitude;
				

				AuxLat = CellLong;
				// Fixed-point longitude, byte order reversed
				int Lo = (int) (AuxLat*1.1930464E07);
				Longitude = (byte) Lo;
				Longitude <<= 8;
				Longitude += (((byte)(Lo >> 8)) & 0xff);
				Longitude <<= 8;
				Longitude += (((byte)(Lo >> 16)) & 0xff);
				Longitude <<= 8;
				Longitude += (((byte)(Lo >> 24)) & 0xff);
				mProtocol.Longitude =  Longitude ;

				Log.d("Location Changed", "Provider: "+location.getProvider().toString()+" Lat: "+String.valueOf(CellLat)+" Long: "+String.valueOf(CellLong));

				if(carStatus == 0 && !QuittingCad){

					Location.distanceBetween(CadLat, CadLong, CellLat, CellLong, results);
					if(results[0] > mProtocol.Config.MaxDeregDistance*LocationProviderType){
						QuittingCad = true;
				    	mProtocol.QuitCadReason = 1;
						mHandler.obtainMessage(7, 0, 0).sendToTarget();
					}

					else if(CellSpeed > 2.5){
						QuittingCad = true;
				    	mProtocol.QuitCadReason = 2;
						mHandler.obtainMessage(7, 1, 0).sendToTarget();
					}
				}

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

	public long Latitude,Longitude;
	public long ConverteLatitude(Double Latitude) {

		Boolean Negative = false;
		if (Latitude < 0) {
			Negative = true;

		}
		long l = (long)(Latitude*2147483648D/90);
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
		long l = (long)(Longitude*2147483648D*2/360);
		b[3] = (byte) ((l >> 24) & 0x00000000000000FFL);
		b[2] = (byte) ((l >> 16) & 0x00000000000000FFL);
		b[1] = (byte) ((l >> 8) & 0x00000000000000FFL);
		b[0] = (byte) (l & 0x00000000000000FFL);


		return 0;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {

		}
		else if (newConfig.orientation == newConfig.ORIENTATION_PORTRAIT) {

		}
	}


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

	public void FinalizeSpeed(int type){
		try{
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
			while(mBtThread.isAlive() == true && System.currentTimeMillis() < lnow){

			}
			mBtThread.cancel();
			mBtThread = null;
		}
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
		mNM.cancel(1);

		if(type == 1){
			Intent i = new Intent(EndServiceString);
			sendBroadcast(i);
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

	public String DecodeCOnfig(byte[] Data){
		String Result = null;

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

	public void WriteConfigFile(String Data){
		File f = new File(Environment.getExternalStorageDirectory()+"/SpeedCell");

		if(f.exists()){
			File F1 = new File(f, "/config.dat");
			OutputStream ConfigOut;
			try{
				ConfigOut = new FileOutputStream(F1);
				String ConfigOutBuffer = new String(Data);

				byte [] out = EncodeConfig(ConfigOutBuffer);
				ConfigOut.write(out);
				ConfigOut.close();
			}catch(Exception e){}
		}

		else{
			if(f.mkdirs())
				WriteConfigFile(Data);
		}
	}

	public void CreatNotification(){
	}

	public void UpdateStatusView(){
		String Status;
		if (carStatus == 1){
			Status = "LIVRE";
			mStatusView.setTextColor(-16777216);
		}
		else if (carStatus == 255){
			Status = "OFFLINE";
			mStatusView.setTextColor(-1);
		}
		else if (carStatus == 2){
			Status = "OCUPADO";
			mStatusView.setTextColor(-1);
		}
		else if (carStatus == 0){
			Status = "CADASTRADO NO PONTO ";
			Status = Status + mProtocol.CadPoint;
			mStatusView.setTextColor(-1);
		}
		else{
			Status = "PAGAMENTO PONTO ";
			Status = Status + mProtocol.PagPoint;
			mStatusView.setTextColor(-1);
		}
		mStatusView.setText(Status);
	}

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
	
	private boolean ReadSaveFile() throws IOException{
		File f = new File(Environment.getExternalStorageDirectory()+"/SpeedCell");
		boolean loaded = false;
		if(f.exists()){
			File F1 = new File(f, "/saved.dat");
			if(F1.exists()){
				InputStream Config;
				Config = new FileInputStream(F1);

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
				String[] temp2;
				String delimiter = "\r\n";
				temp2 = BufferConfigAux.split(delimiter);
				SavedLogged = Integer.valueOf(temp2[0]);
				SavedStatus = Integer.valueOf(temp2[1]);
				SavedPoint = Integer.valueOf(temp2[2]);
				SavedRunIndex = Integer.valueOf(temp2[3]);
				SavedCollected = Integer.valueOf(temp2[4]);
				try{
				LastLoggedUser = Integer.valueOf(temp2[5]);
				}
				catch(Exception e){
					LastLoggedUser = 0;
				}
				

				if(temp2.length > 7){
					Stats.LoginTime = temp2[6];

					Stats.RunsAccepted = Integer.valueOf(temp2[7]);
		        	Stats.RunsLost = Integer.valueOf(temp2[8]);
		        	Stats.RunsReceived = Integer.valueOf(temp2[9]);
		        	Stats.RunsRefused = Integer.valueOf(temp2[10]);
				}
				
				loaded = true;
			}
			else{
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
}
