/*
 * Shows the options screen for a run in progress. Confirming the cancel dialog ends the screen
 * with result code 1. The other buttons open the messages, pendencies and client chat screens. A
 * broadcast receiver registered at the end of onCreate and unregistered in onDestroy keeps the
 * pendencies button up to date. It also closes the screen on CLOSE_ALL or RUN_CANCEL_ACK, and
 * opens the client chat when a client message arrives. onResume and onStop both clear the app's
 * notifications, and onResume can also switch Wi-Fi off.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import java.util.Timer;

public class RunOptionsActivity extends Activity {
	/**
	 * Read from the "RunNumber" extra and forwarded only by the client chat button. It stays 0
	 * when the extra is absent.
	 */
	public long RunNumber;
	Button mBtnRunOptCancel,mBtnRunOptMsg,mBtnRunOptPend,mBtnRunClientChat;
	private static final int TIMEOUT_TO_SEND=15000;
	/**
	 * Request codes passed to startActivityForResult for the pendencies and client chat screens.
	 */
	private static final int PENDENCY_RESULT=8;
	private static final int CLIENT_CHAT_RESULT=20;
	BroadcastReceiver mBroad;
	 /**
	  * Both hold the last PENDENCIA broadcast. When that broadcast has a count of zero, PendData
	  * keeps its old array, but the pendencies button then sends only the zero count.
	  */
	 String[] PendData;
	 int NbrPend=0;
	    ProgressDialog mWaitDialog;
	    public boolean UseWifi;
		Timer mWaitingTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_options_activity);
		setTitle(MainActivity.Titlename);
		  // Boolean.valueOf is true only for the text "true" in any case. Any other value of the
		  // USEWIFI resource makes onResume turn Wi-Fi off.
		  UseWifi=Boolean.valueOf(getString(R.string.USEWIFI));
		if (getIntent().hasExtra("RunNumber")){
			RunNumber=getIntent().getLongExtra("RunNumber", 0);
		}
		//CANCEL
		mBtnRunOptCancel=(Button) findViewById(R.id.btnrunOptCancel);
		mBtnRunOptCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RunOptionsActivity.this);
		    	builder.setMessage("Tem certeza que deseja cancelar esta corrida?")
		    	       .setCancelable(false)
		    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, final int id) {
		    	        	   // Only the OK button reports the cancellation, returning result 1
		    	        	   // to the caller. CANCEL just closes the dialog and leaves the
		    	        	   // screen open.
		    	        	   setResult(1);
                               finish();
		    	           }
		    	       })
		    	       .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, final int id) {
		    	        	   dialog.dismiss();
		    	           }
		    	       });
		    	AlertDialog alertDialog = builder.create();
		    	alertDialog.show();
			}});
		//MESSAGES
		mBtnRunOptMsg=(Button) findViewById(R.id.btnrunOptMsgs);
		mBtnRunOptMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(RunOptionsActivity.this,MessageActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an instance already on the back stack instead
				// of stacking a second copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}});
		//PENDENCIES
		mBtnRunOptPend=(Button) findViewById(R.id.btnrunOptPend);
		mBtnRunOptPend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(RunOptionsActivity.this,Pendencias.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The item array is attached only when there are pendencies. The count is always
				// attached, so the pendencies screen gets 0 when nothing is pending.
				if(NbrPend!=0)
				i.putExtra("PendItens", PendData);
				i.putExtra("NbrPend", NbrPend);
				startActivityForResult(i,PENDENCY_RESULT);
			}});
		//CLIENTE CHAT
		mBtnRunClientChat=(Button)findViewById(R.id.btnrunClientChat);
		mBtnRunClientChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RunOptionsActivity.this, ClientChat.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	        i.putExtra("RunNumber", RunNumber); 
                startActivityForResult(i, CLIENT_CHAT_RESULT);				
			}
		});
		// This has to run after all four buttons are looked up, because it sets the text size on
		// each of them.
		AdjustTextFontSize();
		mBroad=new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
			@Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.gui_test.PENDENCIA")){  
                	NbrPend=intent.getIntExtra("NbrPend", 0);
                  // A zero count turns the button gray. Otherwise the button turns green and the
                  // item list is kept for the next tap.
                  if (NbrPend==0)
                	  mBtnRunOptPend.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
                  else
                  {
                      PendData=intent.getStringArrayExtra("PendItens");
                      mBtnRunOptPend.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                  }            	
				mBtnRunOptPend.setText("PENDENCIAS" + "\r\n"+ String.valueOf(NbrPend));
                }
                else if(intent.getAction().equals("com.gui_test.CLOSE_ALL")){  
                	finish();
                	 }
                else if(intent.getAction().equals("com.gui_test.RUN_CANCEL_ACK")){  
                 	finish();
                 	 }
                
                else if(intent.getAction().equals("com.gui_test.MSG_FROM_CLIENT")){
                	// A message from the client opens the chat with the message text. Unlike the
                	// chat button, this path does not add RunNumber.
                	Intent i = new Intent(RunOptionsActivity.this, ClientChat.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("MSG", intent.getStringExtra("MSG"));
	                startActivityForResult(i, CLIENT_CHAT_RESULT);
					
                }
            }
        };
	    IntentFilter filter=new IntentFilter("com.gui_test.PENDENCIA");
		filter.addAction("com.gui_test.CLOSE_ALL");
		filter.addAction("com.gui_test.RUN_CANCEL_ACK");
		filter.addAction("com.gui_test.MSG_FROM_CLIENT");
        registerReceiver(mBroad,filter);
	}
	   
	    public void CreatNotification(){
	    }  
	    @Override
	    public void onDestroy(){
	    	// unregisterReceiver throws if the receiver is not registered. The exception is caught
	    	// and logged so the rest of the teardown still runs.
	    	try{
    	           this.unregisterReceiver(mBroad);
    	        }
    	        catch(Exception e){
    	            Log.d("EXCEPTION","RunOptions OnDestroy, Unregister Receiver");
    	            e.printStackTrace();
    	        }
	    	if(mWaitDialog!=null)
	    		mWaitDialog.cancel();
	    	if(mWaitingTimer!=null)
	 			mWaitingTimer.cancel();
	    super.onDestroy();
	    }
	    
		public void AdjustTextFontSize()
	    {
	    	        Display display = getWindowManager().getDefaultDisplay(); 
	    	        float ScreenSize;
	    	        int width = display.getWidth();  // deprecated
	    	        int height = display.getHeight();  // deprecated
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
				 
				    // The longer side in pixels is divided by densityDpi using integer division,
				    // which truncates to whole inches. For example, 1920 px at 320 dpi gives 6, so
				    // the text size is 12; 2560 px at 320 dpi gives 8, so it is 20.
				    if (height > width){
				ScreenSize=height/dm.densityDpi;
				    }else
				ScreenSize=width/dm.densityDpi;
				     float TextSize;
				 //FONT SIZE ADJUSTING  
					if (ScreenSize<7){
					  TextSize=12;
					 }
					else 
					 TextSize=20;
	    	mBtnRunOptCancel.setTextSize(TextSize);
	    	mBtnRunOptMsg.setTextSize(TextSize);
	    	mBtnRunOptPend.setTextSize(TextSize);
	    	mBtnRunClientChat.setTextSize(TextSize);

	    }
		 @Override
		    public void onStop(){
		        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        // All of the app's notifications are removed here. CreatNotification has an empty
		        // body, so nothing is posted back.
		        nm.cancelAll (); 
		        if (!isFinishing())
		     {
		        CreatNotification();
		     }
		        super.onStop();    
		    }
		 @Override
		    public void onResume(){
		        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
		        nm.cancelAll ();
		        // When USEWIFI is not "true", Wi-Fi is switched off each time this screen comes
		        // back to the front.
		        if(UseWifi==false){
		        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);	
		        wifiManager.setWifiEnabled(false);
		        // Resume does not continue until the Wi-Fi manager reports Wi-Fi disabled, or 1 s
		        // has passed, and this loop runs on the UI thread.
		        long lnow = System.currentTimeMillis() + 1000;
		        while(wifiManager.isWifiEnabled() && System.currentTimeMillis() < lnow);}
		        super.onResume();
		    }
	
	
}
