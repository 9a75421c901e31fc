/*
 * Runs as a sticky background service that watches for keep-alive pings and tracks the device
 * location. Other components refresh a timestamp either by broadcasting the package-prefixed
 * SERVICE_KEEPALIVE action or by calling KeepAlive through the local binder. A timer checks that
 * timestamp every 10 seconds and relaunches MainActivity when no ping has come for over a minute
 * and the activity reports itself as not running. Location fixes from the GPS and network
 * providers pass through isBetterLocation, are kept in the static BestLocation and are rebroadcast
 * to the app. An END_SERVICE broadcast cancels the timer and stops the service, and onDestroy
 * releases the listeners, receiver and timer.
 */
package com.alterix.speed.lider;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is its own LocationListener, so both provider registrations deliver to the callbacks
 * below, and removeUpdates(this) detaches them.
 */
public class DummyService extends Service implements LocationListener {
    // timer handling
    public Timer KeepAliveTimer;
    private final IBinder myBinder = new MyLocalBinder();
    public String KeepAliveString;
    public String EndServiceString;
    /**
     * Marked volatile because it is written by the receiver and by KeepAlive and read on the
     * timer's own thread.
     */
    public volatile long KeepAliveTime = 0;

    public boolean AppIsRunning = false;

    // Location
    public static final long TIMEOUT = 10 * 1000; // 10 sec
    public LocationManager LocManGps, LocManNetwork;
    /**
     * Static and set once in onCreate, so they record only whether each provider was on at start;
     * onProviderEnabled and onProviderDisabled do not update them.
     */
    public static boolean isGpsEnabled, isNetworkEnabled;
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0 ;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 15000;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public BroadcastReceiver KeepAliveBroad;

