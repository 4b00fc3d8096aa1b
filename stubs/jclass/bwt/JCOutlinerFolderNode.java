/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCOutlinerFolderNode, written from the
 * program's callers (StatDialog, functionBrowser). A node with children. States: 1 CLOSED,
 * 2 OPEN_NONE, 3 OPEN_FOLDERS, 4 OPEN_ITEMS, 5 OPEN_ALL (the default); the state decides which
 * children are shown.
 */
package jclass.bwt;

import java.util.Vector;

public class JCOutlinerFolderNode extends JCOutlinerNode {
	Vector m_children = new Vector();
	int m_state;

	public JCOutlinerFolderNode(Vector children, Object label) {
		this(children, 5, label);
	}

	public JCOutlinerFolderNode(Vector children, int state, Object label) {
		super(label);
		m_state = state;
		if (children != null)
			for (int i = 0; i < children.size(); i++)
				addNode((JCOutlinerNode)children.elementAt(i));
	}

	public JCOutlinerFolderNode addFolderNode(Object label) {
		JCOutlinerFolderNode folder = new JCOutlinerFolderNode(null, label);
		addNode(folder);
		return folder;
	}

	/** Adds a new leaf with this label and returns it. */
	public JCOutlinerNode addNode(Object label) {
		JCOutlinerNode node = new JCOutlinerNode(label);
		addNode(node);
		return node;
	}

	public void addNode(JCOutlinerNode node) {
		if (node.m_parent != null)
			node.m_parent.m_children.removeElement(node);
		node.m_parent = this;
		m_children.addElement(node);
		changed(true);
	}

	public void setState(int state) {
		m_state = state;
		changed(true);
	}

	public Vector getChildren() {
		return m_children;
	}

	/** Whether the child is shown under this folder in its current state. */
	boolean shows(JCOutlinerNode child) {
		boolean folder = child instanceof JCOutlinerFolderNode;
		return m_state == 5 || (m_state == 3 && folder) || (m_state == 4 && !folder);
	}
}
