/*
 * Describes the statistics the tracker can compute, with one StatDef per kind in ALL, where each
 * entry's position equals its kind constant. index() turns a statistic name into that position.
 * typeBit() turns an object type code into the flag bit that tells whether a statistic applies to
 * that type. encode() scales a double in the statistic's units into the long its Value type
 * stores. StatTracker reads the flags to choose which statistics to sample for an object, and
 * reads m_profiled to decide which kinds get a profile map.
 */
package com.dec.vt.lib;

/**
 * One statistic of the catalogue: its name (the key of every statistic call), description,
 * flags, help id, default averaging interval and threshold, the Value type of its figures and
 * whether the engine keeps a profile of it. The names and help ids are those of the help
 * topics (VTHelpDefs 115-145, 151, 172, 181, 182); statistics the traces cannot give
 * (blocking pagefaults, remote accesses) are left out.
 *
 * Flags: 1 lock statistic, 4 enabled by default (for all its types), 8 enabled automatically
 * while profiling, 0x20 has a threshold; the object types it applies to: 0x80 thread,
 * 0x100 mutex, 0x200 rwlock, 0x400 condition variable, 0x800 summary (system), 0x1000 key.
 */
class StatDef {
	static final int LOCK = 1;
	static final int DEFAULT = 4;
	static final int PROFILE = 8;
	static final int THRESHOLD = 0x20;
	/**
	 * Type bits run from 0x80 to 0x1000, above the behaviour bits, so the two sets never overlap
	 * inside m_flags.
	 */
	static final int T = 0x80;
	static final int M = 0x100;
	static final int R = 0x200;
	static final int C = 0x400;
	static final int S = 0x800;
	static final int K = 0x1000;
	/**
	 * Union of the six type bits: 0x80 | 0x100 | 0x200 | 0x400 | 0x800 | 0x1000 = 0x1f80, so
	 * m_flags & TYPES keeps only the object types of a statistic.
	 */
	static final int TYPES = 0x1f80;

	/** Value types: fixed point x100000 (seconds, ratios), x100 (percent, rates), integers. */
	static final byte FIX5 = -6;
	static final byte FIX2 = -5;
	/**
	 * encode() scales only FIX5 and FIX2; LEVEL and COUNT are both stored as plain rounded
	 * integers.
	 */
	static final byte LEVEL = 4;
	static final byte COUNT = 5;

	// statistic kinds, also the index in the catalogue
	static final int READY_QUEUE = 0;
	/**
	 * Inserting an entry in ALL shifts every later kind, so these constants must move together
	 * with the arrays StatTracker sizes and indexes by kind (counts, maxima, profiles, intervals).
	 */
	static final int WAITERS = 1;
	static final int READERS = 2;
	static final int READS = 3;
	static final int WRITES = 4;
	static final int SIGNALS = 5;
	static final int BROADCASTS = 6;
	static final int WAITS = 7;
	static final int LOCKS = 8;
	static final int CPU_TIME = 9;
	static final int PERCENT_CPU = 10;
	static final int PERCENT_NON_BLOCKED = 11;
	static final int READY_QUEUE_AVERAGE = 12;
	static final int WAIT_TIME_AVERAGE = 13;
	static final int PERCENT_CONTENTION = 14;
	static final int LOCK_RATE = 15;
	static final int CONTENDED_LOCKS = 16;
	static final int TRYLOCK_FAILURES = 17;
	static final int LOCKED_TIME = 18;
	static final int WAIT_TIME = 19;
	/**
	 * From here on the help ids skip numbers (136 for kind 20, 142 for kind 25), so a kind's help
	 * id must be read from m_helpId and never computed from the kind.
	 */
	static final int SYSCALLS = 20;
	static final int IDLE_TIME = 21;
	static final int READY_TIME = 22;
	static final int OVERALL_CONTENDED = 23;
	static final int OVERALL_LOCKED_AVERAGE = 24;
	static final int OVERALL_WAIT_LOCKED = 25;
	static final int OVERALL_IDLE = 26;
	static final int OVERALL_READY = 27;
	static final int OVERALL_LOCK_RATE = 28;
	static final int PAGE_ACCESSES = 29;
	static final int MIGRATIONS = 30;
	static final int SYSCALL_WAIT_TIME = 31;

	/**
	 * One second in µs, the unit StatTracker keeps times in; it is the default averaging interval
	 * of exactly three entries (Percent of CPU, Ready queue length average, Lock rate), while all
	 * others pass 0.
	 */
	private static final long SECOND = 1000000;

