package com.alterix.speed.lider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	public int MustSendMask = 0; 				/* Mascara de bits: cada bit indica um dado de protocolo que ainda precisa ser enviado. */
	/* Configuration */
	public LthProtocol mProtocol;			/* Variavel que gerencia todos os comandos e sua comunicacao com o servidor */
	public BroadcastReceiver mRunDataBroadcast;
	public int SavedCollected;
	public Timer SendPositionTimer;
	public String UniqueDeviceID;			/* ID unico do dispositivo */
	Timer mMsgAck;
	Timer mRunAck;							/* Timer que faz o trigger para enviar os Runs Ack para o servidor */
	Timer mRunNack;							/* Timer que fica enviando os RunNACK's */
	public int ScaleFactor = 1;
	/* Callcenter Status*/
	private int carStatus;
	/* Long and Lat*/
	public long Latitude;
	public long Longitude;
	public byte[] Velocidade;
	/* Handler used to manage messages from other Activities/Threads */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				byte[] readBuf = (byte[]) msg.obj;
				String readMessage = new String(readBuf, 0, msg.arg1);
				break;
			}
			case 4:
				mProtocol.ProtocolState = 0;

				switch (mProtocol.Command) {
				case 4:
					if ((mRunData == null) && (carStatus != 255) && (carStatus != 2)) {

						/* Extract all data from incomming Run cmd. */
						byte[] Buf = (byte[]) msg.obj;

						mRunData = new RunDataStorage(getApplicationContext(),
								mHandler);
						mRunData.ExtractAll(Buf);
						/* Saves position of the event */
						mRunData.ReceivedPosition[0] = Latitude;
						mRunData.ReceivedPosition[1] = Longitude;

						Stats.RunsReceived++;
						boolean z = Stopped;
						if (!ScreenOn | z) {
							getApplicationContext().startActivity(getIntent());
						}

						ReceivedRun.mHandler = mHandler;

						Intent mRunRec = new Intent(MainActivity.this,
								com.alterix.speed.lider.ReceivedRun.class);
						mRunRec.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);

						if (ShowAddressWhenReceive)
							mRunRec.putExtra("ADDRESS", mRunData.Address);

						startActivity(mRunRec);
					} else if ((mRunData != null)
							&& (mRunData.RunCallStatus != 0)) {
						/* Extract data from incomming Run cmd. */
						byte[] Buf = (byte[]) msg.obj;
						long AuxRun = 0;

						AuxRun = ((Buf[0] & 0xff) << 24)
								+ ((Buf[1] & 0xff) << 16)
								+ ((Buf[2] & 0xff) << 8) + (Buf[3] & 0xff);

						/*
						 * We store the reason why we can't accept the run
						 * because we will use this on the timertask, which
						 * every 30 seconds sends the suitable reason for not
						 * being able to accept the run.
						 */
						if (AuxRun == mRunData.RunNumber)
							mProtocol.CantAcceptReason = 4; /* Same Run */
						else
							mProtocol.CantAcceptReason = 1; /* New Run */

						if (mRunAck != null)
							mRunAck.cancel();
						if (mRunNack != null)
							mRunNack.cancel();

						mRunAck = new Timer();
						mRunAck.schedule(new TimerTask() {
							public void run() {
								mProtocol.sendCantAccept(mRunData.RunNumber,
										mProtocol.CantAcceptReason);
							}
						}, 100, 30000);
					}
					else if (carStatus == 255 || carStatus == 2) {

						if (carStatus == 255)
							mProtocol.CantAcceptReason = 3; /* Cancelled/Offline */
						else
							mProtocol.CantAcceptReason = 2; /* Busy */

						if (mRunAck != null)
							mRunAck.cancel();
						if (mRunNack != null)
							mRunNack.cancel();

						mRunAck = new Timer();
						mRunAck.schedule(new TimerTask() {
							public void run() {
								mProtocol.sendCantAccept(0L,
										mProtocol.CantAcceptReason);
							}
						}, 100, 30000);

					}

					break;
				case 7: {
					/* Extract data from incomming GPS_Telemetry */
					byte[] LocBuff = (byte[]) msg.obj;

					Latitude = ((LocBuff[0] & 0xff) << 24)
							+ ((LocBuff[1] & 0xff) << 16)
							+ ((LocBuff[2] & 0xff) << 8) + (LocBuff[3] & 0xff);
					Longitude = ((LocBuff[4] & 0xff) << 24)
							+ ((LocBuff[5] & 0xff) << 16)
							+ ((LocBuff[6] & 0xff) << 8) + (LocBuff[7] & 0xff);
					Velocidade[0] = (byte) (LocBuff[8] & 0xff);
					Velocidade[1] = (byte) (LocBuff[9] & 0xff);

					mProtocol.Latitude = Latitude;
					mProtocol.Longitude = Longitude;
					mProtocol.Velocidade = ((Velocidade[0] & 0xff) << 8)
							+ (Velocidade[1] & 0xff);
					mProtocol.Accuracy = (LocBuff[10] & 0xff);
					break;
				}
				case 10:
					/* List of points to choose from */
					if (RequestingCad) {
						byte[] CadPointBuffer = (byte[]) msg.obj;
						mWaitDialog.cancel();
						mWaitingTimer.cancel();
						ShowChoosePointDialog(CadPointBuffer);
						RequestingCad = false;
						Clicked = false;
					}
					break;
				case 20: {
					/* Registered on a point */
					byte[] Buf = (byte[]) msg.obj;

					PlayNotification(R.raw.ok_sound, 2);
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					if (mWaitDialog != null)
						mWaitDialog.cancel();

					mProtocol.CadPoint = ((Buf[0] & 0xff) << 8) + (Buf[1] & 0xff);

					mStatusView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.yellow_button));

					BackAllButtonsToNormal();

					mBtnCad.setText("OFFLINE");
					mBtnCad.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.gray_button));

					carStatus = 0;
					RequestingCad = false;
					QuittingCad = false;
					Clicked = false;
					SaveDataFile();
					break;
				}
				case 21: {
					byte[] Buf3 = (byte[]) msg.obj;

					PlayNotification(R.raw.ok_sound, 2);

					int CarsOnPoint = ((Buf3[0] & 0xff) << 8)
							+ (Buf3[1] & 0xff);

					Intent iPto = new Intent("com.gui_test.SEND_POINT_CHK_ACK");
					iPto.putExtra("CarPoints", CarsOnPoint);
					sendBroadcast(iPto);
					break;
				}
				case 30: {
					/* Run aborted by the server */
					byte[] Buf = (byte[]) msg.obj;
					long AuxRun = 0;

					AuxRun = ((Buf[0] & 0xff) << 24)
							+ ((Buf[1] & 0xff) << 16)
							+ ((Buf[2] & 0xff) << 8) + (Buf[3] & 0xff);

					if (mRunData != null) {
						if (mRunData.RunNumber == AuxRun) {
							carStatus = Buf[4] & 0xff;
							mProtocol.PagPoint = ((Buf[5] & 0xff) << 8)
									+ (Buf[6] & 0xff);

							Intent i = new Intent("com.gui_test.RUN_ABORT");
							sendBroadcast(i);
						}

						BackAllButtonsToNormal();

						if (carStatus == 3)
							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.yellow_button));
						else {
							mBtnOnOffLine.setText("OFFLINE");
							mBtnOnOffLine
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.gray_button));

							carStatus = 1;
							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.green_button));

						}

						mRunData.RunStatus = 3;
						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.FinishedTime = AuxDate.format(new Date());
						mRunData.FinishedPosition[0] = Latitude;
						mRunData.FinishedPosition[1] = Longitude;

						/*
						 * Delete Data from corridas otherwise there will be
						 * a lot of data on the listview and it will be tiny
						 */
						mRunData.Client = "";
						mRunData.Address = "";
						mRunData.AdditionalInfo = "";
						mRunData.RunPayment = "";
						mRunData.RunType = "";

						DatabaseHandler mDbSource = new DatabaseHandler(
								getApplicationContext());
						RunDatabase mRunDatabase = new RunDatabase(
								mRunData);
						mDbSource.updateRun(mRunDatabase);
						mDbSource.close();
						Log.d("DB", "Corrida atualizada.");
					}

					/* Unregister and Null mRunData */
					try {
						if (mRunDataBroadcast != null)
							unregisterReceiver(mRunDataBroadcast);
					} catch (Exception e) {
						Log.d("EXCEPTION",
								"MainActivity RunAbort, Unregister Receiver");
						e.printStackTrace();
					}

					mRunData = null;

					/* Canceling Active Timers */
					if (mWaitDialog != null)
						mWaitDialog.cancel();
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					if (mRunAck != null)
						mRunAck.cancel();
					if (mRunNack != null)
						mRunNack.cancel();

					mProtocol.sendRunAbortAck(AuxRun, mProtocol.Latitude,
							mProtocol.Longitude);
					SaveDataFile();
					break;
				}
				case 38: {
					/* Configuration info */
					byte[] ConfBuffer = (byte[]) msg.obj;

					mProtocol.Config.LocType = ((int) (ConfBuffer[0] & 0xFF));
					mProtocol.Config.MaxLocDistance = ((ConfBuffer[1] & 0xFF) << 8) + (ConfBuffer[2] & 0xFF);
					mProtocol.Config.MaxLocTime = (int) (ConfBuffer[3] & 0xFF) * 60;
					mProtocol.Config.MaxDeregDistance = ConfBuffer[4] & 0xFF;
					mProtocol.Config.ScaleFactor = ConfBuffer[5] & 0xFF;
					if (mProtocol.Length > 6){
						mProtocol.Config.WhenToLoc = ConfBuffer[6] & 0xFF;
					}
					
					break;
				}
				case 42: {
					/* Pendencies */
					byte[] PendBuffer = (byte[]) msg.obj;

					if (mProtocol.ExtractPendencies(PendBuffer)) {
						mBtnConsultar.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.green_button));
						mBtnConsultar.setText("PENDENCIAS\r\n"
								+ String.valueOf(mProtocol.NumberOfPendencies));
								
						/* Beep unless OFFLINE or BUSY, or always when BeepPendWhenOffline is set */
						if (BeepPendWhenOffline == true
								|| ((carStatus != 255) && (carStatus != 2))) {
							PlayNotification(R.raw.ok_sound, 1);
						}

						Intent i = new Intent("com.gui_test.PENDENCIA");

						String PendItens[] = new String[mProtocol.NumberOfPendencies];

						if (PopPendOnScreen == true) {
							/* Brings the app to front when stopped or screen off, logged and without a run */
							boolean z = Stopped
									| !ScreenOn;
									
							boolean z1 = (mRunData == null)
									& z;

							boolean z2 = (Logged)
									& z1;

							if (!Pendencias.Running & z2) {
								PowerManager pm = (PowerManager) getApplicationContext()
										.getSystemService(POWER_SERVICE);
								wl = pm.newWakeLock(
										(PowerManager.FULL_WAKE_LOCK
												| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
										"MyWakeLock");
								wl.acquire();
								getApplicationContext().startActivity(
										getIntent());
								wl.release();
							}
						}

						for (int index = 0; index < mProtocol.NumberOfPendencies; index++) {
							PendItens[index] = mProtocol.PendData[index].PendName;
						}

						i.putExtra("PendItens", PendItens);
						i.putExtra("NbrPend", mProtocol.NumberOfPendencies);

						sendBroadcast(i);
					} else {
						mBtnConsultar.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));
						mBtnConsultar.setText("PENDENCIAS");

						Intent i = new Intent("com.gui_test.PENDENCIA");

						i.putExtra("NbrPend", mProtocol.NumberOfPendencies);

						sendBroadcast(i);
					}

					break;
				}
				case 46:
					MustSendMask |= 1;/* set bit0 */
					break;

				case 48:
					MustSendMask &= ~1;/* clean bit0 */
					break;

				case 50: {
					/* Login rejected, forward the reason */
					byte[] LoginError = (byte[]) msg.obj;
					Intent LogError = new Intent("com.gui_test.SEND_LOGIN_NACK_REASON");
					LogError.putExtra("Reason", LoginError);
					sendBroadcast(LogError);
					break;
				}
				case 68:
					mRunAck.cancel();
					mProtocol.CantAcceptReason = 0;
					break;
				case 97: {
					/* Message from the client */
					byte[] ClientMsg = (byte[]) msg.obj;

					if (ClientMsg == null || msg.arg1 < 4
							|| msg.arg1 > ClientMsg.length)
						break;

					PlayNotification(R.raw.ok_sound, 2);

					int ClientMsgId = ((ClientMsg[0] & 0xff) << 24)
							+ ((ClientMsg[1] & 0xff) << 16)
							+ ((ClientMsg[2] & 0xff) << 8) + (ClientMsg[3] & 0xff);

					Intent iMsg2 = new Intent("com.gui_test.MSG_FROM_CLIENT");
					byte[] b = new byte[msg.arg1 - 4];
					System.arraycopy(ClientMsg, 4, b, 0, b.length);
					String Aux = new String(b);
					iMsg2.putExtra("MSG", Aux);
					sendBroadcast(iMsg2);

					mProtocol.sendClientMsgAck(ClientMsgId);
					break;
				}
				case 99: {
					/* New user, password and id */
					byte[] Conf = (byte[]) msg.obj;

					long MyNewUser = Conf[0] & 0xff;
					MyNewUser <<= 8;
					MyNewUser = MyNewUser + (Conf[1] & 0xff) << 8;
					MyNewUser = MyNewUser + (Conf[2] & 0xff) << 8;
					MyNewUser += (long) (Conf[3] & 0xff);

					long MyNewPass = Conf[4] & 0xff;
					MyNewPass <<= 8;
					MyNewPass = MyNewPass + (Conf[5] & 0xff) << 8;
					MyNewPass = MyNewPass + (Conf[6] & 0xff) << 8;
					MyNewPass += (long) (Conf[7] & 0xff);

					int MyNewId = Conf[8] & 0xff;
					MyNewId <<= 8;
					MyNewId += Conf[9] & 0xff;

					UpdateSpeedConfig(MyNewUser, MyNewPass, MyNewId);
					break;
				}
				case 100:
					if (Logged == false) {
						Intent iConfigClr = new Intent("com.gui_test.CONFIG_CLEAR");
						sendBroadcast(iConfigClr);
					} else {

						String DataClear = new String();
						DataClear = DefaultIPAddress
								+ "\r\n50006\r\n0\r\n" + EMPRESA_ID + "\r\n"
								+ getPackageName() + "\r\n";

						WriteConfigFile(DataClear);

						mProtocol.sendLogout(mProtocol.Latitude,
								mProtocol.Longitude);
						mProtocol.sendLogout(mProtocol.Latitude,
								mProtocol.Longitude);
						mProtocol.sendLogout(mProtocol.Latitude,
								mProtocol.Longitude);
					   RemoveSaveFile();
						FinalizeSpeed(1);
					}

					break;
				case 102:
					MustStopTcp = true;
					FinalizeSpeed(1);
					Logged = false;
					break;
				case 103: {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("APLICATIVO DESATUALIZADO!\r\nNecessário fazer update.")
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {
											final String appPackageName = getPackageName();
											try {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("market://details?id="
																+ appPackageName)));
												MustStopTcp = true;
												FinalizeSpeed(1);
												Logged = false;
											} catch (ActivityNotFoundException anfe) {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("https://play.google.com/store/apps/details?id="
																+ appPackageName)));
												MustStopTcp = true;
												FinalizeSpeed(1);
												Logged = false;
											}
										}
									})
							.setNegativeButton("CANCEL",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {
											FinalizeSpeed(1);
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
					break;
				}
				case 127: {
					byte[] AckBuffer = (byte[]) msg.obj;

					if (AckBuffer[0] == 5)
						mRunAck.cancel();

					else if (AckBuffer[0] == 6) {
						mRunNack.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						/* Feedback to the user */
						PlayNotification(R.raw.ok_sound, 2);

						Toast.makeText(getApplicationContext(),
								"Corrida cancelada com sucesso",
								Toast.LENGTH_LONG).show();

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));
					} else if (AckBuffer[0] == 15) {

						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						mBtnOnOffLine.setText("OFFLINE");
						mBtnOnOffLine.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						carStatus = 1;
						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.green_button));
						PlayNotification(R.raw.ok_sound, 2);

						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 25) {

						carStatus = 2;
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						mBtnBusy.setText("OFFLINE");
						mBtnBusy.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.red_buttom));
						PlayNotification(R.raw.ok_sound, 2);
						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 16) {

						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						carStatus = 255;

						mStatusView
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.gray_button));

						PlayNotification(R.raw.ok_sound, 2);
						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 24) {
					
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						mProtocol.CadPoint = mProtocol.CadPointDef;
						mProtocol.CadPointDef = 0;

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.yellow_button));

						BackAllButtonsToNormal();

						mBtnCad.setText("OFFLINE");
						mBtnCad.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						/* Saves the New State to the file */

						carStatus = 0;
						SaveDataFile();
						Clicked = false;

					} else if (AckBuffer[0] == 11) {
						mRunData.Collected = true;
						PlayNotification(R.raw.ok_sound, 2);

						Intent i = new Intent("com.gui_test.COLLECTED");
						i.putExtra("Collected", true);

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.CollectedTime = AuxDate.format(new Date());
						mRunData.CollectedPosition[0] = Latitude;
						mRunData.CollectedPosition[1] = Longitude;

						sendBroadcast(i);
						SavedCollected = 1;
						SaveDataFile();

					} else if (AckBuffer[0] == 12) {
						mRunData.Collected = false;
						PlayNotification(R.raw.ok_sound, 2);
						Intent i = new Intent("com.gui_test.COLLECTED");
						i.putExtra("Collected", false);

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.FinishedTime = AuxDate.format(new Date());
						mRunData.FinishedPosition[0] = Latitude;
						mRunData.FinishedPosition[1] = Longitude;

						/* Informa ao banco que a corrida foi concluída. */

						DatabaseHandler mDbSource = new DatabaseHandler(
								getApplicationContext());

						RunDatabase mRunDatabase = new RunDatabase(mRunData);

						mDbSource.updateRun(mRunDatabase);
						Log.d("DB", "Corrida atualizada.");

						mDbSource.close();
						sendBroadcast(i);
						break;
					} else if (AckBuffer[0] == 36) {
						PlayNotification(R.raw.ok_sound, 2);
						Intent i = new Intent("com.gui_test.SEND_MSG_ACK");
						sendBroadcast(i);

					} else if (AckBuffer[0] == 96) {
						PlayNotification(R.raw.ok_sound, 2);
						Intent i = new Intent("com.gui_test.SEND_MSG_ACK");
						sendBroadcast(i);

					} else if (AckBuffer[0] == 9) {
						PlayNotification(R.raw.ok_sound, 2);
						carStatus = 2;
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						if (mWaitDialog != null)
							mWaitDialog.cancel();

						BackAllButtonsToNormal();

						mBtnBusy.setText("OFFLINE");
						mBtnBusy.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gray_button));

						mStatusView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.red_buttom));
						QuittingCad = false;
						SaveDataFile();
						if (SendPositionTimer != null)
							SendPositionTimer.cancel();
						SendPositionTimer = null;

					} else if (AckBuffer[0] == 49) {
						/* Tell user the login was performed. */
						PlayNotification(R.raw.ok_sound, 2);

						/* Bcast to Login Intent so it closes */
						Intent i = new Intent("com.gui_test.SEND_LOGIN_ACK");
						sendBroadcast(i);

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss", Locale.US);
						Stats.LoginTime = AuxDate.format(new Date());
						Logged = true;
						SaveDataFile();

					} else if (AckBuffer[0] == 80) {
						// Logout by user
						if (SendingLogout == true) {
							// Tell user the logout was performed.
							PlayNotification(R.raw.ok_sound, 2);
							// Stop TcpService
							MustStopTcp = true;
							FinalizeSpeed(1);
							Logged = false;
						}
					} else if (AckBuffer[0] == 30) {
						/* Data from the cmd */
						carStatus = AckBuffer[1] & 0xff;
						mProtocol.PagPoint = ((AckBuffer[2] & 0xff) << 8)
								+ (AckBuffer[3] & 0xff);

						/* Warn that server has retreived the cmd */
						Intent i = new Intent("com.gui_test.SEND_RUN_CANCEL_ACK");
						sendBroadcast(i);

						BackAllButtonsToNormal();

						if (carStatus == 3)
							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.yellow_button));
						else {
							mBtnOnOffLine.setText("OFFLINE");
							mBtnOnOffLine
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.gray_button));

							carStatus = 1;

							mStatusView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.green_button));

						}

						mRunData.RunStatus = 4;

						SimpleDateFormat AuxDate = new SimpleDateFormat(
								"dd-MM-yyyy HH:mm:ss");
						mRunData.FinishedTime = AuxDate.format(new Date());
						mRunData.FinishedPosition[0] = Latitude;
						mRunData.FinishedPosition[1] = Longitude;

						DatabaseHandler mDbSource = new DatabaseHandler(
								getApplicationContext());
						RunDatabase mRunDatabase = new RunDatabase(mRunData);
						mDbSource.updateRun(mRunDatabase);
						mDbSource.close();
						Log.d("DB", "Corrida atualizada.");
						/* Unregister and Null mRunData */
						try {
							if (mRunDataBroadcast != null)
								unregisterReceiver(mRunDataBroadcast);
						} catch (Exception e) {
							Log.d("EXCEPTION",
									"MainActivity RunAbortAck, Unregister Receiver");
							e.printStackTrace();
						}

						mRunData = null;

						/* Canceling Active Timers */
						if (mRunAck != null)
							mRunAck.cancel();
						if (mRunNack != null)
							mRunNack.cancel();
						SaveDataFile();
					} else if (AckBuffer[0] == 97) {
						/* MessageFromClient ACK */
						Intent Msg11 = new Intent("com.gui_test.MSG_CLIENT_ACK");

						sendBroadcast(Msg11);

					}

					break;
				}
				case 170:
				case 186: {

					PlayNotification(R.raw.ok_sound, 1);
					DatabaseHandler mDbSource = new DatabaseHandler(
							getApplicationContext());

					final MessageDatabase mMsgDatabase = new MessageDatabase();

					byte[] MsgBuff = (byte[]) msg.obj;

					mProtocol.ExtractMessageInfo(MsgBuff, mMsgDatabase, msg.arg1);

					mDbSource.addMsg(mMsgDatabase);

					mMsgDatabase.setCode(mDbSource.getActualMsgCode());

					NumberOfUnreadedMsg++;

					mBtnMsgReceived.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.green_button));
					mBtnMsgReceived.setText(String
							.valueOf(NumberOfUnreadedMsg));
					mDbSource.close();

					/* Message that needs an ACK: resend it every 15 seconds until stopped */
					if (mProtocol.Command == 170) {
						if (mMsgAck != null)
							mMsgAck.cancel();
						mMsgAck = new Timer();

						mMsgAck.schedule(new TimerTask() {
							public void run() {
								mHandler.obtainMessage(6, 4, mMsgDatabase.getMsgID()).sendToTarget();
							}
						}, 1, 15000);
					}
					/*
					 * Bcast to inform Mensagens that a message has been
					 * received so occurs the uptade of the list
					 */
					Intent iMsg = new Intent("com.gui_test.NEW_MSG");
					iMsg.putExtra("MsgNbr", NumberOfUnreadedMsg);
					sendBroadcast(iMsg);
					break;
				}
				case 175:
					/* MSG-ACK stops next retry */
					if (mMsgAck != null)
						mMsgAck.cancel();
					break;
				case 255:
					if (RequestingCad) {
						RequestingCad = false;
						PlayNotification(R.raw.wrong_soung, 1);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("PONTO INVALIDO !")
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int id) {
											}
										});
						builder.create().show();
						Clicked = false;
						if (mWaitDialog != null)
							mWaitDialog.cancel();
						if (mWaitingTimer != null)
							mWaitingTimer.cancel();
						break;
					}
					if (!Logged) {
						/* Tell user that login didnt work. */
						PlayNotification(R.raw.wrong_soung, 1);
						Intent i = new Intent("com.gui_test.SEND_LOGIN_NACK");
						sendBroadcast(i);
					}
					break;
				default:
					break;
				}

				break;

			case 5: {
				/* Timeout */
				String aux = mStatusView.getText().toString();
				PlayNotification(R.raw.wrong_soung, 1);

				mStatusView.setText("SEM RESPOSTA DA CENTRAL.\rTENTE NOVAMENTE.");

				SystemClock.sleep(2000);
				mStatusView.setText(aux);

				/*
				 * Ativa Botões quando receber Timeout
				 */
				Clicked = false;
				
				break;
			}
			case 6:
				if (msg.arg1 == 0) {
					BackAllButtonsToNormal();

					mBtnOnOffLine.setText("OFFLINE");
					mBtnOnOffLine.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.gray_button));

					carStatus = 1;
					mStatusView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.green_button));
					PlayNotification(R.raw.ok_sound, 2);

					QuittingCad = false;
					SaveDataFile();

					mHandler.obtainMessage(6, 100, 0).sendToTarget();
				} else if (msg.arg1 == 1) {
					BackAllButtonsToNormal();

					carStatus = 255;

					mStatusView
							.setBackgroundDrawable(getResources().getDrawable(
									 R.drawable.gray_button));
					PlayNotification(R.raw.ok_sound, 2);

					QuittingCad = false;
					SaveDataFile();

					mHandler.obtainMessage(6, 100, 0).sendToTarget();
				} else if (msg.arg1 == 2) {
					mProtocol.sendCadPoint(Latitude, Longitude);
				} else if  (msg.arg1 == 3) {
					carStatus = 2;
					if (mWaitingTimer != null)
						mWaitingTimer.cancel();
					if (mWaitDialog != null)
						mWaitDialog.cancel();

					BackAllButtonsToNormal();

					mBtnBusy.setText("OFFLINE");
					mBtnBusy.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.gray_button));

					mStatusView.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.red_buttom));
					PlayNotification(R.raw.ok_sound, 2);
					QuittingCad = false;
					SaveDataFile();
					mHandler.obtainMessage(6, 100, 0).sendToTarget();
				} else if (msg.arg1 == 4) {
					mProtocol.sendMessageAck(msg.arg2);
				} else if (msg.arg1 == 100) {
					if (NEW_STATUS_REPORT_PROTOCOL) {
						int report_status = 0;
						int report_point = 0;

						/* Defines the current point */
						if (carStatus == 0)
							report_point = mProtocol.CadPoint;
						else if (carStatus == 3)
							report_point = mProtocol.PagPoint;
						else
							report_point = 0;

						/* Creates the data that will be sent to the server */
						String AppData = new String();
						AppData = VersionName + "|" + EmpresaName + "|"
								+ UniqueDeviceID + "\r\n";

						if (Logged == true) {
							if (mRunData != null) {
								report_status = (mRunData.RunCallStatus << 4);
								if (mRunData.Collected == true)
									report_status++;

								mProtocol.sendStatusReport(1, carStatus,
										report_status, mRunData.RunNumber,
										report_point, Latitude, Longitude,
										LastLoggedUser, AppData);
							} else
								mProtocol.sendStatusReport(1, carStatus,
										report_status, (long) 0, report_point,
										Latitude, Longitude, LastLoggedUser,
										AppData);
						} else
							mProtocol.sendStatusReport(0, carStatus,
									report_status, (long) 0, report_point,
									Latitude, Longitude, LastLoggedUser,
									AppData);
					} else
						mProtocol.sendLocation(Latitude, Longitude);

					Intent i = new Intent(KeepAliveString);
					sendBroadcast(i);
					Log.d("MAIN KEEPALIVE", "Sending KEEPALIVE");
				}
				break;
			case 7:
				/* Dereg distancia ou dereg velocidade */
				if (msg.arg1 == 0)
				/* CMD Por Distancia */
				{
					mWaitDialog = ProgressDialog.show(MainActivity.this, "",
							"Descadastrando carro por distancia...");
				} else if (msg.arg1 == 1) {
					/* CMD Por Velocidade */
					mWaitDialog = ProgressDialog.show(MainActivity.this, "",
							"Descadastrando carro por velocidade...");
				}
				PlayNotification(R.raw.wrong_soung, 3);
				mWaitingTimer = new Timer();
				mWaitingTimer.schedule(new TimerTask() {
					int retry_attempts;

					{

						retry_attempts = 0;

					}

					public void run() {
						retry_attempts++;
						if (retry_attempts < 2)
							mProtocol.sendQuitCad(mProtocol.QuitCadReason,
									mProtocol.Latitude, mProtocol.Longitude);
						else {
							mWaitDialog.cancel();
							mWaitingTimer.cancel();
							Clicked = false;
							QuittingCad = false;
							mHandler.obtainMessage(8).sendToTarget();
						}
					}
				}, 50, 30000);

				break;
			case 8:
				PlayNotification(R.raw.ok_sound, 2);
				carStatus = 2;
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				if (mWaitDialog != null)
					mWaitDialog.cancel();

				BackAllButtonsToNormal();

				mBtnBusy.setText("OFFLINE");
				mBtnBusy.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gray_button));

				mStatusView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.red_buttom));
				QuittingCad = false;
				SaveDataFile();
				if (SendPositionTimer != null)
					SendPositionTimer.cancel();
				SendPositionTimer = null;
				break;
			case 12: {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("APLICATIVO DESATUALIZADO!\r\nNecessário fazer update.\r\n\r\nSua Versão: "+ VersionName + "\r\nAtual: "+msg.obj)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										final String appPackageName = getPackageName();
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ appPackageName)));
											MustStopTcp = true;
											FinalizeSpeed(1);
											Logged = false;
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://play.google.com/store/apps/details?id="
															+ appPackageName)));
											MustStopTcp = true;
											FinalizeSpeed(1);
											Logged = false;
										}
									}
								})
						.setNegativeButton("CANCEL",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										FinalizeSpeed(1);
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			
				break;
			}
			case 250:
				if (mWaitDialog != null)
					mWaitDialog.cancel();
				mWaitDialog = ProgressDialog.show(MainActivity.this,
						"Finalizando SpeedTaxi.", "Aguarde...");
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				mWaitingTimer = new Timer();
				mWaitingTimer.schedule(new TimerTask() {
					int retry_attempts;
					{
						retry_attempts = 0;
					}
					public void run() {
						retry_attempts++;
						if (retry_attempts < 5)
							mProtocol.sendLogout(mProtocol.Latitude,
									mProtocol.Longitude);
						else {
							mWaitDialog.cancel();
							mWaitingTimer.cancel();
							Clicked = false;
							SendingLogout = false;
						}
					}
				}, 50, 15000);
				break;
			case 251:
				UpdateStatusView();
				break;
			case 300:
				TcpHandler.obtainMessage(2).sendToTarget();
				break;
			case 400: {
				/* The user has clicked to accept the run. Send the ACK response to the server. */

				/* Change the status to "ocupado" */
				carStatus = 2;
				mRunData.RunCallStatus = 1; /* Status = Accepted */

				mStatusView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.red_buttom));

				BackAllButtonsToNormal();

				mBtnBusy.setText("OFFLINE");
				mBtnBusy.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gray_button));

				/* Statitstics */
				Stats.RunsAccepted++;

				/* The ACK will be send to the server every 15 seconds */
				if (mRunAck != null)
					mRunAck.cancel();
				if (mRunNack != null)
					mRunNack.cancel();

				mRunAck = new Timer();
				mRunAck.schedule(new TimerTask() {
					public void run() {
						mProtocol.sendRunAck(mRunData.RunNumber);
					}
				}, 100, 15000);

				/* Register BroadCast received when Save_AC_AE Activity is Finished */
				mRunDataBroadcast = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						String result = intent.getExtras().getString("CMD");

						if (result.equals("SEND_AC")) {
							mProtocol.sendAC(mRunData.RunNumber,
									mProtocol.Latitude, mProtocol.Longitude);
						} else if (result.equals("SEND_AE")) {
							/*
							 * Conditions to check AE Data. It has to be Voucher
							 * or Wappa
							 */
							if (mRunData.RunPayment.contains("VOUCHER")
									|| mRunData.RunPayment.contains("WAPPA")) {

								mProtocol.km_init = intent.getLongExtra(
										"VoucherKmInit", 0);
								mProtocol.km_end = intent.getLongExtra(
										"VoucherKmEnd", 0);
								mProtocol.voucher_nbr = intent.getLongExtra(
										"VoucherCode", 0);
								mProtocol.voucher_value = intent.getLongExtra(
										"VoucherValue", 0);
								mProtocol.voucher_obs = intent.getLongExtra(
										"VoucherAddData", 0);

								mProtocol.sendAE(mRunData.RunNumber,
										mProtocol.Latitude, mProtocol.Longitude,
										true);

							} else {
								/*
								 * Client did not pay with Voucher or Wappa:
								 * erase AE Data and send AE
								 */
								mProtocol.km_init = 0;
								mProtocol.km_end = 0;
								mProtocol.voucher_nbr = 0;
								mProtocol.voucher_value = 0;
								mProtocol.voucher_obs = 0;
								
								mProtocol.sendAE(mRunData.RunNumber,
										mProtocol.Latitude, mProtocol.Longitude,
										false);

							}
						}

					}
				};

				mRunData.RunStatus = 0;
				mRunData.RunCallStatus = 1; /* Status = Accepted */

				DatabaseHandler mDbSource = new DatabaseHandler(
						getApplicationContext());

				RunDatabase mRunDatabase = new RunDatabase(mRunData);

				mDbSource.addRun(mRunDatabase);

				Log.d("DB",
						"Corrida Salva. Total de corridas: "
								+ mDbSource.getRunsCount());

				mRunData.Code = mDbSource.getActualRunCode();

				mDbSource.close();

				Intent mRun = new Intent(MainActivity.this,
						com.alterix.speed.lider.RunDataActivity.class);
				mRun.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mRun.putExtra("mRunData", mRunData);

				/* Register Receiver */
				IntentFilter mIntFilter = new IntentFilter("com.gui_test.SEND_AC_AE");
				registerReceiver(mRunDataBroadcast, mIntFilter);

				/* Flag to control the SavedFile */
				SavedCollected = 0;
				SaveDataFile();

				CreateNotification = false;

				RunDataActivity.mMainHandler = mHandler;

				startActivity(mRun);

				break;
			}
			case 401:
			case 402: {

				carStatus = 255;

				BackAllButtonsToNormal();

				mStatusView
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.gray_button));

				/* Enviar o runACK = NACK */
				mProtocol.RunToNack = mRunData.RunNumber;
				if (mRunAck != null)
					mRunAck.cancel();
				if (mRunNack != null)
					mRunNack.cancel();

				mRunNack = new Timer();
				mRunNack.schedule(new TimerTask() {
					public void run() {
						mProtocol.sendRunNack(mProtocol.RunToNack);
					}
				}, 100, 15000);

				/* Salva a corrida no banco como recusada (401) ou perdida (402) */
				if (msg.what == 401) {
					mRunData.RunStatus = 1;
					Stats.RunsRefused++;
				} else {
					mRunData.RunStatus = 2;
					Stats.RunsLost++;
				}

				/*
				 * Delete Data from corridas otherwise there will be a lot of
				 * data on the listview and it will be tiny
				 */
				mRunData.Client = "";
				mRunData.Address = "";
				mRunData.AdditionalInfo = "";
				mRunData.RunPayment = "";
				mRunData.RunType = "";

				DatabaseHandler mDbSource2 = new DatabaseHandler(
						getApplicationContext());

				RunDatabase mRunDatabase2 = new RunDatabase(mRunData);

				mDbSource2.addRun(mRunDatabase2);

				Log.d("DB",
						"Corrida Salva. Total de corridas: "
								+ mDbSource2.getRunsCount());

				mDbSource2.close();

				mRunData = null;

				SaveDataFile();

				CreateNotification = true;

				if (!IsInForground)
					mWaitDialog = ProgressDialog.show(MainActivity.this, "",
							"Cancelando a Corrida. Aguarde...");

				break;
			}
			case 403:

				/* Desbloqueia o BroadCast */
				try {
					unregisterReceiver(mRunDataBroadcast);
				} catch (Exception e) {
					Log.d("EXCEPTION",
							"MainActivity 403, Unregister Receiver");
					e.printStackTrace();
				}

				BackAllButtonsToNormal();

				mBtnOnOffLine.setText("OFFLINE");
				mBtnOnOffLine.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.gray_button));

				carStatus = 1;

				mStatusView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_button));

				/* Cancelando Timers ativos */
				if (mWaitDialog != null)
					mWaitDialog.cancel();
				if (mWaitingTimer != null)
					mWaitingTimer.cancel();
				if (mRunAck != null)
					mRunAck.cancel();
				if (mRunNack != null)
					mRunNack.cancel();

				mRunData = null;

				SaveDataFile();
				break;
			case 404: {
				SimpleDateFormat AuxDate = new SimpleDateFormat(
						"dd-MM-yyyy HH:mm:ss");

				mRunData.FinishedTime = AuxDate.format(new Date());
				mRunData.FinishedPosition[0] = Latitude;
				mRunData.FinishedPosition[1] = Longitude;

				mRunData.RunStatus = 3;
				DatabaseHandler mDbSource3 = new DatabaseHandler(
						getApplicationContext());
				RunDatabase mRunDatabase3 = new RunDatabase(mRunData);
				mDbSource3.updateRun(mRunDatabase3);
				Log.d("DB", "Corrida atualizada.");
				mDbSource3.close();
				SaveDataFile();
				break;
			}
			case 500:
				mProtocol.sendPanic(mProtocol.Latitude, mProtocol.Longitude);
				break;
			default:
				break;
			}
		}
	};

	/* Dialogs */
	ProgressDialog mWaitDialog;				/* Dialog shown each time a command is send and waiting to ACK from server */
	Timer mWaitingTimer;					/* This Timer is used in each command that waits for an ACK */
	/* Help Variables */
	private PowerManager.WakeLock wl; 		/* Can acquire Wake Lock for off screen operations */
	public boolean ScreenOn = true;			/* true if screen is ON */
	public boolean Clicked = false;			/* true if any button has been clicked recently and it's waiting for an ACK or Timeout */
	public boolean MustStopTcp = false;
	public boolean CreateNotification = true;
	public boolean IsInForground = false;
	public boolean Logged = false;
	public boolean NEW_STATUS_REPORT_PROTOCOL = true;
	public static boolean BeepPendWhenOffline = true;
	public static boolean PopPendOnScreen = false;
	public boolean ShowAddressWhenReceive = true;
	public static String EmpresaName;
	public static int LastLoggedUser;
	public static String EMPRESA_ID;
	public static String DefaultIPAddress;
	public static String VersionName;
	/* Database */
	StatisticsInfo Stats;
	public int NumberOfUnreadedMsg = 0;
	
	public Boolean SendingLogout = false;
	public RunDataStorage mRunData;
	public String KeepAliveString;
	boolean RequestingCad = false;
	public boolean QuittingCad = false;
	protected boolean Stopped;
	// BUTTON
	TextView mStatusView;
	Button mBtnOnOffLine;
	Button mBtnConsultar;
	Button mBtnBusy;
	Button mBtnCad;
	Button mBtnMsgReceived;
	// BUTTON
}
