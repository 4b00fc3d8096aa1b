/*
 * Checks each traced event against the user's rules and turns each breach into a violation event.
 * RuleCreate appends rules to a copy-on-write array. check() takes a snapshot of that array at
 * every event and groups the enabled rules of checked templates by check kind. It first runs the
 * checks that need the lock state before the event against its own lock view (RuleLocks), then
 * advances that view, then checks lock order, deadlocks, data access, thread lifetimes, call
 * stacks and statistics. Violations go to the caller's list and to a capped history guarded by
 * m_rulesLock, which getRelatedEvents and EventAck read from other threads.
 */
package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rule templates, rules and the rule checker.
 *
 * The catalogue (RuleCatalogue, resource templates.txt) gives the templates; RuleCreate keeps
 * each rule the GUI makes, numbered 1, 2, 3... The GUI turns rules on and off, changes their
 * actions and retires them by changing the Rule objects it passed (m_enabled, m_actions), so
 * the checker reads those fields at each event.
 *
 * check() sees every event after the object model applied it (not during a fast forward). It
 * keeps its own view of the locks before the event (RuleLocks), the lock order graph, locksets
 * of shared data (RuleLockset) and the functions on each thread's stack, and for each enabled
 * rule of a checked template adds a violation event "analysis.<category>.<name>" carrying the
 * rule's sequence number and actions, the thread and object concerned, the trigger's time and
 * stack, string arguments [what, explanation] and the related event numbers.
 */
class RuleEngine {
	/**
	 * Source of the object model, symbols, image path, statistics and event cache that the checker
	 * reads.
	 */
	private EventDB m_db;
	/**
	 * Built once per engine, and its constructor reads the template resource, so template numbers
	 * and their check kinds stay fixed for the engine's life.
	 */
	private RuleCatalogue m_catalogue = new RuleCatalogue();

	/** The rules, index = sequence number - 1; copied on change, read without locking. */
	private volatile Rule[] m_rules = new Rule[0];
	/**
	 * Guards replacing the rules array, the violation history and the unacknowledged alarm, which
	 * is the state shared with caller threads.
	 */
	private final Object m_rulesLock = new Object();

	// ---- the run (cleared by reset); used by the engine thread only, under the EventDB lock
	private long m_expected = 1;
	/**
	 * The checker's own view of owners, readers, pending requests, condition associations, the
	 * lock order graph and per-lock counts. check() advances it only after the pre-event checks,
	 * so those checks see the holds before the event.
	 */
	private RuleLocks m_locks = new RuleLocks();
	/** Per rule: its own state (edges, reports, locksets). */
	private HashMap<Integer, RuleState> m_states = new HashMap<Integer, RuleState>();
	/** Locksets of data addresses (unguardedData). */
	private RuleLockset m_data = new RuleLockset();
	/** Deadlock cycles still present: key -> wait event of each thread on it. */
	private HashMap<String, long[]> m_cycles = new HashMap<String, long[]>();
	/** Threads: terminated (event), joined or detached. */
	private LinkedHashMap<Long, Long> m_terminated = new LinkedHashMap<Long, Long>();
	/**
	 * Threads seen in thread.join or thread.detach. A terminated thread in this set is not a leak,
	 * and a thread.init with the same id removes it.
	 */
	private HashSet<Long> m_joined = new HashSet<Long>();
	/** Functions and libraries on each thread's stack at its last event with a stack: name -> event. */
	private HashMap<Long, LinkedHashMap<String, Long>> m_functions = new HashMap<Long, LinkedHashMap<String, Long>>();
	/**
	 * Same as m_functions, but holding the image's module name, which is the only library this
	 * checker resolves.
	 */
	private HashMap<Long, LinkedHashMap<String, Long>> m_libraries = new HashMap<Long, LinkedHashMap<String, Long>>();
	/** Last CPU share sample time (µs), -1 none. */
	private long m_lastCpuSample = -1;
	/** Violations of this run, in number order (for getRelatedEvents once evicted). */
	private ArrayList<EventData> m_violations = new ArrayList<EventData>();
	/** The last alarm not yet acknowledged. */
	private EventData m_unacked;

	/**
	 * Once the history reaches this size, the oldest tenth (10000 entries) is dropped before the
	 * next append.
	 */
	private static final int MAX_VIOLATIONS = 100000;
	/**
	 * Sampling interval of checkPercentCPU in µs (0.1 s), and also the least age a thread that is
	 * not ending must reach to be sampled.
	 */
	private static final long CPU_SAMPLE = 100000;

	/** What a rule remembers during a run. */
	private static class RuleState {
		/** Conditions now true (edge triggered rules). */
		HashSet<Object> m_on = new HashSet<Object>();
		/** Things already reported. */
		HashSet<Object> m_reported = new HashSet<Object>();
		/** Locksets (unsafeFunction, unsafeLibrary). */
		RuleLockset m_lockset = new RuleLockset();
	}

	RuleEngine(EventDB db) {
		m_db = db;
	}

	// ---- templates and rules

	TemplateData[] TemplateGetData() {
		// Returns the catalogue's own array: the index is the template number, and [0] is a
		// placeholder.
		return m_catalogue.m_templates;
	}

	int RuleCreate(Rule rule) throws VTException {
		// Template 0 is the unused placeholder, so valid template numbers run from 1 to the
		// catalogue length minus one.
		if (rule == null)
			throw new BadValueException("No rule");
		if (rule.m_templateType < 1 || rule.m_templateType >= m_catalogue.m_templates.length)
			throw new BadValueException("There is no rule template " + rule.m_templateType + ".");
		if (rule.m_args == null)
			rule.m_args = new Value[0];
		// Copy-on-write, so readers take m_rules without the lock and always see a complete array.
		// The new rule's sequence number is the new length: the third rule created gets 3, and
		// rule(3) finds it at index 2. This class never removes rules, so sequence numbers stay
		// valid.
		synchronized (m_rulesLock) {
			Rule[] r = new Rule[m_rules.length + 1];
			System.arraycopy(m_rules, 0, r, 0, m_rules.length);
			r[m_rules.length] = rule;
			rule.m_ruleSeq = r.length;
			m_rules = r;
			return r.length;
		}
	}

	private Rule rule(int seq) {
		Rule[] r = m_rules;
		// A sequence number outside 1..count gives null, which each caller turns into its own
		// error or skips.
		return seq >= 1 && seq <= r.length ? r[seq - 1] : null;
	}

	/**
	 * A violation waiting to be delivered takes its rule's present actions: the violations of one
	 * event are made together, and the alarm of the first may turn the rule off, make it report
	 * only or suppress it at a location.
	 */
	void refreshPending(EventData v) {
		// A violation whose rule cannot be found keeps the action it was made with.
		Rule r = rule(v.m_violatedRule);
		if (r != null)
			v.m_action = r.m_enabled == 0 || suppressed(r, v.m_stack) ? 0 : r.m_actions;
	}

	/** True when rule r is suppressed at the innermost frame of stack. */
	private static boolean suppressed(Rule r, long[] stack) {
		// Only the innermost frame is compared, and an empty stack compares as address 0. The null
		// test sits in the loop condition, so a rule with no suppressions returns false at once.
		for (int i = 0; r.m_suppressedAt != null && i < r.m_suppressedAt.length; i++)
			if (r.m_suppressedAt[i] == (stack.length > 0 ? stack[0] : 0))
				return true;
		return false;
	}

	boolean RuleIsEnabled(int ruleSeq) throws NoSuchObjectException {
		Rule r = rule(ruleSeq);
		if (r == null)
			throw new NoSuchObjectException("There is no rule " + ruleSeq + ".");
		return r.m_enabled != 0;
	}

