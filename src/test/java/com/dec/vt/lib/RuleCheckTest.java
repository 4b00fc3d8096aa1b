/*
 * Checks analysis rules by writing a small trace for each case and playing it through a fresh
 * EventDB that holds one rule of the template under test. trace() wraps the given lines in a fixed
 * prelude and a closing trace.destroy event. play() creates the rule, reads events until
 * EOFException and returns the violations that carry that rule's sequence number. fires and quiet
 * assert that this list is non-empty or empty. m_db keeps the last database so that a test can
 * query it afterwards. m_suppressedAt applies to every play until a test resets it. ref and v
 * build the rule arguments.
 */
package com.dec.vt.lib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rule checker: each template's rule fires on a small trace that breaks it and stays quiet
 * on one that does not. Threads 1-3 exist; mutexes are 18/1 and 18/2, the condition variable
 * 19/1; functions main (1000), work (1100), other (1200) of the image /tmp/rt.
 */
public class RuleCheckTest {
	/**
	 * The database of the latest play, which deadlockRules queries for related events after fires
	 * returns.
	 */
	private EventDB m_db;
	/**
	 * Copied into every rule that play creates until a test sets it back to null.
	 */
	private long[] m_suppressedAt;

	/**
	 * Plays a trace of the lines ("time thread event type id [@stack] [args]") with one rule of
	 * the template; returns the violations of that rule.
	 */
	private List<EventData> play(int template, Value[] args, String... lines) throws Exception {
		// Each call makes a new trace and a new database, so no rule or object state carries over
		// from an earlier case.
		File f = trace(lines);
		m_db = new EventDB(null, null, System.getProperty("java.io.tmpdir"), null, "test");
		Rule rule = new Rule(template, 1, args);
		rule.m_actions = 0;
		rule.m_suppressedAt = m_suppressedAt;
		// The returned sequence number is what a violation of this rule carries in m_violatedRule.
		int seq = m_db.RuleCreate(rule);
		m_db.FileOpen(f.getPath());
		List<EventData> found = new ArrayList<EventData>();
		try {
			// The loop ends only when EventGetNext throws EOFException at the end of the trace;
			// null results are skipped.
			while (true) {
				EventData ev = m_db.EventGetNext(100);
				if (ev != null && ev.m_violatedRule == seq) {
					// The event name of every violation is "analysis." followed by the template's
					// name.
					assertEquals("analysis." + m_db.TemplateGetData()[template].m_templateName, ev.m_eventName);
					found.add(ev);
				}
			}
		} catch (EOFException e) {
		}
		return found;
	}

	/** The trace of the lines, after the threads are made and before trace.destroy. */
	private static File trace(String... lines) throws Exception {
		File f = File.createTempFile("rule", ".trc");
		f.deleteOnExit();
		// The prelude defines functions main, work and other of image /tmp/rt, then events for
		// process init and for the init of threads 1, 2 and 3 at times 1, 2 and 3.
		StringBuffer w = new StringBuffer("VTTRACE\t1\t/tmp/rt\t1\t8192\t2\nS\t1000\tmain\trt.c\t10\n"
			+ "S\t1100\twork\trt.c\t20\nS\t1200\tother\trt.c\t30\nE\t0\t1\t0\ttrace.init.process\t0\t0\t1000\t/tmp/rt\n"
			+ "E\t1\t1\t0\tthread.init\t20\t1\t1000\tmain\t1000\n"
			+ "E\t2\t1\t0\tthread.init\t20\t2\t1000\twork\t1100\nE\t3\t1\t0\tthread.init\t20\t3\t1000\twork\t1100\n");
		// Starts at the prelude's last time, so with no lines trace.destroy comes at time 3;
		// otherwise it comes at the time of the last line.
		String t = "3";
		for (int i = 0; i < lines.length; i++) {
			String[] p = lines[i].split(" ");
			t = p[0];
			// A sixth field starting with "@" is the stack address, otherwise the stack column is
			// "-". For example, "20 2 mutex.lock.pending 18 1 @1100" becomes "E 20 2 0
			// mutex.lock.pending 18 1 1100". "10 2 cond.wait.start 19 1 1" gets "-" and then its
			// extra field "1".
			boolean stack = p.length > 5 && p[5].startsWith("@");
			w.append("E\t" + t + "\t" + p[1] + "\t0\t" + p[2] + "\t" + p[3] + "\t" + p[4] + "\t" + (stack ? p[5].substring(1) : "-"));
			for (int j = stack ? 6 : 5; j < p.length; j++)
				w.append("\t" + p[j]);
			w.append("\n");
		}
		w.append("E\t" + t + "\t1\t0\ttrace.destroy\t0\t0\t-\n");
		Files.write(f.toPath(), w.toString().getBytes("UTF-8"));
		return f;
	}

