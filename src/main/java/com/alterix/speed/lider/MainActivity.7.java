package com.alterix.speed.lider;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {

    public static String VersionName;
    public static String DefaultIPAddress;
    public static boolean UseWaze;
    public static int LastLoggedUser;
    public static String EMPRESA_ID;
    public static String EmpresaName;
    public static long LastLocationTime = 0;
    public static int LocationUpdateRetries = 0;
    public static boolean BeepPendWhenOffline = true;
    public static boolean PopPendOnScreen = false;
    public static int AddressShoMode;
    Button mBtnBusy;
    StatisticsInfo Stats;
    LocationManager LocMan;
    public boolean CreateNotification = true;
    public boolean Logged = false;
    public boolean ScreenCanGoOff = true;
    public boolean NEW_STATUS_REPORT_PROTOCOL = true;
    public boolean ShowAddressWhenReceive = true;
    public int SavedLogged;
    public int SavedStatus;
    public int SavedPoint;
    public int SavedRunIndex;
    public int SavedCollected;
    public long Latitude;
    public long Longitude;

    public Dialog RunDialog;

    private int carStatus;

    public RunDataStorage mRunData;

    public LthProtocol mProtocol;

    public BroadcastReceiver mRunDataBroadcast;

    public void WriteSaveFile(String Data) {

        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {
            // Write to saved state file
            File F1 = new File(root, "/saved.dat");
            try {

                OutputStream ConfigOut = new FileOutputStream(F1);
                String ConfigOutBuffer = new String(Data);
                byte[] out = EncodeConfig(ConfigOutBuffer);
                ConfigOut.write(out);
                ConfigOut.close();
            } catch (Exception e) {

            }
        }

    }

    public void SaveDataFile() {
        if (Logged) {
            SavedLogged = 1;
        } else {
            SavedLogged = 0;
        }
        SavedStatus = carStatus;

        // Only these two states keep a point to restore
        if (carStatus == 0) {
            SavedPoint = mProtocol.CadPoint;
        } else if (carStatus == 3) {
            SavedPoint = mProtocol.PagPoint;
        }

        if (mRunData != null) {
            SavedRunIndex = mRunData.Code;
        } else {
            SavedRunIndex = 0;
        }

        // Make the save string

        String Data = String.valueOf(SavedLogged) + "\r\n";
        Data = Data + String.valueOf(SavedStatus) + "\r\n";
        Data = Data + String.valueOf(SavedPoint) + "\r\n";
        Data = Data + String.valueOf(SavedRunIndex) + "\r\n";
        Data = Data + String.valueOf(SavedCollected) + "\r\n";
        Data = Data + String.valueOf(LastLoggedUser) + "\r\n";
        Data = Data + Stats.LoginTime + "\r\n";
        Data = Data + String.valueOf(Stats.RunsAccepted) + "\r\n";
        Data = Data + String.valueOf(Stats.RunsLost) + "\r\n";
        Data = Data + String.valueOf(Stats.RunsReceived) + "\r\n";
        Data = Data + String.valueOf(Stats.RunsRefused) + "\r\n";

        WriteSaveFile(Data);

    }

    public void RemoveSaveFile() {
        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {
            // Delete saved state file
            File F1 = new File(root, "/saved.dat");
            if (F1.exists()) {
                F1.delete();
            }

        }
    }

    public void OpenRunActivity() {

        if (mRunData == null) {
            return;
        }

        CreateNotification = false;

        carStatus = SavedStatus;
        mProtocol.CadPoint = SavedPoint;
        mProtocol.PagPoint = SavedPoint;

        BackAllButtonsToNormal();
        mBtnBusy.setText("OFFLINE");
        mBtnBusy.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));

        try {
            if (mRunDataBroadcast != null) {
                unregisterReceiver(mRunDataBroadcast);
            }
        } catch (Exception e1) {
            Log.d("EXCEPTION", "MainActivity OpenRunActivity, Unregister Receiver");
            e1.printStackTrace();
        }

        mRunDataBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getExtras().getString("CMD");
                if (result.equals("SEND_AC")) {
                    mProtocol.sendAC(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude);
                } else if (result.equals("SEND_AE")) {
                    if (mRunData.RunPayment.contains("VOUCHER") ||
                            mRunData.RunPayment.contains("WAPPA")) {
                        mProtocol.km_init = intent.getLongExtra("VoucherKmInit", 0);
                        mProtocol.km_end = intent.getLongExtra("VoucherKmEnd", 0);
                        mProtocol.voucher_nbr = intent.getLongExtra("VoucherCode", 0);
                        mProtocol.voucher_value = intent.getLongExtra("VoucherValue", 0);
                        mProtocol.voucher_obs = intent.getLongExtra("VoucherAddData", 0);
                        mProtocol.sendAE(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude, true);
                    } else {
                        mProtocol.km_init = 0;
                        mProtocol.km_end = 0;
                        mProtocol.voucher_nbr = 0;
                        mProtocol.voucher_value = 0;
                        mProtocol.voucher_obs = 0;
                        mProtocol.sendAE(mRunData.RunNumber, mProtocol.Latitude, mProtocol.Longitude, false);
                    }
                }
            }
        };

        Intent mRun = new Intent(this, RunDataActivity.class);
        mRun.putExtra("mRunData", mRunData);
        mRun.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Register broadcast receiver

        IntentFilter mRunFilter = new IntentFilter("com.gui_test.SEND_AC_AE");
        registerReceiver(mRunDataBroadcast, mRunFilter);
        RunDataActivity.mMainHandler = mHandler;
        startActivity(mRun);
    }

    public void OpenReceivedRunView() {
        RunDialog = new Dialog(this);
        RunDialog.setContentView(R.layout.corrida_recebida);
        RunDialog.setTitle("Corrida Recebida.");
        RunDialog.show();
    }

    public void ConfigEmpresas(String PackageName) {

        if (PackageName.equals("com.alterix.speed.artm1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "9";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = true;
            EmpresaName = "EMPRESA 01";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.curitiba1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "6";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 02";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.coopercamp1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 03";
            DefaultIPAddress = "203.0.113.10";
        } else if (PackageName.equals("com.alterix.speed.rtsj1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = false;
            AddressShoMode = 0;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 04";
            DefaultIPAddress = "203.0.113.11";
        } else if (PackageName.equals("com.alterix.speed.atcap1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 05";
            DefaultIPAddress = "203.0.113.12";
        } else if (PackageName.equals("com.alterix.speed.aerotaxi1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = false;
            AddressShoMode = 0;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 06";
            DefaultIPAddress = "";
        } else if (PackageName.equals("com.alterix.speed.capital1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "5";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 07";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.floripa1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            ScreenCanGoOff = false;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = false;
            UseWaze = false;
            EmpresaName = "EMPRESA 08";
            PopPendOnScreen = false;
            DefaultIPAddress = "dispatch2.example";
        } else if (PackageName.equals("com.alterix.speed.faixavermelha1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "4";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 09";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.pinhais1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "2";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 10";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.utc1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 4;
            EMPRESA_ID = "11";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 11";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.compartilhado1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "8";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 12";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.sereia1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "3";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 13";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.lider1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "7";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 14";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.rtprincesa1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 4;
            EMPRESA_ID = "12";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 15";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speedtaxi1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 16";
            DefaultIPAddress = "dispatch.example";
        } else if (PackageName.equals("com.alterix.speed.cotapem1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 3;
            EMPRESA_ID = "0";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 17";
            DefaultIPAddress = "203.0.113.13";
        } else if (PackageName.equals("com.alterix.speed.araucaria1")) {
            NEW_STATUS_REPORT_PROTOCOL = true;
            ShowAddressWhenReceive = true;
            AddressShoMode = 0;
            EMPRESA_ID = "13";
            MainActivity.BeepPendWhenOffline = true;
            UseWaze = false;
            EmpresaName = "EMPRESA 18";
            DefaultIPAddress = "dispatch.example";
        }

        // Check if the user wants to use waze or not
        int navig = ReadNavFile();

        if (navig == 0) {
            UseWaze = false;
        } else {
            UseWaze = true;
        }
    }

    public int ReadNavFile() {
        int data = 0;
        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {

            // Search for navigation type file
            File F1 = new File(root, "/navtype.dat");
            if (F1.exists()) {
                try {

                    InputStream Config = new FileInputStream(F1);
                    data = Config.read();
                    Config.close();

                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    data = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    data = 0;
                }

            } else {
                data = 0;
            }
        }
        return data;
    }

    public String ReadAppConf() {
        String data = null;
        int readed_data;
        byte[] ConfigBuffer = new byte[16];
        int bytesCount = 0;

        // Get app folder
        File root = new File(Environment.getExternalStorageDirectory() + "/SpeedCell");
        if (root.exists()) {

            // Search for app config file
            File F1 = new File(root, "/app_conf.dat");
            if (F1.exists()) {

                try {

                    InputStream Config = new FileInputStream(F1);
                    readed_data = 0;
                    while (readed_data != -1 && bytesCount < ConfigBuffer.length) {
                        readed_data = Config.read();
                        if (readed_data != -1) {
                            ConfigBuffer[bytesCount++] = (byte) (readed_data & 0xff);
                        }
                    }
                    Config.close();
                    data = new String(ConfigBuffer, 0, bytesCount);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    data = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    data = null;
                }

            } else {
                data = null;
            }
        }
        return data;
    }

    public void RebootGps() {
        if (LocMan != null) {
            try {
                LocMan = null;
                Log.d("GPS Disabled", "GPS Disabled");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Busy wait for 3 seconds before restarting the location manager
        long timeout = System.currentTimeMillis() + 3000;
        while (timeout > System.currentTimeMillis()) {

        }
        LocMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        LocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, (LocationListener) this);
        LastLocationTime = System.currentTimeMillis() + (60000 * 4);
        LocationUpdateRetries = 0;
        Log.d("GPS Enabled", "GPS Enabled");
    }

    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            String response = "";
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();

                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                    String s = "";
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            String WebText = result;

            // Check if the string is valid
            int Index = WebText.indexOf("itemprop=\"softwareVersion\">");
            if (Index > 0) {
                Index = Index + 27;

                WebText = result.substring(Index);
                int EndIndex = WebText.indexOf("<");
                String Code = WebText.substring(0, EndIndex).trim();
                if (!Code.equals(VersionName)) {
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            "APP Desatualizado. ",
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
