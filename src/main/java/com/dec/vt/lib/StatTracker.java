package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The accounting behind the statistics of one run. update() is fed every analysed event after
 * the object model applied it; the tracker follows each thread's state (running, ready,
 * blocked on what, since when, at which code location), the holders and waiters of every
 * object and the counts of lock, wait, signal, read and write operations, and answers the
 * value of any statistic for any object (the system pseudo-object holds the program totals)
 * as of the last event. With profiling on, counts and times are also summed by code location
 * (the innermost address of the event stack that started them) and object.
 *
 * Times are kept in µs; values are returned in the statistic's units (counts, seconds,
 * percent, per second).
 */
class StatTracker {
	private static final int N = StatDef.ALL.length;
	private static final byte THREAD = ObjectModel.THREAD;
	private static final byte SYSTEM = ObjectModel.SYSTEM;

	/** A lock hold: since when and where it was acquired. */
	static class Hold {
		long m_start;
		long m_pc;

		Hold(long start, long pc) {
			m_start = start;
			m_pc = pc;
		}
	}

	/** Where a profiled count or time goes: code location, object (type 0 none) and data address. */
	static class ProfileKey {
		long m_pc;
		byte m_type;
		long m_id;
		long m_address;

		ProfileKey(long pc, byte type, long id, long address) {
			m_pc = pc;
			m_type = type;
			m_id = id;
			m_address = address;
		}

		public boolean equals(Object o) {
			if (!(o instanceof ProfileKey))
				return false;
			ProfileKey k = (ProfileKey)o;
			return k.m_pc == m_pc && k.m_type == m_type && k.m_id == m_id && k.m_address == m_address;
		}

		/**
		 * Built from the same four fields as equals(), so equal keys hash alike.
		 */
		public int hashCode() {
			long h = m_pc * 31 + m_type;
			h = h * 31 + m_id;
			h = h * 31 + m_address;
			return (int)(h ^ (h >>> 32));
		}
	}

	/** The figures of one object (thread, lock, cond, key, or the system: the program totals). */
	static class Acc {
		byte m_type;
		long m_id;
		long m_created;
		/** Operation counts, indexed by statistic kind. */
		long[] m_count = new long[N];
		/** Highest encoded value seen, indexed by statistic kind. */
		long[] m_max = new long[N];

		/** Completed waits for this object (a joined thread too): number and time. */
		long m_waitedCount;
		long m_waitedTime;
		/** The threads waiting for this object, with the time they started. */
		HashMap<Long, Long> m_waiters = new HashMap<Long, Long>();

		/** Lock: the current holders, the time it is held since (-1 free) and the time it was held. */
		HashMap<Long, Hold> m_holders = new HashMap<Long, Hold>();
		long m_lockedSince = -1;
		long m_lockedTotal;
		/** Lock or thread: cumulative number of acquisitions over time (lock rate). */
		StatSeries m_lockSeries;

		// ---- threads
		String m_state;
		long m_since;
		/** Code location of the thread's last event; where it became ready. */
		long m_pc;
		long m_readyPc;
		int m_cpu = -1;
		long m_end = -1;
		long m_cpuTime;
		long m_readyTime;
		/** Completed hold time of the locks this thread held, and its open holds (lock key, start). */
		long m_holdDone;
		HashMap<Long, Long> m_openHolds;
		/** What the thread is blocked on (synchronization object or the system), since when, where. */
		boolean m_waiting;
		byte m_waitType;
		long m_waitId;
		long m_waitSince;
		long m_waitPc;
		/** Completed waits of this thread on synchronization objects (number, time), in the system. */
		long m_waitsDone;
		long m_waitDone;
		long m_sysWait;
		/** The lock the thread asked for and waits to get (contention), the mutex of its cond wait. */
		byte m_pendType;
		long m_pendId;
		long m_condMutex;
		/** 1 while running (percent of CPU). */
		StatSeries m_runSeries;

		Acc(byte type, long id) {
			m_type = type;
			m_id = id;
			if (type == THREAD) {
				m_openHolds = new HashMap<Long, Long>();
				m_runSeries = new StatSeries();
			}
			// Only threads and locks get a lock series; LOCK_RATE reads 0 for every other object.
			if (type == THREAD || isLock(type))
				m_lockSeries = new StatSeries();
		}
	}

	/** Averaging intervals (µs, by kind) and profiling switches, owned by Statistics. */
	private long[] m_intervals;
	private boolean[] m_profileOn;

	private HashMap<Long, Acc> m_accs = new HashMap<Long, Acc>();
	private HashMap<Long, Acc> m_threads = new HashMap<Long, Acc>();
	private Acc m_sys = new Acc(SYSTEM, 0);
	private HashSet<Acc> m_running = new HashSet<Acc>();
	/**
	 * The thread last seen running on each CPU. An entry is removed only when it still names the
	 * thread that leaves.
	 */
	private HashMap<Integer, Long> m_cpuRunner = new HashMap<Integer, Long>();
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HashMap<ProfileKey, double[]>[] m_profiles = new HashMap[N];

	/** Time of the first and last event analysed; number of the last one. */
	long m_first = -1;
	long m_now;
	long m_eventsSeen;
	private long m_lastEvent;
	private int m_sinceScan;
	/** Processors of the run (set by Statistics). */
	int m_ncpu = 1;
	private ObjectModel m_model = new ObjectModel();

