/*
 * Presents a modal options dialog with a General tab and a Data Collection tab. It fills the
 * controls from the shared GlobalState, LogFile and ProgramModel objects and writes changed values
 * back when OK is pressed. The constructor builds the nested GridBag layout and loads the stored
 * settings. show() reloads the synch box and trace file name, then locks controls according to the
 * ControlPanel application state. OKButton_Action applies each changed option and passes event
 * masks, call depth and disk buffer size to the EventDB. Trace file names go through
 * loggingOptions and completePathFromFilename, which expand them to a full path before recording
 * is opened or closed.
 */
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.NoReadException;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import jclass.bwt.JCTabManager;
import jclass.util.JCUtilConverter;

/**
 * Modal dialog whose controls are package-visible fields, built once in the constructor and read
 * back by the action handlers below.
 */
public class OptionsDialog extends Dialog {

    /**
     * Set by the constructor, so it stays null until the first OptionsDialog is built, and a later
     * construction replaces it.
     */
    private static OptionsDialog m_instance = null;

    /**
     * Returns the most recently constructed dialog, or null if none has been built yet.
     */
    public static OptionsDialog getInstance() {
        return m_instance;
    }

    /**
     * Static nested listener that keeps its own reference to the dialog and forwards close
     * requests to it.
     */
    static class SymWindow extends WindowAdapter
    {
        public void windowClosing(WindowEvent event)
        {
            Object object = event.getSource();
            // Only closing events coming from the owning dialog are forwarded; events from any
            // other window are ignored.
            if (object == owner) {
                owner.Dialog1_WindowClosing(event);
            }
        }
        
        SymWindow(OptionsDialog adaptee)
        {
            owner = adaptee;
        }
        
        private OptionsDialog owner;
    }

