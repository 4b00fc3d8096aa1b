/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCAdjustmentListener, written from the program's
 * callers (VTScrollbar).
 */
package jclass.bwt;

import java.util.EventListener;

public interface JCAdjustmentListener extends EventListener {
	void adjustmentValueChanged(JCAdjustmentEvent e);
}
