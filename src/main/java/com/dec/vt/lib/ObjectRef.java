package com.dec.vt.lib;

/**
 * A pattern for objects: type (0 = any), expression (wildcards, "*" = all) and what the
 * expression matches (1 setname name, 2 id, 3 start routine, 4 variable name, 7 best name).
 */
public class ObjectRef {
	public int m_objectType;
	public String m_expression;
	/**
	 * One of the codes listed above; it says how m_expression is read.
	 */
	public int m_expressionType;

	public ObjectRef() {
	}
}
