package com.dec.vt.lib;

/**
 * Statistic, state and relations of one object, as a monitor view merges them.
 */
public class ObjectStatistics {
	public Attribute m_attr;
	public String m_state;
	/**
	 * Merged by the monitor view with m_attr and m_state.
	 */
	public Relationship[] m_relations;

	public ObjectStatistics() {
	}
}