	private EventData fires(int template, Value[] args, String... lines) throws Exception {
		List<EventData> v = play(template, args, lines);
		assertFalse("template " + template + " should fire", v.isEmpty());
		// Only the first violation is returned, so callers can check its thread, object or related
		// events.
		return v.get(0);
	}

	private void quiet(int template, Value[] args, String... lines) throws Exception {
		assertEquals("template " + template + " should stay quiet", 0, play(template, args, lines).size());
	}

	/**
	 * The arguments for templates that take none.
	 */
	private static Value[] none = new Value[0];

	private static Value ref(int type, int expType, String exp) {
		ObjectRef r = new ObjectRef();
		r.m_objectType = type;
		r.m_expressionType = expType;
		r.m_expression = exp;
		return new Value(r);
	}

	/**
	 * An object reference with expression "*". In performanceRules, replacing it with ref(20, 2,
	 * "3") turns a firing case of template 26 into a quiet one.
	 */
	private static Value any = ref(0, 7, "*");

	/** A number (Long) or a text of a value type. */
	private static Value v(Object o, int type) {
		// A Long gives a numeric Value and anything else is cast to String. The type is narrowed
		// to a byte, which holds small negative codes such as -7.
		Value v = o instanceof Long ? new Value(((Long)o).longValue()) : new Value((String)o);
		v.m_type = (byte)type;
		return v;
	}

	private static Value[] args(Value... v) {
		return v;
	}

	@Test
	public void deadlockRules() throws Exception {
		String[] cross = { "10 2 mutex.lock 18 1", "20 3 mutex.lock 18 2", "30 2 mutex.lock.pending 18 2" };
		// Threads 2 and 3 each hold one mutex and wait for the other's. The fourth line closes the
		// cycle on thread 3, and without it the rule stays quiet.
		EventData v = fires(2, none, cross[0], cross[1], cross[2], "40 3 mutex.lock.pending 18 1");
		assertEquals(3, v.m_thread);
		long[] related = m_db.EventGetRelatedEvents(v);
		assertTrue(related.length >= 3);
		// The related events of the violation end with the pending lock that closed the cycle.
		assertEquals("mutex.lock.pending", m_db.EventGetData(related[related.length - 1]).m_eventName);
		quiet(2, none, cross);
		String[] order = { "10 2 mutex.lock 18 1", "20 2 mutex.lock 18 2", "30 2 mutex.unlock 18 2",
			"40 2 mutex.unlock 18 1" };
		// Thread 2 took mutex 1 before mutex 2, so thread 3 taking them in the reverse order
		// fires, while the same order stays quiet.
		fires(1, none, order[0], order[1], order[2], order[3], "50 3 mutex.lock 18 2", "60 3 mutex.lock 18 1");
		quiet(1, none, order[0], order[1], order[2], order[3], "50 3 mutex.lock 18 1", "60 3 mutex.lock 18 2");
		Value[] m1First = args(ref(18, 2, "1"), ref(18, 2, "2"));
		// The arguments require mutex 1 before mutex 2, so locking 2 first fires.
		fires(3, m1First, "10 2 mutex.lock 18 2", "20 2 mutex.lock 18 1");
		quiet(3, m1First, "10 2 mutex.lock 18 1", "20 2 mutex.lock 18 2");
	}

	@Test
	public void programmingErrorRules() throws Exception {
		fires(12, none, "10 2 mutex.lock 18 1", "20 2 mutex.lock.pending 18 1");
		// a location the rule is suppressed at
		m_suppressedAt = new long[] { 0x1100 };
		// The trace writes addresses in hex, so "@1100" matches the suppressed 0x1100 and stays
		// quiet, while "@1200" in the next case fires.
		quiet(12, none, "10 2 mutex.lock 18 1", "20 2 mutex.lock.pending 18 1 @1100");
		fires(12, none, "10 2 mutex.lock 18 1", "20 2 mutex.lock.pending 18 1 @1200");
		m_suppressedAt = null;
		// An unlock between the lock and the second request makes template 12 quiet.
		quiet(12, none, "10 2 mutex.lock 18 1", "15 2 mutex.unlock 18 1", "20 2 mutex.lock.pending 18 1");
		// The violation is reported on thread 3, which unlocks the mutex that thread 2 holds.
		assertEquals(3, fires(13, none, "10 2 mutex.lock 18 1", "20 3 mutex.unlock 18 1").m_thread);
		quiet(13, none, "10 2 mutex.lock 18 1", "20 2 mutex.unlock 18 1");
		fires(16, none, "10 2 mutex.lock 18 1", "20 2 thread.terminate 20 2");
		quiet(16, none, "10 2 mutex.lock 18 1", "15 2 mutex.unlock 18 1", "20 2 thread.terminate 20 2");
		// The last field of cond.wait.start names mutex 1, and template 17 is quiet only when that
		// mutex was locked first.
		fires(17, none, "10 2 cond.wait.start 19 1 1");
		quiet(17, none, "5 2 mutex.lock 18 1", "10 2 cond.wait.start 19 1 1");
		String[] wait1 = { "10 2 mutex.lock 18 1", "20 2 cond.wait.start 19 1 1" };
		// Two waits on condition variable 19/1 that use different mutexes fire, and two waits with
		// the same mutex stay quiet.
		fires(36, none, wait1[0], wait1[1], "30 3 mutex.lock 18 2", "40 3 cond.wait.start 19 1 2");
		quiet(36, none, wait1[0], wait1[1], "30 3 mutex.lock 18 1", "40 3 cond.wait.start 19 1 1");
		fires(34, none, "10 2 thread.terminate 20 2");
		// A join of the terminated thread by thread 1 keeps template 34 quiet.
		quiet(34, none, "10 2 thread.terminate 20 2", "20 1 thread.join 20 2");
	}