	/** Program totals: time accounted when a state ended, and count and sum of start times of the ongoing ones. */
	private long m_cpuDone;
	private long m_readyDone;
	private int m_readyCount;
	private long m_readySinceSum;
	private long m_syncWaitDone;
	private int m_syncWaitCount;
	private long m_syncWaitSinceSum;
	private long m_lockWaitDone;
	private int m_lockWaitCount;
	private long m_lockWaitSinceSum;
	private long m_sysWaitDone;
	private int m_sysWaitCount;
	private long m_sysWaitSinceSum;
	private long m_holdDone;
	private long m_holdsDone;
	private int m_holdCount;
	private long m_holdSinceSum;
	private long m_lifeDone;
	private int m_liveCount;
	private long m_liveCreatedSum;
	/** Number of ready and of running threads over time. */
	private StatSeries m_readySeries = new StatSeries();
	private StatSeries m_runSeries = new StatSeries();

	/**
	 * Profile maps exist only for the statistics defined as profiled; profile(kind, t) returns
	 * null for the others.
	 */
	StatTracker(long[] intervals, boolean[] profileOn) {
		m_intervals = intervals;
		m_profileOn = profileOn;
		for (int i = 0; i < N; i++)
			if (StatDef.ALL[i].m_profiled)
				m_profiles[i] = new HashMap<ProfileKey, double[]>();
	}

	// ---- objects

	private static Long key(byte type, long id) {
		// The type goes in the top 8 bits and the id keeps its low 56 bits. update() splits the
		// keys of its locks set back the same way.
		return Long.valueOf(((long)(type & 0xff) << 56) | (id & 0x00ffffffffffffffL));
	}

	private static boolean isLock(byte type) {
		return type == ObjectModel.MUTEX || type == ObjectModel.RWLOCK;
	}

	/** The figures of an object, created empty when missing. */
	Acc acc(byte type, long id) {
		if (type == SYSTEM)
			return m_sys;
		Long k = key(type, id);
		Acc a = m_accs.get(k);
		if (a == null) {
			a = new Acc(type, id);
			ObjectModel.Obj o = m_model.get(type, id);
			// A creation time the model gives from after the current event is taken as now.
			a.m_created = o != null ? Math.min(o.m_creationTime, m_now) : m_now;
			if (type == THREAD)
				m_threads.put(Long.valueOf(id), a);
			m_accs.put(k, a);
		}
		return a;
	}

	/** The figures of an object, or null when nothing happened to it yet. */
	Acc find(byte type, long id) {
		if (type == SYSTEM)
			return m_sys;
		return m_accs.get(key(type, id));
	}

	/** The figures of an object for a query: empty ones (not kept) when nothing happened to it yet. */
	Acc lookup(byte type, long id, ObjectModel.Obj o) {
		Acc a = find(type, id);
		if (a == null) {
			a = new Acc(type, id);
			a.m_created = o != null ? o.m_creationTime : m_now;
		}
		return a;
	}

	private long horizon(int kind, long t) {
		long i = m_intervals[kind];
		// With no interval (0 or less), the series never drop a point.
		return i > 0 ? t - i : Long.MIN_VALUE;
	}

	private void profile(int kind, long pc, byte type, long id, long address, double amount) {
		// Amounts of 0 or less make no entry, so every key in a profile has a positive amount.
		if (!m_profileOn[kind] || amount <= 0)
			return;
		ProfileKey k = new ProfileKey(pc, type, id, address);
		double[] v = m_profiles[kind].get(k);
		if (v == null) {
			v = new double[1];
			m_profiles[kind].put(k, v);
		}
		v[0] += amount;
	}

	private void count(int kind, Acc a, long pc, byte type, long id) {
		if (a != null)
			a.m_count[kind]++;
		profile(kind, pc, type, id, 0, 1);
	}

	// ---- feeding events

