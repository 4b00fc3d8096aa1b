/*
 * Each test builds a fresh engine, opens a trace from src/test/resources with FileOpen and moves
 * through it with EventGetNext, either to the end (signalled by EOFException) or up to a chosen
 * event with playTo. It then queries the object model at that point: states, relations, summaries
 * and snapshots. Reading only moves forward, so successive playTo calls must name events in trace
 * order. EOFException, IOException and FileNotFoundException here are this package's own classes,
 * not java.io's, because only java.io.File is imported.
 */
package com.dec.vt.lib;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The engine's trace reader and object model, through EventDB as the program uses it.
 */
public class TraceReplayTest {
	/**
	 * Replaced in setUp before every test, so no test sees another's open file or read position.
	 */
	private EventDB m_db;

	/**
	 * A relative path is resolved against the working directory, so the resources are found only
	 * when the tests run from the project root.
	 */
	static String resource(String name) {
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	@Before
	public void setUp() {
		m_db = new EventDB(null, null, System.getProperty("java.io.tmpdir"), null, "test");
	}

	/** Reads events until the one named (by thread) is current. */
	private EventData playTo(String name, long thread) throws VTException {
		// Returns the first later event that matches both name and thread. The first null from
		// EventGetNext ends the search and fails the test. At the end of the trace, EventGetNext
		// throws EOFException instead, and that exception leaves the test unhandled.
		EventData ev;
		while ((ev = m_db.EventGetNext(100)) != null)
			if (ev.m_eventName.equals(name) && ev.m_thread == thread)
				return ev;
		// fail throws AssertionError, so the return below is never reached; it is there only to
		// satisfy the compiler.
		fail(name + " not found");
		return null;
	}

	/**
	 * Returns the first relationship of the given type, or null when there is none; tests use the
	 * null to assert that a relation has gone.
	 */
	private Relationship related(Relationship[] rels, int type) {
		for (int i = 0; i < rels.length; i++)
			if (rels[i].m_relationType == type)
				return rels[i];
		return null;
	}

	@Test
	public void emptyEngineAnswersDefaults() throws Exception {
		// Before any FileOpen there are no objects and EventLast is 0, while asking for the
		// current event throws rather than returning null.
		assertEquals(0, m_db.ObjectGetAll(20, 3).length);
		assertEquals(0L, m_db.EventLast());
		try {
			m_db.EventGetCurrent();
			fail("no current event yet");
		} catch (BadValueException e) {
		}
	}

	@Test
	public void fastForwardPassesTheEventsWrittenAtOnce() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		m_db.EventGetNext(100);
		// After one event has been read, fast-forwarding makes the next read run through the rest
		// of the file, so it ends in EOFException with the final event current.
		m_db.ProcessStartFastForward(0, 0);
		try {
			m_db.EventGetNext(100);
			fail("the whole trace is written");
		} catch (EOFException e) {
		}
		assertEquals("trace.destroy", m_db.EventGetCurrent().m_eventName);
		assertEquals(0x400, m_db.EventGetCurrent().m_action & 0x400);
	}

