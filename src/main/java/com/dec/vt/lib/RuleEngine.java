package com.dec.vt.lib;

import java.util.List;

/**
 * Rule templates, rules and the rule checker.
 * Minimal version: every call answers a default; to be replaced by its owner.
 */
class RuleEngine {
	private EventDB m_db;
	private java.util.Vector<Rule> m_rules = new java.util.Vector<Rule>();

	RuleEngine(EventDB db) {
		m_db = db;
	}

	TemplateData[] TemplateGetData() {
		return new TemplateData[0];
	}

	int RuleCreate(Rule rule) throws VTException {
		m_rules.addElement(rule);
		return m_rules.size();
	}

	boolean RuleIsEnabled(int ruleSeq) throws NoSuchObjectException {
		if (ruleSeq < 1 || ruleSeq > m_rules.size())
			throw new NoSuchObjectException();
		return m_rules.elementAt(ruleSeq - 1).m_enabled != 0;
	}

	Object RuleArgValidate(int ruleSeq, int argIndex) {
		return null;
	}

	void EventAck(int arg) throws OutOfScopeException, AckFailException {
	}

	/**
	 * Checks one event (already applied to the object model); appends the violation events it
	 * causes to out. EventDB numbers them and returns them next.
	 */
	void check(EventData ev, List<EventData> out) {
	}

	/** Forgets the run (rules stay). */
	void reset() {
	}

	/** Event numbers involved in the violation event eventNum; never null. */
	long[] getRelatedEvents(long eventNum) {
		EventData ev = m_db.cachedEvent(eventNum);
		return ev == null ? new long[0] : ev.m_related;
	}
}