	@Test
	public void dataProtectionRules() throws Exception {
		fires(20, none, "10 2 thread.setprop 20 2 write 5000", "20 3 thread.setprop 20 3 write 5000");
		// Holding mutex 1 around both writes to address 5000 keeps template 20 quiet.
		quiet(20, none, "5 2 mutex.lock 18 1", "10 2 thread.setprop 20 2 write 5000", "15 2 mutex.unlock 18 1",
			"16 3 mutex.lock 18 1", "20 3 thread.setprop 20 3 write 5000");
		Value[] work = args(ref(4, 7, "work"));
		fires(5, work, "10 2 thread.run 20 2 @1100", "20 3 thread.run 20 3 @1100");
		quiet(5, work, "5 2 mutex.lock 18 1", "10 2 mutex.unlock 18 1 @1100", "15 3 mutex.lock 18 1",
			"20 3 mutex.unlock 18 1 @1100");
		fires(6, args(v("rt", 0)), "10 2 thread.run 20 2 @1100", "20 3 thread.run 20 3 @1200");
		quiet(6, args(v("libc.so", 0)), "10 2 thread.run 20 2 @1100", "20 3 thread.run 20 3 @1200");
	}

	@Test
	public void performanceRules() throws Exception {
		// Thread 1 holds mutex 1 while threads 2 and 3 queue for it. All three lines fire
		// templates 21 and 22, and the first two alone stay quiet.
		String[] two = { "10 1 mutex.lock 18 1", "20 2 mutex.lock.pending 18 1", "30 3 mutex.lock.pending 18 1" };
		fires(21, args(any, v(4L, 32), v(2L, 4)), two);
		quiet(21, args(any, v(4L, 32), v(2L, 4)), two[0], two[1]);
		fires(22, args(any, v(1L, 4)), two);
		quiet(22, args(any, v(1L, 4)), two[0], two[1]);
		Value[] halfSecond = args(any, new Value(0.5));
		fires(23, halfSecond, two[0], two[1], "700000 1 thread.run 20 1");
		// Thread 2 gets the mutex at 30 in this case, instead of still waiting when thread 1 runs
		// at 700000.
		quiet(23, halfSecond, two[0], two[1], "25 1 mutex.unlock 18 1", "30 2 mutex.lock 18 1",
			"700000 1 thread.run 20 1");
		String[] locks = { "10 2 mutex.lock 18 1", "20 2 mutex.unlock 18 1", "30 2 mutex.lock 18 1",
			"40 2 mutex.unlock 18 1" };
		// The replace call gives "50 2 mutex.lock 18 1", a third lock by thread 2. Three locks
		// fire with argument 2, and two stay quiet.
		fires(24, args(any, v(2L, 4)), locks[0], locks[1], locks[2], locks[3], locks[0].replace("10", "50"));
		quiet(24, args(any, v(2L, 4)), locks);
		Value[] threeLocks = args(v("Number of locks", -7), v(4L, 32), new Value(3.0));
		fires(27, threeLocks, locks[0], locks[1], locks[2], locks[3], "50 2 mutex.lock 18 1", "60 2 mutex.unlock 18 1");
		quiet(27, threeLocks, locks);
		// the new threads 2 and 3 are ready to run
		fires(25, args(v(4L, 32), v(3L, 4)), "10 1 thread.ready 20 1");
		quiet(25, args(v(4L, 32), v(3L, 4)), "10 2 thread.run 20 2");
		String[] busy = { "10 2 thread.run 20 2", "300000 2 mutex.lock 18 1" };
		// The violation's m_object is 2, the thread that runs from 10 until its lock at 300000.
		assertEquals(2, fires(26, args(any, v(3L, 32), new Value(50.0)), busy).m_object);
		quiet(26, args(ref(20, 2, "3"), v(3L, 32), new Value(50.0)), busy);
		fires(45, args(v(3L, 5)), "10 1 thread.init 20 4 work 1100");
		quiet(45, args(v(3L, 5)), "10 1 mutex.lock 18 1");
	}

