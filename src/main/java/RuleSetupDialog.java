/*
 * Shows the rule setup dialog, which groups the event database's rule templates and rules into
 * five category tabs after an overview tab. The overview tab has a checkbox to turn each category
 * on or off. The constructor builds the layout and makes one RuleAndTemplatePanel per category. It
 * then fills m_categories and routes each template and rule to the first category whose
 * template-class bit is set in the template's flags. Rules live twice: in the event database,
 * reached by sequence number, and in m_rules, a sparse Vector indexed by that same sequence number
 * that the category tables are filled from. show() waits for the constructor's flag, refreshes the
 * type-20 rules, validates every table and syncs the overview checkboxes before showing the
 * dialog.
 */
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.TemplateData;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class RuleSetupDialog extends Dialog implements ActionListener, jclass.bwt.JCTabManagerListener
{
  /**
   * Set by the constructor and returned by getInstance(), which returns null until a dialog has
   * been built.
   */
  private static RuleSetupDialog m_instance;  // singleton
  /**
   * Loads and saves rule files and receives this dialog so it can call back into it.
   */
  private SavedRules m_savedRules;
  private final EventDB m_eventDB;
  /**
   * Template table fetched once in the constructor; rule.m_templateType indexes it directly, and
   * the loops that scan it start at 1, so slot 0 is never used as a template.
   */
  private final TemplateData m_templates[];
  /**
   * Sparse list indexed by rule sequence number, so slots can be null where a rule was deleted or
   * where setSize added room.
   */
  private Vector m_rules;
  private int m_overviewIndex;
  /**
   * Indices 1 to 5 into m_categories; slot 0 of that array is left empty, so every category loop
   * runs from m_minIndex to m_maxIndex inclusive.
   */
  private final int m_dataProtIndex = 1;
  private final int m_deadlockIndex = 2;
  private final int m_progErrIndex = 3;
  private final int m_perfIndex = 4;
  private final int m_eventsIndex = 5;
  private final int m_minIndex = 1;
  private final int m_maxIndex = 5;
  /**
   * Width reported by getWidth(); the constructor's setSize uses the same 750.
   */
  private final int m_width = 750;
  private final String m_dataProtString = "Data Protection";
  private final String m_deadlockString = "Deadlock";
  private final String m_progErrString = "Programming Errors";
  private final String m_perfString = "Performance";
  private final String m_eventsString = "Events";
  /**
   * Per-category enable defaults, applied by enableRulesBasedOnDefaults and compared against by
   * haveCustomRule.
   */
  final public static boolean m_deadlockDefault   = true;
  final public static boolean m_perfDefault       = true;
  final public static boolean m_progErrDefault    = true;
  final public static boolean m_dataProtDefault   = false;
  final public static boolean m_eventsDefault     = false;
  /**
   * m_dataProtCachedValue means something only once m_haveDataProtCachedValue is true, which
   * cacheDataProtectionState sets.
   */
  private boolean m_haveDataProtCachedValue = false, m_dataProtCachedValue;
  private RuleCategory m_categories[];
  private Frame m_parent;
  /**
   * Created on first need by confirmReset and reused afterwards.
   */
  private YesNoDialog m_confirmBox;
  private static GlobalState m_globalState = GlobalState.getInstance();
  
    /**
     * Set as the constructor's last step; show() polls it and will not continue until it is true.
     */
    private boolean fullyConstructed = false;
    RuleAndTemplatePanel perfRuleAndTemplatePanel;
    RuleAndTemplatePanel dataProtRuleAndTemplatePanel;
    RuleAndTemplatePanel deadlockRuleAndTemplatePanel;
    RuleAndTemplatePanel progErrRuleAndTemplatePanel;
    RuleAndTemplatePanel eventsRuleAndTemplatePanel;
    /**
     * Page order is overview, then the category pages; the Data Protection page is left out when
     * BasicUtils.isVMS() is true, and the tab labels set below must follow the same order.
     */
    jclass.bwt.JCTabManager tabPanel;
    Panel overviewPanel;
    VTBorderPanel DefaultsBorderPanel;
    Label instructionsLabel;
    Checkbox dataProtCheckbox;
    Checkbox deadlockCheckbox;
    Checkbox progErrCheckbox;
    Checkbox perfCheckbox;
    Checkbox eventsCheckbox;
    Panel overviewButtonPanel;
    Button saveButton;
    Button loadButton;
    Button resetButton;
    Label statusLabel1;
    Label statusLabel2;
    Panel dataProtOutsidePanel;
    Panel deadlockOutsidePanel;
    Panel progErrOutsidePanel;
    Panel perfOutsidePanel;
    Panel eventsOutsidePanel;
    ButtonPanel buttonPanel;
    Button okButton;
    Button jCButton1;
    Button helpButton;
      
  /**
   * Builds every widget, registers the listeners, creates the category panels, and then loads or
   * defines the rules. The dialog is modal and starts hidden.
   */
  public RuleSetupDialog(Frame parent) 
  { super(parent, true);
    ProgramModel progModel = ProgramModel.getInstance();
    m_eventDB = progModel.getEventDB();
    // Fetched once; rule lookups and every template loop read this array and do not fetch it
    // again.
    m_templates = m_eventDB.TemplateGetData();
    m_rules = new Vector();
    m_parent = parent;
    m_savedRules = new SavedRules(parent, this);
        this.setLayout(new GridBagLayout());
        this.setVisible(false);
        tabPanel = new jclass.bwt.JCTabManager();
        tabPanel.setInsets(new Insets(0,0,0,0));
        tabPanel.setBounds(0,0,750,554);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout) this.getLayout()).setConstraints(tabPanel, gridBagConstraints);
        this.add(tabPanel);
        overviewPanel = new Panel();
        GridBagLayout overviewPanelLayout = new GridBagLayout();
        overviewPanel.setLayout(overviewPanelLayout);
        overviewPanel.setVisible(false);
        overviewPanel.setBounds(1,1,738,539);
        tabPanel.add(overviewPanel);
        DefaultsBorderPanel = new VTBorderPanel();
        GridBagLayout DefaultsBorderPanelLayout = new GridBagLayout();
        DefaultsBorderPanel.setLayout(DefaultsBorderPanelLayout);
        DefaultsBorderPanel.setBounds(120,5,20,40);
        GridBagConstraints borderPanelConstraints = new GridBagConstraints();
        borderPanelConstraints.gridx = 0;
        borderPanelConstraints.gridy = 0;
        borderPanelConstraints.gridheight = 3;
        borderPanelConstraints.weightx = 2;
        borderPanelConstraints.weighty = 1;
        borderPanelConstraints.anchor = GridBagConstraints.NORTH;
        borderPanelConstraints.fill = GridBagConstraints.BOTH;
        borderPanelConstraints.insets = new Insets(5, 0, 0, 3);
        ((GridBagLayout) overviewPanel.getLayout()).setConstraints(DefaultsBorderPanel, borderPanelConstraints);
        overviewPanel.add(DefaultsBorderPanel);
        instructionsLabel = new Label("   Click to turn all rules in a category on or off.");
        instructionsLabel.setBounds(-124,-67,247,23);
        GridBagConstraints instructionConstraints = new GridBagConstraints();
        instructionConstraints.gridx = 0;
        instructionConstraints.gridy = 0;
        instructionConstraints.anchor = GridBagConstraints.WEST;
        instructionConstraints.fill = GridBagConstraints.HORIZONTAL;
        instructionConstraints.insets = new Insets(0, 30, 10, 0);
        ((GridBagLayout) DefaultsBorderPanel.getLayout()).setConstraints(instructionsLabel, instructionConstraints);
        DefaultsBorderPanel.add(instructionsLabel);
        dataProtCheckbox = new Checkbox("Data Protection");
        dataProtCheckbox.setBounds(-124,-34,247,23);
        GridBagConstraints dataProtCheckboxConstraints = new GridBagConstraints();
        dataProtCheckboxConstraints.gridx = 0;
        dataProtCheckboxConstraints.gridy = 1;
        dataProtCheckboxConstraints.anchor = GridBagConstraints.WEST;
        dataProtCheckboxConstraints.fill = GridBagConstraints.NONE;
        dataProtCheckboxConstraints.insets = new Insets(0, 50, 0, 0);
        ((GridBagLayout) DefaultsBorderPanel.getLayout()).setConstraints(dataProtCheckbox, dataProtCheckboxConstraints);
        // The checkbox is built either way and still gets a category entry and an item listener;
        // it is only left off the panel on VMS.
        if (!BasicUtils.isVMS())DefaultsBorderPanel.add(dataProtCheckbox);
        deadlockCheckbox = new Checkbox("Deadlock");
        deadlockCheckbox.setBounds(-124,-11,82,23);
        GridBagConstraints deadlockCheckboxConstraints = new GridBagConstraints();
        deadlockCheckboxConstraints.gridx = 0;
        deadlockCheckboxConstraints.gridy = 2;
        deadlockCheckboxConstraints.anchor = GridBagConstraints.WEST;
        deadlockCheckboxConstraints.fill = GridBagConstraints.NONE;
        deadlockCheckboxConstraints.insets = new Insets(0, 50, 0, 0);
        ((GridBagLayout) DefaultsBorderPanel.getLayout()).setConstraints(deadlockCheckbox, deadlockCheckboxConstraints);
        DefaultsBorderPanel.add(deadlockCheckbox);
        progErrCheckbox = new Checkbox("Programming Errors");
        progErrCheckbox.setBounds(-124,12,143,23);
        GridBagConstraints progErrCheckboxConstraints = new GridBagConstraints();
        progErrCheckboxConstraints.gridx = 0;
        progErrCheckboxConstraints.gridy = 3;
        progErrCheckboxConstraints.anchor = GridBagConstraints.WEST;
        progErrCheckboxConstraints.fill = GridBagConstraints.NONE;
        progErrCheckboxConstraints.insets = new Insets(0, 50, 0, 0);
        ((GridBagLayout) DefaultsBorderPanel.getLayout()).setConstraints(progErrCheckbox, progErrCheckboxConstraints);
        DefaultsBorderPanel.add(progErrCheckbox);
        // Only an initial state; show() calls setOverviewToggles, which sets every checkbox from
        // the actual rule counts.
        progErrCheckbox.setState(true);
        perfCheckbox = new Checkbox("Performance");
        perfCheckbox.setBounds(-124,35,101,23);
        GridBagConstraints perfCheckboxConstraints = new GridBagConstraints();
        perfCheckboxConstraints.gridx = 0;
        perfCheckboxConstraints.gridy = 4;
        perfCheckboxConstraints.anchor = GridBagConstraints.WEST;
        perfCheckboxConstraints.fill = GridBagConstraints.NONE;
        perfCheckboxConstraints.insets = new Insets(0, 50, 0, 0);
        ((GridBagLayout) DefaultsBorderPanel.getLayout()).setConstraints(perfCheckbox, perfCheckboxConstraints);
        DefaultsBorderPanel.add(perfCheckbox);
        perfCheckbox.setState(true);
        eventsCheckbox = new Checkbox("Events");
        eventsCheckbox.setBounds(-124,58,67,23);
        GridBagConstraints eventsCheckboxConstraints = new GridBagConstraints();
        eventsCheckboxConstraints.gridx = 0;
        eventsCheckboxConstraints.gridy = 5;
        eventsCheckboxConstraints.anchor = GridBagConstraints.WEST;
        eventsCheckboxConstraints.fill = GridBagConstraints.NONE;
        eventsCheckboxConstraints.insets = new Insets(0, 50, 0, 0);
        ((GridBagLayout) DefaultsBorderPanel.getLayout()).setConstraints(eventsCheckbox, eventsCheckboxConstraints);
        DefaultsBorderPanel.add(eventsCheckbox);
        eventsCheckbox.setState(true);
        overviewButtonPanel = new Panel();
        // Three rows with a 20-pixel vertical gap, for the save, load and reset buttons.
        overviewButtonPanel.setLayout(new GridLayout(3,1,0,20));
        overviewButtonPanel.setBounds(314,172,374,118);
        GridBagConstraints overviewButtonPanelConstraints = new GridBagConstraints();
        overviewButtonPanelConstraints.gridx = 1;
        overviewButtonPanelConstraints.gridy = 0;
        overviewButtonPanelConstraints.weightx = 1;
        overviewButtonPanelConstraints.weighty = 1;
        overviewButtonPanelConstraints.anchor = GridBagConstraints.WEST;
        overviewButtonPanelConstraints.fill = GridBagConstraints.NONE;
        overviewButtonPanelConstraints.insets = new Insets(20, 20, 10, 50);
        ((GridBagLayout) overviewPanel.getLayout()).setConstraints(overviewButtonPanel, overviewButtonPanelConstraints);
        overviewPanel.add(overviewButtonPanel);
        saveButton = new Button();
        saveButton.setLabel("Save Rule File...");
        saveButton.setBounds(0,0,374,26);
        overviewButtonPanel.add(saveButton);
        loadButton = new Button();
        loadButton.setLabel("Load Rule File...");
        loadButton.setBounds(0,46,374,26);
        overviewButtonPanel.add(loadButton);
        resetButton = new Button();
        resetButton.setLabel("Use Defaults");
        resetButton.setBounds(0,92,374,26);
        overviewButtonPanel.add(resetButton);
        // The initial text is replaced as soon as setStatusLabels or clearStatusLabels runs, for
        // example on the first tab change.
        statusLabel1 = new Label("text");
        statusLabel1.setBounds(284,473,454,23);
        GridBagConstraints statusLabel1Constraints = new GridBagConstraints();
        statusLabel1Constraints.gridx = 1;
        statusLabel1Constraints.gridy = 1;
        statusLabel1Constraints.weightx = 1;
        statusLabel1Constraints.fill = GridBagConstraints.BOTH;
        statusLabel1Constraints.insets = new Insets(0, 20, 0, 0);
        ((GridBagLayout) overviewPanel.getLayout()).setConstraints(statusLabel1, statusLabel1Constraints);
        overviewPanel.add(statusLabel1);
        statusLabel2 = new Label("text");
        statusLabel2.setBounds(284,496,454,23);
        GridBagConstraints statusLabel2Constraints = new GridBagConstraints();
        statusLabel2Constraints.gridx = 1;
        statusLabel2Constraints.gridy = 2;
        statusLabel2Constraints.weightx = 1;
        statusLabel2Constraints.fill = GridBagConstraints.BOTH;
        statusLabel2Constraints.insets = new Insets(0, 20, 20, 0);
        ((GridBagLayout) overviewPanel.getLayout()).setConstraints(statusLabel2, statusLabel2Constraints);
        overviewPanel.add(statusLabel2);
        dataProtOutsidePanel = new Panel();
        dataProtOutsidePanel.setLayout(new BorderLayout(0,0));
        dataProtOutsidePanel.setVisible(false);
        dataProtOutsidePanel.setBounds(1,1,738,539);
        // Skipped on VMS, which is why the VMS tab-label list below has one label fewer.
        if (!BasicUtils.isVMS()) tabPanel.add(dataProtOutsidePanel);
        deadlockOutsidePanel = new Panel();
        deadlockOutsidePanel.setLayout(new BorderLayout(0,0));
        deadlockOutsidePanel.setVisible(false);
        deadlockOutsidePanel.setBounds(1,1,738,539);
        tabPanel.add(deadlockOutsidePanel);
        progErrOutsidePanel = new Panel();
        progErrOutsidePanel.setLayout(new BorderLayout(0,0));
        progErrOutsidePanel.setVisible(false);
        progErrOutsidePanel.setBounds(1,1,738,539);
        tabPanel.add(progErrOutsidePanel);
        perfOutsidePanel = new Panel();
        perfOutsidePanel.setLayout(new BorderLayout(0,0));
        perfOutsidePanel.setVisible(false);
        perfOutsidePanel.setBounds(1,1,738,539);
        tabPanel.add(perfOutsidePanel);
        eventsOutsidePanel = new Panel();
        eventsOutsidePanel.setLayout(new BorderLayout(0,0));
        eventsOutsidePanel.setVisible(false);
        eventsOutsidePanel.setBounds(1,1,738,516);
        tabPanel.add(eventsOutsidePanel);
        setTitle("Rule Setup");
        okButton = new Button("     Done     ");
        helpButton = new Button("Help");
        buttonPanel = new ButtonPanel(100, okButton, helpButton);
        GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
        buttonPanelConstraints.gridx = 0;
        buttonPanelConstraints.gridy = 1;
        buttonPanelConstraints.weightx = 1;
        buttonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        buttonPanelConstraints.insets = new Insets(10, 100, 10, 100);
        ((GridBagLayout) this.getLayout()).setConstraints(buttonPanel, buttonPanelConstraints);
        this.add(buttonPanel);
        // All five buttons share this dialog as listener, and actionPerformed tells them apart by
        // event source.
        okButton.addActionListener(this);
        helpButton.addActionListener(this);
        saveButton.addActionListener(this);
        loadButton.addActionListener(this);
        resetButton.addActionListener(this);
        tabPanel.addTabManagerListener(this);
        // Labels are matched to pages in order: five on VMS, six otherwise. They must stay aligned
        // with the tabPanel.add calls above.
        if (BasicUtils.isVMS())tabPanel.setTabLabels(jclass.util.JCUtilConverter.toStringList(new String("Overview,Deadlock,Programming\nErrors,Performance,Events")));
        else tabPanel.setTabLabels(jclass.util.JCUtilConverter.toStringList(new String("Overview,Data\nProtection,Deadlock,Programming\nErrors,Performance,Events")));
    // A second construction is reported but still goes on, and the newer dialog then replaces the
    // singleton.
    if (m_instance != null)
      ErrorDialog.show(parent, "Programming Error: RuleSetupDialog allocated twice.");
    m_instance = this;
    // Each panel takes this dialog, the parent frame and the event database; the data protection
    // panel is built even on VMS but only added to a page off VMS.
    perfRuleAndTemplatePanel = new RuleAndTemplatePanel(this, m_parent, m_eventDB);
    perfOutsidePanel.add("Center", perfRuleAndTemplatePanel);
    dataProtRuleAndTemplatePanel = new RuleAndTemplatePanel(this, m_parent, m_eventDB);
    if (!BasicUtils.isVMS())dataProtOutsidePanel.add("Center", dataProtRuleAndTemplatePanel);
    deadlockRuleAndTemplatePanel = new RuleAndTemplatePanel(this, m_parent, m_eventDB);
    deadlockOutsidePanel.add("Center", deadlockRuleAndTemplatePanel);
    progErrRuleAndTemplatePanel = new RuleAndTemplatePanel(this, m_parent, m_eventDB);
    progErrOutsidePanel.add("Center", progErrRuleAndTemplatePanel);
    eventsRuleAndTemplatePanel = new RuleAndTemplatePanel(this, m_parent, m_eventDB);
    eventsOutsidePanel.add("Center", eventsRuleAndTemplatePanel);

    // Order matters: the category array needs the panels, template routing needs the category
    // array, and defining default rules needs both.
    initCategoryArray();
    
    putTemplatesInTables();

    // The boolean from loadDefaultFile is passed on as haveRuleFile, so a found file keeps its
    // rules and gets defaults added only for templates it lacks.
    defineDefaultRules(m_savedRules.loadDefaultFile());
    
    addWindowListener(new SymWindow(this));
    addContainerListener(new SymContainer(this));
        
        SymItem lSymItem = new SymItem();
        int i;
        // Covers all five checkboxes, including the data protection one that VMS leaves off the
        // panel.
        for (i = m_minIndex; i <= m_maxIndex; i++)
        {
            m_categories[i].m_checkbox.addItemListener(lSymItem);
        }
    // Set only after rules are loaded, so a show() call waiting in its sleep loop cannot see a
    // half-built dialog.
    fullyConstructed = true;
    setSize(750, 350);
    }
    
    /**
     * Pairs each category index with its panel, the panel's table, checkbox, name, default and
     * template-class bit: 8 data protection, 16 deadlock, 32 programming errors, 128 performance
     * and 64 events. Performance sits at index 4 with bit 128 and events at index 5 with bit 64.
     * Because lookups take the first index whose bit matches, a template flagged 8|16 lands in
     * Data Protection only.
     */
    private void initCategoryArray()
    {
        m_categories = new RuleCategory[6];  // 5 categories + 1st-element-is-empty
        m_categories[m_dataProtIndex] = new RuleCategory(dataProtRuleAndTemplatePanel,
        dataProtCheckbox, m_dataProtString, m_dataProtDefault, 8);
        m_categories[m_deadlockIndex] = new RuleCategory(deadlockRuleAndTemplatePanel,
        deadlockCheckbox, m_deadlockString, m_deadlockDefault, 16);
        m_categories[m_progErrIndex] = new RuleCategory(progErrRuleAndTemplatePanel,
        progErrCheckbox, m_progErrString, m_progErrDefault, 32);
        m_categories[m_perfIndex] = new RuleCategory(perfRuleAndTemplatePanel,
        perfCheckbox, m_perfString, m_perfDefault, 128);
        m_categories[m_eventsIndex] = new RuleCategory(eventsRuleAndTemplatePanel,
        eventsCheckbox, m_eventsString, m_eventsDefault, 64);
    }

  /**
   * Only templates that take arguments are offered in the tables. Each goes to the first category
   * whose bit it carries, and a template with none of the five bits goes nowhere. For example, a
   * template with flags 32|64 and two arguments is inserted into the Programming Errors panel and
   * not into Events.
   */
  private void putTemplatesInTables()
  {
// Add templates to appropriate rule tables
    for (int i=1; i <  m_templates.length; i++) {
      TemplateData template = m_templates[i];
      if (template.m_argv.length == 0)    // ignore templates without arguments
	continue;
      // Template indices 37 to 40 are left out of the tables on VMS.
      if (BasicUtils.isVMS() && (i == 37 || i == 38 || i == 39 || i == 40)) continue;
      int templateFlags = template.m_templateFlags;
      for (int ii = m_minIndex; ii <= m_maxIndex; ii++)
      { if ((templateFlags & m_categories[ii].m_templateClass) != 0)
        {
            m_categories[ii].m_panel.insertTemplate(template);
            break;
        }
      }
    }
  }

