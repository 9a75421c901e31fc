/*
 * Covers the link to the central: the periodic status report, the service restarting a stopped
 * app, logout on a double back press, commands the central sends, and how the frame parser handles
 * split, joined and corrupted frames. Operator commands go through the CentralStandIn central, and
 * raw frames are written with writeRaw to reach the parser byte for byte.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import central.CentralStandIn;

/** Jobs 20, 21 and 22 of shared/JOBS.md, and the rules of the frame parser. */
public class LinkJobsTest extends AppTest {

	@Test
	public void keepaliveReportsAndServiceRestartsAStoppedApp() throws Exception {
		loggedIn();
		position(-25.41, -49.25);
		// Status 255 and point 0 are what the report carries for a logged-in car with no run and
		// no point; the wait is up to 35.
		assertTrue(device.turnUntil(() -> centralLog.toString().contains("STATUS REPORT logged 1 status 255 run 0 run status 0 point 0 user 1234 at -25.41000,-49.25000"), 35));

		// Destroys the top screen and empties the task list, then sets KeepAliveTime 61 s in the
		// past so the service sees a stopped app and starts MainActivity again.
		Device.Screen screen = device.stack.remove(0);
		screen.controller.pause().stop().destroy();
		shadowOf((android.app.ActivityManager) device.app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.emptyList());
		device.service.get().KeepAliveTime = System.currentTimeMillis() - 61000;
		assertTrue(device.turnUntil(() -> device.main() != null, 25));
	}

	@Test
	public void backTwiceLogsOutAndEndsTheApp() throws Exception {
		MainActivity main = loggedIn();
		for (int i = 0; i < 3; i++)
			main.findViewById(R.id.statusView).performClick();
		// The first back press only warns; the second logs out.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Pressione novamente para sair.", ShadowToast.getTextOfLatestToast());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(central("LOGOUT"));
		assertTrue(device.turnUntil(() -> device.stack.isEmpty() && !device.serviceRunning(), 10));
		// Idling after the pause runs delayed work posted on the way out before teardown.
		Thread.sleep(5500);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void configurationAndMustSendStatus() throws Exception {
		MainActivity main = loggedIn();
		// The fourth number, 5, arrives as MaxLocTime 300, five times sixty, while the other
		// fields arrive unchanged.
		operator("config 101 1 500 5 200 2 3");
		assertTrue(device.turnUntil(() -> main.mProtocol.Config.WhenToLoc == 3, 5));
		LthProtocol.ConfigData config = main.mProtocol.Config;
		assertEquals(1, config.LocType);
		assertEquals(500, config.MaxLocDistance);
		assertEquals(300, config.MaxLocTime);
		assertEquals(200, config.MaxDeregDistance);
		assertEquals(2, config.ScaleFactor);

		operator("mustsend 101 on");
		// While mustsend is on the app repeats its status, waited for up to 17.
		assertTrue(device.turnUntil(() -> centralLog.toString().contains("REPEAT STATUS"), 17));
		operator("mustsend 101 off");
		assertTrue(device.turnUntil(() -> main.MustSendMask == 0, 5));
	}

	@Test
	public void credentialsClearAndStopFromTheCentral() throws Exception {
		// A wrong password is refused and the login screen stays, so the central can rewrite its
		// fields.
		start("1234", "1");
		assertTrue(central("refused"));
		LoginActivity login = device.find(LoginActivity.class);
		operator("credentials 101 4321 8765 101");
		assertTrue(device.turnUntil(() -> text(login, R.id.etUser).equals("4321") && text(login, R.id.etPass).equals("8765"), 5));
		operator("clear 101");
		assertTrue(device.turnUntil(() -> text(login, R.id.etUser).isEmpty() && text(login, R.id.etPass).isEmpty(), 5));
		operator("stop 101");
		assertTrue(device.turnUntil(() -> device.main() == null && !device.serviceRunning(), 10));
	}

	@Test
	public void outdatedAppSaysSo() throws Exception {
		loggedIn();
		operator("outdated 101");
		assertTrue(device.turnUntil(() -> dialogMessage().startsWith("APLICATIVO DESATUALIZADO!"), 5));
	}

	@Test
	public void parserJoinsSplitFramesSeparatesJoinedOnesAndDropsBadChecksums() throws Exception {
		MainActivity main = loggedIn();
		long rtId = MainActivity.RtId;
		// A type 42 frame with two fields, each ended by '|', gives two pendencies.
		byte[] pend = CentralStandIn.frame(rtId, 42, "A|B|".getBytes());
		// The frame is cut after 6 bytes with a turn between writes, so the parser must keep the
		// first part until the rest arrives.
		central.writeRaw(101, java.util.Arrays.copyOfRange(pend, 0, 6));
		device.turn(0.3);
		central.writeRaw(101, java.util.Arrays.copyOfRange(pend, 6, pend.length));
		assertTrue(device.turnUntil(() -> main.mProtocol.NumberOfPendencies == 2, 5));

		byte[] must = CentralStandIn.frame(rtId, 46, new byte[0]);
		byte[] one = CentralStandIn.frame(rtId, 42, "C|".getBytes());
		// One write holding two frames: type 46 sets MustSendMask to 1 and the one-field type 42
		// frame leaves a single pendency.
		central.writeRaw(101, joined(must, one));
		assertTrue(device.turnUntil(() -> main.MustSendMask == 1 && main.mProtocol.NumberOfPendencies == 1, 5));

		byte[] bad = CentralStandIn.frame(rtId, 42, "X|Y|Z|".getBytes());
		// XOR with 0x55 changes the last byte so the checksum fails; the three-field frame is
		// dropped and the count stays at 1.
		bad[bad.length - 1] ^= 0x55;
		central.writeRaw(101, bad);
		// A valid type 48 frame after the bad one clears the mask, showing the parser recovered.
		central.writeRaw(101, CentralStandIn.frame(rtId, 48, new byte[0]));
		assertTrue(device.turnUntil(() -> main.MustSendMask == 0, 5));
		assertEquals(1, main.mProtocol.NumberOfPendencies);
	}
}
