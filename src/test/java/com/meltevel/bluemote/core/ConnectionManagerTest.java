/*
 * Drives ConnectionManager and BluemoteTaskHandler against boards paired through Board, then reads
 * what each board received and what the observers were told. Tasks for one MAC run in order within
 * one login, while different boards are served side by side. A failed connection is reported to
 * the observers, and the queue goes on.
 */
package com.meltevel.bluemote.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltevel.bluemote.mini.AppTestCase;
import com.meltevel.bluemote.stubs.Board;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** The task queue that the widget and other callers of ConnectionManager.AddTask use. */
public class ConnectionManagerTest extends AppTestCase {

	static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";
	/**
	 * Observers may be called from the handler threads while Until reads the list, so the list is
	 * synchronized.
	 */
	final List<String> Replies = Collections.synchronizedList(new ArrayList<String>());

	ConnectionManager Queue() {
		// AppTestCase nulls this singleton before each test, so each test gets a new instance.
		ConnectionManager Manager = ConnectionManager.GetInstance();
		Manager.addObserver((Observable, Data) -> Replies.add((String) Data));
		return Manager;
	}

	@Test
	public void TasksOfOneBoardStayTogetherInOrderWhileBoardsRunSideBySide() throws Exception {
		Board First = Board.Pair(A, "Garage", "1234");
		Board Second = Board.Pair(B, "Garden", "1234");
		ConnectionManager Manager = Queue();
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "BT_PRESS1"));
		Manager.AddTask(new ConnectionManager.Task(B, "1234", "BT_PRESS1"));
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "BT_PRESS2"));
		Until("both boards served", () -> First.Received.contains("DIG20") && Second.Received.contains("DIG10"));
		// One login with the pin, then on and off for output 1 and then for output 2: the second
		// task for A ran on the same link with no second login.
		assertEquals(Arrays.asList("1234", "DIG11", "DIG10", "DIG21", "DIG20"), First.Received);
		assertEquals(Arrays.asList("1234", "DIG11", "DIG10"), Second.Received);
		// The second board was switched on before the first board was switched off, so the two
		// boards were served at the same time.
		assertTrue(Second.When("DIG11") < First.When("DIG10"));
		Until("status", () -> Replies.contains("BTST," + A + ",2,BTN_OFF"));
	}

	@Test
	public void BoardCommandsReachTheBoardAndTheirRepliesTheObservers() throws Exception {
		Board Garage = Board.Pair(A, "Garage", "1234");
		Garage.SetOutput(5, true);
		ConnectionManager Manager = Queue();
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "REST"));
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "DSVR"));
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "NAMEShed"));
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "PINS4321"));
		// Sent with the new pin 4321, since PINS4321 has just changed it on the board.
		Manager.AddTask(new ConnectionManager.Task(A, "4321", "AUTODETECT"));
		Until("auto-detection", () -> Replies.contains("AUTORES,8,0,1"));
		List<String> Expected = Arrays.asList("RESET_OK", "DSVR_OK", "NAME_OK", "PIN_OK", "AUTORES,8,0,1");
		// The replies arrive in the order the tasks were queued.
		assertEquals(Expected, new ArrayList<String>(Replies).subList(0, 5));
		assertTrue(!Garage.GetOutput(5) && Garage.Discoverable);
		assertEquals("Shed", Garage.Name);
		assertEquals("4321", Garage.Pin);
	}

	@Test
	public void TaskQueuedWhileTheHandlerDisconnectsIsStillRun() throws Exception {
		Board Garage = Board.Pair(A, "Garage", "1234");
		@SuppressWarnings("unchecked")
		LinkedList<ConnectionManager.Task>[] Lists = new LinkedList[] { new LinkedList<ConnectionManager.Task>() };
		// Handler 0 serves Lists[0], the only queue in the array.
		BluemoteTaskHandler Handler = new BluemoteTaskHandler(0, Lists);
		Lists[0].add(new ConnectionManager.Task(A, "1234", "BT_PRESS1"));
		Handler.start();
		// The first task is done and its link is being closed when the next one comes, as
		// ConnectionManager hands it on.
		Until("first task done", () -> Garage.Received.contains("DIG10") && Lists[0].isEmpty());
		synchronized (Lists[0]) {
			Lists[0].add(new ConnectionManager.Task(A, "1234", "BT_PRESS2"));
		}
		// Started again on the same queue; the test expects the handler to pick up the new task
		// rather than end with it unsent.
		Handler.start();
		Until("second task run", () -> Garage.Received.contains("DIG20"));
	}

	@Test
	public void UnreachableBoardGivesConnFailedAndTheQueueGoesOn() throws Exception {
		// Every connection attempt to this board fails.
		Board.Pair(A, "Garage", "1234").Reachable = false;
		ConnectionManager Manager = Queue();
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "BT_PRESS1"));
		Manager.AddTask(new ConnectionManager.Task(A, "1234", "BT_PRESS2"));
		// One CONN_FAILED per task: the second task is still tried after the first one fails.
		Until("two failures", () -> Collections.frequency(Replies, "CONN_FAILED") == 2);
	}
}
