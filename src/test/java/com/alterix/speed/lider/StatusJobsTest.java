/*
 * Checks status changes, a run offer during lost connection, taxi-point registration and leaving,
 * and panic frames, all from a logged-in MainActivity. Each test acts through clicks and confirmed
 * dialogs, then waits on the status line, a dialog, a toast or a line in the central's log.
 * Counting occurrences in centralLog before and after a wait shows that nothing new was sent.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 18, 19 and 24 of shared/JOBS.md: status, taxi point, panic, position, connection. */
public class StatusJobsTest extends AppTest {

	@Test
	public void statusButtonsChangeStatusLineAndReport() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnFree);
		assertEquals("Confirma mudança de estado?", dialogMessage());
		confirm();
		// The trailing space keeps "status 1" from matching a longer number such as 12 or 127,
		// because CentralStandIn prints " run " right after the status value.
		assertTrue(central("STATUS REPORT logged 1 status 1 "));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("LIVRE"), 3));
		// Opaque black in ARGB; the busy state below turns the line opaque white, 0xFFFFFFFF.
		assertEquals(0xFF000000, ((TextView) main.findViewById(R.id.statusView)).getCurrentTextColor());
		assertEquals("OFFLINE", text(main, R.id.btnFree));

		click(main, R.id.btnBusy);
		confirm();
		assertTrue(central("STATUS REPORT logged 1 status 2 "));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("OCUPADO"), 3));
		assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.statusView)).getCurrentTextColor());

		// Two confirmed taps on the free button; the check needs only that a report with status
		// 255 arrives and that the line returns to OFFLINE.
		click(main, R.id.btnFree);
		confirm();
		click(main, R.id.btnFree);
		confirm();
		assertTrue(central("STATUS REPORT logged 1 status 255 "));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("OFFLINE"), 3));
	}

	@Test
	public void withoutConnectionButtonsRefuseAndRunOfferPauses() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnFree);
		confirm();
		// In the run form of CentralStandIn.command this is car 101 and run 4097, with type and
		// payment padded into fixed fields of 7 and 9 characters, then three pipe-separated
		// fields.
		operator("run 101 4097 COMUM DINHEIRO Ana|Rua das Flores, 10 - Centro|Casa azul");
		assertTrue(device.turnUntil(() -> device.find(ReceivedRun.class) != null, 10));
		ReceivedRun offer = device.find(ReceivedRun.class);

		ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		device.app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.turn(0.2);
		assertEquals(0, MainActivity.NetworkConnState);
		assertTrue(offer.Clicked);
		// The offer's text, read once the connection is gone, must be the same two seconds later,
		// so its countdown is held while offline.
		String paused = text(offer, R.id.runReceivedView);
		device.turn(2);
		assertEquals(paused, text(offer, R.id.runReceivedView));

		// split yields one more piece than there are occurrences, so equal counts before and after
		// mean the refused tap sent no report.
		int reports = centralLog.toString().split("STATUS REPORT").length;
		click(main, R.id.btnBusy);
		assertEquals("Sem conexão. Tente Mais tarde.", ShadowToast.getTextOfLatestToast());
		device.turn(1);
		assertEquals(reports, centralLog.toString().split("STATUS REPORT").length);

		shadowOf(cm).setActiveNetworkInfo(android.net.NetworkInfo.class.cast(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, true)));
		device.app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.turn(1.5);
		assertEquals(1, MainActivity.NetworkConnState);
		assertFalse(offer.Clicked);
		assertTrue(text(offer, R.id.runReceivedView).contains("Tempo restante: 1"));
	}

	@Test
	public void onePointRegistersAndMovingAwayQuitsIt() throws Exception {
		MainActivity main = atPoint12();
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("CADASTRADO NO PONTO 12"), 5));

		position(-25.60, -49.40);
		assertTrue(device.turnUntil(() -> "Descadastrando carro por distancia...".equals(dialogMessage()), 5));
		assertTrue(central("QUIT POINT 12 reason 1"));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("OCUPADO"), 5));
	}

	@Test
	public void severalPointsOfferAListAndTheChoiceRegisters() throws Exception {
		MainActivity main = loggedIn();
		position(-25.5005, -49.3005);
		click(main, R.id.btnCad);
		confirm();
		assertTrue(central("points near: "));
		assertTrue(device.turnUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Selecione o ponto.".equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5));
		org.robolectric.shadows.ShadowAlertDialog list = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		// Two near points plus CANCELAR. CentralStandIn collects near points from a HashMap, so
		// their order is not fixed, and the chosen number is read from the item text rather than
		// written into the test.
		assertEquals(3, list.getItems().length);
		assertEquals("CANCELAR", list.getItems()[2]);
		String chosen = list.getItems()[1].toString();
		list.clickOnItem(1);
		assertTrue(central("POINT CHOICE " + chosen));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("CADASTRADO NO PONTO " + chosen), 5));
	}

	@Test
	public void noPointNearSaysInvalid() throws Exception {
		MainActivity main = loggedIn();
		// The test expects this position to lie farther than CentralStandIn.NEAR_METERS (300 m)
		// from every point, so the central answers with an empty command-255 frame.
		position(-20.0, -40.0);
		click(main, R.id.btnCad);
		confirm();
		assertTrue(device.turnUntil(() -> "PONTO INVALIDO !".equals(dialogMessage()), 10));
		assertFalse(main.Clicked);
	}

	@Test
	public void panicTapsStartAndStopFramesWithThePosition() throws Exception {
		// The fix is simulated before login so the app already has a position when panic starts,
		// and the first PANIC frame carries it to five decimals.
		android.location.Location lastFix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		lastFix.setLatitude(-25.8);
		lastFix.setLongitude(-49.2);
		shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(lastFix);
		MainActivity main = loggedIn();
		for (int i = 0; i < 3; i++)
			main.findViewById(R.id.statusView).performClick();
		assertEquals("ATIVADO", ShadowToast.getTextOfLatestToast());
		assertTrue(central("PANIC at -25.80000,-49.20000"));
		position(-25.9, -49.2);
		assertTrue(central("PANIC at -25.90000,-49.20000"));
		for (int i = 0; i < 3; i++)
			main.findViewById(R.id.statusView).performClick();
		assertEquals("DESATIVADO", ShadowToast.getTextOfLatestToast());
		// Counting starts half a second after the stop, so a frame already underway is not taken
		// for a late one; equal counts six seconds later show the panic frames stopped.
		device.turn(0.5);
		int panics = centralLog.toString().split("PANIC").length;
		device.turn(6);
		assertEquals(panics, centralLog.toString().split("PANIC").length);
	}
}
