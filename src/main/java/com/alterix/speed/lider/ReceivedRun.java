/*
 * Full-screen offer of a run that turns the screen on over the lock screen and shows the parsed
 * address with a 15-second countdown. The outcome goes to the static mHandler as 400 on accept,
 * 401 on refuse and 402 when the countdown expires. Accept and refuse share the Clicked flag,
 * broadcast CLOSE_ALL, cancel the timer and finish before posting. A broadcast receiver ends the
 * screen on RUN_ABORT, freezes it on CONNECTION_LOST and starts a fresh countdown on
 * CONNECTION_ONLINE. mHandler is static and not assigned in this class, so it must already hold a
 * handler before any button press or timeout.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class ReceivedRun extends Activity {
	
	public String RunAddress;
	public String AddressToShow;
	public boolean UseWifi;
	private PowerManager.WakeLock wl;
	/**
	 * Blocks a second accept or refuse; also set by CONNECTION_LOST so the buttons do nothing
	 * while offline, and cleared by CONNECTION_ONLINE and onStop.
	 */
	public boolean Clicked = false;
	/**
	 * Current countdown; CONNECTION_ONLINE replaces it, and the buttons cancel whichever one is
	 * current.
	 */
	CountDownTimer DownTimer;
	public boolean Counting = false;
	public BroadcastReceiver mBroad;
	
	/**
	 * Result code set when a RUN_ABORT broadcast ends the screen.
	 */
	public static final int RESULT_ABORTED = 5;
	
	public static Handler mHandler; 
	
	public TextView mRunReceivedView;
	public long Milisseconds;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corrida_recebida);
		setTitle(MainActivity.Titlename);	
        UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
            
        Window W = getWindow();
        // Passing the same flags as value and mask sets exactly these four: keep the screen on,
        // turn it on, show over the lock screen and dismiss the keyguard.
        W.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
        		 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		 | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
        		 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		 | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        		 );
        // Without the ADDRESS extra, RunAddress stays null and the countdown shows an empty
        // address.
        if(getIntent().hasExtra("ADDRESS"))
		{
			RunAddress = getIntent().getStringExtra("ADDRESS");
			AddressToShow = ParseAddress(RunAddress);
			
		}else{
			AddressToShow = "";
		}
        
        Button mBtnAccept = (Button) findViewById(R.id.btnAccept);
        mBtnAccept.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(Clicked==false)
				{
					Clicked = true;
					Counting = false;
					// The timer is cancelled before finishing so its onFinish cannot also post
					// 402; finish() returns immediately, so the 400 message is still posted.
					Intent i = new Intent("com.gui_test.CLOSE_ALL");
					sendBroadcast(i);
					DownTimer.cancel();
					finish();
					mHandler.obtainMessage(400).sendToTarget();
				}
				
			}
		});
        Button mBtnRefuse = (Button) findViewById(R.id.btnRefuse);
        mBtnRefuse.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) {
				if(Clicked==false)
				{
					Clicked = true;
					Counting = false;
					Intent i = new Intent("com.gui_test.CLOSE_ALL");
					sendBroadcast(i);
					DownTimer.cancel();
					finish();
					mHandler.obtainMessage(401).sendToTarget();
				}
				
			}
		});
        
        mRunReceivedView = (TextView) findViewById(R.id.runReceivedView);
        Counting = true;
        // 15000 ms total with a tick every 1000 ms; each tick rebuilds the text with whole seconds
        // left (14990 ms shows 14) and plays the ok sound.
        DownTimer = new CountDownTimer(15000, 1000) {
		     public void onTick(long millisUntilFinished) {
		    	 mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
				 mRunReceivedView.append("\r\n\r\n\r\nTempo restante: "+millisUntilFinished/1000);
				 PlayNotification(R.raw.ok_sound,1);
		     }
		     // Expiry is reported as its own outcome, 402, after playing the wrong sound.
		     public void onFinish() {
		    	 	Counting = false;
		    	 	PlayNotification(R.raw.wrong_soung,1);
					mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
					mRunReceivedView.append("\r\n\r\n\r\nRECUSANDO a CORRIDA... ");
		    	 	
					finish();
					mHandler.obtainMessage(402).sendToTarget();
		    	 	
		     }
		 }.start();
		 
		 
		 mBroad = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every received action first starts an activity with this screen's own intent,
				// before the action is examined.
				startActivity(getIntent());
				if(intent.getAction().equals("com.gui_test.RUN_ABORT"))
				{
					DownTimer.cancel();
					ReceivedRun.this.setResult(RESULT_ABORTED);
					finish();
				}
				else if(intent.getAction().equals("com.gui_test.CONNECTION_LOST"))
				{
					// Stops the countdown and locks the buttons without posting any outcome.
					Clicked = true;
					DownTimer.cancel();
				}
				else if(intent.getAction().equals("com.gui_test.CONNECTION_ONLINE"))
				{
					Clicked = false;
					// Restarts from the full 15 seconds rather than the time left when the
					// connection dropped.
					DownTimer = new CountDownTimer(15000, 1000) {
					     public void onTick(long millisUntilFinished) {
					    	 mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
							 mRunReceivedView.append("\r\n\r\n\r\nTempo restante: "+millisUntilFinished/1000);
							 PlayNotification(R.raw.ok_sound,1);
					     }
					     public void onFinish() {
					    	 	Counting = false;
								mRunReceivedView.setText("VOCÊ RECEBEU UMA CORRIDA NO SPEEDTAXI.\r\n\r\n"+AddressToShow+"\r\n\r\nDESEJA ACEITAR OU RECUSAR ?");
								mRunReceivedView.append("\r\n\r\n\r\nRECUSANDO a CORRIDA... ");
								PlayNotification(R.raw.wrong_soung,1);
								finish();
								mHandler.obtainMessage(402).sendToTarget();
					    	 	
					     }
					 }.start();
				}
				
			}
		};
		IntentFilter filter = new IntentFilter("com.gui_test.RUN_ABORT");
		filter.addAction("com.gui_test.CONNECTION_LOST");
		filter.addAction("com.gui_test.CONNECTION_ONLINE");
		registerReceiver(mBroad,filter);
		
		Log.d("REC_RUN","OnCreate");
		        
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    

    }
	
	@Override
	public void onStop() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Stop cancels only notification id 1, while onResume cancels all notifications.
		nm.cancel(1);
		
		if(!isFinishing()) CreatNotification();
		// Resetting here also clears a lock left by CONNECTION_LOST once the screen stops.
		Clicked = false;
		Log.d("REC_RUN","OnStop");
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		// With Wi-Fi use off, Wi-Fi is turned off on each resume and the thread spins up to 1000
		// ms until it reports disabled.
		if(UseWifi == false)
		{
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			long lnow = System.currentTimeMillis() + 1000;
			while (wifiManager.isWifiEnabled() && System.currentTimeMillis() < lnow);
		}
		Log.d("REC_RUN","OnResume");
		super.onResume();
	}
	
	@Override
	public void onPause(){
		Log.d("REC_RUN","OnPause");
		super.onPause();
	}
	@Override
	public void onDestroy(){
		try{unregisterReceiver(mBroad);}catch(Exception e){
			Log.d("EXCEPTION","ReceivedRun OnDestroy, Unregister Receiver");
			e.printStackTrace();
			}
		Log.d("REC_RUN","OnDestroy");
		super.onDestroy();
	}
	/**
	 * Each call creates a new MediaPlayer and plays the sound `times` times in total: the
	 * completion listener restarts it while replays remain and releases it after the last. With
	 * times = 1 the counter starts at 0, so the first completion releases it.
	 */
	public void PlayNotification(int sound, int times)
	{
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), sound);
		mp.setLooping(false);
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			int TimesToPlay = times-1;
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(TimesToPlay==0)
				{
					mp.release();
				}else{
					mp.start();
					TimesToPlay--;
				}
			}
		});
		
		
	}
	@SuppressWarnings("deprecation")
	public void CreatNotification()
	{
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 	    // The back key is swallowed with a toast; every other key gets the default handling.
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	    	Toast.makeText(getApplicationContext(), "Não é permitido voltar nesta tela.\r\nSomente após a corrida ser finalizada.", Toast.LENGTH_SHORT).show();
 	        return false;
 	    }

 	    return super.onKeyDown(keyCode, event);
 	}
	
	/**
	 * Example in STREET_NUMBER_NEIGHBOR mode: "WEB - Rua A, 123 - Centro, Cidade" loses its first
	 * 6 characters, then gives street "Rua A,", number " 123" and neighbourhood "Centro",
	 * returning "Rua A, 123 - Centro". In ADDRESS_SHOW_ALL mode it returns "Rua A, Centro".
	 */
	public String ParseAddress(String Address)
	{
		String AuxAddress;
		String AuxStreet="";
		String AuxNumber="";
		String Auxneighbor="";
		/* Extrai o posto do endereço*/
		AuxAddress = Address;
		
		if(AuxAddress.contains("WEB - ")){
			AuxAddress = AuxAddress.substring(6);
		}else if(AuxAddress.contains(" - ")){
			// A leading label is dropped only when " - " starts before index 6; for "P12 - Rua A,
			// 5 - Centro" it starts at 3, leaving "Rua A, 5 - Centro".
			if(AuxAddress.indexOf(" - ")<6) AuxAddress = AuxAddress.substring(AuxAddress.indexOf(" - ")+3);
		}
		
		// Without a comma, indexOf gives -1 and the street becomes substring(0, 0), the empty
		// string.
		try{
			AuxStreet = AuxAddress.substring(0,AuxAddress.indexOf(",")+1);
		}catch(IndexOutOfBoundsException e){
			
		}
		try{
			// Without " - " the end index is -1, the substring throws and the number stays empty.
			AuxNumber = AuxAddress.substring(AuxAddress.indexOf(",")+1,AuxAddress.indexOf(" - "));
		}catch(IndexOutOfBoundsException e){
			
		}
		try{
			if(AuxAddress.contains(" - ")) Auxneighbor = AuxAddress.substring(AuxAddress.indexOf(" - ")+3);
			// The neighbourhood is cut at its first comma only when that comma is not its first
			// character.
			if(Auxneighbor.indexOf(",")>0) Auxneighbor = Auxneighbor.substring(0,Auxneighbor.indexOf(","));
		}catch(IndexOutOfBoundsException e){
		}
		
		if(MainActivity.AddressShowMode == MainActivity.ADDRESS_SHOW_ALL)
		{
			AuxAddress = AuxStreet +" "+ Auxneighbor;
		}else if(MainActivity.AddressShowMode == MainActivity.ADDRESS_SHOW_STREET)
		{
			AuxAddress = AuxStreet;
		}else if (MainActivity.AddressShowMode == MainActivity.ADDRESS_SHOW_NEIGHBOR)
		{
			AuxAddress = Auxneighbor;
		}else if(MainActivity.AddressShowMode == MainActivity.ADDRESS_SHOW_NONE)
		{
			AuxAddress = "";
		}else if(MainActivity.AddressShowMode == MainActivity.ADDRESS_SHOW_STREET_NUMBER_NEIGHBOR)
		{
			AuxAddress = AuxStreet + AuxNumber+" - "+Auxneighbor;
		}else{
			AuxAddress = "";
		}
		return AuxAddress;	
	}
}
