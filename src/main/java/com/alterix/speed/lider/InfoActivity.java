/*
 * Shows the session statistics, local IPv4 addresses, the user and the car number, and lets the
 * user pick a navigation app and two alert options. onCreate binds the views and wires the click
 * handlers. Those handlers persist choices in small files under SpeedCell on external storage and
 * copy them into static flags on MainActivity. onCreate then restores the controls from those
 * files and collects the addresses into InetAddresses. onStart composes the text from Stats and
 * those addresses, while onResume and onStop clear notifications and onResume may switch Wi-Fi
 * off.
 */
package com.alterix.speed.lider;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class InfoActivity extends Activity {
	
	//Interface
	public TextView mTvInfo;
	public RadioButton rdGoogle;
	public RadioButton rdWaze;
	public CheckBox chkBeep;
	public CheckBox chkScreen;
	/**
	 * Statistics passed in through the intent; its login time and run counters feed the text built
	 * in onStart.
	 */
	StatisticsInfo Stats;
	
	//Wireless setup
	StringBuffer InetAddresses = new StringBuffer(1024);
	public boolean UseWifi;//false if want to turn off in case of mobile or no connection, true if want to leave it on
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.info_activity);
	    
	    setTitle(MainActivity.Titlename);
	    
	    //Check for wifi option
	    UseWifi = Boolean.valueOf(getString(R.string.USEWIFI));
	    
	    mTvInfo = (TextView)findViewById(R.id.tvInfo);
        	// onStart reads its fields, so the starting intent must carry the "Stats" extra.
        	Stats = (StatisticsInfo) getIntent().getSerializableExtra("Stats");
        
        AdjustTextFontSize();
        
        rdGoogle = (RadioButton)findViewById(R.id.radio0);     
        rdWaze = (RadioButton)findViewById(R.id.radio1);     
        chkBeep = (CheckBox)findViewById(R.id.chkBeep);
        chkScreen = (CheckBox)findViewById(R.id.chkScreen);
        
        // Each radio click rewrites navtype.dat and updates MainActivity.UseWaze at once, so the
        // choice holds now and on later launches.
        rdGoogle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               	SaveNavFile(0);
               	MainActivity.UseWaze = false;
            }
        });
        
        rdWaze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveNavFile(1);
               MainActivity.UseWaze = true;
            }
        });
        
        // Both check-box handlers rebuild the whole config from both boxes, so app_conf.dat always
        // holds two CRLF-terminated lines: beep first, screen second. For example, beep checked
        // and screen unchecked writes "1\r\n0\r\n". A checked beep box sets BeepPendWhenOffline to
        // false.
        chkBeep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String AppConf;
            	if (chkBeep.isChecked())
            	{
            		AppConf = "1\r\n";
            		MainActivity.BeepPendWhenOffline = false;
            	}
            	else
            	{
            		AppConf = "0\r\n";
            		MainActivity.BeepPendWhenOffline = true;
            	}
            	if (chkScreen.isChecked())
            	{
            		AppConf += "1\r\n";
            		MainActivity.PopPendOnScreen = true;
            	}
            	else
            	{
            		AppConf += "0\r\n";
            		MainActivity.PopPendOnScreen = false;
            	}
           		SaveAppConf(AppConf);
            }
        });
        
        // Same logic as the beep handler, so clicking either box saves the state of both.
        chkScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String AppConf;
            	if (chkBeep.isChecked())
            	{	
            		AppConf = "1\r\n";
            		MainActivity.BeepPendWhenOffline = false;
            	}
            	else
            	{
            		AppConf = "0\r\n";
            		MainActivity.BeepPendWhenOffline = true;
            	}
            	if (chkScreen.isChecked())
            	{
            		AppConf += "1\r\n";
            		MainActivity.PopPendOnScreen = true;
            	}
            	else
            	{
            		AppConf += "0\r\n";
            		MainActivity.PopPendOnScreen = false;
            	}
           		SaveAppConf(AppConf);
            }
        });
        
        // Only a stored 0 selects Google; any other result, such as 1 or the -1 read from an empty
        // file, selects Waze. setChecked only changes the radio state; MainActivity.UseWaze is set
        // only by the click handlers.
        if (ReadNavFile() == 0)
        {
        	rdGoogle.setChecked(true);
        }
        else
        {
        	rdWaze.setChecked(true);
        }
        
        String AppConf = ReadAppConf();
        // A null result means the file or its directory is missing or unreadable, so the boxes
        // keep their layout defaults.
        if (AppConf != null)
        {
        	// Splits the two lines written by SaveAppConf: index 0 is the beep flag and index 1 is
        	// the screen flag, each "1" or "0".
        	String[] temp = AppConf.split("\r\n");
        	
        	if (temp[0].equals("1"))
        	{
        		chkBeep.setChecked(true);
        	}
        	else
        	{
        		chkBeep.setChecked(false);
        	}
        	
        	if (temp[1].equals("1"))
        	{
        		chkScreen.setChecked(true);
        	}
        	else
        	{
        		chkScreen.setChecked(false);
        	}
        }    
        
        try 
		{
			    ArrayList<NetworkInterface> allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());   
		        for (NetworkInterface net : allInterfaces) 
		        {
		            Enumeration<InetAddress> enumIpAddr = net.getInetAddresses();
		            while (enumIpAddr.hasMoreElements()) 
		            {
		                InetAddress inetAddress = enumIpAddr.nextElement();
		                if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) 
		                {
		                	String ips = inetAddress.getHostAddress() + "\r\n";
		                	InetAddresses.append(ips);
		                }
		            }
		        }
		    } catch (SocketException e) {
		        e.printStackTrace();
		        // Discards any addresses already collected, so the IPs line in onStart is empty
		        // when enumeration fails.
		        InetAddresses = new StringBuffer();
		     }  
	}
		
	@Override
	public void onStart()
	{
		// Rebuilds the whole info text each time the activity becomes visible, using the Stats
		// object read once in onCreate.
		String AuxInfoText = new String();		
	    //Statistics
		AuxInfoText += "\n\nHora de Login: " + Stats.LoginTime + "\n";
		AuxInfoText += "Corridas recebidas desde o login: " + String.valueOf(Stats.RunsReceived) + "\n";
		AuxInfoText += "Corridas aceitas desde o login: " + String.valueOf(Stats.RunsAccepted) + "\n";
		AuxInfoText += "Corridas recusadas desde o login: " + String.valueOf(Stats.RunsRefused) + "\n";
		AuxInfoText += "Corridas perdidas desde o login: " + String.valueOf(Stats.RunsLost) + "\n";
		AuxInfoText += "\n\n";
		
		AuxInfoText += "IPs: " + InetAddresses.toString() + "\r\n";
		AuxInfoText += "Usuário: " + String.valueOf(MainActivity.LastLoggedUser) + "\r\n";
		// The mask keeps the low 16 bits as a long, e.g. an RtId of 0x12345 shows as 9029
		// (0x2345).
		AuxInfoText += "Carro: " + String.valueOf(MainActivity.RtId & 0xFFFFl);
		
		mTvInfo.setText(AuxInfoText);
		
		super.onStart();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
    public void onStop() 
	{
		// Clears every notification of the app before deciding whether to post a new one.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        
		// CreatNotification runs only when the activity is hidden but not closing, e.g. when
		// another app comes to the front.
		if (isFinishing() == false)
		{
			CreatNotification();
		}	
		super.onStop();
	}
	
	@Override
	public void onResume()
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        
        // UseWifi comes from the USEWIFI string resource, so when it is false Wi-Fi is switched
        // off on every resume.
        if (UseWifi == false)
		{
			//Disconnects the phone from wifi
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
			// Waits until WifiManager reports Wi-Fi disabled, 1 s at most, before super.onResume runs.
			long lnow = System.currentTimeMillis() + 1000;
			while (wifiManager.isWifiEnabled() == true && System.currentTimeMillis() < lnow) {}
		}
		super.onResume();
	}

	public void AdjustTextFontSize()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();
		float TextSize;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float screenSize;
		// Uses the longer side of the screen. The division is between ints, so it truncates: a
		// 1920 px height at 480 dpi gives 4, which is under 7, so TextSize is 12 and the view gets
		// 16.
		if (height > width)
			screenSize = height / metrics.densityDpi;
		else
			screenSize = width / metrics.densityDpi;
		
		if (screenSize < 7)
			TextSize = 12;
		else
			TextSize = 20;
	
		mTvInfo.setTextSize(TextSize+4);
	}
	
	public void CreatNotification()
	{
	}
	
	/**
	 * Stores the choice as a single byte (0 Google, 1 Waze), replacing any earlier content.
	 * Nothing is written when SpeedCell is missing, and write errors are ignored.
	 */
	public void SaveNavFile(int type)
	{
		//Test whether directory exists
		  File ConfigDir = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
		   //Only writes if the directory exists, otherwise do nothing
		   if (ConfigDir.exists() == true)
		   {
			   //Create and write to file
			   File ConfigFile = new File(ConfigDir, "/navtype.dat");
			   try
			   {				    	
				    	//create file to output
				    	OutputStream ConfigOut = new FileOutputStream(ConfigFile);
				    	//write info to the file        	
				    	byte out = (byte) type;
						ConfigOut.write(out);
						//Close the file
						ConfigOut.close();
			   }
			   catch(Exception e)
			   {
				   
			   }
		   }
	}
	
	/**
	 * Returns the first byte of navtype.dat, and returns 0 when the directory or file is missing
	 * or reading fails.
	 */
	public int ReadNavFile()
	{
			int NavType = 0;
			//Test whether directory exists
			  File ConfigDir = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
			   if (ConfigDir.exists() == true)
			   {
				   File ConfigFile = new File(ConfigDir, "/navtype.dat");
				   if (ConfigFile.exists() == true)
				   {
					   try
					   {			
						    	InputStream Config = new FileInputStream(ConfigFile);
						    	NavType = Config.read();
								//Close the file
						    	Config.close();
					   }
					   catch(FileNotFoundException e)
					   {
						   e.printStackTrace();
						   NavType = 0;//Google
					   }
					   catch(IOException e)
					   {
						   e.printStackTrace();
						   NavType = 0;//Google
					   }
				   }
				   else
				   {
					   NavType = 0;//Google
				   }
			   }
			
		return NavType;
	}

	/**
	 * Writes the string's bytes over any earlier app_conf.dat. Nothing is written when SpeedCell
	 * is missing, and errors are ignored.
	 */
	public void SaveAppConf(String Config)
	{		
		File ConfigDir = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
	    
	    //Only writes if the directory exists, otherwise do nothing
	    if (ConfigDir.exists() == true)
	    {
	    	File ConfigFile = new File(ConfigDir, "/app_conf.dat");
	    	try
	    	{
	    		//Create and write to file
	    		OutputStream ConfigOut = new FileOutputStream(ConfigFile);
	    		byte[] out = Config.getBytes();
	    		//write info to the file        	
	    		ConfigOut.write(out);
	    		//Close the file
	    		ConfigOut.close();
	    	}
	        catch(Exception e)
	        {}
	    }
	}
	
	/**
	 * Reads app_conf.dat byte by byte into a 16-byte buffer and returns its content as a string.
	 * Returns null when the directory or file is missing or an IO error occurs.
	 */
	public String ReadAppConf()
	{	
		byte[] ConfigBuffer = new byte[16];
		int bytesCount = 0;
		String data = null;
		
		//Test whether directory exists
		  File ConfigDir = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
		   if (ConfigDir.exists() == true)
		   {
			   File ConfigFile = new File(ConfigDir, "/app_conf.dat");
			   if (ConfigFile.exists() == true)
			   {
				   try
				   {			
					    	InputStream Config = new FileInputStream(ConfigFile);
					    
					    	while (true)
					    	{
					    		int readed_data = Config.read() ;
					    		if (readed_data != -1) 
					    		{
					    			ConfigBuffer[bytesCount] = (byte) ( readed_data & 0xFF);
					    			bytesCount++;
					    		}
					    		if (readed_data == -1) break ;
					    	}
					    	
							//Close the file
					    	Config.close();
					    	//Then convert from a bytes array to a string
					    	data = new String(ConfigBuffer, 0, bytesCount);
				   }
				   catch(FileNotFoundException e)
				   {
					   e.printStackTrace();
					   data = null;
				   }
				   catch(IOException e)
				   {
					   e.printStackTrace();
					   data = null;
				   }
			   }
			   else
			   {
				   data = null;
			   }
		   }
		   
		return data;
	}
	
}
