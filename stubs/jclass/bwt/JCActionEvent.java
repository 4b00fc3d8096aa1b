/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCActionEvent, written from the program's
 * callers (EventWindowFindDialog casts it to an AWT ActionEvent).
 */
package jclass.bwt;

import java.awt.event.ActionEvent;

public class JCActionEvent extends ActionEvent {
	public JCActionEvent(Object source, int id, String command, int modifiers) {
		super(source, id, command, modifiers);
	}
}
