import com.dec.vt.lib.EventData;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.Location;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ProfileBucket;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import jclass.bwt.JCComponent;
import jclass.bwt.JCLabel;
import jclass.util.JCString;

/** 
 * Class ProfileGraph is the window used to display Profile data
 * in a graphical  fashion, and to allow its data to be examined 
 * interactively.
 */
public class ProfileGraph extends FrameView implements ViewInterface
{
    private final int m_width = 500;
    private final int m_Totalheight = 300;
    private final int m_canvasHeight = 50;
    private int m_labelWidth;
    private final int vSpace = 5;
    private final int m_barHeight = 10;

    private static Font font = Util.getTextFont();
    private static FontMetrics fontMetric;
    private static int         textHeight;
    private static int         filler;

    private ProfileBucket []m_profileData;
    private double m_max;
    private double m_min;
    private Vector m_valueCanvases;
    private Vector m_barCanvases;
    private String m_statName;
    private double m_total;
    private BaseData m_objInfo;
    private JCLabel m_objName;

    VTImageButton pinnedButton;
    /** True if the window is permanent, false if it can be used as a pedicate. */
    protected boolean m_pinned;
    Button dismissButton;
    Button helpButton;
    ButtonPanel buttonPanel;

    /**
     * Creates a Profile Graph on top of <CODE>owner</CODE> for 
     * <CODE>statname</CODE>. <CODE>profileData</CODE> is an 
     * array of <CODE>ProfileBucket</CODE>s providing the procedure
     * names, times, line and filenames of interest.  <CODE>total</CODE>
     * can be used to specify the total time taken in the bucket in
     * cycles, seconds, accesses, etc.
     * @param owner The owner of the window
     * @param statName An object attribute name. 
     * @param objInfo The object that <code>statName</code> describes.
     * @param profileData The profiling data that is being displayed.
     * @param total The total times, accesses, or cycles, etc.
     */
    ProfileGraph(Component owner, String statName, BaseData objInfo, 
                 long pageAddress, int radIcon, double total, 
                 ProfileBucket []profileData)
    {
        ColorDatabase cdb;
        String totalLabel = new String("Total Value:");
        m_statName = statName;
        m_total = total;

        m_profileData = profileData;
        m_objInfo = objInfo;

        // Bar lengths are scaled against the first bucket's value, so the largest value is
        // expected to come first. If the accumulated "other" bucket turns out larger, m_max is
        // raised after the rows are built.
        if (profileData.length > 0)
        {
            m_max = profileData[0].m_value;
        }
        if (profileData.length > 0)
        {
            // Buckets below 5% of the total may be folded into one "other" row. For example, a
            // total of 2000 gives a threshold of 100.
            m_min = (total * 5) / 100;
        }

        setTitle("Profile Graph"); 
        cdb = ColorDatabase.getInstance();
        setForeground(cdb.getForeground()); 
        setBackground(cdb.getBackground()); 

        // These metrics are static and shared by every graph and both canvas classes, so each new
        // window resets them from the same text font.
        fontMetric = getFontMetrics(font);
        // The value column is wide enough for a six-decimal number plus a trailing space.
        m_labelWidth = fontMetric.stringWidth(new String("0.000000 "));
        textHeight = fontMetric.getMaxAscent() + fontMetric.getMaxDescent();
        // This is the vertical space taken by the gaps and one text line under a bar. The canvases
        // subtract it from their height to find where the bar goes.
        filler = 3 * vSpace + fontMetric.getHeight();

        setLayout(new BorderLayout(0, 0));

        // Construct the base components. The top one will have the label
        // and the total.  The other panel will have all the Graph components
        // in it.  The one on the South is where the Dismiss and Help buttons
        // reside.
        VTBorderPanel top1 = new VTBorderPanel();
        // Only the second setBackground call takes effect, so top1 ends up with the general
        // background colour.
        top1.setBackground(cdb.getTableBackground());
        top1.setBackground(cdb.getBackground());
        VTBorderPanel top = new VTBorderPanel();
        GridBagLayout gridbag = new GridBagLayout();
        top.setLayout(gridbag);
        // GridBagLayout copies the constraints in setConstraints, so this one object can be
        // changed and reused for every component here.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;

        Font titleFont = Util.getBoldFont();

        // Add labels which say what the graph represents.  If there is no 
        // object associated with the statistic but a page address is given,
        // then the profile comes from a RAD.
        c.gridx = 0; c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1;
        JCLabel statMessage = new JCLabel("Profiled Statistic:");
        statMessage.setAlignment(5);
        gridbag.setConstraints(statMessage, c);
        statMessage.setFont(titleFont);
        top.add(statMessage);
        c.gridx = 1; c.gridy = 0;
        c.weightx = .1;
        c.anchor = GridBagConstraints.CENTER;
        JCLabel statName2 = Util.StringToHyperlink(statName);
        statName2.setAlignment(3);
        gridbag.setConstraints(statName2, c);
        statName2.addMouseListener(new HelpAction(this));
        top.add(statName2);

        // The object link and the RAD description are alternatives. When an object is given, the
        // page address is not shown.
        if (m_objInfo != null)
        {
            JCLabel forLabel = new JCLabel("for");
            c.gridx++; c.gridy = 0;
            c.weightx = 0.1;
            gridbag.setConstraints(forLabel, c);
            top.add(forLabel);
            m_objName= new JCLabel(Util.ObjectToHyperlink(m_objInfo));
            m_objName.setAlignment(3);
            m_objName.setUserData(m_objInfo);
            c.gridx++; c.gridy = 0;
            c.weightx = 0.8;
            gridbag.setConstraints(m_objName, c);
            top.add(m_objName);
            m_objName.addMouseListener(new ObjectLinkAction(this));
        }
        else if (pageAddress != 0)
        {
            // In the RAD case, the header reports the page accesses passed in, but the percentages
            // below are based on the sum of the bucket values.
            totalLabel = "Total Samples:";
            // Output from RAD
            int radIndex = JCString.registerImage(Util.getRadIcon(radIcon));
            
            JCString name = JCString.parse(this, new StringBuffer("from RAD [image=").append(radIndex).append("] to page 0x").append(Long.toHexString(pageAddress)).toString());
            
            JCLabel radInfoLabel = new JCLabel();
            radInfoLabel.setLabel(name);
            radInfoLabel.setAlignment(3);

            c.gridx++; c.gridy = 0;
            gridbag.setConstraints(radInfoLabel, c);
            top.add(radInfoLabel);

            // total should be the page accesses.
            name = JCString.parse(this, new StringBuffer("[FONT=Dialog-bold-").append(Util.getDefaultFontSize()).append("]Total Accesses:[DEFAULT_FONT] ").append((long)total).toString());
            
            radInfoLabel = new JCLabel();
            radInfoLabel.setLabel(name);
            radInfoLabel.setAlignment(3);

            c.gridy = 1;
            gridbag.setConstraints(radInfoLabel, c);
            top.add(radInfoLabel);

            // provide a total of accesses.
            total = 0;
            for (int i = 0; i < profileData.length; i++)
            {
                total += profileData[i].m_value;
            }
        }

        // The pinned button goes at the right end of the top row.
        c.gridx++; c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 0, 5, 5);
        c.weightx = 0;
        pinnedButton = new VTImageButton();
        // The window starts unpinned, so a later display call may reuse it.
        Util.initImageButton(pinnedButton, Util.UNPINNED, 
                             "Pin to keep the event in this window");
        m_pinned = false;
        gridbag.setConstraints(pinnedButton, c);
        top.add(pinnedButton);

