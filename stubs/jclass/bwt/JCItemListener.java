/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCItemListener, written from the program's
 * callers (StatDialog, functionBrowser).
 */
package jclass.bwt;

import java.util.EventListener;

public interface JCItemListener extends EventListener {
	void itemStateChanged(JCItemEvent e);
}
