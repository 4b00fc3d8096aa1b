package com.dec.vt.lib;

/**
 * One event of the stream: read from a trace or made by the rule checker (a violation,
 * named "analysis.<category>.<name>").
 */
public class EventData {
	/** Event number, from 1 in stream order. */
	public long m_eventNum;
	/** Time in µs. */
	public long m_time;
	/** Dotted event name, e.g. "mutex.lock". */
	public String m_eventName;
	/** Thread id of the thread that did it. */
	public long m_thread;
	/** Object id; 0 = none. */
	public long m_object;
	/** Object type code (18 mutex, 19 cond, 20 thread, 21 key, 22 rwlock, -8 system, 0 none). */
	public byte m_objectType;
	/** Action bits (0x10 image, 0x80 renamed, 0x100 created, 0x400 fast forward...). */
	public int m_action;
	/** 0, or the sequence number of the violated rule. */
	public int m_violatedRule;

	/** CPU number, -1 unknown. */
	public int m_cpu = -1;
	/** Call stack addresses, innermost first; never null. */
	long[] m_stack = new long[0];
	/** String arguments (arg 1 at index 0); never null. */
	String[] m_args = new String[0];
	/** Event numbers involved in a violation; never null. */
	long[] m_related = new long[0];

	/**
	 * Leaves every field at its default; the arrays stay empty and never null.
	 */
	EventData() {
	}

	EventData(long eventNum, long time, String name, long thread, int cpu,
		byte objectType, long object, long[] stack, String[] args) {
		m_eventNum = eventNum;
		m_time = time;
		m_eventName = name;
		m_thread = thread;
		m_cpu = cpu;
		m_objectType = objectType;
		m_object = object;
		// A null stack or argument list keeps the empty array, so callers never need a null check.
		if (stack != null)
			m_stack = stack;
		if (args != null)
			m_args = args;
	}

	/** String argument number index (1-based), or null. */
	String arg(int index) {
		// An index of 0, a negative index or one past the end gives null rather than an exception.
		if (index < 1 || index > m_args.length)
			return null;
		return m_args[index - 1];
	}

	public String toString() {
		return "Event " + m_eventNum + " " + m_eventName + " thread " + m_thread
			+ " object " + m_objectType + ":" + m_object;
	}
}
