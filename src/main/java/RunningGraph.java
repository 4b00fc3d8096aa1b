/*
 * A Panel that plots stacked thread-state counts against a left scale and the event rate against a
 * right scale, one column per fixed time interval, with violation icons, a time axis and a
 * horizontal scrollbar. updateNow receives each event and samples thread summaries from the event
 * database at most once per interval. addToGraph stores each sample in parallel ring arrays
 * bounded by m_startValue and m_endValue, and m_droppedElements turns ring offsets into absolute
 * interval numbers. Drawing is deferred: updateDisplay marks the off-screen image stale and
 * requests a repaint, and paint rebuilds the image before copying it. createNewImage must run with
 * a positive size, on resize or reset, before the graph is drawn, because it computes the
 * geometry, scales, label spacing, legend widths and scrollbar bounds. Mouse clicks map a column
 * back to its event to open thread states, an alarm dialog or a popup menu.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.VTException;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

/**
 * The panel is its own listener for everything it owns: the constructor registers it for component
 * and mouse events and for scrollbar adjustments, and both popups route their checkbox to its
 * itemStateChanged.
 */
public class RunningGraph extends Panel
  implements Serializable, ComponentListener, MouseListener, ItemListener, AdjustmentListener 
{
    /**
     * Object to display the popup menu.
     */
    static class CpuLinesPopup extends VTPopupMenu
    {
        /**
         * Initialize the class.
         */
        CpuLinesPopup(RunningGraph g)
        {
            graph = g;

            graph.setBackground(ColorDatabase.getInstance().getBackground());
            // The checkbox reports to the graph, whose itemStateChanged reads the new state from
            // whichever item fired.
            m_item = new CheckboxMenuItem("Show CPU Lines");
            m_item.addItemListener(graph);
        
            this.add(m_item);
            // The popup is attached to the graph panel it is later shown over.
            g.add(this);
        }
    
        public void show(Component origin, int x, int y)
        {
            // The checkbox is refreshed from the graph's flag on every show, because the flag can
            // also change through the event popup's item or start from the value stored in
            // GlobalState.
            m_item.setState(graph.m_showCpuLines);
            super.show(origin, x, y);
        }
      
        CheckboxMenuItem m_item;
        private RunningGraph graph;
    }

    /**
     * Object to display the event popup menu.
     */
    static class GraphEventPopup extends EventPopup
    {
        /**
         * Initialize a EventPopup.
         */
        GraphEventPopup(RunningGraph g)
        {
            super(g, null, false, true);
            graph = g;

	    graph.setBackground(ColorDatabase.getInstance().getBackground());
            // This is the same toggle as in CpuLinesPopup, appended to the event popup and also
            // routed to itemStateChanged.
            m_item = new CheckboxMenuItem("Show CPU Lines");
            m_item.addItemListener(graph);
        
            this.add(m_item);
        }

        public void show(Component origin, int x, int y, EventData ev)
        {
            // Synchronized on every show for the same reason as in CpuLinesPopup.
            m_item.setState(graph.m_showCpuLines);
            super.show(origin, x, y, ev, null);
        }
     
        CheckboxMenuItem m_item;
        private RunningGraph graph;
    }

    public RunningGraph()
    {
        // A null layout manager means the only child, the scrollbar, keeps whatever bounds
        // createNewImage gives it.
        super(null);

        m_labelFont = Util.getTextFont();
        // The scale font is the text font two points smaller.
        m_scaleFont = new Font(m_labelFont.getName(), Font.PLAIN, m_labelFont.getSize()-2);
        // The series colors come from the thread-state color table; the legend reuses these same
        // fields so its squares match the polygons.
        m_runningThreadColor = ColorDatabase.getInstance().getThreadStateColor(1);
        m_blockedThreadColor = ColorDatabase.getInstance().getThreadStateColor(2);
        m_readyThreadColor = ColorDatabase.getInstance().getThreadStateColor(3);
        m_terminatedThreadColor = ColorDatabase.getInstance().getThreadStateColor(5);
        m_lockBlockedThreadColor = ColorDatabase.getInstance().getThreadStateColor(32);
        m_deadlockedThreadColor = ColorDatabase.getInstance().getThreadStateColor(16);
        m_suspendedThreadColor = ColorDatabase.getInstance().getThreadStateColor(64);
        m_eventRateColor = Color.blue;
        m_background = ColorDatabase.getInstance().getTableBackground();
        m_foreground = Color.black;

        addComponentListener(this);            
        addMouseListener(this);
        // Before layout the size is usually zero, so no image is made here; componentResized or
        // reset builds it once the panel has a real size.
        Dimension d = this.getSize();
        m_width = d.width;
        m_height = d.height;
    
        m_iHeight = 0;
        m_iWidth = 0;
        m_image = null;

        // Both maxima start at 1, so only a larger total or rate triggers a rescale in addToGraph.
        m_maxRate = 1;
        m_maxThreads = 1;
        m_displayTerminated = false;
        m_displayDeadlocked = false;
        
        // These are parallel arrays, one slot per interval, all indexed by the same ring
        // positions.
        m_blockedThreads = new int[m_maxValues];
        m_lockBlockedThreads = new int[m_maxValues];
        m_violationEvents = new long[m_maxValues];
        m_multiViolationEvents = new boolean[m_maxValues];
        m_runningThreads = new int[m_maxValues];
        m_readyThreads = new int[m_maxValues];
        m_terminatedThreads = new int[m_maxValues];
        m_deadlockedThreads = new int[m_maxValues];
        m_eventRate = new int[m_maxValues];
        m_events = new long[m_maxValues];
        // Equal start and end indexes mean an empty ring; starting at slot 10 has no effect beyond
        // where the first element lands.
        m_startValue = m_endValue = 10;
        // lastElement() of an empty ring is the slot before start, here slot 9, which is cleared.
        m_events[lastElement()] = 0;
        m_selectedEvent = 0;
        m_currentViolationEvent = 0;
        m_currentViolationCount = 0;
        // The default interval is 1,000,000 time units per column; setInterval changes it.
        m_interval = 1000000L;
        m_droppedElements = 0;
        m_firstDisplayed = m_startValue;
        m_showLastElement = false;

        // Listening to its own scrollbar lets the user scroll back through older columns.
        scrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
        scrollbar.addAdjustmentListener(this);
        add(scrollbar);
    }

    /**
     * total counts displayable elements and visible counts those from m_firstDisplayed to the end,
     * capped at the columns that fit. If everything fits, both become m_graphTickNum so the thumb
     * fills the track. For example, with 35 columns, 100 displayable elements and m_firstDisplayed
     * 65 elements after start, the scrollbar gets value 65, visible 35 and maximum 100.
     */
    void updateScrollbar() {
        int total = numberOfElements();
        int visible = (m_endValue - m_firstDisplayed + m_maxValues) % m_maxValues;

        if (visible > m_graphTickNum) {
            visible = m_graphTickNum;
        }
        if (visible >= total) {
            total = visible = m_graphTickNum;
        }

        // The scrollbar value is the offset of the first shown column from the ring start, not a
        // raw ring index.
        int first = (m_firstDisplayed - m_startValue + m_maxValues) % m_maxValues;
        scrollbar.setValues(first, visible, 0, total);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // The inverse mapping: nthElement turns the scrollbar offset back into a ring index.
        int value = e.getValue();
        // Repainting happens only when the first column really moves.
        if (m_firstDisplayed != nthElement(value)) {
            m_firstDisplayed = nthElement(value);
            updateDisplay();
        }
    }

    // ///  Rings of values ///////////////////////////////////////

    boolean isEmpty() { 
        // The ring is empty exactly when start and end coincide.
        if (m_startValue != m_endValue) {
            return false;
        }
        return true; 
    }
    boolean isFull() { 
        // One slot always stays unused so that full and empty differ; the 1000-slot ring holds at
        // most 999 elements.
        if (m_startValue != nextElement(m_endValue)) {
            return false;
        }
        return true; 
    }    
    int firstElement() { 
        return m_startValue; 
    }
    int endElement() { 
        return m_endValue; 
    }
    int nextElement(int i) {
        // Wraps around, so nextElement(999) is 0.
        return (i+1)%m_maxValues;
    }
    int previousElement(int i) {
        // Adding m_maxValues before the modulo keeps the result non-negative, so
        // previousElement(0) is 999.
        return (i+m_maxValues-1)%m_maxValues;
    }
    int lastElement() { 
        // This is the newest stored element, the slot before end; when the ring is empty it is
        // only a placeholder index.
        return (m_endValue+m_maxValues-1)%m_maxValues;
    }
  /**
   * Get number of displayable elements in the ring table to display. If
   * m_showLastElement is false, do not count the last element. Since it is 
   * not complete, it is only used for internal computations and  its values 
   * are not displayed.
   * 
   * @return number of displayable elements in the ring table.  
   */
    int numberOfElements()
    { 
        // The distance from start to end modulo the ring size, e.g. start 990 and end 5 gives 15
        // elements.
        int nElements = (m_endValue-m_startValue+m_maxValues)%m_maxValues;

        // The newest element is still accumulating, so it is hidden unless updateNow asked for it.
        if(!m_showLastElement && nElements > 0)
            return nElements-1;
        else
            return nElements;
    }
    int numberOfElementsAfter(int n)
    { 
        // Counts elements from ring index n up to but not including end, e.g. end 5 and n 998
        // gives 7.
        return (m_endValue-n+m_maxValues)%m_maxValues;
    }
    int nthElement(int n)
    { 
        // Converts an offset from the oldest element into a ring index, wrapping past the array
        // end.
        return (m_startValue+n)%m_maxValues;
    }
    int addElement() {
        // When full, the oldest element is discarded; counting it in m_droppedElements keeps
        // elementTime and the time labels absolute.
        if(isFull()) {
            m_startValue = nextElement(m_startValue);
            m_droppedElements++;
        }
        int i = m_endValue;
        m_endValue = nextElement(m_endValue);
        // Returns the slot just claimed, which the caller fills.
        return i;
    }

    // Calculate the time of the beginning of the first element
    long firstElementTime() {
        // The ring's first slot covers the interval numbered m_droppedElements, so its start time
        // is that number times the interval.
        return m_droppedElements * m_interval;
    }

    // Calculate the ring buffer entry which holds the (averaged)
    // values for that time (create a new entry if necessary)

    int targetElement(long time) {
        // Each slot covers the times after its start up to and including its end. With an interval
        // of 1,000,000 and no dropped elements, time 2,500,000 gives t = 2,499,999 / 1,000,000 =
        // 2, the third slot, while time 1,000,000 gives t = 0.
        int t = (int)((time-firstElementTime()-1) / m_interval);

        // A time far outside the ring's span restarts the ring at index 0, and m_droppedElements
        // is set so the new first slot contains that time.
        if (t > m_maxValues || t < 0) {
            m_droppedElements = (int)(time / m_interval);
            if (m_droppedElements < 0) { 
                m_droppedElements = 0;
            }
            m_firstDisplayed =  m_startValue = m_endValue = 0;
            return 0;
        } else {
            // In range, the slot is t steps after the oldest element; the slot may not exist yet,
            // and addToGraph appends up to it.
            return (m_startValue + t + m_maxValues) % m_maxValues;
        }
    }
    // Return the time for the beginning of the data 
    // displayed in an element
    long elementTime(int i) { 
        // With 40 dropped elements, an interval of 1,000,000 and i three slots after start, this
        // returns 43 × 1,000,000.
        return (m_droppedElements + (i-firstElement()+m_maxValues)%m_maxValues) * m_interval; 
    }

  /**
   * Create a new image.
   *
   */
    private void createNewImage() 
    {
        // The image and geometry are rebuilt only when the panel size differs from the current
        // image size; reset clears m_iHeight to force a rebuild.
        if(m_iHeight == m_height && m_iWidth == m_width) {
            return;
        }

        // createImage needs a positive size, so the panel waits until it has been laid out.
        if(m_height < 1 ||  m_width < 1) {
            return; 
        }

        m_iHeight = m_height;
        m_iWidth = m_width;
        m_image = createImage(m_iWidth, m_iHeight);

        // m_size grades the height: 3 shows the legend and all scale labels, while smaller sizes
        // show only the top label and gain 10 pixels of plot height.
        if(m_iHeight > 100)
            m_size = 3;
        else if(m_iHeight > 95)
            m_size = 2;
        else
            m_size = 1;
        if(m_size == 3)
            m_scaleBottom = m_iHeight - BOTTOM_AREA_HEIGHT;
        else
            m_scaleBottom = m_iHeight - BOTTOM_AREA_HEIGHT + 10;
        // The plot height is rounded to a multiple of 4 plus 5, so the four scale steps fall on
        // whole pixels; with a height of 220, m_scaleBottom is 174 and m_leftHeight is 164 + 5 =
        // 169.
        m_leftHeight = m_scaleBottom - 10;
        m_leftHeight = (m_leftHeight / 4) * 4 + 5;
        m_leftX = 50;

        // We want to make sure that intervals are of integer size and an
        // integer number of intervals will fit in the graph display
        m_graphWidth = ((m_iWidth - 50 - m_leftX) / m_graphTickWidth) * m_graphTickWidth + 1;
        // For a width of 670: (670 − 100) / 16 = 35 columns, so m_graphWidth is 561,
        // m_graphTickNum is 35 and m_rightX is 611.
        m_graphTickNum = m_graphWidth / m_graphTickWidth;
        m_rightX = m_leftX  + m_graphWidth;

        // This order is needed: the scales use m_leftHeight and the label indent measures text on
        // m_image, and the legend and tick-label spacing also need the image's font metrics.
        setScaleRange(m_maxThreads, m_maxRate);
        setupGraphTickLabels();
        initLegendInfo();
       
        // Below 45 pixels of height the scrollbar gets empty bounds and so is not shown.
        if(m_iHeight < 45)
            scrollbar.setBounds(0,0,0,0);
        else
            scrollbar.setBounds(m_leftX + 1, m_iHeight - SCROLLBAR_HEIGHT, 
                                m_graphWidth - 1, SCROLLBAR_HEIGHT);

        // The number of columns may have changed, so the thumb size is recomputed.
        updateScrollbar();
    }

    /**
     * Set a numerical range for left and right scales.
     *
     * @param maxThreads  maximum thread count for the left scale, 0 to keep it.
     * @param maxRate     maximum event rate for the right scale, 0 to keep it.
     */
    private void setScaleRange(int maxThreads, int maxRate) 
    {
        int maxLeft, minLeft;
        int maxRight, minRight;

        Debug.out.println("Set Range " + maxThreads + " " + maxRate);
        // A zero argument leaves that scale as it is. Above 6 threads the left maximum gets 30%
        // headroom and is rounded up to a multiple of 8 (up to 30 threads) or 20; e.g. 20 threads
        // gives 26, then 32, and 50 threads gives 65, then 80.
        if(maxThreads != 0) {
            minLeft=0;
            if(maxThreads <= 6) {
                 maxLeft = 8;
            } else {
                maxLeft = maxThreads + (int) (maxThreads*0.3);

                if(maxThreads <= 30) {
                    maxLeft = ((maxLeft + 8 - 1) / 8) * 8;
                } else {
                    maxLeft = ((maxLeft + 20 - 1) / 20) * 20;
                }

            }                    
            // m_leftFactor is pixels per thread; 169 pixels over a maximum of 8 is about 21 pixels
            // per thread.
            m_leftFactor = ((float) m_leftHeight)/ maxLeft;
            // Labels and their indent are rebuilt only when the maximum changes. The indent is
            // measured from the widest (top) label, so without an image (no size yet) they wait
            // for createNewImage.
            if(maxLeft != m_leftMax && m_image != null) {
                m_leftLabels = computeScaleLabels(maxLeft);
                m_leftMax = maxLeft;
                m_leftLabelIndent = this.m_image.getGraphics().getFontMetrics().stringWidth(m_leftLabels[3]) + 5;
            }
        }
    
        // Rates up to 80 use a scale of 100 and up to 800 use 1000; beyond that 30% headroom is
        // added and rounded up to thousands, e.g. 2000 gives 2600, then 3000.
        if(maxRate != 0) {
            minRight=0;
            if(maxRate <= 80) {
                maxRight = 100;
            } else if(maxRate <= 800) {
                maxRight = 1000;
            } else {
                maxRight = maxRate + (int) (maxRate*0.3);
                maxRight = ((maxRight + 1000 - 1) / 1000) * 1000;
            }

            // Both scales share the left plot height, so the two series line up on the same pixel
            // range.
            m_rightFactor = ((float) m_leftHeight) / maxRight;
            // Right labels need no text measurement, so unlike the left ones they are rebuilt even
            // before an image exists.
            if(maxRight != m_rightMax) {
                m_rightLabels = computeScaleLabels(maxRight);
                m_rightMax = maxRight;
            }    
        }
    }

    /**
     * Compute gap between labels on the time axis so that they don't overlap.
     */
    private void setupGraphTickLabels()
    {
        // The label width is measured on a sample string of the time label's shape.
        int labelWidth = this.m_image.getGraphics().getFontMetrics().stringWidth("00.00.00");

        m_graphLabelGap = 5;
        // The gap starts at every 5 columns and doubles until 16-pixel columns leave 10 pixels of
        // slack; a label 50 pixels wide gives 5 × 16 = 80 ≥ 60, so a label every 5 columns.
        while(m_graphLabelGap * m_graphTickWidth < labelWidth + 10) {
            m_graphLabelGap *= 2;
        }
    }

  /**
   * Compute labels for vertical axis
   *
   * @param  max vertical axis max value
   */
    String[] computeScaleLabels(int max)
    {
        // Four labels at quarter steps of max using integer division; max 8 gives 2, 4, 6, 8 and
        // max 1000 gives 250, 500, 750, 1000.
        int num = 4;
        int i;
        int inc;
        String labels[] = new String[num];

        inc = max / 4;

        for (i=1; i<=num; i++) {
            // Values of 100,000 or more are shown in thousands, so a max of 400,000 yields 100K to
            // 400K.
            if(inc*i < 100000) {
                labels[i-1] = Integer.toString(inc*i);
            } else {
                labels[i-1] = Integer.toString(inc*i/1000) + "K";
            }
        }
        return labels;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Both popups' checkboxes lead here, so the state is read from the item that fired.
        m_showCpuLines = ((CheckboxMenuItem)e.getSource()).getState();
        // Saving the flag in GlobalState makes later graphs start with it, through the field
        // initializer of m_showCpuLines.
        GlobalState.getInstance().set("ShowCpuLines",m_showCpuLines);
        updateDisplay();
    }
    
    /**
     * The flag is static, so it is shared by every RunningGraph; while set, the plot turns light
     * gray and drawFFMessage shows a banner.
     */
    static boolean m_ff;
    public void startFastForward()
    {
        m_ff = true;
        Debug.out.println("Starting fast forward operation");
        updateDisplay();
    }

    public void stopFastForward()
    {
        m_ff = false;
        Debug.out.println("Ending fast forward operation");
        updateDisplay();
    }

  /**
   * Handle Mouse clicked events.
   * This routine handles all mouse clicked events triggered by the user
   * clicking on a location on the graph.
   * If a click occurs on an event, it shows the thread state, the alarm or
   * the event popup for it. 
   * If no event is selected, and the right button is pressed, it shows the 
   * CpuLinesPopup menu. 
   * 
   * @param e MouseEvent mouse click event.
   */
  public void mouseClicked(MouseEvent e)
  { 
    EventData ev;
    long eventNum;
    int modifiers = e.getModifiers();

    // Ignore middle button clicks
    if((modifiers & InputEvent.BUTTON2_MASK) != 0)
    {
        // Middle-button clicks do nothing.
        return;
    }
    
    // Get the Event Number.
    eventNum = selectedEvent(e.getX(), e.getY());
    
    // If no event was clicked.
    if (eventNum == 0)
    {
        // If right button was clicked.
        if((modifiers & InputEvent.BUTTON3_MASK) == 0)
        {
            // A left click on empty space does nothing.
            return;
        }
        else
        {
           // Create the CpuLinesPopup if it doesn't exist and show it.
           if(m_cpuLinesPopup == null)
           {
                // The popup is built on first use and reused afterwards.
                m_cpuLinesPopup = new CpuLinesPopup(this);
           }
           m_cpuLinesPopup.show(this, e.getX(), e.getY());
           return;
        }
    }

    // An event was clicked.
    try
    {
        // Retrieve the event data for the event.
        ev = EventCache.getInstance().retrieve(eventNum);
        // selectedEvent has just stored the clicked column unless the click hit a violation icon,
        // so a non-zero value needs a repaint to move the selection marker.
        if(m_selectedEvent != 0)
            updateDisplay();
    
        // If the left button is pressed
        if((modifiers & InputEvent.BUTTON1_MASK) != 0) {
            // m_selectedEvent is still zero only for a click below the axis on a column with a
            // violation, so that case opens the alarm dialog; every other left click shows the
            // thread states of the column's event.
            if(m_selectedEvent == 0 && ev.m_violatedRule != 0)
            {
	        AlarmDialog ad;
                // The rule is looked up by the event's violated-rule number as an index into the
                // rule list; if that entry is null, no dialog opens.
                Rule rule = (Rule)
                    RuleSetupDialog.getInstance().getRules().elementAt(ev.m_violatedRule);
                if(rule == null)
                    return;
                ad = new AlarmDialog(ControlPanel.getInstance(), false, ev, 
                                     rule, false);
                ad.show();
            }
            else
                ThreadState.display(ev, this);
        }

        // RIGHT BUTTON PRESSED.
        else if((modifiers & InputEvent.BUTTON3_MASK) != 0)
        {
           // Create the GraphEventPopup if it doesn't exist and show it.
           if(m_eventPopup == null)
           {
               
               // Created once and reused; the panel background is set again after the popup's
               // constructor has set it.
               m_eventPopup = new GraphEventPopup(this);
               setBackground(ColorDatabase.getInstance().getBackground());
	   }

           // The popup receives the clicked event so its actions apply to it.
           m_eventPopup.show(this, e.getX(), e.getY(), ev);
           return;
        }

    
    }
    catch(OutOfScopeException se) { m_selectedEvent = 0; }
    catch(VTException ve) {
        // Other retrieval failures are reported to the user, while an out-of-scope event only
        // clears the selection.
        MessageHandler.getInstance().handleMessage(this,
            new Message(0, "Unable to determine the callstack.", 
            false), ve);
    }
  }


  public void mouseEntered(MouseEvent e){}
  public void mouseExited(MouseEvent e){}

    public void mousePressed(MouseEvent e){}

  /**
   * Implement required MouseListener functions
   */
  public void mouseReleased(MouseEvent e){} //dummy

  public void setInterval(int newInterval)
    {
        // The start of the newest element is captured under the old interval so the restarted ring
        // can begin at the same point in time.
        long current = elementTime(lastElement());
        long oldInterval = m_interval;

        m_interval = newInterval;

        if (oldInterval != m_interval) {
            if (m_interval != 0) {
                if (m_interval < oldInterval) {
                    // When the interval shrinks, the rate per column shrinks by the same ratio;
                    // e.g. going from 1,000,000 to 100,000 with a right max of 3000 gives 3000 /
                    // 10 − 9 = 291, which setScaleRange rounds to a scale of 1000.
                    m_rightMax = m_rightMax / ((int)(oldInterval / m_interval)) - 9;
                }
                setScaleRange(m_maxThreads, m_rightMax);
                // The new ring's first slot starts at the captured time, measured in new
                // intervals.
                m_droppedElements = (int)(current / m_interval);
            }
            // Any change of interval discards all stored columns; a zero next-update time makes
            // the next event take a sample at once.
            m_firstDisplayed = m_startValue = m_endValue = 0;
            m_nextUpdateTime = 0;
            m_maxRate = 1;
        }
    }

    public void  updateNow(EventData ev, boolean showLast)
    {
        long stats[] = null;
        boolean update = false;

        // A zero interval turns sampling off; setInterval allows it, and updateGraphData checks it
        // too.
        if (m_interval == 0)
            return;

        // Called to turn on/off the last interval in the display
        if (ev == null && showLast) {
            // A null event with showLast only reveals the newest, still-accumulating column and
            // scrolls to it; in every other case ev is dereferenced and must not be null.
            m_showLastElement = true;
            updateDisplayPosition();
            updateDisplay();
            return;
        }

        // Violations between samples are counted and the newest one remembered; addToGraph
        // attaches them to the column it writes.
        if (ev.m_violatedRule != 0) {
           m_currentViolationCount++;
           m_currentViolationEvent = ev.m_eventNum;
           update = true;
        }

        // A sample is taken once the event's time reaches the next interval boundary, or whenever
        // showLast is passed.
        if (ev.m_time >= m_nextUpdateTime || showLast) {
            m_showLastElement = showLast;
            try {
                stats = ProgramModel.getEventDB().SummaryGet(1, 0);
            } catch (BadValueException toy) {
            }
            // A failed or empty summary is replaced by zeros, so the column is still written.
            if (stats == null) {
                stats = new long[12];
            }

            // The summary fields at indexes 1, 2, 8, 9, 10 and 11 supply total, active, running,
            // terminated, deadlocked and lock-blocked counts.
            updateGraphData(ev, 0, (int) stats[1], (int) stats[2], 
                            (int)stats[8], (int)stats[9], (int)stats[10], (int)stats[11]);
            ProgramModel.getEventDB().WarpSaveCurrent();

            update = true;
        }
        // Next sample time: the end of the newest column, elementTime of the last element plus one
        // interval.
        m_nextUpdateTime = elementTime(lastElement()) + m_interval;

        // A violation alone also repaints, even when no sample was taken.
        if(update)
            updateDisplay();
    }

  private void  updateDisplayPosition() 
  {

      // The view follows the newest data: with 50 displayable elements and 35 columns the first
      // shown is offset 15, and fewer elements than columns start at the oldest.
      if (this.numberOfElements() > m_graphTickNum) {
          m_firstDisplayed = nthElement(numberOfElements() - m_graphTickNum);
      }
      else {
          m_firstDisplayed = m_startValue;
      }
      updateScrollbar();
  }

  private void  updateGraphData(EventData ev, int count, int total, int active, 
                    int running, int terminated, int deadlocked, int lockBlocked) 
  {

      if(m_interval == 0)
          return;

      // The optional terminated and deadlocked series stay drawn, once any sample has had them,
      // until reset.
      if (deadlocked > 0)
          m_displayDeadlocked = true;
      if (terminated > 0)
          m_displayTerminated = true;

      addToGraph(ev, 0, 0, total, active, running, terminated, deadlocked, lockBlocked);
      updateDisplayPosition();
  }

    
    private void addToGraph(EventData ev, int cpu, 
                            int waiting, int total, int active, int running,
                            int terminated, int deadlocked, int lockBlocked) {

        // Set maximum number of total threads
        if(total > m_maxThreads) {
            // A new peak thread total rescales only the left axis.
            m_maxThreads = total;
            setScaleRange(m_maxThreads, 0);
        }

        // Find the element or new element which captures the new data
        int position = targetElement(ev.m_time);
        int entryRate;

        // Set event rate
        if (isEmpty()) {
            // The first element has no earlier count to compare with, so its rate is 0.
            entryRate = 0;
        }
        else if (position != lastElement()) {
            // When the sample lands past the newest column, the events since that column are
            // spread over the gap; e.g. 60 new events across 3 columns gives 20 per column.
            entryRate = (int)(ev.m_eventNum - m_events[lastElement()]) / ((position - lastElement() + m_maxValues) % m_maxValues);
        }
        else {
            // When the sample refines the newest column, its rate is measured from the column
            // before it.
            entryRate = (int)(ev.m_eventNum - m_events[previousElement(position)]);
        }

        // A new peak rate rescales only the right axis.
        if (entryRate > m_maxRate) {
            m_maxRate = entryRate;
            setScaleRange(0, entryRate);
        }

        int pos;
    
        // The loop either overwrites the newest column or appends columns one by one up to the
        // target, filling skipped intervals with the same values.
        do {
            if (position == lastElement()) {
                pos = position;
                // Overwriting keeps a violation already recorded in this column if no new one
                // arrived.
                if (m_multiViolationEvents[pos]) {
                    m_currentViolationCount = 2;
                }
                if (m_currentViolationEvent == 0) {
                    m_currentViolationEvent = m_violationEvents[pos];
                }
            }
            else {
                pos = addElement();
                // The target is recomputed after each append, since a full ring drops its oldest
                // element and the same time then maps one slot earlier.
                position = targetElement(ev.m_time);
            }

            // The thread arrays hold stacked heights, drawn tallest first so each later band
            // covers the bottom of the earlier one. For total 10, terminated 2, active 6,
            // lock-blocked 1, deadlocked 0 and running 3, the heights are 10, 8, 5, 4, 4 and 3.
            m_eventRate[pos] = entryRate;
            m_events[pos] = ev.m_eventNum;
            m_terminatedThreads[pos] = total;
            m_blockedThreads[pos] = total - terminated;
            m_lockBlockedThreads[pos] = active - terminated + lockBlocked;
            m_deadlockedThreads[pos] = active - terminated + deadlocked;
            m_readyThreads[pos] = active - terminated;
            m_runningThreads[pos] = running;
            m_violationEvents[pos] = m_currentViolationEvent;
            m_multiViolationEvents[pos] = m_currentViolationCount > 1;

            // Only the first column written receives the pending violation; gap columns appended
            // after it get none.
            m_currentViolationCount = 0;
            m_currentViolationEvent = 0;
	
        } while (pos != position);
    }


  /**
   * Create a string label for timestamp.
   *
   * If the element is time aligned to m_graphLabelGap, return it. Otherwise 
   * return null;
   */
    private String tickTimeLabel(int pos) 
    {
        // The column's absolute interval number decides the labels, so they stay on the same
        // columns while the ring scrolls; with a gap of 5, intervals 40 and 45 are labeled.
        if(((m_droppedElements + (pos-m_startValue+m_maxValues)%m_maxValues)%m_graphLabelGap) == 0) {
            // Shorter intervals get more fractional digits in the label: 2 for 10,000 and 1 for
            // 100,000.
            if(m_interval == 10000L) {
                return Util.shortFormatTime(elementTime(pos), 2);
            }
            if(m_interval == 100000L) {
                return Util.shortFormatTime(elementTime(pos), 1);
            }
	
            return Util.shortFormatTime(elementTime(pos), 0);
        } else {
            return null;
        }
    }

  /**
   * Get the EventNumber if an event is present.
   *
   * This routine determines whether one of the elements plotted in the graph
   * is present in ('x','y') and returns the event number of the element.
   *    
   * If no element is selected (user clicks area away from an event) return 0;
   * @param x  x-position of the click.
   * @param y  y-position of the click.
   */
    private long selectedEvent(int x,  int y)
    {
    
        // Columns are 16 pixels wide starting at m_leftX + 1 from the first shown element, the
        // same layout updateDisplayImage draws.
        int pos = m_firstDisplayed;

        m_selectedEvent = 0;
        for (int xPosition = m_leftX + 1; pos != endElement(); pos = nextElement(pos))
        {
            if (x >= xPosition && x < xPosition + m_graphTickWidth) {
                // A click below the axis on a column with a violation selects the violating event
                // without setting m_selectedEvent, which mouseClicked uses to open the alarm
                // dialog.
                if(y > m_scaleBottom) {
                    if(m_violationEvents[pos] != 0) {
	                  // There was a violation.
                      return m_violationEvents[pos];
                    }
                }
                // The column index is kept too, because the same event number can fill several gap
                // columns and only the clicked one gets the marker.
                m_selectedEvent = m_events[pos];
                m_selectedEventCol = pos;
                return m_events[pos];
            }
            xPosition = xPosition + m_graphTickWidth;
        }
        // 0 means no column was hit.
        return 0;	
    }
 
    /**
     * Get the icon for the Event Number.
     * @param eventNum  event number for which the icon is required 
     * @return Image Icon for the event.
     */
    private Image getErrorIcon(long eventNum)
    {
        EventData ev;
    
        try 
        {
            // A failed retrieval returns null, and the caller then draws no icon.
            ev = EventCache.getInstance().retrieve(eventNum);
        }
        catch(VTException e) { 
            return null;
        }

        return Util.getEventIcon(ev);
    }

    private void updateDisplay() 
    {
        // Only a flag and a repaint request within 50 ms; the image is rebuilt in paint, so
        // several updates in a burst cost a single redraw.
        m_updateNecessary = true;
        repaint(50L); 
    }
    
    private void updateDisplayImage() 
    { 
        int xPosition;
        int terminatedYPosition;
        int blockedThreadsYPosition;
        int lockBlockedThreadsYPosition;
        int readyThreadsYPosition;
        int runningThreadsYPosition;
        int deadlockedThreadsYPosition;

        // Nothing can be drawn before createNewImage has produced an image and a plot height.
        if(m_height < 1 ||  m_width < 1) {
            return;
        }
        if(m_iHeight < 1 ||  m_iWidth < 1) {
            return;
        }

        if(m_leftHeight < 1) {
            return;
        }

        Graphics g = m_image.getGraphics();
        g.setColor(this.getBackground());
        // The side margins take the panel background, while the plot area gets the table
        // background or light gray during fast forward.
        g.fillRect(0, 0, m_leftX, m_iHeight);
        g.fillRect(m_rightX, 0, m_rightX, m_iHeight);

        g.setColor(m_background);
        if (m_ff) {
            g.setColor(Color.lightGray);
        }
        g.fillRect(m_leftX, 0, m_graphWidth, m_iHeight);
        // The scales are drawn before the clip because their labels lie outside the plot; legend
        // and data are then clipped to the plot.
        drawScales(g);
        g.setClip(m_leftX, 0, m_graphWidth, m_iHeight);

        drawLegend(g);    

        xPosition = m_leftX + 1;

        // The previous-point values start at the first shown column's values, so its segment
        // starts level.
        int rateLast = m_scaleBottom - (int)(m_eventRate[m_firstDisplayed]*m_rightFactor);
        int blockedLast = m_scaleBottom - (int)(m_blockedThreads[m_firstDisplayed]*m_leftFactor);
        int lockBlockedLast = m_scaleBottom - (int)(m_lockBlockedThreads[m_firstDisplayed]*m_leftFactor);
        int readyLast = m_scaleBottom - (int)(m_readyThreads[m_firstDisplayed]*m_leftFactor);
        int runningLast = m_scaleBottom - (int)(m_runningThreads[m_firstDisplayed]*m_leftFactor);
        int terminatedLast = m_scaleBottom - (int)(m_terminatedThreads[m_firstDisplayed]*m_leftFactor);
        int deadlockedLast = m_scaleBottom - (int)(m_deadlockedThreads[m_firstDisplayed]*m_leftFactor);

        int num = 0;
        int pos;

        Point lastPoint = null;

        for (pos = m_firstDisplayed; pos != endElement();  pos = nextElement(pos)) {

            // Drawing stops when the columns are full or, unless showLast was requested, at the
            // incomplete newest element.
            if(++num > m_graphTickNum) {
                break;
            }
	
            if(!m_showLastElement && pos == lastElement()) {
                break;
            }
            xPosition = xPosition + m_graphTickWidth;

            // The terminated height is always computed because its outline is drawn even when the
            // terminated area is hidden.
            terminatedYPosition = m_scaleBottom - (int)(m_terminatedThreads[pos]*m_leftFactor);
            if(m_displayTerminated) {
                g.setColor(m_terminatedThreadColor);
                Polygon terminatedThreads = new Polygon();

                // Each band is a trapezoid from the previous column's height to this one's, down
                // to the axis.
                terminatedThreads.addPoint(xPosition - m_graphTickWidth, terminatedLast);
                terminatedThreads.addPoint(xPosition, terminatedYPosition);
                terminatedThreads.addPoint(xPosition, m_scaleBottom);
                terminatedThreads.addPoint(xPosition - m_graphTickWidth, m_scaleBottom);

                g.fillPolygon(terminatedThreads);
            }
            // Fill order from tallest to shortest stacked height makes each band visible only
            // where it exceeds the next.
            g.setColor(m_blockedThreadColor);

            blockedThreadsYPosition = m_scaleBottom - (int)(m_blockedThreads[pos]*m_leftFactor);
            Polygon blockedThreads = new Polygon();
      
            blockedThreads.addPoint(xPosition - m_graphTickWidth, blockedLast);        
            blockedThreads.addPoint(xPosition, blockedThreadsYPosition);
            blockedThreads.addPoint(xPosition, m_scaleBottom);
            blockedThreads.addPoint(xPosition - m_graphTickWidth, m_scaleBottom);

            g.fillPolygon(blockedThreads);

            blockedLast = blockedThreadsYPosition;

	
            g.setColor(m_lockBlockedThreadColor);

            lockBlockedThreadsYPosition = m_scaleBottom - (int)(m_lockBlockedThreads[pos]*m_leftFactor);
            Polygon lockBlockedThreads = new Polygon();
      
            lockBlockedThreads.addPoint(xPosition - m_graphTickWidth, lockBlockedLast);        
            lockBlockedThreads.addPoint(xPosition, lockBlockedThreadsYPosition);
            lockBlockedThreads.addPoint(xPosition, m_scaleBottom);
            lockBlockedThreads.addPoint(xPosition - m_graphTickWidth, m_scaleBottom);

            g.fillPolygon(lockBlockedThreads);

            lockBlockedLast = lockBlockedThreadsYPosition;

            if(m_displayDeadlocked) {
	
                g.setColor(m_deadlockedThreadColor);
                deadlockedThreadsYPosition = m_scaleBottom - (int)(m_deadlockedThreads[pos]*m_leftFactor);
                Polygon deadlockedThreads = new Polygon();
      
                deadlockedThreads.addPoint(xPosition - m_graphTickWidth, deadlockedLast);
                deadlockedThreads.addPoint(xPosition, deadlockedThreadsYPosition);
                deadlockedThreads.addPoint(xPosition, m_scaleBottom);
                deadlockedThreads.addPoint(xPosition - m_graphTickWidth, m_scaleBottom);

                g.fillPolygon(deadlockedThreads);
                deadlockedLast = deadlockedThreadsYPosition;
            }

            g.setColor(m_readyThreadColor);

            readyThreadsYPosition =  m_scaleBottom - (int)(m_readyThreads[pos]*m_leftFactor);
            Polygon readyThreads = new Polygon();
      
            readyThreads.addPoint(xPosition - m_graphTickWidth, readyLast);
            readyThreads.addPoint(xPosition, readyThreadsYPosition);
            readyThreads.addPoint(xPosition, m_scaleBottom);
            readyThreads.addPoint(xPosition - m_graphTickWidth, m_scaleBottom);

            g.fillPolygon(readyThreads);
            readyLast = readyThreadsYPosition;

            g.setColor(m_runningThreadColor);

            runningThreadsYPosition = m_scaleBottom - (int)(m_runningThreads[pos]*m_leftFactor);
            Polygon runningThreads = new Polygon();
            
            runningThreads.addPoint(xPosition - m_graphTickWidth, runningLast);
            runningThreads.addPoint(xPosition, runningThreadsYPosition);
            runningThreads.addPoint(xPosition, m_scaleBottom);
            runningThreads.addPoint(xPosition - m_graphTickWidth, m_scaleBottom);

            g.fillPolygon(runningThreads);
            runningLast =  runningThreadsYPosition;

            // A foreground line traces the total, separating terminated from waiting where they
            // meet.
            g.setColor(m_foreground);
            // To differentiate terminated from blocked
            g.drawLine(xPosition - m_graphTickWidth, terminatedLast, 
                       xPosition, terminatedYPosition);
            terminatedLast = terminatedYPosition;

            g.setColor(m_eventRateColor);
            int rateYPosition = m_scaleBottom - (int)(m_eventRate[pos]*m_rightFactor);
      
            // The rate line is drawn one pixel up and again at its own height, making it two
            // pixels thick, with a dot at the previous point only while the rate is above zero.
            g.drawLine(xPosition - m_graphTickWidth - 1, rateLast - 1, 
                       xPosition - 1, rateYPosition - 1);

            if(rateYPosition < m_scaleBottom) {
                g.drawLine(xPosition - m_graphTickWidth - 1, rateLast, 
                           xPosition - 1, rateYPosition);
                g.fillOval(xPosition - m_graphTickWidth - 1- 1, rateLast - 1 - 1, 
                           4, 4);
            }
            rateLast = rateYPosition;

            // Violation icons sit in the strip between the time axis and the scrollbar; "..."
            // marks a column with more than one violation.
            if(m_violationEvents[pos] != 0) {
                Image errImage = getErrorIcon(m_violationEvents[pos]);
                if(errImage != null) {
                    g.drawImage(errImage, xPosition - m_graphTickWidth, 
                                m_iHeight - errImage.getHeight(null) - SCROLLBAR_HEIGHT, null);
                    if(m_multiViolationEvents[pos]) {
                        g.setColor(m_foreground);
                        g.drawString("...", xPosition - m_graphTickWidth + errImage.getWidth(null), 
                                     m_iHeight - SCROLLBAR_HEIGHT - 2);
                    }
                }
            }

            // The marker is placed only on the exact column clicked, matching event and column.
            if(m_events[pos] == m_selectedEvent && pos == m_selectedEventCol) {
                lastPoint = new Point(xPosition, 22);
            }

            g.setColor(m_foreground);
            String label;
            // Labeled columns get a longer tick and their time text below the axis.
            if ((label = tickTimeLabel(pos)) != null) {
                g.drawLine(xPosition - m_graphTickWidth, m_scaleBottom, xPosition - m_graphTickWidth, m_scaleBottom + 15);
                g.drawString(label, xPosition + 2 - m_graphTickWidth, m_scaleBottom + 15);
            }
        }

        if(m_showCpuLines) {
            int cpu;
            int cpuy;
            int previousCpuy = m_scaleBottom;

            // Always draw a line for the highest CPU
            for(cpu = 1; cpu <= m_cpus; ++cpu) {
                cpuy = m_scaleBottom - (int)(cpu*m_leftFactor);
                // Lines closer than 3 pixels to the previous one are skipped, but the highest CPU
                // is always drawn. At 1 pixel per thread every gap is 1, so only the top line
                // appears; at 21 pixels per thread all lines appear.
                if(cpuy < (previousCpuy-2) || cpu == m_cpus) {
                    g.setColor(m_cpuTickColor);
                    g.drawLine(m_leftX, cpuy, m_rightX, cpuy);
                }
                previousCpuy = cpuy;
            }	
        }
    
    
        // The selection marker is a 3-pixel-wide vertical bar from near the top down to the axis.
        if(lastPoint != null) {
            g.setColor(m_foreground);
            g.drawLine(lastPoint.x + 1, lastPoint.y+2, lastPoint.x + 1, m_scaleBottom);
            g.drawLine(lastPoint.x, lastPoint.y+2, lastPoint.x, m_scaleBottom);
            g.drawLine(lastPoint.x - 1, lastPoint.y+2, lastPoint.x - 1, m_scaleBottom);
        }
    
        if(m_ff) {
            drawFFMessage(g);
        }
        g.dispose();

        // Clearing the flag lets paint reuse the image until the next updateDisplay.
        m_updateNecessary = false;
    }

    void drawFFMessage(Graphics g) 
    {
        int hGap = 8;
        int vGap = 8;
        Image icon = Util.getImage(Util.FF);
        String message = "Analysis suspended";
        // The banner reads "Analysis suspended" while the control panel reports fast forwarding,
        // and otherwise a warning that no events arrive.
        if(!ControlPanel.getInstance().FastForwarding()) {
            icon = Util.getImage(Util.SEV_WARNING_SMALL);
            message = "No events being received";
        }
        FontMetrics fm = g.getFontMetrics();
        int sWidth = fm.stringWidth(message);
        int sHeight = fm.getHeight();
        int iWidth = icon.getWidth(null), iHeight = icon.getHeight(null);

        // Width is gap, icon, gap, text, gap, and height is the taller of icon and text plus 8
        // pixels above and below, centered over the plot above the scrollbar.
        int width = hGap + iWidth + hGap + sWidth + hGap;
        int height = (iHeight > sHeight) ? iHeight : sHeight;
        
        height += vGap + vGap;

        int xPos = m_leftX + (m_graphWidth - width)/2;
        int yPos = (m_iHeight - height)/2 - SCROLLBAR_HEIGHT;

        
        g.setColor(m_background);
        g.fillRect(xPos, yPos, width, height);
	    
        g.setColor(this.getBackground());
        // Three nested raised rectangles give the banner a thick beveled edge.
        g.draw3DRect(xPos, yPos, width, height, true);
        g.draw3DRect(xPos + 1, yPos + 1, width - 2, height - 2, true);
        g.draw3DRect(xPos + 2, yPos + 2, width - 4, height - 4, true);
        g.setColor(m_foreground);

        g.drawImage(icon, xPos + hGap, yPos + (height - iHeight)/2, null);
        g.drawString(message, xPos + hGap + iWidth + hGap, 
                     yPos + (height - sHeight)/2 + fm.getMaxAscent()); 	    
    }


    public void  update(Graphics g)
    {
        // Skipping the default clear before paint avoids flicker, since the image covers the whole
        // panel.
        this.paint(g);
    }

    public void paint(Graphics g) 
    {
        // Before an image exists only the default painting runs.
        if(m_iHeight < 1 ||  m_iWidth < 1) {
            super.paint(g);
            return;
        }
        if(m_updateNecessary) {
            // The image is rebuilt only when updateDisplay marked it stale; otherwise the last
            // image is redrawn.
            updateDisplayImage();
        }
        super.paint(g);
        g.drawImage(m_image, 0,0, null);
    }

    private void initLegendInfo() {
        // The eight entries are a "Threads:" heading followed by seven colored keys; the *_INDEX
        // constants name positions in these arrays.
        m_legendCount = 8;
        m_legendStrings = new String[m_legendCount];
        m_legendColors = new Color[m_legendCount];
        m_legendIncrs = new int[m_legendCount];
        m_legendDrawFlags = new boolean[m_legendCount]; 

        m_legendStrings[0] = "Threads: ";
        m_legendColors[0] = Color.black;
        m_legendStrings[1] = "Running";
        m_legendColors[1] = m_runningThreadColor;
        m_legendStrings[2] = "Ready";
        m_legendColors[2] = m_readyThreadColor; 
        m_legendStrings[3] = "Blocked";
        m_legendColors[3] = m_lockBlockedThreadColor;
        m_legendStrings[4] = "Waiting";
        m_legendColors[4] = m_blockedThreadColor;
        m_legendStrings[5] = "Terminated";
        m_legendColors[5] = m_terminatedThreadColor;
        m_legendStrings[6] = "Deadlocked";
        m_legendColors[6] = m_deadlockedThreadColor;
        m_legendStrings[7] = "Suspended";
        m_legendColors[7] = m_suspendedThreadColor;
    
        FontMetrics fm = m_image.getGraphics().getFontMetrics();

        int gap = fm.stringWidth("  ");

        // Advance widths let drawLegend and legendWidth step across the entries without measuring
        // text again; the heading gets two gaps after it.
        m_legendIncrs[0] = fm.stringWidth(m_legendStrings[0]) + gap + gap;

        for(int i = 1; i < m_legendCount; ++i) {
            m_legendIncrs[i] = fm.stringWidth(m_legendStrings[i]) + gap;
            // The 12 extra pixels per key leave room for the colored square in front of each
            // label.
            m_legendIncrs[i] += 12;
        }

        for(int i = 0; i < m_legendCount; ++i) {
            m_legendDrawFlags[i] = true;
        }

        // Don't normally draw optional values
        m_legendDrawFlags[BLOCKED_INDEX] = false;
        // Blocked, Terminated, Deadlocked and Suspended start hidden; drawLegend and legendWidth
        // set them per call.
        m_legendDrawFlags[TERMINATED_INDEX] = false;
        m_legendDrawFlags[DEADLOCKED_INDEX] = false;
        m_legendDrawFlags[SUSPENDED_INDEX] = false;

        // The legend height is a text line plus the square's offset and size.
        m_legendHeight = fm.getHeight() + (LEGEND_SQUARE_SIZE + LEGEND_SQUARE_Y);
    }

    public int legendTextOffset() {
        // Distance from the top of the legend to the bottom of its squares.
        return LEGEND_SQUARE_SIZE + LEGEND_SQUARE_Y;
    }
    public int legendHeight() {
        return m_legendHeight;
    }

    public int legendWidth(boolean displayBLOCKED, boolean displayTERMINATED,
                           boolean displayDEADLOCKED, boolean suspended) {
        
        // This sets the same flags drawLegend sets, so the width matches what drawLegend with
        // these arguments would advance, heading included.
        m_legendDrawFlags[BLOCKED_INDEX] = displayBLOCKED;
        m_legendDrawFlags[TERMINATED_INDEX] = displayTERMINATED;
        m_legendDrawFlags[DEADLOCKED_INDEX] = displayDEADLOCKED;
        m_legendDrawFlags[SUSPENDED_INDEX] = suspended;

        int width = 0;

        for(int i = 0; i < m_legendCount; ++i) {
            if(m_legendDrawFlags[i]) {
                width += m_legendIncrs[i];
            }
        }
        return width;
    }
    private void drawLegend(Graphics gc) {
        // The legend appears only at the largest size grade, where the plot has room above the
        // data.
        if(m_size != 3) {
            return;
        }

        int indent = m_leftX  + 10;

        // Blocked is always listed here and Suspended never; Terminated and Deadlocked follow
        // whether the data has shown them.
        if(drawLegend(gc, indent, 0, m_foreground, true, m_displayTerminated,
                      m_displayDeadlocked, false) < m_rightX - 60) {

            // Only show this if there is enough space
            indent = m_rightX - 60;
            // The Events key goes 60 pixels left of the right edge, and only if the thread legend
            // ended before that point.
            gc.setColor(m_eventRateColor);
            gc.fillRect(indent, LEGEND_SQUARE_Y, LEGEND_SQUARE_SIZE, LEGEND_SQUARE_SIZE);
            gc.setColor(m_foreground);
            gc.drawString("Events", indent + LEGEND_SQUARE_SIZE + 2, LEGEND_Y);
        }
    }
    public int drawLegend(Graphics gc, int indent, int startY, Color textColor,
                          boolean displayBLOCKED, boolean displayTERMINATED,
                          boolean displayDEADLOCKED, boolean suspended) {

        // The flags set here persist in the shared arrays until the next call that sets them.
        m_legendDrawFlags[BLOCKED_INDEX] = displayBLOCKED;
        m_legendDrawFlags[TERMINATED_INDEX] = displayTERMINATED;
        m_legendDrawFlags[DEADLOCKED_INDEX] = displayDEADLOCKED;
        m_legendDrawFlags[SUSPENDED_INDEX] = suspended;

        int y = startY + LEGEND_SQUARE_Y;
        int strY = startY + LEGEND_Y;

        gc.setColor(textColor);
        gc.drawString(m_legendStrings[0], indent, strY);
        indent += m_legendIncrs[0];
        for(int i = 1; i < m_legendCount; ++i) {
            if(m_legendDrawFlags[i]) {
                gc.setColor(m_legendColors[i]);
                gc.fillRect(indent, y, LEGEND_SQUARE_SIZE, LEGEND_SQUARE_SIZE);
                gc.setColor(textColor);
                gc.drawString(m_legendStrings[i], indent + LEGEND_SQUARE_SIZE + 2, strY);
                indent += m_legendIncrs[i];
            }
        }
        // Returns the x just past the last drawn entry, which callers use to check the space left.
        return indent;
    }


    private void drawScales(Graphics g)
    {
        int i;

        // Draw Border
        g.setColor(SystemColor.controlDkShadow);
        // Dark top and left edges with light bottom and right edges give the plot a sunken frame.
        g.drawLine(m_leftX, 0, m_leftX, m_iHeight);
        g.drawLine(m_leftX, 0, m_rightX, 0);
        g.setColor(SystemColor.controlHighlight);
        g.drawLine(m_rightX, 0, m_rightX, m_iHeight);
        g.drawLine(m_leftX, m_iHeight, m_rightX, m_iHeight);
        g.setColor(getForeground());

        for (i=1; i<=4; i++) {
            // Integer division comes before scaling, so with a max of 8 the ticks sit at 2, 4, 6
            // and 8 threads; the top tick is moved 3 pixels down to clear the frame.
            int yPosition = m_scaleBottom - (int)(i*m_leftMax/4*m_leftFactor);
	
            // Shift the top tick down a little
            if(i == 4)
                yPosition += 3;
            g.drawLine(m_leftX, yPosition, m_leftX - 5, yPosition);
            // At the smaller size grades only the top label is written.
            if(m_size > 1 || i == 4)
                g.drawString(m_leftLabels[i-1], 
                             m_leftX - 6 - m_leftLabelIndent, yPosition + 4);
        }
        g.setColor(m_cpuTickColor);
        // Small gray ticks mark each CPU count on the left scale, matching the optional CPU lines.
        for(i = 1; i <= m_cpus; ++i) {
            int yPosition = m_scaleBottom - (int)(i*m_leftFactor);
            g.drawLine(m_leftX, yPosition, m_leftX - 5, yPosition);
        }
        g.setColor(m_foreground);
        g.setColor(m_eventRateColor);
        for(i=1; i<=4; i++) {
            // The right scale uses the same quarter steps for the event rate, with its labels
            // outside the right edge.
            int yPosition = m_scaleBottom - (int)(i*m_rightMax/4*m_rightFactor);
            if(i == 4)
                yPosition += 3;
            g.drawLine(m_rightX, yPosition, m_rightX + 5, yPosition);
            if(m_size > 1 || i == 4)
                g.drawString(m_rightLabels[i-1], m_rightX + 11, yPosition + 4);
        }
        
        // Draw tick marks for time axis
        g.setColor(m_foreground);
        g.drawLine(m_leftX, m_scaleBottom, m_leftX + m_graphWidth, m_scaleBottom);

        int tickX = m_leftX + 1;
        for(i = 1; i < m_graphTickNum; ++i) {
            tickX += m_graphTickWidth; 
            // Every column boundary gets a tick when columns are wider than 5 pixels, and
            // otherwise every fifth; at 16 pixels every one does.
            if(m_graphTickWidth > 5 || (i % 5) == 0) {
                g.drawLine(tickX, m_scaleBottom, tickX, m_scaleBottom + 5);
            }
        }
    }


    /**
     * Set the active CPUs
     * 
     * @param   cpus number of active CPUs
     */
    public void setActiveCPUs(int cpus) {
        // The count sets the CPU ticks and lines on the next redraw; reset sets it back to 0.
        m_cpus = cpus;
    }

  /**
   * Reset the graph.
   */
    public void reset()
    {
        m_displayTerminated = false;
        m_displayDeadlocked = false;    
        Dimension d = this.getSize();
        m_width = d.width;
        m_height = d.height;
        m_nextUpdateTime = 0;
        // Clearing the image height and both scale maxima forces createNewImage to rebuild the
        // image and recompute the labels even at the same size.
        m_iHeight = 0;
        m_rightMax = 0;
        m_leftMax = 0;
        m_maxThreads = 1;
        m_maxRate = 1;
        createNewImage();
        // The ring is emptied in place at its current start index, and the slot before it is
        // cleared as in the constructor.
        m_endValue = m_startValue;
        m_events[lastElement()] = 0;
        m_droppedElements = 0;
        m_firstDisplayed = m_startValue;
        m_selectedEvent = 0;
        m_currentViolationEvent = 0;
        m_currentViolationCount = 0;
        m_cpus = 0;
        m_showLastElement = false;
        m_ff = false;
        updateDisplay();    
        updateDisplayImage();
        // The graph is drawn at once instead of waiting for the requested repaint.
        paint(getGraphics());
    }

  /**
   * Implement the ComponentListener interface
   */
  public void componentHidden(ComponentEvent e){}
  public void componentMoved(ComponentEvent e){}
  public void componentResized(ComponentEvent e){
    // The new size is recorded first, because createNewImage compares it with the image size.
    Dimension d = this.getSize();
    m_width = d.width;
    m_height = d.height;
    createNewImage();
    updateDisplay();
  }
  public void componentShown(ComponentEvent e){}
    
  public Dimension getPreferredSize()
  {
      
      // The preferred size is 670 by 220 pixels, lowered to 160 when Util.isJava2() is false.
      int height = 220;
      if(!Util.isJava2()) {
          height = 160;
      }
      return new Dimension(670, height);
  }
    
    private Color m_cpuTickColor = Color.gray.brighter();
    /**
     * m_width and m_height follow the panel size, while m_iWidth and m_iHeight are the size the
     * current image was built for.
     */
    private int m_width, m_height;
    private int m_iWidth, m_iHeight;
    private Image m_image;    
    private boolean m_updateNecessary;

    private int m_leftX, m_leftHeight, m_leftMax;
    /**
     * Pixels per unit on each scale, so a value's y position is m_scaleBottom minus value times
     * factor.
     */
    private float m_leftFactor, m_rightFactor;
    private int m_rightX, m_rightHeight, m_rightMax, m_rightTick;

    private int m_scaleBottom;
    private String m_leftLabels[], m_rightLabels[];
    private int m_leftLabelIndent;
    private int m_graphWidth, m_graphTickNum, m_graphLabelGap;

    /**
     * Time units per column; zero disables sampling.
     */
    private long m_interval;

    private int m_blockedThreads[], m_lockBlockedThreads[], m_runningThreads[];
    private int m_readyThreads[];
    private int m_terminatedThreads[];
    private int m_deadlockedThreads[];
    private int m_eventRate[];
    private long m_violationEvents[];
    private boolean m_multiViolationEvents[];
    private long m_events[];
    /**
     * Peaks seen so far; only values above them rescale an axis.
     */
    private int m_maxRate, m_maxThreads;

    Scrollbar scrollbar;

    private long m_selectedEvent;
    /**
     * Ring index of the clicked column, used with m_selectedEvent to place the marker.
     */
    int m_selectedEventCol;

    /**
     * The newest violation seen since the last column was written.
     */
    private long m_currentViolationEvent;
    private int m_currentViolationCount;/**Count number of violations in a interval*/

    /**
     * Get the color used for a thread state.
     */
    public Color getColor(int num)
    { 
        return ColorDatabase.getThreadStateColor(num);
    }

    /**
     * Ring capacity, one slot per column, with one slot always unused.
     */
    private static int m_maxValues = 1000;
    /**
     * Pixel width of each column.
     */
    private static int m_graphTickWidth = 16;
    private int m_startValue, m_endValue;
    /**
     * Number of intervals before the oldest stored element, used for absolute times and label
     * alignment.
     */
    private int m_droppedElements;
    /**
     * Ring index of the leftmost column shown.
     */
    private int m_firstDisplayed;
    private boolean m_showLastElement;
    /**
     * Time at which updateNow next takes a sample.
     */
    private long m_nextUpdateTime;
    private int m_size, m_cpus;
    /**
     * Loaded from GlobalState, where itemStateChanged saves it.
     */
    private boolean m_showCpuLines = GlobalState.getInstance().getboolean("ShowCpuLines");
    private CpuLinesPopup m_cpuLinesPopup;
    private boolean m_displayTerminated, m_displayDeadlocked;

    // Strings
    private String m_legendStrings[];
    // Colors for the squares.
    private Color m_legendColors[];
    // Array of the widths with the square
    private int m_legendIncrs[];
    private boolean m_legendDrawFlags[];
    private int m_legendCount;
    private int m_legendHeight;
   
    private Font m_scaleFont;
    private Font m_labelFont;
    private Color m_runningThreadColor;
    private Color m_blockedThreadColor;
    private Color m_lockBlockedThreadColor;
    private Color m_deadlockedThreadColor;
    private Color m_suspendedThreadColor;
    private Color m_eventRateColor;
    private Color m_terminatedThreadColor;
    private Color m_background;
    private Color m_foreground;
    private Color m_readyThreadColor;

    /**
     * Positions in the legend arrays of the optional entries.
     */
    private final static int BLOCKED_INDEX  = 3;
    private final static int TERMINATED_INDEX  = 5;
    private final static int DEADLOCKED_INDEX = 6;
    private final static int SUSPENDED_INDEX = 7;
    private final static int LEGEND_Y = 20;
    private final static int LEGEND_SQUARE_SIZE = 8;
    private final static int LEGEND_SQUARE_Y = 12;
    private final static int SCROLLBAR_HEIGHT = 15;
    /**
     * Space below the plot for tick labels, violation icons and the scrollbar at the largest size
     * grade.
     */
    private final static int BOTTOM_AREA_HEIGHT = 46;
    private GraphEventPopup m_eventPopup;
}
