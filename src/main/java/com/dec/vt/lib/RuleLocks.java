package com.dec.vt.lib;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rule checker's own view of the locks, kept so that a check can see the state before an
 * event (the object model holds the state after it): who owns each mutex and read/write lock,
 * the locks each thread holds with the events that took them, the mutex a condition wait
 * released, the mutex each condition variable was used with, the lock requests still waiting,
 * counts of acquisitions and failed attempts per lock, and the lock order graph (an edge A -> B
 * when a thread took B while holding A). It follows the object model's rules for each event, and
 * resync() rebuilds it from the model when events were not seen (fast forward).
 *
 * A lock is named by a long key: its type code in the bits above 48, its id below.
 */
class RuleLocks {
	/** A lock held by a thread: the event that took it, write (mutex or writer) mode. */
	static class Held {
		long m_event;
		boolean m_write;

		Held(long event, boolean write) {
			m_event = event;
			m_write = write;
		}
	}

	/** A lock request that waits: the lock, the request event and its time. */
	static class Pending {
		long m_lock;
		long m_event;
		long m_time;
		long[] m_stack;

		Pending(long lock, long event, long time, long[] stack) {
			m_lock = lock;
			m_event = event;
			m_time = time;
			m_stack = stack;
		}
	}

	/** The mutex a condition variable was used with, and the wait event that used it first. */
	static class Assoc {
		long m_mutex;
		long m_event;

		Assoc(long mutex, long event) {
			m_mutex = mutex;
			m_event = event;
		}
	}

	/** An edge of the lock order graph: its first occurrence. */
	static class Edge {
		long m_from;
		long m_to;
		long m_thread;
		/** The events that took the first and the second lock. */
		long m_fromEvent;
		long m_toEvent;

		Edge(long from, long to, long thread, long fromEvent, long toEvent) {
			m_from = from;
			m_to = to;
			m_thread = thread;
			m_fromEvent = fromEvent;
			m_toEvent = toEvent;
		}
	}

	/**
	 * Keys keep the low 48 bits of the id; the type code sits above them, so ids must fit in 48
	 * bits or two locks will share a key.
	 */
	private static final long ID_MASK = (1L << 48) - 1;

	/** Mutex owner or rwlock writer, by lock. */
	HashMap<Long, Long> m_owner = new HashMap<Long, Long>();
	/** Rwlock readers, by lock. */
	HashMap<Long, HashSet<Long>> m_readers = new HashMap<Long, HashSet<Long>>();
	/** Locks held, by thread, in the order taken. */
	HashMap<Long, LinkedHashMap<Long, Held>> m_held = new HashMap<Long, LinkedHashMap<Long, Held>>();
	/** The mutex (id) released by a thread's condition wait. */
	HashMap<Long, Long> m_condMutex = new HashMap<Long, Long>();
	/** Condition variable (id) -> the mutex it was used with. */
	HashMap<Long, Assoc> m_assoc = new HashMap<Long, Assoc>();
	/** Waiting lock requests, by thread. */
	LinkedHashMap<Long, Pending> m_pending = new LinkedHashMap<Long, Pending>();
	/** Extra lock depth of recursive mutexes locked again by their owner. */
	HashMap<Long, Integer> m_depth = new HashMap<Long, Integer>();
	/** Per lock: [0] acquisitions, [1] failed attempts (waits and busy trylocks). */
	HashMap<Long, long[]> m_counts = new HashMap<Long, long[]>();
	/** Lock order graph: from -> (to -> edge). */
	HashMap<Long, LinkedHashMap<Long, Edge>> m_order = new HashMap<Long, LinkedHashMap<Long, Edge>>();

	static long key(byte type, long id) {
		// A negative type code fills the top 16 bits with ones, and type() still recovers it
		// because the byte cast keeps only the low 8 of them.
		return ((long)type << 48) | (id & ID_MASK);
	}

	static byte type(long key) {
		return (byte)(key >>> 48);
	}

	static long id(long key) {
		return key & ID_MASK;
	}

	static boolean isLock(byte type) {
		return type == ObjectModel.MUTEX || type == ObjectModel.RWLOCK;
	}

	void clear() {
		m_owner.clear();
		m_readers.clear();
		m_held.clear();
		m_condMutex.clear();
		m_assoc.clear();
		m_pending.clear();
		m_depth.clear();
		m_counts.clear();
		m_order.clear();
	}

	// ---- queries

