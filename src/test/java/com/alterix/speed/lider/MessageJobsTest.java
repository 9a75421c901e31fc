/*
 * Covers points, pendencies and messages: asking how many cars stand at a point, listing and
 * requesting pendencies, sending a message to the central, and receiving questions and plain
 * messages. Questions are stored, acknowledged to the central once and answered with a coded
 * message, while plain messages are stored without an acknowledgement. Some tests write raw frames
 * to check a question joined to a plain message is still acknowledged alone.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import central.CentralStandIn;

/** Jobs 5, 6, 11, 12 and 13 of shared/JOBS.md: points, pendencies and messages. */
public class MessageJobsTest extends AppTest {

	@Test
	public void carsOnAPoint() throws Exception {
		MainActivity main = atPoint12();
		click(main, R.id.btnPoints);
		ChoosePointActivity points = device.find(ChoosePointActivity.class);
		((EditText) points.findViewById(R.id.etPoint)).setText("12");
		click(points, R.id.btnChkPoint);
		assertTrue(central("CARS ON POINT 12: 1"));
		assertTrue(device.turnUntil(() -> text(points, R.id.tvCarPoints).equals("Carros no ponto: 1"), 5));
	}

	@Test
	public void pendenciesShowAndPickingOneRequestsIt() throws Exception {
		MainActivity main = loggedIn();
		// Fields split by '|' become list items, and the button shows their count after a CRLF.
		operator("pend 101 Rua XV, 300|Shopping Estacao");
		assertTrue(device.turnUntil(() -> text(main, R.id.btnConsultar).equals("PENDENCIAS\r\n2"), 5));
		click(main, R.id.btnConsultar);
		Pendencias list = device.find(Pendencias.class);
		assertTrue(Pendencias.Running);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Shopping Estacao", list.getListAdapter().getItem(1));
		// Picking the second item requests pendency 1, counting from zero.
		shadowOf(list.getListView()).performItemClick(1);
		assertTrue(central("REQUEST PENDENCY 1"));
		// A pend command with no fields empties the open list and returns the button to its bare
		// label.
		operator("pend 101");
		assertTrue(device.turnUntil(() -> list.getListAdapter().getCount() == 0, 5));
		assertEquals("PENDENCIAS", text(main, R.id.btnConsultar));
	}

	@Test
	public void messageToTheCentralIsConfirmed() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnMessages);
		MessageActivity message = device.find(MessageActivity.class);
		// An empty text is not sent; only the prompt appears.
		click(message, R.id.btnSendMsg);
		assertEquals("Digite a mensagem.", text(message, R.id.tvMsgStatus));
		((EditText) message.findViewById(R.id.etMessage)).setText("Pneu furado");
		click(message, R.id.btnSendMsg);
		assertTrue(central("MESSAGE run 0 \"Pneu furado\" add data 0"));
		assertTrue(device.turnUntil(() -> text(message, R.id.tvMsgStatus).equals("Mensagem enviada."), 5));
	}

	@Test
	public void questionIsStoredAcknowledgedAndAnswered() throws Exception {
		MainActivity main = loggedIn();
		operator("question 101 321 Pode atender no aeroporto?");
		assertTrue(central("MESSAGE ACK id 321"));
		assertTrue(device.turnUntil(() -> text(main, R.id.btnMsgReceived).equals("1"), 5));
		// One more turn then counting ACK lines checks the acknowledgement is not repeated; the
		// split gives one piece more than there are matches.
		device.turn(1);
		assertEquals(1, centralLog.toString().split("MESSAGE ACK").length - 1);

		click(main, R.id.btnMsgReceived);
		RecMessages inbox = device.find(RecMessages.class);
		assertEquals(1, inbox.getListAdapter().getCount());
		shadowOf(inbox.getListView()).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text(dialog.findViewById(R.id.tvMsgDialog)).endsWith("Pode atender no aeroporto?"));
		// Yes sends code 200 with the question's id as added data and leaves no message unread.
		dialog.findViewById(R.id.btnMsgDialogYes).performClick();
		assertTrue(central("CODED MESSAGE run 0 code 200 add data 321"));
		DatabaseHandler db = new DatabaseHandler(main);
		assertEquals(0, db.getUnreadedMsg());
		assertEquals("READED", db.getMsg(db.getActualMsgCode()).getMsgReaded());
		db.close();
	}

	@Test
	public void unconfirmedMessageRefreshesTheOpenListAndNeedsNoAnswer() throws Exception {
		MainActivity main = loggedIn();
		click(main, R.id.btnMsgReceived);
		RecMessages inbox = device.find(RecMessages.class);
		assertEquals(0, inbox.getListAdapter().getCount());
		// A plain message reaches the already open list without reopening it.
		operator("message 101 322 Transito lento na BR");
		assertTrue(device.turnUntil(() -> inbox.getListAdapter().getCount() == 1, 5));
		shadowOf(inbox.getListView()).performItemClick(0);
		// The Yes button is hidden, since a plain message takes no answer, and no ack is sent for
		// it.
		assertEquals(android.view.View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btnMsgDialogYes).getVisibility());
		assertTrue(!centralLog.toString().contains("MESSAGE ACK id 322"));
	}

	@Test
	public void questionJoinedToAPlainMessageIsAcknowledgedAlone() throws Exception {
		MainActivity main = loggedIn();
		// Type 170 carries the question and type 186 the plain message; only id 777 is
		// acknowledged.
		byte[] question = CentralStandIn.frame(MainActivity.RtId, 170, message(777, "Aceita corrida longa para Paranagua?"));
		byte[] plain = CentralStandIn.frame(MainActivity.RtId, 186, message(778, "Chuva forte no centro"));
		central.writeRaw(101, joined(question, plain));
		assertTrue(central("MESSAGE ACK id 777"));
		assertTrue(device.turnUntil(() -> text(main, R.id.btnMsgReceived).equals("2"), 5));
		device.turn(1);
		assertEquals(1, centralLog.toString().split("MESSAGE ACK").length - 1);
	}

	/**
	 * Payload is the id as a 4-byte big-endian int followed by the text bytes, so a 36-character
	 * text gives 40 bytes.
	 */
	private static byte[] message(int id, String text) {
		byte[] bytes = text.getBytes();
		return java.nio.ByteBuffer.allocate(4 + bytes.length).putInt(id).put(bytes).array();
	}

	private static String text(android.view.View view) {
		return ((android.widget.TextView) view).getText().toString();
	}
}
