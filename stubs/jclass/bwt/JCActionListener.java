/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCActionListener, written from the program's
 * callers (StatDialog, functionBrowser, EventWindowFindDialog, RunDialog).
 */
package jclass.bwt;

import java.util.EventListener;

public interface JCActionListener extends EventListener {
	void actionPerformed(JCActionEvent e);
}
