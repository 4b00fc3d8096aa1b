/*
 * Stand-in replacement for the outside library's class jclass.table.JCSelectEvent (JClass
 * LiveTable), written from the program's callers (EventTable, ThreadState, ObjectBrowserPanel,
 * AttributeWindow, Util.textClickedOn).
 */
package jclass.table;

import java.awt.Event;
import java.util.EventObject;

/**
 * A click on a cell (row >= 0) or a column label (row -1). The source is the table; getEvent()
 * is the mouse event with x and y in table coordinates.
 */
public class JCSelectEvent extends EventObject
{
	private final Event m_event;
	private final int m_row;
	private final int m_column;
	private final int m_stateChange;
	boolean m_allowSelection = true;

	JCSelectEvent(Object source, Event event, int row, int column, int stateChange) {
		super(source);
		m_event = event;
		m_row = row;
		m_column = column;
		m_stateChange = stateChange;
	}

	/** 1 = selected, 2 = deselected. */
	public int getStateChange() {
		return m_stateChange;
	}

	public int getRow() {
		return m_row;
	}

	public int getColumn() {
		return m_column;
	}

	public Event getEvent() {
		return m_event;
	}

	/** false keeps the selection as it is. */
	public void setAllowSelection(boolean allow) {
		m_allowSelection = allow;
	}
}
