import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.TemplateArg;
import com.dec.vt.lib.Value;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Argument panel for a program reference: a function (with a "..." button that opens the
 * function browser) and the library that contains it.
 * Its Value carries the function as an ObjectRef of type 4 (program point) whose expression is
 * the function name pattern, matched as a name (expression type 1); m_string holds the library
 * name pattern ("*" = any library).
 */
public class TemplateArgPanelProgRef extends TemplateArgPanel
{
	private static final String m_anyLibrary = "*";

	private TemplateArgPanelObject m_function;
	private TemplateArgPanelChoice m_library;

	public TemplateArgPanelProgRef(Frame f, TemplateArg arg, int labelDx)
	{
		this(f, arg.m_name, arg.m_description, labelDx);
	}

	public TemplateArgPanelProgRef(Frame f, String name, String description, int labelDx)
	{
		super(f, name, description);

		// The function panel takes this panel's own name and description, because this panel shows
		// no label of its own.
		m_function = new TemplateArgPanelObject(f, name, description, labelDx,
			TemplateArgPanelObject.TYPE_FUNCTION, this);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 2, 0);
		((GridBagLayout)getLayout()).setConstraints(m_function, gbc);
		add(m_function);

		// The library's label is indented by the difference of the two label widths (120 and 95),
		// so that both fields start at the same place.
		m_library = new TemplateArgPanelChoice(f, "Library",
			"The library that contains the function; * stands for any library.", labelDx + 25,
			TemplateArgPanelChoice.CHOICE_TYPE_LIBRARY);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		((GridBagLayout)getLayout()).setConstraints(m_library, gbc);
		add(m_library);

		// Any library, until the user picks one here or in the function browser.
		setLib(m_anyLibrary);
	}

	/**
	 * The library last chosen, here or in the function browser.
	 */
	public String getLib()
	{
		return m_library.getText();
	}

	public void setLib(String lib)
	{
		// A null or empty library becomes "*", so the choice never shows a blank entry.
		if (lib == null || lib.length() == 0)
			lib = m_anyLibrary;
		m_library.setValue(new Value(lib));
	}

	public Value getValue() throws MissingParameterException
	{
		String function = m_function.getText();
		// Only the function is required; an empty library is still a valid rule.
		if (function.length() == 0)
			throw new MissingParameterException();
		ObjectRef ref = new ObjectRef();
		ref.m_objectType = 4;		// program point
		ref.m_expressionType = 1;	// by name
		ref.m_expression = function;
		Value value = new Value(ref);
		// Trimmed, so a library made only of blanks counts as any library.
		String lib = getLib().trim();
		value.m_string = (lib.length() == 0) ? m_anyLibrary : lib;
		return value;
	}

	public void setValue(Value value)
	{
		if (value == null)
			return;
		// A plain string value is the function name alone.
		m_function.setValue(value);
		// Only an object reference carries a library in m_string; a plain string resets the choice
		// to any library instead of keeping the previous rule's.
		if (value.m_objectRef != null)
			setLib(value.m_string);
		else
			setLib(m_anyLibrary);
	}
}
