/*
 * Builds a popup menu of the call-stack frames of one event and opens a frame's source when its
 * item is chosen. The constructor attaches the menu to the parent, loads the frames into m_stack
 * and adds one item per frame; actionPerformed maps a chosen label back to a frame by its name.
 */
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.Location;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.OutOfScopeException;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This is the popup which allows the user to get the call stack
 */
public class CallStackPopup implements ActionListener 
{
    private Component   m_parent;
    private VTPopupMenu m_callStackPopup;
    private Location[] m_stack;

    public CallStackPopup(Component obj,EventData e)
    {
	m_parent = obj;
	m_callStackPopup = new VTPopupMenu();
	m_parent.add(m_callStackPopup);
	try {
	    ProgramModel pm = ProgramModel.getInstance();
	    // If the lookup throws, the constructor returns with m_stack still null and an empty menu,
	    // so validStack reports false.
	    m_stack = pm.getEventDB().EventGetLocation(e); 
	} catch (NoSuchObjectException exc) {
	    return;
	} catch (OutOfScopeException exc) {
	    return;
	}
	for (int i=0; i < m_stack.length; i++) 
	{
	    boolean enabled = false;
	    // A named frame is selectable only if it has source and its file either resolves through
	    // the source directory list or is not located by file name.
	    if (!m_stack[i].m_name.equals("") && 
		m_stack[i].hasSource() &&
		(SourceDirList.getInstance().canon(m_stack[i].m_filename) != null 
		|| !m_stack[i].useFilename()))
		enabled = true;
	    if (!m_stack[i].m_name.equals(""))
	    {
		MenuItem item;

		item = new MenuItem(m_stack[i].m_name);
		m_callStackPopup.add(item);
		if (!enabled)
		{
		    item.setEnabled(false);
		}
		else
		{
		    item.addActionListener(this);
		}
	    }
	    else
	    {
		MenuItem item;

		// Unnamed frames show their address in hex, e.g. 4096 as 0x1000, and are always disabled.
		item = new MenuItem("0x" + Long.toHexString(m_stack[i].m_address));
		m_callStackPopup.add(item);
		item.setEnabled(false);
	    }
	}
    }

    /**
     * returns true if its a valid stack
     */
    public boolean validStack()
    {
	if (m_stack != null && m_stack.length > 0)
	    return true;
	return false;
    }

    /**
     * Shows the popup relative to the origin component 
     * start in ancestor and give x and y coordinates.
     */
    public void show(Component ancestor,Component origin,
		     int x, int y)
    {
	int newx = x, newy = y;
	int i;
	Component compo = origin;
	// Adds the offsets of origin and of up to five parents until ancestor is reached; e.g. origin
	// at (10,20) inside a panel at (5,5) whose parent is ancestor turns (3,4) into (18,29).
	for (i=0;i< 5 && compo != ancestor;i++, compo = compo.getParent())
	{
	    Point p = compo.getLocation();
	    newx += p.x;
	    newy += p.y;
	}
	m_callStackPopup.show(ancestor, newx, newy);
    }

    /**
     * Shows the popup at the x and y coordinates of the given component.
     */
    public void show(Component obj,int x, int y)
    {
	m_callStackPopup.show(obj, x, y);
    }

    /**
     *  Is called when this element is selected
     */
    public void actionPerformed(ActionEvent ae)
    {
        int i;

        String label = ae.getActionCommand();
	for (i=0; i < m_stack.length;i++) {
	    // When names repeat, the first frame whose source opens wins; a failure posts a message
	    // and the loop goes on to later frames with the same name.
	    if (label.equals(m_stack[i].m_name)) {
		try {
		    SourceView.getInstance().showSource(m_stack[i]);
		    return;
		} catch (FileNotFoundException e) {
                    MessageHandler.getInstance().handleMessage(m_parent,
                           new Message(0,
			       "SourceNotFound",
			       m_stack[i].m_filename),e);
		} catch (IOException e) {
                    MessageHandler.getInstance().handleMessage(m_parent,
                           new Message(0,
			       "SourceUnreadable",
			       m_stack[i].m_filename), e);
		}
	    }
	}
    }
    
}
