package com.dec.vt.lib;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The statistics and profiles computed from stats.trc, whose counts and times are known: thread 2
 * holds A (110-1000220 µs) and B (120-1000210); thread 3 waits for A from 210 to 1000230, then
 * takes A and B twice for 10 to 30 µs; the trace ends at 3 s.
 */
public class StatisticsArithmeticTest {
	private EventDB m_db;

	@Before
	public void setUp() {
		m_db = new EventDB(null, null, System.getProperty("java.io.tmpdir"), null, "test");
	}

	/**
	 * The loop ends only through EOFException.
	 */
	private void play(String trace) throws VTException {
		m_db.FileOpen(new File("src/test/resources/" + trace).getAbsolutePath());
		try {
			while (true)
				m_db.EventGetNext(100);
		} catch (EOFException e) {
		}
	}

	/** The encoded value of a statistic shown for an object; fails when it is not shown. */
	private long stat(int type, long id, String name) throws VTException {
		// Statistics are found by their display name; this fails when the name is not listed.
		Attribute[] a = m_db.ObjectGetStats(new ObjectData((byte)type, id));
		for (int i = 0; i < a.length; i++)
			if (a[i].m_name.equals(name))
				return a[i].m_long;
		fail(name + " is not shown for " + type + "/" + id);
		return 0;
	}

	@Test
	public void lockCountsContentionWaitAndLockedTimes() throws Exception {
		// performance analysis shows the lock statistics that are off by default
		m_db.ProfileEnable("All", 0xffff);
		play("stats.trc");
		// mutex A: 3 locks, 1 of them after a wait of 1.00002 s, held 1.00011 + 0.00003 + 0.00001 s
		assertEquals(3, stat(18, 1, "Number of locks"));
		assertEquals(1, stat(18, 1, "Number of contended locks"));
		// Percentages are in hundredths: 1 of 3 locks is 33.33%, giving 3333; 1 of 4 gives 2500; 1
		// of 6 gives 1667.
		assertEquals(3333, stat(18, 1, "Percent lock contention"));
		// Times are in units of 10 µs: 1.00002 s gives 100002, and 1.00011 + 0.00003 + 0.00001 s
		// gives 100015.
		assertEquals(100002, stat(18, 1, "Cumulative wait time"));
		assertEquals(100015, stat(18, 1, "Cumulative locked time"));
		assertEquals(0, stat(18, 2, "Percent lock contention"));
		// thread 3 did 4 of the 6 locks and the one wait; thread 2 held both locks at once
		assertEquals(2500, stat(20, 3, "Percent lock contention"));
		assertEquals(100002, stat(20, 3, "Cumulative wait time"));
		assertEquals(200020, stat(20, 2, "Cumulative locked time"));
		// the program: 6 locks in 3 s, 1 contended, 2.00028 s of holds
		assertEquals(6, stat(-8, 0, "Number of locks"));
		assertEquals(1667, stat(-8, 0, "Overall percent contended locks"));
		// Rates are in hundredths per second: 6 locks in 3 s is 2.00, giving 200.
		assertEquals(200, stat(-8, 0, "Overall lock rate"));
		assertEquals(200028, stat(-8, 0, "Cumulative locked time"));
	}

	@Test
	public void rateAveragesOverTheIntervalSetForIt() throws Exception {
		m_db.ObjectSetStatisticOptions(0, "Lock rate", 0x80);
		play("stats.trc");
		// thread 3 ended at 2.00001 s: its 4 locks fall in the last second
		assertEquals(400, stat(20, 3, "Lock rate"));
		m_db.ObjectSetStatisticInterval("Lock rate", 4000000);
		// over its life since 50 µs
		assertEquals(200, stat(20, 3, "Lock rate"));
		try {
			m_db.ObjectSetStatisticInterval("Number of locks", 1000000);
			fail("a count has no averaging interval");
		} catch (BadValueException e) {
		}
	}

	@Test
	public void profileIsSortedByValueAndKeptOnlyWhenAskedForTheRun() throws Exception {
		try {
			m_db.ProfileGet("Cumulative locked time");
			fail("no profile without performance analysis");
		} catch (InvalidDataException e) {
		}
		m_db.ProfileEnable("All", 0xffff);
		play("stats.trc");
		ProfileBucket[] p = m_db.ProfileGet("Cumulative locked time");
		long[] pc = { 0x1100, 0x1104, 0x1200, 0x1208, 0x1204, 0x120c };
		double[] s = { 1.00011, 1.00009, 0.00003, 0.00003, 0.00001, 0.00001 };
		assertEquals(pc.length, p.length);
		for (int i = 0; i < p.length; i++) {
			// The buckets come in descending value, with ties in the order listed here.
			assertEquals(pc[i], p[i].m_location[0]);
			assertEquals(s[i], p[i].m_value, 1e-9);
		}
		assertEquals(18, p[0].m_objectType);
		assertEquals(1, p[0].m_objectSeq);
		ProfileBucket[] wait = m_db.ProfileGet("Cumulative wait time");
		assertEquals(1, wait.length);
		assertEquals(0x1200, wait[0].m_location[0]);
		// a later run that did not ask again profiles nothing
		play("stats.trc");
		try {
			m_db.ProfileGet("Number of locks");
			fail("profiling was for one run");
		} catch (InvalidDataException e) {
		}
	}
}
