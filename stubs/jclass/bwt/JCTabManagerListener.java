/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCTabManagerListener, written from the program's
 * callers (AttributeWindow, ObjectBrowser, RuleSetupDialog).
 */
package jclass.bwt;

import java.util.EventListener;

/** Begin is called before the page switch, End after it, with the same event. */
public interface JCTabManagerListener extends EventListener {
	void tabManagerChangeBegin(JCTabManagerEvent e);

	void tabManagerChangeEnd(JCTabManagerEvent e);
}
