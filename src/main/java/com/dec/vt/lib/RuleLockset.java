package com.dec.vt.lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Locksets of shared things (data addresses, functions, libraries), for the data protection
 * rules. Each thing is first exclusive to the thread that uses it; when a second thread uses it,
 * its candidate set becomes the locks that second thread holds (intersected with the locks held
 * at the first thread's last use, when that use was under a lock: a thing set up without locks
 * before it is shared is not a race); every later use intersects the candidates with the locks
 * then held. A thing written by any thread after it became shared, whose candidate set is
 * empty, is used by two threads with no common lock: unguarded.
 * Reads count every lock held (rwlocks in either mode); writes count mutexes and rwlocks held
 * for writing only.
 */
class RuleLockset {
	/**
	 * Only the last users are remembered per thing; the thread whose last use is oldest is
	 * forgotten when a ninth one uses it.
	 */
	private static final int MAX_THREADS = 8;

	private static class Entry {
		long m_owner;
		boolean m_shared;
		boolean m_modified;
		/** Locks held at the exclusive owner's last use. */
		Set<Long> m_ownerLocks;
		/** Candidate locks once shared. */
		Set<Long> m_candidates;
		/** The last use by each thread (event numbers), most recent last. */
		LinkedHashMap<Long, Long> m_last = new LinkedHashMap<Long, Long>();
	}

	private HashMap<Object, Entry> m_entries = new HashMap<Object, Entry>();

	void clear() {
		m_entries.clear();
	}

	/** The locks a thread holds that protect a read (all) or a write (write mode only). */
	static Set<Long> protecting(Map<Long, RuleLocks.Held> held, boolean write) {
		HashSet<Long> s = new HashSet<Long>();
		for (Iterator<Map.Entry<Long, RuleLocks.Held>> it = held.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, RuleLocks.Held> e = it.next();
			// For a write, rwlocks held for reading do not count. Mutexes always count, since they
			// are held in write mode.
			if (!write || e.getValue().m_write)
				s.add(e.getKey());
		}
		return s;
	}

	/**
	 * One use of key by thread holding held, at event. True when the thing is now shared,
	 * modified, and without a common lock.
	 */
	boolean access(Object key, long thread, Map<Long, RuleLocks.Held> held, boolean write, long event) {
		Set<Long> locks = protecting(held, write);
		Entry e = m_entries.get(key);
		if (e == null) {
			e = new Entry();
			e.m_owner = thread;
			// protecting() returns a new set, so it can be stored without copying.
			e.m_ownerLocks = locks;
			e.m_modified = write;
			m_entries.put(key, e);
		} else if (!e.m_shared) {
			if (thread == e.m_owner) {
				e.m_ownerLocks = locks;
				e.m_modified |= write;
			} else {
				e.m_shared = true;
				// If the owner used it without locks, the candidates are just the second thread's
				// locks, so setup before sharing does not empty the set.
				e.m_candidates = new HashSet<Long>(locks);
				if (!e.m_ownerLocks.isEmpty())
					e.m_candidates.retainAll(e.m_ownerLocks);
				// a write before the sharing counts only when it was done under a lock
				e.m_modified = write || (e.m_modified && !e.m_ownerLocks.isEmpty());
			}
		} else {
			// Once empty, the candidate set stays empty; the thing stays unguarded until the map
			// is cleared.
			e.m_candidates.retainAll(locks);
			e.m_modified |= write;
		}
		Long t = Long.valueOf(thread);
		// Removing first moves the thread to the end; a plain put on an existing key keeps its old
		// place.
		e.m_last.remove(t);
		e.m_last.put(t, Long.valueOf(event));
		if (e.m_last.size() > MAX_THREADS) {
			Iterator<Long> it = e.m_last.keySet().iterator();
			it.next();
			it.remove();
		}
		return e.m_shared && e.m_modified && e.m_candidates.isEmpty();
	}

	/** The last uses of key by other threads than thread (event numbers). */
	long[] otherUses(Object key, long thread) {
		Entry e = m_entries.get(key);
		if (e == null)
			return new long[0];
		// Sized for every user, then trimmed to the other threads' entries.
		long[] r = new long[e.m_last.size()];
		int n = 0;
		for (Iterator<Map.Entry<Long, Long>> it = e.m_last.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, Long> en = it.next();
			if (en.getKey().longValue() != thread)
				r[n++] = en.getValue().longValue();
		}
		long[] a = new long[n];
		System.arraycopy(r, 0, a, 0, n);
		return a;
	}

	/** The threads that used key (for messages). */
	Set<Long> users(Object key) {
		Entry e = m_entries.get(key);
		return e == null ? new HashSet<Long>() : new HashSet<Long>(e.m_last.keySet());
	}
}
