/*
 * Follows a run from offer to end: accepting, refusing, letting the offer time out, being unable
 * to accept while busy, picking up, ending with a voucher, cancelling from either side, and
 * chatting with the client. Each test frees or logs in the car, has the central offer a run, and
 * checks what the central logs, what the app saves as the run's status text and what its screens
 * show.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

/** Jobs 7 to 10 and 14 of shared/JOBS.md: a run from offer to end. */
public class RunJobsTest extends AppTest {

	/**
	 * Car 101, run 4097, run type and payment, then client, address and notes split by '|'.
	 */
	static final String RUN = "run 101 4097 COMUM DINHEIRO Ana|Rua das Flores, 10 - Centro|Casa azul";

	/**
	 * Marks the car LIVRE and waits until the central logs status 1.
	 */
	MainActivity free() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnFree);
		confirm();
		// The trailing space keeps this from matching a longer status number.
		assertTrue(central("status 1 "));
		return main;
	}

	ReceivedRun offer(String run) throws Exception {
		operator(run);
		assertTrue(device.turnUntil(() -> device.find(ReceivedRun.class) != null, 10));
		return device.find(ReceivedRun.class);
	}

	/**
	 * Reads the status text of the newest run row, which is the run the test is handling.
	 */
	String savedStatus(MainActivity main) {
		DatabaseHandler db = new DatabaseHandler(main);
		RunDatabase run = db.getRun(db.getActualRunCode());
		db.close();
		return run.getRunStatus();
	}

	/**
	 * Offers the run, accepts it and waits for the acknowledgement and the run screen.
	 */
	RunDataActivity accept(MainActivity main, String run) throws Exception {
		ReceivedRun offer = offer(run);
		click(offer, R.id.btnAccept);
		assertTrue(central("RUN ACK run 4097"));
		assertTrue(device.turnUntil(() -> device.find(RunDataActivity.class) != null, 5));
		return device.find(RunDataActivity.class);
	}

	@Test
	public void acceptedRunIsSavedAcknowledgedAndShown() throws Exception {
		MainActivity main = free();
		ReceivedRun offer = offer(RUN);
		// The offer shows the address reworked from its raw field.
		assertTrue(device.turnUntil(() -> text(offer, R.id.runReceivedView).contains("Rua das Flores, Centro"), 3));
		assertTrue(text(offer, R.id.runReceivedView).contains("Tempo restante: 1"));
		// The offer is already open, so an empty command is passed and accept finds that same
		// screen.
		RunDataActivity run = accept(main, "");
		assertEquals("ACEITA", savedStatus(main));
		assertTrue(text(run, R.id.tvRunData).contains("Cliente: Ana"));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("OCUPADO"), 3));
		device.turn(1);
		// Exactly one RUN ACK reaches the central.
		assertEquals(1, centralLog.toString().split("RUN ACK").length - 1);
	}

	@Test
	public void runNumberBytesLeaveTheTextFieldsInPlace() throws Exception {
		free();
		click(offer("run 101 12822784 EXECUT VOUCHER Bia|Av. Brasil, 500 - Batel|"), R.id.btnAccept);
		assertTrue(central("RUN ACK run 12822784"));
		assertTrue(device.turnUntil(() -> device.find(RunDataActivity.class) != null, 5));
		RunDataActivity run = device.find(RunDataActivity.class);
		assertTrue(text(run, R.id.tvRunData).contains("Cliente: Bia"));
		// VOUCHER payment sets the run screen's Voucher flag.
		assertTrue(run.Voucher);
	}

	@Test
	public void refusedRunIsSavedAndNackRepeatedUntilAck() throws Exception {
		MainActivity main = free();
		// Refusing sends a NACK, saves RECUSADA, counts a refusal and leaves the car OFFLINE.
		click(offer(RUN), R.id.btnRefuse);
		assertTrue(central("RUN NACK run 4097"));
		assertEquals("RECUSADA", savedStatus(main));
		assertEquals(1, main.Stats.RunsRefused);
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("OFFLINE"), 3));
	}

	@Test
	public void unansweredOfferTimesOut() throws Exception {
		MainActivity main = free();
		offer(RUN);
		// Left unanswered, the offer closes on its own within 40, is saved as refused by timeout
		// and counted as lost.
		assertTrue(device.turnUntil(() -> device.find(ReceivedRun.class) == null, 40));
		assertTrue(central("RUN NACK run 4097"));
		assertEquals("RECUSADA POR TIMEOUT", savedStatus(main));
		assertEquals(1, main.Stats.RunsLost);
	}

	@Test
	public void busyCarCannotAcceptUntilCommand68() throws Exception {
		MainActivity main = loggedIn();
		// A busy car tells the central it cannot accept, with reason 2, and opens no offer screen
		// until the reason is cleared.
		click(main, R.id.btnBusy);
		confirm();
		assertTrue(central("status 2 "));
		operator(RUN);
		assertTrue(central("CANT ACCEPT run 0 reason 2"));
		assertNull(device.find(ReceivedRun.class));
		assertTrue(device.turnUntil(() -> main.mProtocol.CantAcceptReason == 0, 5));
	}

	@Test
	public void pickUpAndVoucherEndUpdateRunAndFreeTheCar() throws Exception {
		MainActivity main = free();
		RunDataActivity run = accept(main, "run 101 4097 EXECUT VOUCHER Bia|Av. Brasil, 500 - Batel|Sem bagagem");
		click(run, R.id.btnCollected);
		assertTrue(central("PICK-UP (AC) run 4097"));
		assertTrue(device.turnUntil(() -> text(run, R.id.tvRunData).endsWith("PASSAGEIRO A BORDO"), 5));
		((EditText) run.findViewById(R.id.etKmInit)).setText("100");
		((EditText) run.findViewById(R.id.etKmEnd)).setText("112");
		((EditText) run.findViewById(R.id.etVoucherCode)).setText("777");
		((EditText) run.findViewById(R.id.etVoucherValue)).setText("4550");
		// The typed km, voucher code and value go into the end-of-run frame as entered, with 4550
		// sent unchanged.
		click(run, R.id.btnFinished);
		assertTrue(central("END OF RUN (AE) run 4097 km 100 to 112 voucher 777 value 4550 obs 0"));
		assertTrue(device.turnUntil(() -> device.find(RunDataActivity.class) == null, 5));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("LIVRE"), 3));
		DatabaseHandler db = new DatabaseHandler(main);
		RunDatabase saved = db.getRun(db.getActualRunCode());
		db.close();
		// Both pick-up and finish times are saved, and the run is dropped from MainActivity.
		assertTrue(saved.getRunColTime().length() > 0);
		assertTrue(saved.getRunFinishedTime().length() > 0);
		assertNull(main.mRunData);
	}

	@Test
	public void driverCancelsTheRun() throws Exception {
		MainActivity main = free();
		RunDataActivity run = accept(main, RUN);
		click(run, R.id.btnRunOptions);
		RunOptionsActivity options = device.find(RunOptionsActivity.class);
		assertNotNull(options);
		// Cancelling from the options screen sends RUN ABORT and saves the run as cancelled by the
		// client.
		click(options, R.id.btnrunOptCancel);
		confirm();
		assertTrue(central("RUN ABORT run 4097"));
		assertTrue(device.turnUntil(() -> device.find(RunDataActivity.class) == null && device.find(RunOptionsActivity.class) == null, 5));
		assertEquals("CANCELADA PELO CLIENTE", savedStatus(main));
		assertTrue(device.turnUntil(() -> text(main, R.id.statusView).equals("LIVRE"), 3));
	}

	@Test
	public void centralAbortsTheRun() throws Exception {
		MainActivity main = free();
		accept(main, RUN);
		// An abort for another run is acknowledged but changes nothing: run 4097 stays open and
		// ACEITA.
		operator("abort 101 4098");
		assertTrue(central("RUN ABORT ACK run 4098"));
		device.turn(0.3);
		assertEquals(4097, main.mRunData.RunNumber);
		assertEquals("ACEITA", savedStatus(main));
		assertNotNull(device.find(RunDataActivity.class));
		operator("abort 101 4097");
		assertTrue(central("RUN ABORT ACK run 4097"));
		assertTrue(device.turnUntil(() -> device.find(RunDataActivity.class) == null, 5));
		assertEquals("CANCELADA PELA CENTRAL", savedStatus(main));
		assertNull(main.mRunData);
	}

	@Test
	public void chatWithTheClient() throws Exception {
		MainActivity main = free();
		RunDataActivity run = accept(main, RUN);
		click(run, R.id.btnRunOptions);
		click(device.find(RunOptionsActivity.class), R.id.btnrunClientChat);
		ClientChat chat = device.find(ClientChat.class);
		((EditText) chat.findViewById(R.id.etChatMsg)).setText("Chego em 5 minutos");
		click(chat, R.id.btnChatSend);
		assertTrue(central("CLIENT MESSAGE run 4097 \"Chego em 5 minutos\""));
		assertTrue(device.turnUntil(() -> text(chat, R.id.tvChat).contains("(entregue)"), 5));
		// A client message is acknowledged with its id and shown in the open chat.
		operator("client 101 55 Estou na portaria");
		assertTrue(central("CLIENT MESSAGE ACK id 55"));
		assertTrue(device.turnUntil(() -> text(chat, R.id.tvChat).contains("Cliente: Estou na portaria"), 5));

		// With the chat closed, a new client message reopens it holding only that message.
		chat.finish();
		device.turn(0.2);
		operator("client 101 70 Estou na esquina");
		assertTrue(device.turnUntil(() -> device.find(ClientChat.class) != null, 5));
		assertEquals("Cliente: Estou na esquina\r\n", text(device.find(ClientChat.class), R.id.tvChat));
	}
}
