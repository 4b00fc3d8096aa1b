import com.dec.vt.lib.Attribute;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.util.Vector;

/**
 * The "Details" tab of an object's attribute window: the object's attributes as a grid of names
 * and values. A value with several lines (separated by '\n') takes one row per line.
 */
public class AttrPanel extends Panel
{
    /**
     * The attributes shown, in order.
     */
    private Vector<Attribute> m_attributes;

    /**
     * The value labels of each attribute, parallel to m_attributes.
     */
    private Vector<Label[]> m_valueLabels;

    private int m_hgap;
    private int m_vgap;
    private int m_margin;

    /**
     * @param hgap Extra space between the name and the value column.
     * @param vgap Extra space between rows.
     * @param margin Extra space around the grid.
     */
    public AttrPanel(int hgap, int vgap, int margin)
    {
	m_hgap = hgap;
	m_vgap = vgap;
	m_margin = margin;
	m_attributes = new Vector<Attribute>();
	m_valueLabels = new Vector<Label[]>();
	setLayout(new GridBagLayout());
	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());
    }

    /**
     * Shows these attributes instead of the current ones. null means the object's attributes are
     * not available.
     */
    public void addAttributes(Attribute[] attrs)
    {
	Vector<Attribute> list = new Vector<Attribute>();
	if (attrs != null) {
	    for (int i = 0; i < attrs.length; i++) {
		if (attrs[i] != null) {
		    list.addElement(attrs[i]);
		}
	    }
	}
	// An empty or reordered list, or one whose line counts differ, goes through rebuild below
	// instead of the in-place update.
	if (sameRows(list)) {
	    // Only the values changed: the labels are updated in place, which does not flicker
	    // while a program runs.
	    for (int i = 0; i < list.size(); i++) {
		String[] lines = valueLines(list.elementAt(i));
		Label[] labels = m_valueLabels.elementAt(i);
		for (int j = 0; j < lines.length; j++) {
		    // sameRows has checked that lines.length equals labels.length, so labels[j] exists.
		    // Only labels whose text differs are set.
		    if (!labels[j].getText().equals(lines[j])) {
			labels[j].setText(lines[j]);
		    }
		}
	    }
	    // The new attributes must still be stored, so later name comparisons and addAttributeData
	    // see the current values.
	    m_attributes = list;
	    return;
	}
	m_attributes = list;
	rebuild();
    }

    /**
     * Shows one attribute: it replaces the value of the attribute with the same name, or is
     * added at the end.
     */
    public void addAttributeData(Attribute attr)
    {
	if (attr == null) {
	    return;
	}
	// This works on a copy because m_attributes must still describe the rows shown when
	// addAttributes compares against them.
	Vector<Attribute> list = new Vector<Attribute>(m_attributes);
	boolean replaced = false;
	for (int i = 0; i < list.size(); i++) {
	    // Names go through nameOf, so a null name matches "". Only the first attribute with the
	    // name is replaced.
	    if (nameOf(list.elementAt(i)).equals(nameOf(attr))) {
		list.setElementAt(attr, i);
		replaced = true;
		break;
	    }
	}
	if (!replaced) {
	    list.addElement(attr);
	}
	addAttributes(list.toArray(new Attribute[list.size()]));
    }

    /**
     * Removes every attribute.
     */
    public void removeAll()
    {
	m_attributes = new Vector<Attribute>();
	m_valueLabels = new Vector<Label[]>();
	super.removeAll();
    }

    /**
     * True when list has the same names, with the same number of value lines, as the rows shown.
     */
    private boolean sameRows(Vector<Attribute> list)
    {
	// An empty list never counts as the same rows, so going to zero attributes rebuilds and shows
	// the "No details" label.
	if (list.size() == 0 || list.size() != m_attributes.size()
	    || m_valueLabels.size() != m_attributes.size()) {
	    return false;
	}
	for (int i = 0; i < list.size(); i++) {
	    if (!nameOf(list.elementAt(i)).equals(nameOf(m_attributes.elementAt(i)))) {
		return false;
	    }
	    if (valueLines(list.elementAt(i)).length != m_valueLabels.elementAt(i).length) {
		return false;
	    }
	}
	return true;
    }

    private void rebuild()
    {
	// This is super.removeAll, not this class's, which would also clear m_attributes before the
	// rows are built from it.
	super.removeAll();
	m_valueLabels = new Vector<Label[]>();
	GridBagLayout layout = (GridBagLayout) getLayout();
	int row = 0;

	if (m_attributes.size() == 0) {
	    Label none = new Label("No details are available.");
	    // Width 2 spans both the name and the value column.
	    layout.setConstraints(none, constraints(0, row, 2, 1.0));
	    add(none);
	    row++;
	}
	for (int i = 0; i < m_attributes.size(); i++) {
	    Attribute attr = m_attributes.elementAt(i);
	    Label name = new Label(nameOf(attr) + ":");
	    name.setFont(Util.getBoldFont());
	    // Names get no horizontal weight, so extra width goes to the value column.
	    layout.setConstraints(name, constraints(0, row, 1, 0.0));
	    add(name);

	    String[] lines = valueLines(attr);
	    Label[] labels = new Label[lines.length];
	    for (int j = 0; j < lines.length; j++) {
		labels[j] = new Label(lines[j]);
		layout.setConstraints(labels[j], constraints(1, row, 1, 1.0));
		add(labels[j]);
		// The row advances once per value line; the name sits on the row of the first line.
		row++;
	    }
	    m_valueLabels.addElement(labels);
	}

	// An empty last row takes the remaining height, so the rows stay at the top.
	Panel filler = new Panel();
	GridBagConstraints gbc = constraints(0, row, 2, 1.0);
	gbc.weighty = 1.0;
	layout.setConstraints(filler, gbc);
	add(filler);

	// The new labels are laid out here, not at the next paint.
	invalidate();
	validate();
	// The scrolling panel around this one sizes itself from the preferred size.
	Component parent = getParent();
	if (parent != null) {
	    parent.invalidate();
	    parent.validate();
	}
    }

    private GridBagConstraints constraints(int x, int y, int width, double weightx)
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = x;
	gbc.gridy = y;
	gbc.gridwidth = width;
	gbc.weightx = weightx;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	// With margin 2 and hgap 3, names get left inset 7 and values 13. The name column has no right
	// inset, so the gap comes from the value's left inset. Only row 0 gets the margin on top.
	int left = (x == 0) ? 5 + m_margin : 10 + m_hgap;
	int right = (x == 0 && width == 1) ? 0 : 5 + m_margin;
	int top = (y == 0) ? 5 + m_margin : m_vgap;
	gbc.insets = new Insets(top, left, 0, right);
	return gbc;
    }

    private static String nameOf(Attribute attr)
    {
	// A null name becomes "", so comparisons and the "name:" label never see null.
	if (attr.m_name == null) {
	    return "";
	}
	return attr.m_name;
    }

    /**
     * The value of the attribute formatted for display, one element per line.
     */
    private static String[] valueLines(Attribute attr)
    {
	String value = Util.formatAttribute(attr);
	if (value == null) {
	    value = "";
	}
	Vector<String> lines = new Vector<String>();
	int start = 0;
	int end;
	while ((end = value.indexOf('\n', start)) != -1) {
	    lines.addElement(value.substring(start, end));
	    start = end + 1;
	}
	// The part after the last '\n' is always added. "a\nb" gives {"a", "b"}, "a\n" gives {"a",
	// ""}, and a null or empty value gives one empty line.
	lines.addElement(value.substring(start));
	return lines.toArray(new String[lines.size()]);
    }
}
