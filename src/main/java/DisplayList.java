import com.dec.vt.lib.ObjectStatistics;

/**
 * Linked list that allows data viewpoints that use disconnected tables
 * to keep a persistent list of table elements to display
 */
public class DisplayList {

	private int m_numElement = 0;
	private DisplayListNode m_first = null;
	private DisplayListNode m_last  = null;
	private DisplayListNode m_cursor = null;
	
	/**
	 * Nodes are linked by m_next; the last node's m_next is not cleared, so the m_last check in
	 * next() ends iteration.
	 */
	public void append(DisplayListNode d) {
		if (m_last != null) {
			m_last.m_next = d;
		}
		if (m_first == null) {
			m_first = d;
		}
		m_last = d;
		m_numElement++;
	}

	public void removeAll() {
		m_numElement = 0;
		m_first = null;
		m_last = null;
		m_cursor = null;
	}
	
	/**
	 * WARNING: method disturbs the cursor.  Caller should call
	 * reset() before next() after using this method.  This is not 
	 * an exceptional condition.
	 */
	public int getNextRow() {
		// find last row in the table
		int row  = -1;
		int len = 0;
		DisplayListNode dln;
		reset();
		while ((dln = next()) != null) {
			if (dln.m_row > row) {
				row = dln.m_row;
				len = dln.m_len;
			}
		}
		if (row == -1) {
			return 0;
		} else {
			// The next free row is the start of the furthest node plus its row count; for example
			// m_row 4 and m_len 2 give 6.
			return row + len;
		}
	}
	
	/**
	 * WARNING: method disturbs the cursor.  Caller should call
	 * reset() before next() after using this method.  This is not 
	 * an exceptional condition.
	 */
	public boolean contains(BaseData obj) {
		for (reset(); true; ) {
			DisplayListNode d = next();
			if (d == null) {
				return false;
			}
			if (d.m_object == obj) return true;
		}
	}

	public int numElements() {
		return m_numElement;
	}

	public void reset() {
		m_cursor = m_first;
	}

	public DisplayListNode next() {
		if (m_cursor == null) {
			return null;
		} else {
			DisplayListNode d = m_cursor;
			// The check on m_last stops iteration even if m_last.m_next still holds a stale link.
			if (m_cursor != m_last) {
				m_cursor	= m_cursor.m_next;
			} else {
				m_cursor	= null;
			}
			return d;
		}
	}
	
	/**
	 * Used when a real displays elements graphically via JCTable.
	 * sort the display list w/ JCtable's row order.
	 * This must be done because disconnected table may send null records
	 * even though there are actually rows filled.
	 */
	public void sortFromTable(ResizeableJCTable table) {
		int i;
		DisplayListNode d;
		BaseData obj;
		for (i=0; i<table.getNumRows(); i++) {
			// Column 1 of each row holds the BaseData for that row; rows without it are skipped.
			obj = (BaseData) table.getUserdata(i,1);
			if (obj == null)
				continue;
			for (reset();;) {
				d = next();
				if (d == null)
					break;
				// if it matches copy the row we found it on;
				// NOTE: we won't do anything. If it isn't found then,
				//  nothing changes.
				if (d.m_object == obj) {
					d.m_row = i;
					break;
				}
			}
		}
	}

	/**
	 * Merge new information with values currently in the display list
	 */
	public void merge(BaseData[] objects, ObjectStatistics[] stats) {
                Debug.out.println("Merge " + objects.length);
		reset();
		DisplayListNode tmpd;
		int rownum = 0;
		boolean rowfound;
		ObjectStatistics locstats;
		while((tmpd = next()) != null) {
			rowfound = false;
			// Objects are matched by reference, not by equals().
			for (int i=0; i<objects.length && rowfound == false; i++) {
				if (objects[i] == tmpd.m_object) {
					rowfound = true;
					// check if stats info changed and update
					locstats = stats[i];
					tmpd.m_attr = locstats.m_attr;
					tmpd.m_state = locstats.m_state;
					tmpd.m_relations = locstats.m_relations;
				}
			}
			if (rowfound == false) {
				// Unmatched pinned nodes stay in the list; unmatched unpinned ones are removed.
				if (!tmpd.m_isPinned) {
					// dump the row if not sticky
				removeAndSlide(tmpd);
				continue;
			}
			} 
			
			// track the highest row in use
			if (tmpd.m_row > rownum) {
				// This count is not used later; rows are renumbered in the pass below.
				rownum = tmpd.m_row + 1;
			}
		}
		
		// sanity check: keep the number of elements up-to-date
		reset();
		// list might be shorter now, recount DisplayList avoid fudge factor.
		m_numElement = 0;
		int oldnode_row = 0;
		while((tmpd = next()) != null) {
			// Rows are packed in list order: each node starts where the previous one's m_len ends.
			tmpd.m_row = oldnode_row;
			m_numElement++;
			oldnode_row = tmpd.m_row + tmpd.m_len;
		}
		
		// ok we've removed the extra nodes, now add new ones
		Debug.out.println("Adding node at " + oldnode_row);
		for (int i=0; i<objects.length; i++) {
			// contains() moves the cursor, which is not used again in this loop.
			if (contains(objects[i]) == false) {
				// then its new, add a node for it at row[oldnode_row]
				Debug.out.println("Adding node " + objects[i].name() + " at row" + oldnode_row);
				// New nodes are unpinned and one row long, so each takes the next row.
				DisplayListNode dln = new DisplayListNode(objects[i], stats[i].m_attr,
						stats[i].m_state, stats[i].m_relations, false);
				dln.m_row = oldnode_row;
				oldnode_row = dln.m_row+1;
				append(dln);
			}
		}
		
	}
	
	/**
	 * Effective remove from list, but slides down all following rows.
	 * This method is used to fully remove the node.
	 */
	public void removeAndSlide(DisplayListNode n) {
		int row, len;
		DisplayListNode tmpd1, tmpd2;

		if (n == null)
			return;
		Debug.out.println("Removing node " + n.m_object.name());
		// find next node to resequence the rows for it, and the following nodes
		if ((tmpd2 = n.m_next) != null) {
			row = n.m_row;
			len = 0;
			// Renumbers the nodes after n so that the first takes n's row and each one follows
			// the one before it.
			while(tmpd2 != null) {
				tmpd2.m_row = row+len;
				row = tmpd2.m_row;
				len = tmpd2.m_len;
				tmpd2 = tmpd2.m_next;
			}
		}

		// now remove this node
		// first, find the node before it in the list
		for (tmpd1 = m_first; tmpd1!= null && tmpd1.m_next != n;
					tmpd1 = tmpd1.m_next);

		if (tmpd1 != null && tmpd1.m_next == n) {
			// before: ... -> [tmpd1] -> [my node] -> [next] -> ...
			tmpd1.m_next = n.m_next;
			// after:  ... -> [tmpd1] -> [next] -> ...
		}

		// now cleanup the first/last variables in the list
		if (n == m_first && n == m_last) {
			m_first = null;
			m_last = null;
		} else if (n == m_first) {
			m_first = n.m_next;
		}  if (n == m_last) {
			// When n is last, the node before it becomes the new tail.
			m_last = tmpd1;
		}
		m_numElement--;
	}

}
