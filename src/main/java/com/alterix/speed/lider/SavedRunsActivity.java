/*
 * Lets the user page through the saved runs one record at a time. onCreate asks DatabaseHandler
 * for the run count and, if any runs exist, opens a cursor over all of them and shows the last
 * row. Previous and Next move that cursor and wrap around at either end. Each time, the text is
 * rebuilt from fixed column indexes. The cursor and the handler stay open while the screen lives
 * and are closed in onDestroy.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SavedRunsActivity extends Activity{
	public Button mBtnPrevious,mBtnNext,mBtnBack;
	public TextView mSavedRuns;
	DatabaseHandler mDbSource;
	Cursor mDbCursor;
	public boolean UseWifi;
	/**
	 * Holds the text most recently built for the row the cursor is on.
	 */
	String SavedRunData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coridas_salvas);
		setTitle(MainActivity.Titlename);
		  UseWifi=Boolean.valueOf(getString(R.string.USEWIFI));
		mSavedRuns=(TextView) findViewById(R.id.SavedRunData);
		mBtnPrevious=(Button) findViewById(R.id.btnPrevious);
		mBtnPrevious.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The cursor stays null when there are no saved runs, so both paging buttons then
				// do nothing.
				if (mDbCursor!=null){ 
				if(mDbCursor.moveToPrevious()){
					// The column indexes must match the order the DatabaseHandler query returns.
					// Columns 4, 6, 10, 11 and 12 are not shown, and index 13 is shown as
					// "Condição".
					SavedRunData = "Número da entrada: "+mDbCursor.getString(0)+"\r\n\r\n"+"Código da Corrida: "+mDbCursor.getString(1)+"\r\n\r\n"+
					           "Tipo: "+mDbCursor.getString(2)+"\r\n\r\n"+"Pagamento: "+mDbCursor.getString(3)+"\r\n\r\n"+
							   "Endereço: "+mDbCursor.getString(5)+"\r\n\r\n"+"Condição: "+mDbCursor.getString(13)+"\r\n\r\n"+
							   "Hora do Recebimento: "+mDbCursor.getString(7)+"\r\n\r\n"+"Hora do embarque: "+mDbCursor.getString(8)+"\r\n\r\n"+
							   "Hora do desembarque: "+mDbCursor.getString(9)+"\r\n\r\n";
			  mSavedRuns.setText(SavedRunData);	
				}
				else if(mDbCursor.isBeforeFirst()){
					mDbCursor.moveToLast();
					SavedRunData = "Número da entrada: "+mDbCursor.getString(0)+"\r\n\r\n"+"Código da Corrida: "+mDbCursor.getString(1)+"\r\n\r\n"+
					           "Tipo: "+mDbCursor.getString(2)+"\r\n\r\n"+"Pagamento: "+mDbCursor.getString(3)+"\r\n\r\n"+
							   "Endereço: "+mDbCursor.getString(5)+"\r\n\r\n"+"Condição: "+mDbCursor.getString(13)+"\r\n\r\n"+
							   "Hora do Recebimento: "+mDbCursor.getString(7)+"\r\n\r\n"+"Hora do embarque: "+mDbCursor.getString(8)+"\r\n\r\n"+
							   "Hora do desembarque: "+mDbCursor.getString(9)+"\r\n\r\n";
					mSavedRuns.setText(SavedRunData);
				}
			}}});
		mBtnBack=(Button) findViewById(R.id.btnSaveRunsBack);
		mBtnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}});
		mBtnNext=(Button) findViewById(R.id.btnNext);
		mBtnNext.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mDbCursor!=null){ 
				if(mDbCursor.moveToNext()){
					SavedRunData = "Número da entrada: "+mDbCursor.getString(0)+"\r\n\r\n"+"Código da Corrida: "+mDbCursor.getString(1)+"\r\n\r\n"+
					           "Tipo: "+mDbCursor.getString(2)+"\r\n\r\n"+"Pagamento: "+mDbCursor.getString(3)+"\r\n\r\n"+
							   "Endereço: "+mDbCursor.getString(5)+"\r\n\r\n"+"Condição: "+mDbCursor.getString(13)+"\r\n\r\n"+
							   "Hora do Recebimento: "+mDbCursor.getString(7)+"\r\n\r\n"+"Hora do embarque: "+mDbCursor.getString(8)+"\r\n\r\n"+
							   "Hora do desembarque: "+mDbCursor.getString(9)+"\r\n\r\n";
			  mSavedRuns.setText(SavedRunData);	
				}
				else if(mDbCursor.isAfterLast()){
					mDbCursor.moveToFirst();
					SavedRunData = "Número da entrada: "+mDbCursor.getString(0)+"\r\n\r\n"+"Código da Corrida: "+mDbCursor.getString(1)+"\r\n\r\n"+
					           "Tipo: "+mDbCursor.getString(2)+"\r\n\r\n"+"Pagamento: "+mDbCursor.getString(3)+"\r\n\r\n"+
							   "Endereço: "+mDbCursor.getString(5)+"\r\n\r\n"+"Condição: "+mDbCursor.getString(13)+"\r\n\r\n"+
							   "Hora do Recebimento: "+mDbCursor.getString(7)+"\r\n\r\n"+"Hora do embarque: "+mDbCursor.getString(8)+"\r\n\r\n"+
							   "Hora do desembarque: "+mDbCursor.getString(9)+"\r\n\r\n";
					mSavedRuns.setText(SavedRunData);
				}
			}}});
		AdjustTextFontSize();
		
		mDbSource=new DatabaseHandler(getApplicationContext());
		// The count is checked before the query, so with no runs the cursor is never created and a
		// fixed message is shown instead.
		if(mDbSource.getRunsCount()!=0){
			mDbCursor=mDbSource.getAllRuns();
			// The first record shown is the last row the cursor returns.
			if(mDbCursor.moveToLast()){
				SavedRunData = "Número da entrada: "+mDbCursor.getString(0)+"\r\n\r\n"+"Código da Corrida: "+mDbCursor.getString(1)+"\r\n\r\n"+
				           "Tipo: "+mDbCursor.getString(2)+"\r\n\r\n"+"Pagamento: "+mDbCursor.getString(3)+"\r\n\r\n"+
						   "Endereço: "+mDbCursor.getString(5)+"\r\n\r\n"+"Condição: "+mDbCursor.getString(13)+"\r\n\r\n"+
						   "Hora do Recebimento: "+mDbCursor.getString(7)+"\r\n\r\n"+"Hora do embarque: "+mDbCursor.getString(8)+"\r\n\r\n"+
						   "Hora do desembarque: "+mDbCursor.getString(9)+"\r\n\r\n";
		  mSavedRuns.setText(SavedRunData);	
			}
		}
		else{
			mSavedRuns.setText("Nenhuma corrida salva.");
		}
	}
	
	   @Override
	    protected void onDestroy(){
	    	// The cursor is closed before the handler that produced it. Both checks skip work that
	    	// onCreate never did.
	    	if(mDbCursor!=null)
		    mDbCursor.close();
	    	if(mDbSource!=null)
	    	mDbSource.close();
	    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);    
	           // This removes only the notification with id 1, while onStop and onResume clear all
	           // of them.
	           nm.cancel(1);
	    super.onDestroy();
	    }
	 @Override
	    public void onStop(){
	        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        nm.cancelAll (); 
	        if (!isFinishing())
	     {
	        // CreatNotification has an empty body, so when the screen stops, its notifications are
	        // cleared and nothing is posted.
	        CreatNotification();
	     }
	        super.onStop();    
	    }
	 @Override
	    public void onResume(){
	        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
	        nm.cancelAll ();
	        if(UseWifi==false){
	        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);	
	        wifiManager.setWifiEnabled(false);
	        // Resume waits here, on the UI thread, until Wi-Fi reports disabled, 1 s at most.
	        long lnow = System.currentTimeMillis() + 1000;
	        while(wifiManager.isWifiEnabled() && System.currentTimeMillis() < lnow);}
	        super.onResume();
	    }
	public void CreatNotification(){}
	public void AdjustTextFontSize()
    {
    	        Display display = getWindowManager().getDefaultDisplay(); 
    	        float ScreenSize;
    	        int width = display.getWidth();  // deprecated
    	        int height = display.getHeight();  // deprecated
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
			 
			    // The size is the longer side in pixels divided by densityDpi using integer
			    // division. For example, 1280 px at 240 dpi gives 5, so the text size is 12.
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
    	        // The record text is 4 larger than the buttons: 16 next to 12, or 24 next to 20.
    	        mSavedRuns.setTextSize(TextSize+4);
    	        mBtnBack.setTextSize(TextSize);
    	        mBtnNext.setTextSize(TextSize);
    	        mBtnPrevious.setTextSize(TextSize);
				
    }
}
