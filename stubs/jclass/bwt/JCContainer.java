/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCContainer, written from the
 * program's callers (OptionsDialog, through JCTabManager).
 */
package jclass.bwt;

import java.awt.Insets;
import java.awt.Panel;

public class JCContainer extends Panel {
	Insets m_insets = new Insets(0, 0, 0, 0);

	public JCContainer() {
	}

	public void setInsets(Insets insets) {
		m_insets = (Insets)insets.clone();
		invalidate();
		repaint();
	}

	public Insets getInsets() {
		return (Insets)m_insets.clone();
	}
}
