/*
 * Builds and runs the alarm dialog shown when a rule is violated. The constructor reads the rule's
 * template to choose a severity text and icon, lays out the details panel, and fills a name label
 * and a source-location label from the violating event. It then registers the dialog with
 * ViewHandler. In the whole form, OK applies the trace-recording checkbox, the suppression choice
 * for later occurrences, and the next action (continue, pause or start the debugger). The compact
 * form hides those controls and offers only Dismiss and Help. Every way out goes through shutdown,
 * which unregisters and disposes the dialog.
 */
import com.dec.vt.lib.AckFailException;
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.Location;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.ProcessException;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.TemplateData;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jclass.bwt.JCLabel;
import jclass.util.JCString;

/**
 * The m_haveSourceInfo flag is set only by getFunctionReference during construction, and SymMouse
 * reads it later to decide whether a click on the function label opens the event source.
 */
public class AlarmDialog extends Dialog implements ViewInterface {
      private boolean    m_wholeBox;         // draw it whole or in thin form
      private String    m_nameWithClass;
      private String    m_nameWithoutClass;
      private String    m_severity; // error, warning, info
      private Image     m_image;
      private boolean    m_loggingOn;
      private EventDB    m_eventDB;
      private EventData    m_violationEvent;
      private boolean    m_haveSourceInfo;
      private Rule m_rule;
      private TemplateData    m_template;
      protected ObjectPopup    m_standardPopup;

      /**
       * Passes window closing to the dialog only when the event comes from that dialog, so the
       * window close box behaves like Dismiss and goes through shutdown.
       */
      static class SymWindow extends WindowAdapter {
           private AlarmDialog    dialog;

           public void windowClosing(WindowEvent event) {
                Object    object = event.getSource();
                if (object == dialog) {
                     dialog.WindowClosing(event);
                }
           }

           SymWindow(AlarmDialog    dialog) {
                this.dialog = dialog;
           }
      }

      static class SymMouseMotion extends MouseMotionAdapter {
           private AlarmDialog    dialog;

           SymMouseMotion(AlarmDialog    dialog) {
                this.dialog = dialog;
           }
      }

