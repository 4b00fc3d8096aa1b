/*
 * Keeps environment settings in two parallel Vectors, m_names and m_values, whose index i matches
 * row i of the AWT List, so every edit updates all three together. readProperties loads the
 * numbered GlobalState entries into them and writeProperties stores them back, while commitEdits
 * lets a caller take in a half-typed setting before saving. Button and Enter-key actions check the
 * name with isValidName, and updateButtons enables Change and Delete only while a row is selected.
 */
import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * The fold-out "Environment Variables" part of the Run dialog: a list of NAME=value settings
 * passed to the program, with fields to edit one setting and Add, Change and Delete buttons.
 * The settings are kept in GlobalState under "RunEnv0", "RunEnv1" ... (an empty entry ends the
 * list).
 */
public class EnvVarPanel extends Panel
{
	private static final String PROPERTY_PREFIX = "RunEnv";

	private GlobalState m_globalState = GlobalState.getInstance();
	private Vector m_names = new Vector();		// String, parallel to m_values and the list
	private Vector m_values = new Vector();

	List m_list;
	Label m_nameLabel;
	TextField m_nameField;
	Label m_valueLabel;
	TextField m_valueField;
	Button m_addButton;
	Button m_changeButton;
	Button m_deleteButton;

	public EnvVarPanel()
	{
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints c;

		m_list = new List(5, false);
		m_list.setBackground(ColorDatabase.getInstance().getTextBackground());
		m_list.setForeground(ColorDatabase.getInstance().getTextForeground());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 5;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 0, 5, 0);
		gbl.setConstraints(m_list, c);
		add(m_list);

