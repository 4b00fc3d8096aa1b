/*
 * Fills its list once, when the dialog is built. fillList asks the event database for the ids of
 * one object type, filtered by the global ShowSystemEvents and ShowDeletedObjects settings. It
 * looks each id up in VTDatabase and keeps the objects it finds in m_objects, in the same order as
 * the list rows, so a row index is also an index into m_objects. OK, or a double-click or Enter in
 * the list, stores the selected object in m_selected and disposes of the dialog; Cancel and
 * closing the window clear it.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.NoSuchObjectException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * The "Object Select Browser" dialog: lists the objects of one type that the analysis knows
 * (threads, mutexes ...) so that one can be picked as a rule argument. Each entry shows the
 * property the argument is matched against (the expression type: 1 object name, 2 id, 3 start
 * routine, 4 variable name, 7 name), followed by the object's name and id.
 * getSelectedObject returns the object chosen with OK, or null after Cancel.
 */
public class SelectBrowser extends Dialog
{
	private int m_objectType;
	private int m_expressionIndex;
	/**
	 * Indexed like the rows of m_list; when it is empty the list holds only the "There are none."
	 * row, which has no entry here.
	 */
	private Vector m_objects = new Vector();	// BaseData, in list order
	/**
	 * Set only by okButton_Action; show, Cancel and closing the window reset it to null.
	 */
	private BaseData m_selected;

	Label m_instructionLabel;
	List m_list;
	Button m_okButton;
	Button m_cancelButton;
	Button m_helpButton;
	ButtonPanel m_buttonPanel;

	public SelectBrowser(Component parent, boolean modal, int objectType, int expressionIndex)
	{
		super(Util.getParentFrame(parent), modal);
		m_objectType = objectType;
		m_expressionIndex = expressionIndex;

		setTitle("Object Select Browser");
		setLayout(new BorderLayout(0, 0));
		setFont(Util.getDefaultFont());

		VTBorderPanel mainPanel = new VTBorderPanel();
		mainPanel.setLayout(new BorderLayout(0, 5));
		add("Center", mainPanel);

		m_instructionLabel = new Label("Select " + typeText(objectType) + ":");
		mainPanel.add("North", m_instructionLabel);
		m_list = new List(12, false);
		m_list.setBackground(ColorDatabase.getInstance().getTableBackground());
		m_list.setForeground(ColorDatabase.getInstance().getTableForeground());
		mainPanel.add("Center", m_list);

		m_okButton = new Button("OK");
		m_cancelButton = new Button("Cancel");
		m_helpButton = new Button("Help");
		m_buttonPanel = new ButtonPanel(m_okButton, m_cancelButton, m_helpButton);
		Panel south = new Panel();
		south.setLayout(new BorderLayout(0, 0));
		south.add("Center", m_buttonPanel);
		add("South", south);

		SymAction lSymAction = new SymAction();
		m_okButton.addActionListener(lSymAction);
		m_cancelButton.addActionListener(lSymAction);
		m_helpButton.addActionListener(lSymAction);
		// A double-click (or Enter) in the list is OK.
		m_list.addActionListener(lSymAction);
		// Keeps OK enabled only while some row is selected.
		m_list.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				m_okButton.setEnabled(m_list.getSelectedIndex() >= 0);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				cancelButton_Action();
			}
		});

		fillList();
		setSize(420, 360);
	}

	/**
	 * Clears the earlier choice so a dialog shown again does not report an old pick.
	 */
	public void show()
	{
		m_selected = null;
		FrameView.autoPosition(this);
		super.show();
	}

	/**
	 * The object chosen with OK, or null.
	 */
	public BaseData getSelectedObject()
	{
		return m_selected;
	}

	private void fillList()
	{
		m_list.removeAll();
		m_objects.removeAllElements();
		long[] ids = new long[0];
		GlobalState global = GlobalState.getInstance();
		// Bit 1 asks for system objects and bit 2 for deleted ones; with both settings on, flags
		// is 3.
		int flags = global.getboolean("ShowSystemEvents") ? 1 : 0;
		if (global.getboolean("ShowDeletedObjects"))
			flags |= 2;
		try
		{
			// On BadValueException ids stays the empty array, so the list ends with the
			// placeholder row.
			ids = ProgramModel.getEventDB().ObjectGetAll(m_objectType, flags);
		}
		catch (BadValueException e)
		{
			Debug.out.println("SelectBrowser: no objects of type " + m_objectType + ": " + e);
		}
		VTDatabase vtdb = VTDatabase.getInstance();
		for (int i = 0; i < ids.length; i++)
		{
			BaseData object;
			try
			{
				// Ids the database cannot resolve are skipped without a row, which keeps rows and
				// m_objects aligned.
				object = vtdb.getObject(ids[i], m_objectType);
			}
			catch (NoSuchObjectException e)
			{
				continue;
			}
			if (object == null)
				continue;
			m_objects.addElement(object);
			m_list.add(entryText(object));
		}
		// Disabling the list and the OK button keeps the placeholder row from being chosen.
		if (m_objects.size() == 0)
		{
			m_list.add("There are none.");
			m_list.setEnabled(false);
		}
		else
			m_list.select(0);
		m_okButton.setEnabled(m_objects.size() > 0);
	}

	private String entryText(BaseData object)
	{
		String value;
		// Expression types without a case of their own, 7 among them, show the object's name.
		switch (m_expressionIndex)
		{
		case 1:
			value = object.objectName();
			break;
		case 2:
			value = Long.toString(object.id());
			break;
		case 3:
			value = object.startRoutine();
			break;
		case 4:
			value = object.variableName();
			break;
		default:
			value = object.name();
			break;
		}
		if (value == null || value.length() == 0)
			value = "(none)";
		StringBuffer sb = new StringBuffer(value);
		String name = object.name();
		// The name is added only when it differs from the value. For example, type 3 with start
		// routine "worker", name "t1" and id 5 gives "worker    t1  (ID 5)". Type 2 gives "5
		// t1" without the trailing id, since the value already is the id.
		if (m_expressionIndex != 7 && name != null && !name.equals(value))
			sb.append("    ").append(name);
		if (m_expressionIndex != 2)
			sb.append("  (ID ").append(object.id()).append(")");
		return sb.toString();
	}

	private static String typeText(int objectType)
	{
		// Object types not listed here read "an object".
		switch (objectType)
		{
		case 20:
			return "a thread";
		case 18:
			return "a mutex";
		case 19:
			return "a condition variable";
		case 22:
			return "a read/write lock";
		case 21:
			return "a key";
		default:
			return "an object";
		}
	}

	void okButton_Action()
	{
		int i = m_list.getSelectedIndex();
		// Rejects the case where no row is selected (index -1) and any row past m_objects, such as
		// the placeholder.
		if (i < 0 || i >= m_objects.size())
			return;
		m_selected = (BaseData)m_objects.elementAt(i);
		setVisible(false);
		dispose();
	}

	void cancelButton_Action()
	{
		m_selected = null;
		setVisible(false);
		dispose();
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			// An action event from the list comes from a double-click or Enter on a row and counts
			// as OK.
			if (object == m_okButton || object == m_list)
				okButton_Action();
			else if (object == m_cancelButton)
				cancelButton_Action();
			else if (object == m_helpButton)
				VTHelp.getInstance().display(533L);
		}
	}
}
