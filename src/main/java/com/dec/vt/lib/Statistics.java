package com.dec.vt.lib;

/**
 * Statistics and profiles computed from the events.
 * Minimal version: every call answers a default; to be replaced by its owner.
 */
class Statistics {
	private EventDB m_db;

	Statistics(EventDB db) {
		m_db = db;
	}

	String[] ObjectGetStatisticNames(int objType, int which) throws BadValueException {
		return new String[0];
	}

	long[] ObjectGetStatisticFlags() {
		return new long[0];
	}

	long[] ObjectGetStatisticIntervals() {
		return new long[0];
	}

	long[] ObjectGetStatisticThresholds() {
		return new long[0];
	}

	long ObjectGetStatisticHelpID(String name) {
		return 0;
	}

	void ObjectSetStatisticOptions(int objType, String name, int enableMask) throws VTException {
	}

	void ObjectSetStatisticInterval(String name, int interval) throws VTException {
	}

	void ObjectSetStatisticThreshold(String name, long threshold) {
	}

	Attribute[] ObjectGetStats(ObjectData obj) throws NoSuchObjectException, OutOfScopeException {
		return new Attribute[0];
	}

	void ProfileEnable(String name, int mask) throws BadValueException {
	}

	ProfileBucket[] ProfileGet(String statName) throws VTException {
		return new ProfileBucket[0];
	}

	ProfileBucket[] ProfileGetByObject(String statName, long pageAddress, int radIcon) throws VTException {
		return new ProfileBucket[0];
	}

	/** Accounts one event (already applied to the object model). */
	void update(EventData ev) {
	}

	/** Forgets the run (options stay). */
	void reset() {
	}
}
