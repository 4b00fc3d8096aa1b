package com.dec.vt.lib;

/**
 * One bar of a profile: a value for a code location (and maybe an object).
 */
public class ProfileBucket {
	public double m_value;
	/** Stack of the location, [0] = pc; null = "Accumulated Other Locations". */
	public long[] m_location;
	/** Object id; -1 = no object. */
	public long m_objectSeq;
	/**
	 * Type of the object in m_objectSeq; it has meaning only when m_objectSeq is not -1.
	 */
	public byte m_objectType;

	public ProfileBucket(double value, long[] location, String name, long objectSeq, byte objectType) {
		m_value = value;
		m_location = location;
		m_objectSeq = objectSeq;
		m_objectType = objectType;
	}
}