    /**
     * Inner listener shared by the OK, Cancel and "..." buttons; it tells them apart by comparing
     * the event source with the button fields.
     */
    class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if (object == CancelButton) {
                CancelButton_Action(event);
            }
            else if (object == OKButton) {
                OKButton_Action(event);
            }
            else if (object == LogFileDotsButton) {
                LogFileDotsButton_Action(event);
            }
        }
    }

    /**
     * Builds the options dialog and loads the current settings into it.
     */
    public OptionsDialog(Frame frame) {
        // The second argument makes the dialog modal, so showing it blocks input to the owner
        // frame until it is hidden.
        super(frame,true);
        m_instance = this;  // must come early
        this.setLayout(new GridBagLayout());
        setVisible(false);
        setSize(400,340);
        tabManager = new JCTabManager();
        tabManager.setInsets(new Insets(0,0,0,0));
        
        // The label string is split at the newline into two tab names, which match the two panels
        // added to tabManager in order: generalPanel first, then dataPanel.
        tabManager.setTabLabels(JCUtilConverter.toStringList(new String("General\nData Collection"),'\n'));
        
        GridBagConstraints gbc_tabManager = new GridBagConstraints();
        
        gbc_tabManager.gridx = 0;
        gbc_tabManager.gridy = 0;
        gbc_tabManager.weightx = 1;
        gbc_tabManager.weighty = 1;
        gbc_tabManager.fill = GridBagConstraints.BOTH;
        gbc_tabManager.insets = new Insets(10,10,0,10);
        ((GridBagLayout)getLayout()).setConstraints(tabManager,gbc_tabManager);
        add(tabManager);
        
        // Rows in generalPanel come from gridy, not from the order of the add calls. Synch is row
        // 0, system objects row 1, deleted objects row 2, update interval row 3 and debugger
        // choice row 5.
        generalPanel = new VTBorderPanel();
        GridBagLayout gridbaglayout_generalPanel = new GridBagLayout();
        generalPanel.setLayout(gridbaglayout_generalPanel);
        tabManager.add(generalPanel);
        
        DebugPanel = new VTBorderPanel("Debugger Interface");
        DebugRadioGroup = new CheckboxGroup();
        
        GridBagConstraints gbc_DebugPanel = new GridBagConstraints();
        
        gbc_DebugPanel.gridx = 0;
        gbc_DebugPanel.gridy = 5;
        gbc_DebugPanel.anchor = GridBagConstraints.NORTHWEST;
        gbc_DebugPanel.weighty = 1.000000;
        gbc_DebugPanel.weightx = 1.000000;
        gbc_DebugPanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_DebugPanel.insets = new Insets(10,0,0,0);
        // On VMS the debugger panel is never added to the layout. Its two radio buttons are still
        // created below, so OKButton_Action can read DebugGUIButton and store DebugGUIFlag on
        // every platform.
        if(!BasicUtils.isVMS()){
        	((GridBagLayout)generalPanel.getLayout()).setConstraints(DebugPanel,gbc_DebugPanel);
        	generalPanel.add(DebugPanel);
        }
        // The two checkboxes share DebugRadioGroup, so selecting one clears the other.
        DebugCLButton = new Checkbox("Command line",DebugRadioGroup,true);
        DebugPanel.add(DebugCLButton);
        DebugCLButton.setState(true);
        DebugGUIButton = new Checkbox("Graphical",DebugRadioGroup,false);
        DebugPanel.add(DebugGUIButton);
        DynamicUpdatePanel = new Panel();
        GridBagLayout gridbaglayout_DynamicUpdatePanel = new GridBagLayout();
        DynamicUpdatePanel.setLayout(gridbaglayout_DynamicUpdatePanel);
        
        GridBagConstraints gbc_DynamicUpdatePanel = new GridBagConstraints();
        
        gbc_DynamicUpdatePanel.gridx = 0;
        gbc_DynamicUpdatePanel.gridy = 3;
        gbc_DynamicUpdatePanel.anchor = GridBagConstraints.WEST;
        gbc_DynamicUpdatePanel.fill = GridBagConstraints.NONE;
        gbc_DynamicUpdatePanel.insets = new Insets(10,10,0,0);
        ((GridBagLayout)generalPanel.getLayout()).setConstraints(DynamicUpdatePanel,gbc_DynamicUpdatePanel);
        generalPanel.add(DynamicUpdatePanel);
        label1 = new Label("Update dynamic windows every");
        
        GridBagConstraints gbc_label1 = new GridBagConstraints();
        
        gbc_label1.gridx = 0;
        gbc_label1.gridy = 0;
        gbc_label1.weighty = 1.000000;
        gbc_label1.fill = GridBagConstraints.NONE;
        gbc_label1.insets = new Insets(0,0,0,0);
        ((GridBagLayout)DynamicUpdatePanel.getLayout()).setConstraints(label1,gbc_label1);
        DynamicUpdatePanel.add(label1);
        
        // The interval items are whole seconds. The stored update time in milliseconds is mapped
        // onto them near the end of the constructor, and back again in OKButton_Action.
        DynamicIntervalChoice = new Choice();
        DynamicIntervalChoice.addItem("1");
        DynamicIntervalChoice.addItem("2");
        DynamicIntervalChoice.addItem("3");
        DynamicIntervalChoice.addItem("4");
        DynamicIntervalChoice.addItem("5");
        DynamicIntervalChoice.addItem("10");
        DynamicIntervalChoice.addItem("15");
        DynamicIntervalChoice.addItem("30");
        
        // Choice.select(int) throws IllegalArgumentException only for an index outside the item
        // list. Index 0 always exists here because eight items were just added.
        try {                              
            DynamicIntervalChoice.select(0);          
        } catch (IllegalArgumentException e) { }   
        
        GridBagConstraints gbc_DynamicIntervalChoice = new GridBagConstraints();
        
        gbc_DynamicIntervalChoice.fill = GridBagConstraints.NONE;
        gbc_DynamicIntervalChoice.insets = new Insets(0,0,0,0);
        ((GridBagLayout)DynamicUpdatePanel.getLayout()).setConstraints(DynamicIntervalChoice,gbc_DynamicIntervalChoice);
        DynamicUpdatePanel.add(DynamicIntervalChoice);
        
        IntervalLabel2 = new Label("second(s).");
        
        GridBagConstraints gbc_IntervalLabel2 = new GridBagConstraints();
        
        gbc_IntervalLabel2.fill = GridBagConstraints.NONE;
        gbc_IntervalLabel2.insets = new Insets(0,8,0,0);
        ((GridBagLayout)DynamicUpdatePanel.getLayout()).setConstraints(IntervalLabel2,gbc_IntervalLabel2);
        DynamicUpdatePanel.add(IntervalLabel2);
        
        DeletedObjectsBox = new Checkbox("Show deleted objects");
        
        GridBagConstraints gbc_DeletedObjectsBox = new GridBagConstraints();
        
        gbc_DeletedObjectsBox.gridx = 0;
        gbc_DeletedObjectsBox.gridy = 2;
        gbc_DeletedObjectsBox.anchor = GridBagConstraints.WEST;
        gbc_DeletedObjectsBox.fill = GridBagConstraints.NONE;
        gbc_DeletedObjectsBox.insets = new Insets(5,10,0,0);
        ((GridBagLayout)generalPanel.getLayout()).setConstraints(DeletedObjectsBox,gbc_DeletedObjectsBox);
        generalPanel.add(DeletedObjectsBox);
        SystemEventsCheckbox = new Checkbox("Display system runtime library internal objects");
        
        GridBagConstraints gbc_SystemEventsCheckbox = new GridBagConstraints();
        
        gbc_SystemEventsCheckbox.gridx = 0;
        gbc_SystemEventsCheckbox.gridy = 1;
        gbc_SystemEventsCheckbox.anchor = GridBagConstraints.WEST;
        gbc_SystemEventsCheckbox.fill = GridBagConstraints.NONE;
        gbc_SystemEventsCheckbox.insets = new Insets(5,10,0,0);
        ((GridBagLayout)generalPanel.getLayout()).setConstraints(SystemEventsCheckbox,gbc_SystemEventsCheckbox);
        generalPanel.add(SystemEventsCheckbox);
        SynchCheckbox = new Checkbox("Synchronize analysis with program, to enable alarm debugging");
        
        GridBagConstraints gbc_SynchCheckbox = new GridBagConstraints();
        
        gbc_SynchCheckbox.gridx = 0;
        gbc_SynchCheckbox.gridy = 0;
        gbc_SynchCheckbox.anchor = GridBagConstraints.WEST;
        gbc_SynchCheckbox.fill = GridBagConstraints.NONE;
        gbc_SynchCheckbox.insets = new Insets(10,10,0,0);
        ((GridBagLayout)generalPanel.getLayout()).setConstraints(SynchCheckbox,gbc_SynchCheckbox);
        generalPanel.add(SynchCheckbox);
        // Data Collection rows, again set by gridy: thread scheduling 0, key 1, once 2, library
        // internals 3, call stack 4, disk buffer 5 and the trace file group 6.
        dataPanel = new VTBorderPanel();
        GridBagLayout gridbaglayout_dataPanel = new GridBagLayout();
        dataPanel.setLayout(gridbaglayout_dataPanel);
        // Only dataPanel starts hidden; generalPanel keeps its default visibility.
        dataPanel.setVisible(false);
        tabManager.add(dataPanel);
        TSECheckbox = new Checkbox("Collect thread scheduling events");
        
        GridBagConstraints gbc_TSECheckbox = new GridBagConstraints();
        
        gbc_TSECheckbox.gridx = 0;
        gbc_TSECheckbox.gridy = 0;
        gbc_TSECheckbox.weighty = 1.000000;
        gbc_TSECheckbox.anchor = GridBagConstraints.WEST;
        gbc_TSECheckbox.fill = GridBagConstraints.NONE;
        gbc_TSECheckbox.insets = new Insets(10,10,0,0);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(TSECheckbox,gbc_TSECheckbox);
        dataPanel.add(TSECheckbox);
        CallStackPanel = new Panel();
        GridBagLayout gridbaglayout_CallStackPanel = new GridBagLayout();
        CallStackPanel.setLayout(gridbaglayout_CallStackPanel);
        
        GridBagConstraints gbc_CallStackPanel = new GridBagConstraints();
        
        gbc_CallStackPanel.gridx = 0;
        gbc_CallStackPanel.gridy = 4;
        gbc_CallStackPanel.weightx = 1.000000;
        gbc_CallStackPanel.weighty = 1.000000;
        gbc_CallStackPanel.anchor = GridBagConstraints.WEST;
        gbc_CallStackPanel.fill = GridBagConstraints.NONE;
        gbc_CallStackPanel.insets = new Insets(5,10,0,0);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(CallStackPanel,gbc_CallStackPanel);
        dataPanel.add(CallStackPanel);
        DisplayLabel = new Label("Show");
        
        GridBagConstraints gbc_DisplayLabel = new GridBagConstraints();
        
        gbc_DisplayLabel.gridx = 0;
        gbc_DisplayLabel.gridy = 0;
        gbc_DisplayLabel.weighty = 1.000000;
        gbc_DisplayLabel.anchor = GridBagConstraints.WEST;
        gbc_DisplayLabel.fill = GridBagConstraints.NONE;
        ((GridBagLayout)CallStackPanel.getLayout()).setConstraints(DisplayLabel,gbc_DisplayLabel);
        CallStackPanel.add(DisplayLabel);
        
        // Call depth items are the decimal text of the depth value, so a stored depth is later
        // selected by its string form.
        CallStackChoice = new Choice();
        CallStackChoice.addItem("0");
        CallStackChoice.addItem("1");
        CallStackChoice.addItem("4");
        CallStackChoice.addItem("8");
        CallStackChoice.addItem("10");
        CallStackChoice.addItem("16");
        CallStackChoice.addItem("20");
        CallStackChoice.addItem("32");
        CallStackChoice.addItem("64");
        CallStackChoice.addItem("128");
        
        try {                             
            CallStackChoice.select(0);
        } catch (IllegalArgumentException e) { } 
        
        GridBagConstraints gbc_CallStackChoice = new GridBagConstraints();
        
        gbc_CallStackChoice.gridx = 1;
        gbc_CallStackChoice.gridy = 0;
        gbc_CallStackChoice.anchor = GridBagConstraints.WEST;
        gbc_CallStackChoice.fill = GridBagConstraints.NONE;
        gbc_CallStackChoice.insets = new Insets(5,5,0,0);
        ((GridBagLayout)CallStackPanel.getLayout()).setConstraints(CallStackChoice,gbc_CallStackChoice);
        CallStackPanel.add(CallStackChoice);
        
        LevelsLabel = new Label("level(s) of the call stack.");
        
        GridBagConstraints gbc_LevelsLabel = new GridBagConstraints();
        
        gbc_LevelsLabel.gridx = 2;
        gbc_LevelsLabel.gridy = 0;
        gbc_LevelsLabel.anchor = GridBagConstraints.WEST;
        gbc_LevelsLabel.fill = GridBagConstraints.NONE;
        gbc_LevelsLabel.insets = new Insets(0,8,0,0);
        ((GridBagLayout)CallStackPanel.getLayout()).setConstraints(LevelsLabel,gbc_LevelsLabel);
        CallStackPanel.add(LevelsLabel);
        keyCheckbox = new Checkbox("Collect Key Events");
        
        GridBagConstraints gbc_keyCheckbox = new GridBagConstraints();
        
        gbc_keyCheckbox.gridx = 0;
        gbc_keyCheckbox.gridy = 1;
        gbc_keyCheckbox.weighty = 1.000000;
        gbc_keyCheckbox.anchor = GridBagConstraints.WEST;
        gbc_keyCheckbox.fill = GridBagConstraints.NONE;
        gbc_keyCheckbox.insets = new Insets(0,10,0,0);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(keyCheckbox,gbc_keyCheckbox);
        dataPanel.add(keyCheckbox);
        onceCheckbox = new Checkbox("Collect Once Events");
        
        GridBagConstraints gbc_onceCheckbox = new GridBagConstraints();
        
        gbc_onceCheckbox.gridx = 0;
        gbc_onceCheckbox.gridy = 2;
        gbc_onceCheckbox.weighty = 1.000000;
        gbc_onceCheckbox.anchor = GridBagConstraints.WEST;
        gbc_onceCheckbox.fill = GridBagConstraints.NONE;
        gbc_onceCheckbox.insets = new Insets(0,10,0,0);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(onceCheckbox,gbc_onceCheckbox);
        dataPanel.add(onceCheckbox);
        // Groups the record checkbox with the trace file name field and its "..." browse button.
        logPanel = new VTBorderPanel();
        GridBagLayout gridbaglayout_logPanel = new GridBagLayout();
        logPanel.setLayout(gridbaglayout_logPanel);
        
        GridBagConstraints gbc_logPanel = new GridBagConstraints();
        
        gbc_logPanel.gridx = 0;
        gbc_logPanel.gridy = 6;
        gbc_logPanel.weighty = 1.000000;
        gbc_logPanel.fill = GridBagConstraints.BOTH;
        gbc_logPanel.insets = new Insets(5,10,10,10);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(logPanel,gbc_logPanel);
        dataPanel.add(logPanel);
        
        LogCheckbox = new Checkbox("Record events in a trace file");
        
        GridBagConstraints gbc_LogCheckbox = new GridBagConstraints();
        
        gbc_LogCheckbox.gridx = 0;
        gbc_LogCheckbox.gridy = 5;
        gbc_LogCheckbox.weighty = 1.000000;
        gbc_LogCheckbox.anchor = GridBagConstraints.WEST;
        gbc_LogCheckbox.fill = GridBagConstraints.NONE;
        gbc_LogCheckbox.insets = new Insets(5,5,0,0);
        ((GridBagLayout)logPanel.getLayout()).setConstraints(LogCheckbox,gbc_LogCheckbox);
        logPanel.add(LogCheckbox);
        LogFilePanel = new Panel();
        GridBagLayout gridbaglayout_LogFilePanel = new GridBagLayout();
        LogFilePanel.setLayout(gridbaglayout_LogFilePanel);
        
        GridBagConstraints gbc_LogFilePanel = new GridBagConstraints();
        
        gbc_LogFilePanel.gridx = 0;
        gbc_LogFilePanel.gridy = 6;
        gbc_LogFilePanel.weightx = 1.000000;
        gbc_LogFilePanel.weighty = 1.000000;
        gbc_LogFilePanel.anchor = GridBagConstraints.WEST;
        gbc_LogFilePanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_LogFilePanel.insets = new Insets(5,5,0,0);
        ((GridBagLayout)logPanel.getLayout()).setConstraints(LogFilePanel,gbc_LogFilePanel);
        logPanel.add(LogFilePanel);
        LogFileLabel = new Label("Trace file");
        
        GridBagConstraints gbc_LogFileLabel = new GridBagConstraints();
        
        gbc_LogFileLabel.weighty = 1.000000;
        gbc_LogFileLabel.fill = GridBagConstraints.NONE;
        gbc_LogFileLabel.insets = new Insets(5,0,0,0);
        ((GridBagLayout)LogFilePanel.getLayout()).setConstraints(LogFileLabel,gbc_LogFileLabel);
        LogFilePanel.add(LogFileLabel);
        
        LogFileTextField = new VTComboBox();
        
        GridBagConstraints gbc_LogFileTextField = new GridBagConstraints();
        
        gbc_LogFileTextField.weightx = 1.000000;
        gbc_LogFileTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_LogFileTextField.insets = new Insets(0,0,0,0);
        ((GridBagLayout)LogFilePanel.getLayout()).setConstraints(LogFileTextField,gbc_LogFileTextField);
        LogFilePanel.add(LogFileTextField);
        
        // The "..." button is routed through SymAction to LogFileDotsButton_Action, which opens a
        // file dialog and copies the chosen path into the name field.
        LogFileDotsButton = new Button();
        LogFileDotsButton.setActionCommand("button");
        LogFileDotsButton.setLabel("...");
        
        GridBagConstraints gbc_LogFileDotsButton = new GridBagConstraints();
        
        gbc_LogFileDotsButton.fill = GridBagConstraints.NONE;
        gbc_LogFileDotsButton.insets = new Insets(0,5,0,5);
        ((GridBagLayout)LogFilePanel.getLayout()).setConstraints(LogFileDotsButton,gbc_LogFileDotsButton);
        LogFilePanel.add(LogFileDotsButton);
        
        diskBufferPanel = new Panel();
        GridBagLayout gridbaglayout_diskBufferPanel = new GridBagLayout();
        diskBufferPanel.setLayout(gridbaglayout_diskBufferPanel);
        
        GridBagConstraints gbc_diskBufferPanel = new GridBagConstraints();
        
        gbc_diskBufferPanel.gridx = 0;
        gbc_diskBufferPanel.gridy = 5;
        gbc_diskBufferPanel.weightx = 1.000000;
        gbc_diskBufferPanel.weighty = 1.000000;
        gbc_diskBufferPanel.anchor = GridBagConstraints.WEST;
        gbc_diskBufferPanel.fill = GridBagConstraints.NONE;
        gbc_diskBufferPanel.insets = new Insets(5,10,0,0);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(diskBufferPanel,gbc_diskBufferPanel);
        dataPanel.add(diskBufferPanel);
        
        diskSpaceLabel = new Label("Space used for event buffering");
        
        GridBagConstraints gbc_diskSpaceLabel = new GridBagConstraints();
        
        gbc_diskSpaceLabel.gridx = 0;
        gbc_diskSpaceLabel.gridy = 0;
        gbc_diskSpaceLabel.weighty = 1.000000;
        gbc_diskSpaceLabel.anchor = GridBagConstraints.WEST;
        gbc_diskSpaceLabel.fill = GridBagConstraints.NONE;
        ((GridBagLayout)diskBufferPanel.getLayout()).setConstraints(diskSpaceLabel,gbc_diskSpaceLabel);
        diskBufferPanel.add(diskSpaceLabel);
        
        // Each item other than "Default" is a number followed by " MB". OKButton_Action parses the
        // leading number as the stored DiskSpace value, and the constructor's switch maps the
        // stored value back to an item index.
        diskSpaceChoice = new Choice();
        diskSpaceChoice.addItem("Default");
        diskSpaceChoice.addItem("1 MB");
        diskSpaceChoice.addItem("2 MB");
        diskSpaceChoice.addItem("4 MB");
        diskSpaceChoice.addItem("8 MB");
        diskSpaceChoice.addItem("16 MB");
        diskSpaceChoice.addItem("32 MB");
        diskSpaceChoice.addItem("64 MB");
        diskSpaceChoice.addItem("128 MB");
        diskSpaceChoice.addItem("256 MB");
        diskSpaceChoice.addItem("512 MB");
        diskSpaceChoice.addItem("1024 MB");
        
        try {                   
            diskSpaceChoice.select(0);
        } catch (IllegalArgumentException e) { }  
        
        GridBagConstraints gbc_diskSpaceChoice = new GridBagConstraints();
        
        gbc_diskSpaceChoice.gridx = 1;
        gbc_diskSpaceChoice.gridy = 0;
        gbc_diskSpaceChoice.anchor = GridBagConstraints.WEST;
        gbc_diskSpaceChoice.fill = GridBagConstraints.NONE;
        ((GridBagLayout)diskBufferPanel.getLayout()).setConstraints(diskSpaceChoice,gbc_diskSpaceChoice);
        diskBufferPanel.add(diskSpaceChoice);
        libCheckbox = new Checkbox("Collect events for all system runtime library internals");
        
        GridBagConstraints gbc_libCheckbox = new GridBagConstraints();
        
        gbc_libCheckbox.gridx = 0;
        gbc_libCheckbox.gridy = 3;
        gbc_libCheckbox.weighty = 1.000000;
        gbc_libCheckbox.anchor = GridBagConstraints.WEST;
        gbc_libCheckbox.fill = GridBagConstraints.NONE;
        gbc_libCheckbox.insets = new Insets(0,10,0,0);
        ((GridBagLayout)dataPanel.getLayout()).setConstraints(libCheckbox,gbc_libCheckbox);
        dataPanel.add(libCheckbox);
        
        setTitle("Options");
        OKButton = new Button("OK");
        CancelButton = new Button("Cancel");
        HelpButton = new Button("Help");
        // The three buttons are placed in one shared ButtonPanel in row 1 of the dialog, under the
        // tab manager in row 0.
        buttonPanel = new ButtonPanel(OKButton,CancelButton,HelpButton);
        
        GridBagConstraints gbc_buttonPane = new GridBagConstraints();
        
        gbc_buttonPane.gridx = 0;
        gbc_buttonPane.gridy = 1;
        gbc_buttonPane.weightx = 1.000000;
        gbc_buttonPane.fill = GridBagConstraints.HORIZONTAL;
        // Adds 103 pixels to the button row's minimum width.
        gbc_buttonPane.ipadx = 103;
        ((GridBagLayout)getLayout()).setConstraints(buttonPanel,gbc_buttonPane);
        add(buttonPanel);
        
        // Window closing is treated exactly like Cancel; see Dialog1_WindowClosing.
        SymWindow aSymWindow = new SymWindow(this);
        this.addWindowListener(aSymWindow);
        SymAction lSymAction = new SymAction();
        LogFileDotsButton.addActionListener(lSymAction);
        CancelButton.addActionListener(lSymAction);
        OKButton.addActionListener(lSymAction);
        
        // help listeners
        HelpButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Opens the help topic whose id is passed to VTHelp.
                VTHelp.getInstance().display(552L);
            }
        });
        
        // The three shared singletons are cached in fields. show(), OKButton_Action and
        // loggingOptions read and write settings through them after construction.
        m_programModel = ProgramModel.getInstance();
        m_globalState = GlobalState.getInstance();
        SynchCheckbox.setState(m_globalState.getboolean("IsSynched"));
        TSECheckbox.setState(m_globalState.getboolean("DoesTSE"));
        onceCheckbox.setState(m_globalState.getboolean("DoesOnce"));
        keyCheckbox.setState(m_globalState.getboolean("DoesKey"));
        libCheckbox.setState(m_globalState.getboolean("DoesLibc"));
        SystemEventsCheckbox.setState(m_globalState.getboolean("ShowSystemEvents"));
        DeletedObjectsBox.setState(m_globalState.getboolean("ShowDeletedObjects"));
        // Any nonzero stored flag counts as the graphical debugger. OKButton_Action only ever
        // writes 4 or 0.
        if (m_globalState.getint("DebugGUIFlag") != 0)
            DebugGUIButton.setState(true);
        else
            DebugCLButton.setState(true);
       
        m_logfile = LogFile.getInstance();
        // A recording or paused log file counts as recording, so the checkbox starts checked.
        if (m_logfile.getState() == LogFile.RECORDING
                || m_logfile.getState() == LogFile.PAUSED) {
            LogCheckbox.setState(true);
        } else {
            LogCheckbox.setState(false);
        }
        
        // With no name the trace file field stays empty.
        if (m_logfile.getState() != LogFile.NO_NAME) {
            // The stored name is expanded to a full path before display; for example, a relative
            // name gets the run working directory prepended by completePathFromFilename.
            String fileName = m_logfile.getFilename();
            String fileNameWithFullPath = completePathFromFilename(fileName);
            LogFileTextField.setText(fileNameWithFullPath);
        }
        
        int choice = m_globalState.getint("CallDepth");
        // The stored depth is matched by its decimal text. For example, a CallDepth of 16 selects
        // the item "16".
        CallStackChoice.select(new Integer(choice).toString()); 
        
        // Maps stored megabytes to item index: 0 to "Default" (index 0), 16 to "16 MB" (index 5),
        // 1024 to "1024 MB" (index 11). A value with no case leaves the index 0 selected earlier.
        switch (m_globalState.getint("DiskSpace"))
        {
            case 0:
                diskSpaceChoice.select(0);
                break;
            case 1:
                diskSpaceChoice.select(1);
                break;
            case 2:
                diskSpaceChoice.select(2);
                break;
            case 4:
                diskSpaceChoice.select(3);
                break;
            case 8:
                diskSpaceChoice.select(4);
                break;
            case 16:
                diskSpaceChoice.select(5);
                break;
            case 32:
                diskSpaceChoice.select(6);
                break;
            case 64:
                diskSpaceChoice.select(7);
                break;
            case 128:
                diskSpaceChoice.select(8);
                break;
            case 256:
                diskSpaceChoice.select(9);
                break;
            case 512:
                diskSpaceChoice.select(10);
                break;
            case 1024:
                diskSpaceChoice.select(11);
                break;
        }
        // The update time is held in milliseconds. For example, 5000 / 1000 = 5 selects the item
        // "5".
        DynamicIntervalChoice.select(new Integer(m_programModel.getUpdateTime() / 1000).toString());
        
        // Sizes the dialog to its contents, replacing the fixed 400 by 340 size set at the start.
        pack();
        
    }
    
    /**
     * show
     */
    public void show() {
        // Positions the dialog relative to its parent each time it is shown.
        FrameView.autoPosition(this,getParent());
        // The synch state and the trace file name are reloaded on every show. The other controls
        // keep whatever the constructor or the last OK left in them.
        SynchCheckbox.setState(m_globalState.getboolean("IsSynched"));
        if(m_logfile.getState() != LogFile.NO_NAME){
        	// Unlike the constructor, this puts the raw stored file name in the field without path
        	// completion.
        	LogFileTextField.setText(m_logfile.getFilename()); 
        }
                         
        // The current application state decides which controls may be edited during this showing.
        int appState = ControlPanel.getInstance().getAppState();
        boolean ok_to_change_trace_file = true;        
        
        // The trace file cannot be changed while replaying or fast forwarding, or in a paused
        // replay when the program cannot replay or run.
        if ( appState == ControlPanel.STATE_REPLAYING ||
                 appState == ControlPanel.STATE_FORWARDING_RUN ||
                 (appState == ControlPanel.STATE_PAUSED_REPLAY && !ControlPanel.getInstance().isReadyToReplayOrRun()  )) {
            ok_to_change_trace_file = false;
        }
        // The record checkbox, name field, label and browse button are enabled or disabled
        // together. loggingOptions treats a disabled record checkbox as "leave the trace file
        // alone".
        LogCheckbox.setEnabled( ok_to_change_trace_file );
        LogFileTextField.setEnabled( ok_to_change_trace_file );
        LogFileLabel.setEnabled( ok_to_change_trace_file );
        LogFileDotsButton.setEnabled( ok_to_change_trace_file );
             
        // While fast forwarding the synch and event collection options are locked as well, and
        // unlocked again in any other state.
        if ( appState == ControlPanel.STATE_FORWARDING_RUN) {
            SynchCheckbox.setEnabled( false );
            onceCheckbox.setEnabled( false );
            keyCheckbox.setEnabled( false );
            TSECheckbox.setEnabled( false );
            libCheckbox.setEnabled( false );
        } else {
            SynchCheckbox.setEnabled( true );
            onceCheckbox.setEnabled( true );
            keyCheckbox.setEnabled( true );
            TSECheckbox.setEnabled( true );
            libCheckbox.setEnabled( true );
        }
        
    	// For a modal dialog this call returns only after the dialog is hidden by OK, Cancel or
    	// window closing.
    	super.show();
    }
    
    
    
    /**
     * Closing the window discards edits just as Cancel does.
     */
    void Dialog1_WindowClosing(WindowEvent event)
    {
        CancelButton_Action(null);
    }
    
    void LogFileDotsButton_Action(ActionEvent event)
    {
        // The trimmed current text is passed as the starting name for the file dialog, with
        // "*.trc" as the filter.
        String trcName = LogFileTextField.getText().trim();
        
	String pathname = ControlPanel.getInstance().getLogFileDialog().displayDialog("Trace File",
                trcName, "*.trc");
        // A null result leaves the field unchanged; presumably the user cancelled the file dialog.
        if (pathname != null) {
            LogFileTextField.setText(pathname);
        }
    }
    void CancelButton_Action(ActionEvent event)
    {
        // Releases in-use entry 3 in Useage before hiding. OKButton_Action releases the same entry
        // once the trace file settings are accepted.
        Useage.getInstance().clearInUse( 3 );
        setVisible(false);
    }
    
    /**
     * Applies the edited options in a fixed order: update interval, debugger flag and deleted
     * objects first, then the trace file, then the collection options inside a try. A false return
     * from loggingOptions or OkToChange exits early and leaves the dialog open, keeping any
     * settings already stored.
     */
    void OKButton_Action(ActionEvent event)
    {
        ProgramModel aProgram = ProgramModel.getInstance();
        EventDB eventDB = ProgramModel.getEventDB();
        boolean diskSpaceChanged = false;
	boolean notReady = false;

	// Check what the current state of the app.
	int appState = ControlPanel.getInstance().getAppState();
	// notReady is true when the program cannot replay or run yet is in a running, replaying,
	// paused or fast-forward state. It only chooses which message is shown after a failure or a
	// disk buffer change.
	if (!ControlPanel.getInstance().isReadyToReplayOrRun() && 
            (appState == ControlPanel.STATE_REPLAYING || appState == ControlPanel.STATE_PAUSED_REPLAY || 
            appState == ControlPanel.STATE_PAUSED_RUN || appState == ControlPanel.STATE_FORWARDING_RUN ||
            appState == ControlPanel.STATE_RUN_PROGRAM)){
	    notReady = true;
	}
        
        // Every interval item is numeric, so this parse succeeds. For example, "10" gives 10 and
        // is compared with the update time as 10000 ms.
        int secRefInterval = new Integer(DynamicIntervalChoice.getSelectedItem()).intValue();
        if( secRefInterval * 1000 !=  aProgram.getUpdateTime() ) {
            aProgram.setUpdateTime( secRefInterval * 1000 );
            // UpdateInterval is stored in seconds, while ProgramModel takes milliseconds.
            m_globalState.set("UpdateInterval",secRefInterval );
        }

        // The graphical debugger is stored as 4 and the command line as 0.
        if (DebugGUIButton.getState())
            m_globalState.set("DebugGUIFlag",4);
        else
            m_globalState.set("DebugGUIFlag",0);
        
        // show deleted objects
        if (DeletedObjectsBox.getState() != m_globalState.getboolean("ShowDeletedObjects"))
        {
            m_globalState.set("ShowDeletedObjects",(DeletedObjectsBox.getState()));
        }
        // When the trace file cannot be set, opened or verified, the method returns before the
        // in-use entry is cleared and before the dialog is hidden.
        if( ! loggingOptions(false)) {
            return;
        }        
        
        Useage.getInstance().clearInUse( 3 );
     
        try
        {
            boolean changeOptions = false;
            
            // A synch change is pushed to the EventDB at once as a full mask 0xFFFF or 0. It does
            // not set changeOptions, so on its own it never resends the event mask.
            if (SynchCheckbox.getState() != m_globalState.getboolean("IsSynched"))
            {
                if( ! OkToChange() )
                    return;
                m_globalState.set("IsSynched",SynchCheckbox.getState());
                
                
                // update immediately if possible
                if( eventDB != null )
                    eventDB.ProcessEnableSynchEvents
                            ( SynchCheckbox.getState() ? 0xFFFF : 0 );
                   
            }
            
            // Each collection flag is stored only after OkToChange allows it. Flags stored before
            // a refusal stay changed even though the method returns.
            if (TSECheckbox.getState() != m_globalState.getboolean("DoesTSE"))
            {
                if( ! OkToChange() )
                    return;
                changeOptions = true;
                m_globalState.set("DoesTSE",TSECheckbox.getState());
            }
            
            if (onceCheckbox.getState() != m_globalState.getboolean("DoesOnce"))
            {
                if( ! OkToChange() )
                    return;
                changeOptions = true;
                m_globalState.set("DoesOnce",onceCheckbox.getState());
            }
            
            if (keyCheckbox.getState() != m_globalState.getboolean("DoesKey"))
            {
                if( ! OkToChange() )
                    return;
                changeOptions = true;
                m_globalState.set("DoesKey",keyCheckbox.getState());
            }
            
            if (libCheckbox.getState() != m_globalState.getboolean("DoesLibc"))
            {
                if( ! OkToChange() )
                    return;
                changeOptions = true;
                m_globalState.set("DoesLibc",libCheckbox.getState());
            }
            
            // event mask: clear the bits of the event kinds not collected
	    int optionstate = 0xFFFF;
            // For example, with thread scheduling and key events off, the mask is 0xFFFF with 0x40
            // and 4 cleared, which is 0xFFBB. Libc and once bits stay set.
            if ( ! m_globalState.getboolean("DoesTSE"))
		optionstate &= ~0x40;

            if ( ! m_globalState.getboolean("DoesOnce"))
		optionstate &= ~0x20;

            if ( ! m_globalState.getboolean("DoesKey"))
		optionstate &= ~4;

            if ( ! m_globalState.getboolean("DoesLibc"))
		optionstate &= ~0x1000;
	    
            // The mask is sent only when at least one collection flag changed during this OK and
            // an EventDB exists; OkToChange is consulted once more just before sending.
            if( changeOptions ) {                
                if( eventDB != null ) {
                    // check if event mask is changing
                    if( ! OkToChange() )
                        return;
                    eventDB.ProcessEnableEvents(optionstate);
                }
            }

            // show internals
            if (SystemEventsCheckbox.getState() != m_globalState.getboolean("ShowSystemEvents"))
            {
                m_globalState.set("ShowSystemEvents",SystemEventsCheckbox.getState());
            }
            
            // Collected call depth
            int calldepth = new Integer(CallStackChoice.getSelectedItem()).intValue();
            // The depth is stored before the EventDB call. If that call throws NoReadException,
            // the new depth stays saved in GlobalState anyway.
            if( CallStackChoice.isEnabled() && calldepth != m_globalState.getint("CallDepth") )
            {
                m_globalState.set("CallDepth",calldepth);          
                try {
                    if( eventDB != null )
                        eventDB.ProcessSetCollectedCalls(calldepth); 
                } catch (NoReadException e) {
                    // ignore No Read Exception
                }    
            }

            // Disk buffer space
            int discSpace;
            // For a label such as "16 MB", indexOf(' ') is 2 and substring(0,2) is "16", which
            // gives 16. The labels "None" and "Default" take the else branch and store 0.
            if(diskSpaceChoice.getSelectedItem() != "None" && diskSpaceChoice.getSelectedItem() != "Default")
            {
                int spaceLeft = diskSpaceChoice.getSelectedItem().indexOf(' ');
                discSpace = new Integer(diskSpaceChoice.getSelectedItem().substring(0,spaceLeft)).intValue();   
            }
            else
            {
                discSpace = 0;   
            }
            // diskSpaceChanged lets the code after the try tell the user that the new buffer size
            // waits for the next run.
            if (m_globalState.getint("DiskSpace") != discSpace)
            {
		diskSpaceChanged = true; 
                m_globalState.set("DiskSpace",discSpace);
                eventDB.ProcessSetDiskBufferSize(discSpace);
            }
        } catch (VTException e) {
            // On VMS, when notReady is true, a failure is reported as an informational note that
            // changes apply on the next run. Everywhere else it is reported as an error together
            // with the exception.
            if (BasicUtils.isVMS() && notReady){
        	MessageHandler.getInstance().handleMessage( this,
                        new Message(2, "Option changes take effect on the next program run.", false));
            }else{
        	MessageHandler.getInstance().handleMessage( this,
                        new Message(1, "Failed to change options.", false), e);
            }
        }

        // Reached after both success and a caught VTException, as long as the disk space value was
        // stored before any failure.
        if (diskSpaceChanged == true && notReady) {
           MessageHandler.getInstance().handleMessage( this,
                        new Message(2, "Data buffering changes take effect on the next program run.", false));
        }

        // Hides the dialog even when a VTException was reported, so a failed change does not keep
        // it open.
        setVisible(false);
    }

    /**
     * Returns false and shows an error while ControlPanel reports a fast forward in progress;
     * otherwise returns true silently.
     */
    private boolean OkToChange(){
        if( ControlPanel.getInstance().FastForwarding() ){
            MessageHandler.getInstance().handleMessage( this,
                    new Message(1, "Cannot change these option(s) during a Fast Forward operation.", false) );
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expands a trace file name to a full path. The EventDB translates the name first, and a
     * result that is still relative and does not start with '~' gets the RunWD setting prepended.
     * loggingOptions only calls this with non-empty text.
     */
    private String completePathFromFilename( String trcFileName ) {
        String trcNameWithFullPath;
        // If the EventDB cannot resolve the name, the name is used as given and an "UnknownFile"
        // message is reported instead of failing.
        try{
            EventDB   eventDB = ProgramModel.getEventDB();
            trcNameWithFullPath = eventDB.TranslatePath
                    (trcFileName,false);
        }catch(FileNotFoundException e){
            trcNameWithFullPath = trcFileName;
            // report the error
            MessageHandler.getInstance().handleMessage( this,
                new Message(0, "UnknownFile", trcFileName), e);
        }

        File fileNameAbsolute = new File(trcNameWithFullPath);

        // A name starting with '~' is left as it is, like an absolute path.
        if( ! fileNameAbsolute.isAbsolute()
                && fileNameAbsolute.toString().charAt(0) != '~'
          ) {                                     
            // prepend with run wd if it's not absolute
            String workingDir = m_globalState.getString("RunWD");
            // An empty or never saved run directory leaves the relative name as it is.
            if( workingDir != null && workingDir.length() > 0 ){
                // For example, "run1.trc" with RunWD "/home/u/app" becomes "/home/u/app" + FILESEP
                // + "run1.trc".
                trcNameWithFullPath = workingDir 
                        + RunDialog.FILESEP + trcNameWithFullPath;
            }
        }
        return trcNameWithFullPath;
    }
    /**
     * Sets and opens a trace file, and completes the filename
     * if it is not absolute
     */
    public boolean loggingOptions(boolean forceIt) {
        // Returns false only when LogDialog fails to open or verify the file, which makes
        // OKButton_Action stop and keep the dialog open. When forceIt is true, the early returns
        // for a paused replay and an unchanged setting are skipped.
        LogDialog logDialog = LogDialog.getInstance();

        String trcName = LogFileTextField.getText().trim();

        // An empty field clears the stored file name. Any other text is expanded to a full path
        // and written back so the user sees what will be used.
        if( trcName == null || trcName.length() == 0 ) {
            m_logfile.setFilename("");
        }else {        
            trcName=completePathFromFilename(trcName);
            // reflect in GUI
            LogFileTextField.setText(trcName);
        }
        
        // The name expansion above has already happened, but with the record checkbox locked by
        // show() no recording state is changed.
        if (! LogCheckbox.isEnabled()){
            // user not allowed to change log file
	    return true;
        }else if ( !forceIt &&
                ControlPanel.getInstance().getAppState() ==
                ControlPanel.STATE_PAUSED_REPLAY &&
                ControlPanel.getInstance().isReadyToReplayOrRun() 
               ) {
	    // In a paused replay that can continue, an unforced call keeps the current trace file as
	    // it is.
	    return true;
	} 
        
        // Only RECORDING counts as logging here. A PAUSED file, which the constructor shows as
        // checked, therefore differs from a checked box and goes through setAndOpenFile again.
        boolean isCurrentlyLogging = (m_logfile.getState()
                    == LogFile.RECORDING);
        boolean wantsToLog = LogCheckbox.getState();

        // The early return needs both the same recording state and the same expanded name; a
        // renamed file with the same state falls through and reopens or re-verifies.
        if( ! forceIt &&
                isCurrentlyLogging == wantsToLog ) {
            // no change was made -- so leave as is
            if( trcName.equals( m_logfile.getFilename()) ) {                
                return true;
            }
        }
        
        // Opening is delegated to LogDialog, and its result decides whether OK may continue.
        if( wantsToLog ) {
            // trcName is guaranteed to be non-null
            return logDialog.setAndOpenFile(trcName);
        }else {
            // Recording is closed first. A non-empty name is then checked through LogDialog
            // without being opened, and an empty name succeeds at once.
            LogFile.getInstance().closeFile();
            if( trcName != null && trcName.length() != 0 ) {
                return logDialog.setAndVerifyFile(trcName);
            }else {
                return true;
            }
        }
    }

    /**
     * Cached singletons fetched by the constructor and shared by show(), the action handlers and
     * loggingOptions.
     */
    private ProgramModel m_programModel;
    private GlobalState m_globalState;
    private LogFile m_logfile;
    
    /**
     * The controls below are created in the constructor and read directly by show(),
     * OKButton_Action and loggingOptions.
     */
    ButtonPanel buttonPanel;
    Button OKButton;
    Button CancelButton;
    Button HelpButton;
    JCTabManager tabManager;
    VTBorderPanel generalPanel;
    VTBorderPanel DebugPanel;
    CheckboxGroup DebugRadioGroup;
    Checkbox DebugCLButton;
    Checkbox DebugGUIButton;
    Panel DynamicUpdatePanel;
    Label label1;
    Choice DynamicIntervalChoice;
    Label IntervalLabel2;
    Checkbox DeletedObjectsBox;
    Checkbox SystemEventsCheckbox;
    Checkbox SynchCheckbox;
    VTBorderPanel dataPanel;
    Checkbox TSECheckbox;
    Panel CallStackPanel;
    Label DisplayLabel;
    Choice CallStackChoice;
    Label LevelsLabel;
    Checkbox keyCheckbox;
    Checkbox onceCheckbox;
    VTBorderPanel logPanel;
    Checkbox LogCheckbox;
    Panel LogFilePanel;
    Label LogFileLabel;
    /**
     * Holds the trace file name. loggingOptions reads its trimmed text and writes the expanded
     * path back into it.
     */
    VTComboBox LogFileTextField;
    Button LogFileDotsButton;
    Panel diskBufferPanel;
    Label diskSpaceLabel;
    Choice diskSpaceChoice;
    Checkbox libCheckbox;
    
}