	/**
	 * Checks argument argIndex (from 0) of a rule against its template and the loaded program
	 * (functions and libraries must be in the image's symbols, when symbols are loaded). null
	 * when valid, else the reason.
	 */
	Object RuleArgValidate(int ruleSeq, int argIndex) {
		Rule r = rule(ruleSeq);
		if (r == null)
			return "There is no rule " + ruleSeq + ".";
		// RuleCreate checked the template number against the catalogue size, so this index is in
		// range.
		TemplateData t = m_catalogue.m_templates[r.m_templateType];
		if (argIndex < 0 || argIndex >= t.m_argv.length)
			return "The template " + t.m_templateName + " has no parameter " + (argIndex + 1) + ".";
		// A template argument that the rule gives no value for is reported as missing rather than
		// failing.
		Value v = argIndex < r.m_args.length ? r.m_args[argIndex] : null;
		if (v == null)
			return "No value was given.";
		int kind = m_catalogue.kind(r.m_templateType);
		// The cases list each argument type together with the aliases RuleCatalogue.sameType
		// accepts (5 for A_INT, -5 for A_FIXED, 22 and 102 for A_LOCK, 101 for A_THREAD). A
		// template the catalogue accepted therefore validates the same way. Types that are not
		// listed are accepted without a check.
		switch (t.m_argv[argIndex].m_type) {
		case RuleCatalogue.A_OPERATOR:
			// Operator codes 1 to 5 are the only ones compare() and opText() know.
			return v.m_long >= 1 && v.m_long <= 5 ? null : "Not a comparison (equal to, less than...).";
		case 4:
		case 5:
			return v.m_long >= 0 ? null : "The number must not be negative.";
		case -5:
		case RuleCatalogue.A_FIXED:
			if (v.m_long < 0)
				return "The number must not be negative.";
			// The percentage limit is checked after number() scales it: a type -5 value of 12050
			// gives 120.5 and is refused, while 9950 gives 99.5 and passes.
			if (kind == RuleCatalogue.K_PERCENT_CPU && number(v) > 100)
				return "A percentage cannot exceed 100.";
			return null;
		case RuleCatalogue.A_THREAD:
		case 101:
			// Type 0 stands for any type, so a wildcard reference is accepted alongside a thread
			// reference.
			return checkRef(v, new int[] { 0, ObjectModel.THREAD });
		case RuleCatalogue.A_LOCK:
		case 22:
		case 102:
			return checkRef(v, new int[] { 0, ObjectModel.MUTEX, ObjectModel.RWLOCK });
		case RuleCatalogue.A_OBJECT:
			return checkRef(v, null);
		case RuleCatalogue.A_FUNCTION:
			return checkFunction(v);
		case RuleCatalogue.A_LIBRARY:
			return checkLibrary(v.m_string);
		case RuleCatalogue.A_EVENT:
			return checkEventPattern(v.m_string);
		case RuleCatalogue.A_STATISTIC:
			// The statistic must be one StatDef knows by name.
			return StatDef.index(v.m_string) >= 0 ? null : "\"" + v.m_string + "\" is not a statistic.";
		default:
			return null;
		}
	}

	/**
	 * A null types array accepts any object type. With expression type 2 and no * or ?, the
	 * expression must parse as a decimal id. Other expression types and wildcard patterns are not
	 * parsed.
	 */
	private static String checkRef(Value v, int[] types) {
		ObjectRef ref = v.m_objectRef;
		if (ref == null)
			return "No object was given.";
		if (types != null) {
			boolean ok = false;
			for (int i = 0; i < types.length; i++)
				ok |= ref.m_objectType == types[i];
			if (!ok)
				return "This parameter does not take a " + ObjectModel.typeName((byte)ref.m_objectType) + ".";
		}
		String exp = ref.m_expression == null ? "" : ref.m_expression.trim();
		if (exp.length() == 0)
			return "No object name or pattern was given.";
		if (ref.m_expressionType == 2 && exp.indexOf('*') < 0 && exp.indexOf('?') < 0) {
			try {
				Long.parseLong(exp);
			} catch (NumberFormatException e) {
				return "\"" + exp + "\" is not an object id.";
			}
		}
		return null;
	}

	/**
	 * With an ObjectRef, the function pattern is the ref's expression and m_string is a library
	 * pattern, where blank means *. Without one, m_string itself is the function pattern.
	 */
	private String checkFunction(Value v) {
		ObjectRef ref = v.m_objectRef;
		String fn = ref != null ? ref.m_expression : v.m_string;
		fn = fn == null ? "" : fn.trim();
		if (fn.length() == 0)
			return "No function was given.";
		if (ref != null) {
			String lib = checkLibrary(v.m_string == null || v.m_string.trim().length() == 0 ? "*" : v.m_string);
			if (lib != null)
				return lib;
		}
		// With no symbols loaded the name cannot be checked, so it is accepted. Otherwise, any
		// symbol whose function name the glob matches makes it valid.
		Symbols syms = m_db.symbols();
		if (syms.isEmpty())
			return null;
		List<Symbols.Sym> all = syms.all();
		for (int i = 0; i < all.size(); i++)
			if (Filters.glob(fn, all.get(i).m_function))
				return null;
		String mod = Symbols.moduleName(m_db.imagePath());
		return "\"" + fn + "\" is not a function of " + (mod.length() > 0 ? mod : "the program") + ".";
	}

	private String checkLibrary(String lib) {
		lib = lib == null ? "" : lib.trim();
		if (lib.length() == 0)
			return "No library was given.";
		// Only the program's own module is known. With no image path (an empty module name), every
		// library pattern is accepted.
		String mod = Symbols.moduleName(m_db.imagePath());
		if (mod.length() == 0 || Filters.glob(lib, mod))
			return null;
		return "\"" + lib + "\" is not a library of " + mod + ".";
	}

	/**
	 * Event classes, meaning the part of an event name before its first dot.
	 */
	private static final String[] EVENT_CLASSES = { "mutex", "cond", "rwlock", "key", "thread", "system", "once", "trace" };

	private static String checkEventPattern(String p) {
		p = p == null ? "" : p.trim();
		if (p.length() == 0)
			return "No event was given.";
		int dot = p.indexOf('.');
		// A pattern with no dot is a class alone. A class containing * or ? is accepted unchecked,
		// so cond* or * passes while mutx.lock fails.
		String cls = dot < 0 ? p : p.substring(0, dot);
		if (cls.indexOf('*') >= 0 || cls.indexOf('?') >= 0)
			return null;
		for (int i = 0; i < EVENT_CLASSES.length; i++)
			if (EVENT_CLASSES[i].equals(cls))
				return null;
		return "\"" + p + "\" names no event.";
	}

	/** Acknowledges the last alarm (a synchronized run waits for it). */
	void EventAck(int arg) throws OutOfScopeException, AckFailException {
		// The alarm is taken and cleared under the lock before the cache check. So even when its
		// event has left the cache, it is no longer waiting, and a second call fails with
		// AckFailException.
		EventData ev;
		synchronized (m_rulesLock) {
			ev = m_unacked;
			m_unacked = null;
		}
		if (ev == null)
			throw new AckFailException("No alarm is waiting to be acknowledged.");
		if (m_db.cachedEvent(ev.m_eventNum) == null)
			throw new OutOfScopeException("The alarm event " + ev.m_eventNum + " is no longer available.");
	}

	/** Forgets the run (rules stay). */
	void reset() {
		// Run state is touched only by the engine thread. The violation history and the pending
		// alarm are cleared under m_rulesLock because other threads read them.
		m_expected = 1;
		m_locks.clear();
		m_states.clear();
		m_data.clear();
		m_cycles.clear();
		m_terminated.clear();
		m_joined.clear();
		m_functions.clear();
		m_libraries.clear();
		m_lastCpuSample = -1;
		synchronized (m_rulesLock) {
			m_violations.clear();
			m_unacked = null;
		}
	}

	/** Event numbers involved in the violation event eventNum; never null. */
	long[] getRelatedEvents(long eventNum) {
		// Looks in the event cache first, then in the run's own violation history.
		EventData ev = m_db.cachedEvent(eventNum);
		if (ev == null) {
			synchronized (m_rulesLock) {
				// The binary search relies on event numbers ascending along the list. Violations
				// are appended in the order they are made and numbered after their trigger, and
				// dropping the oldest tenth keeps the order.
				int lo = 0, hi = m_violations.size() - 1;
				while (lo <= hi) {
					int mid = (lo + hi) >>> 1;
					long n = m_violations.get(mid).m_eventNum;
					if (n == eventNum) {
						ev = m_violations.get(mid);
						break;
					}
					if (n < eventNum)
						lo = mid + 1;
					else
						hi = mid - 1;
				}
			}
		}
		// Returns a copy so callers cannot change the stored array. An unknown number gives an
		// empty array.
		return ev == null ? new long[0] : ev.m_related.clone();
	}

	// ---- checking

	/** The event being checked and what check() found out about it. */
	private static class Ctx {
		/**
		 * The event, the model it was applied to, and the caller's list that violations are
		 * appended to.
		 */
		EventData m_ev;
		ObjectModel m_model;
		List<EventData> m_out;
		/** Enabled rules by kind (null = none). */
		ArrayList<Rule>[] m_byKind;
		/** Rules (any state) by kind. */
		boolean[] m_exists;
	}

	/**
	 * Whether at least one enabled rule of the kind exists for this event. Callers rely on a true
	 * result to use c.m_byKind[kind] without a null test.
	 */
	private boolean any(Ctx c, int kind) {
		return c.m_byKind[kind] != null;
	}

