package com.dec.vt.lib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The rule template catalogue, read from the resource templates.txt beside this class (its
 * format is described at its top). Each template the checker knows is named by a check kind
 * (K_*); the reader clears the flags of a template whose name or arguments the checker does not
 * know, so that a template that is not checked belongs to no category.
 */
class RuleCatalogue {
	static final int K_NONE = 0;
	static final int K_INCONSISTENT_ORDER = 1;
	static final int K_DEADLOCK = 2;
	static final int K_LOCK_ORDER = 3;
	static final int K_UNSAFE_FUNCTION = 4;
	static final int K_UNSAFE_LIBRARY = 5;
	static final int K_UNGUARDED_DATA = 6;
	static final int K_RELOCK = 7;
	static final int K_INVALID_UNLOCK = 8;
	static final int K_MISSING_UNLOCK = 9;
	static final int K_UNLOCKED_CV_WAIT = 10;
	static final int K_CV_MULTI_MUTEX = 11;
	static final int K_THREAD_LEAK = 12;
	static final int K_MUTEX_QUEUE = 13;
	static final int K_LOCK_FAILURES = 14;
	static final int K_WAIT_TIME = 15;
	static final int K_LOCK_COUNT = 16;
	static final int K_READY_QUEUE = 17;
	static final int K_THREAD_COUNT = 18;
	static final int K_PERCENT_CPU = 19;
	static final int K_EVENT_SELECT = 20;
	static final int K_THREAD_KILL = 21;
	static final int K_FUNCTION_ENTER = 22;
	static final int K_FUNCTION_EXIT = 23;
	static final int K_LIBRARY_ENTER = 24;
	static final int K_LIBRARY_EXIT = 25;
	static final int K_STATISTIC_CHECK = 26;
	static final int K_COUNT = 27;

	/** Argument types (TemplateArg.m_type) the checker reads. */
	static final int A_FIXED = -6;
	/**
	 * Sibling codes (5, -5, 22, 102, 101) are accepted for some of these by sameType.
	 */
	static final int A_INT = 4;
	static final int A_OPERATOR = 32;
	static final int A_THREAD = 20;
	static final int A_LOCK = 18;
	static final int A_OBJECT = 100;
	static final int A_FUNCTION = 103;
	static final int A_LIBRARY = 104;
	static final int A_EVENT = 105;
	static final int A_STATISTIC = -7;

	/** Template name of each kind. */
	static final String[] KIND_NAMES = {
		null,
		"deadlock.inconsistentOrder",
		"deadlock.deadlock",
		"deadlock.lockOrder",
		"dataProtection.unsafeFunction",
		"dataProtection.unsafeLibrary",
		"dataProtection.unguardedData",
		"programmingError.relock",
		"programmingError.invalidUnlock",
		"programmingError.missingUnlock",
		"programmingError.unlockedCVWait",
		"programmingError.CVMultiMutex",
		"programmingError.threadLeak",
		"performance.mutexQueue",
		"performance.lockFailures",
		"performance.waitTime",
		"performance.lockCount",
		"performance.readyQueue",
		"performance.threadCount",
		"performance.percentCPU",
		"events.eventSelect",
		"events.threadKill",
		"events.functionEnter",
		"events.functionExit",
		"events.libraryEnter",
		"events.libraryExit",
		"performance.statisticCheck",
	};

	/** The arguments each kind reads, by type, in order. */
	static final int[][] KIND_ARGS = {
		{},
		{},
		{},
		{ A_LOCK, A_LOCK },
		{ A_FUNCTION },
		{ A_LIBRARY },
		{},
		{},
		{},
		{},
		{},
		{},
		{},
		{ A_LOCK, A_OPERATOR, A_INT },
		{ A_LOCK, A_INT },
		{ A_LOCK, A_FIXED },
		{ A_LOCK, A_INT },
		{ A_OPERATOR, A_INT },
		{ A_INT },
		{ A_THREAD, A_OPERATOR, A_FIXED },
		{ A_EVENT, A_THREAD, A_OBJECT },
		{},
		{ A_FUNCTION },
		{ A_FUNCTION },
		{ A_LIBRARY },
		{ A_LIBRARY },
		{ A_STATISTIC, A_OPERATOR, A_FIXED },
	};

	/** The category bits of TemplateData.m_templateFlags. */
	static final int CATEGORIES = 8 | 16 | 32 | 64 | 128;

	/** The templates, index = template number; [0] unused. */
	final TemplateData[] m_templates;
	/** Check kind of each template (K_NONE for those not checked). */
	final int[] m_kinds;

