package com.dec.vt.lib;

/**
 * A typed value: rule argument or statistic. m_type: -6 fixed point x100000, -5 fixed point
 * x100, 4/5 integers, 32 comparison operator (in m_long), -7 statistic name (in m_string),
 * anything else a string.
 */
public class Value {
	public byte m_type;
	public long m_long;
	/** Maximum (statistics). */
	public long m_max;
	public String m_string;
	/** Object reference (rule argument); null = none. */
	public ObjectRef m_objectRef;

	public Value(long l) {
		// A long is always stored as type 5; other integer types come only through the package
		// constructor.
		m_type = 5;
		m_long = l;
	}

	public Value(String s) {
		m_type = 0;
		m_string = s;
	}

	/** Stored as fixed point x100000, type -6. */
	public Value(double d) {
		m_type = -6;
		// Rounded to the nearest unit: 1.234567 becomes 123457, read as 1.23457.
		m_long = Math.round(d * 100000);
	}

	public Value(ObjectRef ref) {
		// Type 0 with m_string left null; the reference carries the value.
		m_type = 0;
		m_objectRef = ref;
	}

	Value(byte type, long l, long max) {
		m_type = type;
		m_long = l;
		m_max = max;
	}
}