	@Test
	public void eventRules() throws Exception {
		// Only locks by thread 2 match, so the lock by thread 3 adds no second violation.
		Value[] locksOfThread2 = args(v("mutex.lock", 0), ref(20, 2, "2"), any);
		List<EventData> v = play(19, locksOfThread2, "10 2 mutex.lock 18 1", "20 2 mutex.unlock 18 1",
			"30 3 mutex.lock 18 1");
		assertEquals(1, v.size());
		assertEquals(2, v.get(0).m_thread);
		quiet(19, locksOfThread2, "30 3 mutex.lock 18 1");
		fires(18, none, "10 1 thread.kill 20 2");
		quiet(18, none, "10 1 mutex.lock 18 1");
		// Thread 2 runs at 0x1100 in work and then locks at 0x1000 in main, giving templates 37 to
		// 40 a move from one function to another within image rt.
		String[] inAndOut = { "10 2 thread.run 20 2 @1100", "20 2 mutex.lock 18 1 @1000" };
		fires(37, args(ref(4, 7, "work")), inAndOut);
		quiet(37, args(ref(4, 7, "other")), inAndOut);
		fires(38, args(ref(4, 7, "work")), inAndOut);
		quiet(38, args(ref(4, 7, "main")), inAndOut);
		fires(39, args(v("rt", 0)), inAndOut);
		quiet(39, args(v("libc.so", 0)), inAndOut);
		// Template 40 needs the thread to terminate and fires on the terminate line, not on the
		// lock.
		fires(40, args(v("rt", 0)), inAndOut[0], "20 2 thread.terminate 20 2");
		quiet(40, args(v("rt", 0)), inAndOut);
	}

	@Test
	public void disabledRuleAndActions() throws Exception {
		m_db = new EventDB(null, null, System.getProperty("java.io.tmpdir"), null, "test");
		Rule rule = new Rule(12, 0);
		int seq = m_db.RuleCreate(rule);
		assertFalse(m_db.RuleIsEnabled(seq));
		// The database keeps the Rule object itself, so changing m_enabled after RuleCreate
		// changes what RuleIsEnabled reports.
		rule.m_enabled = 1;
		assertTrue(m_db.RuleIsEnabled(seq));
		try {
			// A sequence number that no rule has throws NoSuchObjectException.
			m_db.RuleIsEnabled(seq + 1);
			fail("no such rule");
		} catch (NoSuchObjectException e) {
		}
		// RuleArgValidate returns null for accepted arguments and non-null for an unknown
		// statistic name or the value 150.0.
		assertNull(m_db.RuleArgValidate(m_db.RuleCreate(new Rule(27, 1,
			args(v("Number of locks", -7), v(3L, 32), new Value(1.0)))), 0));
		assertNotNull(m_db.RuleArgValidate(m_db.RuleCreate(new Rule(27, 1,
			args(v("Nonsense", -7), v(3L, 32), new Value(1.0)))), 0));
		assertNotNull(m_db.RuleArgValidate(m_db.RuleCreate(new Rule(26, 1,
			args(any, v(3L, 32), new Value(150.0)))), 2));
		assertTrue((m_db.TemplateGetData()[27].m_templateFlags & 128) != 0);
		assertEquals(0, m_db.TemplateGetData()[4].m_templateFlags);

		// the violations of one event follow what the first one's alarm made of the rule
		m_db = new EventDB(null, null, System.getProperty("java.io.tmpdir"), null, "test");
		Rule leak = new Rule(34, 1, none);
		leak.m_actions = 1;
		int leakSeq = m_db.RuleCreate(leak);
		m_db.FileOpen(trace("10 2 thread.terminate 20 2", "11 3 thread.terminate 20 3").getPath());
		EventData ev;
		// Skips null results and unrelated events up to this rule's first violation.
		do ev = m_db.EventGetNext(100); while (ev == null || ev.m_violatedRule != leakSeq);
		assertEquals(1, ev.m_action);
		leak.m_enabled = 0;
		do ev = m_db.EventGetNext(100); while (ev == null || ev.m_violatedRule != leakSeq);
		assertEquals(0, ev.m_action);
	}
}