	/** The catalogue, indexed by kind. */
	static final StatDef[] ALL = {
		new StatDef("Ready queue length", 115, S | DEFAULT | THRESHOLD, LEVEL, 0, 400000, false,
			"Number of threads that are ready to run but wait for a processor."),
		new StatDef("Waiters", 116, M | R | C | DEFAULT | THRESHOLD, LEVEL, 0, 300000, false,
			"Number of threads currently waiting for the object."),
		new StatDef("Readers", 117, R | DEFAULT, LEVEL, 0, 0, false,
			"Number of threads currently holding the read-write lock for reading."),
		new StatDef("Number of reads", 118, R | K | DEFAULT, COUNT, 0, 0, true,
			"Number of times the read-write lock was locked for reading, or the key's value was read (getspecific)."),
		new StatDef("Number of writes", 119, R | K | DEFAULT, COUNT, 0, 0, true,
			"Number of times the read-write lock was locked for writing, or the key's value was set (setspecific)."),
		new StatDef("Number of signals", 120, C | DEFAULT, COUNT, 0, 0, true,
			"Number of times the condition variable was signaled."),
		new StatDef("Number of broadcasts", 121, C | DEFAULT, COUNT, 0, 0, true,
			"Number of times the condition variable was broadcast."),
		new StatDef("Number of waits", 122, T | C | DEFAULT, COUNT, 0, 0, true,
			"Number of waits on the condition variable, or by the thread on condition variables."),
		new StatDef("Number of locks", 123, T | M | R | S | LOCK | DEFAULT | PROFILE, COUNT, 0, 0, true,
			"Number of times the lock was acquired, or the thread acquired a lock (condition wait reacquisitions included)."),
		new StatDef("CPU time", 124, T | S | DEFAULT, FIX5, 0, 0, true,
			"Time in seconds the thread ran on a processor; for the program, the time of all threads."),
		new StatDef("Percent of CPU", 125, T | S | DEFAULT, FIX2, SECOND, 0, false,
			"Percentage of processor time used during the averaging interval; for the program, of all the processors."),
		new StatDef("Percent non blocked time", 126, T, FIX2, 0, 0, false,
			"Percentage of the thread's lifetime it was not blocked (running or ready to run)."),
		new StatDef("Ready queue length average", 127, S, FIX2, SECOND, 0, false,
			"Average number of threads ready to run during the averaging interval."),
		new StatDef("Wait time average", 128, T | M | R | C | THRESHOLD, FIX5, 0, 10000, false,
			"Average time in seconds of a completed wait for the object, or of the thread's waits on synchronization objects."),
		new StatDef("Percent lock contention", 129, T | M | R | LOCK | DEFAULT | THRESHOLD, FIX2, 0, 2500000, false,
			"Percentage of lock acquisitions that had to wait because the lock was held."),
		new StatDef("Lock rate", 130, T | M | R | LOCK, FIX2, SECOND, 0, false,
			"Lock acquisitions per second during the averaging interval."),
		new StatDef("Number of contended locks", 131, T | M | R | LOCK | PROFILE, COUNT, 0, 0, true,
			"Number of lock acquisitions that had to wait because the lock was held."),
		new StatDef("Number of trylock failures", 132, T | M | R | S | LOCK | PROFILE | THRESHOLD, COUNT, 0, 1000000, true,
			"Number of trylock calls that failed because the lock was held."),
		new StatDef("Cumulative locked time", 133, T | M | R | S | LOCK | PROFILE, FIX5, 0, 0, true,
			"Time in seconds the lock was held, or the thread held locks; for the program, the hold time of all locks."),
		new StatDef("Cumulative wait time", 134, T | M | R | C | S | DEFAULT | PROFILE, FIX5, 0, 0, true,
			"Time in seconds threads waited for the object, or the thread waited on synchronization objects (locks, condition variables, joins)."),
		new StatDef("Number of blocking syscalls", 136, T | S, COUNT, 0, 0, true,
			"Number of times the thread blocked in the system (for example sleeping or in I/O)."),
		new StatDef("Cumulative idle time", 137, S, FIX5, 0, 0, false,
			"Processor time in seconds during which no thread of the program ran, summed over the processors."),
		new StatDef("Cumulative ready time", 138, T | S, FIX5, 0, 0, true,
			"Time in seconds the thread was ready to run but waited for a processor."),
		new StatDef("Overall percent contended locks", 139, S | LOCK | DEFAULT | THRESHOLD, FIX2, 0, 2500000, false,
			"Percentage of all lock acquisitions of the program that had to wait."),
		new StatDef("Overall average locked time", 140, S | LOCK, FIX5, 0, 0, false,
			"Average time in seconds a lock was held, over all completed holds of the program."),
		new StatDef("Overall wait locked ratio", 142, S | LOCK | THRESHOLD, FIX5, 0, 100000, false,
			"Time spent waiting for locks divided by the time locks were held."),
		new StatDef("Overall percent idle time", 144, S, FIX2, 0, 0, false,
			"Percentage of the processors' time during which no thread of the program ran."),
		new StatDef("Overall percent ready time", 145, S | THRESHOLD, FIX2, 0, 5000000, false,
			"Percentage of the threads' lifetime spent ready to run but waiting for a processor."),
		new StatDef("Overall lock rate", 151, S | LOCK | DEFAULT, FIX2, 0, 0, false,
			"Lock acquisitions per second over the whole run."),
		new StatDef("Number of page accesses", 172, T | S, COUNT, 0, 0, true,
			"Number of recorded memory accesses: data reads and writes and operations on synchronization objects."),
		new StatDef("Number of migrations", 181, T | S, COUNT, 0, 0, true,
			"Number of times the thread resumed running on another processor than before."),
		new StatDef("Cumulative wait time for blocking syscalls", 182, T | S, FIX5, 0, 0, true,
			"Time in seconds the thread was blocked in the system."),
	};

