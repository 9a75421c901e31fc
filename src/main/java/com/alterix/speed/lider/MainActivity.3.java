package com.alterix.speed.lider;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.TimerTask;

public class MainActivity extends Activity {

	public LthProtocol mProtocol;
	public boolean QuittingCad = false;
	private int carStatus;	

	
	public TcpThread TcpTask;
	public static int NetworkConnState;
	public static int OldConnState;
	
	public Handler mAvlHandler;
	public String KeepAliveString;
	
	public byte[] Velocidade;
	
	public static String ServerHost;
	//Coordenadas do cadastro do imei
	public double CadLat = 0.0;
	public double CadLong = 0.0;
	
	//Coordenadas atuais
	public double CellLat;
	public double CellLong;
	public boolean MustStopTcp = false;

//CHECK CAD===============================================================
	
	private final TimerTask DecadTimerTask = new TimerTask() {

		public void run() {
			//Se estiver parado
			if(carStatus == 0 && QuittingCad == false) {
				float distanciaD[] = new float[3];
				// Only distanciaD[0], the distance in meters, is read; the larger array also
				// receives the bearings.
				Location.distanceBetween(CadLat, CadLong, CellLat, CellLong, distanciaD);
				
				if(distanciaD[0] > mProtocol.Config.MaxDeregDistance) {
					mHandler.obtainMessage(7, 0, 0).sendToTarget();
					mProtocol.QuitCadReason = 1;
					// Setting QuittingCad stops this timer from sending message 7 again on later
					// runs.
					QuittingCad = true;
				}
				else if(Integer.valueOf(Velocidade[1]) > 8) {
					mHandler.obtainMessage(7, 1, 0).sendToTarget();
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
		    Intent intent = new Intent(KeepAliveString);
			sendBroadcast(intent);
			Log.d("MAIN KEEPALIVE","Sending KEEPALIVE");
		    // Reposts itself, so a broadcast goes out every 30 s until the callback is removed
		    // from mAvlHandler.
		    mAvlHandler.postDelayed(this, 30000);	
		}
	};	

//TESTA CONEXAO AO LER OS ESTADOS ========================================================	
	
	public static void setNetState(int State) {
		// OldConnState keeps the last different state; repeating the current state leaves it
		// unchanged.
		if(NetworkConnState != State) {
			OldConnState = NetworkConnState;
		}
		NetworkConnState = State;
	}
	
	  private boolean isMyServiceRunning(Class<?> serviceClass) {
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
            switch (msg.what) {
            //Falha no envio de Login
            case 1:
				
				if(MustStopTcp == false) {
				// Holds this handler's thread for 250 ms before each login retry.
				long delay = System.currentTimeMillis() + 250;
				while(delay > System.currentTimeMillis()) {}
				try {
					TcpTask = null;
					System.gc();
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
}