	/** Accounts one event; model has already applied it. */
	void update(EventData ev, ObjectModel model) {
		String n = ev.m_eventName;
		if (n == null || n.startsWith("analysis."))
			return;
		m_model = model;
		// Event times are clamped so m_now never decreases. The series and every duration t -
		// since rely on that.
		long t = Math.max(ev.m_time, m_now);
		if (m_first < 0) {
			m_first = t;
			m_sys.m_created = t;
		}
		m_now = t;
		m_eventsSeen++;
		// after a gap (fast forward, violations) every thread is brought up to date, and now and
		// then anyway, so that nothing the model did goes unnoticed for long
		boolean gap = m_lastEvent != 0 && ev.m_eventNum != m_lastEvent + 1;
		// A full scan is forced every 1024 events even without a gap; the counter restarts at each
		// scan.
		if (++m_sinceScan >= 1024)
			gap = true;
		if (gap)
			m_sinceScan = 0;
		m_lastEvent = ev.m_eventNum;
		long pc = ev.m_stack.length > 0 ? ev.m_stack[0] : 0;

		ObjectModel.Obj actorObj = null;
		if (ev.m_thread > 0 && !n.startsWith("trace."))
			actorObj = model.get(THREAD, ev.m_thread);
		long actor = actorObj != null ? actorObj.m_id : 0;
		byte ot = ev.m_objectType;
		ObjectModel.Obj obj = ot != 0 ? model.get(ot, ev.m_object) : null;
		Acc A = actor != 0 ? acc(THREAD, actor) : null;
		// the lock the cond wait released or gets back: looked at before the thread state moves on
		long condMutex = A != null ? A.m_condMutex : 0;

		// 1. thread states: the threads this event can change (all of them after a gap: fast
		// forward or violations skipped events)
		if (gap) {
			List<ObjectModel.Obj> threads = model.objects(THREAD);
			for (int i = 0; i < threads.size(); i++)
				syncThread(threads.get(i), t, actor, pc);
		} else {
			// the thread that ran on the event's CPU before it (it may have been preempted)
			Long r = ev.m_cpu >= 0 ? m_cpuRunner.get(Integer.valueOf(ev.m_cpu)) : null;
			if (actorObj != null)
				syncThread(actorObj, t, actor, pc);
			if (obj != null && obj.isThread() && obj != actorObj)
				syncThread(obj, t, actor, pc);
			if (r != null && r.longValue() != actor) {
				ObjectModel.Obj ro = model.get(THREAD, r.longValue());
				// A thread already synced as the event's object is not synced twice.
				if (ro != null && ro != obj)
					syncThread(ro, t, actor, pc);
			}
		}

		// 2. operation counts
		Acc O = obj != null && ot != SYSTEM ? acc(ot, obj.m_id) : null;
		if (O != null && ot != THREAD)
			O.m_end = obj.m_deleted ? (O.m_end < 0 ? t : O.m_end) : -1;
		// A set, so a lock named twice (the object and a cond's mutex) has its holders synced
		// once.
		HashSet<Long> locks = new HashSet<Long>();
		if (O != null && isLock(ot))
			locks.add(key(ot, O.m_id));
		if (A != null)
			countEvent(n, ev, t, pc, A, O, obj, condMutex, locks);

		// 3. lock holders
		for (Iterator<Long> it = locks.iterator(); it.hasNext(); ) {
			long k = it.next().longValue();
			byte type = (byte)(k >>> 56);
			long id = k & 0x00ffffffffffffffL;
			syncHolders(acc(type, id), model.get(type, id), t, actor, pc);
		}

		// Moved on only after the syncs, so syncThread charges running time up to this event to
		// the previous location.
		if (A != null && pc != 0)
			A.m_pc = pc;

		// 4. maxima of the objects touched
		if (A != null)
			sample(A, actorObj, t);
		if (O != null)
			sample(O, obj, t);
		for (Iterator<Long> it = locks.iterator(); it.hasNext(); ) {
			long k = it.next().longValue();
			byte type = (byte)(k >>> 56);
			long id = k & 0x00ffffffffffffffL;
			// O itself has been sampled just above.
			if (O == null || type != O.m_type || id != O.m_id)
				sample(acc(type, id), model.get(type, id), t);
		}
		sample(m_sys, null, t);
	}

	/** Counts the operation an event is, done by thread A on object O (obj in the model). */
	private void countEvent(String n, EventData ev, long t, long pc, Acc A, Acc O, ObjectModel.Obj obj,
		long condMutex, HashSet<Long> locks) {
		byte ot = ev.m_objectType;
		if (O != null && isLock(ot)) {
			// Asking for a lock only records the request; lock() then counts the acquisition as
			// contended.
			if (n.endsWith(".pending") || n.equals("mutex.block.start") || n.equals("rwlock.block.start")) {
				A.m_pendType = ot;
				A.m_pendId = O.m_id;
			} else if (n.equals("mutex.lock")) {
				lock(O, A, t, pc);
			} else if (n.equals("mutex.lock.trylock")) {
				tryLock(O, A, t, pc, ev, -1);
			} else if (n.equals("rwlock.lock.reader")) {
				lock(O, A, t, pc);
				count(StatDef.READS, O, pc, ot, O.m_id);
			} else if (n.equals("rwlock.lock.writer")) {
				lock(O, A, t, pc);
				count(StatDef.WRITES, O, pc, ot, O.m_id);
			} else if (n.equals("rwlock.lock.reader.trylock")) {
				tryLock(O, A, t, pc, ev, StatDef.READS);
			} else if (n.equals("rwlock.lock.writer.trylock")) {
				tryLock(O, A, t, pc, ev, StatDef.WRITES);
			}
		} else if (O != null && ot == ObjectModel.COND) {
			long cm = 0;
			if (n.equals("cond.wait.start") || n.equals("cond.wait.timed.start")) {
				count(StatDef.WAITS, O, pc, ot, O.m_id);
				A.m_count[StatDef.WAITS]++;
				// The mutex the wait releases is the second argument, with 0 as the default.
				cm = TraceReader.parseLong(ev.arg(1) == null ? "" : ev.arg(1), 0);
				A.m_condMutex = cm;
			} else if (n.equals("cond.wait.end") || n.equals("cond.wait.timed.end")) {
				// The mutex saved when the wait started comes first, then the one the model
				// associates with the cond.
				cm = condMutex != 0 ? condMutex : obj.m_assocMutex;
				ObjectModel.Obj m = cm != 0 ? m_model.get(ObjectModel.MUTEX, cm) : null;
				// the wait gets its mutex back: a lock of the mutex, never a contended one
				if (m != null && !m.m_deleted)
					lock(acc(ObjectModel.MUTEX, cm), A, t, pc);
				A.m_condMutex = 0;
			} else if (n.equals("cond.signal")) {
				count(StatDef.SIGNALS, O, pc, ot, O.m_id);
			} else if (n.equals("cond.signal.broadcast")) {
				count(StatDef.BROADCASTS, O, pc, ot, O.m_id);
			}
			// Both the cond's mutex and the wait's mutex get their holders synced, as the wait
			// releases or takes back a mutex.
			if (cm == 0)
				cm = obj.m_assocMutex;
			if (cm != 0)
				locks.add(key(ObjectModel.MUTEX, cm));
			if (condMutex != 0)
				locks.add(key(ObjectModel.MUTEX, condMutex));
		} else if (O != null && ot == ObjectModel.KEY) {
			if (n.equals("key.getprop"))
				count(StatDef.READS, O, pc, ot, O.m_id);
			else if (n.equals("key.setprop"))
				count(StatDef.WRITES, O, pc, ot, O.m_id);
		}
		if (n.equals("thread.block.start") || n.equals("system.block.start")) {
			A.m_count[StatDef.SYSCALLS]++;
			count(StatDef.SYSCALLS, m_sys, pc, (byte)0, 0);
		}
		// memory accesses: data reads and writes, and operations on synchronization variables
		if (n.equals("thread.setprop")) {
			String how = ev.arg(1);
			long address = TraceReader.parseHex(ev.arg(2));
			if (address != 0 && how != null && (how.trim().equals("read") || how.trim().equals("write")))
				access(A, pc, (byte)0, 0, address);
		} else if (O != null && obj.m_variableAddress != 0 && !n.endsWith(".setname")
			&& (ot == ObjectModel.MUTEX || ot == ObjectModel.COND || ot == ObjectModel.RWLOCK || ot == ObjectModel.KEY)) {
			access(A, pc, ot, O.m_id, obj.m_variableAddress);
		}
	}