		m_nameLabel = new Label("Name:");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(m_nameLabel, c);
		add(m_nameLabel);
		m_nameField = new TextField("", 12);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 10);
		gbl.setConstraints(m_nameField, c);
		add(m_nameField);
		m_valueLabel = new Label("Value:");
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(m_valueLabel, c);
		add(m_valueLabel);
		m_valueField = new TextField("", 24);
		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx = 0.7;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 0);
		gbl.setConstraints(m_valueField, c);
		add(m_valueField);

		Panel buttons = new Panel();
		buttons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));
		m_addButton = new Button("Add");
		m_changeButton = new Button("Change");
		m_deleteButton = new Button("Delete");
		buttons.add(m_addButton);
		buttons.add(m_changeButton);
		buttons.add(m_deleteButton);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 5;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 0, 5, 0);
		gbl.setConstraints(buttons, c);
		add(buttons);

		SymAction lSymAction = new SymAction();
		m_addButton.addActionListener(lSymAction);
		m_changeButton.addActionListener(lSymAction);
		m_deleteButton.addActionListener(lSymAction);
		m_nameField.addActionListener(lSymAction);
		m_valueField.addActionListener(lSymAction);
		// A selection change copies the chosen setting into the fields for editing.
		m_list.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				list_Selected();
			}
		});
		updateButtons();
	}

	/**
	 * Empties the list and the fields.
	 */
	public void initializeTable()
	{
		m_names.removeAllElements();
		m_values.removeAllElements();
		m_list.removeAll();
		m_nameField.setText("");
		m_valueField.setText("");
		updateButtons();
	}

	/**
	 * Replaces the list with the settings kept in GlobalState.
	 */
	public void readProperties()
	{
		initializeTable();
		// Reading stops at the first missing or empty entry, so the stored list has no gaps; an
		// entry with no '=' or starting with '=' is skipped, but reading goes on. For example
		// "PATH=/bin" gives name PATH and value /bin, and a later entry with the same name
		// replaces the earlier value through put.
		for (int i = 0; ; i++)
		{
			String s = m_globalState.getString(PROPERTY_PREFIX + i);
			if (s == null || s.length() == 0)
				break;
			int eq = s.indexOf('=');
			if (eq <= 0)
				continue;
			put(s.substring(0, eq), s.substring(eq + 1));
		}
		updateButtons();
	}

	/**
	 * Stores the list in GlobalState.
	 */
	public void writeProperties()
	{
		int i;
		for (i = 0; i < m_names.size(); i++)
			m_globalState.set(PROPERTY_PREFIX + i, getVarAt(i));
		// Clear the entries of a longer list stored before.
		for (; ; i++)
		{
			// Each slot is blanked before its old value is checked, so the first empty slot is
			// written too. Example: two settings written over four stored ones blank RunEnv2 and
			// RunEnv3, then find RunEnv4 empty, blank it and stop.
			String s = m_globalState.getString(PROPERTY_PREFIX + i);
			m_globalState.set(PROPERTY_PREFIX + i, "");
			if (s == null || s.length() == 0)
				break;
		}
	}

	/**
	 * Takes a setting that was typed into the fields but not added yet into the list. Returns
	 * false, after telling the user, when the fields do not hold a valid setting.
	 */
	public boolean commitEdits()
	{
		String name = m_nameField.getText().trim();
		String value = m_valueField.getText();
		// An empty name with a blank value means nothing was typed, which is not an error; a value
		// typed without a name is rejected.
		if (name.length() == 0)
		{
			if (value.trim().length() == 0)
				return true;
			reportBadName(name);
			return false;
		}
		if (!isValidName(name))
		{
			reportBadName(name);
			return false;
		}
		// The value is kept untrimmed, and put runs only when the name is new or its value
		// differs, so an unchanged setting leaves the selection alone.
		int i = m_names.indexOf(name);
		if (i < 0 || !value.equals(m_values.elementAt(i)))
			put(name, value);
		updateButtons();
		return true;
	}

	public int getCount()
	{
		return m_names.size();
	}

	/**
	 * Setting i as "NAME=value".
	 */
	public String getVarAt(int i)
	{
		// Names cannot contain '=', so splitting at the first '=' in readProperties gets the same
		// name and value back even when the value holds '='.
		return (String)m_names.elementAt(i) + "=" + (String)m_values.elementAt(i);
	}

	/**
	 * The height the panel needs when it is folded out.
	 */
	public int getLayoutHeight()
	{
		return getPreferredSize().height;
	}

	private void put(String name, String value)
	{
		// An existing name is updated in place and keeps its row, while a new name is appended.
		// Either way the row gets selected, and callers run updateButtons afterward so Change and
		// Delete follow it.
		int i = m_names.indexOf(name);
		if (i >= 0)
		{
			m_values.setElementAt(value, i);
			m_list.replaceItem(name + "=" + value, i);
		}
		else
		{
			m_names.addElement(name);
			m_values.addElement(value);
			m_list.add(name + "=" + value);
			i = m_names.size() - 1;
		}
		m_list.select(i);
	}

	private static boolean isValidName(String name)
	{
		if (name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Letters and underscore are allowed anywhere, digits only after the first character:
			// "_9" and "PATH2" pass, "9X" and "A-B" fail.
			boolean ok = (c == '_') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
				|| (i > 0 && c >= '0' && c <= '9');
			if (!ok)
				return false;
		}
		return true;
	}

	private void reportBadName(String name)
	{
		MessageHandler.getInstance().handleMessage(this,
			new Message(0, "InvalidParameter", "Environment variable name", name));
		// Focus goes back to the name field so the user can correct it right away.
		m_nameField.requestFocus();
	}

	private void updateButtons()
	{
		boolean selected = m_list.getSelectedIndex() >= 0;
		m_changeButton.setEnabled(selected);
		m_deleteButton.setEnabled(selected);
	}

	void list_Selected()
	{
		int i = m_list.getSelectedIndex();
		if (i >= 0 && i < m_names.size())
		{
			m_nameField.setText((String)m_names.elementAt(i));
			m_valueField.setText((String)m_values.elementAt(i));
		}
		updateButtons();
	}

	void addButton_Action()
	{
		String name = m_nameField.getText().trim();
		if (!isValidName(name))
		{
			reportBadName(name);
			return;
		}
		// Add with a name that already exists replaces that setting's value instead of adding a
		// second row, since put looks the name up first.
		put(name, m_valueField.getText());
		m_nameField.setText("");
		m_valueField.setText("");
		m_nameField.requestFocus();
		updateButtons();
	}

	void changeButton_Action()
	{
		int i = m_list.getSelectedIndex();
		if (i < 0)
			return;
		String name = m_nameField.getText().trim();
		if (!isValidName(name))
		{
			reportBadName(name);
			return;
		}
		String value = m_valueField.getText();
		int other = m_names.indexOf(name);
		// Example: with A=1 and B=2, selecting A and changing its name to B with value 3 removes A
		// and leaves one row, B=3. Removing first means the later put finds B at its shifted
		// index.
		if (other >= 0 && other != i)
		{
			// Renamed onto another setting: that one takes the value, this one goes.
			removeAt(i);
			put(name, value);
		}
		else
		{
			// Otherwise the selected row is edited in place, which also covers a rename to a name
			// not yet used.
			m_names.setElementAt(name, i);
			m_values.setElementAt(value, i);
			m_list.replaceItem(name + "=" + value, i);
			m_list.select(i);
		}
		updateButtons();
	}

	void deleteButton_Action()
	{
		int i = m_list.getSelectedIndex();
		if (i < 0)
			return;
		removeAt(i);
		m_nameField.setText("");
		m_valueField.setText("");
		updateButtons();
	}

	private void removeAt(int i)
	{
		m_names.removeElementAt(i);
		m_values.removeElementAt(i);
		m_list.remove(i);
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			// Enter in the name field moves focus to the value field, and Enter in the value field
			// acts as Add.
			if (object == m_addButton || object == m_valueField)
				addButton_Action();
			else if (object == m_nameField)
				m_valueField.requestFocus();
			else if (object == m_changeButton)
				changeButton_Action();
			else if (object == m_deleteButton)
				deleteButton_Action();
		}
	}
}