	/**
	 * Exact key matched by index(); the match is case sensitive and the first match wins, so names
	 * must stay distinct.
	 */
	String m_name;
	long m_helpId;
	long m_flags;
	/**
	 * One of FIX5, FIX2, LEVEL or COUNT; it selects the scale factor encode() applies.
	 */
	byte m_valueType;
	/**
	 * Default averaging window in µs: SECOND for the averaged statistics, 0 when the statistic has
	 * none.
	 */
	long m_interval;
	/**
	 * Default threshold, kept as given; it is non-zero exactly for the entries flagged THRESHOLD.
	 */
	long m_threshold;
	/**
	 * True for the counts and cumulative times; StatTracker allocates a profile map only for these
	 * kinds, so its profile() returns null for the rest.
	 */
	boolean m_profiled;
	String m_description;

	/**
	 * Stores its arguments unchanged; catalogue entries are created only once, in the initializer
	 * of ALL.
	 */
	StatDef(String name, long helpId, long flags, byte valueType, long interval, long threshold,
		boolean profiled, String description) {
		m_name = name;
		m_helpId = helpId;
		m_flags = flags;
		m_valueType = valueType;
		m_interval = interval;
		m_threshold = threshold;
		m_profiled = profiled;
		m_description = description;
	}

	/** Catalogue index of a name, or -1. */
	static int index(String name) {
		// A null name matches nothing, and returning here gives the same -1 the scan would give.
		if (name == null)
			return -1;
		// Linear scan of the 32 entries with a case-sensitive comparison; for example "Lock rate"
		// gives 15 and "lock rate" gives -1.
		for (int i = 0; i < ALL.length; i++)
			if (ALL[i].m_name.equals(name))
				return i;
		return -1;
	}

	/** The type bit of an object type code (20 thread ... -8 system), 0 for other types. */
	static int typeBit(int objType) {
		// Only the six type codes that have a bit map to a non-zero value. Any other code, such as
		// 0 for no object, yields 0, so a flags test with it is always false and StatTracker skips
		// the statistic.
		switch (objType) {
		case ObjectModel.THREAD:
			return T;
		case ObjectModel.MUTEX:
			return M;
		case ObjectModel.RWLOCK:
			return R;
		case ObjectModel.COND:
			return C;
		case ObjectModel.SYSTEM:
			return S;
		case ObjectModel.KEY:
			return K;
		default:
			return 0;
		}
	}

	/** A value in this statistic's units (counts, seconds, percent) as its Value type stores it. */
	long encode(double v) {
		// Non-finite input is stored as 0. Without this check Math.round would still turn NaN into
		// 0, but it would turn an infinity into Long.MAX_VALUE or Long.MIN_VALUE.
		if (Double.isNaN(v) || Double.isInfinite(v))
			return 0;
		switch (m_valueType) {
		// Seconds and ratios keep five decimals: 1.234567 s becomes round(123456.7) = 123457.
		case FIX5:
			return Math.round(v * 100000);
		// Percentages and rates keep two decimals: 2.5 % becomes 250.
		case FIX2:
			return Math.round(v * 100);
		// LEVEL and COUNT round to the nearest integer, with halves rounding up, so 2.5 becomes 3
		// and -2.5 becomes -2.
		default:
			return Math.round(v);
		}
	}
}
