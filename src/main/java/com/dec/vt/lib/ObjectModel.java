package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The objects of the traced program (threads, mutexes, condition variables, rwlocks, keys and
 * the system pseudo-object) with their states, owners, waiters, readers and names, as of the
 * last event applied. apply() is fed every event in stream order; copy() makes an independent
 * model (snapshots for warps).
 */
class ObjectModel {
	/**
	 * These are the same codes as EventData.m_objectType; SYSTEM is a negative byte.
	 */
	static final byte MUTEX = 18;
	static final byte COND = 19;
	static final byte THREAD = 20;
	static final byte KEY = 21;
	static final byte RWLOCK = 22;
	static final byte SYSTEM = -8;

	/**
	 * States are compared with ==, so m_state must always be set from these constants, never from
	 * a string built or read at run time.
	 */
	static final String RUNNING = "Running";
	static final String READY = "Ready";
	static final String BLOCKED = "Blocked";
	static final String BLOCKED_SYSTEM = "Blocked in system";
	static final String TERMINATED = "Terminated";
	static final String LOCKED = "Locked";
	static final String UNLOCKED = "Unlocked";
	static final String READ_LOCKED = "Read locked";
	static final String WRITE_LOCKED = "Write locked";
	static final String IDLE = "Idle";
	static final String WAITED_ON = "Waited on";
	static final String ACTIVE = "Active";
	static final String DELETED = "Deleted";

	/** A thread in an owner, waiter or reader list, with the event and time it got there. */
	static class Holder {
		long m_thread;
		long m_event;
		long m_time;

		Holder(long thread, long event, long time) {
			m_thread = thread;
			m_event = event;
			m_time = time;
		}
	}

	/** One object. Thread-only and lock-only fields are unused for other types. */
	static class Obj {
		byte m_type;
		long m_id;
		String m_state;
		long m_creationEvent;
		long m_creationTime;
		long m_lastEvent;
		boolean m_deleted;
		String m_objectName = "";
		String m_variableName = "";
		long m_variableAddress;
		/** Thread: start routine name; mutex: mutex type. */
		String m_typeInfo = "";

		/** Mutex owner or rwlock writer; null = none. */
		Holder m_owner;
		/** Threads waiting for it (locks, cond, joined thread, system). */
		ArrayList<Holder> m_waiters = new ArrayList<Holder>();
		/** Rwlock readers. */
		ArrayList<Holder> m_readers = new ArrayList<Holder>();
		/** Cond: its mutex (0 = none), with event and time. */
		long m_assocMutex;
		long m_assocEvent;
		long m_assocTime;

		/** Thread: start routine address, creator. */
		long m_startAddress;
		long m_creator;
		/** Thread: what it waits on (type 0 = nothing). */
		byte m_waitType;
		long m_waitId;
		long m_waitEvent;
		long m_waitTime;
		/** Thread: the mutex released by a condition wait, reacquired at its end. */
		long m_condMutex;
		/** Thread: state flags (0x40 suspended). */
		int m_flags;
		/** Thread: CPU it runs (or last ran) on, -1 unknown; start of its running slice, -1 none. */
		int m_cpu = -1;
		long m_runSince = -1;

		Obj(byte type, long id) {
			m_type = type;
			m_id = id;
		}

		/**
		 * Holder fields are only set in the constructor; the model replaces or removes Holders and
		 * never changes them. The copy therefore shares Holders but gets its own lists.
		 */
		Obj copy() {
			Obj o = new Obj(m_type, m_id);
			o.m_state = m_state;
			o.m_creationEvent = m_creationEvent;
			o.m_creationTime = m_creationTime;
			o.m_lastEvent = m_lastEvent;
			o.m_deleted = m_deleted;
			o.m_objectName = m_objectName;
			o.m_variableName = m_variableName;
			o.m_variableAddress = m_variableAddress;
			o.m_typeInfo = m_typeInfo;
			o.m_owner = m_owner;
			o.m_waiters = new ArrayList<Holder>(m_waiters);
			o.m_readers = new ArrayList<Holder>(m_readers);
			o.m_assocMutex = m_assocMutex;
			o.m_assocEvent = m_assocEvent;
			o.m_assocTime = m_assocTime;
			o.m_startAddress = m_startAddress;
			o.m_creator = m_creator;
			o.m_waitType = m_waitType;
			o.m_waitId = m_waitId;
			o.m_waitEvent = m_waitEvent;
			o.m_waitTime = m_waitTime;
			o.m_condMutex = m_condMutex;
			o.m_flags = m_flags;
			o.m_cpu = m_cpu;
			o.m_runSince = m_runSince;
			return o;
		}

