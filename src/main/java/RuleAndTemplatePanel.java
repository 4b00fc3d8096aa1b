import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.TemplateArg;
import com.dec.vt.lib.TemplateData;
import com.dec.vt.lib.VTException;
import com.dec.vt.lib.Value;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * One rule category tab of the Rule Setup dialog. On the left the category's rules (a RuleTable)
 * with buttons to turn the selected rule on or off, set its action, delete it and get help on
 * it. On the right the category's templates that take parameters: choosing a template shows one
 * argument panel per parameter, and "Create Rule" makes a new rule from the values entered.
 *
 * The argument panel for a template parameter is chosen from TemplateArg.m_type:
 * -6 and -5 a number with decimals, 4 and 5 an integer, 32 a comparison operator, -7 a statistic
 * name, 20 a thread, 18 and 22 a mutex or read/write lock, 19 and 21 any object, and
 * ARG_OBJECT (100) any object, ARG_THREAD (101) a thread, ARG_MUTEX_OR_LOCK (102) a mutex or
 * read/write lock, ARG_FUNCTION (103) a function and its library, ARG_LIBRARY (104) a library,
 * ARG_EVENT (105) an event name pattern. Other types are taken from the parameter's name
 * (function, library, event, thread, mutex or lock, object, statistic, operator), or else
 * entered as plain text.
 */
public class RuleAndTemplatePanel extends Panel implements ActionListener, ItemListener
{
	/**
	 * These codes are kept apart from the parameter type codes that makeArgPanel switches on. A
	 * value equal to one of those would be a duplicate case label and would not compile.
	 */
	public static final int ARG_OBJECT = 100;
	public static final int ARG_THREAD = 101;
	public static final int ARG_MUTEX_OR_LOCK = 102;
	public static final int ARG_FUNCTION = 103;
	public static final int ARG_LIBRARY = 104;
	public static final int ARG_EVENT = 105;

	/**
	 * The "Template:" label and every argument panel share this left indent, so their labels line
	 * up.
	 */
	private static final int LABEL_DX = 5;

	private RuleSetupDialog m_rsd;
	private Frame m_parent;
	private EventDB m_eventDB;
	private RuleTable m_table;
	private Vector m_templates = new Vector();	// TemplateData, in the order of m_templateChoice
	private TemplateData m_currentTemplate;
	private TemplateArgPanel[] m_argPanels = new TemplateArgPanel[0];

	VTBorderPanel rulesPanel;
	Panel ruleButtonPanel;
	Button onOffButton;
	Choice ruleActionChoice;
	Button deleteButton;
	Button ruleHelpButton;
	VTBorderPanel templatePanel;
	Panel templateTopPanel;
	Label templateLabel;
	Choice templateChoice;
	Button templateHelpButton;
	ScrollPane argScrollPane;
	Panel argPanel;
	Panel createPanel;
	Label actionLabel;
	Choice actionChoice;
	Button createButton;

	public RuleAndTemplatePanel(RuleSetupDialog rsd, Frame parent, EventDB db)
	{
		m_rsd = rsd;
		m_parent = parent;
		m_eventDB = db;

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints c;

		// ---- the rules
		rulesPanel = new VTBorderPanel("Rules");
		rulesPanel.setLayout(new BorderLayout(0, 5));
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.5;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 0);
		gbl.setConstraints(rulesPanel, c);
		add(rulesPanel);

		m_table = new RuleTable(rsd, db, this);
		// Small preferred sizes let the two halves share the tab by their weights.
		m_table.setPreferredSize(new Dimension(280, 100));
		rulesPanel.add("Center", m_table);

		ruleButtonPanel = new Panel();
		ruleButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		onOffButton = new Button("Turn Off");
		ruleButtonPanel.add(onOffButton);
		ruleActionChoice = new Choice();
		for (int i = 0; i < RuleTable.m_actionNames.length; i++)
			ruleActionChoice.add(RuleTable.m_actionNames[i]);
		ruleButtonPanel.add(ruleActionChoice);
		HelpFlyover.getInstance().addComponent(ruleActionChoice, "The action of the selected rule");
		deleteButton = new Button("Delete");
		ruleButtonPanel.add(deleteButton);
		ruleHelpButton = new Button("Help");
		ruleButtonPanel.add(ruleHelpButton);
		rulesPanel.add("South", ruleButtonPanel);