	private void access(Acc A, long pc, byte type, long id, long address) {
		A.m_count[StatDef.PAGE_ACCESSES]++;
		m_sys.m_count[StatDef.PAGE_ACCESSES]++;
		profile(StatDef.PAGE_ACCESSES, pc, type, id, address, 1);
	}

	/** Thread A acquired lock L; it was contended when A had asked for it and waited. */
	private void lock(Acc L, Acc A, long t, long pc) {
		// The request is cleared whether or not it matched, so a later lock of another object
		// counts as uncontended.
		boolean contended = A.m_pendType == L.m_type && A.m_pendId == L.m_id;
		A.m_pendType = 0;
		A.m_pendId = 0;
		L.m_count[StatDef.LOCKS]++;
		A.m_count[StatDef.LOCKS]++;
		count(StatDef.LOCKS, m_sys, pc, L.m_type, L.m_id);
		long h = horizon(StatDef.LOCK_RATE, t);
		// The series hold cumulative counts, so a lock rate is the difference of two levels.
		L.m_lockSeries.set(t, L.m_count[StatDef.LOCKS], h);
		A.m_lockSeries.set(t, A.m_count[StatDef.LOCKS], h);
		if (contended) {
			L.m_count[StatDef.CONTENDED_LOCKS]++;
			A.m_count[StatDef.CONTENDED_LOCKS]++;
			count(StatDef.CONTENDED_LOCKS, m_sys, pc, L.m_type, L.m_id);
		}
	}

	private void tryLock(Acc L, Acc A, long t, long pc, EventData ev, int rwKind) {
		String a = ev.arg(1);
		// Only an argument reading busy, in any letter case, is a failure; any other result counts
		// as an acquisition.
		if (a != null && a.trim().equalsIgnoreCase("busy")) {
			L.m_count[StatDef.TRYLOCK_FAILURES]++;
			A.m_count[StatDef.TRYLOCK_FAILURES]++;
			count(StatDef.TRYLOCK_FAILURES, m_sys, pc, L.m_type, L.m_id);
			return;
		}
		lock(L, A, t, pc);
		if (rwKind >= 0)
			count(rwKind, L, pc, L.m_type, L.m_id);
	}

