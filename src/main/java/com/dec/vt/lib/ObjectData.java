package com.dec.vt.lib;

/**
 * Identity and names of one object (thread, mutex, cond, rwlock, key...). The GUI builds keys
 * with ObjectData(type, seq) and ObjectGetData fills the rest.
 */
public class ObjectData {
	/** Per-type id. */
	public long m_seqNum;
	/** Object type code. */
	public byte m_type;
	/** Event that created the object; 0 = not filled. */
	public long m_creationEventNum;
	public String m_displayName;
	/** Name given by setname. */
	public String m_objectName;
	public long m_variableAddress;
	public String m_variableName;

	public ObjectData() {
	}

	/**
	 * Builds a key only; the other fields stay 0 or null until ObjectGetData fills them.
	 */
	public ObjectData(byte type, long seqNum) {
		m_type = type;
		m_seqNum = seqNum;
	}
}
