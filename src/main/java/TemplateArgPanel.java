import com.dec.vt.lib.TemplateArg;
import com.dec.vt.lib.Value;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

/**
 * One row of the "new rule" area of a rule category tab: the name of a template argument and,
 * added by the subclass, the field that takes its value.
 * The panel uses a GridBagLayout. The name label is in row 0 and spans columns 0 to 3; the
 * subclass puts its field at column 4 of row 0, or into row 1 from column 0 when it needs more
 * room (TemplateArgPanelObject). The label is labelDx pixels from the left edge and at least
 * width pixels wide, so that the fields of the rows line up. The argument's description shows as
 * a tool tip over the label.
 */
public abstract class TemplateArgPanel extends Panel
{
	private static final int DEFAULT_GAP = 5;

	protected String m_argName;
	protected String m_description;
	protected Label m_label;

	public TemplateArgPanel(Frame f, String name, String description, int labelDx, int width)
	{
		this(f, name, description, labelDx, width, DEFAULT_GAP);
	}

	public TemplateArgPanel(Frame f, TemplateArg arg, int labelDx, int width)
	{
		this(f, arg.m_name, arg.m_description, labelDx, width, DEFAULT_GAP);
	}

	/**
	 * gap is the space between the label and the field.
	 */
	public TemplateArgPanel(Frame f, TemplateArg arg, int labelDx, int width, int gap)
	{
		this(f, arg.m_name, arg.m_description, labelDx, width, gap);
	}

	private TemplateArgPanel(Frame f, String name, String description, int labelDx, int width, int gap)
	{
		// Null name and description become empty strings, so the label never reads "null:" and the
		// tool tip test below needs no null check.
		m_argName = (name == null) ? "" : name;
		m_description = (description == null) ? "" : description;
		setLayout(new GridBagLayout());

		m_label = new FixedWidthLabel(m_argName + ":", width);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 4;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		// Negative offsets are clamped to zero, so the label never starts left of the panel edge
		// and never touches its field.
		gbc.insets = new Insets(0, Math.max(0, labelDx), 0, Math.max(0, gap));
		((GridBagLayout)getLayout()).setConstraints(m_label, gbc);
		add(m_label);
		// An argument without a description gets no tool tip at all, not an empty one.
		if (m_description.length() > 0)
			HelpFlyover.getInstance().addComponent(m_label, m_description);
	}

	/**
	 * For panels that are made of other argument panels and need no label of their own
	 * (TemplateArgPanelProgRef).
	 */
	protected TemplateArgPanel(Frame f, String name, String description)
	{
		m_argName = (name == null) ? "" : name;
		m_description = (description == null) ? "" : description;
		setLayout(new GridBagLayout());
	}

	/**
	 * The argument's name, as the template gives it.
	 */
	public String getArgName()
	{
		return m_argName;
	}

	/**
	 * The value for the rule; throws MissingParameterException when the required value is empty.
	 */
	public abstract Value getValue() throws MissingParameterException;

	/**
	 * Shows a rule's value.
	 */
	public abstract void setValue(Value value);

	/**
	 * A label whose preferred width is at least the given width.
	 */
	static class FixedWidthLabel extends Label
	{
		private int m_width;

		FixedWidthLabel(String text, int width)
		{
			super(text);
			m_width = width;
		}

		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			// Only the width is padded and the height stays the text's; for example, a 60-pixel
			// text with width 120 gives 120.
			return new Dimension(Math.max(d.width, m_width), d.height);
		}

		/**
		 * The minimum equals the preferred size, so GridBagLayout cannot shrink the label in a
		 * narrow window and break the line-up of the fields.
		 */
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
	}
}