	/** Brings a thread's accounting up to time t and to its state in the model. */
	private void syncThread(ObjectModel.Obj o, long t, long actor, long evPc) {
		Acc a = acc(THREAD, o.m_id);
		// The event's location only applies to the acting thread; other threads stay where they
		// were last seen.
		long here = o.m_id == actor && evPc != 0 ? evPc : a.m_pc;
		// a thread that never ran is at its start routine
		if (here == 0)
			here = o.m_startAddress;
		String old = a.m_state;
		// A thread with no state in the model is taken as ready.
		String s = o.m_state == null ? ObjectModel.READY : o.m_state;
		// The first sync starts the thread's life. It joins the live count with a creation time no
		// later than now.
		if (old == null) {
			a.m_created = Math.min(a.m_created, t);
			a.m_since = t;
			m_liveCount++;
			m_liveCreatedSum += a.m_created;
		}
		boolean wasRun = ObjectModel.RUNNING.equals(old);
		boolean isRun = ObjectModel.RUNNING.equals(s);
		boolean wasReady = ObjectModel.READY.equals(old);
		boolean isReady = ObjectModel.READY.equals(s);
		// running time goes to where the thread was, up to now
		if (wasRun) {
			// Charged to a.m_pc, the location before this event.
			long d = t - a.m_since;
			if (d > 0) {
				a.m_cpuTime += d;
				m_cpuDone += d;
				profile(StatDef.CPU_TIME, a.m_pc, (byte)0, 0, 0, d);
			}
			a.m_since = t;
		}
		if (wasRun && !isRun) {
			m_running.remove(a);
			a.m_runSeries.set(t, 0, horizon(StatDef.PERCENT_CPU, t));
			m_runSeries.set(t, m_running.size(), horizon(StatDef.PERCENT_CPU, t));
			Long r = m_cpuRunner.get(Integer.valueOf(a.m_cpu));
			if (r != null && r.longValue() == a.m_id)
				m_cpuRunner.remove(Integer.valueOf(a.m_cpu));
		}
		if (wasReady && !isReady) {
			long d = Math.max(0, t - a.m_since);
			a.m_readyTime += d;
			m_readyDone += d;
			m_readyCount--;
			// The sum of ready start times lets value() add every open ready time without a loop.
			m_readySinceSum -= a.m_since;
			profile(StatDef.READY_TIME, a.m_readyPc, (byte)0, 0, 0, d);
			m_readySeries.set(t, m_readyCount, horizon(StatDef.READY_QUEUE_AVERAGE, t));
		}
		// A move to another CPU is a migration only when an earlier CPU is known; the first
		// placement is not.
		if (isRun && o.m_cpu >= 0) {
			if (a.m_cpu >= 0 && a.m_cpu != o.m_cpu) {
				a.m_count[StatDef.MIGRATIONS]++;
				count(StatDef.MIGRATIONS, m_sys, here, (byte)0, 0);
			}
			// The old CPU is freed only if it still lists this thread, as another may have taken
			// it already.
			if (a.m_cpu != o.m_cpu && wasRun) {
				Long r = m_cpuRunner.get(Integer.valueOf(a.m_cpu));
				if (r != null && r.longValue() == a.m_id)
					m_cpuRunner.remove(Integer.valueOf(a.m_cpu));
			}
			a.m_cpu = o.m_cpu;
			m_cpuRunner.put(Integer.valueOf(o.m_cpu), Long.valueOf(o.m_id));
		}
		if (!wasRun && isRun) {
			m_running.add(a);
			a.m_since = t;
			a.m_runSeries.set(t, 1, horizon(StatDef.PERCENT_CPU, t));
			m_runSeries.set(t, m_running.size(), horizon(StatDef.PERCENT_CPU, t));
		}
		if (!wasReady && isReady) {
			a.m_since = t;
			a.m_readyPc = here;
			m_readyCount++;
			m_readySinceSum += t;
			m_readySeries.set(t, m_readyCount, horizon(StatDef.READY_QUEUE_AVERAGE, t));
		}
		// Any other change of state restarts the clock, so a later ready or running time starts
		// here.
		if (old != null && !s.equals(old) && !isRun && !isReady)
			a.m_since = t;
		// waits
		boolean waiting = o.isBlocked() && o.m_waitType != 0;
		// A change of the object waited for ends the old wait before the new one starts, so each
		// wait is counted once.
		if (a.m_waiting && (!waiting || o.m_waitType != a.m_waitType || o.m_waitId != a.m_waitId))
			endWait(a, t);
		if (waiting && !a.m_waiting)
			startWait(a, o.m_waitType, o.m_waitId, t, here);
		// The m_end check ends a life only once, however often the thread is seen terminated.
		if (ObjectModel.TERMINATED.equals(s) && a.m_end < 0) {
			a.m_end = t;
			m_liveCount--;
			m_liveCreatedSum -= a.m_created;
			m_lifeDone += Math.max(0, t - a.m_created);
		}
		a.m_state = s;
	}

	private void startWait(Acc a, byte type, long id, long t, long pc) {
		a.m_waiting = true;
		a.m_waitType = type;
		a.m_waitId = id;
		a.m_waitSince = t;
		a.m_waitPc = pc;
		if (type == SYSTEM) {
			m_sysWaitCount++;
			m_sysWaitSinceSum += t;
			return;
		}
		acc(type, id).m_waiters.put(Long.valueOf(a.m_id), Long.valueOf(t));
		m_syncWaitCount++;
		m_syncWaitSinceSum += t;
		if (isLock(type)) {
			m_lockWaitCount++;
			m_lockWaitSinceSum += t;
		}
	}