		boolean isThread() {
			return m_type == THREAD;
		}

		boolean isBlocked() {
			return m_state == BLOCKED || m_state == BLOCKED_SYSTEM;
		}

		/** Name precedence of the GUI: object name, variable name, then "Type_id". */
		String bestName() {
			if (m_objectName.length() > 0)
				return m_objectName;
			if (m_variableName.length() > 0)
				return m_variableName;
			return typeName(m_type) + "_" + m_id;
		}
	}

	/** Objects by type, each by id (ascending). */
	private HashMap<Byte, TreeMap<Long, Obj>> m_objects = new HashMap<Byte, TreeMap<Long, Obj>>();
	/** Thread running on each CPU. */
	private HashMap<Integer, Long> m_cpuRunner = new HashMap<Integer, Long>();
	/** Accumulated run time, µs: thread -> (cpu -> time). */
	private TreeMap<Long, TreeMap<Integer, Long>> m_runtime = new TreeMap<Long, TreeMap<Integer, Long>>();
	/** CPUs seen in events. */
	TreeSet<Integer> m_cpus = new TreeSet<Integer>();
	/** Number of the last event applied (any event, analysis ones included); time of the first and last. */
	long m_appliedThrough;
	long m_firstTime = -1;
	long m_lastTime;

	ObjectModel copy() {
		ObjectModel m = new ObjectModel();
		for (Iterator<Map.Entry<Byte, TreeMap<Long, Obj>>> it = m_objects.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Byte, TreeMap<Long, Obj>> e = it.next();
			TreeMap<Long, Obj> t = new TreeMap<Long, Obj>();
			for (Iterator<Obj> oi = e.getValue().values().iterator(); oi.hasNext(); ) {
				Obj o = oi.next();
				t.put(Long.valueOf(o.m_id), o.copy());
			}
			m.m_objects.put(e.getKey(), t);
		}
		m.m_cpuRunner = new HashMap<Integer, Long>(m_cpuRunner);
		for (Iterator<Map.Entry<Long, TreeMap<Integer, Long>>> it = m_runtime.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, TreeMap<Integer, Long>> e = it.next();
			m.m_runtime.put(e.getKey(), new TreeMap<Integer, Long>(e.getValue()));
		}
		m.m_cpus = new TreeSet<Integer>(m_cpus);
		m.m_appliedThrough = m_appliedThrough;
		m.m_firstTime = m_firstTime;
		m.m_lastTime = m_lastTime;
		return m;
	}

	static String typeName(byte type) {
		switch (type) {
		case THREAD:
			return "Thread";
		case SYSTEM:
			return "System";
		case KEY:
			return "Key";
		case RWLOCK:
			return "Lock";
		case MUTEX:
			return "Mutex";
		case COND:
			return "Cond";
		default:
			return "Unknown";
		}
	}

	// ---- queries

	/** The object, or null. */
	Obj get(int type, long id) {
		// The type narrows to a byte, so SYSTEM passed as the int -8 finds its map.
		TreeMap<Long, Obj> t = m_objects.get(Byte.valueOf((byte)type));
		return t == null ? null : t.get(Long.valueOf(id));
	}

	/** All objects of a type, by id (deleted ones included). */
	List<Obj> objects(int type) {
		TreeMap<Long, Obj> t = m_objects.get(Byte.valueOf((byte)type));
		return t == null ? new ArrayList<Obj>() : new ArrayList<Obj>(t.values());
	}

