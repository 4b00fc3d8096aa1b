/*
 * Shows a combo box filled according to m_choiceDataType with comparison names, library names from
 * the event database, statistic names or event types, and converts the selected text to and from a
 * Value. The data type is fixed at construction, and the constructor, getValue and setValue each
 * switch on it, so a new CHOICE_TYPE constant needs a case in all three. For comparisons,
 * m_opNames and m_opCodes are parallel arrays: the name at index i maps to the code at index i.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.TemplateArg;
import com.dec.vt.lib.Value;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

// Panel for template argument name and choice.

public class TemplateArgPanelChoice extends TemplateArgPanel
{
    public static final int CHOICE_TYPE_OP = 1;
    public static final int CHOICE_TYPE_LIBRARY = 2;
    public static final int CHOICE_TYPE_STATISTIC = 3;
    public static final int CHOICE_TYPE_EVENT_TYPE = 4;

    int m_choiceDataType;
    /**
     * Parallel to m_opNames by index; reordering one without the other changes which code each
     * name produces.
     */
    static final long m_opCodes[] = { 1, 4, 3, 5,
					 2};
    static final String m_opNames[] = { "equal to", 
 					    "greater than or equal to",
 					    "greater than",
 					    "less than or equal to",
 					    "less than" };
    VTComboBox choice;

    public TemplateArgPanelChoice(Frame f, TemplateArg arg, int labelDx, int choiceDataType)
    {
	this(f, arg.m_name, arg.m_description, labelDx, choiceDataType);
    }

    public TemplateArgPanelChoice(Frame f,
				  String name, 
				  String description, 
				  int labelDx, 
				  int choiceDataType) 
    {
	super(f, name, description, labelDx, 95);
	
	String libNames[];
	
    	m_choiceDataType = choiceDataType;

	choice = new VTComboBox();
	GridBagConstraints gbc = new GridBagConstraints();
	// Column 4 with weightx 1.0 and horizontal fill lets the combo take the row's spare width.
	gbc.gridx = 4;
	gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.insets = new Insets(0,5,0,5);
	((GridBagLayout)getLayout()).setConstraints(choice, gbc);
	add(choice);
	choice.setEditable(false);
	
	switch (m_choiceDataType)
	{
	case CHOICE_TYPE_OP:
	    for (int i = 0; i < m_opNames.length; i++)
		choice.add(m_opNames[i]);
	    break;
	case CHOICE_TYPE_LIBRARY:
	    try
	    {
                // A BadValueException from the event database leaves the list empty; a library can
                // still be typed.
	    	libNames = ProgramModel.getEventDB().SymbolFind(25, "*", "*", "*");
	    }
            catch (BadValueException exc)
            {
	    	libNames = new String[0];
            }

	    for (int i = 0; i < libNames.length; i++)
	    {
		// The four named libraries are left out; every other name returned is offered in the order
		// received.
		if (!(libNames[i].equals("libpthread.so") ||
		      libNames[i].equals("libpthreaddebug.so") ||
		      libNames[i].equals("libmach.so") ||
		      libNames[i].equals("libpthreadevent_vt.so")))
		    choice.add(libNames[i]);
	    }
	    choice.setEditable(true);
	    // Checked on the raw result, not on what was added: "*" is offered only when the query
	    // returned no names at all.
	    if (libNames.length == 0)
		choice.add("*");
	    break;
	case CHOICE_TYPE_STATISTIC:
	    try
	    {
	    	libNames = ProgramModel.getEventDB().ObjectGetStatisticNames(0, 18);
	    }
            catch (BadValueException exc)
            {
	    	// Returning here skips only the fill: the combo is already added, so a failed query
	    	// leaves an empty, non-editable list.
	    	return;
            }
	    for (int i = 0; i < libNames.length; i++)
		choice.add(libNames[i]);
	    break;
	case CHOICE_TYPE_EVENT_TYPE:
	    choice.setText("*");
	    choice.setEditable(true);
	    choice.setHistorySize(15);
	    Util.populateComboEvents(choice);
	    choice.setPropertyMgr("EventSelectEvents", GlobalState.getInstance());
	    break;
	}
    } // TemplateArgPanelChoice contructor

    public String getText() {
       return choice.getSelectedItem();
    }

    public Value getValue() throws MissingParameterException
    {
	Value rv = null;
	long opCode;

	switch (m_choiceDataType)
	{
	case CHOICE_TYPE_OP:
	    String opName;

	    // Text matching no entry leaves the code at 0. Example: "greater than" is found at index 2
	    // and yields code 3.
	    opCode = 0;
	    opName = getText();
	    for (int i = 0; i < m_opNames.length; i++)
	    {
		if (m_opNames[i].equals(opName))
		{
		    opCode = m_opCodes[i];
		    break;
		}
	    }
	    rv = new Value(opCode);
	    rv.m_type = 32;
	    break;
	case CHOICE_TYPE_LIBRARY:
	case CHOICE_TYPE_EVENT_TYPE:
	    rv = new Value(getText());
	    break;
	case CHOICE_TYPE_STATISTIC:
	    rv = new Value(getText());
	    rv.m_type = -7;
	    break;
	}
	return rv;
    } // getValue()

    public void setValue(Value value)
    {
	String opName;

	opName = "";

	switch(m_choiceDataType)
	{
	case CHOICE_TYPE_OP:
	    long val = value.m_long;

	    for (int i = 0; i < m_opCodes.length; i++)
	    {
		if (m_opCodes[i] == val)
		{
		    opName = m_opNames[i];
		    break;
		}
	    }
	    break;
	case CHOICE_TYPE_LIBRARY:
	case CHOICE_TYPE_STATISTIC:
	case CHOICE_TYPE_EVENT_TYPE:
	    opName = value.m_string;
	    break;
	}

	// If the text is not among the items the selection does not change, so it is appended and then
	// selected; this lets a stored value missing from the list still be shown.
	choice.select(opName);
	if (!choice.getSelectedItem().equals(opName))
	{
	    choice.add(opName);
	    choice.select(opName);
	}
    }
}