	private void endWait(Acc a, long t) {
		long d = Math.max(0, t - a.m_waitSince);
		a.m_waiting = false;
		if (a.m_waitType == SYSTEM) {
			a.m_sysWait += d;
			m_sysWaitDone += d;
			m_sysWaitCount--;
			m_sysWaitSinceSum -= a.m_waitSince;
			profile(StatDef.SYSCALL_WAIT_TIME, a.m_waitPc, (byte)0, 0, 0, d);
			return;
		}
		a.m_waitsDone++;
		a.m_waitDone += d;
		Acc w = acc(a.m_waitType, a.m_waitId);
		w.m_waiters.remove(Long.valueOf(a.m_id));
		w.m_waitedCount++;
		w.m_waitedTime += d;
		m_syncWaitDone += d;
		m_syncWaitCount--;
		m_syncWaitSinceSum -= a.m_waitSince;
		if (isLock(a.m_waitType)) {
			m_lockWaitDone += d;
			m_lockWaitCount--;
			m_lockWaitSinceSum -= a.m_waitSince;
		}
		profile(StatDef.WAIT_TIME, a.m_waitPc, a.m_waitType, a.m_waitId, 0, d);
	}

	/** Brings a lock's holders (owner, readers) to those of the model. */
	private void syncHolders(Acc L, ObjectModel.Obj lo, long t, long actor, long pc) {
		HashSet<Long> holders = new HashSet<Long>();
		if (lo != null) {
			if (lo.m_owner != null)
				holders.add(Long.valueOf(lo.m_owner.m_thread));
			for (int i = 0; i < lo.m_readers.size(); i++)
				holders.add(Long.valueOf(lo.m_readers.get(i).m_thread));
		}
		Long lk = key(L.m_type, L.m_id);
		for (Iterator<Map.Entry<Long, Hold>> it = L.m_holders.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, Hold> e = it.next();
			if (holders.contains(e.getKey()))
				continue;
			Hold h = e.getValue();
			long d = Math.max(0, t - h.m_start);
			Acc th = acc(THREAD, e.getKey().longValue());
			th.m_holdDone += d;
			th.m_openHolds.remove(lk);
			m_holdDone += d;
			m_holdsDone++;
			m_holdCount--;
			m_holdSinceSum -= h.m_start;
			profile(StatDef.LOCKED_TIME, h.m_pc, L.m_type, L.m_id, 0, d);
			it.remove();
		}
		for (Iterator<Long> it = holders.iterator(); it.hasNext(); ) {
			Long th = it.next();
			if (L.m_holders.containsKey(th))
				continue;
			Acc ta = acc(THREAD, th.longValue());
			// The hold is placed at the event's location for the acting thread, otherwise at the
			// holder's last known location.
			L.m_holders.put(th, new Hold(t, th.longValue() == actor && pc != 0 ? pc : ta.m_pc));
			ta.m_openHolds.put(lk, Long.valueOf(t));
			m_holdCount++;
			m_holdSinceSum += t;
		}
		// m_lockedSince spans the whole time the lock has any holder, shared reader holds
		// included. It is closed when the last holder leaves.
		if (L.m_holders.isEmpty() && L.m_lockedSince >= 0) {
			L.m_lockedTotal += Math.max(0, t - L.m_lockedSince);
			L.m_lockedSince = -1;
		} else if (!L.m_holders.isEmpty() && L.m_lockedSince < 0) {
			L.m_lockedSince = t;
		}
	}

	/**
	 * The statistics whose value can go down (levels, averages, rates, ratios); the others
	 * (counts, cumulative times) are at their maximum.
	 */
	private static final int[] CHANGING = { StatDef.READY_QUEUE, StatDef.WAITERS, StatDef.READERS,
		StatDef.PERCENT_CPU, StatDef.PERCENT_NON_BLOCKED, StatDef.READY_QUEUE_AVERAGE,
		StatDef.WAIT_TIME_AVERAGE, StatDef.PERCENT_CONTENTION, StatDef.LOCK_RATE,
		StatDef.OVERALL_CONTENDED, StatDef.OVERALL_LOCKED_AVERAGE, StatDef.OVERALL_WAIT_LOCKED,
		StatDef.OVERALL_IDLE, StatDef.OVERALL_READY, StatDef.OVERALL_LOCK_RATE };

	/** Raises the maxima of an object to its current values. */
	private void sample(Acc a, ObjectModel.Obj o, long t) {
		// Only kinds whose flags include this object type are sampled. Maxima are kept in each
		// statistic's encoded form.
		int bit = StatDef.typeBit(a.m_type);
		for (int i = 0; i < CHANGING.length; i++) {
			int k = CHANGING[i];
			StatDef d = StatDef.ALL[k];
			if ((d.m_flags & bit) == 0)
				continue;
			long v = d.encode(value(k, a, o, t));
			if (v > a.m_max[k])
				a.m_max[k] = v;
		}
	}

	// ---- values

	/** Time of the current event for the queries (the model may have moved on in fast forward). */
	long now(ObjectModel model) {
		m_model = model;
		return Math.max(m_now, model.m_lastTime);
	}

	private static double seconds(double us) {
		return us / 1000000.0;
	}

	private static double percent(double part, double whole) {
		return whole > 0 ? 100.0 * part / whole : 0;
	}

	/** The start of the averaging window of a statistic ending at t, for something existing since start. */
	private long windowStart(int kind, long t, long start) {
		long i = m_intervals[kind];
		// With a 1 s interval (1000000 µs) and t = 5000000, an object created at 4500000 gives
		// 4500000 and one created at 0 gives 4000000.
		return i > 0 ? Math.max(t - i, start) : start;
	}

	private long runningTime(long t) {
		long r = m_cpuDone;
		for (Iterator<Acc> it = m_running.iterator(); it.hasNext(); )
			r += Math.max(0, t - it.next().m_since);
		return r;
	}

