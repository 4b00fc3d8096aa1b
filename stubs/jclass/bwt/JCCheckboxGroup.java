/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCCheckboxGroup, written from the
 * program's callers (RunDialog). Makes its checkboxes exclusive: at most one is on.
 */
package jclass.bwt;

import java.util.Vector;

public class JCCheckboxGroup {
	Vector m_boxes = new Vector();

	public JCCheckboxGroup() {
	}

	void add(JCCheckbox box) {
		m_boxes.addElement(box);
	}

	/** Turns every other box of the group off. */
	void selected(JCCheckbox box) {
		for (int i = 0; i < m_boxes.size(); i++) {
			JCCheckbox other = (JCCheckbox)m_boxes.elementAt(i);
			if (other != box && other.getState() != 0)
				other.setState(0);
		}
	}
}
