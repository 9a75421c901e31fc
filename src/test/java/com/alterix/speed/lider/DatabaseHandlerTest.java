/*
 * Exercises DatabaseHandler on its own, against the empty database Robolectric gives each test.
 * Row codes start at 1 and grow with each insert, run statuses are stored as text and mapped back
 * to numbers, and message read flags are counted and filtered.
 */
package com.alterix.speed.lider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DatabaseHandler rules the saved runs, restore and messages rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		db.close();
	}

	@Test
	public void runStatusTextMapsBackToItsNumberAndUpdateTouchesOneRow() {
		// An empty table reports -1 as the last code.
		assertEquals(-1, db.getActualRunCode());
		for (int status = 0; status <= 5; status++) {
			RunDataStorage run = new RunDataStorage(null, null);
			// Values above the int range check the run number is kept as a long.
			run.RunNumber = 3000000000L + status;
			run.RunStatus = status;
			db.addRun(new RunDatabase(run));
		}
		// Statuses 0 to 4 come back unchanged, but status 5 reads back as 16.
		int[] expected = { 0, 1, 2, 3, 4, 16 };
		for (int code = 1; code <= 6; code++) {
			RunDataStorage back = db.getRunData(code);
			assertEquals(expected[code - 1], back.RunStatus);
			assertEquals(3000000000L + code - 1, back.RunNumber);
		}
		RunDataStorage run = db.getRunData(2);
		run.RunStatus = 4;
		run.FinishedTime = "17-12-2026 10:00:00";
		// updateRun returns the number of rows changed, which must be just the one with code 2.
		assertEquals(1, db.updateRun(new RunDatabase(run)));
		assertEquals("CANCELADA PELO CLIENTE", db.getRun(2).getRunStatus());
		// Row 3 keeps its status 2, whose text is RECUSADA POR TIMEOUT.
		assertEquals("RECUSADA POR TIMEOUT", db.getRun(3).getRunStatus());
		assertEquals(6, db.getRunsCount());
	}

	@Test
	public void onlyUnreadMessagesCount() {
		for (String readed : new String[] { "UNREADED", "READED", "UNREADED" }) {
			MessageDatabase msg = new MessageDatabase();
			msg.setMsgReaded(readed);
			msg.setMsgText("texto");
			db.addMsg(msg);
		}
		// Only the two UNREADED rows count.
		assertEquals(2, db.getUnreadedMsg());
		MessageDatabase first = db.getMsg(1);
		first.setMsgReaded("READED");
		db.updateMsg(first);
		assertEquals(1, db.getUnreadedMsg());
		// The try closes the cursor; it sees the READED row plus the first row just updated.
		try (Cursor read = db.getAllMsgs("READED")) {
			assertEquals(2, read.getCount());
		}
		// The last code is that of the third message.
		assertEquals(3, db.getActualMsgCode());
	}
}