	private long elapsed(long t) {
		return m_first < 0 ? 0 : Math.max(0, t - m_first);
	}

	/**
	 * The value of statistic kind for object a (o its model object, null for the system) at time
	 * t, in the statistic's units.
	 */
	double value(int kind, Acc a, ObjectModel.Obj o, long t) {
		byte type = a.m_type;
		boolean thread = type == THREAD;
		boolean sys = type == SYSTEM;
		switch (kind) {
		case StatDef.READY_QUEUE:
			return m_readyCount;
		case StatDef.WAITERS:
			return o == null ? a.m_waiters.size() : o.m_waiters.size();
		case StatDef.READERS:
			return o == null ? 0 : o.m_readers.size();
		case StatDef.READS:
		case StatDef.WRITES:
		case StatDef.SIGNALS:
		case StatDef.BROADCASTS:
		case StatDef.WAITS:
		case StatDef.LOCKS:
		case StatDef.CONTENDED_LOCKS:
		case StatDef.TRYLOCK_FAILURES:
		case StatDef.SYSCALLS:
		case StatDef.PAGE_ACCESSES:
		case StatDef.MIGRATIONS:
			return a.m_count[kind];
		case StatDef.CPU_TIME:
			if (sys)
				return seconds(runningTime(t));
			return seconds(a.m_cpuTime + (m_running.contains(a) ? Math.max(0, t - a.m_since) : 0));
		case StatDef.PERCENT_CPU: {
			if (sys) {
				long from = windowStart(kind, t, m_first < 0 ? t : m_first);
				// The capacity is the window times the processors (at least 1), so 100 means every
				// processor busy throughout.
				return percent(m_runSeries.integral(from, t), (double)(t - from) * Math.max(1, m_ncpu));
			}
			long end = a.m_end >= 0 ? Math.min(a.m_end, t) : t;
			long from = windowStart(kind, end, a.m_created);
			return percent(a.m_runSeries.integral(from, end), end - from);
		}
		case StatDef.PERCENT_NON_BLOCKED: {
			long end = a.m_end >= 0 ? a.m_end : t;
			long life = end - a.m_created;
			long blocked = a.m_waitDone + a.m_sysWait + (a.m_waiting ? Math.max(0, end - a.m_waitSince) : 0);
			// An object with no time alive reads 100, as nothing could have blocked it yet.
			return life > 0 ? percent(life - blocked, life) : 100;
		}
		case StatDef.READY_QUEUE_AVERAGE: {
			long from = windowStart(kind, t, m_first < 0 ? t : m_first);
			// An empty window gives the current count instead of dividing by zero.
			if (t <= from)
				return m_readyCount;
			return m_readySeries.integral(from, t) / (t - from);
		}
		case StatDef.WAIT_TIME_AVERAGE:
			if (thread)
				return a.m_waitsDone > 0 ? seconds((double)a.m_waitDone / a.m_waitsDone) : 0;
			return a.m_waitedCount > 0 ? seconds((double)a.m_waitedTime / a.m_waitedCount) : 0;
		case StatDef.PERCENT_CONTENTION:
			return percent(a.m_count[StatDef.CONTENDED_LOCKS], a.m_count[StatDef.LOCKS]);
		case StatDef.LOCK_RATE: {
			if (a.m_lockSeries == null)
				return 0;
			long end = a.m_end >= 0 ? Math.min(a.m_end, t) : t;
			long from = windowStart(kind, end, a.m_created);
			if (end <= from)
				return 0;
			// These are the locks taken in the window. With 30 taken at its start and 90 now over
			// 2 s, the rate is 60 / 2 = 30 per second.
			double locks = a.m_lockSeries.last() - a.m_lockSeries.valueAt(from);
			return locks * 1000000.0 / (end - from);
		}
		case StatDef.LOCKED_TIME:
			if (sys)
				return seconds(m_holdDone + (long)m_holdCount * t - m_holdSinceSum);
			if (thread) {
				long r = a.m_holdDone;
				for (Iterator<Long> it = a.m_openHolds.values().iterator(); it.hasNext(); )
					r += Math.max(0, t - it.next().longValue());
				return seconds(r);
			}
			return seconds(a.m_lockedTotal + (a.m_lockedSince >= 0 ? Math.max(0, t - a.m_lockedSince) : 0));
		case StatDef.WAIT_TIME:
			if (sys)
				return seconds(m_syncWaitDone + (long)m_syncWaitCount * t - m_syncWaitSinceSum);
			if (thread)
				return seconds(a.m_waitDone + (a.m_waiting && a.m_waitType != SYSTEM ? Math.max(0, t - a.m_waitSince) : 0));
			long w = a.m_waitedTime;
			for (Iterator<Long> it = a.m_waiters.values().iterator(); it.hasNext(); )
				w += Math.max(0, t - it.next().longValue());
			return seconds(w);
		case StatDef.IDLE_TIME:
			// The capacity of all processors since the first event, less the running time; never
			// negative.
			return seconds(Math.max(0, (double)elapsed(t) * Math.max(1, m_ncpu) - runningTime(t)));
		case StatDef.READY_TIME:
			if (sys)
				return seconds(m_readyDone + (long)m_readyCount * t - m_readySinceSum);
			return seconds(a.m_readyTime + (ObjectModel.READY.equals(a.m_state) ? Math.max(0, t - a.m_since) : 0));
		case StatDef.OVERALL_CONTENDED:
			return percent(m_sys.m_count[StatDef.CONTENDED_LOCKS], m_sys.m_count[StatDef.LOCKS]);
		case StatDef.OVERALL_LOCKED_AVERAGE:
			return m_holdsDone > 0 ? seconds((double)m_holdDone / m_holdsDone) : 0;
		case StatDef.OVERALL_WAIT_LOCKED: {
			double locked = m_holdDone + (double)m_holdCount * t - m_holdSinceSum;
			double waited = m_lockWaitDone + (double)m_lockWaitCount * t - m_lockWaitSinceSum;
			// The time waited for locks per time locks were held, both including ongoing ones; 0
			// while nothing was ever held.
			return locked > 0 ? waited / locked : 0;
		}
		case StatDef.OVERALL_IDLE: {
			double capacity = (double)elapsed(t) * Math.max(1, m_ncpu);
			return percent(Math.max(0, capacity - runningTime(t)), capacity);
		}
		case StatDef.OVERALL_READY: {
			double life = m_lifeDone + (double)m_liveCount * t - m_liveCreatedSum;
			double ready = m_readyDone + (double)m_readyCount * t - m_readySinceSum;
			return percent(ready, life);
		}
		case StatDef.OVERALL_LOCK_RATE: {
			long e = elapsed(t);
			return e > 0 ? m_sys.m_count[StatDef.LOCKS] * 1000000.0 / e : 0;
		}
		case StatDef.SYSCALL_WAIT_TIME:
			if (sys)
				return seconds(m_sysWaitDone + (long)m_sysWaitCount * t - m_sysWaitSinceSum);
			return seconds(a.m_sysWait + (a.m_waiting && a.m_waitType == SYSTEM ? Math.max(0, t - a.m_waitSince) : 0));
		default:
			return 0;
		}
	}