	/** The locks a thread holds (never null; do not change it). */
	LinkedHashMap<Long, Held> held(long thread) {
		LinkedHashMap<Long, Held> h = m_held.get(Long.valueOf(thread));
		// For a thread with no locks this is a fresh map that is not stored, so anything put into
		// it is lost.
		return h == null ? new LinkedHashMap<Long, Held>() : h;
	}

	/** Owner (or writer) of a lock, 0 = none. */
	long owner(long lock) {
		Long o = m_owner.get(Long.valueOf(lock));
		return o == null ? 0 : o.longValue();
	}

	boolean isReader(long lock, long thread) {
		HashSet<Long> r = m_readers.get(Long.valueOf(lock));
		return r != null && r.contains(Long.valueOf(thread));
	}

	long acquisitions(long lock) {
		long[] c = m_counts.get(Long.valueOf(lock));
		return c == null ? 0 : c[0];
	}

	long failures(long lock) {
		long[] c = m_counts.get(Long.valueOf(lock));
		return c == null ? 0 : c[1];
	}

	Pending pending(long thread) {
		return m_pending.get(Long.valueOf(thread));
	}

	/** The mutex id a condition wait end reacquires for a thread (0 = unknown). */
	long condMutex(long thread, long cond) {
		// The thread's own record from its wait start comes first; the condition's association is
		// the fallback when that wait start was not seen.
		Long m = m_condMutex.get(Long.valueOf(thread));
		if (m != null)
			return m.longValue();
		Assoc a = m_assoc.get(Long.valueOf(cond));
		return a == null ? 0 : a.m_mutex;
	}

	// ---- the event names

	static boolean busy(EventData ev) {
		// A trylock that found the lock held carries "busy" as its second argument; no argument
		// counts as success.
		String a = ev.arg(1);
		return a != null && a.trim().equalsIgnoreCase("busy");
	}

	/** A request that makes the thread wait for the lock named by the event's object. */
	static boolean isRequest(String n) {
		return n.equals("mutex.lock.pending") || n.equals("mutex.block.start")
			|| n.equals("rwlock.lock.reader.pending") || n.equals("rwlock.lock.writer.pending")
			|| n.equals("rwlock.block.start");
	}

	/**
	 * The lock an event acquires for its thread (key), or 0. write tells the mode; cond wait ends
	 * reacquire their mutex.
	 */
	long acquired(EventData ev, boolean[] write, boolean[] trylock) {
		String n = ev.m_eventName;
		byte t = ev.m_objectType;
		// Both outputs are set before any return, so a result of 0 still leaves write true and
		// trylock false.
		write[0] = true;
		trylock[0] = false;
		if (t == ObjectModel.MUTEX && ev.m_object != 0) {
			if (n.equals("mutex.lock"))
				return key(t, ev.m_object);
			if (n.equals("mutex.lock.trylock") && !busy(ev)) {
				trylock[0] = true;
				return key(t, ev.m_object);
			}
		} else if (t == ObjectModel.RWLOCK && ev.m_object != 0) {
			if (n.equals("rwlock.lock.writer") || n.equals("rwlock.lock.reader")
				|| ((n.equals("rwlock.lock.writer.trylock") || n.equals("rwlock.lock.reader.trylock")) && !busy(ev))) {
				write[0] = n.startsWith("rwlock.lock.writer");
				trylock[0] = n.endsWith(".trylock");
				return key(t, ev.m_object);
			}
		} else if (t == ObjectModel.COND && (n.equals("cond.wait.end") || n.equals("cond.wait.timed.end"))) {
			long m = condMutex(ev.m_thread, ev.m_object);
			if (m != 0)
				return key(ObjectModel.MUTEX, m);
		}
		return 0;
	}

	/** An attempt on the lock named by the event that found it held (a wait or a busy trylock). */
	boolean isFailure(EventData ev) {
		String n = ev.m_eventName;
		if (!isLock(ev.m_objectType) || ev.m_object == 0)
			return false;
		if (n.equals("mutex.lock.trylock") || n.equals("rwlock.lock.reader.trylock") || n.equals("rwlock.lock.writer.trylock")) {
			// a timed lock that gives up after waiting is the same attempt as its request
			Pending p = pending(ev.m_thread);
			// A timed lock that gives up after its pending request was already counted as a
			// failure, so it is not counted again.
			return busy(ev) && (p == null || p.m_lock != key(ev.m_objectType, ev.m_object));
		}
		if (n.equals("mutex.lock.pending") || n.equals("rwlock.lock.reader.pending") || n.equals("rwlock.lock.writer.pending"))
			return true;
		if (n.equals("mutex.block.start") || n.equals("rwlock.block.start")) {
			// counted once: after a pending request the block is the same wait
			Pending p = pending(ev.m_thread);
			// A block with no pending request for the same lock is a fresh wait and counts as a
			// failure.
			return p == null || p.m_lock != key(ev.m_objectType, ev.m_object);
		}
		return false;
	}

