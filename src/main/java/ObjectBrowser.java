/*
 * Shows the synchronization objects of a traced program in a frame with five tabs, one
 * ObjectBrowserPanel per object type code, and Dismiss, Update and Help buttons below them. Only
 * the tab on top is ever refreshed. Showing the frame, switching tabs, pressing Update, and the
 * reset and refresh callbacks all go through RefreshCurrentTable, so each table is rebuilt when it
 * becomes visible. The frame registers itself with ViewHandler when it is built and unregisters in
 * shutdown, which both Dismiss and closing the window reach.
 */
import com.dec.vt.lib.EventData;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ObjectBrowser extends FrameView implements ViewInterface
{
	jclass.bwt.JCTabManager tabPanel;
    ObjectBrowserPanel m_threadPanel;
    ObjectBrowserPanel m_mutexPanel;
    ObjectBrowserPanel m_cvPanel;
    ObjectBrowserPanel m_rwPanel;
    ObjectBrowserPanel m_keyPanel;
    Panel buttonPanel;
    Button dismissButton;
    Button refreshButton;
    Button helpButton;
    
    public ObjectBrowser()
    {
        setLayout(new BorderLayout(0,0));
        setVisible(false);
        setSize(500,387);
        tabPanel = new jclass.bwt.JCTabManager();
        tabPanel.setInsets(new java.awt.Insets(0, 0, 0, 0));
        tabPanel.setVersion("JClass BWT 2.0.6");

        tabPanel.setTabSide(1);
        String[] lclStr = new String[5];
        lclStr[0] = new String("Threads");
        lclStr[1] = new String("Mutexes");
        lclStr[2] = new String("Condition\nVariables");
        lclStr[3] = new String("Read/Write\nLocks");
        lclStr[4] = new String("Keys");
        tabPanel.setTabLabels(lclStr);

        add("Center", tabPanel);

	    String[] threadLabels = {"Name", "ID", "Variable", "Start Routine"};
	    String[] mutexLabels = {"Name", "ID", "Variable", "Type"};
	    String[] rwLabels = {"Name", "ID", "Variable"};
	    String[] cvLabels = {"Name", "ID", "Variable"};
	    String[] keyLabels = {"Name", "ID", "Variable"};

	    // Object type codes: threads, mutexes, read/write locks,
	    // condition variables, keys.
	    m_threadPanel = new ObjectBrowserPanel(
	                            20, threadLabels);
	    m_mutexPanel = new ObjectBrowserPanel(
	                            18, mutexLabels);
	    m_rwPanel = new ObjectBrowserPanel(
	                            22, rwLabels);
	    m_cvPanel = new ObjectBrowserPanel(
	                            19, cvLabels);
	    m_keyPanel = new ObjectBrowserPanel(
	                            21, keyLabels);

        // Pages are added in the same order as the tab labels above, with condition variables
        // before read/write locks, even though those two panels are built in the other order. Keep
        // both lists in step when reordering.
        tabPanel.add(m_threadPanel);
        tabPanel.add(m_mutexPanel);
        tabPanel.add(m_cvPanel);
        tabPanel.add(m_rwPanel);
        tabPanel.add(m_keyPanel);

	    dismissButton = new java.awt.Button("Dismiss");
	    refreshButton = new java.awt.Button("Update");
        helpButton = new Button("Help");

        add("South", new ButtonPanel(
            dismissButton, refreshButton, helpButton));

        TabAction tabAction = new TabAction();
        tabPanel.addTabManagerListener(tabAction);

        addWindowListener(new SymWindow(this));
        
        SymAction symAction = new SymAction();
        dismissButton.addActionListener(symAction);
        refreshButton.addActionListener(symAction);
        helpButton.addActionListener(symAction);
        
        // The Help button has two listeners: SymAction ignores it, and this one opens the help
        // page for this view.
        helpButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ev)
            {
                VTHelp.getInstance().display(503L);
            }
        });
        
        setBackground(ColorDatabase.getInstance().getBackground());
        setForeground(ColorDatabase.getInstance().getForeground());
        setFont(Util.getDefaultFont());
        
        // Paired with the unregister call in shutdown.
        ViewHandler.getInstance().register(this);
    }

    class TabAction implements jclass.bwt.JCTabManagerListener
    {
        public void tabManagerChangeBegin(jclass.bwt.JCTabManagerEvent e){}

        public void tabManagerChangeEnd(jclass.bwt.JCTabManagerEvent e)
        {
            // Only a completed change that reports a page switch triggers a refresh, and the page
            // rebuilt is the one now on top.
            if (!e.getChangePage())
                return;
            RefreshCurrentTable();
        }
    }
    
    public void RefreshCurrentTable()
    {
      java.awt.Panel p = (java.awt.Panel) tabPanel.getCurrentPage();
      // Pages that are not browser panels are left alone.
      if (p instanceof ObjectBrowserPanel) {
          ((ObjectBrowserPanel) p).refresh();
      }
    }

	public ObjectBrowser(String title)
	{
		this();
		setTitle(title);
	}

    public void show()
    {
        // Rebuilds the visible tab before showing, so the first tab already has rows when the
        // frame appears; the other tabs fill when they are switched to.
        RefreshCurrentTable();
        super.show();
    }

	static public void main(String args[])
	{
		(new ObjectBrowser()).show();
	}
	
    static class SymWindow extends java.awt.event.WindowAdapter
    {
        private ObjectBrowser browser;

        public void windowClosing(java.awt.event.WindowEvent event)
        {
            Object src = event.getSource();
            // Only closing events from the browser this adapter was built for trigger shutdown.
            if (src == browser)
                browser.FrameView1_WindowClosing(event);
        }

        SymWindow(ObjectBrowser adapter)
        {
            browser = adapter;
        }
    }

    void FrameView1_WindowClosing(java.awt.event.WindowEvent event)
    {
        shutdown();
    }

	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == dismissButton)
				dismissButton_Action(event);
			else if (object == refreshButton)
				refreshButton_Action(event);
		}
	}

	void refreshButton_Action(java.awt.event.ActionEvent event)
	{
        RefreshCurrentTable();
	}

	void dismissButton_Action(java.awt.event.ActionEvent event)
	{
        shutdown();
	}

    public void reset()
    {
        RefreshCurrentTable();
    }
    
    /**
     * Update some of the highlighting.
     */
    public void updateNow(int type, EventData info, int flags)
    {
        // At the end of the trace the variable column becomes a link if memory layout data arrived.
        if ((flags & ProgramModel.EVENT_M_EOF) != 0 &&
            ControlPanel.isMemoryLayoutAvailable()) {
            // Only the page on top is updated here. The other tabs pick up the link color later,
            // because refresh calls enableMemoryLayoutLink when they are rebuilt on switching.
            ObjectBrowserPanel p =
                (ObjectBrowserPanel) tabPanel.getCurrentPage();
            p.enableMemoryLayoutLink();
        }
    }

    public void shutdown()
    {
        // Unregisters before disposing, mirroring the register call in the constructor.
        ViewHandler.getInstance().unregister(this);
        dispose();
    }

    public void refresh()
    {
        RefreshCurrentTable();
    }
    
    public boolean isPinned()
    {
        return false;
    }
}
