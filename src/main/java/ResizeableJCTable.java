import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import jclass.table.JCCellPosition;
import jclass.table.JCResizeCellEvent;
import jclass.table.JCResizeCellListener;
import jclass.table.JCTable;
import jclass.table.Table;
import jclass.util.JCSortInterface;
import jclass.util.JCString;
import jclass.util.JCqsort;

public class ResizeableJCTable extends VTJCTable implements Serializable,
                                                            JCResizeCellListener,
		                                            ComponentListener
{
    class SortOrder implements JCSortInterface
    {

    	public SortOrder (boolean sortAscending, JCSortInterface sortInterface) {
            m_ascending = sortAscending;
            defaultInterface = sortInterface;
    	}

    	public final boolean compare(Object a, Object b) {
            // nullObj is checked by identity, so only the shared placeholder, never an ordinary
            // empty string, is kept out of the plain comparison.
            if (a == nullObj) {
                return m_ascending;
            }
            if (b == nullObj) {
                if (m_ascending) {
                    return false;
                }
                return true;
            }
            return JCqsort.gt(a, b, defaultInterface);
    	}
	
	private boolean m_ascending;
	private JCSortInterface defaultInterface;
    }
    
    private int m_itemCount;
    class nullObject
    {
    	public String toString() {
    	    return new String("");
    	}
    }
    
    private Hashtable m_hashTable;
    private Flyover m_flyover;
    private boolean flyoverIsShowing = false;
    private boolean m_inlineFlyover = false;
    private Rectangle m_currentCell;
    private JCCellPosition m_cp;
    private boolean m_EmptyRowDisabled = false;
    private boolean m_CellContentFlyoversDisabled = false;
    
    Vector m_fixedWidthColumns = new Vector(5, 5);
    
    public ResizeableJCTable() {
	super();
	
	setLayout(null);
	addResizeCellListener(this);
	addComponentListener(this);
    }

    public void componentHidden(ComponentEvent event)
    {
    }
    
    /**
     * empty implementation of ComponentListener
     */
    public void componentMoved(ComponentEvent event)
    {
    }
    
    /**
     * method of ComponentListener
     * Invoked when the component's size changes.
     */
    public void componentResized(ComponentEvent event)
    {
    }

    /**
     * Method of ComponentListener 
     * Invoked when the component has been made visible.
     */
    public void componentShown(ComponentEvent event)
    {
    	handleResize();
    }
    
    /**
     * if this component is resized, must do the new size distribution
     */
    public void reshape(int x, int y, int width, int height)
    {
    	// Repainting stays off while the size changes; handleResize turns it back on when the
    	// columns are redistributed.
    	setRepaint(false);
		
    	super.reshape(x, y, width, height);
    	
    	handleResize();
    }
 
    /**
     * handle resizing table columns, spreading the available width
     * over the non-fixed columns in proportion to their current widths
     */
    private void handleResize() {
	setRepaint(false);
	
	// get available size
	int newW = getSize().width;
	
	int numCol = getNumColumns();
	int[] colW = new int[numCol];	
	int varWid = 0;
	int fixedWid = 0;
	int sumWid = 0;
	for (int i = 0; i < numCol; i++) {
	    colW[i] = getPixelWidth(i);
	    if (colW[i] <= 0) {
		// A column that reports no width is counted as 50 pixels, so it still gets a share and
		// varWid cannot be zero while a flexible column exists.
		colW[i] = 50; // some arbitrary value
	    }
	    if (m_fixedWidthColumns.contains(new Integer(i))) {
		fixedWid += colW[i];
	    }
	    else {
		varWid += colW[i];
	    }
	}
	if (getVertSB() != null) {
	    // Space for the vertical scrollbar, plus a 5 pixel margin, is taken off before any columns
	    // are sized.
	    newW -= getVertSB().getSize().width + 5;
	}
	newW -= fixedWid;
	for (int i = 0; i < numCol; i++) {
	    if (!m_fixedWidthColumns.contains(new Integer(i))) {
		// Each flexible column gets a share of the free width in proportion to its current width.
		// With 200 free pixels and widths 50 and 150, the new widths are 50 and 150. If every
		// column is fixed, varWid stays 0 and this loop does nothing.
		int newSize = (int)(newW * ((float)colW[i] / varWid));
		sumWid += newSize;
		setPixelWidth(i, newSize);
	    }
	}
	// fudge extra pixel widths resulting from casting to ints
	int extra = newW - sumWid;
	// The rounding remainder goes to the last non-fixed column only. With widths 33, 33, 33 and
	// 100 free pixels, the last column gets the remainder of 1.
	for (int i = numCol - 1; i >= 0; i--) {
	    if (!m_fixedWidthColumns.contains(new Integer(i))) {
		setPixelWidth(i, getPixelWidth(i) + extra);
		break;
	    }
	}
	// Calling setNumRows again refits the row count to the new height, so empty filler rows are
	// added or dropped.
	setNumRows(m_itemCount);
	setRepaint(true);
    }
    /**
     * Mark column number column as one whose width should not be flexed
     */    
    public void fixedWidthColumn(int column) {
	fixedWidthColumn(column, true);
    }
    /**
     * Mark column number column as one whose width should not be flexed
     * (fixed true) or should be flexed (fixed false)
     */    
    public void fixedWidthColumn(int column, boolean fixed) {
	if (fixed) {
	    if (!m_fixedWidthColumns.contains(new Integer(column))) {
		m_fixedWidthColumns.addElement(new Integer(column));
	    }
	}
	else {
	    m_fixedWidthColumns.removeElement(new Integer(column));
	}
    }

    /**
     * Find how many rows this table could display.
     */
    private int getNumRowsThatFit() {
	int realH = getBounds().height;
	boolean flip = false;
	// An empty table has no row 0 to measure, so a single row is added for the measurement and
	// removed afterwards.
	if (super.getNumRows() == 0) {
	    super.setNumRows(1);
	    flip = true;
	}
	Rectangle r = new Rectangle();
	getBounds(0, 0, r);
	int rowH = r.height;
	
	int realRows;
	// A zero row height would make the division fail, so 2 rows are assumed instead.
	if (rowH == 0) {
	    realRows = 2;
	}
	else {
	    // Integer division. A 100 pixel table with 22 pixel rows fits 4 rows.
	    realRows = realH/rowH ;
	}
	if (flip == true) {
	    super.setNumRows(0);
	}
	return realRows;
    }

    /**
     * Size the table by setting the number of rows.
     * Never set the number of rows to a value less than what will fit
     * (start offering a scrollbar when content is not being displayed if
     * more rows than what fit are being displayed)
     */
    public void setNumRows(int rows) {
	// drop the flyovers of rows that go away
	if (m_flyover != null && rows < m_itemCount) {
	    for (int row = m_itemCount - 1; row > rows - 1; row--)
		    removeFlyoverRow(row);
	}
	// m_itemCount records only the rows that hold data. The table underneath may have more rows,
	// used as filler.
	m_itemCount = rows;
	
	// with vertical scrollbar display policy 2 the standard setNumRows is used
	if (getVertSBDisplay() == 2) {
	    super.setNumRows(rows);
	    return;
	}

	int realRows = getNumRowsThatFit();
	// Have to account for labelRows space
	Vector labels = getColumnLabels();
	if (labels.isEmpty() == false) {
	    // The column label row takes up one row's height, so one fewer data row fits.
	    realRows--;
	}
	
	// Below the visible capacity, the table is padded up to realRows with placeholder rows. Unless
	// filler is disabled, each padded row is cleared to nullObj.
	if (rows >= realRows) {
	    // the table won't go empty
	    super.setNumRows(rows);
	}
	else { // fill the table
	    super.setNumRows(realRows);
	    if (m_EmptyRowDisabled == false) {
		for (int i = rows; i < realRows; i++) {
		    clearRow(i);
		}
	    }
	}
    } 

    /**
     * get the number of rows that actually have data.
     * Overrides Table class method because table is forced
     * to always have enough rows for all to fit without scrollbar.
     */
    public int getNumRows() {
	return m_itemCount;
    }
    
    /**
     * Default ResizeableJCTable behavior is to fill empty rows 
     * with an empty placeholder value (nullObj).
     * call this method to disable that default.
     * Default ResizeableJCTable behavior is to display "There are none." in
     * the first cell in an empty table.
     * call this method to disable that default.
     */
    public void DisableEmptyRowFiller() {
	m_EmptyRowDisabled = true;
    }
    
    /**
     * Default ResizeableJCTable behavior is to display cell contents
     * if the text width is greater than the column width.
     * call this method to disable that default.
     */
    public void DisableCellContentFlyovers() {
	m_CellContentFlyoversDisabled = true;
    }
    
    /**
     * Fill a row with the empty placeholder value; the first cell of
     * an empty table shows "There are none.".
     */
    public void clearRow(int row) {
	int numCols = getNumColumns();	
	for (int i = 0; i < numCols; i++) {
	    setCell(row, i, nullObj);
	}
	// The message appears only when the table holds no data rows, and only in row 0.
	if (row == 0 && m_itemCount == 0) {
	    setCell(0, 0, "There are none.");
	}
    }

    /**
     * No cells are selected while the table has no data rows.
     */
    public Vector getSelectedCells() {
	if (m_itemCount == 0) {
	    return new Vector();
	}
	return super.getSelectedCells();
    }
    
    /**
     * Overridden to ensure table is not empty when a selected row is deleted.
     */
    public boolean deleteRows(int startRow, int numRows) {
	// The data count is read before the delete, so the new count is total minus numRows. A failed
	// delete still calls setNumRows to refill the bottom rows.
	int total = getNumRows();
	boolean retStatus = super.deleteRows(startRow, numRows);
	if (retStatus == true) {
	    // get flyovers to line up correctly
	    slideFlyovers(startRow, numRows); 
	    setNumRows(total - numRows);
	}
	else {
	    // This refreshes the bottom rows
	    setNumRows(total);
	}
	return retStatus;
    }

    /**
     * Flyovers must get slid too!
     * This is extra overhead, but it has to be done to make them line up
     * properly after the delete.
     */
    private void slideFlyovers(int startRow, int numRows) {
	if (m_flyover == null) {
	    return;
	}
	// Each surviving row takes the flyover of the row numRows below it. A missing source entry
	// clears the target, so no stale flyover is left.
	for (int row = startRow; row < m_itemCount - numRows; row++) {
	    for (int col = 0; col < getNumColumns(); col++) {
		Point p = new Point(row + numRows, col);
		Object content = m_hashTable.get(p);
		if (content != null) {
		    addFlyoverCell(row, col, content);
		}
		else {
		    removeFlyoverCell(row, col);
		}
	    }
	}
    }

    /**
     * Fatter sorting method that makes sure rows filled with nullObj
     * always end up at the bottom of an ascending sort and at the top
     * of a descending sort.
     */
    public boolean sortByColumn(int colNum, JCSortInterface sortObj, int method) {
	// To get the nullObject on the bottom of the sort
	JCSortInterface theSortObj = sortObj;
	// The wrapped comparator is used only when filler rows exist, meaning the underlying row count
	// is greater than the data count. It is used only for method 0 (ascending) and method 1
	// (descending).
	if (getNumRows() < super.getNumRows()) {
	    if (method == 0) { // ascending
		theSortObj = new SortOrder(true, sortObj);
	    }
	    else if (method == 1) { // descending
		theSortObj = new SortOrder(false, sortObj);
	    }
	}
	return super.sortByColumn(colNum, theSortObj, method);
    }

    /**
     * A single shared placeholder instance. Both filler rows and SortOrder rely on comparing
     * against this exact object.
     */
    private final nullObject nullObj = new nullObject();
    
    private Render m_renderer = new Render() {

	    public void render (Graphics g, Object o, Insets insets) {
		if (g == null) {
		    return;
		}

		// Light yellow background
		if (m_inlineFlyover == false) {
		    // The yellow box and outline are drawn only for a flyover shown below the cell. An
		    // inline flyover is drawn over the cell without them.
		    Rectangle r = g.getClipBounds();
		    g.setColor(new Color(255, 255, 200));
		    g.fillRect(0, 0, r.width, r.height);
		
		    // outline
		    g.setColor(Color.black);
		    g.drawRect(0, 0, r.width - 1, r.height - 1);
		}

		if( o instanceof JCString )
		{
		    ( (JCString)o ).draw( getParent(), 
				      g, 
				      new Rectangle( g.getClipBounds().x, 
						     g.getClipBounds().y + insets.top, 
						     g.getClipBounds().width,
						     g.getClipBounds().height ),
				      1 );
		}
		else if (o instanceof String) {
		    FontMetrics fm = g.getFontMetrics();
		    if (fm == null) {
			return;
		    }

		    int xPos = insets.left;
		    int yPos = insets.top + fm.getMaxAscent();

		    g.drawString((String)o, xPos, yPos);
		}
	    }
	    public int getWidth(Object o) {
		// The size is measured with the table's own Graphics. When that is unavailable, fixed
		// fallbacks are used: 100 for width and 20 for height.
		Graphics g = ResizeableJCTable.this.getGraphics();
		if (g == null) {
		    return 100;
		}
		if( o instanceof JCString ) {
		    Font font = g.getFont();
		    g.dispose();
		    if (font==null) return 100;
		    return ((JCString)o).getWidth( getParent(), font );
		}
		else if (o instanceof String) {
		    FontMetrics fm = g.getFontMetrics();
		    g.dispose();
		    if (fm == null) {
			return 100;
		    }
		    return fm.stringWidth((String)o);
		}
		else {
		    g.dispose();
		    return 100; // arbitrary
		}
	    }
	    public int getHeight(Object o) {

		Graphics g = ResizeableJCTable.this.getGraphics();
		if (g == null) {
		    return 20; // arbitrary 
		}

		if( o instanceof JCString ) {
		    Font font = g.getFont();
		    g.dispose();
		    if (font==null) return 20;
		    return ((JCString)o).getHeight( getParent(), font );
		}
		else if (o instanceof String) {
		    FontMetrics fm = g.getFontMetrics();
		    g.dispose();
		    if (fm == null) {
			return 20; // arbitrary 
		    }
		    return fm.getMaxAscent() + fm.getMaxDescent() ;
		}
		else {
		    g.dispose();
		    return 20;
		}
	    }
	};
    
    /*
     *  Implement JCResizeCellListener Interface
     */

	public void resizeCellBegin(JCResizeCellEvent e)
	{
	}
	
	public void resizeCellEnd(JCResizeCellEvent e)
	{
	    int numCol = getNumColumns();
	    for (int i = 0; i < numCol; i++) {
		int pixWidth = getPixelWidth(i);
		int charWidth = getCharWidth(i);
	    }

	    int col = e.getColumn();
	    int  cW = e.getCurrentColumnWidth();
	    int  nW = e.getNewColumnWidth();
	    
	    // The column after the resized one takes up the difference, so the total width stays the
	    // same. The last column has no next column to adjust.
	    if (col + 1 >= numCol) {
		return;
	    }
	    if (cW > nW) {
		setPixelWidth(col + 1, getPixelWidth(col + 1) + (cW - nW));
	    }
	    else {
		setPixelWidth(col + 1, getPixelWidth(col + 1) - (nW - cW));
	    }
	}
    
    
    /*
     * Flyover methods
     */
    public boolean mouseDown(Event event, int x, int y) {

	if( m_flyover != null && m_flyover.isShowing() ) {

	    // The flyover window sits over the table, so the event's coordinates are made relative to
	    // the table. The label row height is removed, and the event is retargeted to the first
	    // child component.
	    Dimension containerOffset = getNestedComponentOffset();

	    event.x = event.x - containerOffset.width;
	    event.y = event.y - containerOffset.height;

	    Vector labels = getColumnLabels();
	    if( labels != null && labels.isEmpty() == false )
	    {
		Rectangle labelsRect = new Rectangle();
		getBounds(0, 0, labelsRect);
		event.y -= labelsRect.height;
	    }

	    event.target = getComponents()[0];

	}

	return super.mouseDown(event, x, y);
    }

    public boolean mouseUp(Event event, int x, int y) {

	return super.mouseUp(event, x, y);
    }

    public boolean mouseExit(Event event, int x, int y) {

	if (m_flyover != null) {
	    // An inline flyover is hidden on exit only when its window is no longer showing, because
	    // the pointer may have moved onto the flyover itself.
	    if ((m_inlineFlyover == false && flyoverIsShowing == true) ||
		(m_inlineFlyover == true && m_flyover.isShowing() == false)) {
		showFlyover(false);
	    }
        }

	return super.mouseExit(event, x, y);
    }
    
    public boolean mouseMove(Event event, int x, int y)
    {
	if (m_flyover == null) {
	    /* initiate flyovers..... */
	    initiateFlyovers();
	}
	if (m_flyover != null) {

	    // An inline flyover is not made to follow the mouse, so it is treated as not showing and
	    // the search runs again.
	    if (flyoverIsShowing == true && m_inlineFlyover == true) {
		flyoverIsShowing = false;
	    }
	    // If flyover is showing, then we want flyover to move with mouse,
	    // else flyover window looks frozen
 
	    if (flyoverIsShowing == true) {
		if (m_currentCell.contains(x,y)) {
		    m_flyover.updatePosition(x, m_currentCell.y + m_currentCell.height);
		    return super.mouseMove(event, x, y);
		}
		else {
		    showFlyover(false);
		}
	    }
	    
	    if (flyoverIsShowing == false) { // if we have to go looking for a flyover
		if (event == null) {
		    return super.mouseMove(event,x, y);
		}
		JCCellPosition cp = eventToCell(event);
		if (cp == null) {
		    return super.mouseMove(event, x, y);
		}
		
		// After an inline flyover, moving to another cell closes it. The search resumes on the
		// next move.
		if (m_cp != null && (cp.row != m_cp.row || cp.column != m_cp.column)) {
		    showFlyover(false);
		    m_cp = null;
		    return super.mouseMove(event,x, y);
		}

		Point p = new Point(cp.row, cp.column);
		Object content = m_hashTable.get(p);
		if (content == null) {

		    /*
		     * Without an actual flyover, we can still display the
		     * cell content.  At this point in the code, grab the flyover
		     * info and later decide what to do with it
		     */
		    /* Disallow all of the cell-content flyover behavior if called for */
		    if (m_CellContentFlyoversDisabled == false){

			Object cellContent = getCell(cp.row, cp.column);
			if (cellContent != null) {
			    if( cellContent instanceof JCString )
				try{
				    content = ((JCString)cellContent).getString();
				} catch( RuntimeException e ) {}
			    else if( cellContent instanceof String )
				try{
				    content = ((String)cellContent).toString();
				} catch( RuntimeException e ) {}
			}
			
			// Decide whether to display the flyover 
			if (content != null && getBounds(p.x,p.y, m_currentCell) == true) {
			    /*
			     * Show flyover if the content width is larger than the cell
			     * width.  The subtracted 5 is necessary to cover up fuzz.
			     */
			    if (getFontMetrics(getFont()).stringWidth((String)content) > m_currentCell.width - 5) {
				showFlyover(true);
				Rectangle labelsRect = new Rectangle();
				// Row -1 is the label row. The cell rectangle is shifted down by its height so the
				// flyover lines up under the labels.
				if (getBounds(-1, 0, labelsRect)) {
				    m_currentCell.y += labelsRect.height;
				}
				
				// place the flyover over the cell
				m_flyover.display(this, m_currentCell.x, m_currentCell.y +1, content);
				
				m_inlineFlyover = true;
				m_cp = eventToCell(event);
			    }	      
			}
		    }
		}
		else { // flyover has content
		    if (content != null && getBounds(p.x, p.y, m_currentCell) == true) {
			showFlyover(true);
			Rectangle labelsRect = new Rectangle();
			if (getBounds(-1, 0, labelsRect)) {
			    m_currentCell.y += labelsRect.height;
			}

			// offset the y so the flyover shows up below cell
			m_flyover.display(this, x, y + m_currentCell.height + 5, content);
			m_inlineFlyover = false;
		    }
		} 
	    } 
	}

	return super.mouseMove(event, x, y);
    }

    
    /** 
     * Create the flyaway container and register with hashtable to keep track of
     * what to display
     */
    public void initiateFlyovers() {
	// The flyover is created only once. The content table is created here too, so add and remove
	// methods check m_flyover before using it.
	if( m_flyover != null )
	    return;
	int borderWidth = 3;
	m_currentCell = new Rectangle();
	m_flyover = new Flyover( Util.getParentFrame(this), borderWidth, ColorDatabase.getInstance().getTableBackground(), m_renderer );
	m_flyover.addFlyoverListener(
				     new FlyoverListener() {
					     public void flyoverMousePressed(MouseEvent e) {
						 // Mouse events on the flyover are passed on to the table's first child
						 // component, and then the flyover closes.
						 ResizeableJCTable.this.getComponents()[0].dispatchEvent(e);
					     	 ResizeableJCTable.this.showFlyover(false);
					     }
					     public void flyoverMouseReleased(MouseEvent e) {
						 ResizeableJCTable.this.getComponents()[0].dispatchEvent(e);
					     	 ResizeableJCTable.this.showFlyover(false);
					     }
					     public void flyoverMouseClicked(MouseEvent e)  {
						 ResizeableJCTable.this.getComponents()[0].dispatchEvent(e);
					     	 ResizeableJCTable.this.showFlyover(false);
					     }
					 }
				     );
	
	m_hashTable = new Hashtable();   
    }
    /**
     * Use one of these methods to store flyover content.
     */	
    public void addFlyoverCell(int row, int col, Object flyoverContent) {
	// Content added before initiateFlyovers has run is dropped.
	if (m_flyover == null) {
	}
	else {
	    if (isCell(row, col))
		m_hashTable.put(new Point(row, col), flyoverContent);	
	}
    }
    public void addFlyoverRow(int row, String flyoverContent) {
	if (m_flyover == null) {
	}
	else {
	    int columns = getNumColumns();
	    for (int col = 0; col < columns; col++) {
		m_hashTable.put(new Point(row, col), flyoverContent);	
	    }
	}
    }
    public void addFlyoverCol(int col, String flyoverContent) {
	if (m_flyover == null) {
	}
	else {
	    // Only rows that currently hold data get the column's flyover.
	    for (int r = 0; r < m_itemCount; r++) {
		m_hashTable.put(new Point(r, col), flyoverContent);	
	    }
	}
    }

    private void removeFlyoverRow(int row) {
	if (m_flyover == null) {
	    return;
	}
	if (m_hashTable == null) {
	    return;
	}
	for (int col = 0; col < getNumColumns(); col++) {
	    m_hashTable.remove(new Point(row, col));
	}
    }

    private void removeFlyoverCell(int row, int col) {
	if (m_flyover == null) {
	    return;
	}
	if (m_hashTable == null) {
	    return;
	}
	m_hashTable.remove(new Point(row, col));
    }

    private void showFlyover(boolean yesOrNo) {
	flyoverIsShowing = yesOrNo;
	if( yesOrNo == false )
	    m_flyover.remove();
    }

	
    public void mouseClicked(MouseEvent e)
    {
	dispatchEvent(e);
	showFlyover(false);
    }
	
    public void mouseEntered(MouseEvent e)
    {
	dispatchEvent(e);
    }
    
    public void mouseExited(MouseEvent e)
    {
	dispatchEvent(e);
	showFlyover(false);
    }
    
    public void mousePressed(MouseEvent e)
    {
	dispatchEvent(e);
    }
    
    public void mouseReleased(MouseEvent e)
    {
	dispatchEvent(e);
	showFlyover(false);
    }

    Dimension getNestedComponentOffset() 
    {

	// getLocationOnScreen throws when the component is not showing. The offset is then taken as
	// zero.
	try
	{
	    Point original = getLocationOnScreen();
	    Point nested = getRoot().getLocationOnScreen();

	    return new Dimension(original.x - nested.x, original.y - nested.y);
	}
	catch( java.awt.IllegalComponentStateException e )
	{
	    return new Dimension(0, 0);
	}
    }

    Component getRoot()
    {
	Component ret = this;
	while (ret.getParent() != null)
	    ret = ret.getParent();
	return ret;
    }


}
