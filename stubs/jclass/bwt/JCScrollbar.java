/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCScrollbar, written from the program's
 * callers (VTScrollbar). A java.awt.Scrollbar that also reports its adjustments to
 * JCAdjustmentListeners, as JCAdjustmentEvents (which are AWT AdjustmentEvents).
 */
package jclass.bwt;

import java.awt.AWTEvent;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.util.Vector;

public class JCScrollbar extends Scrollbar {
	Vector m_listeners = new Vector();

	/** orientation: 0 HORIZONTAL, 1 VERTICAL (the java.awt.Scrollbar values). */
	public JCScrollbar(int orientation) {
		super(orientation);
		enableEvents(AWTEvent.ADJUSTMENT_EVENT_MASK);
	}

	public void addAdjustmentListener(JCAdjustmentListener l) {
		m_listeners.addElement(l);
	}

	protected void processAdjustmentEvent(AdjustmentEvent e) {
		super.processAdjustmentEvent(e);
		JCAdjustmentEvent ev = new JCAdjustmentEvent(this, e.getID(), e.getAdjustmentType(), e.getValue());
		Vector v = (Vector)m_listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((JCAdjustmentListener)v.elementAt(i)).adjustmentValueChanged(ev);
	}
}
