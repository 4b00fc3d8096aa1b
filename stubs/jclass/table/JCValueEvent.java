/*
 * Stand-in replacement for the outside library's class jclass.table.JCValueEvent (JClass
 * LiveTable), written from the program's callers (ThreadState, ObjectBrowserPanel).
 */
package jclass.table;

import java.util.EventObject;

/**
 * A request for the values of a row; the source is the table.
 */
public class JCValueEvent extends EventObject
{
	private final int m_row;

	JCValueEvent(Object source, int row) {
		super(source);
		m_row = row;
	}

	public int getRow() {
		return m_row;
	}
}
