/*
 * Keeps filters as numbered lists of EventRefs and searches cached events with them, newest first.
 * Within one filter the refs are alternatives; a search given several filters keeps only events
 * matching each of them. Object patterns are checked against names in the ObjectModel passed in,
 * so results follow that model's current state.
 */
package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event filters (FilterCreate) and the searches over the cached events that use them.
 * An event matches a filter when it matches one of its EventRefs: the event name pattern
 * (wildcards * and ?; "mutex" also covers "mutex.lock"), the thread and the object patterns.
 */
class Filters {
	private HashMap<Integer, EventRef[]> m_filters = new HashMap<Integer, EventRef[]>();
	private int m_next = 1;

	int create(EventRef[] refs) {
		// Handles start at 1 and only grow, so a deleted handle is never reused; a null list
		// becomes empty, which matches every event.
		int h = m_next++;
		m_filters.put(Integer.valueOf(h), refs == null ? new EventRef[0] : refs);
		return h;
	}

	void delete(int h) throws BadValueException {
		if (m_filters.remove(Integer.valueOf(h)) == null)
			throw new BadValueException("No filter " + h);
	}

	private EventRef[] get(int h) throws BadValueException {
		EventRef[] r = m_filters.get(Integer.valueOf(h));
		if (r == null)
			throw new BadValueException("No filter " + h);
		return r;
	}

	/**
	 * The events of the block of count events ending at start that match all the filters,
	 * nearest to start first.
	 */
	long[] matches(int[] filters, int count, long start, long last, EventCache cache, ObjectModel model)
		throws BadValueException {
		// All handles are resolved before scanning, so one unknown handle fails the whole search
		// with BadValueException.
		EventRef[][] refs = new EventRef[filters.length][];
		for (int i = 0; i < filters.length; i++)
			refs[i] = get(filters[i]);
		ArrayList<Long> r = new ArrayList<Long>();
		// Examines at most max(count, 1) numbers downward, never below 1 or past last. Start 100,
		// count 10: events 100 down to 91. Numbers missing from the cache are skipped.
		long stop = start - Math.max(count, 1);
		for (long n = Math.min(start, last); n > stop && n >= 1; n--) {
			EventData ev = cache.get(n);
			if (ev == null)
				continue;
			boolean ok = true;
			for (int i = 0; i < refs.length && ok; i++)
				ok = matches(refs[i], ev, model);
			if (ok)
				r.add(Long.valueOf(n));
		}
		long[] a = new long[r.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = r.get(i).longValue();
		return a;
	}

	static boolean matches(EventRef[] refs, EventData ev, ObjectModel model) {
		if (refs.length == 0)
			return true;
		for (int i = 0; i < refs.length; i++) {
			EventRef r = refs[i];
			if (r != null && nameMatches(r.m_eventName, ev.m_eventName)
				&& objectMatches(r.m_thread, ObjectModel.THREAD, ev.m_thread, model)
				&& objectMatches(r.m_object, ev.m_objectType, ev.m_object, model))
				return true;
		}
		return false;
	}

	static boolean nameMatches(String pattern, String name) {
		if (pattern == null || pattern.trim().length() == 0)
			return true;
		pattern = pattern.trim();
		// The added ".*" lets a prefix cover dotted subnames: "mutex" matches "mutex.lock" but not
		// "mutexes".
		return glob(pattern, name) || glob(pattern + ".*", name);
	}

	private static boolean objectMatches(ObjectRef ref, byte type, long id, ObjectModel model) {
		if (ref == null)
			return true;
		String exp = ref.m_expression == null ? "" : ref.m_expression.trim();
		boolean any = exp.length() == 0 || exp.equals("*");
		// A type mismatch fails even for a wildcard expression; type 0 in the ref means any type.
		if (ref.m_objectType != 0 && ref.m_objectType != type)
			return false;
		if (any)
			return true;
		// Id 0 means no object, except for the system pseudo-object.
		if (id == 0 && type != ObjectModel.SYSTEM)
			return false;
		ObjectModel.Obj o = model.get(type, id);
		String ids = Long.toString(id);
		switch (ref.m_expressionType) {
		case 1:
			return o != null && glob(exp, o.m_objectName);
		case 2:
			return glob(exp, ids);
		case 3:
			return o != null && glob(exp, o.m_typeInfo);
		case 4:
			return o != null && glob(exp, o.m_variableName);
		// Other expression types try the id, then the best, object and variable names, or
		// "Type_id" such as "Mutex_3" when the model lacks the object.
		default:
			if (glob(exp, ids))
				return true;
			if (o == null)
				return glob(exp, ObjectModel.typeName(type) + "_" + id);
			return glob(exp, o.bestName()) || glob(exp, o.m_objectName) || glob(exp, o.m_variableName);
		}
	}

	/** Wildcard match: * any run, ? any one character. */
	static boolean glob(String p, String s) {
		if (s == null)
			return false;
		int pi = 0, si = 0, star = -1, mark = 0;
		while (si < s.length()) {
			if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == s.charAt(si))) {
				pi++;
				si++;
			} else if (pi < p.length() && p.charAt(pi) == '*') {
				star = pi++;
				mark = si;
			} else if (star >= 0) {
				pi = star + 1;
				si = ++mark;
			} else {
				return false;
			}
		}
		// Only trailing stars may remain once the text is used up.
		while (pi < p.length() && p.charAt(pi) == '*')
			pi++;
		return pi == p.length();
	}
}
