package com.dec.vt.lib;

/**
 * A named value (object attribute or statistic). It is a Value, so Util.formatAttribute can
 * format it.
 */
public class Attribute extends Value {
	public String m_name;

	/** A text attribute. */
	public Attribute(String name, String value) {
		super(value);
		m_name = name;
	}

	/** A numeric attribute (statistic): type -6/-5/4/5, value and maximum. */
	public Attribute(String name, byte type, long value, long max) {
		// Type, value and maximum are handed to Value; this class adds only the name.
		super(type, value, max);
		m_name = name;
	}
}
