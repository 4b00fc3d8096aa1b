/*
 * Stand-in replacement for the outside library's interface jclass.table.JCSelectListener (JClass
 * LiveTable), written from the program's callers (EventTable, ThreadState, ObjectBrowserPanel,
 * AttributeWindow).
 */
package jclass.table;

import java.util.EventListener;

/**
 * Told when the user clicks a cell or a column label.
 */
public interface JCSelectListener extends EventListener
{
	/** Before the selection changes; the listener may veto it with setAllowSelection(false). */
	void selectBegin(JCSelectEvent e);

	/** After the selection has changed (or was vetoed). */
	void selectEnd(JCSelectEvent e);
}
