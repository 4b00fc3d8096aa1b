/*
 * Holds a floating-point template argument in a combo box, beeping and keeping focus on it while
 * its text does not parse as a double. getValue parses the trimmed text into a Value. It throws
 * MissingParameterException when the text is empty, and on bad text it reports a NotNumber message
 * before throwing. setValue shows a stored long scaled down by 100000.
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

/* Template argument panel containing a floating point text box
 */

public final class TemplateArgPanelFloat extends TemplateArgPanel
{
    static class SymFocus extends FocusAdapter
    {
        private TemplateArgPanelFloat adaptee;
        SymFocus(TemplateArgPanelFloat adaptee)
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

    public TemplateArgPanelFloat(Frame f, TemplateArg arg, int labelDx)
    {
	super(f, arg, labelDx, 95);

	textField.setBackground(ColorDatabase.getInstance().getTextBackground());
	textField.setForeground(ColorDatabase.getInstance().getTextForeground());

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

    VTComboBox textField = new VTComboBox("", 5);

    void textField_LostFocus(FocusEvent event) {

	// Empty text is accepted on focus loss; getValue reports it instead. The parsed number is
	// discarded, since only the exception matters here.
	String s = textField.getText().trim();
	if (s.length() > 0)
	{
	    try
	    {
		new Double(s).doubleValue();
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

    public Value getValue() throws MissingParameterException
    {
	String s;
	double d = 0.0;

	s = textField.getText().trim();
	if (s.length() == 0)
	    throw new MissingParameterException();
	try
	{
	    d = new Double(s).doubleValue();
	}
	catch(NumberFormatException e)
	{
	    MessageHandler.getInstance().handleMessage(this, new Message(0, "NotNumber", s));
	    // A fresh exception is thrown after the message, so callers see a NumberFormatException
	    // with no detail text.
	    throw new NumberFormatException();
	}

	return new Value(d);
    }

    public void setValue(Value value)
    {
	// The stored value is fixed-point: for example m_long 250000 is displayed as 2.5.
	double d = value.m_long / 100000.0;

	textField.setText(Double.toString(d));
    }
    
}
