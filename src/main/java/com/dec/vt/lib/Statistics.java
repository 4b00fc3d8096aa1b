package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Statistics and profiles computed from the events. The catalogue (StatDef) gives every
 * statistic a name, a description, flags, a help id, an averaging interval and a threshold;
 * the options (which object types each statistic is shown for, intervals, thresholds,
 * profiling) outlive the runs. StatTracker does the accounting of the current run; every call
 * here answers as of the last event analysed.
 *
 * All entry points lock the EventDB, the lock the event stream holds while it feeds update():
 * one lock, taken in one order.
 */
class Statistics {
	private static final int N = StatDef.ALL.length;

	private EventDB m_db;
	/** Enable masks: the type bits the statistic is shown for, plus 1 (summary, always kept). */
	private int[] m_enable = new int[N];
	private long[] m_intervals = new long[N];
	private long[] m_thresholds = new long[N];
	/** Profiling per statistic; profiling is on when one of them is. */
	private boolean[] m_profileOn = new boolean[N];
	private boolean m_profiling;
	/** ProfileEnable was called for the run to come (it is consumed by the run's first event). */
	private boolean m_profileArmed;

	private StatTracker m_tracker;
	private TreeSet<Integer> m_cpus = new TreeSet<Integer>();

	Statistics(EventDB db) {
		m_db = db;
		for (int i = 0; i < N; i++) {
			StatDef d = StatDef.ALL[i];
			// A statistic flagged DEFAULT starts shown for all its types; any other starts with
			// only the summary bit 1, which every mask keeps.
			m_enable[i] = (d.m_flags & StatDef.DEFAULT) != 0 ? (int)(d.m_flags & StatDef.TYPES) | 1 : 1;
			m_intervals[i] = d.m_interval;
			m_thresholds[i] = d.m_threshold;
		}
		m_tracker = new StatTracker(m_intervals, m_profileOn);
	}

	private static int index(String name) throws BadValueException {
		int i = StatDef.index(name);
		if (i < 0)
			throw new BadValueException("Unknown statistic \"" + name + "\"");
		return i;
	}

	// ---- the catalogue and its options

