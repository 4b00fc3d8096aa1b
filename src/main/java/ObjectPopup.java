import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

/**
 * Context menu for one pthread object (a BaseData). One instance serves every row of its parent:
 * the object is passed to each show call. It offers the object's details window, the source and
 * call stack of its creation, of its last event and (when built for relations) of the relation
 * event given by setRelationEvent, and a color for the object.
 */
public class ObjectPopup extends VTPopupMenu
    implements ActionListener
{
    private static final String DETAILS = "Object Details";
    private static final String CREATION_SOURCE = "Creation Source";
    private static final String CREATION_STACK = "Creation Call Stack";
    private static final String LAST_SOURCE = "Last Event Source";
    private static final String LAST_STACK = "Last Event Call Stack";
    private static final String RELATION_SOURCE = "Relation Source";
    private static final String RELATION_STACK = "Relation Call Stack";
    private static final String DEFAULT_COLOR = "Default";

    private Component m_parent;
    private BaseData m_object;

    /**
     * The relation event for the next show, set by setRelationEvent.
     */
    private long m_relationEvent;

    /**
     * The relation event of the object currently shown; the menu actions use this one.
     */
    private long m_shownRelationEvent;

    private MenuItem m_details;
    private MenuItem m_creationSource;
    private MenuItem m_creationStack;
    private MenuItem m_lastSource;
    private MenuItem m_lastStack;
    private MenuItem m_relationSource;
    private MenuItem m_relationStack;
    private Menu m_colorMenu;

    /**
     * @param parent The component the menu is added to and usually shown on.
     * @param showDetails Offer the object's details window.
     * @param showLastEvent Offer the source and call stack of the object's last event (not for
     *        snapshots of the past).
     * @param showRelation Offer the source and call stack of the relation event.
     */
    public ObjectPopup(Component parent, boolean showDetails, boolean showLastEvent,
		       boolean showRelation)
    {
	m_parent = parent;
	m_object = null;
	m_relationEvent = 0;
	m_shownRelationEvent = 0;

	if (showDetails) {
	    m_details = addItem(DETAILS);
	    addSeparator();
	}
	m_creationSource = addItem(CREATION_SOURCE);
	m_creationStack = addItem(CREATION_STACK);
	if (showLastEvent) {
	    m_lastSource = addItem(LAST_SOURCE);
	    m_lastStack = addItem(LAST_STACK);
	}
	if (showRelation) {
	    m_relationSource = addItem(RELATION_SOURCE);
	    m_relationStack = addItem(RELATION_STACK);
	}
	addSeparator();

	m_colorMenu = new Menu("Assign Color");
	MenuItem item = new MenuItem(DEFAULT_COLOR);
	item.addActionListener(this);
	m_colorMenu.add(item);
	ColorDatabase cdb = ColorDatabase.getInstance();
	for (int i = 0; i < cdb.getNumColors(); i++) {
	    item = new MenuItem(cdb.getColorName(i));
	    item.addActionListener(this);
	    m_colorMenu.add(item);
	}
	add(m_colorMenu);

	m_parent.add(this);
    }

    private MenuItem addItem(String label)
    {
	MenuItem item = new MenuItem(label);
	item.addActionListener(this);
	add(item);
	return item;
    }

    /**
     * Sets the event that created the relation to the object of the next show. It is used for
     * that show only.
     */
    public void setRelationEvent(long eventNum)
    {
	m_relationEvent = eventNum;
    }

    /**
     * Shows the menu for the object at x, y of c. Items that have nothing to show are disabled.
     */
    public void show(Component c, int x, int y, BaseData object)
    {
	// The relation event is taken and cleared before the null check, so a value set for a skipped
	// show never reaches a later one. The actions read m_shownRelationEvent, which stays fixed
	// while the menu is open, even if setRelationEvent is called again.
	m_shownRelationEvent = m_relationEvent;
	m_relationEvent = 0;
	if (object == null) {
	    return;
	}
	// Kept after the menu closes; actionPerformed always acts on the object of the latest show.
	m_object = object;

	// Event number 0 means there is no such event, so the matching items stay disabled.
	boolean hasCreation = object.creationEventNum() != 0;
	// m_lastSource is null when the menu was built without the last-event items.
	boolean hasLast = (m_lastSource != null) && object.lastUpdateEventNum() != 0;
	boolean hasRelation = m_shownRelationEvent != 0;
	if (m_details != null) {
	    m_details.setEnabled(hasWindow(object));
	}
	m_creationSource.setEnabled(hasCreation);
	m_creationStack.setEnabled(hasCreation);
	if (m_lastSource != null) {
	    m_lastSource.setEnabled(hasLast);
	    m_lastStack.setEnabled(hasLast);
	}
	if (m_relationSource != null) {
	    m_relationSource.setEnabled(hasRelation);
	    m_relationStack.setEnabled(hasRelation);
	}

	// The menu can only be shown on its parent or a component inside it.
	if (!isInside(c, m_parent)) {
	    // The menu moves to c for good; later source and stack windows are then placed relative to
	    // c.
	    m_parent.remove(this);
	    m_parent = c;
	    m_parent.add(this);
	}
	show(c, x, y);
    }

    private static boolean hasWindow(BaseData object)
    {
	// Only these types have a details window; 18 is a mutex, 22 a read/write lock, 40 a RAD. Keep
	// this list in step with the attribute window classes.
	switch (object.type()) {
	case 18:
	case 19:
	case 20:
	case 21:
	case 22:
	case 39:
	case 40:
	case -9:
	    return true;
	}
	return false;
    }

    private static boolean isInside(Component c, Component parent)
    {
	// c itself counts, so showing on the parent needs no move.
	for (Component p = c; p != null; p = p.getParent()) {
	    if (p == parent) {
		return true;
	    }
	}
	return false;
    }

    public void actionPerformed(ActionEvent e)
    {
	// Null until the first show with an object.
	if (m_object == null) {
	    return;
	}
	Object source = e.getSource();
	// Items left out by the constructor are null; the event source is never null, so they never
	// match.
	if (source == m_details) {
	    showDetails();
	} else if (source == m_creationSource) {
	    m_object.displayCreationSource(m_parent);
	} else if (source == m_creationStack) {
	    m_object.displayCreationCallStack(m_parent);
	} else if (source == m_lastSource) {
	    m_object.displayLastEventSource(m_parent);
	} else if (source == m_lastStack) {
	    m_object.displayLastEventCallStack(m_parent);
	} else if (source == m_relationSource) {
	    m_object.displayRelationSource(m_shownRelationEvent, m_parent);
	} else if (source == m_relationStack) {
	    m_object.displayRelationCallStack(m_shownRelationEvent, m_parent);
	} else if (source instanceof MenuItem
		   && ((MenuItem) source).getParent() == m_colorMenu) {
	    assignColor(((MenuItem) source).getLabel());
	}
    }

    private void showDetails()
    {
	FrameView window = m_object.getAttributeWindow();
	// An open window is reused, else one is created; a null from both means nothing is shown.
	if (window == null) {
	    window = m_object.createAttributeWindow();
	}
	if (window != null) {
	    window.setVisible(true);
	}
    }

    /**
     * Gives the object the named color (DEFAULT_COLOR removes it) and redraws the views that
     * show objects.
     */
    private void assignColor(String colorName)
    {
	Color color = null;
	ColorDatabase cdb = ColorDatabase.getInstance();
	// Default matches no name unless a color has that label, so color stays null and setColor
	// removes the object's color.
	for (int i = 0; i < cdb.getNumColors(); i++) {
	    if (cdb.getColorName(i).equals(colorName)) {
		color = ColorDatabase.getColor(i);
		break;
	    }
	}
	Debug.out.println("ObjectPopup: color of " + m_object.name() + " is " + colorName);
	m_object.setColor(color);

	// Views with their own data are refreshed first, then every showing frame is repainted for
	// graphs and labels.
	Enumeration<ViewInterface> views = ViewHandler.getViews();
	while (views.hasMoreElements()) {
	    ViewInterface view = views.nextElement();
	    if (view instanceof AttributeWindow) {
		((AttributeWindow) view).refresh();
	    } else if (view instanceof ObjectBrowser) {
		((ObjectBrowser) view).refresh();
	    } else if (view instanceof ThreadState) {
		((ThreadState) view).refresh();
	    } else if (view instanceof EventAttributes) {
		((EventAttributes) view).refresh();
	    }
	}
	Frame[] frames = Frame.getFrames();
	for (int i = 0; i < frames.length; i++) {
	    // Hidden frames are skipped; they paint afresh when shown.
	    if (frames[i].isShowing()) {
		repaintAll(frames[i]);
	    }
	}
    }

    /**
     * Repaints c and every component inside it, so that graphs and labels that draw the object
     * pick up its new color.
     */
    private static void repaintAll(Component c)
    {
	c.repaint();
	if (c instanceof Container) {
	    Component[] children = ((Container) c).getComponents();
	    for (int i = 0; i < children.length; i++) {
		repaintAll(children[i]);
	    }
	}
    }
}
