/*
 * Stand-in replacement for the outside library's interface jclass.table.JCCellValueListener
 * (JClass LiveTable), written from the program's callers (ThreadState, ObjectBrowserPanel).
 */
package jclass.table;

import java.util.EventListener;

/**
 * Fills rows on demand: the table asks for a row that it is about to paint while the row holds
 * no values, and the listener fills it with setCell/setUserdata.
 */
public interface JCCellValueListener extends EventListener
{
	void cellValue(JCValueEvent e);
}