	/**
	 * Checks one event (already applied to the object model); appends the violation events it
	 * causes to out. EventDB numbers them and returns them next.
	 */
	@SuppressWarnings("unchecked")
	void check(EventData ev, List<EventData> out) {
		// A fresh Ctx is built per event, so rule changes the GUI makes between events take effect
		// at the next event.
		Ctx c = new Ctx();
		c.m_ev = ev;
		c.m_model = m_db.model();
		c.m_out = out;
		c.m_byKind = new ArrayList[RuleCatalogue.K_COUNT];
		c.m_exists = new boolean[RuleCatalogue.K_COUNT];
		// m_rules is read once, so a rule created during this call is first seen at the next
		// event. Rules of unchecked templates are left out entirely. Disabled ones still set
		// m_exists, which checkStacks uses to keep tracking stacks.
		Rule[] rules = m_rules;
		for (int i = 0; i < rules.length; i++) {
			Rule r = rules[i];
			int k = m_catalogue.kind(r.m_templateType);
			if (k == RuleCatalogue.K_NONE)
				continue;
			c.m_exists[k] = true;
			if (r.m_enabled == 0)
				continue;
			if (c.m_byKind[k] == null)
				c.m_byKind[k] = new ArrayList<Rule>();
			c.m_byKind[k].add(r);
		}
		// m_expected is the number this event would have if nothing was skipped since the last
		// check. On a gap the lock view is rebuilt from the model, which already includes this
		// event. The pre-event checks are therefore skipped, and update() is not applied a second
		// time.
		boolean gap = ev.m_eventNum != m_expected;
		if (gap)
			m_locks.resync(c.m_model);

		String n = ev.m_eventName;
		long thread = ev.m_thread;
		byte type = ev.m_objectType;
		// Nonzero only for events on a lock type with an object id; RuleLocks.key packs the type
		// and id into one long.
		long lock = RuleLocks.isLock(type) && ev.m_object != 0 ? RuleLocks.key(type, ev.m_object) : 0;
		// A copy, because update() below changes the thread's hold map; the copy keeps the holds
		// as they were before the event.
		LinkedHashMap<Long, RuleLocks.Held> heldBefore = new LinkedHashMap<Long, RuleLocks.Held>(m_locks.held(thread));
		// One-element arrays act as out parameters filled by acquired(): whether the acquisition
		// is for writing and whether it came from a trylock.
		boolean[] write = new boolean[1];
		boolean[] trylock = new boolean[1];
		long acquired = m_locks.acquired(ev, write, trylock);
		// After a resync the model already counts the new lock as held, so it is removed here to
		// leave the holds before the event.
		if (gap && acquired != 0)
			heldBefore.remove(Long.valueOf(acquired));

		// checks on the state before the event
		if (!gap) {
			if (any(c, RuleCatalogue.K_RELOCK))
				checkRelock(c, lock, acquired);
			if (any(c, RuleCatalogue.K_INVALID_UNLOCK))
				checkInvalidUnlock(c, lock);
			// checkCondWait tests for its two kinds' rules itself.
			if (type == ObjectModel.COND && (n.equals("cond.wait.start") || n.equals("cond.wait.timed.start")))
				checkCondWait(c);
		}
		// Runs even after a gap, since it reads only pending requests and times.
		if (any(c, RuleCatalogue.K_WAIT_TIME))
			checkWaitTime(c);
		// Runs before update(), so the ending thread's holds are still recorded.
		if (n.equals("thread.terminate") && any(c, RuleCatalogue.K_MISSING_UNLOCK))
			checkMissingUnlock(c);

		// Advances the lock view, so the checks below see the state after the event. On a gap the
		// resync has already done this.
		if (!gap)
			m_locks.update(ev);

		// checks on the state after the event
		if (acquired != 0)
			checkOrder(c, acquired, heldBefore, trylock[0]);
		// Deadlocks are looked for only when a thread starts to wait, either on a lock request or
		// on a join.
		if (RuleLocks.isRequest(n) || n.equals("thread.join.pending"))
			if (any(c, RuleCatalogue.K_DEADLOCK))
				checkDeadlock(c);
		if (n.equals("thread.setprop"))
			checkDataAccess(c, heldBefore);
		// These run whatever rules are enabled: checkThreads and checkStacks keep run state on
		// every event, and each tests its kinds itself.
		checkThreads(c);
		checkStacks(c, heldBefore);
		if (lock != 0)
			checkLockStatistics(c, lock, acquired);
		if (any(c, RuleCatalogue.K_READY_QUEUE))
			checkReadyQueue(c);
		if (any(c, RuleCatalogue.K_PERCENT_CPU))
			checkPercentCPU(c);
		if (any(c, RuleCatalogue.K_EVENT_SELECT))
			checkEventSelect(c);
		if (any(c, RuleCatalogue.K_STATISTIC_CHECK))
			checkStatistic(c);

		// Violations take the numbers right after this event. With event 10 and two violations (11
		// and 12), the next event is expected to be 13.
		m_expected = ev.m_eventNum + out.size() + 1;
	}

	private RuleState state(Rule r) {
		// Created on first use and kept until reset(), keyed by the rule's sequence number.
		Integer k = Integer.valueOf(r.m_ruleSeq);
		RuleState s = m_states.get(k);
		if (s == null) {
			s = new RuleState();
			m_states.put(k, s);
		}
		return s;
	}

	/** True the first time cond holds after not holding (per rule and key). */
	private boolean edge(Rule r, Object key, boolean cond) {
		// For example, if a limit rule sees true, true, false, true, only the first and last calls
		// return true. The rule reports when the condition starts to hold, and again only after it
		// has stopped holding.
		RuleState s = state(r);
		if (!cond) {
			s.m_on.remove(key);
			return false;
		}
		return s.m_on.add(key);
	}

	/** True the first time a rule reports key. */
	private boolean once(Rule r, Object key) {
		// Unlike edge(), a key once reported is never reported again by that rule until reset().
		return state(r).m_reported.add(key);
	}

	/** Adds a violation of rule r for the trigger of c (none at a location the rule is suppressed at). */
	private EventData violation(Ctx c, Rule r, long thread, byte objType, long obj, String what,
		String why, long[] stack, long[] related) {
		// Suppression is tested on the stack the violation will carry: the given stack, or else
		// the trigger's.
		TemplateData t = m_catalogue.m_templates[r.m_templateType];
		if (suppressed(r, stack != null ? stack : c.m_ev.m_stack))
			return null;
		EventData v = new EventData();
		v.m_eventName = "analysis." + t.m_templateName;
		v.m_violatedRule = r.m_ruleSeq;
		v.m_action = r.m_actions;
		v.m_thread = thread;
		v.m_objectType = objType;
		v.m_object = obj;
		v.m_time = c.m_ev.m_time;
		v.m_cpu = c.m_ev.m_cpu;
		v.m_stack = stack != null ? stack : c.m_ev.m_stack;
		v.m_args = new String[] { what, why };
		// The trigger's number is always included. Zero or negative entries mean none and are
		// dropped, and the TreeSet sorts and removes duplicates. For trigger 50 and related {42,
		// 0, 7}, the result is [7, 42, 50].
		TreeSet<Long> rel = new TreeSet<Long>();
		rel.add(Long.valueOf(c.m_ev.m_eventNum));
		if (related != null)
			for (int i = 0; i < related.length; i++)
				if (related[i] > 0)
					rel.add(Long.valueOf(related[i]));
		v.m_related = new long[rel.size()];
		int i = 0;
		for (Iterator<Long> it = rel.iterator(); it.hasNext(); )
			v.m_related[i++] = it.next().longValue();
		// The same object goes into the caller's list and the history, so an action that
		// refreshPending changes later shows in both.
		c.m_out.add(v);
		synchronized (m_rulesLock) {
			// When full, the oldest 10000 entries are removed, keeping the history bounded and
			// still in order.
			if (m_violations.size() >= MAX_VIOLATIONS)
				m_violations.subList(0, MAX_VIOLATIONS / 10).clear();
			m_violations.add(v);
			// Action bit 1 is the alarm. The newest alarm replaces any older one that has not been
			// acknowledged.
			if ((v.m_action & 1) != 0)
				m_unacked = v;
		}
		return v;
	}

	/** A violation of each enabled rule of a kind. */
	private void report(Ctx c, int kind, long thread, byte objType, long obj, String what, String why, long[] related) {
		// Every enabled rule of the kind gets the same violation. The kinds passed here take no
		// arguments that could filter it.
		ArrayList<Rule> rules = c.m_byKind[kind];
		if (rules == null)
			return;
		for (int i = 0; i < rules.size(); i++)
			violation(c, rules.get(i), thread, objType, obj, what, why, null, related);
	}

	// ---- names for the messages

	private String name(Ctx c, byte type, long id) {
		// With no known name, the object shows as its type name, an underscore and its id.
		String n = c.m_model.bestName(type, id);
		if (n.length() == 0)
			n = ObjectModel.typeName(type) + "_" + id;
		switch (type) {
		case ObjectModel.MUTEX:
			return "mutex " + n;
		case ObjectModel.RWLOCK:
			return "read/write lock " + n;
		case ObjectModel.COND:
			return "condition variable " + n;
		case ObjectModel.THREAD:
			return "thread " + n;
		case ObjectModel.KEY:
			return "key " + n;
		default:
			return n;
		}
	}

