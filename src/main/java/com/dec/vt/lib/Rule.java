package com.dec.vt.lib;

/**
 * A rule: an instance of a template with arguments and actions (0 report, 1 alarm,
 * 2 start log, 4 stop log).
 */
public class Rule {
	/** Sequence number, assigned by RuleCreate. */
	public int m_ruleSeq;
	/** Template number (index into TemplateGetData()). */
	public int m_templateType;
	/**
	 * Bits of the actions listed above; 0 means report only.
	 */
	public int m_actions;
	/** 1 enabled, 0 disabled. */
	public int m_enabled;
	/** Arguments; never null. */
	public Value[] m_args;
	/**
	 * Code addresses (a violation's innermost frame) where the rule reports nothing for the rest of
	 * the run (the Alarm dialog's "don't show it if the location is the same"); null for none.
	 */
	public long[] m_suppressedAt;

	public Rule(int templateNum, int enabled) {
		this(templateNum, enabled, new Value[0]);
	}

	public Rule(int templateNum, int enabled, int arg) {
		this(templateNum, enabled, new Value[] { new Value((long)arg) });
	}

	public Rule(int templateNum, int enabled, Value[] args) {
		m_templateType = templateNum;
		m_enabled = enabled;
		// Every new rule starts with action 1 (alarm); the int constructor wraps its argument as
		// one long Value.
		m_actions = 1;
		// A null array becomes empty, so m_args is never null after construction.
		m_args = args == null ? new Value[0] : args;
	}
}
