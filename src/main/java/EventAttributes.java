/*
 * Builds a window for one EventData from three stacked areas: a name/value grid of the event's
 * fields, a List of call-stack frames, and an EventTable of related events, with Source, Dismiss
 * and Help buttons below. The constructor lays these out; then fillObjects, fillArguments and
 * fillStack read VTDatabase and the EventDB and keep m_thread, m_object and m_stack for the mouse
 * and list handlers. The window registers with ViewHandler when built, and shutdown undoes that
 * and removes it from EventAttributesFactory before disposing. The static displayEventSource picks
 * which stack frame's source to open and can be called without a window.
 */
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.Location;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import jclass.bwt.JCLabel;

/**
 * The "Event Details" window of one event: its name, number, time, thread, object and string
 * arguments, its call stack and its related events. A frame of the call stack opens its source;
 * the thread and object open their details. EventAttributesFactory makes these windows.
 * <p>
 * displayEventSource shows the source of an event without a window.
 */
public class EventAttributes
    extends FrameView
    implements ViewInterface
{
    /**
     * The most string arguments shown.
     */
    private static final int m_maxArgs = 32;

    private EventData m_event;
    private EventDB m_eventDB;
    /**
     * Set by fillStack and never null afterward; row i of stackList is frame i, except for the
     * placeholder row shown when the stack is empty.
     */
    private Location[] m_stack;
    /**
     * Null when the lookup failed or the event has no such object; the mouse handler then ignores
     * clicks on that label.
     */
    private BaseData m_thread;
    private BaseData m_object;
    /**
     * Created on the first right-click and reused after that, whereas the call stack menu is built
     * anew on each right-click.
     */
    private ObjectPopup m_threadPopup;
    private ObjectPopup m_objectPopup;
    private CallStackPopup m_callStackPopup;

    VTBorderPanel topPanel;
    Label eventLabel;
    Label eventValue;
    Label numberLabel;
    Label numberValue;
    Label timeLabel;
    Label timeValue;
    Label threadLabel;
    JCLabel threadValue;
    Label objectLabel;
    JCLabel objectValue;
    Label argsLabel;
    Panel argsPanel;
    VTBorderPanel stackPanel;
    Label stackLabel;
    List stackList;
    VTBorderPanel relatedPanel;
    Label relatedLabel;
    EventTable relatedTable;
    ButtonPanel buttonPanel;
    Button sourceButton;
    Button dismissButton;
    Button helpButton;

    public EventAttributes(EventData event)
    {
	m_event = event;
	m_eventDB = ProgramModel.getEventDB();

	setLayout(new GridBagLayout());
	setVisible(false);
	setSize(560, 520);
	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());

	// The event itself
	topPanel = new VTBorderPanel();
	topPanel.setLayout(new GridBagLayout());
	add(topPanel, constraints(0, 0, 1.0, 0.0, GridBagConstraints.BOTH,
	    new Insets(10, 10, 0, 10)));

	eventLabel = addName(topPanel, "Event:", 0);
	eventValue = new Label(event.m_eventName);
	addValue(topPanel, eventValue, 0);

	numberLabel = addName(topPanel, "Number:", 1);
	numberValue = new Label(Long.toString(event.m_eventNum));
	addValue(topPanel, numberValue, 1);

	timeLabel = addName(topPanel, "Time:", 2);
	timeValue = new Label(Util.formatTime(event.m_time, 1));
	addValue(topPanel, timeValue, 2);

	threadLabel = addName(topPanel, "Thread:", 3);
	threadValue = new JCLabel();
	threadValue.setAlignment(3);
	addValue(topPanel, threadValue, 3);

	objectLabel = addName(topPanel, "Object:", 4);
	objectValue = new JCLabel();
	objectValue.setAlignment(3);
	addValue(topPanel, objectValue, 4);

	argsLabel = addName(topPanel, "Arguments:", 5);
	argsPanel = new Panel();
	argsPanel.setLayout(new GridBagLayout());
	addValue(topPanel, argsPanel, 5);

	// The call stack, innermost frame first
	stackPanel = new VTBorderPanel();
	stackPanel.setLayout(new BorderLayout(0, 5));
	add(stackPanel, constraints(0, 1, 1.0, 1.0, GridBagConstraints.BOTH,
	    new Insets(10, 10, 0, 10)));
	stackLabel = new Label("Call Stack (double-click a function to see its source)");
	stackLabel.setFont(Util.getBoldFont());
	stackPanel.add("North", stackLabel);
	stackList = new List(5, false);
	stackList.setBackground(ColorDatabase.getTextBackground());
	stackList.setForeground(ColorDatabase.getTextForeground());
	stackPanel.add("Center", stackList);

	// The related events, or the event alone when it has none
	relatedPanel = new VTBorderPanel();
	relatedPanel.setLayout(new BorderLayout(0, 5));
	add(relatedPanel, constraints(0, 2, 1.0, 0.5, GridBagConstraints.BOTH,
	    new Insets(10, 10, 0, 10)));
	// Only an event with a nonzero m_violatedRule is labelled as having related events.
	relatedLabel = new Label(event.m_violatedRule != 0 ? "Related Events" : "Event");
	relatedLabel.setFont(Util.getBoldFont());
	relatedPanel.add("North", relatedLabel);
	relatedTable = new EventTable(event);
	relatedTable.constructLabels();
	relatedPanel.add("Center", relatedTable);

	sourceButton = new Button("Event Source");
	dismissButton = new Button("Dismiss");
	helpButton = new Button("Help");
	buttonPanel = new ButtonPanel(sourceButton, dismissButton, helpButton);
	add(buttonPanel, constraints(0, 3, 0.0, 0.0, GridBagConstraints.NONE,
	    new Insets(10, 10, 10, 10)));

	setTitle("Event Details: " + event.m_eventName + " (" + event.m_eventNum + ")");

	// These run after every component exists, since they fill threadValue, objectValue, argsPanel
	// and stackList, and before the listeners are added.
	fillObjects();
	fillArguments();
	fillStack();

	addWindowListener(new SymWindow(this));
	SymAction action = new SymAction();
	sourceButton.addActionListener(action);
	dismissButton.addActionListener(action);
	helpButton.addActionListener(action);
	stackList.addActionListener(action);
	SymMouse mouse = new SymMouse();
	threadValue.addMouseListener(mouse);
	objectValue.addMouseListener(mouse);
	stackList.addMouseListener(mouse);

	// Registration is undone in shutdown, which Dismiss, the close box and reset all reach.
	ViewHandler.getInstance().register(this);
    }

    /**
     * Returns the event shown.
     */
    EventData getEvent()
    {
	return m_event;
    }

    /**
     * Every cell is anchored top-left; the callers choose position, stretch and fill.
     */
    private static GridBagConstraints constraints(int x, int y, double weightx, double weighty,
						  int fill, Insets insets)
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = x;
	gbc.gridy = y;
	gbc.weightx = weightx;
	gbc.weighty = weighty;
	gbc.fill = fill;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.insets = insets;
	return gbc;
    }

    private static Label addName(Panel panel, String text, int row)
    {
	Label label = new Label(text);
	label.setFont(Util.getBoldFont());
	// The first row gets a top inset of 5 and later rows 2, matching addValue so names and values
	// line up.
	panel.add(label, constraints(0, row, 0.0, 0.0, GridBagConstraints.NONE,
	    new Insets(row == 0 ? 5 : 2, 5, 0, 0)));
	return label;
    }

    private static void addValue(Panel panel, Component value, int row)
    {
	// Row 5, the arguments row, also gets a bottom inset of 5 to close off the grid.
	panel.add(value, constraints(1, row, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
	    new Insets(row == 0 ? 5 : 2, 10, row == 5 ? 5 : 0, 5)));
    }

    /**
     * Shows the event's thread and object as links to their details.
     */
    private void fillObjects()
    {
	VTDatabase vtdb = VTDatabase.getInstance();
	try {
	    m_thread = vtdb.getObject(m_event.m_thread, 20);
	    threadValue.setLabel(Util.ObjectToHyperlink(m_thread));
	} catch (NoSuchObjectException e) {
	    m_thread = null;
	    threadValue.setLabel("Thread " + m_event.m_thread);
	}

	m_object = null;
	// A zero type or zero id shows None and type -8 shows System; any other pair is looked up, and
	// a failed lookup shows the id as unknown and leaves m_object null.
	if (m_event.m_objectType == 0 || m_event.m_object == 0) {
	    objectValue.setLabel("None");
	} else if (m_event.m_objectType == -8) {
	    objectValue.setLabel("System");
	} else {
	    try {
		m_object = vtdb.getObject(m_event.m_object, m_event.m_objectType);
		objectValue.setLabel(Util.ObjectToHyperlink(m_object));
	    } catch (NoSuchObjectException e) {
		objectValue.setLabel("Unknown object " + m_event.m_object);
	    }
	}
	// The labels are marked for new layout because their text length may have changed; refresh
	// follows this with validate.
	threadValue.invalidate();
	objectValue.invalidate();
    }

    /**
     * Shows the event's string arguments, one per line.
     */
    private void fillArguments()
    {
	argsPanel.removeAll();
	int count = 0;
	// Arguments are requested by index starting at 1, and the first exception or null ends the
	// list, so at most 32 are shown. Each label keeps its argument index, as in "2: foo", while
	// count gives its grid row.
	for (int i = 1; i <= m_maxArgs; i++) {
	    String arg;
	    try {
		arg = m_eventDB.EventGetStringArg(m_event, i);
	    } catch (VTException e) {
		break;
	    }
	    if (arg == null) {
		break;
	    }
	    Label label = new Label(i + ": " + arg);
	    argsPanel.add(label, constraints(0, count, 1.0, 0.0,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));
	    count++;
	}
	// With no arguments, a single None label keeps the row from being empty.
	if (count == 0) {
	    argsPanel.add(new Label("None"), constraints(0, 0, 1.0, 0.0,
		GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));
	}
    }

    /**
     * Lists the frames of the call stack. A frame without a name shows its address.
     */
    private void fillStack()
    {
	stackList.removeAll();
	// A failed lookup and a null result both become an empty array, so later code indexes m_stack
	// without a null check.
	try {
	    m_stack = m_eventDB.EventGetLocation(m_event);
	} catch (VTException e) {
	    m_stack = new Location[0];
	}
	if (m_stack == null) {
	    m_stack = new Location[0];
	}
	for (int i = 0; i < m_stack.length; i++) {
	    stackList.add(frameText(m_stack[i]));
	}
	if (m_stack.length == 0) {
	    stackList.add("No call stack was recorded for this event.");
	    // The placeholder row is disabled so it cannot be chosen; stackList_Action's bounds check
	    // also rejects it because m_stack is empty.
	    stackList.setEnabled(false);
	}
    }

    private static String frameText(Location loc)
    {
	if (loc.m_name.equals("")) {
	    if (loc.m_address == 0 && !loc.hasSource()) {
		return "System runtime library";
	    }
	    return "0x" + Long.toHexString(loc.m_address);
	}
	StringBuffer sb = new StringBuffer(loc.m_name);
	if (!loc.m_name.endsWith(")") && !BasicUtils.isVMS()) {
	    sb.append("()");
	}
	if (loc.hasSource() && loc.useFilename()) {
	    sb.append("  \"").append(loc.m_filename).append("\"");
	    if (loc.m_lineno >= 0) {
		sb.append(":").append(loc.m_lineno);
	    }
	}
	return sb.toString();
    }

    /**
     * Opens the source of the selected frame.
     */
    void stackList_Action(ActionEvent event)
    {
	int index = stackList.getSelectedIndex();
	// A selection outside the recorded frames is ignored.
	if (index < 0 || index >= m_stack.length) {
	    return;
	}
	Location loc = m_stack[index];
	// A frame needs both a function name and source to be opened, the same test displayEventSource
	// uses to collect its candidates.
	if (loc.m_name.equals("") || !loc.hasSource()) {
	    MessageHandler.getInstance().handleMessage(this,
		new Message(1, "AddressHasNoSource"));
	    return;
	}
	try {
	    SourceView.getInstance().showSource(loc);
	} catch (FileNotFoundException e) {
	    MessageHandler.getInstance().handleMessage(this,
		new Message(0, "SourceNotFound", loc.m_filename), e);
	} catch (IOException e) {
	    MessageHandler.getInstance().handleMessage(this,
		new Message(0, "SourceUnreadable", loc.m_filename), e);
	}
    }

    void sourceButton_Action(ActionEvent event)
    {
	displayEventSource(m_event.m_eventNum, this);
    }

    void dismissButton_Action(ActionEvent event)
    {
	shutdown();
    }

    void helpButton_Action(ActionEvent event)
    {
	VTHelp.getInstance().display(584L);
    }

    /**
     * A click on the thread or object opens its details; the right button opens the object menu.
     * The right button on the call stack opens the call stack menu.
     */
    void label_MousePressed(MouseEvent event)
    {
	Component source = (Component) event.getSource();
	// A press counts as a menu request when the right button is down or the platform reports a
	// popup trigger.
	boolean popup = (event.getModifiers() & InputEvent.BUTTON3_MASK) != 0
	    || event.isPopupTrigger();
	if (source == stackList) {
	    // The call stack menu is built for the current event each time and is shown only when it
	    // finds a usable stack.
	    if (popup && m_stack.length > 0) {
		m_callStackPopup = new CallStackPopup(stackList, m_event);
		if (m_callStackPopup.validStack()) {
		    m_callStackPopup.show(stackList, event.getX(), event.getY());
		}
	    }
	    return;
	}
	BaseData object = (source == threadValue) ? m_thread : m_object;
	if (object == null) {
	    return;
	}
	if (popup) {
	    if (source == threadValue) {
		if (m_threadPopup == null) {
		    m_threadPopup = new ObjectPopup(threadValue, true, true, false);
		}
		m_threadPopup.show(threadValue, event.getX(), event.getY(), object);
	    } else {
		if (m_objectPopup == null) {
		    m_objectPopup = new ObjectPopup(objectValue, true, true, false);
		}
		m_objectPopup.show(objectValue, event.getX(), event.getY(), object);
	    }
	    return;
	}
	// A plain click reuses the object's open details window or creates one; if
	// createAttributeWindow gives null, nothing opens.
	FrameView window = object.getAttributeWindow();
	if (window == null) {
	    window = object.createAttributeWindow();
	}
	if (window != null) {
	    window.setVisible(true);
	}
    }

    /**
     * Shows the thread and object again, with their current names and colors.
     */
    public void refresh()
    {
	// fillObjects looks the thread and object up again, so m_thread and m_object may change;
	// validate then lays out the labels it invalidated.
	fillObjects();
	validate();
    }

    // ViewInterface

    public void updateNow(int which, EventData event, int flags)
    {
    }

    /**
     * The event belongs to the old run, so the window closes.
     */
    public void reset()
    {
	shutdown();
    }

    public void shutdown()
    {
	// The window leaves EventAttributesFactory and ViewHandler before it is disposed.
	EventAttributesFactory.getInstance().remove(this);
	ViewHandler.getInstance().unregister(this);
	dispose();
    }

    public boolean isPinned()
    {
	return false;
    }

    /**
     * Shows the source of the event in the source viewer. The source is that of the first frame
     * of the event's call stack that has a function name and source; a message tells why when
     * there is none.
     * @param eventNum The event.
     * @param parent The component messages are shown over.
     */
    public static void displayEventSource(long eventNum, Component parent)
    {
	EventDB db = ProgramModel.getEventDB();
	Location[] stack;
	try {
	    // Any library error while reading the event or its stack ends with one generic message.
	    EventData event = db.EventGetData(eventNum);
	    stack = db.EventGetLocation(event);
	} catch (VTException e) {
	    MessageHandler.getInstance().handleMessage(parent,
		new Message(1, "Unable to display the source.", false), e);
	    return;
	}
	if (stack == null) {
	    stack = new Location[0];
	}

	// Frames that name a file, and among them those with a line to show
	Vector<Location> withSource = new Vector<Location>();
	// anyFilename notes whether any frame names a file at all; withSource keeps, in stack order,
	// the frames that have both a function name and source.
	boolean anyFilename = false;
	for (int i = 0; i < stack.length; i++) {
	    if (stack[i].m_filename != null && stack[i].m_filename.length() > 0) {
		anyFilename = true;
	    }
	    if (!stack[i].m_name.equals("") && stack[i].hasSource()) {
		withSource.addElement(stack[i]);
	    }
	}
	// No file names and no candidates gives NoFilenamesInStack; file names but no candidate gives
	// AddressHasNoSource.
	if (!anyFilename && withSource.size() == 0) {
	    MessageHandler.getInstance().handleMessage(parent,
		new Message(1, "NoFilenamesInStack"));
	    return;
	}
	if (withSource.size() == 0) {
	    MessageHandler.getInstance().handleMessage(parent,
		new Message(1, "AddressHasNoSource"));
	    return;
	}

	// The first frame whose file is found in the source directories is shown.
	Location loc = null;
	// The first candidate wins if it either does not use its file name or has a file that
	// SourceDirList can resolve. Example: with candidates foo() in a.c, not found, and main() in
	// b.c, found, b.c opens; if none resolves, the message names the first candidate's file.
	for (int i = 0; i < withSource.size() && loc == null; i++) {
	    Location l = withSource.elementAt(i);
	    if (!l.useFilename() || SourceDirList.getInstance().canon(l.m_filename) != null) {
		loc = l;
	    }
	}
	if (loc == null) {
	    MessageHandler.getInstance().handleMessage(parent,
		new Message(1, "UnfoundFilenameInStack",
		    withSource.elementAt(0).m_filename));
	    return;
	}
	// A missing file reports the same message as an unresolved one; any other read error reports
	// UnableToOpenFilename.
	try {
	    SourceView.getInstance().showSource(loc);
	} catch (FileNotFoundException e) {
	    MessageHandler.getInstance().handleMessage(parent,
		new Message(1, "UnfoundFilenameInStack", loc.m_filename), e);
	} catch (IOException e) {
	    MessageHandler.getInstance().handleMessage(parent,
		new Message(1, "UnableToOpenFilename", loc.m_filename), e);
	}
    }

    /**
     * Shows the source of the event over the main window.
     */
    public static void displayEventSource(long eventNum)
    {
	// The main control panel is the parent for any message.
	displayEventSource(eventNum, ControlPanel.getInstance());
    }

    /**
     * Static and given the window explicitly; closing the window follows the same shutdown path as
     * Dismiss.
     */
    static class SymWindow extends WindowAdapter
    {
	private EventAttributes window;

	SymWindow(EventAttributes window)
	{
	    this.window = window;
	}

	public void windowClosing(WindowEvent event)
	{
	    if (event.getSource() == window) {
		window.shutdown();
	    }
	}
    }

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == sourceButton) {
		sourceButton_Action(event);
	    } else if (object == dismissButton) {
		dismissButton_Action(event);
	    } else if (object == helpButton) {
		helpButton_Action(event);
	    } else if (object == stackList) {
		// stackList sends an action when an item is double-clicked or Enter is pressed on it,
		// which opens that frame's source.
		stackList_Action(event);
	    }
	}
    }

    class SymMouse extends MouseAdapter
    {
	public void mousePressed(MouseEvent event)
	{
	    label_MousePressed(event);
	}
    }
}