        // Add labels which say what the graph represents.
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0; c.gridy = 1; c.gridwidth = 1;
        JCLabel samples = new JCLabel(totalLabel);
        samples.setAlignment(5);
        samples.setFont(titleFont);

        gridbag.setConstraints(samples, c);
        top.add(samples);
        c.gridx = 1; c.gridy = 1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = -1;
        // Whole numbers drop ".00", so 12.00 shows as "12". A value that rounds to "0" is shown
        // with five decimals instead, so 0.003 shows as "0.00300".
        String num = Util.formatDouble(total, 2);
        if (num.endsWith(".00"))
        {
            num = num.substring(0, num.length() - 3);
        }
        if (num.compareTo("0") == 0)
        {
            num = Util.formatDouble(total, 5);
        }
        JCLabel secsLabel = new JCLabel(num);
        secsLabel.setAlignment(3);
        gridbag.setConstraints(secsLabel, c);
        top.add(secsLabel);
        add("North", top);

        // Put the labels above the graph.  Loop through the profileData
        // and construct ValueCanvases and BarCanvases, accumulating the
        // small values into one bucket.  Finally come the canvas that
        // makes the panel grow. 
        top1.setLayout(gridbag);
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;

        // If there is no data, the table should say that.
        if (profileData.length == 0)
        {
            JCComponent nothing = new JCLabel("No profile data to graph.");
            nothing.setBackground(cdb.getTableBackground());
            nothing.setForeground(cdb.getTableForeground());
            gridbag.setConstraints(nothing, c1);
            top1.add(nothing);
        }

