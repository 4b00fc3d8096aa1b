/*
 * Builds a right-click menu of actions on one event and runs the chosen action against the event
 * last passed to show. Constructor flags decide which items exist, and createPopup builds them
 * once and attaches the menu to its parent component. Each show call stores the event and a copy
 * string in shared fields, enables or disables the related-events item, and then opens the menu.
 * actionPerformed later dispatches on the clicked item's label to the matching method, which reads
 * those fields. Copy places the stored string on the system clipboard, and most other actions open
 * or reuse other windows.
 */
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.Rule;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EventPopup extends VTPopupMenu
    implements ActionListener,ClipboardOwner {
	/**
	 * Component the menu is attached to and opened over; showDetailsActionPerformed also checks
	 * whether it is an EventTable.
	 */
	private Component m_parent;
	/**
	 * Set by show and read by every action, so actions apply to the event the menu was last opened
	 * for; null before the first show.
	 */
	private EventData m_event;
	private EventWindow m_eventWindow;
	/**
	 * Set only when the Show Related Events item exists; show enables or disables it for each
	 * event.
	 */
	private MenuItem m_relatedEvents;
	private boolean m_enableCopy;
	/**
	 * Text that Copy places on the clipboard; set by show, and null when a caller passes none.
	 */
	private String m_value;
	/**
	 * When true, Event Details opens the attribute window even for a rule-violating analysis
	 * event.
	 */
	private boolean m_showEvent;
	
	public EventPopup(Component parent, EventWindow eventWindow, boolean enableShowRelatedEvents, boolean viewEvents, boolean enableCopy) {
		m_showEvent = false;
		m_enableCopy = enableCopy;
		m_parent = parent;
		m_eventWindow = eventWindow;
		createPopup(enableShowRelatedEvents, viewEvents);
	}

	public EventPopup(Component parent, boolean showEvent, boolean enableCopy) {
		// No window is passed, so this form never gets Show Related Events; m_showEvent is set
		// after createPopup, which does not read it.
		this(parent, null, false, true, enableCopy);
		m_showEvent = showEvent;
	}

	public EventPopup(Component parent, EventWindow eventWindow, boolean enableShowRelatedEvents, boolean viewEvents) {
		this(parent, eventWindow, enableShowRelatedEvents, viewEvents, false);
	}
	
	private void createPopup(boolean enableShowRelatedEvents, boolean viewEvents) {
		boolean separateFilter = true;
		boolean addFilter = false;
		
		MenuItem details = new MenuItem("Event Details");
		details.addActionListener(this);
		add(details);
		
		MenuItem snapshot = new MenuItem("Thread Snapshot");
		snapshot.addActionListener(this);
		add(snapshot);

		MenuItem eventSource = new MenuItem("Event Source");
		eventSource.addActionListener(this);
		add(eventSource);

		// Only the first constructor can pass a window, so only that form, when asked, gets "Show
		// Related Events"; show() enables it per event.
		if (m_eventWindow != null && enableShowRelatedEvents) {
			MenuItem allRelated = new MenuItem("Show Related Events");
			allRelated.addActionListener(this);
			add(allRelated);
			m_relatedEvents = allRelated;
		}
		if (viewEvents) {
			MenuItem viewEvent = new MenuItem("View Events");
			viewEvent.addActionListener(this);
			add(viewEvent);
		}
		if (addFilter) {
		  if (!separateFilter) {
			this.addSeparator();
		  }
		  MenuItem filter = new MenuItem("Filter... NYI");
		  filter.setEnabled(false);
		  filter.addActionListener(this);
		  add(filter);
		}
		if (m_enableCopy) {
		  MenuItem copy = new MenuItem("Copy");
		  copy.addActionListener(this);
		  add(copy);
		}
		
		// With the DEBUG system property set to true, a trailing label is added here, and show
		// replaces it with the event's sequence number.
		String debug = System.getProperty("DEBUG");
		if (debug != null && debug.equals("true")) {
			add(new String ("Seq: "));
		}
		
		// Attaches the menu to its parent so it can later be opened over it.
		m_parent.add(this);
	}
	
	public void actionPerformed(ActionEvent e) {
		Debug.out.println("action performed "+e);
		// A menu item's action command defaults to its label, so each branch matches a label added
		// in createPopup.
		if (e.getActionCommand().equals("Event Details"))
			showDetailsActionPerformed(m_event);
		else if (e.getActionCommand().equals("Thread Snapshot"))
			ThreadState.display(m_event, m_parent);
		else if (e.getActionCommand().equals("Filter..."))
			filterActionPerformed(m_event);
		else if (e.getActionCommand().equals("Event Source"))
			gotoSourceActionPerformed(m_event);
		else if (e.getActionCommand().equals("View Events"))
			positionAtEventActionPerformed(m_event);
		else if (e.getActionCommand().equals("Show Related Events"))
			showRelatedEventsPerformed(m_event);
		else if (e.getActionCommand().equals("Copy")) 
			copyToClipboard();
		else
			Debug.out.println("unknown action");	
	}

	public void show(Component parent, int x, int y, EventData eventData,String s) {
		m_event = eventData;
		m_value = s;
		if (m_relatedEvents != null) {
			// Only events with a nonzero violated-rule index can show related events.
			if (eventData.m_violatedRule == 0) {
				m_relatedEvents.setEnabled(false);
			} else {
				m_relatedEvents.setEnabled(true);
			}
		}
		String debug = System.getProperty("DEBUG");
		if (debug != null && debug.equals("true")) {
			// Assumes the last item is the debug label from createPopup, which holds only if DEBUG
			// had the same value when the menu was built.
			remove(getItemCount()-1);
			add(new String("Seq: "+m_event.m_eventNum));
		}
		show(parent, x, y);
	}

	public void show(Component parent, Component c, int x, int y, EventData eventData,String s) {
		int totalX = x;
		int totalY = y;
		Point p;
		int i = 0;

		Component tC = c;

		// Converts x and y from c's coordinates to parent's by adding each ancestor's offset,
		// stopping at parent or after five steps. Example: c at (10,20) inside a panel at (5,5)
		// that sits in parent, with x=3 and y=4, opens at (18,29).
		while (tC != parent && i < 5) {
			p = tC.getLocation();
			totalX += p.x;
			totalY += p.y;
			tC = tC.getParent();
			i++;
		}
		show(parent, totalX, totalY, eventData,s);
	}

	public void showRelatedEventsPerformed(EventData eventData) {
	  // Reuses the current event window when there is one, otherwise opens a new one, then
	  // highlights the events related to this one.
	  EventWindow window = ViewHandler.getInstance().getCurrentEventWindow();
	  if (window == null) {
	    window = new EventWindow();
	  }
	  window.hilightEvents(eventData);
	  window.setVisible(true);
	}

	public void showDetailsActionPerformed(EventData eventData) {
	  // The alarm dialog is chosen only for an analysis event with a nonzero violated rule, when
	  // m_showEvent is false and the parent is not an EventTable; every other case opens the
	  // event's attribute window.
	  if (!( eventData.m_eventName.startsWith("analysis.") && (eventData.m_violatedRule != 0) && (!m_showEvent) && (!(m_parent instanceof EventTable)))) {
		EventAttributesFactory.getInstance().getEventAttributes(eventData).setVisible(true);

	  } else {
		// The violated-rule number is used as an index into the rule list; a null entry means
		// nothing is shown.
		Rule r = (Rule) RuleSetupDialog.getInstance().getRules().elementAt(eventData.m_violatedRule);
		if (r == null) return;
		AlarmDialog d;
		d = new AlarmDialog (ControlPanel.getInstance(),false,eventData,r,false);
		d.show();
	  }
	}

	public void filterActionPerformed(EventData eventData) {
		Debug.out.println("Filter Action not implemented yet");
	}

	public void gotoSourceActionPerformed(EventData eventData) {
		EventAttributes.displayEventSource(eventData.m_eventNum, m_parent);
	}

	public void positionAtEventActionPerformed(EventData eventData) {
	  EventWindow window = ViewHandler.getInstance().getCurrentEventWindow();
	  if (window == null) {
	    window = new EventWindow();
	  }
	  window.hilightEvent(eventData);
	  window.positionToEvent(eventData.m_eventNum);
	  window.setVisible(true);
	}

	public void copyToClipboard() {
		StringSelection s = new StringSelection(m_value);
		// Registers this popup as clipboard owner; lostOwnership does nothing when another copy
		// replaces it.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, this);
	}

/// implements ClipboardOwner

	public void lostOwnership(Clipboard clip, Transferable trans) {
	}

} /// class EventPopup
