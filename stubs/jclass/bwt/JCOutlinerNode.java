/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCOutlinerNode, written from the
 * program's callers (StatDialog, functionBrowser). A leaf of an outliner tree; changes repaint
 * the outliner that shows the tree.
 */
package jclass.bwt;

import java.util.Vector;

import jclass.util.JCString;

public class JCOutlinerNode {
	Object m_label;
	JCOutlinerFolderNode m_parent;
	JCOutlinerNodeStyle m_style;
	Object m_userData;
	JCOutliner m_outliner;	// set on the root node only

	public JCOutlinerNode(Object label) {
		m_label = label;
	}

	/** null means the outliner's default style. */
	public void setStyle(JCOutlinerNodeStyle style) {
		m_style = style;
		changed(false);
	}

	public void setUserData(Object data) {
		m_userData = data;
	}

	public Object getUserData() {
		return m_userData;
	}

	public JCOutlinerFolderNode getParent() {
		return m_parent;
	}

	public String getLabelString() {
		if (m_label == null)
			return "";
		if (m_label instanceof JCString)
			return ((JCString)m_label).getString();
		return m_label.toString();
	}

	/** The root is level 0. */
	public int getLevel() {
		int level = 0;
		for (JCOutlinerNode n = m_parent; n != null; n = n.m_parent)
			level++;
		return level;
	}

	/** null for a leaf. */
	public Vector getChildren() {
		return null;
	}

	JCOutliner outliner() {
		JCOutlinerNode n = this;
		while (n.m_parent != null)
			n = n.m_parent;
		return n.m_outliner;
	}

	/** Tells the outliner showing this node: structure = the visible rows may have changed. */
	void changed(boolean structure) {
		JCOutliner o = outliner();
		if (o != null)
			o.treeChanged(structure);
	}
}
