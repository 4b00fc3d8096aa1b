/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCAdjustmentEvent, written from the program's
 * callers (VTScrollbar hands it to AWT AdjustmentListeners).
 */
package jclass.bwt;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;

public class JCAdjustmentEvent extends AdjustmentEvent {
	public JCAdjustmentEvent(Adjustable source, int id, int type, int value) {
		super(source, id, type, value);
	}
}
