/*
 * Drives the app from a cold start through login and the store version check, asserting on screen
 * texts, static MainActivity fields and the central's log. Every wait is a device turn bounded by
 * seconds of real time, so a condition that never holds fails its assertion instead of hanging.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import store.StoreStandIn;

/** Jobs 1, 2 and 25 of shared/JOBS.md: start, log in, store check. */
public class StartJobsTest extends AppTest {

	@Test
	public void startOpensMainScreenServiceLinkAndLogin() throws Exception {
		start(null, null);
		MainActivity main = device.main();
		int[] buttons = { R.id.btnFree, R.id.btnCad, R.id.btnBusy, R.id.btnConsultar, R.id.btnMessages, R.id.btnNavigate,
				R.id.btnRuns, R.id.btnPoints, R.id.btnMsgReceived, R.id.btnMainInfo };
		// Paired by index with buttons: the loop runs over buttons.length, so both arrays must
		// keep the same order, and a word missing at the end throws
		// ArrayIndexOutOfBoundsException.
		String[] words = { "LIVRE", "CADASTRAR", "OCUPADO", "PENDENCIAS", "MENSAGENS", "NAVEGAR", "CORRIDAS", "PONTOS", "0", "INFO" };
		for (int i = 0; i < buttons.length; i++)
			assertEquals(words[i], text(main, buttons[i]));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("OFFLINE"), 5));
		// 7 shifted left 16 bits is 458752, and adding car 101 gives 458853; CentralStandIn takes
		// rtId & 0xFFFF, so it still logs this car as 101.
		assertEquals((7L << 16) | 101, MainActivity.RtId);
		assertEquals("127.0.0.1", MainActivity.ServerHost);
		assertNotNull(device.find(LoginActivity.class));
		assertTrue(device.serviceRunning());
		assertTrue(central("link opened"));
	}

	@Test
	public void loginAckClosesLoginScreen() throws Exception {
		MainActivity main = loggedIn();
		assertTrue(central("LOGIN user 1234 accepted"));
		// Two, two and four digits joined by dashes, then hours, minutes and seconds.
		assertTrue(main.Stats.LoginTime.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void refusedLoginSaysSoAndStays() throws Exception {
		start("1234", "9999");
		assertTrue(central("LOGIN user 1234 refused"));
		LoginActivity login = device.find(LoginActivity.class);
		assertTrue(device.turnUntil(() -> text(login, R.id.tvLoginStatus).contains("SENHA INVALIDA"), 5));
		assertTrue(text(login, R.id.tvLoginStatus).startsWith("Login recusado."));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void backOnLoginEndsTheApp() throws Exception {
		start(null, null);
		device.find(LoginActivity.class).onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(device.turnUntil(() -> device.stack.isEmpty() && !device.serviceRunning(), 10));
	}

	@Test
	public void storeCheckWarnsOnlyOfAnotherVersion() throws Exception {
		// Expects no toast when the store answers 1.0 and the toast when it answers 2.0; each call
		// starts and shuts down its own run of the app.
		assertTrue(!outdatedToastAtStart("1.0"));
		assertTrue(outdatedToastAtStart("2.0"));
	}

	/** Starts the app with the store's stand-in at `version`; answers whether the outdated toast showed. */
	private boolean outdatedToastAtStart(String version) throws Exception {
		ByteArrayOutputStream storeLog = new ByteArrayOutputStream();
		StoreStandIn store = new StoreStandIn(version, new PrintStream(storeLog, true));
		store.start(443);
		try {
			start(null, null);
			boolean shown = device.turnUntil(() -> ShadowToast.showedToast("APP Desatualizado. "), 5);
			// Holds whether or not the toast showed, so a missing toast cannot come from the
			// request never reaching the store.
			assertTrue(storeLog.toString().contains("GET /store/apps/details?id=com.alterix.speed.lider"));
			device.shutdown();
			return shown;
		} finally {
			store.close();
		}
	}
}
