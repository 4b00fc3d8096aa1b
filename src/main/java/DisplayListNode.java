import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.Relationship;

/**
 *   Node of a DisplayList, which enables data viewpoints to maintain
 * a persistent, in-order list of elements.
 */
public class DisplayListNode {
	/**
	 * Traversal ends by identity with the list's m_last, not by a null m_next.
	 */
	DisplayListNode m_next;
	BaseData		m_object;
	Attribute m_attr;
	String m_state;
	Relationship[] m_relations;
	int				m_row;
	/**
	 * Number of table rows this node takes; the next node's row starts at m_row + m_len.
	 */
	int				m_len;
	/**
	 * Pinned nodes stay in the list across merges even when absent from the new data.
	 */
	boolean     m_isPinned;
	
	/*
	 * Construct node from info
	 */
	public DisplayListNode(BaseData base,
			Attribute attr, String state, Relationship[] relations, boolean isPinned) {
		m_object = base;
		m_attr = attr;
		m_state = state;
		m_relations = relations;
		m_isPinned = isPinned;
		m_next = null;
		m_row = 0;
		m_len = 1;
	}
}