	/**
	 * which 0: names; 64: descriptions; 18: the names a statisticCheck rule may name. objType 0
	 * gives all statistics (the arrays of the other calls are parallel to that list); an object
	 * type code gives those of that type.
	 */
	String[] ObjectGetStatisticNames(int objType, int which) throws BadValueException {
		// Only these three list codes exist; 18 gives the same names as 0.
		if (which != 0 && which != 64 && which != 18)
			throw new BadValueException("Unknown statistic name list " + which);
		int bit = 0;
		if (objType != 0) {
			bit = StatDef.typeBit(objType);
			if (bit == 0)
				throw new BadValueException("No statistics for object type " + objType);
		}
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < N; i++) {
			StatDef d = StatDef.ALL[i];
			// bit is 0 only for objType 0, which lists every statistic in catalogue order.
			if (bit != 0 && (d.m_flags & bit) == 0)
				continue;
			r.add(which == 64 ? d.m_description : d.m_name);
		}
		return r.toArray(new String[r.size()]);
	}

	long[] ObjectGetStatisticFlags() {
		long[] f = new long[N];
		for (int i = 0; i < N; i++)
			f[i] = StatDef.ALL[i].m_flags;
		return f;
	}

	long[] ObjectGetStatisticIntervals() {
		synchronized (m_db) {
			return m_intervals.clone();
		}
	}

	long[] ObjectGetStatisticThresholds() {
		synchronized (m_db) {
			return m_thresholds.clone();
		}
	}

	/** The help topic of a statistic; "Viewing Statistics" (100) for a name it does not know. */
	long ObjectGetStatisticHelpID(String name) {
		int i = StatDef.index(name);
		return i < 0 ? 100 : StatDef.ALL[i].m_helpId;
	}

	/**
	 * Sets the object types a statistic is shown for: enableMask holds the type bits (0x80
	 * thread ... 0x1000 key) and 1 (summary). objType 0 sets the whole mask; an object type
	 * code sets only that type's bit from the mask.
	 */
	void ObjectSetStatisticOptions(int objType, String name, int enableMask) throws VTException {
		int i = index(name);
		synchronized (m_db) {
			// Bits other than the type bits and the summary bit are dropped.
			int mask = enableMask & (StatDef.TYPES | 1);
			if (objType == 0) {
				m_enable[i] = mask;
			} else {
				int bit = StatDef.typeBit(objType);
				if (bit == 0)
					throw new BadValueException("No statistics for object type " + objType);
				// Only this type's bit is replaced. Example: mask 0x81 with the thread bit 0x80
				// and enableMask 0 gives 0x01.
				m_enable[i] = (m_enable[i] & ~bit) | (mask & bit);
			}
		}
	}

	void ObjectSetStatisticInterval(String name, int interval) throws VTException {
		int i = index(name);
		// Only statistics with a catalogue interval accept one.
		if (StatDef.ALL[i].m_interval == 0)
			throw new BadValueException("The statistic \"" + name + "\" has no averaging interval");
		if (interval <= 0)
			throw new BadValueException("The averaging interval must be positive");
		synchronized (m_db) {
			m_intervals[i] = interval;
		}
	}

	/** Threshold for analysis, fixed point x100000; a name it does not know is ignored. */
	void ObjectSetStatisticThreshold(String name, long threshold) {
		int i = StatDef.index(name);
		// Unknown names and statistics without the THRESHOLD flag are ignored silently, with no
		// exception.
		if (i < 0 || (StatDef.ALL[i].m_flags & StatDef.THRESHOLD) == 0)
			return;
		synchronized (m_db) {
			m_thresholds[i] = threshold;
		}
	}

	/** True when statistic i is shown for objects of type bit. */
	private boolean shown(int i, int bit) {
		long flags = StatDef.ALL[i].m_flags;
		// A statistic is never shown for a type its catalogue flags lack, whatever the enable mask
		// says.
		if ((flags & bit) == 0)
			return false;
		if ((m_enable[i] & bit) != 0)
			return true;
		// While profiling, PROFILE-flagged statistics are shown even when disabled for the type.
		return m_profiling && (flags & StatDef.PROFILE) != 0;
	}

	// ---- values

	private void prepare() {
		// Recounts when the tracker knows at most one CPU or fewer CPUs than have been seen.
		if (m_tracker.m_ncpu <= 1 || m_cpus.size() > m_tracker.m_ncpu)
			m_tracker.m_ncpu = cpuCount();
	}

	/** Processors of the run: those the trace names, at least those seen. */
	private int cpuCount() {
		int n = 0;
		try {
			// A BadValueException from the summary counts as no count.
			n = (int)m_db.SummaryGet(32, 0)[12];
		} catch (BadValueException e) {
			n = 0;
		}
		// Never below 1 nor below the CPUs seen. Example: summary 2 with 4 CPUs seen gives 4.
		return Math.max(1, Math.max(n, m_cpus.size()));
	}

	/**
	 * The statistics shown for an object's type (the system object, type -8, holds the program
	 * totals): name, value type (-6, -5, 4, 5), current value and the highest value it reached.
	 */
	Attribute[] ObjectGetStats(ObjectData obj) throws NoSuchObjectException, OutOfScopeException {
		if (obj == null)
			throw new NoSuchObjectException("No object");
		// processors, RADs and system calls have no statistics
		int bit = StatDef.typeBit(obj.m_type);
		if (bit == 0)
			return new Attribute[0];
		synchronized (m_db) {
			ObjectModel model = m_db.model();
			ObjectModel.Obj o = null;
			// The system object has no model entry, so o stays null for it.
			if (obj.m_type != ObjectModel.SYSTEM) {
				o = model.get(obj.m_type, obj.m_seqNum);
				if (o == null)
					throw new NoSuchObjectException(ObjectModel.typeName(obj.m_type) + " " + obj.m_seqNum
						+ " does not exist");
			}
			// The CPU count must be current before now() and value() use it.
			prepare();
			long t = m_tracker.now(model);
			StatTracker.Acc a = m_tracker.lookup(obj.m_type, obj.m_seqNum, o);
			ArrayList<Attribute> r = new ArrayList<Attribute>();
			for (int i = 0; i < N; i++) {
				if (!shown(i, bit))
					continue;
				StatDef d = StatDef.ALL[i];
				long v = d.encode(m_tracker.value(i, a, o, t));
				// The reported maximum includes the current value, so it is never below it.
				r.add(new Attribute(d.m_name, d.m_valueType, v, Math.max(v, a.m_max[i])));
			}
			return r.toArray(new Attribute[r.size()]);
		}
	}

	/**
	 * The current value of a statistic for an object in its units (counts, seconds, percent,
	 * per second), whether or not it is shown; NaN when the name is unknown or the statistic
	 * does not apply to the object's type. For the rule checker (statisticCheck): it sees the
	 * figures as of the event before the one it checks.
	 */
	double currentValue(String name, byte type, long id) {
		int i = StatDef.index(name);
		// typeBit gives 0 for a type without statistics, so the flag test fails and NaN is
		// returned.
		if (i < 0 || (StatDef.ALL[i].m_flags & StatDef.typeBit(type)) == 0)
			return Double.NaN;
		synchronized (m_db) {
			ObjectModel model = m_db.model();
			ObjectModel.Obj o = type == ObjectModel.SYSTEM ? null : model.get(type, id);
			if (type != ObjectModel.SYSTEM && o == null)
				return Double.NaN;
			prepare();
			long t = m_tracker.now(model);
			StatTracker.Acc a = m_tracker.lookup(type, id, o);
			return m_tracker.value(i, a, o, t);
		}
	}

	// ---- profiles

	/**
	 * Turns profiling on (mask non-zero) or off for the statistic named, or for all of them
	 * ("All"). It is for the run to come: a later run that was not asked for again profiles
	 * nothing.
	 */
	void ProfileEnable(String name, int mask) throws BadValueException {
		synchronized (m_db) {
			boolean on = mask != 0;
			// With "All", statistics that keep no profile stay off even when mask is non-zero.
			if (name != null && name.equalsIgnoreCase("All")) {
				for (int i = 0; i < N; i++)
					m_profileOn[i] = on && StatDef.ALL[i].m_profiled;
			} else {
				int i = index(name);
				if (!StatDef.ALL[i].m_profiled)
					throw new BadValueException("No profile is kept for the statistic \"" + name + "\"");
				m_profileOn[i] = on;
			}
			// Profiling is on exactly when at least one statistic is on. It is armed for the next
			// run only then.
			m_profiling = false;
			for (int i = 0; i < N; i++)
				m_profiling |= m_profileOn[i];
			m_profileArmed = m_profiling;
		}
	}

	private ProfileBucket[] profile(String statName, boolean onPage, long pageAddress) throws VTException {
		int i = index(statName);
		StatDef d = StatDef.ALL[i];
		if (!d.m_profiled)
			throw new InvalidDataException("No profile is kept for the statistic \"" + statName + "\".");
		synchronized (m_db) {
			if (!m_profileOn[i])
				throw new InvalidDataException("No profile of \"" + statName
					+ "\" was collected: choose performance analysis when starting the run.");
			ObjectModel model = m_db.model();
			long t = m_tracker.now(model);
			long pageSize = 0;
			long page = 0;
			if (onPage) {
				// A non-positive page size from the summary falls back to 8192.
				pageSize = m_db.SummaryGet(32, 0)[17];
				if (pageSize <= 0)
					pageSize = 8192;
				// Start of the page. Example: size 8192 and address 0x12345 give 0x12000.
				page = pageAddress - (pageAddress % pageSize);
			}
			HashMap<StatTracker.ProfileKey, double[]> raw = m_tracker.profile(i, t);
			// merged by location and object (data addresses only select the page)
			HashMap<StatTracker.ProfileKey, double[]> merged = new HashMap<StatTracker.ProfileKey, double[]>();
			for (Iterator<Map.Entry<StatTracker.ProfileKey, double[]>> it = raw.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<StatTracker.ProfileKey, double[]> e = it.next();
				StatTracker.ProfileKey k = e.getKey();
				if (onPage) {
					long address = k.m_address;
					// Entries without a data address fall back to their object's variable address.
					// Entries with neither are dropped.
					if (address == 0 && k.m_type != 0) {
						ObjectModel.Obj o = model.get(k.m_type, k.m_id);
						address = o == null ? 0 : o.m_variableAddress;
					}
					// Keeps only addresses in [page, page + pageSize).
					if (address == 0 || address < page || address - page >= pageSize)
						continue;
				}
				// The address is zeroed so entries differing only by address merge into one
				// bucket.
				StatTracker.ProfileKey mk = new StatTracker.ProfileKey(k.m_pc, k.m_type, k.m_id, 0);
				double[] v = merged.get(mk);
				if (v == null) {
					v = new double[1];
					merged.put(mk, v);
				}
				v[0] += e.getValue()[0];
			}
			// FIX5 values are divided by 1,000,000 to give seconds. Example: 2,500,000 gives 2.5.
			boolean time = d.m_valueType == StatDef.FIX5;
			ProfileBucket[] r = new ProfileBucket[merged.size()];
			int n = 0;
			for (Iterator<Map.Entry<StatTracker.ProfileKey, double[]>> it = merged.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<StatTracker.ProfileKey, double[]> e = it.next();
				StatTracker.ProfileKey k = e.getKey();
				double v = time ? e.getValue()[0] / 1000000.0 : e.getValue()[0];
				boolean hasObject = k.m_type != 0;
				// A bucket without an object gets sequence -1 and type 0.
				r[n++] = new ProfileBucket(v, new long[] { k.m_pc }, null, hasObject ? k.m_id : -1,
					hasObject ? k.m_type : 0);
			}
			// Largest value first, then by address, object type and sequence, so equal values come
			// out in a fixed order.
			Arrays.sort(r, new Comparator<ProfileBucket>() {
				public int compare(ProfileBucket a, ProfileBucket b) {
					if (a.m_value != b.m_value)
						return a.m_value > b.m_value ? -1 : 1;
					if (a.m_location[0] != b.m_location[0])
						return a.m_location[0] < b.m_location[0] ? -1 : 1;
					if (a.m_objectType != b.m_objectType)
						return a.m_objectType - b.m_objectType;
					return a.m_objectSeq < b.m_objectSeq ? -1 : (a.m_objectSeq == b.m_objectSeq ? 0 : 1);
				}
			});
			return r;
		}
	}

	/**
	 * Where a statistic's counts or time went: one bucket per code location (the innermost
	 * address of the events' stacks) and object, largest first. Times are in seconds.
	 */
	ProfileBucket[] ProfileGet(String statName) throws VTException {
		return profile(statName, false, 0);
	}

	/**
	 * The profile limited to what happened on one page: the objects whose variable lies on the
	 * page of pageAddress and, for "Number of page accesses", the data accesses to it. The host
	 * has one RAD, so every access comes from it and radIcon selects nothing.
	 */
	ProfileBucket[] ProfileGetByObject(String statName, long pageAddress, int radIcon) throws VTException {
		return profile(statName, true, pageAddress);
	}

	// ---- the stream

	/** Accounts one event (already applied to the object model). */
	void update(EventData ev) {
		synchronized (m_db) {
			// The run's first event consumes the arming. A later reset then turns profiling off
			// unless ProfileEnable is called again.
			if (m_tracker.m_eventsSeen == 0)
				m_profileArmed = false;
			// Each CPU number seen for the first time recounts the processors.
			if (ev.m_cpu >= 0 && m_cpus.add(Integer.valueOf(ev.m_cpu)))
				m_tracker.m_ncpu = cpuCount();
			m_tracker.update(ev, m_db.model());
		}
	}

	/**
	 * Forgets the run (options stay). Profiling asked for before a run stays on through the
	 * resets that start it; once a run was analysed it is off unless asked for again.
	 */
	void reset() {
		synchronized (m_db) {
			// Resets before the first event, or after a fresh ProfileEnable, keep profiling on.
			if (m_tracker.m_eventsSeen > 0 && !m_profileArmed) {
				Arrays.fill(m_profileOn, false);
				m_profiling = false;
			}
			// The new tracker takes the intervals and profile flags as they are now.
			m_tracker = new StatTracker(m_intervals, m_profileOn);
			m_cpus = new TreeSet<Integer>();
		}
	}
}