	@Test
	public void replayEndsWithTraceDestroy() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		List<EventData> events = new ArrayList<EventData>();
		try {
			while (true) {
				// Null results are skipped here rather than ending the loop as in playTo; only
				// EOFException leaves it.
				EventData ev = m_db.EventGetNext(100);
				if (ev != null)
					events.add(ev);
			}
		} catch (EOFException e) {
		}
		assertEquals("trace.destroy", m_db.EventGetCurrent().m_eventName);
		assertEquals(m_db.EventLast(), events.get(events.size() - 1).m_eventNum);
		assertEquals(0x10, events.get(0).m_action & 0x10);
		assertEquals("/tmp/four", m_db.EventGetStringArg(events.get(0), 1));
		assertEquals(4, m_db.ObjectGetAll(20, 2).length);
		assertEquals(1, m_db.ObjectGetAll(20, 0).length);
		// Events can be fetched by number after the replay, and number 1 is the first event of the
		// trace.
		EventData first = m_db.EventGetData(1);
		assertEquals("trace.init.process", first.m_eventName);
		Location[] stack = m_db.EventGetLocation(first);
		assertEquals("main", stack[0].m_name);
		assertEquals("four.c", stack[0].m_filename);
	}

	@Test
	public void lockBlockUnlockFollowTheEvents() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		playTo("mutex.lock.pending", 3);
		// The ObjectData built here is only a key of type and sequence number; ObjectGetData
		// returns the engine's object for it.
		ObjectData mutex = m_db.ObjectGetData(new ObjectData((byte)18, 1));
		assertEquals("Locked", m_db.ObjectGetState(mutex));
		assertEquals(2L, related(m_db.ObjectGetRelations(mutex, (short)0xFF), 2).m_seqNum);
		Relationship waiter = related(m_db.ObjectGetRelations(mutex, (short)0xFF), 1);
		assertEquals(3L, waiter.m_seqNum);
		// While thread 3 waits for the mutex, the thread holds a type 8 relation naming object
		// type 18, seq 1. Once thread 3 locks the mutex, the relation is removed and the mutex's
		// type 2 relation points to thread 3.
		ObjectData thread3 = m_db.ObjectGetData(new ObjectData((byte)20, 3));
		Relationship blocked = related(m_db.ObjectGetRelations(thread3, (short)0xFF), 8);
		assertEquals(1L, blocked.m_seqNum);
		assertEquals(18, blocked.m_type);
		assertEquals("Blocked", m_db.ObjectGetState(thread3));

		playTo("mutex.lock", 3);
		assertEquals(3L, related(m_db.ObjectGetRelations(mutex, (short)0xFF), 2).m_seqNum);
		assertNull(related(m_db.ObjectGetRelations(thread3, (short)0xFF), 8));
	}

	@Test
	public void condWaitReleasesItsMutexUntilSignalled() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		playTo("cond.wait.start", 4);
		// At thread 4's cond.wait.start, mutex 2 is already Unlocked: the wait released it. Once
		// the wait ends, the condition no longer lists the thread, and the mutex's type 2 relation
		// points to thread 4 again.
		ObjectData data = m_db.ObjectGetData(new ObjectData((byte)18, 2));
		assertEquals("Unlocked", m_db.ObjectGetState(data));
		ObjectData cond = m_db.ObjectGetData(new ObjectData((byte)19, 1));
		assertEquals(2L, related(m_db.ObjectGetRelations(cond, (short)0xFF), 32).m_seqNum);
		assertEquals(4L, related(m_db.ObjectGetRelations(cond, (short)0xFF), 1).m_seqNum);
		playTo("cond.wait.end", 4);
		assertNull(related(m_db.ObjectGetRelations(cond, (short)0xFF), 1));
		assertEquals(4L, related(m_db.ObjectGetRelations(data, (short)0xFF), 2).m_seqNum);
		playTo("thread.terminate", 4);
		assertEquals("Terminated", m_db.ObjectGetState(m_db.ObjectGetData(new ObjectData((byte)20, 4))));
	}

	@Test
	public void renameCarriesTheNewNameAsSecondArgument() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		EventData ev = playTo("mutex.setname", 1);
		assertEquals(0x80, ev.m_action & 0x80);
		assertEquals("table lock", m_db.EventGetStringArg(ev, 2));
		assertEquals("table lock", m_db.ObjectGetData(new ObjectData((byte)18, 1)).m_objectName);
		assertEquals("m_lock", m_db.ObjectGetData(new ObjectData((byte)18, 1)).m_variableName);
	}

	@Test
	public void summaryCountsThreadsByState() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		// The figures are taken at the same point as in the condition-variable test, just after
		// thread 4 starts its wait.
		playTo("cond.wait.start", 4);
		long[] summary = m_db.SummaryGet(1, 0);
		assertEquals(4L, summary[1]);
		assertEquals(1L, summary[11]);
		assertEquals(2L, m_db.SummaryGet(32, 0)[12]);
	}

	@Test
	public void snapshotShowsThePastAndAdvances() throws Exception {
		m_db.FileOpen(resource("four.trc"));
		EventData pending = playTo("mutex.lock.pending", 3);
		playTo("thread.terminate", 4);
		// The snapshot is taken at an event already passed, and 0 would mean it could not be made.
		// It shows thread 3 still blocked, although the current position is past that.
		int warp = m_db.WarpCreate(pending.m_eventNum, 0);
		assertTrue(warp != 0);
		WarpData data = m_db.WarpGetData(warp);
		boolean blocked = false;
		// If several entries had seq 3, only the last would decide the result.
		for (int i = 0; i < data.m_threadData.length; i++)
			if (data.m_threadData[i].m_seqNum == 3)
				blocked = related(data.m_threadData[i].m_relations, 8) != null;
		assertTrue(blocked);
		m_db.WarpAdvance(warp);
		m_db.WarpDelete(warp);
		// A deleted snapshot number is rejected with the same BadValueException the empty engine
		// gives.
		try {
			m_db.WarpGetData(warp);
			fail("deleted snapshot");
		} catch (BadValueException e) {
		}
	}

	@Test
	public void readerErrorPaths() throws Exception {
		try {
			// A cut trace is reported by FileOpen, yet the events before the cut stay readable, as
			// the next assertion shows.
			m_db.FileOpen(resource("cut.trc"));
			fail("a cut trace is reported");
		} catch (LogFileException e) {
		}
		assertEquals("trace.init.process", m_db.EventGetNext(100).m_eventName);
		try {
			m_db.FileOpen(resource("notrace.txt"));
			fail("not a trace");
		} catch (IOException e) {
		}
		try {
			m_db.FileOpen(resource("missing.trc"));
			fail("missing file");
		} catch (FileNotFoundException e) {
		}
	}
}