	private String lockName(Ctx c, long lock) {
		return name(c, RuleLocks.type(lock), RuleLocks.id(lock));
	}

	private String threadName(Ctx c, long thread) {
		return name(c, ObjectModel.THREAD, thread);
	}

	/**
	 * Removes the type words that name() adds. The two-word prefixes are tested first, because
	 * splitting at the first space would leave "write lock x" or "variable x". For example, "mutex
	 * m1" gives "m1".
	 */
	private static String bare(String s) {
		int i = s.indexOf(' ');
		if (s.startsWith("read/write lock "))
			return s.substring(16);
		if (s.startsWith("condition variable "))
			return s.substring(19);
		return i >= 0 ? s.substring(i + 1) : s;
	}

	/**
	 * Six decimals with trailing zeros stripped, and a bare trailing dot becomes ".0": 1500000 µs
	 * gives "1.5", and 2000000 gives "2.0".
	 */
	private static String seconds(long us) {
		return String.format(Locale.ROOT, "%.6f", us / 1e6).replaceAll("0+$", "").replaceAll("\\.$", ".0");
	}

	// ---- argument values

	private static Value arg(Rule r, int i) {
		// A missing argument gives null, which number() reads as 0 and compare() reads as never
		// true.
		return r.m_args != null && i < r.m_args.length ? r.m_args[i] : null;
	}

	/**
	 * Fixed-point types are scaled: a type -6 value of 250000 gives 2.5, and a type -5 value of
	 * 250 gives 2.5. Any other type is taken as a plain count.
	 */
	private static double number(Value v) {
		if (v == null)
			return 0;
		if (v.m_type == -6)
			return v.m_long / 100000.0;
		if (v.m_type == -5)
			return v.m_long / 100.0;
		return v.m_long;
	}

	/**
	 * Operator codes: 1 equal, 2 less, 3 greater, 4 greater or equal, 5 less or equal. A null or
	 * other code makes the condition never hold.
	 */
	private static boolean compare(double value, Value op, double limit) {
		switch (op == null ? 0 : (int)op.m_long) {
		case 1:
			return value == limit;
		case 2:
			return value < limit;
		case 3:
			return value > limit;
		case 4:
			return value >= limit;
		case 5:
			return value <= limit;
		default:
			return false;
		}
	}

	private static String opText(Value op) {
		switch (op == null ? 0 : (int)op.m_long) {
		case 1:
			return "equal to";
		case 2:
			return "less than";
		case 3:
			return "greater than";
		case 4:
			return "greater than or equal to";
		case 5:
			return "less than or equal to";
		default:
			return "?";
		}
	}

	/**
	 * Whole numbers print with no decimals, so 2.0 gives "2" and 2.5 gives "2.50".
	 */
	private static String numText(double d) {
		return d == Math.rint(d) ? Long.toString((long)d) : String.format(Locale.ROOT, "%.2f", d);
	}

	/** Does the object match the rule's object reference (none = any)? */
	private static boolean matches(Ctx c, Value v, byte type, long id) {
		// Without an ObjectRef, a null value or blank string matches any object, and otherwise the
		// string is globbed against the object's best name. With a ref, a probe event carrying
		// just the object is matched through Filters with an EventRef whose object part is the
		// ref.
		ObjectRef ref = v == null ? null : v.m_objectRef;
		if (ref == null)
			return v == null || v.m_string == null || v.m_string.trim().length() == 0
				|| Filters.glob(v.m_string.trim(), c.m_model.bestName(type, id));
		EventData probe = new EventData();
		probe.m_eventName = "";
		probe.m_objectType = type;
		probe.m_object = id;
		return Filters.matches(new EventRef[] { new EventRef("", null, ref) }, probe, c.m_model);
	}

	/** A lock argument: wildcard type means any mutex or rwlock. */
	private static boolean lockMatches(Ctx c, Value v, long lock) {
		// The lock key is split back into type and id for matching.
		return matches(c, v, RuleLocks.type(lock), RuleLocks.id(lock));
	}

	// ---- programming errors

	private static boolean recursive(Ctx c, long lock) {
		ObjectModel.Obj o = c.m_model.get(RuleLocks.type(lock), RuleLocks.id(lock));
		// A mutex counts as recursive when its type info contains "recursive" in any case.
		return o != null && o.m_typeInfo.toLowerCase().indexOf("recursive") >= 0;
	}

	/** A thread asks for a lock it already holds (a request, or a lock taken without one). */
	private void checkRelock(Ctx c, long lock, long acquired) {
		// Runs before update(), so m_locks still holds the state before this event.
		EventData ev = c.m_ev;
		String n = ev.m_eventName;
		if (lock == 0)
			return;
		boolean request = n.equals("mutex.lock.pending") || n.equals("rwlock.lock.reader.pending")
			|| n.equals("rwlock.lock.writer.pending");
		// Other events count only when they acquired this very lock without a request.
		if (!request && !n.endsWith(".trylock") && acquired != lock)
			return;
		long thread = ev.m_thread;
		// a lock or trylock that ends a request was checked at the request
		RuleLocks.Pending p = m_locks.pending(thread);
		// A lock or trylock that completes this thread's own request for the same lock was already
		// judged at the request.
		if (!request && p != null && p.m_lock == lock)
			return;
		// A relock means holding the lock for writing, or holding it for reading and asking to
		// write (a mutex request always counts as wanting write). A second read request by a
		// reader passes.
		boolean writer = m_locks.owner(lock) == thread;
		boolean reader = m_locks.isReader(lock, thread);
		boolean wantsWrite = RuleLocks.type(lock) == ObjectModel.MUTEX || n.startsWith("rwlock.lock.writer");
		if (!(writer || (wantsWrite && reader)))
			return;
		// A recursive mutex may be locked again by its owner.
		if (RuleLocks.type(lock) == ObjectModel.MUTEX && recursive(c, lock))
			return;
		RuleLocks.Held h = m_locks.held(thread).get(Long.valueOf(lock));
		String l = lockName(c, lock);
		report(c, RuleCatalogue.K_RELOCK, thread, RuleLocks.type(lock), RuleLocks.id(lock), bare(l),
			threadName(c, thread) + " locks " + l + ", which it already holds"
				+ (writer ? "" : " for reading") + (h != null ? " (since event " + h.m_event + ")." : "."),
			new long[] { h != null ? h.m_event : 0 });
	}

	/** A thread unlocks a lock it does not hold. */
	private void checkInvalidUnlock(Ctx c, long lock) {
		EventData ev = c.m_ev;
		String n = ev.m_eventName;
		// rwlock.unlock.start counts as an unlock too. The holds read below are those before the
		// event.
		if (lock == 0 || !(n.equals("mutex.unlock") || n.equals("rwlock.unlock") || n.equals("rwlock.unlock.start")))
			return;
		long thread = ev.m_thread;
		long owner = m_locks.owner(lock);
		if (owner == thread || m_locks.isReader(lock, thread))
			return;
		String l = lockName(c, lock);
		String why;
		long rel = 0;
		// The message picks the most specific cause: another owner (whose lock event becomes
		// related), readers on an rwlock, or no holder at all.
		if (owner != 0) {
			RuleLocks.Held h = m_locks.held(owner).get(Long.valueOf(lock));
			rel = h != null ? h.m_event : 0;
			why = threadName(c, thread) + " unlocks " + l + ", which " + threadName(c, owner) + " holds.";
		} else if (n.startsWith("rwlock") && m_locks.m_readers.get(Long.valueOf(lock)) != null
			&& !m_locks.m_readers.get(Long.valueOf(lock)).isEmpty()) {
			why = threadName(c, thread) + " unlocks " + l + ", which other threads hold for reading.";
		} else {
			why = threadName(c, thread) + " unlocks " + l + ", which is not locked.";
		}
		report(c, RuleCatalogue.K_INVALID_UNLOCK, thread, RuleLocks.type(lock), RuleLocks.id(lock), bare(l), why,
			new long[] { rel });
	}

