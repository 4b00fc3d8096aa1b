/*
 * Lists every object of one type code in a table that is filled lazily, and turns clicks on its
 * cells into navigation. refresh asks the EventDB for the ids of that type, filtered by the global
 * ShowSystemEvents and ShowDeletedObjects settings. It stores the ids in m_objects and sets only
 * the row count. The table then asks for rows through cellValue, and populateRow resolves each id
 * through VTDatabase, writes the cells and keeps the object as column 0 userdata. selectBegin
 * reads objects back from that userdata, so refresh must run before rows can be built or clicked.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.Location;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ObjectData;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Event;

import jclass.table.JCCellValueListener;
import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.table.JCValueEvent;
import jclass.util.JCString;

public class ObjectBrowserPanel extends VTBorderPanel
	implements JCSelectListener, JCCellValueListener
{
    protected EventDB m_edb;
    protected VTDatabase m_vtdb;
    protected GlobalState m_global;
    /**
     * Object ids from the last successful refresh, indexed by row in fetch order; null until the
     * first refresh. Sorting reorders the table rows but never this array.
     */
    protected long[] m_objects;

    protected ObjectPopup m_popup;

	ResizeableJCTable m_table;
        
    /**
     * Starts false, so the first header click sorts with direction argument 1 and sets it true.
     * The next click passes 0 and clears it, and clicks alternate from then on.
     */
    private boolean m_sortAscending;

    /**
     * Type code passed to ObjectGetAll and VTDatabase.getObject. Code 20, which ObjectBrowser
     * gives the thread panel, also turns on the start-routine column handling and the colored
     * column 3.
     */
    private int m_objectType;

    public ObjectBrowserPanel(int objectType, String[] columns)
    {
        m_objectType = objectType;
    
	    setLayout(new BorderLayout(0,0));
	    setBounds(1,1,441,315);
	    m_table = new ResizeableJCTable();

	    add("Center", m_table);

        m_edb = ProgramModel.getInstance().getEventDB();
        m_vtdb = VTDatabase.getInstance();
        m_global = GlobalState.getInstance();

        m_popup = setupTable(columns);
    }
    
    private ObjectPopup setupTable(String[] columns)
    {
        m_table.setNumColumns(columns.length);
        m_table.setColumnLabels(columns);
        
        m_table.setDoubleBuffer(true);
        m_table.setBorderSides(-998,
            -998, 8);
        m_table.setVertSBOffset(1);
    
        m_table.setPixelWidth(0, 100);
        m_table.setDatatype(-998, 0, 5);
        
        /// Set up for id column to be fixed width.
        m_table.setPixelWidth(1,40);
        m_table.fixedWidthColumn(1);
        m_table.setDatatype(-998, 1, 4);
        
        m_table.setPixelWidth(2, 80);
        m_table.setDatatype(-998, 2, 5);
        
        m_table.setPixelWidth(3, 120);
        m_table.setDatatype(-998, 3, 5);
        
        m_table.addSelectListener(this);
        m_table.addCellValueListener(this);
        
        return new ObjectPopup(m_table, true, true, false);
    }
    
    /**
     * Highlight the variable column as a link when the memory layout
     * is available.
     */
    public void enableMemoryLayoutLink()
    {
        if (ControlPanel.isMemoryLayoutAvailable()) {
            m_table.setForeground(-998, 2,
                 ColorDatabase.getDefObjectColor());
            m_table.setForeground(-1, 2, null);
        }
        else {
            m_table.setForeground(-998, 2, null);
        }
    }
    
    /**
     * Get a new list of data and populate the table.
     */
    public void refresh()
    {
        m_table.setRepaint(false);
        
        enableMemoryLayoutLink();
        
        // Bit value 1 follows ShowSystemEvents and 2 follows ShowDeletedObjects, so flags is 3
        // with both settings on and 0 with neither.
        int flags = m_global.getboolean("ShowSystemEvents") ?
                       1 : 0;
        if (m_global.getboolean("ShowDeletedObjects"))
            flags |= 2;
        
        try {
            // Dropping every cell makes populateRow rebuild rows from the new list instead of
            // leaving text from the old one.
            m_table.setCells(null);
            
            m_objects = m_edb.ObjectGetAll(m_objectType, flags);
                        
            m_table.setNumRows(m_objects.length);
        }
        catch(BadValueException v) {
            // m_objects is not reassigned when ObjectGetAll throws, so it keeps the previous list,
            // or stays null, while the table shows no rows.
            m_table.setNumRows(0);
        }
        
        m_table.setRepaint(true);
    }
    
    void openAttributeWindow(int row, boolean showTrace)
    {
        BaseData object = getObject(row, 0);
        if (object == null)
            // Invalid row, or no object there.
            return;
        // Reuses the object's existing attribute window when there is one instead of creating
        // another.
        FrameView attrs = object.getAttributeWindow();
        if (attrs == null)
            attrs = object.createAttributeWindow();
        attrs.setVisible(true);
    }
    
    /**
     * Return the object associated with the specific row
     */
    BaseData getObject(int row)
    {
        // Rows past the fetched id list have no object. An id the database no longer knows also
        // yields null, which populateRow turns into a cleared row.
        if (row >= m_objects.length)
            return null;
        long oid = m_objects[row];
        BaseData object = null;
        try {
            object = m_vtdb.getObject(oid, m_objectType);
        }
        catch(NoSuchObjectException e) {
        }
        return object;
    }

    /**
     * Return the object associated with the specific row and column
     */
    BaseData getObject(int row, int col)
    {
        // Reads the object stored by populateRow, so it is null for rows never built.
        return (BaseData) m_table.getUserdata(row, col);
    }

	// *****************************************************************************
	// Listener Methods.
	// *****************************************************************************

    public void selectBegin(jclass.table.JCSelectEvent e)
    {
        if (e.getStateChange() == 2)
            return;
        
        // Before the first refresh there is no id list: nothing to sort or open.
        if (m_objects == null || m_objects.length == 0)
            return;
            
        int row = e.getRow();
        if (row >= m_objects.length)
            // Blank row
            return;

        // Row -1 is the column header.
        if (e.getRow() == -1) {
            // Only single clicks sort. The second click of a double-click has clickCount 2 and
            // leaves the order the first click set.
            if (e.getEvent().clickCount < 2)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // Build all the cells in the table.
                for(int i=m_table.getNumRows()-1; i>=0; i--) {
                    if (m_table.getCell(i,0)==null) {
                        populateRow(i);
                    }
                }

				// Toggle sort direction as needed.
				if ( m_sortAscending )
				{
					m_table.sortByColumn( e.getColumn(), null, 0);
					m_sortAscending = false;
				}
				else
				{
					m_table.sortByColumn( e.getColumn(), null, 1);
					m_sortAscending = true;
				}
                
                setCursor(Cursor.getDefaultCursor());
            }
            return;
        }
        
        // verify that actual text was clicked
        if (!Util.textClickedOn(e, m_table))
            return;
        Event evt = e.getEvent();
        // Thread table only (code 20). A Meta- or Alt-click on this column does nothing, because
        // the column 0 and column 2 branches are not tried once this branch matches.
        if (m_objectType == 20 &&
            e.getColumn() == 3) {
            // clicked on the 'start-routine' column in the thread table
            if ((evt.modifiers &
                   (Event.META_MASK | Event.ALT_MASK)) == 0) {
                try {
                    // Regular click on the start routine
                    long addr = ProgramModel.getEventDB()
                        .ObjectGetStartRoutineAddress(
                                  getObject(row, 0));
                    Location loc =
                        ProgramModel.getEventDB()
                        .AddressGetLocation(addr);
                    // An address without line information reports AddressHasNoSource instead of
                    // opening the source view. Any exception from either lookup is reported as a
                    // message too.
                    if (!loc.hasSource()) {
                        MessageHandler.getInstance().handleMessage(
                            this, new Message(1,
                            "AddressHasNoSource", true));
                        return;
                    }
                    SourceView.getInstance().showSource(loc);
                }
                catch(Exception ex) {
                    MessageHandler.getInstance().handleMessage(
                        this, new Message(1, ex));
                }
                return;
            }
        }
        else if (e.getColumn() == 0) {
            // Meta-click opens the popup menu for the row's object at the click point; a plain
            // click opens its attribute window instead.
            if ((evt.modifiers & Event.META_MASK) != 0) {
                // When popping-up the menu, the object window remains closed.
                m_popup.show(m_table, evt.x, evt.y, getObject(row, 0));
            }
            else {
                openAttributeWindow(row, false);
            }
            return;
        }
        else if (e.getColumn() == 2) {
            // variable column
            if (ControlPanel.getInstance().getAppState() ==
                ControlPanel.STATE_EOF) {
                // The variable column only opens the memory layout while the application is at
                // the end of the trace.
                ObjectData obj = getObject(row, 0);
                // At any other application state a click on the variable column is ignored.
                ControlPanel.getInstance()
                   .showMemoryLayoutObject(obj.m_variableAddress);
            }
        }

    }
    
    public void selectEnd(JCSelectEvent e)
    {
    }

    public void cellValue(JCValueEvent e)
    {
        // The table asks for one cell's value, but the whole row is filled at once.
        populateRow(e.getRow());
    }
    
    private void populateRow(int row)
    {
        if (m_objects == null)
            return;
            
        BaseData object = getObject(row);
        if (object == null) {
            // An id that no longer resolves leaves a blank row rather than stale text.
            m_table.clearRow(row);
            return;
        }
        
        // Stored on column 0 only; click handling reads it from there whichever column was
        // clicked.
        m_table.setUserdata(row, 0, object);
        m_table.setCell(row, 0, object.bestName());
        m_table.setCell(row, 1, new Long(object.id()));
        m_table.setCell(row, 2, object.variableName());
        
        // Thread panel: column 3 holds a JCString made of the object's color followed by its type
        // text. Other panels store the plain type string there.
        if (m_objectType == 20) {

            /* For threads, column 3 holds a colored string built from
             * the object's color and type. */

            JCString jstr = new JCString("");
            jstr.add(object.color());
            jstr.add(object.objectType());
            m_table.setCell(row, 3, jstr);
        }
        else
            m_table.setCell(row, 3, object.objectType());
    }
}