	// ---- profiles

	private static void add(HashMap<ProfileKey, double[]> m, ProfileKey k, double v) {
		if (v <= 0)
			return;
		double[] d = m.get(k);
		if (d == null) {
			d = new double[1];
			m.put(k, d);
		}
		d[0] += v;
	}

	/**
	 * The profile of a statistic at time t (the ongoing times counted up to t), in µs for the
	 * times and counts for the others; null when the statistic has none.
	 */
	HashMap<ProfileKey, double[]> profile(int kind, long t) {
		HashMap<ProfileKey, double[]> src = m_profiles[kind];
		if (src == null)
			return null;
		HashMap<ProfileKey, double[]> r = new HashMap<ProfileKey, double[]>();
		for (Iterator<Map.Entry<ProfileKey, double[]>> it = src.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<ProfileKey, double[]> e = it.next();
			// The stored amounts are copied, so adding the ongoing times below leaves the totals
			// untouched.
			r.put(e.getKey(), new double[] { e.getValue()[0] });
		}
		// With profiling off, only the amounts stored so far are returned, without ongoing times.
		if (!m_profileOn[kind])
			return r;
		ArrayList<Acc> threads = new ArrayList<Acc>(m_threads.values());
		switch (kind) {
		case StatDef.CPU_TIME:
			for (Iterator<Acc> it = m_running.iterator(); it.hasNext(); ) {
				Acc a = it.next();
				// add() ignores amounts of 0 or less, so a state begun at t adds nothing.
				add(r, new ProfileKey(a.m_pc, (byte)0, 0, 0), t - a.m_since);
			}
			break;
		case StatDef.READY_TIME:
			for (int i = 0; i < threads.size(); i++) {
				Acc a = threads.get(i);
				if (ObjectModel.READY.equals(a.m_state))
					add(r, new ProfileKey(a.m_readyPc, (byte)0, 0, 0), t - a.m_since);
			}
			break;
		case StatDef.WAIT_TIME:
		case StatDef.SYSCALL_WAIT_TIME:
			for (int i = 0; i < threads.size(); i++) {
				Acc a = threads.get(i);
				// SYSCALL_WAIT_TIME takes only waits in the system, WAIT_TIME only those on
				// synchronization objects.
				if (!a.m_waiting || (a.m_waitType == SYSTEM) != (kind == StatDef.SYSCALL_WAIT_TIME))
					continue;
				if (a.m_waitType == SYSTEM)
					add(r, new ProfileKey(a.m_waitPc, (byte)0, 0, 0), t - a.m_waitSince);
				else
					add(r, new ProfileKey(a.m_waitPc, a.m_waitType, a.m_waitId, 0), t - a.m_waitSince);
			}
			break;
		case StatDef.LOCKED_TIME:
			for (Iterator<Acc> it = m_accs.values().iterator(); it.hasNext(); ) {
				Acc l = it.next();
				for (Iterator<Hold> hi = l.m_holders.values().iterator(); hi.hasNext(); ) {
					Hold h = hi.next();
					add(r, new ProfileKey(h.m_pc, l.m_type, l.m_id, 0), t - h.m_start);
				}
			}
			break;
		default:
			break;
		}
		return r;
	}
}