// Put each rule into the table of its category
  public void putRulesInTables()
  {
    // Null slots in the sparse list are skipped. A rule whose template carries none of the five
    // category bits stays in m_rules but appears in no table.
    for (int i=0; i < m_rules.size(); i++)
      { try {
          Rule rule = (Rule) m_rules.elementAt(i);
          if (rule != null) {
            // This relies on m_rules holding only rules whose template index is within
            // m_templates. Any exception ends up in the error dialog below, and an EXIT answer from
            // it exits the program.
            TemplateData template = getTemplateForRule(rule);
            int templateFlags = template.m_templateFlags;
            for (int ii = m_minIndex; ii <= m_maxIndex; ii++)
            {
                if ((templateFlags & m_categories[ii].m_templateClass) != 0)
                {
                    m_categories[ii].m_panel.insertRule(rule);
                    break;
                }
            }
          }
        } catch (Exception e)  {
          // Each failing rule gets its own error dialog; any answer other than EXIT moves on to
          // the next rule.
          InternalErrorDialog errDialog = new InternalErrorDialog();
          if (errDialog.displayError(e) == InternalErrorDialog.EXIT)
              System.exit(1);
        }
      }
  }
  

    /**
     * Refreshes all five overview checkboxes from the current table contents.
     */
    private void setOverviewToggles()
    {
        int i;
        for (i = m_minIndex; i <= m_maxIndex; i++)
        {
            setOneOverviewToggle(m_categories[i]);
        }
    }


