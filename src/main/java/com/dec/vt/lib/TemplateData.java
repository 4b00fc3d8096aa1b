package com.dec.vt.lib;

/**
 * A rule template of the catalogue: number, "category.name", flags (1 error, 2 warning,
 * categories 8/16/32/128/64), arguments and help id.
 */
public class TemplateData {
	public int m_templateNum;
	public String m_templateName;
	public String m_className;
	public int m_templateFlags;
	public int m_argc;
	/** Never null. */
	public TemplateArg[] m_argv;
	public long m_helpViolation;

	public TemplateData(int templateNum, String templateName, String className, int flags,
		TemplateArg[] argv, long helpViolation) {
		m_templateNum = templateNum;
		m_templateName = templateName;
		m_className = className;
		m_templateFlags = flags;
		// A null argv becomes an empty array, so m_argv is never null and m_argc always equals its
		// length.
		m_argv = argv == null ? new TemplateArg[0] : argv;
		m_argc = m_argv.length;
		m_helpViolation = helpViolation;
	}
}
