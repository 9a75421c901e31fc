/*
 * Base for the app tests: each test gets a new CentralStandIn central with user 1234 and points
 * 12, 20 and 21, listening on a port the system picks. Device runs the app as car 101 under
 * Robolectric and advances it with turn and turnUntil. The helpers click, answer dialogs, feed GPS
 * fixes and wait for text to appear in the central's log. After each test the app's static panic
 * state is reset, the device is shut down and the central is closed.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import central.CentralStandIn;

/** The app started as the README starts it, against the central's stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * position() is called with these, so atPoint12 stands exactly on point 12.
	 */
	static final double POINT_LAT = -25.43, POINT_LON = -49.27;

	/**
	 * The central prints its view of every frame into this buffer, which central() searches.
	 */
	final ByteArrayOutputStream centralLog = new ByteArrayOutputStream();
	CentralStandIn central;
	int port;
	Device device;

	@Before
	public void startCentral() throws Exception {
		central = new CentralStandIn(new PrintStream(centralLog, true));
		central.addUser(1234, "5678");
		central.addPoint(12, POINT_LAT, POINT_LON);
		central.addPoint(20, -25.50, -49.30);
		central.addPoint(21, -25.501, -49.301);
		// Port 0 lets the system choose a free port; the chosen one is returned and handed to
		// Device.
		port = central.start(0);
	}

	@After
	public void stop() throws Exception {
		// PanicTimer and PanicStatus are static and outlive the device, so they are cleared here
		// to keep a pending timer or flag from reaching the next test.
		if (MainActivity.PanicTimer != null)
			MainActivity.PanicTimer.cancel();
		MainActivity.PanicStatus = false;
		if (device != null)
			device.shutdown();
		central.close();
	}

	Device start(String user, String pass) throws Exception {
		// Car number 101 is the one every operator command in the tests addresses.
		device = Device.start(port, 101, user, pass, System.out);
		return device;
	}

	/** Started and logged in as user 1234. */
	MainActivity loggedIn() throws Exception {
		start("1234", "5678");
		// Logged alone is not enough; the login screen must also have closed.
		assertTrue(device.turnUntil(() -> device.main() != null && device.main().Logged && device.find(LoginActivity.class) == null, 20));
		return device.main();
	}

	/** Logged in, at point 12's position, registered there with CADASTRAR. */
	MainActivity atPoint12() throws Exception {
		MainActivity main = loggedIn();
		position(POINT_LAT, POINT_LON);
		click(main, R.id.btnCad);
		confirm();
		// Shows the CADASTRAR request reached the central from the position of point 12.
		assertTrue(central("points near: [12]"));
		return main;
	}

	/** Turns the app until the central has printed `text`. */
	boolean central(String text) {
		// Keeps turning the app, up to a limit of 20, until the text shows up.
		return device.turnUntil(() -> centralLog.toString().contains(text), 20);
	}

	/** Two frames as one write's bytes. */
	static byte[] joined(byte[] first, byte[] second) {
		// copyOf leaves the tail zeroed and arraycopy fills it: frames of 10 and 7 bytes give 17
		// bytes with the second starting at index 10.
		byte[] both = java.util.Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	void operator(String line) throws Exception {
		central.command(line);
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// The short turn lets work posted by the click run before the test reads the screen.
		device.turn(0.1);
	}

	/** Presses a button of the dialog on screen. */
	void answer(int which) {
		// Assumes a dialog is open; with none, getButton would be called on null.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		device.turn(0.1);
	}

	void confirm() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no dialog exists, so a startsWith check stays false while
		// waiting.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private long fixTime = android.os.SystemClock.elapsedRealtimeNanos();

	/** The phone's GPS reports a position, 31 s after its last one. */
	void position(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// Each call advances the fix's elapsed time by 31 s: two calls give fixes 31 s and 62 s
		// after the test began.
		location.setElapsedRealtimeNanos(fixTime += 31_000_000_000L);
		shadowOf((LocationManager) device.app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
		device.turn(0.2);
	}
}
