/*
 * Checks four app behaviours end to end against the CentralStandIn central: browsing saved runs,
 * Info settings written to files and read at the next start, the navigate button's intents, and
 * restoring login and run state from saved.dat. The helpers put state where the app looks for it
 * at launch, so addRun and writeSaved must run before the start they are meant to affect. Run rows
 * go straight into the app's database through DatabaseHandler, and saved.dat is written with the
 * app's own EncodeConfig.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 15, 16, 17 and 23 of shared/JOBS.md: saved runs, settings, navigation, restore. */
public class AppFilesJobsTest extends AppTest {

	/**
	 * Resolves a name inside the SpeedCell folder of external storage, where navtype.dat,
	 * app_conf.dat and saved.dat are read; file("") gives the folder itself.
	 */
	static File file(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "SpeedCell"), name);
	}

	/**
	 * Inserts a run row through its own DatabaseHandler, which it closes, and returns the code the
	 * database gave that row.
	 */
	static int addRun(long number, int status) {
		RunDataStorage run = new RunDataStorage(null, null);
		run.RunNumber = number;
		run.RunStatus = status;
		run.Client = "Cliente " + number;
		run.Address = "Rua " + number;
		run.RunPayment = "DINHEIRO";
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addRun(new RunDatabase(run));
		// Read right after the insert, so it is the new row's code; savedRunInProgressReopens
		// writes that code into saved.dat.
		int code = db.getActualRunCode();
		db.close();
		return code;
	}

	@Test
	public void savedRunsBrowseAndWrap() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnRuns);
		// With no rows the screen shows the empty text; leaving it lets the next open read the
		// rows added below.
		assertEquals("Nenhuma corrida salva.", text(device.find(SavedRunsActivity.class), R.id.SavedRunData));
		click(device.find(SavedRunsActivity.class), R.id.btnSaveRunsBack);
		// Run 1002 is added last and is shown first, and its status 3 appears as CANCELADA PELA
		// CENTRAL.
		addRun(1001, 0);
		addRun(1002, 3);
		click(main, R.id.btnRuns);
		SavedRunsActivity runs = device.find(SavedRunsActivity.class);
		assertTrue(text(runs, R.id.SavedRunData).contains("Código da Corrida: 1002"));
		assertTrue(text(runs, R.id.SavedRunData).contains("Condição: CANCELADA PELA CENTRAL"));
		// Next moves to the older run and Previous returns to the newer one.
		click(runs, R.id.btnNext);
		assertTrue(text(runs, R.id.SavedRunData).contains("Código da Corrida: 1001"));
		click(runs, R.id.btnPrevious);
		assertTrue(text(runs, R.id.SavedRunData).contains("Código da Corrida: 1002"));
	}

	@Test
	public void infoSettingsAreSavedAndReadBackAtTheNextStart() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnMainInfo);
		InfoActivity info = device.find(InfoActivity.class);
		assertTrue(text(info, R.id.tvInfo).contains("Hora de Login: " + main.Stats.LoginTime));
		assertTrue(text(info, R.id.tvInfo).contains("Carro: 101"));
		click(info, R.id.radio1);
		click(info, R.id.chkBeep);
		// Choosing radio1 writes 1 as the first byte of navtype.dat, and the beep box leaves
		// app_conf.dat as two CRLF lines, 1 then 0.
		assertEquals(1, Files.readAllBytes(file("navtype.dat").toPath())[0]);
		assertEquals("1\r\n0\r\n", new String(Files.readAllBytes(file("app_conf.dat").toPath())));

		// The statics are set opposite to what was saved, so the asserts after the restart pass
		// only if the start reads them back from the files.
		device.shutdown();
		MainActivity.UseWaze = false;
		MainActivity.BeepPendWhenOffline = true;
		loggedIn();
		assertTrue(MainActivity.UseWaze);
		// A checked chkBeep comes back as BeepPendWhenOffline false.
		assertFalse(MainActivity.BeepPendWhenOffline);
		click(device.main(), R.id.btnMainInfo);
		info = device.find(InfoActivity.class);
		assertTrue(((CheckBox) info.findViewById(R.id.chkBeep)).isChecked());
		assertTrue(((android.widget.RadioButton) info.findViewById(R.id.radio1)).isChecked());
	}

	@Test
	public void navigateOpensGoogleOrWazeOrItsMarketPage() throws Exception {
		MainActivity main = loggedIn();
		MainActivity.UseWaze = false;
		main.findViewById(R.id.btnNavigate).performClick();
		// The query is empty because no destination is loaded.
		assertEquals(Uri.parse("google.navigation:q="), shadowOf(device.app).getNextStartedActivity().getData());

		MainActivity.UseWaze = true;
		// Robolectric now fails to start any activity no installed app resolves; only the market
		// intent is registered, so the Waze choice must fall back to its market page.
		shadowOf(device.app).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(market, store);
		main.findViewById(R.id.btnNavigate).performClick();
		assertEquals(market.getData(), shadowOf(device.app).getNextStartedActivity().getData());
	}

	/**
	 * Creates the folder first, then writes the text encoded by EncodeConfig; a bare MainActivity
	 * is built only to reach that encoder.
	 */
	static void writeSaved(String saved) throws Exception {
		file("").mkdirs();
		try (FileOutputStream out = new FileOutputStream(file("saved.dat"))) {
			out.write(new MainActivity().EncodeConfig(saved));
		}
	}

	@Test
	public void savedStateRestoresLoginStatusAndPoint() throws Exception {
		// The record carries the fields asserted below: the logged flag, point 12, user 1234, the
		// login time and five runs received.
		writeSaved("1\r\n0\r\n12\r\n0\r\n0\r\n1234\r\n17-12-2026 08:00:00\r\n3\r\n1\r\n5\r\n1\r\n");
		// No credentials are given, so a logged state and no login screen can only come from
		// saved.dat.
		start(null, null);
		MainActivity main = device.main();
		assertTrue(main.Logged);
		assertNull(device.find(LoginActivity.class));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("CADASTRADO NO PONTO 12"), 5));
		assertEquals("17-12-2026 08:00:00", main.Stats.LoginTime);
		assertEquals(5, main.Stats.RunsReceived);
	}

	@Test
	public void savedRunInProgressReopens() throws Exception {
		int code = addRun(2002, 0);
		// The record names the row code just added, so the app reopens that run and shows it as
		// PASSAGEIRO A BORDO.
		writeSaved("1\r\n2\r\n0\r\n" + code + "\r\n1\r\n1234\r\n\r\n0\r\n0\r\n0\r\n0\r\n");
		start(null, null);
		assertTrue(device.turnUntil(() -> device.find(RunDataActivity.class) != null, 5));
		RunDataActivity run = device.find(RunDataActivity.class);
		assertEquals(2002, run.mRunData.RunNumber);
		assertTrue(text(run, R.id.tvRunData).endsWith("PASSAGEIRO A BORDO"));
	}
}