	// ---- following the events

	private LinkedHashMap<Long, Held> heldMap(long thread) {
		LinkedHashMap<Long, Held> h = m_held.get(Long.valueOf(thread));
		if (h == null) {
			h = new LinkedHashMap<Long, Held>();
			m_held.put(Long.valueOf(thread), h);
		}
		return h;
	}

	private long[] counts(long lock) {
		long[] c = m_counts.get(Long.valueOf(lock));
		if (c == null) {
			c = new long[2];
			m_counts.put(Long.valueOf(lock), c);
		}
		return c;
	}

	private void take(long lock, long thread, boolean write, EventData ev) {
		Long k = Long.valueOf(lock);
		if (write) {
			// Write mode replaces the owner; a different previous owner is dropped from its held
			// map so no lock shows two writers.
			Long prev = m_owner.put(k, Long.valueOf(thread));
			if (prev != null && prev.longValue() != thread)
				drop(prev.longValue(), lock);
			// Re-locking its own mutex only raises the depth and the count; the Held entry keeps
			// the first event.
			if (prev != null && prev.longValue() == thread && type(lock) == ObjectModel.MUTEX) {
				// a recursive mutex locked again: it stays held until unlocked as often
				Integer d = m_depth.get(k);
				m_depth.put(k, Integer.valueOf(d == null ? 1 : d.intValue() + 1));
				counts(lock)[0]++;
				return;
			}
			// A new write acquisition starts at depth 0 and discards any leftover depth.
			m_depth.remove(k);
		} else {
			HashSet<Long> r = m_readers.get(k);
			if (r == null) {
				r = new HashSet<Long>();
				m_readers.put(k, r);
			}
			r.add(Long.valueOf(thread));
		}
		// If the lock is already in the map, put keeps its place in the order taken and replaces
		// only the Held.
		heldMap(thread).put(k, new Held(ev.m_eventNum, write));
		counts(lock)[0]++;
		Pending p = pending(thread);
		// Only a request for this same lock ends here; a request for another lock is left waiting.
		if (p != null && p.m_lock == lock)
			m_pending.remove(Long.valueOf(thread));
	}

	private void drop(long thread, long lock) {
		LinkedHashMap<Long, Held> h = m_held.get(Long.valueOf(thread));
		if (h != null) {
			h.remove(Long.valueOf(lock));
			// Threads holding nothing are removed, so m_held has no empty maps.
			if (h.isEmpty())
				m_held.remove(Long.valueOf(thread));
		}
	}

	private void releaseWriter(long lock) {
		// Releasing the writer also ends any recursive depth, whatever its value.
		m_depth.remove(Long.valueOf(lock));
		Long o = m_owner.remove(Long.valueOf(lock));
		if (o != null)
			drop(o.longValue(), lock);
	}

	/** Forgets a lock (destroyed, or initialized again): its holders, counts and order edges. */
	private void forget(long lock) {
		Long k = Long.valueOf(lock);
		releaseWriter(lock);
		HashSet<Long> r = m_readers.remove(k);
		if (r != null)
			for (Iterator<Long> it = r.iterator(); it.hasNext(); )
				drop(it.next().longValue(), lock);
		// Counts and edges in both directions go, so a reinitialized lock starts with no history;
		// pending requests naming it are kept.
		m_counts.remove(k);
		m_order.remove(k);
		for (Iterator<LinkedHashMap<Long, Edge>> it = m_order.values().iterator(); it.hasNext(); )
			it.next().remove(k);
	}

