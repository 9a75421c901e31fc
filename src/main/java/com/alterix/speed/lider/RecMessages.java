/*
 * Lists stored messages filtered by read state, chosen by the "UNREADED" intent extra, and lets
 * the user open one in a dialog and answer it. updateUnreaded reloads the cursor and rebuilds the
 * list adapter. It runs at creation, after each opened message is marked read, and on every
 * NEW_MSG broadcast. Both answer buttons share the Clicked flag, the wait dialog and the retry
 * timer: a click broadcasts SEND_MSG with the message id every 15 seconds until a SEND_MSG_ACK
 * broadcast cancels it or the retries run out. The cursor stays open between calls so
 * onListItemClick can read the clicked row.
 */
package com.alterix.speed.lider;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RecMessages extends ListActivity {
	
	DatabaseHandler mDb;
	MessageDatabase mMsg;
	ListView mMsgList;
	String[] mItens;
	/**
	 * Cursor behind the list rows; row i of the list was built from cursor row i. It is closed and
	 * replaced by updateUnreaded and closed in onDestroy.
	 */
	Cursor mDbCursor;
	int NbrPend = 0;
	public boolean UseWifi;
	/**
	 * True lists rows in state "UNREADED", otherwise "READED"; read from the intent extra with
	 * false as default.
	 */
	public Boolean unreaded;
	/**
	 * Period in milliseconds between SEND_MSG retries.
	 */
	public static final int TIMEOUT_TO_SEND = 15000;
	public ProgressDialog mWaitDialog;
	public Timer mWaitingTimer;
	/**
	 * Guards both answer buttons so only one send sequence runs at a time; cleared on
	 * acknowledgement or when retries are exhausted.
	 */
	public boolean Clicked = false;
	/**
	 * Sent as "AddData" in every SEND_MSG broadcast; parsed from column 1 of the clicked row.
	 */
	public long MsgId = 0;
	public Dialog dialog;
	BroadcastReceiver mBroad;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.received_messages);
		setTitle(MainActivity.Titlename);
		// Boolean.valueOf yields true only for the text "true", ignoring case; anything else
		// disables Wi-Fi use in onResume.
		UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
		unreaded = getIntent().getBooleanExtra("UNREADED",false);
		mDb = new DatabaseHandler(getApplicationContext());
		mMsg = new MessageDatabase();
		mMsgList = (ListView) findViewById(android.R.id.list);
		updateUnreaded();
		
		// Registered here and unregistered only in onDestroy, so it also reacts while the activity
		// is stopped.
		mBroad = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.gui_test.CLOSE_ALL")) {
					finish();
				} else if(intent.getAction().equals("com.gui_test.SEND_MSG_ACK")) {
					if(mWaitDialog!=null) mWaitDialog.cancel();
					if(mWaitingTimer!=null) mWaitingTimer.cancel();
					Clicked=false;
					// Dismisses the dialog created by the most recent list click.
					dialog.dismiss();
				} else if(intent.getAction().equals("com.gui_test.NEW_MSG")) {
					updateUnreaded();
				}
			}
		};
		
		IntentFilter filter = new IntentFilter("com.gui_test.CLOSE_ALL");
		filter.addAction("com.gui_test.SEND_MSG_ACK");
		filter.addAction("com.gui_test.NEW_MSG");
		registerReceiver(mBroad,filter);
		
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.message_dialog);
		dialog.setTitle("Mensagem.");
		TextView mDialogText = (TextView)dialog.findViewById(R.id.tvMsgDialog);
		mDialogText.setMinEms(20);
		// The list position can index the cursor directly because updateUnreaded built the items
		// by walking the cursor from its first row.
		mDbCursor.moveToPosition(position);
		// Column 0 is the key used to load the full message object that is later marked read and
		// saved.
		mMsg = mDb.getMsg(mDbCursor.getInt(0));
		try {
			// A column 1 of "1234" gives 1234; text that is not a number falls back to 0.
			MsgId = Long.valueOf(mDbCursor.getString(1));
		} catch (Exception e) {
			MsgId = 0;
		}
		String MsgData = "Mensagem: "+mDbCursor.getString(1)+"\r\n\r\n"+mDbCursor.getString(7);
		
		// NUL characters would otherwise reach the TextView, so they are shown as spaces.
		MsgData = MsgData.replace('\0', ' ');
		mDialogText.setText(MsgData);
		final Button mBtnYes = (Button) dialog.findViewById(R.id.btnMsgDialogYes);
		mBtnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Clicked==false)
				{
					Clicked = true;
					mWaitDialog = ProgressDialog.show(RecMessages.this, "", "Aguarde...");
					mWaitingTimer = new Timer();
					// First run after 50 ms, then every 15000 ms. Runs 1 to 4 (at about 0, 15, 30
					// and 45 s) send the broadcast; run 5 (about 60 s) closes the wait dialog,
					// stops the timer and frees Clicked.
					mWaitingTimer.schedule(new TimerTask() {
						int retry_attempts = 0;
						@Override
						public void run() {
							// The counter lives in each new task, so every click starts again from
							// zero.
							retry_attempts++;
							if(retry_attempts < 5)
							{
								Intent i = new Intent("com.gui_test.SEND_MSG");
								i.putExtra("CMD", "SEND_MSG");
								i.putExtra("Code", 200L);
								i.putExtra("Message", "");
								i.putExtra("AddData", MsgId);
								sendBroadcast(i);
							}
							else
							{
								mWaitDialog.cancel();
								mWaitingTimer.cancel();
								Clicked = false;
							}
						}
					},50,TIMEOUT_TO_SEND);
				}
			}
		});
		final Button mBtnBack = (Button) dialog.findViewById(R.id.btnMsgDialogBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		final Button mBtnNo = (Button) dialog.findViewById(R.id.btnMsgDialogNo);
		mBtnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Clicked==false)
				{
					Clicked = true;
					mWaitDialog = ProgressDialog.show(RecMessages.this, "", "Aguarde...");
					mWaitingTimer = new Timer();
					mWaitingTimer.schedule(new TimerTask() {
						int retry_attempts = 0;
						@Override
						public void run() {
							retry_attempts++;
							if(retry_attempts < 5)
							{
								Intent i = new Intent("com.gui_test.SEND_MSG");
								i.putExtra("CMD", "SEND_MSG");
								// Same retry sequence as the Yes button, but with Code 400 instead
								// of 200.
								i.putExtra("Code", 400L);
								i.putExtra("Message", "");
								i.putExtra("AddData", MsgId);
								sendBroadcast(i);
							}
							else
							{
								mWaitDialog.cancel();
								mWaitingTimer.cancel();
								Clicked = false;
							}
						}
					},50,TIMEOUT_TO_SEND);
				}
			}
		});
		
		// Answer buttons are hidden when column 5 is "UNCONFIRMED" or column 4 is already
		// "READED"; INVISIBLE keeps their layout space.
		if(mDbCursor.getString(5).equals("UNCONFIRMED") || mDbCursor.getString(4).equals("READED"))
		{
			mBtnYes.setVisibility(View.INVISIBLE);
			mBtnNo.setVisibility(View.INVISIBLE);
		}
		
		dialog.show();
		// Marking read happens after the dialog is shown, then the list is reloaded from the
		// database to reflect the new state.
		mMsg.setMsgReaded("READED");
		mDb.updateMsg(mMsg);
		updateUnreaded();
		
	}
	public void updateUnreaded()
    {
		// Obtendo banco de dados
		setListAdapter(null);
		if (mDbCursor!=null) mDbCursor.close();
		if(unreaded)
		{
			mDbCursor = mDb.getAllMsgs("UNREADED");
			
		}else{
			mDbCursor = mDb.getAllMsgs("READED");
		}
		
		if (mDbCursor!=null)
		{
			mDbCursor.moveToFirst();
			mItens = new String[mDbCursor.getCount()];
			String Text = new String();
			for (int i=0;i<mDbCursor.getCount();i++)
			{  
				// Labels keep at most 10 characters of column 7; for example "Hello world!" (12
				// characters) becomes "Hello worl".
				if(mDbCursor.getString(7).length()>10)
				{
					Text = mDbCursor.getString(7).substring(0, 10);
				}else{
					Text = mDbCursor.getString(7);
				}
				mItens[i] = "Mensagens: " +mDbCursor.getString(1)+"  "+Text;
				mDbCursor.moveToNext();
			}   
		} 
		setListAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, mItens));
    }
	@Override
	protected void onDestroy() {
		
		// A failed unregister is only logged, so destruction continues.
		try{unregisterReceiver(mBroad);}catch(Exception e){
			Log.d("EXCEPTION","RecMessages OnDestroy, Unregister Receiver");
			e.printStackTrace();
			}
		
		// The cursor is closed before the database handler it came from.
		if (mDbCursor!=null) mDbCursor.close();
		if (mDb!=null) mDb.close();
		super.onDestroy();
	}
	
	@Override
	public void onStop(){
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    
		// Every notification is cleared on stop; CreatNotification is called only when the
		// activity is not finishing.
		nm.cancelAll();
		if(!isFinishing()) CreatNotification();
		super.onStop();
	}
	@Override
	public void onResume(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    
		nm.cancelAll();
		// With Wi-Fi use off, each resume turns Wi-Fi off and spins for up to 1000 ms until it
		// reports disabled.
		if(UseWifi == false)
		{
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			long lnow = System.currentTimeMillis() + 1000;
			while (wifiManager.isWifiEnabled() && System.currentTimeMillis() < lnow);
		}
		super.onResume();
	}
	
	public void CreatNotification()
	{
	}

}
