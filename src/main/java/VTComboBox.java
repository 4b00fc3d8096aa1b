import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A text field with a drop-down button. The drop-down menu lists the items added with add and
 * addSubMenu (in that order, "-" gives a separator), followed by the history: the last texts
 * saved with saveState, newest first. Choosing an entry puts it into the field.
 * With setPropertyMgr the history is kept in a PropertyMgr under "<key>History0", "<key>History1"
 * and so on, so that it survives the session.
 * Enter in the field sends an ActionEvent, and focus changes of the field are sent as FocusEvents;
 * both have the combo box itself as their source.
 * A combo box that is not editable behaves like a Choice: the field is read-only, a click opens
 * the menu, and select only takes items of the list.
 */
public class VTComboBox extends Panel
{
	private static final int DEFAULT_COLUMNS = 20;
	/**
	 * A box made with a default text gets 6 columns; the no-argument box gets 20.
	 */
	private static final int SHORT_COLUMNS = 6;	// for a box made with a short default text
	private static final int DEFAULT_HISTORY = 10;
	private static final String HISTORY_SUFFIX = "History";

	private TextField m_textField;
	private ArrowButton m_arrow;
	private PopupMenu m_popup;
	private Vector m_items = new Vector();		// String or Menu, in the order added
	private Vector m_history = new Vector();	// String, newest first
	private int m_historySize = DEFAULT_HISTORY;
	private boolean m_editable = true;
	private PropertyMgr m_propertyMgr;
	private String m_propertyKey;
	private ActionListener m_actionListener;
	private FocusListener m_focusListener;
	private MenuAction m_menuAction = new MenuAction();

	public VTComboBox()
	{
		this("", DEFAULT_COLUMNS);
	}

	public VTComboBox(String text)
	{
		this(text, SHORT_COLUMNS);
	}