	/** Condition waits: the mutex must be held (unlockedCVWait), and the same for every wait (CVMultiMutex). */
	private void checkCondWait(Ctx c) {
		EventData ev = c.m_ev;
		// Argument 1 of a wait carries the mutex id, parsed with default 0. An id of 0 is not
		// checked.
		long mid = TraceReader.parseLong(ev.arg(1) == null ? "" : ev.arg(1).trim(), 0);
		if (mid == 0)
			return;
		long thread = ev.m_thread;
		long mutex = RuleLocks.key(ObjectModel.MUTEX, mid);
		String cv = name(c, ObjectModel.COND, ev.m_object);
		String m = lockName(c, mutex);
		if (any(c, RuleCatalogue.K_UNLOCKED_CV_WAIT) && m_locks.owner(mutex) != thread) {
			long owner = m_locks.owner(mutex);
			long rel = 0;
			if (owner != 0) {
				RuleLocks.Held h = m_locks.held(owner).get(Long.valueOf(mutex));
				rel = h != null ? h.m_event : 0;
			}
			report(c, RuleCatalogue.K_UNLOCKED_CV_WAIT, thread, ObjectModel.COND, ev.m_object, bare(cv),
				threadName(c, thread) + " waits on " + cv + " with " + m + ", which "
					+ (owner == 0 ? "is not locked." : threadName(c, owner) + " holds, not the waiting thread."),
				new long[] { rel });
		}
		// Read before update(), so the association comes from an earlier wait, together with the
		// event that made it.
		RuleLocks.Assoc as = m_locks.m_assoc.get(Long.valueOf(ev.m_object));
		if (any(c, RuleCatalogue.K_CV_MULTI_MUTEX) && as != null && as.m_mutex != mid) {
			report(c, RuleCatalogue.K_CV_MULTI_MUTEX, thread, ObjectModel.COND, ev.m_object, bare(cv),
				threadName(c, thread) + " waits on " + cv + " with " + m + "; it was used with "
					+ lockName(c, RuleLocks.key(ObjectModel.MUTEX, as.m_mutex)) + " at event " + as.m_event + ".",
				new long[] { as.m_event });
		}
	}

	/** A thread ends while it holds locks. */
	private void checkMissingUnlock(Ctx c) {
		EventData ev = c.m_ev;
		// A terminate event about a thread object ends that thread. Otherwise the acting thread is
		// the one ending.
		long subject = ev.m_objectType == ObjectModel.THREAD && ev.m_object != 0 ? ev.m_object : ev.m_thread;
		LinkedHashMap<Long, RuleLocks.Held> held = new LinkedHashMap<Long, RuleLocks.Held>(m_locks.held(subject));
		for (Iterator<Map.Entry<Long, RuleLocks.Held>> it = held.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, RuleLocks.Held> e = it.next();
			long lock = e.getKey().longValue();
			String l = lockName(c, lock);
			report(c, RuleCatalogue.K_MISSING_UNLOCK, subject, RuleLocks.type(lock), RuleLocks.id(lock), bare(l),
				threadName(c, subject) + " ends while it holds " + l + " (locked at event " + e.getValue().m_event + ").",
				new long[] { e.getValue().m_event });
		}
	}