        Panel top2 = new Panel();
        top2.setBackground(cdb.getTableBackground());
        JCLabel valueLabel = new JCLabel("Value ");
        valueLabel.setAlignment(5);
        Insets insets = valueLabel.getInsets();

        insets.left = 0;
        insets.right = 0;
        valueLabel.setInsets(insets);
        valueLabel.setPreferredSize(m_labelWidth - 2, valueLabel.getSize().height);
        valueLabel.setBackground(cdb.getTableLabel());
        valueLabel.setForeground(cdb.getTableForeground());
        Panel top2BorderPanel = new Panel();
        top2BorderPanel.setLayout(new BorderLayout(0, 0));
        top2BorderPanel.setBackground(cdb.getTableLabel());
        JCLabel l = new JCLabel("0%");
        l.setAlignment(3);
        l.setForeground(cdb.getTableForeground());
        top2BorderPanel.add("West", l);

        l = new JCLabel("Percentage of Total");
        l.setAlignment(4);
        l.setForeground(cdb.getTableForeground());
        top2BorderPanel.add("Center", l);

        // This is the right-hand label of the scale: the largest bar as a share of the total,
        // capped at 100. For example, m_max 250 against a total of 1000 shows "25%".
        double percentage = (m_max * 100) / total;

        if (percentage > 100)
        {
            percentage = 100;
        }
        l = new 
            JCLabel(Util.formatDouble(percentage, 0) + 
                    "%");
        l.setAlignment(5);
        l.setForeground(cdb.getTableForeground());
        top2BorderPanel.add("East", l);
        top2.setLayout(gridbag);
        c1.weightx = 0; 

        c1.gridx = 0; c1.gridy = 0;
        c1.insets = new Insets(0, 0, 0, 1);
        gridbag.setConstraints(valueLabel, c1);
        top2.add(valueLabel);

        c1.insets = new Insets(0, 0, 0, 0);
        c1.weightx = 1; 
        c1.gridx = 1; c1.gridy = 0;
        gridbag.setConstraints(top2BorderPanel, c1);
        top2.add(top2BorderPanel);

        // The header strip fills row 0 and the rest of that row. Bucket rows start at row 1.
        c1.gridx = 0; c1.gridy = 0;
        c1.gridwidth = 0;                        
        gridbag.setConstraints(top2, c1);
        top1.add(top2);

        // The ValueCanvas and BarCanvas constructors add themselves to these vectors. Mouse
        // handling uses the vectors to tell which row was clicked.
        m_valueCanvases = new Vector(profileData.length);
        m_barCanvases = new Vector(profileData.length);
        ProfileBucket other = new ProfileBucket(0.0, null, null, 0, 
                                                (byte) 0);

        c1.gridwidth = 1; 
        c1.weightx = 0; c1.insets = new Insets(0, 0, 1, 0);

        for (int i = 0; i < profileData.length; i++)
        {
            // The first five buckets are always drawn. After that, any bucket under the 5%
            // threshold is added to "other" instead of getting its own row.
            if (profileData[i].m_value < m_min && i >= 5)
            {
                other.m_value += profileData[i].m_value;
                continue;
            }
            // Rows are keyed by bucket index, so a folded bucket leaves its row empty rather than
            // moving later rows up.
            c1.gridy = i + 1;
            ValueCanvas valueCanvas = new ValueCanvas(this, profileData[i]);
            c1.gridx = 0;
            gridbag.setConstraints(valueCanvas, c1);
            top1.add(valueCanvas);
            BarCanvas barCanvas = new BarCanvas(this, profileData[i]);
            c1.gridx = 1;
            gridbag.setConstraints(barCanvas, c1);
            top1.add(barCanvas);
        }

        if (other.m_value != 0)
        {
            ValueCanvas valueCanvas = null;
            BarCanvas barCanvas = null;

            c1.gridy++;
            c1.gridx = 0;
            valueCanvas = new ValueCanvas(this, other);
            gridbag.setConstraints(valueCanvas, c1);
            top1.add(valueCanvas);
            // The "other" canvases are taken back out of the vectors. Clicks on that row are
            // therefore not found and are ignored, since it has no single location.
            m_valueCanvases.removeElement(valueCanvas);
            barCanvas = new BarCanvas(this, other);
            c1.gridx = 1;
            gridbag.setConstraints(barCanvas, c1);
            top1.add(barCanvas);
            m_barCanvases.removeElement(barCanvas);
        }