	/** Applies one event, as the object model does. */
	void update(EventData ev) {
		String n = ev.m_eventName;
		long thread = ev.m_thread;
		byte t = ev.m_objectType;
		long obj = ev.m_object;
		if (isLock(t) && obj != 0) {
			long lock = key(t, obj);
			// Init and destroy both reset the lock, so a reused address never inherits old holders
			// or order edges.
			if (n.equals("mutex.init") || n.equals("rwlock.init") || n.equals("mutex.destroy") || n.equals("rwlock.destroy")) {
				forget(lock);
				return;
			}
			// This must run before the request is recorded: isFailure looks at the existing
			// pending request to avoid counting a block after a pending request twice.
			if (isFailure(ev))
				counts(lock)[1]++;
			if (isRequest(n)) {
				Pending p = pending(thread);
				// A repeated request for the same lock keeps the first event and time, so the wait
				// is measured from its start.
				if (p == null || p.m_lock != lock)
					m_pending.put(Long.valueOf(thread), new Pending(lock, ev.m_eventNum, ev.m_time, ev.m_stack));
				return;
			}
			boolean[] write = new boolean[1];
			boolean[] trylock = new boolean[1];
			long a = acquired(ev, write, trylock);
			if (a != 0) {
				take(a, thread, write[0], ev);
				return;
			}
			// A busy trylock ends any wait of the thread on this lock and changes no holder.
			if (n.endsWith(".trylock")) {
				// a failed trylock: the thread no longer waits
				Pending p = pending(thread);
				if (p != null && p.m_lock == lock)
					m_pending.remove(Long.valueOf(thread));
				return;
			}
			if (n.equals("mutex.unlock")) {
				// Recursive unlock by the owner: depth 2 becomes 1, depth 1 is removed, and only
				// the next unlock releases. Three locks need three unlocks.
				Integer d = m_depth.get(Long.valueOf(lock));
				if (d != null && owner(lock) == thread) {
					if (d.intValue() <= 1)
						m_depth.remove(Long.valueOf(lock));
					else
						m_depth.put(Long.valueOf(lock), Integer.valueOf(d.intValue() - 1));
				} else {
					// Any other unlock releases the writer, even when a thread other than the
					// owner unlocks.
					releaseWriter(lock);
				}
			} else if (n.equals("rwlock.unlock") || n.equals("rwlock.unlock.start")) {
				HashSet<Long> r = m_readers.get(Long.valueOf(lock));
				// The writer is checked first. An unlock by a thread that is neither writer nor
				// reader still clears the writer.
				if (owner(lock) == thread)
					releaseWriter(lock);
				else if (r != null && r.remove(Long.valueOf(thread)))
					drop(thread, lock);
				else
					releaseWriter(lock);
			}
			return;
		}
		if (t == ObjectModel.COND && obj != 0) {
			if (n.equals("cond.init") || n.equals("cond.destroy")) {
				m_assoc.remove(Long.valueOf(obj));
			} else if (n.equals("cond.wait.start") || n.equals("cond.wait.timed.start")) {
				// The second argument is the mutex id; a missing or unparsable one gives 0 and the
				// wait start is ignored.
				long mid = TraceReader.parseLong(ev.arg(1) == null ? "" : ev.arg(1).trim(), 0);
				if (mid != 0) {
					long mutex = key(ObjectModel.MUTEX, mid);
					// The mutex is released only when this thread owns it; its recursive depth is
					// discarded with it.
					if (owner(mutex) == thread)
						releaseWriter(mutex);
					Assoc as = m_assoc.get(Long.valueOf(obj));
					// The association keeps the event of its first wait until the condition is
					// used with another mutex.
					if (as == null || as.m_mutex != mid)
						m_assoc.put(Long.valueOf(obj), new Assoc(mid, ev.m_eventNum));
					m_condMutex.put(Long.valueOf(thread), Long.valueOf(mid));
				}
			} else if (n.equals("cond.wait.end") || n.equals("cond.wait.timed.end")) {
				boolean[] write = new boolean[1];
				boolean[] trylock = new boolean[1];
				long a = acquired(ev, write, trylock);
				if (a != 0)
					take(a, thread, true, ev);
				// The thread's wait record ends even when no mutex could be reacquired.
				m_condMutex.remove(Long.valueOf(thread));
			}
			return;
		}
		if (n.equals("thread.terminate")) {
			// A terminate event may name another thread as its object; otherwise it is the event's
			// thread. Locks it holds are not dropped.
			long subject = t == ObjectModel.THREAD && obj != 0 ? obj : thread;
			m_pending.remove(Long.valueOf(subject));
			m_condMutex.remove(Long.valueOf(subject));
		}
	}