    /**
     * Static, so the best fix outlives a single service instance within the same process.
     */
    public static Location BestLocation;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it. The intent is
        // ignored because all setup happens in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in this process get the service instance through MyLocalBinder.getService.
        return myBinder;
    }

    public String getAlive(){
        return "OK";
    }

    /**
     * Has the same effect as a SERVICE_KEEPALIVE broadcast, for clients bound through the local
     * binder.
     */
    public void KeepAlive(){
        KeepAliveTime = System.currentTimeMillis();
    }

    /**
     * Searches the running process names in order for an exact match and returns false when none
     * matches.
     */
    public boolean IsMyProcessRunning(String process){
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals(process))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads MainActivity's static IsRunning flag. An exception while reading it is logged and
     * treated as not running, which lets the restart path go ahead.
     */
    public boolean GetActivityRunning(){
        boolean result;
        try {
            Log.d("DUMMY" , "GetActivityRuuning result: " + String.valueOf(MainActivity.IsRunning));
            result = MainActivity.IsRunning;
        }catch (Exception e){
            Log.d("DUMMY" , "GetActivityRuuning result: exception");
            result = false;
        }
        return result;
    }

    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
        // Looks only at the top task. The check is true when that task's base activity belongs to
        // myPackage; with no task visible to this app it is false.
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
        if (runningTaskInfo.isEmpty()) return false;
        ComponentName componentInfo = runningTaskInfo.get(0).baseActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Actions are prefixed with the package name, so senders must build the same strings for
        // the receiver below to match.
        KeepAliveString = getPackageName() + ".SERVICE_KEEPALIVE";
        EndServiceString = getPackageName() + ".END_SERVICE";

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // Setting the timestamp now gives a full minute of grace before the first restart can be
        // triggered.
        KeepAliveTime = System.currentTimeMillis();

        KeepAliveTimer = new Timer();
        // Runs on the Timer's single thread, first after 1 s and then every 10 s. Because the
        // schedule is fixed-rate, runs that were held up by a long pass fire back to back to catch
        // up.
        KeepAliveTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if(isForeground(getPackageName())){
                    Log.d("DUMMY" , "PROCESS IS RUNNING");
                } else {
                    Log.d("DUMMY" , "PROCESS IS NOT RUNNING");
                }
                // For example, with the last ping at t=0 s, checks from 61 s on see 61000 > 60000
                // and take the restart path, which repeats every 10 s until a ping arrives or the
                // activity reports that it is running.
                if (System.currentTimeMillis() > KeepAliveTime + 60000) {
                    Log.d("DUMMY", "RESTART APP");
                    if (!GetActivityRunning()) {
                        // This action uses a fixed name, not the package-derived prefix of the
                        // keep-alive actions.
                        Intent FirstCloseAll = new Intent("com.gui_test" + ".END_ALL");
                        sendBroadcast(FirstCloseAll);
                        long timeout = System.currentTimeMillis() + 5000;
                        // Spins for 5 s on the timer thread before launching, which holds back
                        // every other timer check in the meantime.
                        while (timeout > System.currentTimeMillis()) {
                        }
                        //Delay to kill activity and services
                        System.gc();
                        Intent i = new Intent();
                        i.setClass(DummyService.this, MainActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                        // context, which has no task of its own.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DummyService.this.startActivity(i);

                    }
                }
                Log.d("DUMMY", "KeepAlive Check");
            }
        }, 1000, 10000);

        KeepAliveBroad = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(KeepAliveString)) {

                    KeepAliveTime = System.currentTimeMillis();
                    Log.d("DUMMY", "KEEPALIVE RECEIVED");
                }
                else if (intent.getAction().equals(EndServiceString)) {
                    // The field is set to null so that onDestroy, or a second END_SERVICE, skips a
                    // second cancel.
                    if (KeepAliveTimer != null) KeepAliveTimer.cancel();
                    KeepAliveTimer = null;
                    // stopSelf leads to onDestroy, which unregisters this receiver and removes the
                    // location updates.
                    stopSelf();
                    Log.d("DUMMY", "END RECEIVED");
                }
            }

        };

        Log.d("DUMMY", "Service is Running");

        IntentFilter filter = new IntentFilter(KeepAliveString);
        filter.addAction(EndServiceString);
        registerReceiver(KeepAliveBroad, filter);


        LocManGps = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both fields hold the same system LocationManager; the two names only keep the two
        // provider registrations apart.
        LocManNetwork = (LocationManager) getSystemService(LOCATION_SERVICE);

        isGpsEnabled = LocManGps.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = LocManNetwork.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        //Starts Localization
        if (isGpsEnabled) {
            // GPS updates come every 15 s with a 0 m minimum distance, so delivery is paced by
            // time alone.
            LocManGps.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this
            );
            Log.d("Location Enabled", "GPS Enabled");
        }
        if (isNetworkEnabled){
            // Network updates come at twice the GPS interval, 30 s. A provider that is off at
            // start is never registered here, even if it is turned on later.
            LocManNetwork.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    2*MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this
            );
            Log.d("Location Enabled", "Network Enabled");
        }

    }

    @Override
    public void onDestroy() {
        //Dispose Services
        if (LocManGps != null) {
            LocManGps.removeUpdates(this);
        }
        if (LocManNetwork != null) {
            LocManNetwork.removeUpdates(this);
        }

        try {
            // Wrapped so that a failed unregister is logged and does not skip the timer cleanup or
            // super.onDestroy.
            unregisterReceiver(KeepAliveBroad);
        }catch (Exception e){
            Log.d("EXCEPTION" , "DummyService OnDestroy, Unregister Receiver");
            e.printStackTrace();
        }
        // The timer is already null when an END_SERVICE broadcast cancelled it earlier.
        if(KeepAliveTimer != null) {
            KeepAliveTimer.cancel();
            KeepAliveTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only fixes that isBetterLocation accepts are stored and broadcast, so listeners never
        // see a rejected fix.
        if (isBetterLocation(location, BestLocation)) {
            BestLocation = location;

            Intent LocBroadcast = new Intent(getPackageName() + ".LocationHasChanged");
            LocBroadcast.putExtra("LOCATION", BestLocation);
            // setPackage limits delivery to receivers in this app. The Location is sent as a
            // Parcelable extra under LOCATION.
            LocBroadcast.setPackage(getPackageName());
            sendBroadcast(LocBroadcast);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider changes are forwarded as package-prefixed broadcasts carrying the provider name
        // in PROVIDER; they leave isGpsEnabled and isNetworkEnabled unchanged.
        Intent LocBroadcast = new Intent(getPackageName() + ".ProviderDisabled");
        LocBroadcast.putExtra("PROVIDER", provider);
        sendBroadcast(LocBroadcast);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Intent LocBroadcast = new Intent(getPackageName() + ".ProviderEnabled");
        LocBroadcast.putExtra("PROVIDER", provider);
        sendBroadcast(LocBroadcast);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Intent LocBroadcast = new Intent(getPackageName() + ".StatusChanged");
        LocBroadcast.putExtra("PROVIDER", provider);
        LocBroadcast.putExtra("STATUS", status);
        sendBroadcast(LocBroadcast);
    }

    /**
     * Example: the best fix is 30 m accurate and the new fix from the same provider is 60 s newer
     * at 250 m. timeDelta 60000 is inside the window and accuracyDelta 220 exceeds 200, so the fix
     * is rejected; at 150 m (delta 120) the third rule would accept it.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            result=true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                result=true;

                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                result=false;

            }else {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The float difference is truncated toward zero, so a newer fix up to just under 1
                // m worse, such as 30.9 m against 30 m, counts as equally accurate and passes the
                // second rule.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    result=true;
                } else if (isNewer && !isLessAccurate) {
                    result=true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    result=true;
                }
            }
        }
        return result;
    }

    /**
     * Null-safe equality: two null providers count as the same, while null against a name does
     * not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Only clients in the same process can use this binder, by casting the IBinder returned from
     * onBind to this type; getService is package-private.
     */
    public class MyLocalBinder extends Binder {
        DummyService getService() {
            return DummyService.this;
        }
    }

}
