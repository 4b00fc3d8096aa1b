/*
 * Holds an integer template argument typed as decimal or as hexadecimal with a 0x or 0X prefix.
 * The text is checked when focus leaves the field and converted in getValue. On focus loss,
 * unparseable text beeps and pulls focus back; getValue instead reports a NotInteger message and
 * throws. The produced Value carries m_valueType as its type byte, and setValue always writes the
 * number back in decimal.
 */
import com.dec.vt.lib.TemplateArg;
import com.dec.vt.lib.Value;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/* Template argument panel containing a text box
 */

public final class TemplateArgPanelInt extends TemplateArgPanel
{
    /**
     * Copied into each returned Value's m_type, narrowed to a byte.
     */
    private int m_valueType;
    VTComboBox textField;

    static class SymFocus extends FocusAdapter
    {
        private TemplateArgPanelInt adaptee;
        SymFocus(TemplateArgPanelInt adaptee)
	{
            this.adaptee = adaptee;
        }

        public void focusLost(FocusEvent event)
	{
	    // Do this only if the focus was lost by the text field
            Object object = event.getSource();
            if (object == adaptee.textField)
        	adaptee.textField_LostFocus(event);
	}
    }

    public TemplateArgPanelInt(Frame f, TemplateArg arg, int labelDx,
			int valueType)
    {
	super(f, arg, labelDx, 95, 10);

	m_valueType = valueType;
    	// Type 4 gets a combo built with 10 rather than 18 as its second argument.
    	if (valueType == 4)
	    textField = new VTComboBox("", 10);
	else
	    textField = new VTComboBox("", 18);
	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 4;
	gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
	gbc.insets = new Insets(0,5,0,5);
	((GridBagLayout)getLayout()).setConstraints(textField, gbc);
	add(textField);

	SymFocus aSymFocus = new SymFocus(this);
	textField.addFocusListener(aSymFocus);
    }

    void textField_LostFocus(FocusEvent event) {

	String s = textField.getText().trim();
	if (s.length() > 0)
	{
	    try
	    {
		int base = 10;
		// Example: "0x1F" switches to base 16 and parses "1F" as 31; the prefix must be stripped
		// first because Long.parseLong rejects it.
		if (s.startsWith("0x") || s.startsWith("0X"))
		{
		    base = 16;
		    s = s.substring(2);
		}
		Long.parseLong(s, base);
	    }
	    catch (NumberFormatException e)
	    {
		Toolkit.getDefaultToolkit().beep();
		textField.requestFocus();
	    }
	}
    }

    public String getText()
    {
	return textField.getText().trim();
    }

    public Value getValue() throws MissingParameterException, NumberFormatException {

	String s;
	long l = 0;

	s = textField.getText().trim();
	if (s.length() == 0)
	    throw new MissingParameterException();
	try
	{
	    int base = 10;
	    if (s.startsWith("0x") || s.startsWith("0X"))
	    {
		base = 16;
		s = s.substring(2);
	    }
	    l = Long.parseLong(s, base);
	}
	catch(NumberFormatException e)
	{
	    MessageHandler.getInstance().handleMessage(this, new Message(0, "NotInteger", s));
	    // The message reports the text after any 0x prefix was stripped, not what the user typed.
	    throw new NumberFormatException();
	}

	Value rv = new Value(l);
	rv.m_type = (byte)m_valueType;
	return rv;
    }

    public void setValue(Value value)
    {
	// Hex input such as 0x1F comes back as 31.
	textField.setText(Long.toString(value.m_long));
    }
    
}
