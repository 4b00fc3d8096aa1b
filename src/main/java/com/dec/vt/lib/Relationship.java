package com.dec.vt.lib;

/**
 * A relation of one object to another: 1 waiter, 2 owner, 4 owned by, 8 waiting on,
 * 16 reader, 32 associated mutex.
 */
public class Relationship {
	public int m_relationType;
	/** The other object's id. */
	public long m_seqNum;
	/** The other object's type. */
	public byte m_type;
	/** Event that created the relation; 0 = none. */
	public long m_eventNum;
	/** Time of that event, µs. */
	public long m_time;

	/**
	 * The other object's type comes before its id here, unlike the field order, so callers must
	 * pass type second.
	 */
	public Relationship(int relationType, byte type, long seqNum, long eventNum, long time) {
		m_relationType = relationType;
		m_type = type;
		m_seqNum = seqNum;
		m_eventNum = eventNum;
		m_time = time;
	}
}