// Sets the state and label of a category toggle in the Defaults section of the Rule Setup box.
// The condition of the toggle depends on the existence of rules belonging to the category.
// If 0 rules in a category, uncheck the button.
// If all rules in a category are on, check the button.
// If all rules in a category are off, leave it empty.
// If any (not all or none) rules in a category are on, checkmark the button.
    private void setOneOverviewToggle(RuleCategory rc)
    {
        // From its uses, countRules(false) counts every rule in the table and countRules(true)
        // counts only the enabled ones.
        Checkbox toggle = rc.m_checkbox;
    String name = rc.m_name;
    RuleTable table = rc.m_table;
    int numRulesInCategory = table.countRules(false);
// If no rules in this category exist, uncheck the button.
    if (numRulesInCategory == 0)
      {
toggle.setLabel(name + " (0 rules)"
  + "                                        ");
    toggle.setState(false);
    return;
      }
    // Example: 3 of 7 Deadlock rules on gives the label "Deadlock (3 rules out of 7 are on.)" with
    // the box checked; 7 of 7 gives the plain name, checked; 0 of 7 gives the plain name,
    // unchecked.
    int numRulesOn = table.countRules(true);
// If 0 or all rules in the category are enabled, checkmark the button (or leave it
// empty if none of them are enabled).  If any (but not all) are on, checkmark the button
// and show how many are on.
    if (numRulesOn == 0 || numRulesOn == numRulesInCategory)
      {
toggle.setLabel(name + "                                                 ");
    toggle.setState(numRulesOn == numRulesInCategory);
      }
    else
      {
    if (numRulesOn == 1)
      {
toggle.setLabel(name + " (1 rule out of "+numRulesInCategory+ " is on.)");
  }
    else
      {
toggle.setLabel(name + " ("+numRulesOn+ " rules out of "+
    numRulesInCategory+ " are on.)");
  }
    toggle.setState(true);
    // Only the mixed-count branch revalidates the border panel after changing the label.
    DefaultsBorderPanel.validate();
      }
  }

  /**
   * Returns the most recently constructed dialog, or null before the first one is built.
   */
  public static RuleSetupDialog getInstance() { return m_instance; }
  public int getWidth() { return m_width;}
    
 
  // Returns the template that a rule operates on
  public TemplateData getTemplateForRule(Rule rule)
  {
    // No range check: a template type outside m_templates throws ArrayIndexOutOfBoundsException,
    // and putRulesInTables catches that.
    return m_templates[rule.m_templateType];
  }
  
  // Returns the templateType corresponding to a given templateName.
  // If templateName not found, return 0.
  public int getTemplateTypeFromName(String templateName)
  {
    // Linear scan that returns the first index whose name matches exactly. Because the scan starts
    // at 1, a return of 0 can only mean no match, including for a null name.
    for (int i = 1; i < m_templates.length; i++)
    { TemplateData tempD = m_templates[i];
      if (tempD.m_templateName.equals(templateName))
        return i;
    }
    return 0;
  }
  

  // Return the collection of rules
  public Vector getRules() { return m_rules; }

  // Called when dialog shown - we use this to enable the waiting cursor
  public void addNotify()
  {
    // The dialog's parent is its owner frame; it shows the wait cursor while super.addNotify
    // creates the native peer, then gets the default cursor back.
    Component parent = getParent();
    parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    super.addNotify();
    parent.setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Shows the dialog after the setup below has run.
   */
  public void show()
  { while (!fullyConstructed)
      {  try {
              // Sleeps in 100 ms steps so a call from another thread waits until the constructor
              // has set fullyConstructed.
              Thread.sleep(100);
          } catch (InterruptedException ex) { }
      }
    unguardedDataIsOn();
    // While the replay dialog is hidden, the type-20 rules are set to the cached state if one
    // exists, or else to their current state.
    if (!ControlPanel.getInstance().replayDialogIsVisible())
        enableUnguardedDataRule(dataProtectRunDefault());
    FrameView.autoPositionBelow(this);
    validateRulesByTable();
    setOverviewToggles();
    // Every show opens on the overview tab, which tab index 0 always is.
    tabPanel.setCurrentTab(0, true);
    super.show();
  }

  /**
   * Handles the Done, Help, Save, Load and Use Defaults buttons; events from any other source are
   * ignored.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == okButton) {
      okButton_Action();
    } else if (source == helpButton) {
      helpButton_Action(event);
    } else if (source == saveButton) {
      saveRuleFile();
    } else if (source == loadButton) {
      loadRuleFile();
    } else if (source == resetButton) {
      resetRules(); }
 }    

  // Define a default rule for each template that belongs to a rule
  //  category. Enter it in the database and the local rule list
  public void defineDefaultRules(boolean haveRuleFile)
  { for (int i=1; i<m_templates.length; i++) { // skip template 0
      // The loop starts at 1, matching the template table's unused slot 0.
      TemplateData template = m_templates[i];
      // Chose rule defaults according to the template
      int templateFlags = template.m_templateFlags;
      // A template is skipped if it takes arguments (template 45 excepted) or carries none of the
      // five category bits 8, 16, 32, 64 and 128.
      if ((template.m_argc > 0 && !(i == 45)) ||
	  ((templateFlags & 32) == 0 &&
	   (templateFlags & 128) == 0 &&
	   (templateFlags & 8) == 0 &&
	   (templateFlags & 16) == 0 &&
      (templateFlags & 64) == 0))
	continue;     // ignore templates that can't be user-supplied arg
      // On VMS no default rules are made for data protection (bit 8) templates, in step with the
      // tab that VMS leaves out.
      if (BasicUtils.isVMS() && (templateFlags & 8) != 0) continue;
      if (haveRuleFile)
        { // If a rules file was found, use it.  Only add a default
            // rule for a template that has no rule yet
            boolean foundRule = false;
            // Starts at 1 because insertRule stores each rule at its sequence number, and 0 is
            // logged as an invalid sequence.
            for (int j=1; j<m_rules.size(); j++) {
                Rule rule = (Rule) m_rules.elementAt(j);
                if (rule != null) {
                    if (rule.m_templateType == i) {
                        foundRule = true;
                        break;
                    }
                }
            }
            if (foundRule)
                continue;     // a rule for this template exists
            Debug.out.println("Augmenting rule set with new default rule: "
                    + m_templates[i].m_templateName);
        }
// Create the new rule; it is put into its table by putRulesInTables below
      // Enable automatically, except for templates with flag 2
      int ruleEnable = 1;
      // Flag bit 2 creates the rule disabled. Without a rule file, enableRulesBasedOnDefaults runs
      // later and overrides this: a programming errors template with flags 32|2 still ends up
      // enabled, because that category's default is true.
      if ((templateFlags & 2) != 0)
	ruleEnable = 0;
      // Create the default rule
      Rule rule = new Rule(template.m_templateNum, ruleEnable);
      if (i == 45)
      {   rule = new Rule(template.m_templateNum, 1, 99);
      }
      try {
      // The database assigns the sequence number, which also fixes the rule's slot in m_rules.
      rule.m_ruleSeq = m_eventDB.RuleCreate(rule);
      } catch (VTException e) {
	  MessageHandler.getInstance().handleMessage(
	      this, new Message(0), e);
      }
      // Called even when RuleCreate threw and the message handler has reported it.
      insertRule(rule);   // create a local copy
    }
    // Runs over the whole list, not only the rules created here.
    putRulesInTables();
// If no rulefile was found, enable rules based on their category defaults.
    if (!haveRuleFile)
        enableRulesBasedOnDefaults();
  }
  
  
  // Add a new rule to the Vector
  public void insertRule(Rule rule)
  { if (rule.m_ruleSeq == 0)
      Debug.out.println("***Internal Error:  insertRule called with invalid rule");
    // Grows with 30 slots of slack. For example, sequence 12 with size 5 gives setSize(42) and the
    // rule is stored at index 12; slots 5 to 41 other than 12 are null.
    if (m_rules.size() < rule.m_ruleSeq + 1)
      m_rules.setSize(rule.m_ruleSeq + 30);
    // A duplicate sequence number overwrites the earlier rule in that slot, and a sequence of 0 is
    // still stored after the message is logged.
    m_rules.setElementAt(rule, rule.m_ruleSeq);
  }

  // Delete a rule from the Vector
  public void deleteRule(Rule rule)
  { if (rule.m_ruleSeq == 0)
      Debug.out.println("***Internal Error:  deleteRule called with invalid rule");
    // The slot is set to null rather than removed, so every other rule keeps its index equal to
    // its sequence number.
    m_rules.setElementAt(null, rule.m_ruleSeq);    // leave null
  }

  /**
   * Dumps each non-null rule's slot, template type, template name, class name and action bits to
   * standard output.
   */
  public void printRules() {
    System.out.println("Here are the rules:");
    for (int i = 0; i < m_rules.size(); i++) {
      Rule rule = (Rule) m_rules.elementAt(i);
      if (rule != null) {
	System.out.println("Rule["+i+"]"+" is template type " + rule.m_templateType + " " + m_templates[rule.m_templateType].m_templateName + " "+m_templates[rule.m_templateType].m_className+" Action: "+rule.m_actions);
      }
    }
  }

  // Is any enabled rule set to log its events?
  public boolean needLogFile() {
    // Returns true at the first rule that has action bit 2 set and is enabled in the database;
    // rules the database no longer knows are passed over.
    for (int i = 0; i < m_rules.size(); i++) {
      Rule rule = (Rule) m_rules.elementAt(i);
      if (rule != null) {
	if ((rule.m_actions & 2) != 0)
	  try {
                if (m_eventDB.RuleIsEnabled(rule.m_ruleSeq))
                    return true;
	  } catch (NoSuchObjectException nex) {
	  }
      }
    }
    return(false);
  }
  
  // Is unguarded contention data on mode?
  public boolean unguardedDataIsOn() {
    // The first rule of template type 20 that the database knows decides the answer; if none is
    // found the answer is false.
    for (int i = 0; i < m_rules.size(); i++) {
      Rule rule = (Rule) m_rules.elementAt(i);
      if (rule != null) {
        if (rule.m_templateType == 20) {
	  try {
            if (m_eventDB.RuleIsEnabled(rule.m_ruleSeq))
              return true;
            else return false;
	  } catch (NoSuchObjectException nex) {
	  }
        }
      }
    }
    return(false);
  }

  /**
   * Saves the tables in category order 1 to 5; an IOException from one table stops the rest and
   * reaches the caller.
   */
  public void saveRules() throws java.io.IOException
  { for (int i=m_minIndex;  i <= m_maxIndex;  i++)
	  m_categories[i].m_table.save();
  }

  public void saveDefaultRuleFile()
  { m_savedRules.saveDefaultFile();
  }

  public void saveRuleFile()
  { m_savedRules.showSaveDialog();
  }

  /**
   * Returns without loading if the user cancels the reset prompt; the checkboxes are refreshed
   * after the load dialog returns.
   */
  public void loadRuleFile()
  { if (!confirmReset())
      return;
    m_savedRules.showLoadDialog();
    setOverviewToggles();
  }

  public void saveRule(TemplateData template, Rule rule) throws java.io.IOException
  { m_savedRules.saveRule(template, rule);
  }


    /** Delete all rules from the tables and the local rule list */
  public void deleteRules()
  { for (int i=m_minIndex;  i <= m_maxIndex;  i++)
	  m_categories[i].m_table.deleteAll();
    // A fresh Vector replaces the old one, so a list obtained earlier from getRules() no longer
    // tracks this dialog.
    m_rules = new Vector();
  }

  
  /* Call Validate on all rules.
   * Returns number of invalid rules found
   */
    public int validateRulesByTable() {
      int invalidRules = 0;
       
      for (int i=m_minIndex;  i <= m_maxIndex;  i++)
        {
            invalidRules += m_categories[i].m_table.validateRules();
        }
      return invalidRules;
    }  
    
  /**
   * Checks argument indices 0 to argc-1 and stops at the first for which RuleArgValidate returns a
   * non-null result; an argc of 0 gives true.
   */
  boolean validateRule(Rule rule, int argc) {
    for (int index = 0; index < argc; index++) {
      if (m_eventDB.RuleArgValidate(rule.m_ruleSeq, index) != null) {
        return false;
      }
    }
    return true;
  }

    /**
     * Shows the wait cursor during the rebuild. Passing false to defineDefaultRules means no rule
     * file is used, so every template gets a fresh default rule and category defaults decide what
     * is enabled.
     */
    private void resetRules()
    {
        if (!confirmReset())
        {
            return;
        }
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        deleteRules();
        defineDefaultRules(false);
        setOverviewToggles();
        setStatusLabels("Rule settings and definitions",
         "have been reset.");
        this.setCursor(Cursor.getDefaultCursor());
    }

 /**
  * Returns true at once when no rule differs from its defaults, so resetting or loading over
  * defaults asks nothing.
  */
 private boolean confirmReset()
 {
    if (!haveCustomRule())
      return true;
    if (m_confirmBox == null)
        m_confirmBox = new YesNoDialog(this, "Really Reset?", null,
        "This operation will delete your current rule settings and definitions.",
        "", "", "Continue", "Cancel", 36L);
    m_confirmBox.setVisible(true);
    return m_confirmBox.getAnswer();
  }

  // Does this rule file contain any user-specified (custom) rules?
  // i.e., are all rules defaults?
  private boolean haveCustomRule()
  { for (int i = 0; i < m_rules.size(); i++)
      { Rule rule = (Rule) m_rules.elementAt(i);
	if (rule != null) {
	  // A rule counts as custom if its template takes arguments, if action bit 1 is clear, or if
	  // its enabled state in the database differs from its category's default. A rule the database
	  // no longer knows is treated as default.
	  TemplateData template = getTemplateForRule(rule);
	  if (template.m_argv.length > 0)
	    return(true);   // template takes arguments
	  if ((rule.m_actions & 1) == 0)
	    return(true);   // action differs from the default
          int tCat = whichCategory(template);
	  boolean ruleOn = m_categories[tCat].m_default;
	  try {
          boolean b = m_eventDB.RuleIsEnabled(rule.m_ruleSeq);
          if (b == ruleOn) continue;
          } catch (NoSuchObjectException e) {
                continue;
          }
          return true;
	}
      }
    return(false);
  }

    /**
     * Enables or disables every rule in each table to match the category's m_default value.
     */
    private void enableRulesBasedOnDefaults()
    {
        for (int i = m_minIndex; i <= m_maxIndex; i++)
        {
            m_categories[i].m_table.enableAllRules(m_categories[i].m_default);
        }
    }

  public void enableUnguardedDataRule(boolean enable)
  { 
      // Acts only on rules of template type 20 in the data protection table.
      m_categories[m_dataProtIndex].m_table.enableRulesOfThisType(
	    20, enable);
  }

  public boolean dataProtectRunDefault() {
    // Until cacheDataProtectionState runs, this is the rule's current state, as the rule file
    // or the defaults set it.
    if (m_haveDataProtCachedValue) return m_dataProtCachedValue;
    else return unguardedDataIsOn();
  }

  /**
   * Records whether the type-20 rule is on; okButton_Action calls this while the replay dialog is
   * hidden, and recallDataProtectionState uses the value.
   */
  public void cacheDataProtectionState() {
    m_dataProtCachedValue = unguardedDataIsOn();
    m_haveDataProtCachedValue = true;
  }
  public void recallDataProtectionState() {
    if (m_haveDataProtCachedValue)
      enableUnguardedDataRule(m_dataProtCachedValue);
  }
  
  /**
   * Disables every rule for this template in its category's table.
   */
  public void turnOffTemplate(TemplateData template)
  { int tCat = whichCategory(template);
    m_categories[tCat].m_table.enableRulesOfThisType(template.m_templateNum, false);
  }

    // Change starredness of a rule
  public void suppressRule(Rule rule, EventData event, boolean suppressed)
  {
    TemplateData template = getTemplateForRule(rule);
    int tCat = whichCategory(template);
    m_categories[tCat].m_table.suppressRule(rule, event, suppressed);
  }

  // Change starredness of all rules for this template  
  public void suppressTemplate(int templateType)
  {
    TemplateData template = m_templates[templateType];
    int tCat = whichCategory(template);
    m_categories[tCat].m_table.suppressTemplate(templateType);
  }
  
  /**
   * Returns the first category index whose bit matches the template's flags. A template with none
   * of the five bits falls back to m_maxIndex, the events category.
   */
  private int whichCategory(TemplateData template)
    {  int category = m_maxIndex;
        for (int i = m_minIndex; i <= m_maxIndex; i++)
        {
            if ((template.m_templateFlags & m_categories[i].m_templateClass) != 0)
            {
                category = i;
                break;
            }
        }
        return category;
    }

  /**
   * Clears suppression in all five category tables.
   */
  public void resetSuppressedRules()
  {
        for (int i = m_minIndex; i <= m_maxIndex; i++)
        {
            m_categories[i].m_table.resetSuppressedRules();
        }  
  }

  /**
   * Matches m_actions exactly, so a rule whose actions combine bits, such as 3, gets the
   * ACTION_NONE icon, as a null rule does.
   */
  public Image getRuleActionIcon(Rule rule)
  { if (rule == null) return Util.getImage(Util.ACTION_NONE);
    switch (rule.m_actions) {
    case 0:
        return Util.getImage(Util.ACTION_REPORT);
    case 1:
        return Util.getImage(Util.ACTION_ALARM);
    case 2:
        return Util.getImage(Util.ACTION_LOGON);
    case 4:
        return Util.getImage(Util.ACTION_LOGOFF);
    default:
        return Util.getImage(Util.ACTION_NONE);
    }
  }

  // ***** ******** Event handlers ******** ***** //

  void okButton_Action() {
    // Starts at 1 so the dialog hides when no log file is needed; the value changes only if the
    // filename prompt runs.
    int returnCode = 1;

// Open logfile if needed  
      int logState = LogFile.getInstance().getState();
      // A log file is asked for only while the program runs, the log is neither recording nor
      // paused, and an enabled rule logs events. The filename prompt repeats for as long as it
      // returns 0.
      if (!(ControlPanel.getInstance().isNotRunning())
            && logState != LogFile.RECORDING
            && logState != LogFile.PAUSED
            && needLogFile() ) {
      // When the prompt ends with a value other than 0 or 1, logging is still switched on but the
      // dialog stays open.
      while ((returnCode = LogDialog.getInstance().getFilenameAndOpen())
          == 0) {
          LogDialog.getInstance().invalidate();
      }
      LogFile.getInstance().setLogging(true);
      ControlPanel.getInstance().setWritingFile(LogFile.getInstance().getFilename());
      ControlPanel.getInstance().setWritingFileEnable(true);
  }

    if (returnCode == 1)
    { 
      Useage.getInstance().clearInUse(4);
      setVisible(false);
    }
    // Runs whether or not the dialog was hidden, so the data protection state is cached on every
    // Done while the replay dialog is hidden.
    if (!ControlPanel.getInstance().replayDialogIsVisible())
        cacheDataProtectionState();
  }


  void helpButton_Action(ActionEvent event)
  {
      long ruleSetupHelp;
      // Maps tab index 0 to 5 onto help ids, and any other index gets the overview's id.
      switch(tabPanel.getCurrentTab())
      {
          case 0:
          default:
              ruleSetupHelp = 508;
              break;
          case 1:
              ruleSetupHelp = 509;
              break;
          case 2:
              ruleSetupHelp = 510;
              break;
          case 3:
              ruleSetupHelp = 511;
              break;
          case 4:
              ruleSetupHelp = 512;
              break;
          case 5:
              ruleSetupHelp = 513;
              break;
      }
        VTHelp.getInstance().display(ruleSetupHelp);
  }


	// ****** container events ******* //

  void RuleSetupDialog_ComponentAdded(ContainerEvent event)
  {
  }

  void RuleSetupDialog_ComponentRemoved(ContainerEvent event)
  {
  }
  // ****** container events ******* //

  // **************************************** //
  //            listen to this window         //
  // **************************************** //

  static class SymWindow extends WindowAdapter
  {
    private RuleSetupDialog owner;
    SymWindow(RuleSetupDialog target)
    {
      owner = target;
    }
    public void windowClosing(WindowEvent event)
    {
      Object object = event.getSource();
      if (object == owner)
	owner.okButton_Action();
    }
  }

  // **************************************** //
  //            listen to this window         //
  // **************************************** //

  // **************************************** //
  //            listen to this container      //
  // **************************************** //

  static class SymContainer extends ContainerAdapter
  {
    private RuleSetupDialog owner;

    public void componentAdded(ContainerEvent event)
    {
      Object object = event.getSource();
      if (object == owner)
	owner.RuleSetupDialog_ComponentAdded(event);
    }

    public void componentRemoved(ContainerEvent event)
    {
      Object object = event.getSource();
      if (object == owner)
	owner.RuleSetupDialog_ComponentRemoved(event);
    }

    SymContainer(RuleSetupDialog target)
    {
      owner = target;
    }
  }

  // **************************************** //
  //            listen to this container      //
  // **************************************** //

    public void tabManagerChangeBegin(jclass.bwt.JCTabManagerEvent event)
    {
        clearStatusLabels();
    Component currentPage = event.getCurrentPage();
    Component nextPage = event.getNextPage();
      // A null current page is treated as the deadlock panel, which is never the overview, so the
      // first change behaves like leaving a category tab.
      if (currentPage == null) currentPage = m_categories[m_deadlockIndex].m_panel;
    if (!nextPage.equals(overviewPanel) && !currentPage.equals(overviewPanel))
      return;
    // Entering the overview recounts every category, so changes made on a category tab show up in
    // the checkbox labels.
    if (nextPage.equals(overviewPanel))
    {
        int i;
        for (i = m_minIndex; i <= m_maxIndex; i++)
        {
            setOneOverviewToggle(m_categories[i]);
        }
        overviewPanel.setVisible(true);
    }
    else
        overviewPanel.setVisible(false);
      validate();
  }

  public void tabManagerChangeEnd(jclass.bwt.JCTabManagerEvent event) {}
  public void clearStatusLabels() { setStatusLabels("", ""); }

  public void setStatusLabels(String string1, String string2)
   { statusLabel1.setText(string1);
      statusLabel2.setText(string2);
   }

  /**
   * Turns a category checkbox click into enabling or disabling all of that category's rules, with
   * two exceptions. Checking a category with no rules is undone. Unchecking is undone unless every
   * rule is on, so a mixed category stays checked. AWT's setState does not raise another item
   * event, so undoing a click does not loop back here.
   */
  class SymItem implements java.awt.event.ItemListener
    {
	public void itemStateChanged(java.awt.event.ItemEvent event)
	{
	    Object object = event.getSource();
	    boolean on = (event.getStateChange() == ItemEvent.SELECTED);
      clearStatusLabels();
      int i;
      for (i = m_minIndex; i<= m_maxIndex; i++)
        if (object == m_categories[i].m_checkbox)
        {
            RuleTable table = m_categories[i].m_table;
            int numRules = table.countRules(false);
            if (on && numRules == 0)
            {
                m_categories[i].m_checkbox.setState(false);
                return;
            }
            int numRulesOn = table.countRules(true);
            if (!on && numRules != numRulesOn)
            {
                m_categories[i].m_checkbox.setState(true);
                return;
            }
            // Applied through the panel rather than straight to the table.
            m_categories[i].m_panel.enableAllRules(on);
            return;
        }
    }
}
    /**
     * Holds one category's widgets, default and template-class bit; m_table is taken from the
     * panel once, when the category is built.
     */
    class RuleCategory
    {
        public RuleAndTemplatePanel m_panel;
        public RuleTable m_table;
        public Checkbox m_checkbox;
        public String m_name;
        public boolean m_default;
        public int m_templateClass;
        
        RuleCategory(RuleAndTemplatePanel panel, Checkbox checkbox, String name, boolean defaultValue, int templateClass)
        {
            m_panel = panel;
            m_table = panel.getTable();
            m_checkbox = checkbox;
            m_name = name;
            m_default = defaultValue;
            m_templateClass = templateClass;
        }
    }
}