	/**
	 * If the resource is missing or unreadable, only the placeholder template 0 exists, and
	 * RuleCreate then rejects every template number.
	 */
	RuleCatalogue() {
		TreeMap<Integer, TemplateData> read = new TreeMap<Integer, TemplateData>();
		InputStream in = RuleCatalogue.class.getResourceAsStream("templates.txt");
		if (in == null) {
			System.err.println("RuleCatalogue: resource templates.txt is missing; no rule templates.");
		} else {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				int lineNo = 0;
				while ((line = r.readLine()) != null) {
					lineNo++;
					// Only a # in the first column starts a comment; a # after leading spaces
					// makes the line go to parse.
					if (line.trim().length() == 0 || line.startsWith("#"))
						continue;
					// A later line with the same number replaces the earlier one without a
					// message.
					TemplateData t = parse(line);
					if (t == null)
						System.err.println("RuleCatalogue: templates.txt line " + lineNo + " ignored: " + line);
					else
						read.put(Integer.valueOf(t.m_templateNum), t);
				}
				r.close();
			} catch (java.io.IOException e) {
				System.err.println("RuleCatalogue: cannot read templates.txt: " + e);
			}
		}
		// The array length is the highest number + 1, and gaps get flagless placeholders. For
		// example, numbers 1, 2 and 5 give 6 entries, with 3 and 4 named "unused.3" and
		// "unused.4".
		int n = read.isEmpty() ? 1 : read.lastKey().intValue() + 1;
		m_templates = new TemplateData[n];
		m_kinds = new int[n];
		for (int i = 0; i < n; i++) {
			TemplateData t = read.get(Integer.valueOf(i));
			if (t == null)
				t = new TemplateData(i, "unused." + i, "none", 0, null, 0);
			m_templates[i] = t;
			int kind = kindOf(t);
			// An unchecked template loses all its flags, not only the category bits.
			if (kind == K_NONE && (t.m_templateFlags & CATEGORIES) != 0) {
				System.err.println("RuleCatalogue: template " + i + " " + t.m_templateName
					+ " is not checked by the engine; it is left out of the rule categories.");
				t.m_templateFlags = 0;
			}
			// A checked kind whose template has no category bit is still treated as K_NONE.
			m_kinds[i] = (t.m_templateFlags & CATEGORIES) != 0 ? kind : K_NONE;
		}
	}

	/** One line: number, name, flags, help, class, arguments (type|name|description). */
	private static TemplateData parse(String line) {
		// Fields are separated by tabs, and a line with fewer than five is rejected.
		String[] f = line.split("\t");
		if (f.length < 5)
			return null;
		try {
			int num = Integer.parseInt(f[0].trim());
			// Number 0 is kept for the placeholder, so lines numbered below 1 are rejected.
			if (num < 1)
				return null;
			int flags = Integer.parseInt(f[2].trim());
			long help = Long.parseLong(f[3].trim());
			ArrayList<TemplateArg> args = new ArrayList<TemplateArg>();
			for (int i = 5; i < f.length; i++) {
				// Each argument is type|name|description; the limit of 3 keeps any further |
				// inside the description. A description may be absent.
				String[] a = f[i].split("\\|", 3);
				if (a.length < 2)
					return null;
				args.add(new TemplateArg(a[1].trim(), a.length > 2 ? a[2].trim() : "",
					Integer.parseInt(a[0].trim())));
			}
			return new TemplateData(num, f[1].trim(), f[4].trim(), flags,
				args.toArray(new TemplateArg[args.size()]), help);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The check kind of a template: its name and argument types must be those the checker reads. */
	private static int kindOf(TemplateData t) {
		// Only the first kind with the template's name is tried. If the name matches but the
		// argument count or a type differs, the result is K_NONE, with no search further down.
		for (int k = 1; k < K_COUNT; k++) {
			if (!KIND_NAMES[k].equals(t.m_templateName))
				continue;
			int[] want = KIND_ARGS[k];
			if (want.length != t.m_argv.length)
				return K_NONE;
			for (int i = 0; i < want.length; i++)
				if (!sameType(want[i], t.m_argv[i].m_type))
					return K_NONE;
			return k;
		}
		return K_NONE;
	}

	/**
	 * Besides an exact match, this accepts only the listed alternate codes; every other wanted
	 * type needs an exact match.
	 */
	private static boolean sameType(int want, int have) {
		if (want == have)
			return true;
		switch (want) {
		case A_INT:
			return have == 5;
		case A_FIXED:
			return have == -5;
		case A_LOCK:
			return have == 22 || have == 102;
		case A_THREAD:
			return have == 101;
		default:
			return false;
		}
	}

	/** The check kind of template number t (K_NONE when out of range or not checked). */
	int kind(int t) {
		return t >= 0 && t < m_kinds.length ? m_kinds[t] : K_NONE;
	}
}
