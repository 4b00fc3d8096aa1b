/*
 * Shows an event and its related events as table rows, one per event, with thread, event type,
 * object, function and a callstack icon column. The constructor asks the event database for
 * related events, and constructOneEvent fills each row's text and stores the underlying objects as
 * cell userdata. selectBegin later reads that userdata to decide what a click does. A plain click
 * opens attribute windows or source, and a meta click opens the object, event or callstack popup.
 * m_lastRow, advanced by each filled row, marks where the data ends and is used both for sizing
 * and for ignoring clicks.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.Location;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.VTException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.util.Vector;

import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.table.JCTable;
import jclass.util.JCString;

/**
  * table showing events
  *
  */

public class EventTable extends ResizeableJCTable
	implements JCSelectListener
{
	private int m_threadColumn;
	/**
	 * Column indexes; the thread column is always 0.
	 */
	private final int m_eventColumn = 1;
	private final int m_objectColumn = 2;
	private final int m_functionColumn = 3;
	private final int m_callstackColumn = 4;
	private static final String m_callstackFlyoverMessage = "Show callstack where event occurred";
	private EventDB				m_eventDB;

	private ObjectPopup			m_objPopup;
	private EventPopup			m_eventPopup;
	private CallStackPopup	m_callStackPopup;
	private Color				m_color;
	private Component 			m_parentRef;
	/**
	 * Index of the last filled row, -1 while the table is empty; it sets the visible row count and
	 * the range of rows that react to clicks.
	 */
	private int 				m_lastRow;
	
	/**
	 * Pairs of a raw event type and the verb shown in the event column; unlisted types go through
	 * typeInEnglish's fallbacks.
	 */
	private static final String[][] m_typeTranslatorArray = 
	{
		{"mutex.lock","locked"},
		{"mutex.lock.trylock","locked"},
		{"mutex.lock.pending","attempted to lock"},
		{"mutex.block.start","blocked on"},
		{"lock.block.reader.start","blocked on"},
		{"lock.lock.reader","locked"},
		{"lock.lock.reader.trylock","locked"},
		{"lock.lock.reader.pending","attempted to lock"},
		{"lock.block.writer.start","blocked on"},
		{"lock.lock.writer","locked"},
		{"lock.lock.writer.trylock","locked"},
		{"lock.lock.writer.pending","attempted to lock"},
	};


	public EventTable(int rows) {
		this(null, rows);
	}
	public EventTable(EventData eventData) {
		this(eventData, -1);
	}
	public EventTable(EventData eventData, int rows) {
		m_eventDB = ProgramModel.getInstance().getEventDB();
		m_color = ColorDatabase.getInstance().getDefObjectColor(0);
		
		m_parentRef = this;
		m_lastRow = -1;
		Debug.out.println("EventTable "+rows);
		
		setSelectedBackground(ColorDatabase.getInstance().getTableBackground());

		setNumColumns(5);
		setPixelWidth(0, 40);
		setPixelWidth(m_eventColumn, 40);
		setPixelWidth(m_objectColumn, 40);
		setPixelWidth(m_functionColumn, 80);
		setPixelWidth(m_callstackColumn, 35);
		fixedWidthColumn(m_callstackColumn);

		setBackground(-998, m_callstackColumn, ColorDatabase.getInstance().getBackground());
		setAlignment(-998, m_callstackColumn, 4);
		setBorderType(-998, m_callstackColumn, 4);

		setVertSBDisplay(2);
		
		addSelectListener(this);
		
		m_objPopup = new ObjectPopup(this,true,true,false);
		// With this table as parent, the popup's Event Details always opens the attribute window
		// rather than an alarm dialog.
		m_eventPopup = new EventPopup(this,null,false,true);
		
		if (eventData != null) {
			constructEvents(eventData);
		}
		
		// Shows at most five rows: a given row count wins, otherwise the number of rows filled.
		// Example: eight related events leave m_lastRow at 7, so five rows are shown; with no
		// event and no count, zero rows are shown.
		int numRowsToShow;
		if (rows != -1) {
			numRowsToShow = Math.min(5, rows);
		} else {
			numRowsToShow = Math.min(5,m_lastRow+1);
		}
		Debug.out.println("numRowsToShow = "+numRowsToShow);
		setNumRows(numRowsToShow);
		setSize(100, numRowsToShow*10);

		initiateFlyovers();
	}
	
	/**
	 * The callstack column gets no label text; only its background and border sides are changed.
	 */
	public void constructLabels () {
		/// how labels play nice with the horizontal scroll bar?
		setColumnLabels (new String [] {"Thread", "Event type", "Object", "Function"});
		setBackground (-1, m_callstackColumn, ColorDatabase.getInstance().getTableBackground());
		setBorderSides (-1, m_callstackColumn, 0);
	}
	
	private void constructEvents(EventData eventData) {
		Vector otherEvents = new Vector();
		long eventArray[];
		
		try {
			// A bad value is reported and leaves the table empty; an out-of-scope event, or one
			// with no related events, fills a single row with the event itself.
			eventArray = m_eventDB.EventGetRelatedEvents(eventData);
		} catch(BadValueException e) {
			MessageHandler.getInstance().handleMessage(ControlPanel.getInstance(), new Message(0,e), e);
			return;
		} catch(OutOfScopeException e) {
			constructOneEvent(eventData,0);
			return;
		}
		
		if (eventArray.length == 0) {
			constructOneEvent(eventData,0);
			return;
		}
		
		// Each fetched event goes into the next row; out-of-scope events and read errors are
		// skipped, so rows stay contiguous.
		for (int i=0;i<eventArray.length;i++) {
			EventData thisEvent = null;
			try {
				thisEvent = m_eventDB.EventGetData(eventArray[i]);
				constructOneEvent(thisEvent,m_lastRow+1);
			} catch(OutOfScopeException e) {/// don't add this event to table
			} catch(IOException e) {
				MessageHandler.getInstance().handleMessage(ControlPanel.getInstance(), new Message(0,e), e);
			}
		}
	}
	
	public void constructOneEvent(EventData thisEvent, int row) {
		// Set first, so later rows append after this one even if a lookup below fails.
		m_lastRow = row;
		
		// Called before the event cell is built so the event text can be colored when source
		// exists.
		boolean hasSource = setFunctionName(thisEvent, row);
		try {
			JCString eventStr = new JCString();
			if (hasSource) {
				eventStr.add(m_color);
			}
			setCell(row,m_callstackColumn,Util.getImage(Util.CALLSTACK));
			addFlyoverCell(row,m_callstackColumn,m_callstackFlyoverMessage);
			
			eventStr.add(typeInEnglish(thisEvent.m_eventName));
			setCell(row,m_eventColumn,eventStr);
			setUserdata(row,m_eventColumn,thisEvent);
			
			// A NoSuchObjectException from either lookup skips the remaining cells and puts the
			// event's string argument 1 in the object column; a failure there is ignored.
			BaseData thread = VTDatabase.getInstance().getObject(thisEvent.m_thread,20);
			setCell(row,0,thread.bestName());
			setUserdata(row,0,thread);

			BaseData object = VTDatabase.getInstance().getObject(thisEvent.m_object, thisEvent.m_objectType);
			setCell(row,m_objectColumn,object.bestName());
			setUserdata(row,m_objectColumn,object);
		} catch (NoSuchObjectException e1) {
			try {
				setCell(row,m_objectColumn,m_eventDB.EventGetStringArg(thisEvent,1));
			} catch (VTException e2) {
			}
		}
	}

	/// try to set the function name. If source is available, then
	/// set the userdata at row,3 for the function
	/// column to be true. Else set it to false. Return the same value.
	/// in the no source case, if there is only a module name set it to that
	
	private boolean setFunctionName(EventData eventData, int row) {
		Location [] tL;
		String unmapped = "";
		// Set before the lookup so the column always holds a Boolean, which selectBegin casts when
		// handling clicks.
		setUserdata(row,m_functionColumn, Boolean.FALSE);
		try {
			tL = m_eventDB.EventGetLocation(eventData);
		} catch (NoSuchObjectException e) {
			return false;
		} catch (OutOfScopeException e) {
			return false;
		}
		for (int i=0;i<tL.length;i++) {
			if (unmapped.length() == 0) {
				unmapped = tL[i].m_name;
			}
			if (!tL[i].m_name.equals("") && (tL[i].hasSource())){
				setUserdata(row,m_functionColumn,Boolean.TRUE);
				if (tL[i].m_lineno > 0) {
					JCString s = new JCString();
					s.add(m_color);
					s.add(tL[i].m_name);
					setCell(row,m_functionColumn,s);
				} else {
					// Without a positive line number, the cell reads "name in file", with the file
					// name colored.
					JCString s = new JCString();
					s.add(tL[i].m_name);
					s.add(" in ");
					s.add(m_color);
					s.add(tL[i].m_filename);
					setCell(row,m_functionColumn,s);
				}
				return true;
			}
		}
		setCell(row,m_functionColumn,unmapped);
		return false;
	}
	
	/// hope to keep this map smallish so linear search will work
	
	private String typeInEnglish(String type) {
		for (int i=0;i<m_typeTranslatorArray.length;i++) {
			if (type.equals(m_typeTranslatorArray[i][0])) {
				return m_typeTranslatorArray[i][1];
			}
		}
		// Analysis types keep only their last dot-separated part, so a type ending in ".deadlock"
		// is shown as "deadlock"; other types appear unchanged.
		if (type.startsWith("analysis")) {
			return type.substring(type.lastIndexOf('.')+1);
		}
		return type;
	}
	
	///
	/// JCSelectListener interface
	///
	
	public void selectBegin(JCSelectEvent event) {
		Event		swingEvent = event.getEvent(); 
		boolean button1Clicked = true;
		
		if (event.getStateChange() == 2) {
			return;
		}
	
		int r = event.getRow();
		int c = event.getColumn();
		/// on blank space
		if (r == -1) {
			event.setAllowSelection(false);
			return;
		} else if (r > m_lastRow) {
			// Rows past m_lastRow hold no event data.
			return;
		}
				
		// Except on the callstack icon, clicks that miss the cell text do nothing.
		if (c != m_callstackColumn && !Util.textClickedOn(event,this)) {
			return;
		} 

		/// a click with the meta modifier (the popup button) opens
		/// the popup menus instead of the default action
		
		if (((swingEvent.modifiers & Event.META_MASK) != 0) && (event.getStateChange() == 1)) {
			button1Clicked = false;
		}
			
		// Thread and object cells hold BaseData; a plain click shows the object's attribute
		// window, creating one when none exists.
		if (c == 0 || c == m_objectColumn) {
			BaseData object = (BaseData) getUserdata(r, c);

			if (object == null) return;
			if (button1Clicked) {
				FrameView a = object.getAttributeWindow();
				if (a == null) {
					a = object.createAttributeWindow();
				}
				if (a != null) {
					a.setVisible(true);
				}
			} else {
				m_objPopup.show(this,swingEvent.x, swingEvent.y,object);
			}
		} 
		else if (c == m_functionColumn) { /// try to show the source
			EventData eventData = (EventData) getUserdata(r,m_eventColumn);
			if (button1Clicked) {
				// The Boolean stored by setFunctionName gates opening source, so plain clicks on
				// rows without source are ignored.
				if (!((Boolean)getUserdata(r,m_functionColumn)).booleanValue()){
					return;
				}
				EventAttributes.displayEventSource(eventData.m_eventNum,this);
			} else {
				// A new callstack popup is built for each meta click and is shown only when it has
				// a valid stack.
				m_callStackPopup = new CallStackPopup(this,eventData);
				if (m_callStackPopup.validStack()) {
					m_callStackPopup.show(this, swingEvent.x, swingEvent.y);
				}
			}
		}
		
		else if (c == m_eventColumn) {
			EventData data = (EventData) getUserdata(r, c);
			if (button1Clicked) {
				if (!((Boolean)getUserdata(r,m_functionColumn)).booleanValue()){
					return;
				}
				EventAttributes.displayEventSource(data.m_eventNum,this);
			} else {
				// No copy text is passed; this table's event popup has no Copy item.
				m_eventPopup.show(this,swingEvent.x,swingEvent.y,data,null);
			}
		}
		
		else if (c == m_callstackColumn) {
			// Only a plain click acts here, showing the event details; a meta click does nothing.
			event.setAllowSelection(false);
			EventData data = (EventData) getUserdata(r, m_eventColumn);
			if (button1Clicked) {
				m_eventPopup.showDetailsActionPerformed(data);
			}
		}
				
	}
	
	public void selectEnd(JCSelectEvent		event) {}
	
	/**
	 * Writes text only, with no userdata and no change to m_lastRow, so selectBegin ignores clicks
	 * on any row past m_lastRow.
	 */
	public void fillOneLine(int r, String thread, String event, String object, String function) {
		setCell(r,m_eventColumn,event);
		setCell(r,0,thread);
		setCell(r,m_objectColumn,object);
		setCell(r,m_functionColumn,function);
	}
	

}