        // If "other" is now the biggest bar, the scale and its percentage label are rebuilt around
        // it so that no bar overflows.
        if (other.m_value > m_max)
        {
            m_max = other.m_value;
            percentage = (m_max * 100) / total;
            l.setLabel(Util.formatDouble(percentage, 0) + 
                       "%");
        }

        Component canvas = new Canvas();
        canvas.setBackground(cdb.getTableBackground());

        // This bogus canvas on the end makes the thing grow downward.
        c1.weighty = 1;
        c1.gridx = 0; c1.gridy++; c1.gridwidth = 2; 
        gridbag.setConstraints(canvas, c1);
        top1.add(canvas);
        ScrollPane s = new ScrollPane();
        s.add(top1);
        add("Center", s);

        dismissButton = new Button("Dismiss");
        helpButton = new Button("Help");

        buttonPanel = new ButtonPanel(dismissButton, helpButton);
        add("South", buttonPanel);

        addWindowListener(new SymWindow(this));
        SymAction iAction = new SymAction();
        dismissButton.addActionListener(iAction);
        helpButton.addActionListener(iAction);
        pinnedButton.addActionListener(iAction);

        // The small initial size and the explicit scroll pane size mean pack() uses about 500 by
        // 300 for the graph area, rather than the full height of every row.
        setSize(100, 100);
 
        s.setSize((m_width + s.getVScrollbarWidth()), m_Totalheight);
        top1.setSize(s.getViewportSize().width, top1.getSize().height);