	/** Rebuilds the lock state from the object model (after events were not seen). */
	void resync(ObjectModel model) {
		// Counts, the order graph and condition associations are kept across a resync; only the
		// current holding and waiting state is rebuilt.
		m_owner.clear();
		m_readers.clear();
		m_held.clear();
		m_condMutex.clear();
		m_pending.clear();
		m_depth.clear();
		byte[] types = { ObjectModel.MUTEX, ObjectModel.RWLOCK };
		for (int k = 0; k < types.length; k++) {
			List<ObjectModel.Obj> locks = model.objects(types[k]);
			for (int i = 0; i < locks.size(); i++) {
				ObjectModel.Obj l = locks.get(i);
				if (l.m_deleted)
					continue;
				long lock = key(l.m_type, l.m_id);
				if (l.m_owner != null) {
					m_owner.put(Long.valueOf(lock), Long.valueOf(l.m_owner.m_thread));
					heldMap(l.m_owner.m_thread).put(Long.valueOf(lock),
						new Held(l.m_owner.m_event, true));
				}
				for (int j = 0; j < l.m_readers.size(); j++) {
					ObjectModel.Holder h = l.m_readers.get(j);
					HashSet<Long> r = m_readers.get(Long.valueOf(lock));
					if (r == null) {
						r = new HashSet<Long>();
						m_readers.put(Long.valueOf(lock), r);
					}
					r.add(Long.valueOf(h.m_thread));
					heldMap(h.m_thread).put(Long.valueOf(lock), new Held(h.m_event, false));
				}
			}
		}
		List<ObjectModel.Obj> threads = model.objects(ObjectModel.THREAD);
		for (int i = 0; i < threads.size(); i++) {
			ObjectModel.Obj th = threads.get(i);
			if (th.m_deleted)
				continue;
			if (th.m_condMutex != 0)
				m_condMutex.put(Long.valueOf(th.m_id), Long.valueOf(th.m_condMutex));
			if (th.isBlocked() && isLock(th.m_waitType))
				m_pending.put(Long.valueOf(th.m_id),
					new Pending(key(th.m_waitType, th.m_waitId), th.m_waitEvent, th.m_waitTime, new long[0]));
		}
		List<ObjectModel.Obj> conds = model.objects(ObjectModel.COND);
		for (int i = 0; i < conds.size(); i++) {
			ObjectModel.Obj c = conds.get(i);
			Assoc as = m_assoc.get(Long.valueOf(c.m_id));
			// An existing association to the same mutex keeps its earlier event.
			if (!c.m_deleted && c.m_assocMutex != 0 && (as == null || as.m_mutex != c.m_assocMutex))
				m_assoc.put(Long.valueOf(c.m_id), new Assoc(c.m_assocMutex, c.m_assocEvent));
		}
	}

	// ---- lock order graph

	boolean hasEdge(long from, long to) {
		LinkedHashMap<Long, Edge> m = m_order.get(Long.valueOf(from));
		return m != null && m.containsKey(Long.valueOf(to));
	}

	void addEdge(Edge e) {
		LinkedHashMap<Long, Edge> m = m_order.get(Long.valueOf(e.m_from));
		if (m == null) {
			m = new LinkedHashMap<Long, Edge>();
			m_order.put(Long.valueOf(e.m_from), m);
		}
		// Only the first occurrence of an edge is kept, so messages name the first pair of events.
		if (!m.containsKey(Long.valueOf(e.m_to)))
			m.put(Long.valueOf(e.m_to), e);
	}

	/** The edges of a shortest path from -> ... -> to in the lock order graph, or null. */
	List<Edge> path(long from, long to) {
		// Breadth-first search: the first time `to` is dequeued, the path has the fewest edges.
		// When from equals to, the result is an empty list.
		HashMap<Long, Edge> via = new HashMap<Long, Edge>();
		ArrayDeque<Long> queue = new ArrayDeque<Long>();
		HashSet<Long> seen = new HashSet<Long>();
		queue.add(Long.valueOf(from));
		seen.add(Long.valueOf(from));
		while (!queue.isEmpty()) {
			Long cur = queue.removeFirst();
			if (cur.longValue() == to) {
				ArrayList<Edge> p = new ArrayList<Edge>();
				while (cur.longValue() != from) {
					Edge e = via.get(cur);
					p.add(0, e);
					cur = Long.valueOf(e.m_from);
				}
				return p;
			}
			LinkedHashMap<Long, Edge> next = m_order.get(cur);
			if (next == null)
				continue;
			for (Iterator<Map.Entry<Long, Edge>> it = next.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Long, Edge> en = it.next();
				// Marking a lock when it is queued keeps cycles from looping and keeps the first
				// edge that reached it in via.
				if (seen.add(en.getKey())) {
					via.put(en.getKey(), en.getValue());
					queue.add(en.getKey());
				}
			}
		}
		return null;
	}
}
