/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCItemEvent, written from the program's
 * callers (StatDialog, functionBrowser).
 */
package jclass.bwt;

import java.util.EventObject;

/** A selection change: getItem() is the item, getStateChange() 1 = selected, 2 = deselected. */
public class JCItemEvent extends EventObject {
	Object m_item;
	int m_stateChange;

	public JCItemEvent(Object source, Object item, int stateChange) {
		super(source);
		m_item = item;
		m_stateChange = stateChange;
	}

	public Object getItem() {
		return m_item;
	}

	public int getStateChange() {
		return m_stateChange;
	}
}
