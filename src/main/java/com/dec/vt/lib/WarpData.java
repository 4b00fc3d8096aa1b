package com.dec.vt.lib;

/**
 * Snapshot of all threads as of one event.
 */
public class WarpData {
	/** One thread of the snapshot. */
	public static class ThreadData {
		public long m_seqNum;
		public String m_state;
		/** 0x40 = suspended. */
		public int m_stateFlags;
		/** May be null. */
		public Relationship[] m_relations;

		/**
		 * The relations array is stored, not copied, so later changes to it show here.
		 */
		public ThreadData(long seqNum, String state, int stateFlags, Relationship[] relations) {
			m_seqNum = seqNum;
			m_state = state;
			m_stateFlags = stateFlags;
			m_relations = relations;
		}
	}

	/**
	 * Starts empty, so a snapshot with no threads yields an empty array, not null.
	 */
	public ThreadData[] m_threadData = new ThreadData[0];

	public WarpData() {
	}
}