	/** Ids of the objects of a type; flags 2 = with deleted ones. */
	long[] ids(int type, int flags) {
		List<Obj> l = objects(type);
		ArrayList<Long> r = new ArrayList<Long>();
		for (int i = 0; i < l.size(); i++) {
			Obj o = l.get(i);
			// Bit 2 includes deleted objects; terminated threads are marked deleted as well.
			if (!o.m_deleted || (flags & 2) != 0)
				r.add(Long.valueOf(o.m_id));
		}
		long[] a = new long[r.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = r.get(i).longValue();
		return a;
	}

	/** Best name of an object ("" when unknown). */
	String bestName(int type, long id) {
		Obj o = get(type, id);
		return o == null ? "" : o.bestName();
	}

	/**
	 * The relations of an object, grouped by relation type (1 waiter, 2 owner, 4 owns,
	 * 8 waiting on, 16 reader, 32 associated mutex).
	 */
	Relationship[] relations(Obj o) {
		ArrayList<Relationship> r = new ArrayList<Relationship>();
		for (int i = 0; i < o.m_waiters.size(); i++) {
			Holder h = o.m_waiters.get(i);
			// Order: waiters, owner, locks the thread holds, what it waits on, readers, then the
			// associated mutex.
			r.add(new Relationship(1, THREAD, h.m_thread, h.m_event, h.m_time));
		}
		if (o.m_owner != null)
			r.add(new Relationship(2, THREAD, o.m_owner.m_thread, o.m_owner.m_event, o.m_owner.m_time));
		if (o.isThread()) {
			byte[] lockTypes = { MUTEX, RWLOCK };
			for (int k = 0; k < lockTypes.length; k++) {
				List<Obj> locks = objects(lockTypes[k]);
				for (int i = 0; i < locks.size(); i++) {
					Obj l = locks.get(i);
					if (l.m_owner != null && l.m_owner.m_thread == o.m_id)
						r.add(new Relationship(4, l.m_type, l.m_id, l.m_owner.m_event, l.m_owner.m_time));
					for (int j = 0; j < l.m_readers.size(); j++) {
						Holder h = l.m_readers.get(j);
						if (h.m_thread == o.m_id) {
							r.add(new Relationship(4, l.m_type, l.m_id, h.m_event, h.m_time));
							// A thread that read-locked a lock more than once is listed once as a
							// reader.
							break;
						}
					}
				}
			}
			// Only a blocked thread reports a wait target.
			if (o.m_waitType != 0 && o.isBlocked())
				r.add(new Relationship(8, o.m_waitType, o.m_waitId, o.m_waitEvent, o.m_waitTime));
		}
		for (int i = 0; i < o.m_readers.size(); i++) {
			Holder h = o.m_readers.get(i);
			r.add(new Relationship(16, THREAD, h.m_thread, h.m_event, h.m_time));
		}
		if (o.m_type == COND && o.m_assocMutex != 0)
			r.add(new Relationship(32, MUTEX, o.m_assocMutex, o.m_assocEvent, o.m_assocTime));
		return r.toArray(new Relationship[r.size()]);
	}

	/** The thread ids an object's waiters or holders are, for display ("2, 5"). */
	private String threadList(List<Holder> l) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(threadName(l.get(i).m_thread));
		}
		return sb.length() == 0 ? "None" : sb.toString();
	}

	private String threadName(long id) {
		if (id == 0)
			return "None";
		Obj t = get(THREAD, id);
		return t == null ? "Thread_" + id : t.bestName();
	}

	/** Name/value attributes of an object, as the attribute window shows them. */
	Attribute[] attributes(Obj o) {
		ArrayList<Attribute> a = new ArrayList<Attribute>();
		String tn = o.m_type == COND ? "Condition Variable" : typeName(o.m_type);
		a.add(new Attribute(tn + " ID", Long.toString(o.m_id)));
		a.add(new Attribute("Name", o.bestName()));
		switch (o.m_type) {
		case THREAD:
			// Thread 1 is shown as the main thread.
			a.add(new Attribute("Kind", o.m_id == 1 ? "Main" : "Normal"));
			a.add(new Attribute("State", o.m_state));
			a.add(new Attribute("Start Routine", o.m_typeInfo.length() > 0 ? o.m_typeInfo : "Unknown"));
			if (o.m_startAddress != 0)
				a.add(new Attribute("Start Address", "0x" + Long.toHexString(o.m_startAddress)));
			if (o.m_creator != 0 && o.m_creator != o.m_id)
				a.add(new Attribute("Created By", threadName(o.m_creator)));
			a.add(new Attribute("CPU", o.m_cpu >= 0 ? Integer.toString(o.m_cpu) : "Unknown"));
			// Cancel state is not tracked by the model; the text is fixed.
			a.add(new Attribute("Cancel State", "Enabled\nDeferred"));
			break;
		case MUTEX:
			a.add(new Attribute("Kind", o.m_typeInfo.length() > 0 ? o.m_typeInfo : "normal"));
			a.add(new Attribute("State", o.m_state));
			a.add(new Attribute("Owner", o.m_owner == null ? "None" : threadName(o.m_owner.m_thread)));
			a.add(new Attribute("Waiters", threadList(o.m_waiters)));
			break;
		case RWLOCK:
			a.add(new Attribute("State", o.m_state));
			a.add(new Attribute("Writer", o.m_owner == null ? "None" : threadName(o.m_owner.m_thread)));
			a.add(new Attribute("Readers", threadList(o.m_readers)));
			a.add(new Attribute("Waiters", threadList(o.m_waiters)));
			break;
		case COND:
			a.add(new Attribute("State", o.m_state));
			a.add(new Attribute("Mutex", o.m_assocMutex == 0 ? "None" : bestName(MUTEX, o.m_assocMutex)));
			a.add(new Attribute("Waiters", threadList(o.m_waiters)));
			break;
		default:
			a.add(new Attribute("State", o.m_state));
			break;
		}
		if (o.m_variableName.length() > 0)
			a.add(new Attribute("Variable", o.m_variableName));
		if (o.m_variableAddress != 0)
			a.add(new Attribute("Address", "0x" + Long.toHexString(o.m_variableAddress)));
		return a.toArray(new Attribute[a.size()]);
	}

	/**
	 * The threads that cannot proceed: those on a cycle of "waits for" (lock owner, joined
	 * thread) and those waiting for such a thread.
	 */
	HashSet<Long> deadlockedThreads() {
		// Each thread found deadlocked is added to dead, so a later thread that reaches one is
		// deadlocked too.
		HashSet<Long> dead = new HashSet<Long>();
		List<Obj> threads = objects(THREAD);
		for (int i = 0; i < threads.size(); i++) {
			Obj t = threads.get(i);
			if (!t.isBlocked())
				continue;
			// follow the chain of holders from t; it is deadlocked when the chain loops
			HashSet<Long> seen = new HashSet<Long>();
			if (leadsToCycle(t.m_id, seen, dead))
				dead.add(Long.valueOf(t.m_id));
		}
		return dead;
	}

	private boolean leadsToCycle(long thread, HashSet<Long> path, HashSet<Long> dead) {
		Long key = Long.valueOf(thread);
		if (dead.contains(key))
			return true;
		// path holds the current chain, and meeting a member again closes a cycle. The key is
		// removed on backtracking, so a thread reached by two routes is not taken for a cycle.
		if (path.contains(key))
			return true;
		path.add(key);
		long[] holders = waitsFor(thread);
		for (int i = 0; i < holders.length; i++) {
			if (leadsToCycle(holders[i], path, dead))
				return true;
		}
		path.remove(key);
		return false;
	}

	/** The threads a blocked thread waits for (lock holders, the joined thread). */
	long[] waitsFor(long thread) {
		Obj t = get(THREAD, thread);
		// Threads waiting on a cond or on the system wait for no thread, so they never join a
		// deadlock here.
		if (t == null || !t.isBlocked() || t.m_waitType == 0)
			return new long[0];
		Obj w = get(t.m_waitType, t.m_waitId);
		if (w == null)
			return new long[0];
		ArrayList<Long> r = new ArrayList<Long>();
		if (w.m_type == MUTEX || w.m_type == RWLOCK) {
			// A thread waiting on a lock it holds itself is not counted as waiting for itself.
			if (w.m_owner != null && w.m_owner.m_thread != thread)
				r.add(Long.valueOf(w.m_owner.m_thread));
			for (int i = 0; i < w.m_readers.size(); i++)
				if (w.m_readers.get(i).m_thread != thread)
					r.add(Long.valueOf(w.m_readers.get(i).m_thread));
		} else if (w.m_type == THREAD && w.m_state != TERMINATED) {
			r.add(Long.valueOf(w.m_id));
		}
		long[] a = new long[r.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = r.get(i).longValue();
		return a;
	}

	/**
	 * Thread counts by state: [1] total, [2] active (not blocked: running, ready or terminated;
	 * the running graph stacks ready up to [2] - [9]), [3] ready, [4] blocked, [5] mutexes,
	 * [6] conds, [7] rwlocks, [8] running, [9] terminated, [10] deadlocked, [11] blocked on a
	 * lock, [12] keys; 18 entries.
	 */
	long[] threadSummary() {
		// Index 0 and 13 to 17 stay 0.
		long[] s = new long[18];
		List<Obj> threads = objects(THREAD);
		for (int i = 0; i < threads.size(); i++) {
			Obj t = threads.get(i);
			s[1]++;
			// A terminated thread counts only in [1] and [9].
			if (t.m_state == TERMINATED) {
				s[9]++;
				continue;
			}
			if (t.m_state == RUNNING)
				s[8]++;
			else if (t.m_state == READY)
				s[3]++;
			else if (t.isBlocked()) {
				s[4]++;
				if (t.m_waitType == MUTEX || t.m_waitType == RWLOCK)
					s[11]++;
			}
		}
		// Active is total minus blocked, so it also counts terminated threads. For example, 5
		// threads with 2 blocked and 1 terminated give [2] = 3.
		s[2] = s[1] - s[4];
		// Deleted objects are not counted.
		s[5] = ids(MUTEX, 0).length;
		s[6] = ids(COND, 0).length;
		s[7] = ids(RWLOCK, 0).length;
		s[10] = deadlockedThreads().size();
		s[12] = ids(KEY, 0).length;
		return s;
	}

	/** Run time per thread per CPU (µs), the current slices counted up to the last event. */
	VPRuntimeData runtime() {
		TreeMap<Long, TreeMap<Integer, Long>> rt = new TreeMap<Long, TreeMap<Integer, Long>>();
		for (Iterator<Map.Entry<Long, TreeMap<Integer, Long>>> it = m_runtime.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, TreeMap<Integer, Long>> e = it.next();
			rt.put(e.getKey(), new TreeMap<Integer, Long>(e.getValue()));
		}
		List<Obj> threads = objects(THREAD);
		for (int i = 0; i < threads.size(); i++) {
			Obj t = threads.get(i);
			// Open slices run to the last event time and go into the copy only, so m_runtime keeps
			// closed slices alone.
			if (t.m_runSince >= 0 && t.m_cpu >= 0)
				addTime(rt, t.m_id, t.m_cpu, m_lastTime - t.m_runSince);
		}
		ArrayList<VPRuntime> l = new ArrayList<VPRuntime>();
		for (Iterator<Map.Entry<Long, TreeMap<Integer, Long>>> it = rt.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, TreeMap<Integer, Long>> e = it.next();
			for (Iterator<Map.Entry<Integer, Long>> ci = e.getValue().entrySet().iterator(); ci.hasNext(); ) {
				Map.Entry<Integer, Long> c = ci.next();
				l.add(new VPRuntime(e.getKey().longValue(), c.getKey().intValue(), c.getValue().doubleValue()));
			}
		}
		VPRuntimeData d = new VPRuntimeData();
		d.m_data = l.toArray(new VPRuntime[l.size()]);
		// No events, or one point in time, gives an interval of 1 µs, so the interval is never 0
		// for division.
		long interval = m_firstTime < 0 ? 0 : m_lastTime - m_firstTime;
		d.m_interval = interval > 0 ? interval : 1;
		return d;
	}

	private static void addTime(TreeMap<Long, TreeMap<Integer, Long>> rt, long thread, int cpu, long t) {
		// Zero or negative spans, e.g. from times out of order, are dropped.
		if (t <= 0)
			return;
		TreeMap<Integer, Long> m = rt.get(Long.valueOf(thread));
		if (m == null) {
			m = new TreeMap<Integer, Long>();
			rt.put(Long.valueOf(thread), m);
		}
		Long old = m.get(Integer.valueOf(cpu));
		m.put(Integer.valueOf(cpu), Long.valueOf((old == null ? 0 : old.longValue()) + t));
	}

	// ---- feeding events

	/** The object, created (by this event) when missing. */
	private Obj obtain(byte type, long id, EventData ev) {
		Byte key = Byte.valueOf(type);
		TreeMap<Long, Obj> t = m_objects.get(key);
		if (t == null) {
			t = new TreeMap<Long, Obj>();
			m_objects.put(key, t);
		}
		Obj o = t.get(Long.valueOf(id));
		if (o == null) {
			o = new Obj(type, id);
			o.m_creationEvent = ev.m_eventNum;
			o.m_creationTime = ev.m_time;
			o.m_state = initialState(type);
			t.put(Long.valueOf(id), o);
		}
		return o;
	}

	private static String initialState(byte type) {
		switch (type) {
		case THREAD:
			return READY;
		case MUTEX:
		case RWLOCK:
			return UNLOCKED;
		case COND:
			return IDLE;
		case SYSTEM:
			return RUNNING;
		default:
			return ACTIVE;
		}
	}

	/** An init event on an object that was deleted starts it afresh. */
	private void revive(Obj o, EventData ev) {
		// A live object keeps its state and holders on a second init; creation event 0 also counts
		// as not yet created.
		if (!o.m_deleted && o.m_creationEvent != 0)
			return;
		o.m_deleted = false;
		o.m_creationEvent = ev.m_eventNum;
		o.m_creationTime = ev.m_time;
		o.m_state = initialState(o.m_type);
		o.m_owner = null;
		o.m_waiters.clear();
		o.m_readers.clear();
	}

	private static Holder remove(ArrayList<Holder> l, long thread) {
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).m_thread == thread)
				return l.remove(i);
		}
		return null;
	}

	private void endSlice(Obj t, long time) {
		// With no CPU or no open slice nothing is timed, but the slice is still closed.
		if (t.m_runSince >= 0 && t.m_cpu >= 0) {
			addTime(m_runtime, t.m_id, t.m_cpu, time - t.m_runSince);
			Long r = m_cpuRunner.get(Integer.valueOf(t.m_cpu));
			// The CPU's entry is cleared only while it still names this thread, so a thread that
			// took over the CPU stays recorded.
			if (r != null && r.longValue() == t.m_id)
				m_cpuRunner.remove(Integer.valueOf(t.m_cpu));
		}
		t.m_runSince = -1;
	}

	/** The thread stops waiting: it leaves the waiters of what it waited on. */
	private void clearWait(Obj t) {
		if (t.m_waitType != 0) {
			Obj w = get(t.m_waitType, t.m_waitId);
			if (w != null) {
				remove(w.m_waiters, t.m_id);
				updateState(w);
			}
		}
		t.m_waitType = 0;
		t.m_waitId = 0;
	}

	/** The thread runs on cpu (when known); a thread that ran there is preempted. */
	private void setRunning(Obj t, int cpu, EventData ev) {
		// A terminated thread is never brought back by a scheduling event.
		if (t.m_state == TERMINATED)
			return;
		if (t.isBlocked())
			clearWait(t);
		// If the thread already runs on this CPU, or the CPU is unknown, the slice continues and
		// is not split.
		if (t.m_state == RUNNING && (cpu < 0 || cpu == t.m_cpu))
			return;
		endSlice(t, ev.m_time);
		t.m_state = RUNNING;
		// With an unknown CPU the thread is running but untimed; m_runSince stays -1.
		if (cpu >= 0) {
			Long other = m_cpuRunner.get(Integer.valueOf(cpu));
			if (other != null && other.longValue() != t.m_id) {
				Obj u = get(THREAD, other.longValue());
				// The previous runner is made ready only if it still runs on this CPU.
				if (u != null && u.m_state == RUNNING && u.m_cpu == cpu) {
					endSlice(u, ev.m_time);
					u.m_state = READY;
				}
			}
			t.m_cpu = cpu;
			t.m_runSince = ev.m_time;
			m_cpuRunner.put(Integer.valueOf(cpu), Long.valueOf(t.m_id));
		}
	}

	private void setReady(Obj t, EventData ev) {
		if (t.m_state == TERMINATED)
			return;
		if (t.isBlocked())
			clearWait(t);
		endSlice(t, ev.m_time);
		t.m_state = READY;
	}

	/** The thread blocks on an object (it becomes one of its waiters, unless system). */
	private void block(Obj t, Obj on, EventData ev) {
		if (t.m_state == TERMINATED)
			return;
		// Blocking on a different object first takes the thread off the old object's waiters.
		if (t.isBlocked() && (t.m_waitType != on.m_type || t.m_waitId != on.m_id))
			clearWait(t);
		endSlice(t, ev.m_time);
		t.m_state = on.m_type == SYSTEM ? BLOCKED_SYSTEM : BLOCKED;
		// Wait event and time keep the first block on the same object. The waiter Holder below
		// takes the newest event instead.
		if (t.m_waitType != on.m_type || t.m_waitId != on.m_id) {
			t.m_waitType = on.m_type;
			t.m_waitId = on.m_id;
			t.m_waitEvent = ev.m_eventNum;
			t.m_waitTime = ev.m_time;
		}
		// Removing first keeps one entry per thread and moves it to the end.
		remove(on.m_waiters, t.m_id);
		on.m_waiters.add(new Holder(t.m_id, ev.m_eventNum, ev.m_time));
		updateState(on);
	}

	/** Recomputes a lock or cond state text from its holders. */
	private void updateState(Obj o) {
		// A deleted object keeps the DELETED state.
		if (o.m_deleted)
			return;
		switch (o.m_type) {
		case MUTEX:
			o.m_state = o.m_owner != null ? LOCKED : UNLOCKED;
			break;
		case RWLOCK:
			o.m_state = o.m_owner != null ? WRITE_LOCKED : (o.m_readers.size() > 0 ? READ_LOCKED : UNLOCKED);
			break;
		case COND:
			o.m_state = o.m_waiters.size() > 0 ? WAITED_ON : IDLE;
			break;
		default:
			break;
		}
	}

	private void acquire(Obj lock, Obj t, EventData ev) {
		remove(lock.m_waiters, t.m_id);
		// The owner is replaced without a check; a recursive lock keeps a single Holder.
		lock.m_owner = new Holder(t.m_id, ev.m_eventNum, ev.m_time);
		updateState(lock);
	}

	private void delete(Obj o) {
		// Waiters are kept, so blocked threads still show what they wait on.
		o.m_deleted = true;
		o.m_state = DELETED;
		o.m_owner = null;
		o.m_readers.clear();
	}

	private static boolean failed(EventData ev) {
		String a = ev.arg(1);
		// A trylock fails when argument 1 is "busy", ignoring case and surrounding spaces.
		return a != null && a.trim().equalsIgnoreCase("busy");
	}

	/**
	 * Applies one event. Analysis (violation) events only advance the position.
	 * Setname events carry [old name, new name] in their arguments (see EventDB).
	 */
	void apply(EventData ev) {
		// The position only moves forward; an older event does not lower it.
		if (ev.m_eventNum > m_appliedThrough)
			m_appliedThrough = ev.m_eventNum;
		String n = ev.m_eventName;
		// Analysis events touch no times, CPUs or objects.
		if (n.startsWith("analysis."))
			return;
		if (m_firstTime < 0)
			m_firstTime = ev.m_time;
		if (ev.m_time > m_lastTime)
			m_lastTime = ev.m_time;
		if (ev.m_cpu >= 0)
			m_cpus.add(Integer.valueOf(ev.m_cpu));

		Obj obj = null;
		// Object id 0 means no object, except for the system object, whose id may be 0.
		if (ev.m_objectType != 0 && (ev.m_object != 0 || ev.m_objectType == SYSTEM))
			obj = obtain(ev.m_objectType, ev.m_object, ev);
		Obj actor = null;
		// trace.* events and thread ids of 0 or less have no acting thread.
		if (ev.m_thread > 0 && !n.startsWith("trace."))
			actor = obtain(THREAD, ev.m_thread, ev);
		if (obj != null)
			obj.m_lastEvent = ev.m_eventNum;
		if (actor != null)
			actor.m_lastEvent = ev.m_eventNum;

		// the thread the event is about, for scheduling events
		Obj subject = obj != null && obj.isThread() ? obj : actor;

		// Argument 2 is the new name. The actor counts as running.
		if (n.endsWith(".setname")) {
			String newName = ev.arg(2);
			if (obj != null && newName != null)
				obj.m_objectName = newName;
			if (actor != null)
				setRunning(actor, ev.m_cpu, ev);
			return;
		}
		if (n.equals("thread.run")) {
			if (subject != null)
				setRunning(subject, ev.m_cpu, ev);
			return;
		}
		if (n.equals("thread.ready") || n.equals("thread.yield") || n.equals("thread.yield.start")) {
			if (subject != null)
				setReady(subject, ev);
			return;
		}
		if (n.equals("thread.terminate")) {
			if (subject != null) {
				if (subject.isBlocked())
					clearWait(subject);
				endSlice(subject, ev.m_time);
				subject.m_state = TERMINATED;
				subject.m_deleted = true;
			}
			return;
		}
		if (n.equals("thread.block.start") || n.equals("system.block.start") || n.equals("once.call.pending")) {
			if (actor != null)
				block(actor, obtain(SYSTEM, obj != null && obj.m_type == SYSTEM ? obj.m_id : 0, ev), ev);
			return;
		}
		if (n.equals("thread.init") || n.equals("thread.start")) {
			if (obj != null && obj.isThread()) {
				if (n.equals("thread.init")) {
					String routine = ev.arg(1);
					if (routine != null)
						obj.m_typeInfo = routine;
					// Argument 2 is the start address in hex; the event's thread becomes the
					// creator.
					obj.m_startAddress = TraceReader.parseHex(ev.arg(2));
					obj.m_creator = ev.m_thread;
				}
				// A thread created by another thread is not itself marked running.
				if (actor != null && actor != obj)
					setRunning(actor, ev.m_cpu, ev);
				else if (actor == obj)
					setRunning(obj, ev.m_cpu, ev);
			}
			return;
		}

		// every other event: the thread doing it runs, unless the event blocks it
		boolean blocks = n.equals("mutex.lock.pending") || n.equals("mutex.block.start")
			|| n.equals("cond.wait.start") || n.equals("cond.wait.timed.start") || n.equals("cond.block.start")
			|| n.equals("rwlock.lock.reader.pending") || n.equals("rwlock.lock.writer.pending")
			|| n.equals("rwlock.block.start") || n.equals("thread.join.pending");
		if (actor != null) {
			// Another pending or block-start event on the object already waited on keeps the
			// thread blocked. Any other event, including a block on a new object, first marks the
			// actor running, and block() then blocks it again.
			if (blocks && actor.isBlocked() && obj != null && actor.m_waitType == obj.m_type && actor.m_waitId == obj.m_id) {
				// still blocked on the same object
			} else {
				setRunning(actor, ev.m_cpu, ev);
			}
		}
		// Without both an object and an actor, only destroy has an effect.
		if (obj == null || actor == null) {
			if (obj != null && n.endsWith(".destroy"))
				delete(obj);
			return;
		}

		switch (obj.m_type) {
		case MUTEX:
			if (n.equals("mutex.init")) {
				revive(obj, ev);
				setVariable(obj, ev);
				// Argument 3, when not empty, is the mutex type.
				String type = ev.arg(3);
				if (type != null && type.length() > 0)
					obj.m_typeInfo = type;
			} else if (n.equals("mutex.lock.pending") || n.equals("mutex.block.start")) {
				block(actor, obj, ev);
			} else if (n.equals("mutex.lock")) {
				acquire(obj, actor, ev);
			} else if (n.equals("mutex.lock.trylock")) {
				if (!failed(ev))
					acquire(obj, actor, ev);
			} else if (n.equals("mutex.unlock")) {
				obj.m_owner = null;
				updateState(obj);
			} else if (n.equals("mutex.destroy")) {
				delete(obj);
			}
			break;
		case RWLOCK:
			if (n.equals("rwlock.init")) {
				revive(obj, ev);
				setVariable(obj, ev);
			} else if (n.equals("rwlock.lock.reader.pending") || n.equals("rwlock.lock.writer.pending")
				|| n.equals("rwlock.block.start")) {
				block(actor, obj, ev);
			} else if (n.equals("rwlock.lock.reader") || (n.equals("rwlock.lock.reader.trylock") && !failed(ev))) {
				remove(obj.m_waiters, actor.m_id);
				obj.m_readers.add(new Holder(actor.m_id, ev.m_eventNum, ev.m_time));
				updateState(obj);
			} else if (n.equals("rwlock.lock.writer") || (n.equals("rwlock.lock.writer.trylock") && !failed(ev))) {
				acquire(obj, actor, ev);
			} else if (n.equals("rwlock.unlock") || n.equals("rwlock.unlock.start")) {
				// The writer releasing clears the writer. Otherwise one of the actor's read holds
				// is dropped. If the actor holds neither, the writer is cleared anyway.
				if (obj.m_owner != null && obj.m_owner.m_thread == actor.m_id)
					obj.m_owner = null;
				else if (remove(obj.m_readers, actor.m_id) == null)
					obj.m_owner = null;
				updateState(obj);
			} else if (n.equals("rwlock.destroy")) {
				delete(obj);
			}
			break;
		case COND:
			if (n.equals("cond.init")) {
				revive(obj, ev);
				setVariable(obj, ev);
			} else if (n.equals("cond.wait.start") || n.equals("cond.wait.timed.start")) {
				// Argument 1 is the mutex id; a missing or 0 id means no mutex.
				long mid = TraceReader.parseLong(ev.arg(1) == null ? "" : ev.arg(1), 0);
				if (mid != 0) {
					Obj m = obtain(MUTEX, mid, ev);
					// The mutex is released only if the waiting thread owns it.
					if (m.m_owner != null && m.m_owner.m_thread == actor.m_id) {
						m.m_owner = null;
						updateState(m);
					}
					if (obj.m_assocMutex != mid) {
						obj.m_assocMutex = mid;
						obj.m_assocEvent = ev.m_eventNum;
						obj.m_assocTime = ev.m_time;
					}
					// Kept per thread, so the wait end takes back this mutex even if the cond
					// later got another one.
					actor.m_condMutex = mid;
				}
				block(actor, obj, ev);
			} else if (n.equals("cond.block.start")) {
				block(actor, obj, ev);
			} else if (n.equals("cond.wait.end") || n.equals("cond.wait.timed.end")) {
				remove(obj.m_waiters, actor.m_id);
				updateState(obj);
				// Falls back to the cond's mutex when the wait start named none.
				long mid = actor.m_condMutex != 0 ? actor.m_condMutex : obj.m_assocMutex;
				if (mid != 0) {
					Obj m = get(MUTEX, mid);
					// A deleted mutex is not taken back.
					if (m != null && !m.m_deleted)
						acquire(m, actor, ev);
				}
				actor.m_condMutex = 0;
			} else if (n.equals("cond.destroy")) {
				delete(obj);
			}
			break;
		case KEY:
			if (n.equals("key.init")) {
				revive(obj, ev);
				setVariable(obj, ev);
			} else if (n.equals("key.destroy")) {
				delete(obj);
			}
			break;
		case THREAD:
			if (n.equals("thread.join.pending")) {
				// A thread joining itself does not block.
				if (obj != actor)
					block(actor, obj, ev);
			} else if (n.equals("thread.join")) {
				remove(obj.m_waiters, actor.m_id);
			}
			break;
		default:
			break;
		}
	}

	private static void setVariable(Obj o, EventData ev) {
		String name = ev.arg(1);
		if (name != null)
			o.m_variableName = name;
		// Argument 2 is the address in hex. An address of 0 or a missing name leaves the old
		// value.
		long addr = TraceReader.parseHex(ev.arg(2));
		if (addr != 0)
			o.m_variableAddress = addr;
	}
}