	/** Thread creation, ends, joins, detaches, kills; thread leaks at the end; the thread count. */
	private void checkThreads(Ctx c) {
		EventData ev = c.m_ev;
		String n = ev.m_eventName;
		// Same subject rule as in checkMissingUnlock.
		long target = ev.m_objectType == ObjectModel.THREAD && ev.m_object != 0 ? ev.m_object : ev.m_thread;
		Long t = Long.valueOf(target);
		// A new thread with a reused id starts with no terminate, join or stack history.
		if (n.equals("thread.init")) {
			m_terminated.remove(t);
			m_joined.remove(t);
			m_functions.remove(t);
			m_libraries.remove(t);
		} else if (n.equals("thread.terminate")) {
			m_terminated.put(t, Long.valueOf(ev.m_eventNum));
		} else if (n.equals("thread.join") || n.equals("thread.detach")) {
			m_joined.add(t);
		} else if ((n.equals("thread.kill") || n.equals("thread.cancel")) && any(c, RuleCatalogue.K_THREAD_KILL)) {
			String victim = threadName(c, target);
			report(c, RuleCatalogue.K_THREAD_KILL, ev.m_thread, ObjectModel.THREAD, target, bare(victim),
				threadName(c, ev.m_thread) + (n.equals("thread.kill") ? " sends a signal to " : " cancels ") + victim
					+ (ev.arg(1) != null && ev.arg(1).length() > 0 ? " (" + ev.arg(1) + ")." : "."),
				null);
		} else if (n.equals("trace.destroy") && any(c, RuleCatalogue.K_THREAD_LEAK)) {
			for (Iterator<Map.Entry<Long, Long>> it = m_terminated.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Long, Long> e = it.next();
				long id = e.getKey().longValue();
				// Thread id 1 is never reported as a leak, and neither is any thread that was
				// joined or detached.
				if (id == 1 || m_joined.contains(e.getKey()))
					continue;
				ObjectModel.Obj o = c.m_model.get(ObjectModel.THREAD, id);
				String tn = threadName(c, id);
				report(c, RuleCatalogue.K_THREAD_LEAK, id, ObjectModel.THREAD, id, bare(tn),
					tn + " ended at event " + e.getValue() + " but was never joined or detached; its resources were never reclaimed.",
					new long[] { e.getValue().longValue(), o != null ? o.m_creationEvent : 0 });
			}
		}
		if (any(c, RuleCatalogue.K_THREAD_COUNT)
			&& (n.equals("thread.init") || n.equals("thread.terminate") || n.equals("thread.start") || n.equals("trace.init.process"))) {
			// live is the number of ids ObjectModel.ids gives for threads. With max 10, the rule
			// reports when live goes from 10 to 11, and again only after it has fallen back to 10
			// or below.
			int live = c.m_model.ids(ObjectModel.THREAD, 0).length;
			ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_THREAD_COUNT];
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				// The limit is cast to a whole number, so a fixed value of 2.5 acts as 2.
				long max = (long)number(arg(r, 0));
				if (edge(r, "threads", live > max))
					violation(c, r, ev.m_thread, ObjectModel.THREAD, target, bare(threadName(c, target)),
						live + " threads exist, more than " + max + ".", null, null);
			}
		}
	}

	// ---- deadlocks and lock order

	/** The thread that just blocked closes a cycle of threads waiting for each other. */
	private void checkDeadlock(Ctx c) {
		ObjectModel model = c.m_model;
		long start = c.m_ev.m_thread;
		ObjectModel.Obj st = model.get(ObjectModel.THREAD, start);
		// The search starts only from a thread that the model shows blocked after this event.
		if (st == null || !st.isBlocked())
			return;
		// forget cycles that broke up
		for (Iterator<Map.Entry<String, long[]>> it = m_cycles.entrySet().iterator(); it.hasNext(); ) {
			// Each stored cycle holds (thread, wait event) pairs. If any of its threads is gone,
			// unblocked or waiting on a different event, the cycle is dropped, so the same threads
			// can be reported again if they deadlock anew.
			long[] w = it.next().getValue();
			for (int i = 0; i < w.length; i += 2) {
				ObjectModel.Obj t = model.get(ObjectModel.THREAD, w[i]);
				if (t == null || !t.isBlocked() || t.m_waitEvent != w[i + 1]) {
					it.remove();
					break;
				}
			}
		}
		List<Long> cycle = findCycle(model, start);
		if (cycle == null)
			return;
		TreeSet<Long> sorted = new TreeSet<Long>(cycle);
		// The key is the sorted thread set, so the same cycle found from any of its threads is
		// reported only once while it lasts.
		String key = sorted.toString();
		if (m_cycles.containsKey(key))
			return;
		long[] w = new long[cycle.size() * 2];
		ArrayList<Long> related = new ArrayList<Long>();
		StringBuffer why = new StringBuffer("Deadlock: ");
		for (int i = 0; i < cycle.size(); i++) {
			long id = cycle.get(i).longValue();
			ObjectModel.Obj t = model.get(ObjectModel.THREAD, id);
			// next is the thread this one waits for around the cycle, wrapping back to the start.
			// The events at which next took the awaited object, as owner or reader, become related
			// events.
			long next = cycle.get((i + 1) % cycle.size()).longValue();
			w[2 * i] = id;
			w[2 * i + 1] = t.m_waitEvent;
			related.add(Long.valueOf(t.m_waitEvent));
			ObjectModel.Obj on = model.get(t.m_waitType, t.m_waitId);
			if (on != null && on.m_owner != null && on.m_owner.m_thread == next)
				related.add(Long.valueOf(on.m_owner.m_event));
			if (on != null)
				for (int j = 0; j < on.m_readers.size(); j++)
					if (on.m_readers.get(j).m_thread == next)
						related.add(Long.valueOf(on.m_readers.get(j).m_event));
			if (i > 0)
				why.append(", ");
			why.append(threadName(c, id)).append(" waits for ").append(name(c, t.m_waitType, t.m_waitId))
				.append(t.m_waitType == ObjectModel.THREAD ? "" : " held by " + threadName(c, next));
		}
		why.append('.');
		m_cycles.put(key, w);
		long[] rel = new long[related.size()];
		for (int i = 0; i < rel.length; i++)
			rel[i] = related.get(i).longValue();
		// Reported on the starting thread and the object it waits for.
		report(c, RuleCatalogue.K_DEADLOCK, start, st.m_waitType, st.m_waitId, bare(name(c, st.m_waitType, st.m_waitId)),
			why.toString(), rel);
	}

	/** The threads of a waits-for cycle through start, in order from start; null when none. */
	private static List<Long> findCycle(ObjectModel model, long start) {
		// Depth-first search over ObjectModel.waitsFor. path is the current route, and dead holds
		// threads already shown not to lead back to start, so each thread is expanded at most once
		// per search.
		ArrayList<Long> path = new ArrayList<Long>();
		HashSet<Long> dead = new HashSet<Long>();
		return findCycle(model, start, start, path, dead) ? path : null;
	}

	private static boolean findCycle(ObjectModel model, long start, long cur, ArrayList<Long> path, HashSet<Long> dead) {
		path.add(Long.valueOf(cur));
		long[] next = model.waitsFor(cur);
		for (int i = 0; i < next.length; i++) {
			if (next[i] == start)
				return true;
			Long k = Long.valueOf(next[i]);
			if (path.contains(k) || dead.contains(k))
				continue;
			if (findCycle(model, start, next[i], path, dead))
				return true;
		}
		// Backtrack: no route through cur reached start, so it leaves the path and is marked dead.
		path.remove(path.size() - 1);
		dead.add(Long.valueOf(cur));
		return false;
	}

	/** A lock taken while others are held: lock order graph cycles, and the lockOrder rules. */
	private void checkOrder(Ctx c, long acquired, LinkedHashMap<Long, RuleLocks.Held> heldBefore, boolean trylock) {
		// heldBefore is the thread's holds before the event, so the acquired lock appears in it
		// only after a relock.
		EventData ev = c.m_ev;
		long thread = ev.m_thread;
		for (Iterator<Map.Entry<Long, RuleLocks.Held>> it = heldBefore.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, RuleLocks.Held> e = it.next();
			long h = e.getKey().longValue();
			// Taking a lock that is already held is a relock, not a lock order.
			if (h == acquired)
				continue;
			// lockOrder: the first lock taken while the second one is held
			ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_LOCK_ORDER];
			for (int i = 0; rules != null && i < rules.size(); i++) {
				Rule r = rules.get(i);
				// A rule (A, B) wants A taken before B, so it reports taking A while holding B.
				// The third test skips a held lock that also matches A, so a pattern that matches
				// both locks does not report.
				if (lockMatches(c, arg(r, 0), acquired) && lockMatches(c, arg(r, 1), h) && !lockMatches(c, arg(r, 0), h))
					violation(c, r, thread, RuleLocks.type(acquired), RuleLocks.id(acquired), bare(lockName(c, acquired)),
						threadName(c, thread) + " locks " + lockName(c, acquired) + " while it holds " + lockName(c, h)
							+ " (locked at event " + e.getValue().m_event + "); the rule wants " + bare(lockName(c, acquired))
							+ " first.", null, new long[] { e.getValue().m_event });
			}
			// inconsistentOrder: a new edge h -> acquired that closes a cycle (a trylock cannot deadlock)
			if (trylock || m_locks.hasEdge(h, acquired))
				continue;
			// The path back from acquired to h is found before the new edge h -> acquired is
			// added, and such a path means the new edge closes a cycle. Trylocks and known edges
			// were skipped above, so each ordered pair is judged once. Edges are recorded even
			// with no inconsistentOrder rule enabled, so a rule enabled later sees the earlier
			// orders.
			List<RuleLocks.Edge> back = m_locks.path(acquired, h);
			m_locks.addEdge(new RuleLocks.Edge(h, acquired, thread, e.getValue().m_event, ev.m_eventNum));
			if (back == null || !any(c, RuleCatalogue.K_INCONSISTENT_ORDER))
				continue;
			StringBuffer why = new StringBuffer();
			why.append(threadName(c, thread)).append(" locks ").append(lockName(c, acquired)).append(" while it holds ")
				.append(lockName(c, h)).append(", but ");
			// rel[0] is the event at which h was locked, followed by each back-path edge's from
			// and to events.
			long[] rel = new long[back.size() * 2 + 1];
			rel[0] = e.getValue().m_event;
			for (int i = 0; i < back.size(); i++) {
				RuleLocks.Edge b = back.get(i);
				if (i > 0)
					why.append(", and ");
				why.append(threadName(c, b.m_thread)).append(" locked ").append(bare(lockName(c, b.m_to)))
					.append(" while holding ").append(bare(lockName(c, b.m_from)))
					.append(" (events ").append(b.m_fromEvent).append(", ").append(b.m_toEvent).append(")");
				rel[2 * i + 1] = b.m_fromEvent;
				rel[2 * i + 2] = b.m_toEvent;
			}
			why.append(": the locks are taken in inconsistent orders and can deadlock.");
			report(c, RuleCatalogue.K_INCONSISTENT_ORDER, thread, RuleLocks.type(acquired), RuleLocks.id(acquired),
				bare(lockName(c, acquired)), why.toString(), rel);
		}
	}

	// ---- data protection

	/** thread.setprop read/write <address>: a data access. */
	private void checkDataAccess(Ctx c, LinkedHashMap<Long, RuleLocks.Held> held) {
		EventData ev = c.m_ev;
		// Only thread.setprop events whose argument 1 is read or write (in any case) are accesses;
		// argument 2 is the hex address.
		String how = ev.arg(1) == null ? "" : ev.arg(1).trim().toLowerCase();
		boolean write = how.equals("write");
		if (!write && !how.equals("read"))
			return;
		long addr = TraceReader.parseHex(ev.arg(2));
		// An address of 0 is ignored.
		if (addr == 0)
			return;
		Long key = Long.valueOf(addr);
		// Taken before access() records this use, so it lists the earlier uses by other threads.
		long[] others = m_data.otherUses(key, ev.m_thread);
		// access() folds the locks held before the event into the address's lockset. Its result,
		// when true, leads to the report below that the threads share no lock.
		boolean race = m_data.access(key, ev.m_thread, held, write, ev.m_eventNum);
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_UNGUARDED_DATA];
		if (!race || rules == null)
			return;
		String what = "data at 0x" + Long.toHexString(addr);
		String var = variableAt(c, addr);
		if (var != null)
			what += " (" + var + ")";
		Set<Long> users = m_data.users(key);
		StringBuffer ts = new StringBuffer();
		// The thread names are sorted so the list reads the same each time.
		for (Iterator<Long> it = new TreeSet<Long>(users).iterator(); it.hasNext(); ) {
			if (ts.length() > 0)
				ts.append(", ");
			ts.append(bare(threadName(c, it.next().longValue())));
		}
		for (int i = 0; i < rules.size(); i++) {
			Rule r = rules.get(i);
			// Each address is reported once per rule until reset().
			if (once(r, key))
				violation(c, r, ev.m_thread, (byte)0, 0, what,
					threadName(c, ev.m_thread) + (write ? " writes " : " reads ") + what
						+ "; the threads " + ts + " use it with no lock in common.", null, others);
		}
	}

	/** The variable of a synchronization object at an address, if any (for messages). */
	private static String variableAt(Ctx c, long addr) {
		// The name comes from the first synchronization object whose variable lies at the address
		// and has a name.
		byte[] types = { ObjectModel.MUTEX, ObjectModel.COND, ObjectModel.RWLOCK, ObjectModel.KEY };
		for (int k = 0; k < types.length; k++) {
			List<ObjectModel.Obj> l = c.m_model.objects(types[k]);
			for (int i = 0; i < l.size(); i++)
				if (l.get(i).m_variableAddress == addr && l.get(i).m_variableName.length() > 0)
					return l.get(i).m_variableName;
		}
		return null;
	}

	// ---- call stacks: function and library enter/exit, unsafe functions and libraries

	private static boolean any(Ctx c, int[] kinds) {
		// Whether any of the kinds has an enabled rule.
		for (int i = 0; i < kinds.length; i++)
			if (c.m_byKind[kinds[i]] != null)
				return true;
		return false;
	}

	/**
	 * Every kind that needs the per-thread function and library maps.
	 */
	private static final int[] STACK_KINDS = { RuleCatalogue.K_FUNCTION_ENTER, RuleCatalogue.K_FUNCTION_EXIT,
		RuleCatalogue.K_LIBRARY_ENTER, RuleCatalogue.K_LIBRARY_EXIT, RuleCatalogue.K_UNSAFE_FUNCTION,
		RuleCatalogue.K_UNSAFE_LIBRARY };

	/**
	 * Follows the functions and libraries on each thread's stack: entered when they appear on
	 * it, left when they disappear (or the thread ends). Only what the events' stacks show.
	 */
	private void checkStacks(Ctx c, LinkedHashMap<Long, RuleLocks.Held> held) {
		// Uses the holds before the event as the locks held while the stack's functions ran.
		boolean exists = false;
		for (int i = 0; i < STACK_KINDS.length; i++)
			exists |= c.m_exists[STACK_KINDS[i]];
		// With no rule of these kinds at all, even a disabled one, tracking is dropped and starts
		// again from empty once one exists. Disabled rules keep it going, so enabling one later
		// does not report every function as newly entered.
		if (!exists) {
			m_functions.clear();
			m_libraries.clear();
			return;
		}
		EventData ev = c.m_ev;
		String n = ev.m_eventName;
		boolean ends = n.equals("thread.terminate");
		long thread = ends && ev.m_objectType == ObjectModel.THREAD && ev.m_object != 0 ? ev.m_object : ev.m_thread;
		// Trace events and non-positive thread ids are not about a thread's stack.
		if (thread <= 0 || n.startsWith("trace."))
			return;
		LinkedHashMap<String, Long> fns = new LinkedHashMap<String, Long>();
		LinkedHashMap<String, Long> libs = new LinkedHashMap<String, Long>();
		if (!ends) {
			// An event without a stack leaves the thread's last known stack unchanged.
			if (ev.m_stack.length == 0)
				return;
			Symbols syms = m_db.symbols();
			String mod = Symbols.moduleName(m_db.imagePath());
			// Frames are keyed by name, so recursion and repeats collapse into one entry.
			// Unresolved frames are skipped. The library is the program's module, recorded when
			// any frame resolves.
			for (int i = 0; i < ev.m_stack.length; i++) {
				Symbols.Sym s = syms.lookup(ev.m_stack[i]);
				if (s == null)
					continue;
				fns.put(s.m_function, Long.valueOf(ev.m_eventNum));
				if (mod.length() > 0)
					libs.put(mod, Long.valueOf(ev.m_eventNum));
			}
		}
		Long t = Long.valueOf(thread);
		LinkedHashMap<String, Long> prevFns = m_functions.get(t);
		LinkedHashMap<String, Long> prevLibs = m_libraries.get(t);
		if (prevFns == null)
			prevFns = new LinkedHashMap<String, Long>();
		if (prevLibs == null)
			prevLibs = new LinkedHashMap<String, Long>();
		// Entering and leaving are judged against the previous stack. On a thread end, cur is
		// empty, so every function and the library count as left.
		if (any(c, STACK_KINDS)) {
			enterExit(c, thread, prevFns, fns, RuleCatalogue.K_FUNCTION_ENTER, RuleCatalogue.K_FUNCTION_EXIT, true);
			enterExit(c, thread, prevLibs, libs, RuleCatalogue.K_LIBRARY_ENTER, RuleCatalogue.K_LIBRARY_EXIT, false);
			unsafe(c, thread, fns, held, RuleCatalogue.K_UNSAFE_FUNCTION, true);
			unsafe(c, thread, libs, held, RuleCatalogue.K_UNSAFE_LIBRARY, false);
		}
		// An ended thread's maps are removed, and any other thread's maps are replaced by this
		// event's.
		if (ends) {
			m_functions.remove(t);
			m_libraries.remove(t);
		} else {
			m_functions.put(t, fns);
			m_libraries.put(t, libs);
		}
	}

	/** A function (or library) argument: the name pattern and, for functions, the library pattern. */
	private boolean nameMatches(Value v, String name, boolean function) {
		if (v == null)
			return false;
		String p;
		if (function) {
			// For a function with an ObjectRef, a non-blank m_string is a library pattern that
			// must match the image's module, or the name does not match.
			p = v.m_objectRef != null ? v.m_objectRef.m_expression : v.m_string;
			if (v.m_objectRef != null && v.m_string != null && v.m_string.trim().length() > 0
				&& !Filters.glob(v.m_string.trim(), Symbols.moduleName(m_db.imagePath())))
				return false;
		} else {
			p = v.m_string;
		}
		// A blank or missing pattern matches nothing.
		return p != null && p.trim().length() > 0 && Filters.glob(p.trim(), name);
	}

	private void enterExit(Ctx c, long thread, LinkedHashMap<String, Long> prev, LinkedHashMap<String, Long> cur,
		int enterKind, int exitKind, boolean function) {
		String what = function ? "function " : "library ";
		ArrayList<Rule> enter = c.m_byKind[enterKind];
		ArrayList<Rule> exit = c.m_byKind[exitKind];
		// Entered means present in cur but not in prev. Left means present in prev but not in cur,
		// and carries the event it was last seen at as related.
		for (Iterator<String> it = cur.keySet().iterator(); enter != null && it.hasNext(); ) {
			String f = it.next();
			if (prev.containsKey(f))
				continue;
			for (int i = 0; i < enter.size(); i++)
				if (nameMatches(arg(enter.get(i), 0), f, function))
					violation(c, enter.get(i), thread, (byte)0, 0, f + (function ? "()" : ""),
						threadName(c, thread) + " enters " + what + f + ".", null, null);
		}
		for (Iterator<Map.Entry<String, Long>> it = prev.entrySet().iterator(); exit != null && it.hasNext(); ) {
			Map.Entry<String, Long> e = it.next();
			if (cur.containsKey(e.getKey()))
				continue;
			for (int i = 0; i < exit.size(); i++)
				if (nameMatches(arg(exit.get(i), 0), e.getKey(), function))
					violation(c, exit.get(i), thread, (byte)0, 0, e.getKey() + (function ? "()" : ""),
						threadName(c, thread) + " leaves " + what + e.getKey() + " (last seen in it at event "
							+ e.getValue() + ").", null, new long[] { e.getValue().longValue() });
		}
	}

	/** Functions or libraries run by two threads without a common lock. */
	private void unsafe(Ctx c, long thread, LinkedHashMap<String, Long> cur, LinkedHashMap<Long, RuleLocks.Held> held,
		int kind, boolean function) {
		// Each rule keeps its own lockset per matching name. A run counts as a write access with
		// the holds before the event, and each name is reported once per rule.
		ArrayList<Rule> rules = c.m_byKind[kind];
		if (rules == null)
			return;
		for (int i = 0; i < rules.size(); i++) {
			Rule r = rules.get(i);
			RuleLockset ls = state(r).m_lockset;
			for (Iterator<String> it = cur.keySet().iterator(); it.hasNext(); ) {
				String f = it.next();
				if (!nameMatches(arg(r, 0), f, function))
					continue;
				// Read before access() records this run, so it gives the earlier runs by other
				// threads.
				long[] others = ls.otherUses(f, thread);
				if (ls.access(f, thread, held, true, c.m_ev.m_eventNum) && once(r, f)) {
					String what = function ? f + "()" : f;
					violation(c, r, thread, (byte)0, 0, what, threadName(c, thread) + " runs "
						+ (function ? "function " : "library ") + f + ", which other threads also run, with no lock in common"
						+ " (it is not thread safe).", null, others);
				}
			}
		}
	}

	// ---- performance

	/** Threads that have waited for a lock longer than a waitTime rule allows. */
	private void checkWaitTime(Ctx c) {
		// Looks at every pending request, not only the event thread's, so a long wait is noticed
		// at any later event. A limit of 0.5 s becomes 500000 µs, so a request pending since time
		// 1000000 is reported at the first event after 1500000.
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_WAIT_TIME];
		EventData ev = c.m_ev;
		for (Iterator<Map.Entry<Long, RuleLocks.Pending>> it = m_locks.m_pending.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, RuleLocks.Pending> e = it.next();
			RuleLocks.Pending p = e.getValue();
			long waited = ev.m_time - p.m_time;
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				long limit = Math.round(number(arg(r, 1)) * 1e6);
				if (waited <= limit || !lockMatches(c, arg(r, 0), p.m_lock))
					continue;
				// Each request event is reported once per rule. The violation carries the
				// request's stack when it has one.
				if (!once(r, "wait " + p.m_event))
					continue;
				long thread = e.getKey().longValue();
				String l = lockName(c, p.m_lock);
				violation(c, r, thread, RuleLocks.type(p.m_lock), RuleLocks.id(p.m_lock), bare(l),
					threadName(c, thread) + " has waited " + seconds(waited) + " s for " + l + " (since event "
						+ p.m_event + "), longer than " + seconds(limit) + " s.",
					p.m_stack != null && p.m_stack.length > 0 ? p.m_stack : null, new long[] { p.m_event });
			}
		}
	}

	/** Queue length, failures and lock counts of the lock the event is about. */
	private void checkLockStatistics(Ctx c, long lock, long acquired) {
		EventData ev = c.m_ev;
		String l = null;
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_MUTEX_QUEUE];
		if (rules != null) {
			// The waiters are the model's after this event. The edge key is the lock, so a rule
			// with operator 3 and limit 2 fires on the third waiter, and again only after the
			// queue has fallen to 2 or fewer.
			ObjectModel.Obj o = c.m_model.get(RuleLocks.type(lock), RuleLocks.id(lock));
			int waiting = o == null ? 0 : o.m_waiters.size();
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				if (!lockMatches(c, arg(r, 0), lock))
					continue;
				double limit = number(arg(r, 2));
				if (edge(r, Long.valueOf(lock), compare(waiting, arg(r, 1), limit))) {
					long[] rel = new long[o == null ? 0 : o.m_waiters.size()];
					for (int j = 0; j < rel.length; j++)
						rel[j] = o.m_waiters.get(j).m_event;
					l = lockName(c, lock);
					violation(c, r, ev.m_thread, RuleLocks.type(lock), RuleLocks.id(lock), bare(l),
						waiting + " threads wait for " + l + ", " + opText(arg(r, 1)) + " " + numText(limit) + ".", null, rel);
				}
			}
		}
		rules = c.m_byKind[RuleCatalogue.K_LOCK_FAILURES];
		if (rules != null) {
			// Failure and acquisition counts come from the lock view, already updated for this
			// event. Each lock is reported once per rule once its count passes the maximum.
			long failures = m_locks.failures(lock);
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				long max = (long)number(arg(r, 1));
				if (failures > max && lockMatches(c, arg(r, 0), lock) && once(r, Long.valueOf(lock))) {
					l = lockName(c, lock);
					violation(c, r, ev.m_thread, RuleLocks.type(lock), RuleLocks.id(lock), bare(l),
						failures + " attempts to lock " + l + " found it held, more than " + max + ".", null, null);
				}
			}
		}
		rules = c.m_byKind[RuleCatalogue.K_LOCK_COUNT];
		// Lock counts are compared only when this event took the lock.
		if (rules != null && acquired == lock) {
			long count = m_locks.acquisitions(lock);
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				long max = (long)number(arg(r, 1));
				if (count > max && lockMatches(c, arg(r, 0), lock) && once(r, Long.valueOf(lock))) {
					l = lockName(c, lock);
					violation(c, r, ev.m_thread, RuleLocks.type(lock), RuleLocks.id(lock), bare(l),
						l + " has been locked " + count + " times, more than " + max + ".", null, null);
				}
			}
		}
	}

	/** The number of threads ready to run. */
	private void checkReadyQueue(Ctx c) {
		List<ObjectModel.Obj> threads = c.m_model.objects(ObjectModel.THREAD);
		// Counts threads the model shows READY and not deleted, after this event.
		int ready = 0;
		for (int i = 0; i < threads.size(); i++)
			if (threads.get(i).m_state == ObjectModel.READY && !threads.get(i).m_deleted)
				ready++;
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_READY_QUEUE];
		for (int i = 0; i < rules.size(); i++) {
			Rule r = rules.get(i);
			double limit = number(arg(r, 1));
			// The edge key is fixed, so each rule reports when the count comes to satisfy its
			// comparison and again only after it has stopped doing so.
			if (edge(r, "ready", compare(ready, arg(r, 0), limit)))
				violation(c, r, c.m_ev.m_thread, (byte)0, 0, "ready queue",
					ready + " threads are ready to run, " + opText(arg(r, 0)) + " " + numText(limit) + ".", null, null);
		}
	}

	/** Each thread's share of CPU time over its life, sampled every 0.1 s and when it ends. */
	private void checkPercentCPU(Ctx c) {
		EventData ev = c.m_ev;
		String n = ev.m_eventName;
		boolean ends = n.equals("thread.terminate");
		// Samples at the first event of a run, once 0.1 s has passed since the last sample, and at
		// trace.destroy. An ending thread is judged even between samples.
		boolean sample = m_lastCpuSample < 0 || ev.m_time - m_lastCpuSample >= CPU_SAMPLE || n.equals("trace.destroy");
		if (!sample && !ends)
			return;
		long subject = ev.m_objectType == ObjectModel.THREAD && ev.m_object != 0 ? ev.m_object : ev.m_thread;
		if (sample)
			m_lastCpuSample = ev.m_time;
		HashMap<Long, Double> run = new HashMap<Long, Double>();
		// Runtime entries are summed per thread, since a thread may have several.
		VPRuntime[] rt = c.m_model.runtime().m_data;
		for (int i = 0; i < rt.length; i++) {
			Double d = run.get(Long.valueOf(rt[i].m_threadSeq));
			run.put(Long.valueOf(rt[i].m_threadSeq), Double.valueOf((d == null ? 0 : d.doubleValue()) + rt[i].m_value));
		}
		List<ObjectModel.Obj> threads = c.m_model.objects(ObjectModel.THREAD);
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_PERCENT_CPU];
		for (int k = 0; k < threads.size(); k++) {
			ObjectModel.Obj t = threads.get(k);
			boolean ending = ends && t.m_id == subject;
			if (t.m_deleted && !ending)
				continue;
			if (!ending && !sample)
				continue;
			// For example, a thread created at 0 and judged at 400000 with runtime summing to
			// 100000 gets 25%. Threads younger than the interval are skipped unless they are
			// ending, since a tiny age would make the share swing widely.
			long age = ev.m_time - t.m_creationTime;
			if (age <= 0 || (age < CPU_SAMPLE && !ending))
				continue;
			Double d = run.get(Long.valueOf(t.m_id));
			// Capped at 100 so the figure stays a percentage.
			double pct = Math.min(100.0, (d == null ? 0 : d.doubleValue()) * 100.0 / age);
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				if (!matches(c, arg(r, 0), ObjectModel.THREAD, t.m_id))
					continue;
				double limit = number(arg(r, 2));
				// The edge key is the thread id, so each thread is reported when its share starts
				// to satisfy the rule.
				if (edge(r, Long.valueOf(t.m_id), compare(pct, arg(r, 1), limit)))
					violation(c, r, t.m_id, ObjectModel.THREAD, t.m_id, bare(threadName(c, t.m_id)),
						threadName(c, t.m_id) + " ran " + String.format(Locale.ROOT, "%.1f", pct) + "% of its " + seconds(age)
							+ " s lifetime, " + opText(arg(r, 1)) + " " + numText(limit) + "%.", null, null);
			}
		}
	}

	/**
	 * A statistic against a limit, for the event's object, its thread and the program (those the
	 * statistic applies to), each reported when the comparison becomes true.
	 */
	private void checkStatistic(Ctx c) {
		EventData ev = c.m_ev;
		// Subjects are the event's object, its thread and the program (id 0). A subject with id 0
		// is skipped unless it is the program, and the thread is skipped when it is also the
		// event's object, so it is not judged twice.
		byte[] types = { ev.m_objectType, ObjectModel.THREAD, ObjectModel.SYSTEM };
		long[] ids = { ev.m_object, ev.m_thread, 0 };
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_STATISTIC_CHECK];
		for (int k = 0; k < types.length; k++) {
			if ((types[k] != ObjectModel.SYSTEM && ids[k] == 0) || k == 1 && types[0] == types[1] && ids[0] == ids[1])
				continue;
			for (int i = 0; i < rules.size(); i++) {
				Rule r = rules.get(i);
				String stat = arg(r, 0) == null ? null : arg(r, 0).m_string;
				double value = m_db.m_stats.currentValue(stat, types[k], ids[k]);
				// NaN means the statistic has no value for this subject, so it is skipped.
				if (Double.isNaN(value))
					continue;
				double limit = number(arg(r, 2));
				boolean sys = types[k] == ObjectModel.SYSTEM;
				String of = sys ? "the program" : name(c, types[k], ids[k]);
				// The edge key is "type:id", so each subject crosses the limit on its own.
				if (edge(r, types[k] + ":" + ids[k], compare(value, arg(r, 1), limit)))
					violation(c, r, ev.m_thread, sys ? 0 : types[k], ids[k], sys ? stat : bare(of),
						stat + " of " + of + " is " + numText(value) + ", " + opText(arg(r, 1)) + " "
							+ numText(limit) + ".", null, null);
			}
		}
	}

	// ---- events

	/** Events that match an eventSelect rule. */
	private void checkEventSelect(Ctx c) {
		EventData ev = c.m_ev;
		ArrayList<Rule> rules = c.m_byKind[RuleCatalogue.K_EVENT_SELECT];
		for (int i = 0; i < rules.size(); i++) {
			Rule r = rules.get(i);
			Value p = arg(r, 0);
			Value t = arg(r, 1);
			Value o = arg(r, 2);
			// A missing pattern matches every event, and missing thread or object arguments leave
			// that part of the reference null.
			String pattern = p == null || p.m_string == null ? "*" : p.m_string;
			EventRef ref = new EventRef(pattern, t == null ? null : t.m_objectRef, o == null ? null : o.m_objectRef);
			if (!Filters.matches(new EventRef[] { ref }, ev, c.m_model))
				continue;
			// The violation is named after the object when there is one, or for a system event;
			// otherwise it is named after the event.
			String what = ev.m_object != 0 || ev.m_objectType == ObjectModel.SYSTEM
				? bare(name(c, ev.m_objectType, ev.m_object)) : ev.m_eventName;
			violation(c, r, ev.m_thread, ev.m_objectType, ev.m_object, what,
				"Event " + ev.m_eventName + " by " + threadName(c, ev.m_thread)
					+ (ev.m_object != 0 ? " on " + name(c, ev.m_objectType, ev.m_object) : "") + ".", null, null);
		}
	}
}