		// ---- new rules from templates
		templatePanel = new VTBorderPanel("New Rule from Template");
		templatePanel.setLayout(new BorderLayout(0, 5));
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.5;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		gbl.setConstraints(templatePanel, c);
		add(templatePanel);

		templateTopPanel = new Panel();
		GridBagLayout topLayout = new GridBagLayout();
		templateTopPanel.setLayout(topLayout);
		templateLabel = new Label("Template:");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, LABEL_DX, 0, 5);
		topLayout.setConstraints(templateLabel, c);
		templateTopPanel.add(templateLabel);
		templateChoice = new Choice();
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		topLayout.setConstraints(templateChoice, c);
		templateTopPanel.add(templateChoice);
		templateHelpButton = new Button("Help");
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 0;
		c.insets = new Insets(0, 5, 0, 0);
		topLayout.setConstraints(templateHelpButton, c);
		templateTopPanel.add(templateHelpButton);
		templatePanel.add("North", templateTopPanel);

		argScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		argScrollPane.getVAdjustable().setUnitIncrement(15);
		argScrollPane.getHAdjustable().setUnitIncrement(15);
		// Small sizes keep the pane from widening the dialog. ArgPanel then fits its rows to the
		// pane's actual width.
		argScrollPane.setSize(300, 100);
		argScrollPane.setPreferredSize(new Dimension(300, 100));
		// This must come after argScrollPane is set, since ArgPanel sizes itself from the pane's
		// viewport.
		argPanel = new ArgPanel();
		argPanel.setLayout(new GridBagLayout());
		argScrollPane.add(argPanel);
		templatePanel.add("Center", argScrollPane);

		createPanel = new Panel();
		createPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		actionLabel = new Label("Action:");
		createPanel.add(actionLabel);
		actionChoice = new Choice();
		for (int i = 0; i < RuleTable.m_actionNames.length; i++)
			actionChoice.add(RuleTable.m_actionNames[i]);
		createPanel.add(actionChoice);
		createButton = new Button("Create Rule");
		createPanel.add(createButton);
		templatePanel.add("South", createPanel);

		onOffButton.addActionListener(this);
		deleteButton.addActionListener(this);
		ruleHelpButton.addActionListener(this);
		templateHelpButton.addActionListener(this);
		createButton.addActionListener(this);
		ruleActionChoice.addItemListener(this);
		templateChoice.addItemListener(this);

		// While no template is listed, this shows the "no templates" text and disables the
		// template controls. insertTemplate replaces it with the first template.
		showTemplate(null);
		updateRuleButtons();
	}

	public RuleTable getTable()
	{
		return m_table;
	}

	/**
	 * Lists a template (one that takes parameters) for new rules.
	 */
	public void insertTemplate(TemplateData template)
	{
		// Null and already listed templates are ignored, which keeps m_templates index for index
		// in step with templateChoice.
		if (template == null || m_templates.contains(template))
			return;
		m_templates.addElement(template);
		templateChoice.add(RuleTable.shortName(template));
		// Only the first template is shown at once; later ones are only added to the choice.
		if (m_templates.size() == 1)
		{
			templateChoice.select(0);
			showTemplate(template);
		}
	}

	/**
	 * Shows a rule in the table.
	 */
	public void insertRule(Rule rule)
	{
		m_table.addRule(rule);
		updateRuleButtons();
	}

	public void enableAllRules(boolean enable)
	{
		m_table.enableAllRules(enable);
		updateRuleButtons();
	}

	/**
	 * Called by the table when a rule is selected: the rule's template and parameters are shown
	 * on the right.
	 */
	void ruleSelected(Rule rule)
	{
		updateRuleButtons();
		if (rule == null)
			return;
		// A rule whose template is not listed here, one without parameters, leaves the right side
		// as it is.
		TemplateData template = m_rsd.getTemplateForRule(rule);
		int index = m_templates.indexOf(template);
		if (index < 0)
			return;
		// showTemplate rebuilds the panels and loses any typed values, so it runs only when the
		// template changes.
		if (template != m_currentTemplate)
		{
			templateChoice.select(index);
			showTemplate(template);
		}
		// The loop is bounded by both the panel count and the rule's argument count. A null
		// argument leaves that panel's value unchanged.
		for (int i = 0; i < m_argPanels.length && rule.m_args != null && i < rule.m_args.length; i++)
		{
			if (rule.m_args[i] != null)
				m_argPanels[i].setValue(rule.m_args[i]);
		}
		selectAction(actionChoice, m_table.getRuleActions(rule));
	}

	private void updateRuleButtons()
	{
		Rule rule = m_table.getSelectedRule();
		boolean haveRule = rule != null;
		onOffButton.setEnabled(haveRule);
		ruleActionChoice.setEnabled(haveRule);
		ruleHelpButton.setEnabled(haveRule);
		// Only rules whose template has parameters can be deleted. This relies on the dialog
		// knowing the template of every rule in the table.
		deleteButton.setEnabled(haveRule && m_rsd.getTemplateForRule(rule).m_argv.length > 0);
		if (haveRule)
		{
			onOffButton.setLabel(m_table.isRuleOn(rule) ? "Turn Off" : "Turn On");
			selectAction(ruleActionChoice, m_table.getRuleActions(rule));
		}
	}

	/**
	 * Index i of m_actionCodes is item i of both action choices. An action code that is not in the
	 * list leaves the choice as it was.
	 */
	private static void selectAction(Choice choice, int actions)
	{
		for (int i = 0; i < RuleTable.m_actionCodes.length; i++)
		{
			if (RuleTable.m_actionCodes[i] == actions)
			{
				choice.select(i);
				return;
			}
		}
	}

	/**
	 * Shows the argument panels of a template (null: none).
	 */
	private void showTemplate(TemplateData template)
	{
		m_currentTemplate = template;
		argPanel.removeAll();
		GridBagLayout gbl = (GridBagLayout)argPanel.getLayout();
		GridBagConstraints c;
		int row = 0;
		if (template == null)
		{
			m_argPanels = new TemplateArgPanel[0];
			Label none = new Label("This category has no templates with parameters.");
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = row++;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = new Insets(5, LABEL_DX, 0, 5);
			gbl.setConstraints(none, c);
			argPanel.add(none);
		}
		else
		{
			// The wait cursor is set only when this panel is already in a window, and it is reset
			// once the rows are built.
			Component parent = getParentWindow();
			if (parent != null)
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Panel i belongs to template.m_argv[i], and so to rule.m_args[i]; ruleSelected and
			// createRule rely on this order.
			m_argPanels = new TemplateArgPanel[template.m_argv.length];
			for (int i = 0; i < template.m_argv.length; i++)
			{
				m_argPanels[i] = makeArgPanel(template.m_argv[i]);
				c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = row++;
				c.weightx = 1.0;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(3, 0, 3, 0);
				gbl.setConstraints(m_argPanels[i], c);
				argPanel.add(m_argPanels[i]);
			}
			if (parent != null)
				parent.setCursor(Cursor.getDefaultCursor());
		}
		// Takes the space left below the rows.
		Panel filler = new Panel();
		c = new GridBagConstraints();
		c.gridx = 0;
		// The filler row takes all the vertical weight, which keeps the argument rows at the top.
		c.gridy = row;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(filler, c);
		argPanel.add(filler);

		boolean haveTemplate = template != null;
		// The choice stays usable whenever a template is listed, even while none is shown.
		templateChoice.setEnabled(m_templates.size() > 0);
		templateHelpButton.setEnabled(haveTemplate);
		actionChoice.setEnabled(haveTemplate);
		createButton.setEnabled(haveTemplate);
		if (haveTemplate)
			actionChoice.select(0);	// alarm

		// The new rows need a layout pass, and ArgPanel's width is worked out again from the pane.
		argPanel.invalidate();
		argScrollPane.validate();
		validate();
	}

	private Component getParentWindow()
	{
		Component c = getParent();
		while (c != null && !(c instanceof java.awt.Window))
			c = c.getParent();
		return c;
	}

	/**
	 * The argument panel for one template parameter (see the class comment).
	 */
	private TemplateArgPanel makeArgPanel(TemplateArg arg)
	{
		switch (arg.m_type)
		{
		case -6:
		case -5:
			return new TemplateArgPanelFloat(m_parent, arg, LABEL_DX);
		case 4:
		case 5:
			return new TemplateArgPanelInt(m_parent, arg, LABEL_DX, arg.m_type);
		case 32:
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_OP);
		case -7:
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_STATISTIC);
		case 20:
		case ARG_THREAD:
			return new TemplateArgPanelObject(m_parent, arg, LABEL_DX, TemplateArgPanelObject.TYPE_THREAD);
		case 18:
		case 22:
		case ARG_MUTEX_OR_LOCK:
			return new TemplateArgPanelObject(m_parent, arg, LABEL_DX, TemplateArgPanelObject.TYPE_MUTEXORLOCK);
		case 19:
		case 21:
		case ARG_OBJECT:
			return new TemplateArgPanelObject(m_parent, arg, LABEL_DX, TemplateArgPanelObject.TYPE_ANY);
		case ARG_FUNCTION:
			return new TemplateArgPanelProgRef(m_parent, arg, LABEL_DX);
		case ARG_LIBRARY:
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_LIBRARY);
		case ARG_EVENT:
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_EVENT_TYPE);
		}
		// A parameter without a name fails every test below and gets the plain text panel.
		String name = (arg.m_name == null) ? "" : arg.m_name.toLowerCase();
		// The first name test that matches wins: "function library" gets a function panel, and
		// "library event" a library list.
		if (name.indexOf("function") >= 0 || name.indexOf("routine") >= 0)
			return new TemplateArgPanelProgRef(m_parent, arg, LABEL_DX);
		if (name.indexOf("librar") >= 0)
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_LIBRARY);
		if (name.indexOf("event") >= 0)
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_EVENT_TYPE);
		if (name.indexOf("thread") >= 0)
			return new TemplateArgPanelObject(m_parent, arg, LABEL_DX, TemplateArgPanelObject.TYPE_THREAD);
		if (name.indexOf("mutex") >= 0 || name.indexOf("lock") >= 0)
			return new TemplateArgPanelObject(m_parent, arg, LABEL_DX, TemplateArgPanelObject.TYPE_MUTEXORLOCK);
		if (name.indexOf("object") >= 0)
			return new TemplateArgPanelObject(m_parent, arg, LABEL_DX, TemplateArgPanelObject.TYPE_ANY);
		if (name.indexOf("statistic") >= 0)
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_STATISTIC);
		if (name.indexOf("operator") >= 0 || name.indexOf("comparison") >= 0)
			return new TemplateArgPanelChoice(m_parent, arg, LABEL_DX, TemplateArgPanelChoice.CHOICE_TYPE_OP);
		return new TextArgPanel(m_parent, arg, LABEL_DX);
	}

	// ---- actions

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		Rule rule = m_table.getSelectedRule();
		if (source == createButton)
			createRule();
		else if (source == onOffButton)
		{
			if (rule != null)
				m_table.enableRule(rule, !m_table.isRuleOn(rule));
			// The button text flips between "Turn Off" and "Turn On".
			updateRuleButtons();
		}
		else if (source == deleteButton)
		{
			if (rule != null)
				m_table.deleteRule(rule);
			// deleteRule clears the selection, so this disables the rule buttons.
			updateRuleButtons();
		}
		else if (source == ruleHelpButton)
		{
			if (rule != null)
				VTHelp.getInstance().display(m_rsd.getTemplateForRule(rule).m_helpViolation);
		}
		else if (source == templateHelpButton)
		{
			if (m_currentTemplate != null)
				VTHelp.getInstance().display(m_currentTemplate.m_helpViolation);
		}
	}

	public void itemStateChanged(ItemEvent event)
	{
		Object source = event.getSource();
		if (source == templateChoice)
		{
			int i = templateChoice.getSelectedIndex();
			// Selecting the template already shown does nothing, so the entered values are kept.
			if (i >= 0 && i < m_templates.size() && m_templates.elementAt(i) != m_currentTemplate)
				showTemplate((TemplateData)m_templates.elementAt(i));
		}
		else if (source == ruleActionChoice)
		{
			Rule rule = m_table.getSelectedRule();
			int i = ruleActionChoice.getSelectedIndex();
			if (rule != null && i >= 0)
				m_table.setRuleActions(rule, RuleTable.m_actionCodes[i]);
		}
	}

	/**
	 * Makes a rule from the template shown and the values entered, enters it in the analysis
	 * and shows it in the table.
	 */
	void createRule()
	{
		TemplateData template = m_currentTemplate;
		if (template == null)
			return;
		// Values are read in panel order. The first missing or bad one stops the whole creation,
		// and nothing reaches the analysis.
		Value[] args = new Value[m_argPanels.length];
		for (int i = 0; i < m_argPanels.length; i++)
		{
			try
			{
				args[i] = m_argPanels[i].getValue();
			}
			catch (MissingParameterException e)
			{
				MessageHandler.getInstance().handleMessage(this,
					new Message(0, "ReqTemplateParam", m_argPanels[i].getArgName()));
				return;
			}
			catch (NumberFormatException e)
			{
				// the panel has told the user
				return;
			}
			// A panel that returns null counts as a missing parameter.
			if (args[i] == null)
			{
				MessageHandler.getInstance().handleMessage(this,
					new Message(0, "ReqTemplateParam", m_argPanels[i].getArgName()));
				return;
			}
		}
		int actionIndex = actionChoice.getSelectedIndex();
		Rule rule = new Rule(template.m_templateNum, 1, args);
		// With nothing selected (-1), the first action, Alarm, is used.
		rule.m_actions = RuleTable.m_actionCodes[actionIndex < 0 ? 0 : actionIndex];
		try
		{
			// The sequence number comes from the analysis, and the validation calls below find the
			// rule by it.
			rule.m_ruleSeq = m_eventDB.RuleCreate(rule);
		}
		catch (VTException e)
		{
			MessageHandler.getInstance().handleMessage(this, new Message(0), e);
			return;
		}
		Debug.out.println("RuleAndTemplatePanel: created rule " + rule.m_ruleSeq + " from "
			+ template.m_templateName);
		// The dialog's rule list gets the rule before the table does. addRule then asks the
		// analysis whether the rule is on.
		m_rsd.insertRule(rule);
		m_table.addRule(rule);

		// A parameter that does not fit the current program is reported; the rule stays, flagged
		// in the table, so that it can be corrected or deleted.
		if (!m_rsd.validateRule(rule, args.length))
		{
			// Only the first failing parameter is reported. validateRules then flags the rule with
			// its reason in the table.
			for (int i = 0; i < args.length; i++)
			{
				Object why = m_eventDB.RuleArgValidate(rule.m_ruleSeq, i);
				if (why != null)
				{
					MessageHandler.getInstance().handleMessage(this,
						new Message(1, "InvalidParameter", m_argPanels[i].getArgName(), why.toString()));
					break;
				}
			}
			m_table.validateRules();
		}
		m_rsd.setStatusLabels("Rule " + RuleTable.shortName(template) + " created:",
			RuleTable.parameterText(template, rule));
		updateRuleButtons();
	}

	/**
	 * The panel of the argument rows inside the scroll pane: as wide as the scroll pane's view
	 * (when the rows fit into it), so that usually only a vertical scroll bar is needed.
	 */
	class ArgPanel extends Panel
	{
		/**
		 * Before the pane is shown its viewport width is 0, and the natural size is used.
		 */
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			int width = argScrollPane.getViewportSize().width;
			if (width > 0)
			{
				// Rows taller than the view bring a vertical scroll bar, so its width is kept
				// free: a 300 pixel pane with a 16 pixel bar gives 280.
				if (d.height > argScrollPane.getViewportSize().height)
					width = argScrollPane.getSize().width - argScrollPane.getVScrollbarWidth() - 4;
				// Rows that do not fit even at their smallest make the pane scroll sideways.
				d = new Dimension(Math.max(width, getMinimumSize().width), d.height);
			}
			return d;
		}
	}

	/**
	 * Argument panel for a parameter given as plain text.
	 */
	static class TextArgPanel extends TemplateArgPanel
	{
		private VTComboBox m_textField = new VTComboBox("", 20);
		private int m_valueType;

		TextArgPanel(Frame f, TemplateArg arg, int labelDx)
		{
			super(f, arg, labelDx, 95);
			m_valueType = arg.m_type;
			m_textField.setBackground(ColorDatabase.getInstance().getTextBackground());
			m_textField.setForeground(ColorDatabase.getInstance().getTextForeground());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 4;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0, 5, 0, 5);
			((GridBagLayout)getLayout()).setConstraints(m_textField, gbc);
			add(m_textField);
		}

		public String getText()
		{
			// The text is trimmed, so a field holding only spaces counts as missing.
			return m_textField.getText().trim();
		}

		public Value getValue() throws MissingParameterException
		{
			String s = getText();
			if (s.length() == 0)
				throw new MissingParameterException();
			Value v = new Value(s);
			// The value carries the parameter's own type code, and the cast keeps only its low 8
			// bits.
			v.m_type = (byte)m_valueType;
			return v;
		}

		public void setValue(Value value)
		{
			// A value without a string is shown as its number.
			m_textField.setText(value.m_string != null ? value.m_string : Long.toString(value.m_long));
		}
	}
}