        FrameView.autoPosition(this, owner);
        pack();
        ViewHandler.getInstance().register(this);
        setVisible(true);
    }

    /**
     * Creates a Profile Graph for <CODE>statname</CODE>. <CODE>profileData</CODE> 
     * is an array of <CODE>ProfileBucket</CODE>s providing the procedure
     * names, times, line and filenames of interest.  <CODE>total</CODE>
     * can be used to specify the total time taken in the bucket in
     * cycles, seconds, accesses, etc.
     * @param owner The owner of the window
     * @param statName An object attribute name. 
     * @param profileData The profiling data that is being displayed.
     * @param total The total times, accesses, or cycles, etc.
     */
    ProfileGraph(Component owner, String statName, double total, 
                 ProfileBucket []profileData)
    {
        this(owner, statName, null, 0, 0, total, profileData);
    }

    /**
     * Creates a Profile Graph for <CODE>statname</CODE> and presents it
     * on the top of <CODE>owner</CODE>.
     * @param statName An object attribute name. 
     * @param total The total times, accesses, or cycles, etc. in the profile.
     */
    public static void display(String statName, double total, 
                               Component owner)
    {
        // An existing graph for the same statistic and total with no object is simply raised
        // instead of being built again.
        Enumeration e = ViewHandler.getViews();
        ProfileGraph pg;
        ViewInterface lvi;
        while (e.hasMoreElements())
        {
            lvi = (ViewInterface)e.nextElement();
            if (lvi instanceof ProfileGraph)
            {
                pg = (ProfileGraph)lvi;
                if (pg.m_statName.compareTo(statName) == 0 && 
                    pg.m_total == total && pg.m_objInfo == null)
                {
                    pg.show();
                    return;
                }
            }
        }

        pg = null;

        // Check for an old window that is no longer a Pedicate.
        e = ViewHandler.getViews();
        while (e.hasMoreElements())
        {
            lvi = (ViewInterface)e.nextElement();
            if (lvi instanceof ProfileGraph && lvi.isPinned() != true)
            {
                pg = (ProfileGraph)lvi;
                break;
            }
        }

        // Clear it up if found...
        if (pg != null)
        {
            pg.reset();
        }

        // Construct a new one..
        ViewHandler.getInstance().setWaitCursor(true);

        // The wait cursor is cleared after the catch, so a failed query still restores it.
        try
        {
            ProfileBucket []profileData = 
                ProgramModel.getEventDB().ProfileGet(statName);
            // The window will set itself visible.
            new ProfileGraph(owner, statName, total, profileData);
        }
        catch (VTException e2)
        {
            MessageHandler.getInstance(). 
                handleMessage(owner, new Message(0, e2));
        }
        ViewHandler.getInstance().setWaitCursor(false);
    }

    /**
     * Creates a Profile Graph for <CODE>statname</CODE> and presents it
     * on the top of <CODE>owner</CODE>.
     * @param statName An object attribute name. 
     * @param total The total times, accesses, or cycles, etc. in the profile.
     */
    public static void 
        displayByObject(String statName, BaseData object, 
                        long pageAddress, int radIcon, double total, 
                        Component owner)
    {
        Enumeration e = ViewHandler.getViews();
        ProfileGraph pg;
        ViewInterface lvi;
        while (e.hasMoreElements())
        {
            lvi = (ViewInterface)e.nextElement();
            if (lvi instanceof ProfileGraph)
            {
                pg = (ProfileGraph)lvi;

                // Matching needs the same object instance. A null object never matches an existing
                // window, so a new one is always built.
                if (pg.m_statName.compareTo(statName) == 0 && 
                    pg.m_total == total &&
                    (object != null && pg.m_objInfo == object))
                {
                    pg.show();
                    return;
                }
            }
        }

        pg = null;

        // Check for an old window that is no longer a Pedicate.
        e = ViewHandler.getViews();
        while (e.hasMoreElements())
        {
            lvi = (ViewInterface)e.nextElement();
            if (lvi instanceof ProfileGraph && lvi.isPinned() != true)
            {
                pg = (ProfileGraph)lvi;
                break;
            }
        }

        // Clear it up if found...
        if (pg != null)
        {
            pg.reset();
        }

        // Construct a new one..
        ViewHandler.getInstance().setWaitCursor(true);

        ProfileBucket []pf = 
            ProfileGraph.getProfile(statName, pageAddress, radIcon, owner);
        // getProfile returns null after reporting an error, and in that case no window is created.
        if (pf != null)
        {
            // The window will set itself visible.
            new ProfileGraph(owner, statName, object, pageAddress, radIcon,
                             total, pf);
        }
        ViewHandler.getInstance().setWaitCursor(false);
    }

    /**
     * Returns the buckets for the object or RAD page. On a VTException, it reports the error
     * against owner and returns null.
     */
    protected static ProfileBucket []getProfile(String statName,
                                                long pageAddress, 
                                                int radIcon,
                                                Component owner)
    {
        try
        {
            return (ProgramModel.getEventDB().
                    ProfileGetByObject(statName, pageAddress, radIcon));
        }
        catch (VTException e2)
        {
            MessageHandler.getInstance(). 
                handleMessage(owner, new Message(0), e2);
            return null;
        }
    }

    /**
     * Graph resets the window, closing(hiding) the window and disposing
     * the window components.
     */
    public void reset()
    {
        // Unregistering removes the window from ViewHandler.getViews(), so the display methods
        // will not find it again.
        this.setVisible(false);
        ViewHandler.getInstance().unregister(this);
        this.dispose();
    }

    /**
     * Tells whether this graph is pinned and so may not be reused.
     * @return Returns true if the window is pinned.
     */
    public boolean isPinned()
    {
        return m_pinned;
    }

    // Implementation of ViewInterface
    public void updateNow(int args, EventData ei, int returnStatus)
    {
        return;
    }

    // Implementation of ViewInterface
    public void shutdown()
    {
        // Nothing to do, no child processes.
        return;
    }

    /**
     * Returns get this object as an instance of ProfileGraph.
     * @return Returns an instance of ProfileGraph.
     */
    private ProfileGraph getInstance()
    {
        return this;
    }

    private void Dialog1_WindowClosing(WindowEvent event)
    { reset(); }

    /**
     * When the pinned button is pushed, it toggles whether the 
     * graph is kept or can be reused as a pedicate.
     */
    void pinnedButton_Action(ActionEvent event)
    {
        if (m_pinned)
        {
            m_pinned = false;
            Util.initImageButton(pinnedButton, Util.UNPINNED,
                                 "Pin to keep this state in this window");
            return;
        }
        m_pinned = true;

        Util.initImageButton(pinnedButton, Util.PINNED, 
                             "Unpin to allow window reuse");
    }

    private void dismissButton_Action(ActionEvent event)
    { reset(); }

    private void helpButton_Action(ActionEvent event)
    {
        VTHelp.getInstance().display(146L);
    }

    /**
     * Bars are repainted against the current m_max. The object link text is refreshed only when
     * the graph belongs to an object.
     */
    public void refresh()
    {
        for (int i = 0; i < m_barCanvases.size(); i++)
        {
            ((BarCanvas)m_barCanvases.elementAt(i)).repaint();
        }

        if (m_objInfo == null)
        {
            return;
        }
        m_objName.setLabel(Util.ObjectToHyperlink(m_objInfo));
    }

    /**
     * The ValueCanvas is a simple canvas that has a label in it that shows
     * how big a profileBucket is numerically. It is a peer of the 
     * BarCanvas, that shows how big a profileBucket is compared to the 
     * rest of the buckets.
     */
    private static class ValueCanvas extends Canvas
    {
        private ProfileGraph graph;
        String m_label;

        ValueCanvas(final ProfileGraph graph, ProfileBucket pb)
        {
            this.graph = graph;
            // The same trimming as the header total: "5.00" becomes "5", and a value that rounds
            // to "0" gets five decimals.
            m_label = Util.formatDouble(pb.m_value, 2);
            if (m_label.endsWith(".00"))
            {
                m_label = m_label.substring(0, m_label.length() - 3);
            }
            if (m_label.compareTo("0") == 0)
            {
                m_label = Util.formatDouble(pb.m_value, 5);
            }

            graph.m_valueCanvases.addElement(this);
            addMouseListener(new SymMouse(graph));
        }

        public Dimension getPreferredSize()
        {
            return new Dimension(graph.m_labelWidth, graph.m_canvasHeight); 
        }

        public void paint(Graphics g)
        {
            Dimension d = getSize();
            ColorDatabase cdb;
            cdb = ColorDatabase.getInstance();
            g.setColor(cdb.getTableBackground());
            g.fillRect(0, 0, d.width, d.height);
            g.setFont(font);
            g.setColor(cdb.getTableForeground());
            // The bar is centred with the filler space below it. For example, a 50-pixel canvas
            // with a 16-pixel text height gives filler 31 and y 9.
            int y = (d.height - filler) / 2;

            // The value is right-aligned with one space of margin, on the same baseline height as
            // the bar's bottom edge.
            g.drawString(m_label, d.width - fontMetric.stringWidth(m_label) - 
                         fontMetric.stringWidth(" "), y + graph.m_barHeight); 
        }
    }

    /**
     * The BarCanvas is a  canvas that has a bar in it that shows
     * how big a profileBucket is compared to the entire Graph. It 
     * is a peer of the ValueCanvas, whichs shows how big a profileBucket 
     * is numerically
     */
    private static class BarCanvas extends Canvas
    {
        private ProfileGraph graph;
        private double m_val;
        private Location m_loc;
        private long m_objectSeq;
        private int m_objectType;
        private Rectangle m_objectName;

        public BarCanvas(final ProfileGraph graph, ProfileBucket pb)
        {
            ColorDatabase cdb;
            this.graph = graph;
            m_val = pb.m_value;
            m_objectSeq = pb.m_objectSeq;
            m_objectType = pb.m_objectType;

            // Only the first address of the bucket is resolved. Buckets with no location, such as
            // "other", keep m_loc null and are labelled as accumulated.
            if (pb.m_location != null)
            {
                m_loc = ProgramModel.getEventDB().
                    AddressGetLocation(pb.m_location[0]);
            }
            graph.m_barCanvases.addElement(this);
            addMouseListener(new SymMouse(graph));
            cdb = ColorDatabase.getInstance();
            setBackground(cdb.getBackground());
        }

        // Calculate how wide this Bar is.
        private int calculateLength(int maxLength)
        {
            // The length is proportional to the largest bucket. For example, a value of 50 with
            // m_max 200 on a 98-pixel width gives 24 pixels.
            return (int)(m_val / graph.m_max * maxLength);
        }

        public void paint(Graphics g)
        {
            Dimension d = getSize();
            ColorDatabase cdb;
            
            cdb = ColorDatabase.getInstance();
            g.setColor(cdb.getTableBackground());
            g.fillRect(0, 0, d.width, d.height);
            int y = (d.height - filler) / 2;

            g.setColor(cdb.getColor(2));

            if (calculateLength(d.width - 2) > 0)
            {
                g.fillRect(0, y, calculateLength(d.width - 2), 
                           graph.m_barHeight);
            }
            else
            {
                // A bucket too small to scale still gets a one-pixel mark so that its row is
                // visibly a bar.
                g.fillRect(0, y, 1, graph.m_barHeight);
            }

            g.setFont(font);

            String label = "";
            if (m_loc == null)
            {
                g.setColor(cdb.getTableForeground());
                label = new String("Accumulated Other Locations");
            }
            else if (m_loc.hasSource() == false)
            {
                g.setColor(cdb.getTableForeground());
                // An address of 0 with no source is labelled as the runtime library. SymMouse also
                // ignores clicks on such locations.
                if (m_loc.m_address == 0)
                {
                    label = new String("System runtime library");
                }
                else
                {
                    g.setColor(cdb.getTableForeground());
                    label = new String("0x" + 
                                       Long.toHexString(m_loc.m_address));
                    if (m_loc.m_name.length() > 0 && 
                        m_objectType != -9)
                    {
                        label += " in " + m_loc.m_name;
                    }
                }
            }
            else
            {
                g.setColor(cdb.getDefObjectColor(-1));
                String c = new String();
                
                // "()" is appended to names that lack it, except on VMS.
                if (m_loc.m_name.endsWith(")") == false && BasicUtils.isVMS() == false)
                {
                    c = "()";
                }
                label = new String("0x" + Long.toHexString(m_loc.m_address));
                if (m_loc.m_name.length() > 0)
                {
                    label += " in " + m_loc.m_name + c;
                }
                if (m_loc.useFilename())
                {
                    label += " \"" + m_loc.m_filename + "\"" + 
                        ":" + m_loc.m_lineno;
                }
            }
            
            g.drawString(label, 0, 
                         graph.vSpace + textHeight +  y + graph.m_barHeight);
            // In an object graph the object is already shown in the header. A sequence of -1 marks
            // a bucket with no object, so no link is drawn.
            if (graph.m_objInfo != null || m_objectSeq == -1)
            {
                return;
            }

            FontMetrics fj = fontMetric;
            // The link starts one space after the location label, measured in the text font used
            // to draw that label.
            int spaceWidth = fj.stringWidth(label + " ");
            BaseData objInfo = null;
            String name;

            try
            {
                objInfo = VTDatabase.getInstance().
                    getObject(m_objectSeq, m_objectType);
            }
            catch (NoSuchObjectException e)
            {
                return;
            }

            name = " " + objInfo.name();

            // Type -9 names are drawn as plain text with "()" and get no underline or hit
            // rectangle, so they cannot be clicked.
            if (m_objectType == -9)
            {
                name = name + "()";
                g.setColor(cdb.getTableForeground());
            }
            else
            {
                g.setColor(objInfo.color());
            }

            g.setFont(Util.getDefaultFont());
            g.drawString(name, spaceWidth, graph.vSpace + textHeight + 
                         y + graph.m_barHeight);
            if (m_objectType != -9)
            {
                fj = getFontMetrics(Util.getDefaultFont());
                int endOfText = graph.vSpace + textHeight +  y + graph.m_barHeight + 1;
                int spaceWidth2 = fj.charWidth(' ');
                int stringWidth = fj.stringWidth(name) - spaceWidth2;
                g.drawLine(spaceWidth + spaceWidth2, endOfText,
                           spaceWidth + spaceWidth2 + stringWidth,
                           endOfText);
                // This rectangle is what SymMouse tests the click point against. It stays null
                // until the first paint that draws a link.
                m_objectName = 
                    new Rectangle(spaceWidth + spaceWidth2, 
                                  y + graph.m_barHeight + graph.vSpace, 
                                  stringWidth, textHeight);
            }
            return;
        }

        public Dimension getPreferredSize()
        {
            return new Dimension(graph.m_width - graph.m_labelWidth, graph.m_canvasHeight); 
        }

        public Rectangle getObjectRectangle()
        {
            return m_objectName;
        }
    }

    private static class SymWindow extends WindowAdapter
    {
        private ProfileGraph graph;

        public void windowClosing(WindowEvent event)
        {
            Object object = event.getSource();
            if (object == graph)
                graph.Dialog1_WindowClosing(event);
        }

        SymWindow(ProfileGraph graph)
        {
            this.graph = graph;
        }
    }

    private static class SymMouse extends MouseAdapter
    {
        private ProfileGraph graph;
        protected ObjectPopup m_objectPopup;

        public void mousePressed(MouseEvent event)
        {
            // Bring up the object popup where appropriate
            Object object = event.getSource();
            Location loc = null;
            int i;

            // Middle-button presses are ignored.
            if ((event.getModifiers() & InputEvent.BUTTON2_MASK) != 0)
            {
                return;
            }

            boolean found = false;

            // First check the valueCanvases and then the barCanvases.
            for (i = 0; i < graph.m_valueCanvases.size(); i++)
            {
                if (graph.m_valueCanvases.elementAt(i) == object)
                {
                    found = true;
                    break;
                }
            }
            
            if (found == false)
            {
                for (i = 0; i < graph.m_barCanvases.size(); i++)
                {
                    if (graph.m_barCanvases.elementAt(i) == object)
                    {
                        found = true;
                        break;
                    }
                }
            }
            
            // If the source is not in either, then return.
            if (found == false)
            {
                return;
            }
            
            // The index found in either vector is used for the BarCanvas. Clicks on a ValueCanvas
            // can therefore only reach the link if the click point falls in that row's bar link
            // area.
            Rectangle r = ((BarCanvas)graph.m_barCanvases.
                           elementAt(i)).m_objectName;
            // A click on the underlined object name opens that object. Any other click in the row
            // goes to the source location below.
            if (r != null && r.contains(event.getPoint()))
            {
                BaseData objInfo;

                try
                {
                    objInfo = VTDatabase.getInstance().
                        getObject(((BarCanvas)graph.m_barCanvases.
                                   elementAt(i)).m_objectSeq,
                                  ((BarCanvas)graph.m_barCanvases.
                                   elementAt(i)).m_objectType);
                }
                catch (NoSuchObjectException e)
                {
                    return;
                }
                
                // Check for popup first.
                if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
                {
                    // create a popup if it hasn't been created yet
                    if (m_objectPopup == null)
                       m_objectPopup = new ObjectPopup((Component) object, 
                                                       true, true, false);
                       m_objectPopup.show((Component) object, 
                                          event.getX(), event.getY(), objInfo);
                       return;
                }
                
                // The object's existing attribute window is reused when present, and created
                // otherwise.
                FrameView ow = objInfo.getAttributeWindow();
                if (ow == null)
                {
                    ow = objInfo.createAttributeWindow();
                }
                ow.setVisible(true);
                return;
            }

            // The index picks the bucket in m_profileData whose first address is resolved to a
            // source location.
            long pa = graph.m_profileData[i].m_location[0];
            loc = ProgramModel.getEventDB().AddressGetLocation(pa);
            // Locations with no line and address 0 are the runtime library rows and have no source
            // to show.
            if (loc != null && loc.m_lineno < 0 && loc.m_address == 0)
            {
                return;
            }

            if (loc != null && loc.hasSource())
            {
                // A missing file is reported to the user. Other VTExceptions are dropped without a
                // message.
                try
                {
                    SourceView.getInstance().showSource(loc);
                }
                catch (FileNotFoundException e3)
                {
                    MessageHandler.getInstance().
                        handleMessage(graph.getInstance(), 
                                      new Message(0, 
                                                  "SourceNotFound",
                                                  loc.m_name), e3);
                }
                
                catch (VTException e4)
                {
                    return;
                }
            }
            
        }
        
        SymMouse(ProfileGraph graph)
        {
            this.graph = graph;
        }
    }

    /**
     * One listener serves all three buttons and dispatches on the event source.
     */
    private class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if (object == dismissButton)
            {
                dismissButton_Action(event);
            }
            else if (object == helpButton)
            {
                helpButton_Action(event);
            }
            else if (object == pinnedButton)
            {
                pinnedButton_Action(event);
            }
        }
    }

    static class HelpAction extends MouseAdapter
    {
        private ProfileGraph graph;

        public void mousePressed(MouseEvent event)
        {
            // Bring up the help on this statisic
            if ((event.getModifiers() & InputEvent.BUTTON2_MASK) != 0)
            {
                return;
            }
            
            // No help available for right mouse clicks.
            if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
            {
                return;
            }
            // The help topic is looked up by statistic name on each click.
            long objectHelpID = 
                ProgramModel.getEventDB().
                ObjectGetStatisticHelpID(graph.m_statName);
            
            VTHelp.getInstance().display(objectHelpID);
            return;
        }

        HelpAction(ProfileGraph graph)
        {
            this.graph = graph;
        }
    }

    static class ObjectLinkAction extends MouseAdapter
    {
        private ProfileGraph graph;
        /**
         * The ObjectPopup associated with this action.
         * @see ObjectPopup
         */ 
        protected ObjectPopup m_objectPopup;

        public void mousePressed(MouseEvent event)
        {
            if ((event.getModifiers() & InputEvent.BUTTON2_MASK) != 0)
            {
                return;
            }

            // The label carries its BaseData as user data, set when the object name label was
            // built.
            JCLabel source = (JCLabel)event.getSource();
            BaseData objInfo = (BaseData)source.getUserData();

            if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
            {
                // create a popup if it hasn't been created yet
                if (m_objectPopup == null)
                    m_objectPopup = new ObjectPopup(source, true, true, false);
                m_objectPopup.show(source, event.getX(), event.getY(), objInfo);
                return;
            }

            FrameView ow = objInfo.getAttributeWindow();
            if (ow == null)
            {
                ow = objInfo.createAttributeWindow();
            }
            ow.setVisible(true);
        }

        ObjectLinkAction(ProfileGraph graph)
        {
            this.graph = graph;
        }
    }
}