	public VTComboBox(String text, int columns)
	{
		setLayout(new BorderLayout(0, 0));
		m_textField = new TextField(text == null ? "" : text, columns);
		add("Center", m_textField);
		m_arrow = new ArrowButton();
		add("East", m_arrow);

		m_textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Enter in the field is sent on with the combo box as the source.
				fireAction(e.getActionCommand());
			}
		});
		m_textField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e)
			{
				FocusListener l = m_focusListener;
				if (l != null)
					l.focusGained(new FocusEvent(VTComboBox.this, e.getID(), e.isTemporary()));
			}

			public void focusLost(FocusEvent e)
			{
				FocusListener l = m_focusListener;
				if (l != null)
					l.focusLost(new FocusEvent(VTComboBox.this, e.getID(), e.isTemporary()));
			}
		});
		m_textField.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				// A box that is not editable opens its menu on any click in the field.
				if (!m_editable && isEnabled())
					showMenu();
			}
		});
	}

	// ---- text

	public String getText()
	{
		String s = m_textField.getText();
		return (s == null) ? "" : s;
	}

	public void setText(String text)
	{
		m_textField.setText(text == null ? "" : text);
	}

	/**
	 * Selects the whole text, so that typing replaces it.
	 */
	public void setSelected()
	{
		m_textField.selectAll();
	}

	public void setEditable(boolean editable)
	{
		m_editable = editable;
		m_textField.setEditable(editable);
		// A box that becomes not editable while empty takes the first item that is not a
		// separator.
		if (!editable && getText().length() == 0)
			selectFirstItem();
	}

	// ---- list

	/**
	 * Adds an item to the drop-down list; "-" adds a separator. In a box that is not editable the
	 * first item becomes the text.
	 */
	public void add(String item)
	{
		if (item == null)
			return;
		m_items.addElement(item);
		// Only the first real item fills an empty box; later ones leave the text alone.
		if (!m_editable && getText().length() == 0 && !item.equals("-"))
			setText(item);
	}

	/**
	 * Adds a submenu to the drop-down list; choosing any of its items puts the item's label into
	 * the field.
	 */
	public void addSubMenu(Menu menu)
	{
		if (menu == null)
			return;
		listen(menu);
		m_items.addElement(menu);
	}

	private void listen(Menu menu)
	{
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item instanceof Menu)
				listen((Menu)item);
			else
			{
				// Removed before added, so a menu passed in twice still fires MenuAction only once
				// per choice.
				item.removeActionListener(m_menuAction);
				item.addActionListener(m_menuAction);
			}
		}
	}

	/**
	 * Makes item the text if it is in the list (or, in an editable box, in the history).
	 */
	public void select(String item)
	{
		if (item == null)
			return;
		// History entries count only in an editable box, since only there does the menu show them.
		if (containsItem(item) || (m_editable && m_history.contains(item)))
			setText(item);
	}

	/**
	 * The current choice, that is the text of the field.
	 */
	public String getSelectedItem()
	{
		return getText();
	}

	private boolean containsItem(String item)
	{
		for (int i = 0; i < m_items.size(); i++)
		{
			Object o = m_items.elementAt(i);
			if (o instanceof String)
			{
				// A separator never matches, even when asked for "-".
				if (!o.equals("-") && o.equals(item))
					return true;
			}
			else if (menuContains((Menu)o, item))
				return true;
		}
		return false;
	}

	private boolean menuContains(Menu menu, String label)
	{
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item instanceof Menu)
			{
				if (menuContains((Menu)item, label))
					return true;
			}
			else if (label.equals(item.getLabel()))
				return true;
		}
		return false;
	}

	private void selectFirstItem()
	{
		for (int i = 0; i < m_items.size(); i++)
		{
			Object o = m_items.elementAt(i);
			if (o instanceof String && !o.equals("-"))
			{
				setText((String)o);
				return;
			}
		}
	}

	// ---- history

	public void setHistorySize(int size)
	{
		// A negative size counts as 0; the oldest entries are dropped until the history fits.
		m_historySize = Math.max(0, size);
		while (m_history.size() > m_historySize)
			m_history.removeElementAt(m_history.size() - 1);
	}

	/**
	 * Loads the history kept under key and keeps it there from now on.
	 */
	public void setPropertyMgr(String key, PropertyMgr mgr)
	{
		m_propertyKey = key;
		m_propertyMgr = mgr;
		// Cleared even when mgr or key is null, which also stops saveState from writing anywhere.
		m_history.removeAllElements();
		if (mgr == null || key == null)
			return;
		// With key "file" this reads "fileHistory0", "fileHistory1" and so on, stopping at the
		// first missing or empty entry; duplicates are skipped.
		for (int i = 0; i < m_historySize; i++)
		{
			String s = mgr.getString(key + HISTORY_SUFFIX + i);
			if (s == null || s.length() == 0)
				break;
			if (!m_history.contains(s))
				m_history.addElement(s);
		}
	}

	/**
	 * Puts the current text at the top of the history (and into the PropertyMgr, if any).
	 */
	public void saveState()
	{
		String text = getText().trim();
		// Blank text is not saved, and a history size of 0 keeps nothing.
		if (text.length() == 0 || m_historySize == 0)
			return;
		// Moves a text already in the history to the front without duplicating it: [b, a, c]
		// saving a gives [a, b, c].
		m_history.removeElement(text);
		m_history.insertElementAt(text, 0);
		while (m_history.size() > m_historySize)
			m_history.removeElementAt(m_history.size() - 1);
		if (m_propertyMgr != null && m_propertyKey != null)
		{
			for (int i = 0; i < m_history.size(); i++)
				m_propertyMgr.set(m_propertyKey + HISTORY_SUFFIX + i, (String)m_history.elementAt(i));
			// An empty entry ends the list when it is read back.
			m_propertyMgr.set(m_propertyKey + HISTORY_SUFFIX + m_history.size(), "");
		}
	}

	// ---- drop-down menu

	private void showMenu()
	{
		// A fresh popup is built on each opening so it shows the current items and history; the
		// old one is removed from the panel first.
		if (m_popup != null)
			remove(m_popup);
		m_popup = new PopupMenu();
		m_popup.setFont(Util.getDefaultFont());
		boolean haveItems = false;
		for (int i = 0; i < m_items.size(); i++)
		{
			Object o = m_items.elementAt(i);
			if (o instanceof Menu)
				m_popup.add((Menu)o);	// moves the submenu from the previous popup
			else if (o.equals("-"))
				m_popup.addSeparator();
			else
			{
				MenuItem item = new MenuItem((String)o);
				item.addActionListener(m_menuAction);
				m_popup.add(item);
			}
			haveItems = true;
		}
		if (m_editable && m_history.size() > 0)
		{
			// A separator goes between the items and the history, unless the items already end
			// with one.
			if (haveItems && !m_items.lastElement().equals("-"))
				m_popup.addSeparator();
			for (int i = 0; i < m_history.size(); i++)
			{
				MenuItem item = new MenuItem((String)m_history.elementAt(i));
				item.addActionListener(m_menuAction);
				m_popup.add(item);
			}
			haveItems = true;
		}
		// With nothing to list, no menu opens.
		if (!haveItems)
			return;
		Util.applyDefaultMenuFont(m_popup);
		add(m_popup);
		// Opens just below the box.
		m_popup.show(this, 0, getSize().height);
	}

	class MenuAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			// The label is taken, so entries chosen from a submenu fill in their text too.
			if (source instanceof MenuItem)
				setText(((MenuItem)source).getLabel());
			else
				setText(e.getActionCommand());
			if (m_editable)
			{
				// In an editable box the caret goes to the end so the user can keep typing.
				m_textField.requestFocus();
				m_textField.setCaretPosition(getText().length());
			}
		}
	}

	// ---- listeners; the events carry this combo box as their source

	public synchronized void addActionListener(ActionListener l)
	{
		m_actionListener = AWTEventMulticaster.add(m_actionListener, l);
	}

	private void fireAction(String command)
	{
		ActionListener l = m_actionListener;
		if (l != null)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
	}

	public synchronized void addFocusListener(FocusListener l)
	{
		m_focusListener = AWTEventMulticaster.add(m_focusListener, l);
	}

	public synchronized void removeFocusListener(FocusListener l)
	{
		m_focusListener = AWTEventMulticaster.remove(m_focusListener, l);
	}

	// ---- component properties passed on to the field

	public void requestFocus()
	{
		m_textField.requestFocus();
	}

	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		m_textField.setEnabled(enable);
		m_arrow.setEnabled(enable);
		m_arrow.repaint();
	}

	public void setFont(Font f)
	{
		super.setFont(f);
		m_textField.setFont(f);
	}

	public void setBackground(Color c)
	{
		// Only the field takes the colour; the arrow paints with the background of the box's
		// parent.
		m_textField.setBackground(c);
	}

	public void setForeground(Color c)
	{
		m_textField.setForeground(c);
	}

	/**
	 * The drop-down button: a raised box with a downward triangle.
	 */
	class ArrowButton extends Canvas
	{
		private boolean m_down = false;

		ArrowButton()
		{
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e)
				{
					if (!isEnabled())
						return;
					m_down = true;
					repaint();
					showMenu();
				}

				public void mouseReleased(MouseEvent e)
				{
					m_down = false;
					repaint();
				}

				public void mouseExited(MouseEvent e)
				{
					if (m_down)
					{
						m_down = false;
						repaint();
					}
				}
			});
		}

		public Dimension getPreferredSize()
		{
			Dimension d = m_textField.getPreferredSize();
			// 16 pixels wide and at least as tall as the field.
			return new Dimension(16, Math.max(d.height, 16));
		}

		public Dimension getMinimumSize()
		{
			return new Dimension(16, 16);
		}

		public void paint(Graphics g)
		{
			Dimension size = getSize();
			// Without a parent, or if it has no background, light gray is used.
			Color bg = VTComboBox.this.getParent() != null ? VTComboBox.this.getParent().getBackground() : null;
			if (bg == null)
				bg = Color.lightGray;
			g.setColor(bg);
			g.fillRect(0, 0, size.width, size.height);
			g.setColor(m_down ? bg.darker() : bg.brighter());
			g.drawLine(0, 0, size.width - 1, 0);
			g.drawLine(0, 0, 0, size.height - 1);
			g.setColor(m_down ? bg.brighter() : Color.darkGray);
			g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);

			int cx = size.width / 2;
			int cy = size.height / 2;
			// A triangle 8 wide and 4 high around the centre: a 16x22 button gets points (4,9),
			// (12,9), (8,13).
			int[] xs = { cx - 4, cx + 4, cx };
			int[] ys = { cy - 2, cy - 2, cy + 2 };
			g.setColor(VTComboBox.this.isEnabled() ? Color.black : Color.gray);
			g.fillPolygon(xs, ys, 3);
		}
	}
}