      /**
       * Popup menu with one Copy item that puts the string given at construction on the system
       * clipboard, registering itself as the clipboard owner.
       */
      static class CopyPopup extends VTPopupMenu implements ClipboardOwner, ActionListener {
           private AlarmDialog    dialog;
           String    m_value;
           CopyPopup(AlarmDialog    dialog, String    value) {
                this.dialog = dialog;
                m_value = value;
                MenuItem    item = new MenuItem("Copy");
                item.addActionListener(this);
                add(item);
           }
           public void actionPerformed(ActionEvent    event) {
                StringSelection    selection = new StringSelection(m_value);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection,this);
           }
           /**
            * Losing clipboard ownership needs no cleanup, because the popup keeps its own copy of
            * the value.
            */
           public void lostOwnership(Clipboard    clipboard, Transferable    contents) {
                return;
           }
      }


      /**
       * Sends OK, Help and Dismiss clicks to their handlers. dismissButton exists only in the
       * compact form, so in the whole form that branch never matches.
       */
      class SymAction implements ActionListener {
           public void actionPerformed(ActionEvent    event) {
                Object    object = event.getSource();
                if (object == okButton)
                     okButton_Action(event);
                else if (object == helpButton)
                     helpButton_Action(event);
                else if (object == dismissButton)
                     shutdown();
           }
      }

      /**
       * Handles presses on the two header labels. A right-button press on the name label opens an
       * event popup for the violating event, and any other press on it shows the rule's help. A
       * press on the function label opens the event source only if a location with source was
       * found.
       */
      static class SymMouse extends MouseAdapter {
           private AlarmDialog    dialog;

           public void mousePressed(MouseEvent    event) {
                Object    object = event.getSource();
                if (object == dialog.nameLabel) {
                     if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
                          EventPopup    menu = new EventPopup(dialog.nameLabel, true, false);
                          menu.show(dialog.nameLabel, event.getX(), event.getY(), dialog.m_violationEvent, null);
                     } else {
                          VTHelp.getInstance().display(dialog.m_template.m_helpViolation);
                     }
                } else if (object == dialog.functionLabel) {
                     if (dialog.m_haveSourceInfo)
                          EventAttributes.displayEventSource(dialog.m_violationEvent.m_eventNum);
                }
           }

           SymMouse(AlarmDialog    dialog) {
                this.dialog = dialog;
           }
      }


      /**
       * The singletons are resolved when the dialog is created and are used by the OK handling,
       * the debugger start and the template lookup.
       */
      private final ProgramModel    m_programModel = ProgramModel.getInstance();
      private final RuleSetupDialog    m_rsd = RuleSetupDialog.getInstance();
      SymMouse    aSymMouse = new SymMouse(this);
      private FontMetrics    m_violationFontMetrics = getFontMetrics(Util.getBoldFont());
      private FontMetrics    m_defaultFontMetrics = getFontMetrics(Util.getDefaultFont());
      /**
       * The dialog width is fixed. Only the height is computed, in doSetSize.
       */
      private int    m_width = 700;
      /**
       * These strings are both the Choice items and the values okButton_Action compares the
       * selected item against, so a change here changes the text and the action together.
       */
      private final String    m_AlarmStr = "show this dialog again.";
      private final String    m_NoAlarmStr = "don't show it, but report it as an event.";
      private final String    m_SuppressStr = "don't show it.";
      private final String    m_SuppressHereStr = "don't show it if the location is the same.";
      private final String    m_ContinueStr = "continue running.";
      private final String    m_PauseStr = "pause.";
      private final String    m_DebugStr = "debug my program.";
      /**
       * Color markup put in front of the "[UL]" tag in JCString labels, so the clickable parts of
       * the name and function labels take the default object color.
       */
      private final String    m_colorStr = ColorDatabase.getInstance().getDefObjectColorString();
     Panel    topPanel;
     AlarmFormatPanel    detailsPanel;
     ScrollPane    detailsScrollPane;
     JCLabel    imagePanel1;
     JCLabel    nameLabel;
     JCLabel    functionLabel;
     Panel    TopButtonPanel;
     Panel    bottomPanel;
     Checkbox    logCheckbox;
     Panel    nextPanel;
     Panel    suppressPanel;
     Choice    nextChoice;
     Choice    suppressChoice;
     Label    nextLabel;
     Label    suppressLabel;
     Button    okButton;
     Button    dismissButton;
     Button    helpButton;
     ButtonPanel    smallBoxButtonPanel;
     EventTable    eventTable;

      public AlarmDialog(Frame    frame, boolean    modal, EventData    event, Rule rule) {
           this(frame, modal, event, rule, true);
      }

      /**
       * wholeBox selects the full dialog with the logging, suppression and next-action controls,
       * or the compact form with only Dismiss and Help.
       */
      public AlarmDialog(Frame    frame, boolean    modal, EventData    event, Rule rule, boolean    wholeBox) {
           super(frame, modal);
           m_wholeBox = wholeBox;
           m_violationEvent = event;
           m_rule = rule;
           m_template = m_rsd.getTemplateForRule(m_rule);
           m_eventDB = ProgramModel.getInstance().getEventDB();
           m_nameWithClass = m_template.m_templateName;
           // Keeps the text after the first '.', for example "Thread.Deadlock" gives "Deadlock".
           // With no '.', indexOf returns -1, so the whole name is kept.
           m_nameWithoutClass = m_nameWithClass.substring(m_nameWithClass.indexOf('.') + 1);
           // Bit 0 of the template flags means error and bit 1 means warning. Error is tested
           // first, so flags 3 shows as an error, and flags with neither bit set show as info.
           if ((m_template.m_templateFlags & 1) != 0) {
                m_severity = "Error: ";
                m_image = Util.getImage(Util.SEV_ERROR_BIG);
           } else if ((m_template.m_templateFlags & 2) != 0) {
                m_severity = "Warning: ";
                m_image = Util.getImage(Util.SEV_WARNING_BIG);
           } else {
                m_severity = "Info: ";
                m_image = Util.getImage(Util.SEV_INFO_BIG);
           }
           // Only the RECORDING log state counts as recording at the moment; the checkbox label and
           // the okButton toggle both depend on this value.
           if (LogFile.getInstance().getState() == LogFile.RECORDING)
                m_loggingOn = true;
           else
                m_loggingOn = false;

           ControlPanel    controlPanel = ControlPanel.getInstance();
           // The application state is read once here. It decides whether the log checkbox is
           // enabled and whether the debug option is offered.
           int    state = controlPanel.getAppState();

           //{{INIT_CONTROLS
           setLayout(new GridBagLayout());
           setVisible(false);
           topPanel = new Panel();
           GridBagLayout topPanel_layout = new GridBagLayout();
           topPanel.setLayout(topPanel_layout);
           GridBagConstraints c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 0;
           c.weightx = 1.0d;
           c.weighty = 2.0d;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.BOTH;
           c.insets = new Insets(10, 10, 0, 10);
           ((GridBagLayout)getLayout()).setConstraints(topPanel, c);
           add(topPanel);
           imagePanel1 = new JCLabel();
           imagePanel1.setLabel("");
           imagePanel1.setInsets(new Insets(2,5,2,5));
           imagePanel1.setBounds(12,137,30,24);
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 0;
           c.anchor = GridBagConstraints.NORTHWEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(0, 5, 5, 0);
           ((GridBagLayout)(topPanel.getLayout())).setConstraints(imagePanel1, c);
           topPanel.add(imagePanel1);
           nameLabel = new JCLabel("");
           c = new GridBagConstraints();
           c.gridx = 1;
           c.gridy = 0;
           c.gridwidth = 1;
           c.anchor = GridBagConstraints.NORTHWEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(5, 10, 0, 0);
           ((GridBagLayout)(topPanel.getLayout())).setConstraints(nameLabel, c);
           topPanel.add(nameLabel);
           functionLabel = new JCLabel("");
           c = new GridBagConstraints();
           c.gridx = 2;
           c.gridy = 0;
           c.gridwidth = 1;
           c.anchor = GridBagConstraints.NORTHWEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(5, 0, 0, 0);
           ((GridBagLayout)(topPanel.getLayout())).setConstraints(functionLabel, c);
           topPanel.add(functionLabel);
           detailsScrollPane = new ScrollPane();
           detailsScrollPane.setBackground(ColorDatabase.getInstance().getTableBackground());
           detailsScrollPane.setForeground(ColorDatabase.getInstance().getTableForeground());
           detailsScrollPane.getVAdjustable().setUnitIncrement(15);
           detailsScrollPane.getHAdjustable().setUnitIncrement(15);
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 1;
           c.gridwidth = 3;
           c.weightx = 1.0d;
           c.weighty = 1.0d;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.BOTH;
           c.insets = new Insets(0, 0, 0, 0);
           ((GridBagLayout)(topPanel.getLayout())).setConstraints(detailsScrollPane, c);
           topPanel.add(detailsScrollPane);
           // The details panel gets topPanel as well as the event and rule. Its getDynamicHeight
           // later drives the dialog height in doSetSize.
           detailsPanel = new AlarmFormatPanel(event, rule, false, topPanel);
           detailsScrollPane.add(detailsPanel);
           bottomPanel = new Panel();
           GridBagLayout bottomPanel_layout = new GridBagLayout();
           bottomPanel.setLayout(bottomPanel_layout);
           bottomPanel.setBounds(0,362,416,104);
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 1;
           c.weightx = 1.0d;
           c.weighty = 2.0d;
           c.fill = GridBagConstraints.BOTH;
           c.insets = new Insets(0, 0, 0, 0);
           ((GridBagLayout)getLayout()).setConstraints(bottomPanel, c);
           add(bottomPanel);
           logCheckbox = new Checkbox("");
           logCheckbox.setLabel(m_loggingOn ? "Stop recording the trace file." : "Start recording a trace file.");
           // While a trace is replayed, or its replay is paused, the trace cannot be toggled and the
           // debug option is never offered.
           if ((state == ControlPanel.STATE_REPLAYING) || (state == ControlPanel.STATE_PAUSED_REPLAY))
                logCheckbox.setEnabled(false);
           c = new GridBagConstraints();
           c.gridx = 3;
           c.gridy = 1;
           c.gridwidth = 1;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(15, 40, 15, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(logCheckbox, c);
           bottomPanel.add(logCheckbox);
           suppressLabel = new Label("If this alarm happens again during this run");
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 0;
           c.gridwidth = 2;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(20, 0, 0, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(suppressLabel, c);
           bottomPanel.add(suppressLabel);
           suppressChoice = new Choice();
           // The order of the items is the display order. The first item, show again, is the
           // default and makes okButton_Action change no suppression.
           suppressChoice.addItem(m_AlarmStr);
           suppressChoice.addItem(m_SuppressStr);
           suppressChoice.addItem(m_NoAlarmStr);
           suppressChoice.addItem(m_SuppressHereStr);
           c = new GridBagConstraints();
           c.gridx = 2;
           c.gridy = 0;
           c.gridwidth = 2;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(20, 0, 0, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(suppressChoice, c);
           bottomPanel.add(suppressChoice);
           nextLabel = new Label("When this box is dismissed");
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 1;
           c.gridwidth = 1;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(15, 0, 15, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(nextLabel, c);
           bottomPanel.add(nextLabel);
           nextChoice = new Choice();
           nextChoice.addItem(m_ContinueStr);
           nextChoice.addItem(m_PauseStr);
           if ((state != ControlPanel.STATE_REPLAYING) && (state != ControlPanel.STATE_PAUSED_REPLAY) && GlobalState.getInstance().getboolean("IsSynched"))
                nextChoice.addItem(m_DebugStr);
           c = new GridBagConstraints();
           c.gridx = 1;
           c.gridy = 1;
           c.gridwidth = 2;
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(15, 0, 15, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(nextChoice, c);
           bottomPanel.add(nextChoice);
           okButton = new Button("OK");
           c = new GridBagConstraints();
           c.ipadx = 38;
           c.gridx = 5;
           c.gridy = 0;
           c.weightx = 0.0d;
           c.anchor = GridBagConstraints.EAST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(20, 0, 0, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(okButton, c);
           bottomPanel.add(okButton);
           helpButton = new Button("Help");
           c = new GridBagConstraints();
           c.ipadx = 28;
           c.gridx = 5;
           c.gridy = 1;
           c.weightx = 0.0d;
           c.anchor = GridBagConstraints.EAST;
           c.fill = GridBagConstraints.NONE;
           c.insets = new Insets(15, 0, 15, 0);
           ((GridBagLayout)(bottomPanel.getLayout())).setConstraints(helpButton, c);
           bottomPanel.add(helpButton);
           //}}

           //{{REGISTER_LISTENERS
           setTitle("Alarm");
           SymWindow    aSymWindow = new SymWindow(this);
           addWindowListener(aSymWindow);
           SymMouseMotion    aSymMouseMotion = new SymMouseMotion(this);
           topPanel.addMouseMotionListener(aSymMouseMotion);
           SymAction    lSymAction = new SymAction();
           okButton.addActionListener(lSymAction);
           helpButton.addActionListener(lSymAction);
           // In the compact form the whole bottom panel is hidden, okButton with it, and a
           // Dismiss/Help bar is put at the foot of topPanel. helpButton is moved out of the
           // hidden bottom panel into that bar.
           if (!m_wholeBox) {
                bottomPanel.setVisible(false);
                dismissButton = new Button("Dismiss");
                ButtonPanel    buttonPanel = new ButtonPanel(100, dismissButton, helpButton);
                c = new GridBagConstraints();
                c.gridx = 0;
                // A grid row of 51 places the bar below the details scroll pane in row 1, whatever
                // rows lie between.
                c.gridy = 51;
                c.gridwidth = 3;
                c.anchor = GridBagConstraints.CENTER;
                c.insets = new Insets(15, 0, 0, 0);
                ((GridBagLayout)topPanel.getLayout()).setConstraints(buttonPanel, c);
                topPanel.add(buttonPanel);
                dismissButton.addActionListener(lSymAction);
           }
           //}}
           doSetSize();

           imagePanel1.setLabel(m_image);
           nameLabel.setAlignment(0);
           nameLabel.addMouseListener(aSymMouse);
           // Define the name label
           JCString    labelBuf;
           // The name label shows the severity prefix followed by the rule's full name in the
           // object color.
           labelBuf = JCString.parse(this, m_severity + m_colorStr + "[UL]" + m_nameWithClass);
           nameLabel.setLabel(labelBuf);
           // Define the function label
           functionLabel.setAlignment(0);
           functionLabel.addMouseListener(aSymMouse);
           // getFunctionReference also sets m_haveSourceInfo, which the function label's mouse
           // handling relies on.
           labelBuf = JCString.parse(this, getFunctionReference());
           functionLabel.setLabel(labelBuf);
           m_standardPopup = new ObjectPopup(this, true, true, false);
           // Registration lets ViewHandler reach this dialog through ViewInterface until shutdown
           // unregisters it.
           ViewHandler.getInstance().register(this);
      }

      /**
       * Height is the details panel's dynamic height, plus 180 for the whole form or 140 for the
       * compact one, plus the top and bottom insets. For example, a 200-pixel details panel with
       * insets of 25 and 5 in the whole form gives 700 by 410.
       */
      private void doSetSize() {
           int    topRequiredHeight = detailsPanel.getDynamicHeight();
           int    bottomRequiredHeight = m_wholeBox ? 180 : 140;
           int    requiredHeight = bottomRequiredHeight + getInsets().top + getInsets().bottom +
                    topRequiredHeight;
           Dimension    scrollSize = detailsScrollPane.getSize();
           // The scroll pane keeps its current width but takes the details height, so the details
           // appear without a vertical scroll when the dialog is this tall.
           detailsScrollPane.setSize(scrollSize.width, topRequiredHeight);
           setSize(m_width, requiredHeight);
      }

      /**
       * Builds the function label text from the event's locations. The first location that has a
       * non-empty name and source gives a formatted, clickable reference and sets
       * m_haveSourceInfo. Otherwise the first non-empty name is used as plain escaped text, and
       * with none the result is "".
       */
      private String getFunctionReference() {
           Location[]    loc;
           try {
                // If the event or its scope can't be resolved, the label is empty and
                // m_haveSourceInfo keeps its previous value.
                loc = m_eventDB.EventGetLocation(m_violationEvent);
           } catch (NoSuchObjectException    e) {
                return("");
           } catch (OutOfScopeException    e) {
                return("");
           }
           String    result = "";
           m_haveSourceInfo = false;
           for (int    i = 0; i < loc.length; i++) {
                // This records the first non-empty name as the fallback. An empty name leaves
                // result empty, so the next location is tried.
                if (result.length() == 0)
                     result = loc[i].m_name;
                if (!loc[i].m_name.equals("") && loc[i].hasSource()) {
                     m_haveSourceInfo = true;
                     String    funcStr = new String();
                     // "()" is added only to names that don't already end in ")", and never on
                     // VMS.
                     if (!loc[i].m_name.endsWith(")") && !BasicUtils.isVMS())
                          funcStr = "()";
                     if (loc[i].m_lineno >= 0) {
                          result = " in " +
                                   m_colorStr + "[UL]" +
                                   Util.escapeJCLabelFormating(loc[i].m_name) + funcStr;
                          if (loc[i].useFilename())
                               result += " " + "\"" + loc[i].m_filename + "\"" + ":" +
                                         new Integer(loc[i].m_lineno).toString();
                     } else {
                          result = " in " +
                                   Util.escapeJCLabelFormating(loc[i].m_name) + funcStr;
                          if (loc[i].useFilename())
                               result += " " + m_colorStr + "[UL]" + " " + "\"" + loc[i].m_filename + "\"";
                     }
                     // Only the first qualifying location is used. Later ones are ignored.
                     return(result);
                }
           }
           if (result.length() == 0)
                return("");
           else
                return(" in " + Util.escapeJCLabelFormating(result));
      }

      /**
       * The dialog is positioned before it is made visible.
       */
      public void show() {
           FrameView.autoPosition(this);
           super.show();
      }

      void WindowClosing(WindowEvent    event) {
           shutdown();
           return;
      }

      /**
       * Applies the dialog's choices in a fixed order: recording state, then suppression, then the
       * next action, and only then closes the dialog.
       */
      void okButton_Action(ActionEvent    event) {
           // A checked box means toggle. It stops recording if the dialog opened while recording,
           // and starts it otherwise.
           if (logCheckbox.getState()) {
                LogDialog    dialog = LogDialog.getInstance();
                LogFile    log = LogFile.getInstance();
                // A trace file is opened only when the log is neither recording nor paused; the loop
                // keeps asking for a file name for as long as getFilenameAndOpen returns 0.
                if (log.getState() != LogFile.RECORDING &&
                    log.getState() != LogFile.PAUSED)
                     while (dialog.getFilenameAndOpen() == 0) ;
                // m_loggingOn is flipped to match, but the checkbox label is not rebuilt, because
                // the dialog closes right after.
                log.setLogging(!m_loggingOn);
                m_loggingOn = !m_loggingOn;
           }
           String    suppressionString = suppressChoice.getSelectedItem();
           // Report as an event passes the event and false. Don't show passes no event and true.
           // Same location passes the event and true. Show again makes no call.
           if (suppressionString == m_NoAlarmStr)
                m_rsd.suppressRule(m_rule, m_violationEvent, false);
           else if (suppressionString == m_SuppressStr)
                m_rsd.suppressRule(m_rule, null, true);
           else if (suppressionString == m_SuppressHereStr)
                m_rsd.suppressRule(m_rule, m_violationEvent, true);

           String    nextAction = nextChoice.getSelectedItem();
           // A choice other than continue or pause is the debug entry, which is only added when
           // no trace is being replayed and "IsSynched" is set; the program resumes after
           // the debugger is started.
           if (nextAction == m_ContinueStr) {
                m_programModel.go();
           } else if (nextAction == m_PauseStr) {
           } else {
                debug();
                m_programModel.go();
           }
           shutdown();
      }

      /**
       * Only the whole form clears ControlPanel's alarm dialog; the compact form leaves it
       * untouched. The dialog is hidden and unregistered before it is disposed.
       */
      public void shutdown() {
           if (m_wholeBox)
                ControlPanel.getInstance().clearAlarmDialog();
           setVisible(false);
           ViewHandler.getInstance().unregister(this);
           dispose();
      }


      /**
       * Starts the debugger on the analysed program and, in the synched case, acknowledges the
       * event afterwards. It runs before the program is resumed in okButton_Action.
       */
      private void debug() {
           boolean    cont = false;
           long    pid = 0;
           try {
                long[]    summary = m_eventDB.SummaryGet(32, 0);
                // Element 13 of the summary is taken as the process id. If the summary call fails,
                // pid stays 0 and no DebugSetUid message is sent.
                pid = summary[13];
           } catch (BadValueException    e) {
                Debug.out.println("couldn't get summary system data");
           }
           if (pid != 0) {
                MessageHandler    msgHandler = MessageHandler.getInstance();
                msgHandler.handleMessage(this, new Message(1, "DebugSetUid"));
           }
           GlobalState    gs = GlobalState.getInstance();
           int    debugGUIFlags = gs.getint("DebugGUIFlag");
           Point    p = ControlPanel.getInstance().getLocation();
           // The debugger window is placed 100 pixels right of and below the control panel.
           ProgramModel.getEventDB().ProcessSetWindow(p.x + 100, p.y + 100);
           if (gs.getboolean("IsSynched")) {
                boolean    firstTry = true;
                // retry only while the user chooses to wait for the debugger
                while (!cont) {
                     try {
                          // firstTry is true only on the first attempt. After the user chooses to
                          // wait, later calls pass false.
                          cont = ProgramModel.getEventDB().ProcessDisplayDebug(debugGUIFlags, firstTry);
                     } catch (ProcessException    exc) {
                          MessageHandler    msgHandler = MessageHandler.getInstance();
                          msgHandler.handleMessage(this, new Message(0,
                                                                          "DebugFailed"), exc);
                          // A ProcessException reports DebugFailed and leaves without
                          // acknowledging the event.
                          return;
                     } catch (VTException    exc) {
                          QuestionDialog    dialog = new QuestionDialog(this,
                                                                             "Waiting for Debugger to Start", //title
                                                                             null,
                                                                             new String[] { //labels
                                                                                  "Debugger is not connected yet.",
                                                    "The debugger is taking longer than expected to ",
                                          "connect to your program. You may continue analysis ",
                                          "with Visual Threads or wait for the debugger ",
                                          "to connect to your program."},
                                                                             new String[] {"Continue", "Wait"},
                                                                             1, 1512L);
                          dialog.setVisible(true);
                          // Answer 0 is Continue. It abandons the debugger start and returns
                          // without acknowledging the event. Any other answer retries.
                          if (dialog.getAnswer() == 0)
                               return;
                          firstTry = false;
                          continue;
                     }
                     // A call that returns without throwing ends the loop. If it returned false,
                     // cont stays false, no DebuggerDialog is shown, and the event is still
                     // acknowledged.
                     break;
                }
                if (cont)
                     new DebuggerDialog(ControlPanel.getInstance(), true).show();
                try {
                     // The acknowledgement runs whether or not the debugger dialog was shown, and
                     // any failure is reported as DebugFailed.
                     m_eventDB.EventAck(1);
                } catch (OutOfScopeException    e) {
                     MessageHandler    msgHandler = MessageHandler.getInstance();
                     msgHandler.handleMessage(this, new Message(
                                                    0,
                                                    "DebugFailed"), e);
                } catch (AckFailException    e) {
                     MessageHandler    msgHandler = MessageHandler.getInstance();
                     msgHandler.handleMessage(this, new Message(
                                                    0, "DebugFailed"), e);
                }
           } else {
                try {
                     // When not synched, bit 0 is added to the GUI flags and only one attempt is
                     // made. No acknowledgement follows, and the user's answer after a failure is
                     // only printed.
                     ProgramModel.getEventDB().ProcessDisplayDebug(
                                         debugGUIFlags | 1,
                                         true);
                } catch (ProcessException    exc) {
                     MessageHandler    msgHandler = MessageHandler.getInstance();
                     msgHandler.handleMessage(this, new Message(0,
                                                                     "DebugFailed"), exc);
                     return;
                } catch (VTException    exc) {
                     System.out.println("Caught debug fail exception 2");
                     QuestionDialog    dialog = new QuestionDialog(this,
                                                                        "Waiting for Debugger to Start", //title
                                                                        null,
                                                                        new String[] { //labels
                                                                             "Debugger is not running yet."},
                                                                        new String[] { //Buttons
                                                                                  "Continue", "Wait"},
                                                                             1, 1512L);
                     dialog.setVisible(true);
                     if (dialog.getAnswer() == 0) {
                          System.out.println("answer is terminate");
                     } else
                          System.out.println("answer is wait");
                }
           }
      }

      /**
       * Shows the same violation help topic as a left click on the name label.
       */
      void helpButton_Action(ActionEvent    event) {
           VTHelp.getInstance().display(m_template.m_helpViolation);
           return;
      }

      /**
       * A view reset closes the alarm instead of refreshing it.
       */
      public void reset() {
           shutdown();
      }

      /**
       * The alarm shows a fixed event, so model updates and refreshes change nothing in it.
       */
      public void updateNow(int    changes, EventData    event, int    eventChanges) {};
      public void refresh() {};

      public boolean isPinned() {return(false);}
 }
