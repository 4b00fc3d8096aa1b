/*
 * Builds an object argument from up to four controls: an object-type choice, an expression-type
 * choice, a text field holding the expression, and a "..." button that opens a browser. m_type
 * decides which controls exist. Thread panels drop the object-type choice, and function panels
 * drop both choices and move the rest onto the first row, so methods test for null choices or
 * m_type before touching them. getObject combines object type, expression type and text into an
 * ObjectRef, and both the browser and the expression choice write the text from m_obj.
 */
import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.TemplateArg;
import com.dec.vt.lib.Value;

import java.awt.Button;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

// Panel containing a label, an object type choice, a choice of type
// of expression to describe the object, an expression type-in
// textfield, and a "..." button to bring up a object selection
// browser.

public final class TemplateArgPanelObject extends TemplateArgPanel implements ItemListener
{
    /**
     * Last object chosen in a browser; kept after later cancellations so changing the expression
     * type can re-render it.
     */
    BaseData m_obj;
    /**
     * Passed to the function browser; set only by the six-argument constructor and null otherwise.
     */
    private TemplateArgPanelProgRef caller;
    int m_type;
    static final int TYPE_ANY = 1;
    static final int TYPE_THREAD = 2;
    static final int TYPE_MUTEXORLOCK = 3;
    static final int TYPE_FUNCTION = 4;
    
    ChoiceObjectExp expChoice;
    ChoiceObjectType objTypeChoice;
    VTComboBox textField;
    Button dotsButton;

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == dotsButton)
		dotsButton_Action(event);
	}
    }

    public TemplateArgPanelObject(Frame f, TemplateArg arg, int labelDx)
    {
	this(f, arg.m_name, arg.m_description, labelDx, TYPE_ANY);
    }

    public TemplateArgPanelObject(Frame f, TemplateArg arg, int labelDx, int type)
    {
	this(f, arg.m_name, arg.m_description, labelDx, type);
    }

    public TemplateArgPanelObject(Frame f, String name, String description, int labelDx, int type, TemplateArgPanelProgRef c)
    {
	this(f, name, description, labelDx, type);
	caller=c;
    }

    public TemplateArgPanelObject(Frame f, String name, String description, int labelDx, int type)
    {
	super(f, name, description, labelDx, 120);

	// An unknown type is reported but still stored, so later code builds both choices and treats
	// it like TYPE_ANY.
	if (type != TYPE_ANY && type != TYPE_THREAD && type != TYPE_MUTEXORLOCK && type != TYPE_FUNCTION)
	    MessageHandler.getInstance().handleMessage(this, new Message(0, "InternalError", "TemplateArgPanelObject constructor", "Unexpected type " + type));
	m_type = type;

	int gridx = 0;
    	int gridy = 1;
    	// Function panels sit on the first row from column 4; other types start a second row at
    	// column 0.
    	if (type == TYPE_FUNCTION)
    	{
    	    gridx = 4;
    	    gridy = 0;
    	}

    	// add the object type choice unless we want thread or function-only
    	if (type == TYPE_THREAD || type == TYPE_FUNCTION)
	    objTypeChoice = null;
    	else
	{
	    objTypeChoice = new ChoiceObjectType(type == TYPE_MUTEXORLOCK);
	    GridBagConstraints gbcObj = new GridBagConstraints();
	    // gridx++ hands each added control the next column, so skipped controls leave no gap.
	    gbcObj.gridx = gridx++;
	    gbcObj.gridy = gridy;
	    gbcObj.fill = GridBagConstraints.BOTH;
	    gbcObj.insets = new Insets(0,5,0,0);
	    ((GridBagLayout)getLayout()).setConstraints(objTypeChoice, gbcObj);
	    add(objTypeChoice);
	}

    	// add the expression type choice unless we want function-only
    	if (type == TYPE_FUNCTION)
	    expChoice = null;
    	else
	{
	    expChoice = new ChoiceObjectExp();
	    GridBagConstraints gbcCh = new GridBagConstraints();
	    gbcCh.gridx = gridx++;
	    gbcCh.gridy = gridy;
	    gbcCh.fill = GridBagConstraints.BOTH;
	    gbcCh.insets = new Insets(0,5,0,0);
	    ((GridBagLayout)getLayout()).setConstraints(expChoice, gbcCh);
	    add(expChoice);
	}

	textField = new VTComboBox("*");
	GridBagConstraints gbcTf = new GridBagConstraints();
	gbcTf.gridx = gridx++;
	gbcTf.gridy = gridy;
        gbcTf.weightx = 1.0;
        gbcTf.fill = GridBagConstraints.HORIZONTAL;
	gbcTf.insets = new Insets(0,5,0,5);
	((GridBagLayout)getLayout()).setConstraints(textField, gbcTf);
	add(textField);

	dotsButton = new Button();
	dotsButton.setLabel("...");
	GridBagConstraints gbcDb = new GridBagConstraints();
	gbcDb.gridx = gridx++;
	gbcDb.gridy = gridy;
        gbcDb.fill = GridBagConstraints.NONE;
	gbcDb.insets = new Insets(0,0,0,5);
	((GridBagLayout)getLayout()).setConstraints(dotsButton, gbcDb);
	add(dotsButton);

	// With an object-type choice the button starts disabled; itemStateChanged and setValue enable
	// it only when the type is not a wildcard.
	if (objTypeChoice != null)
	    dotsButton.setEnabled(false);
	if (type == TYPE_FUNCTION && BasicUtils.isVMS())
	    dotsButton.setEnabled(false);

	SymAction lSymAction = new SymAction();
	dotsButton.addActionListener(lSymAction);

	// expChoice is null for function panels, so the listener is attached only for other types.
	if (type != TYPE_FUNCTION)
	    expChoice.addItemListener(this);

	if (objTypeChoice != null)
	    objTypeChoice.addItemListener(this);
    }

    public int getWeight()
    {
        return 2;
    }


    public String getText()
    {
	return textField.getText().trim();
    }

    public ObjectRef getObject() throws MissingParameterException {
    
	String s = getText();
	if (s.length() == 0)
	    throw new MissingParameterException();
	
	int objectType = 0;
	if (m_type == TYPE_THREAD)
	    objectType = 20;	// thread objects
	else if (m_type == TYPE_FUNCTION)
	    objectType = 4;	// program points
	else
	    objectType = objTypeChoice.getObjectType();

	ObjectRef a = new ObjectRef();
	// expChoice is null for TYPE_FUNCTION, whose functions are matched by name (1).
	a.m_expressionType = (expChoice == null) ? 1 : expChoice.getExpressionType();
	a.m_objectType = objectType;
	a.m_expression = s;
	return a;
    }

    public Value getValue() throws MissingParameterException {

	return new Value(getObject());
    }

    public void setValue(Value value)
    {
	String s;
	ObjectRef a = value.m_objectRef;
	// A Value without an ObjectRef resets the object-type choice to 0 where one exists and, for
	// function panels, shows m_string as a plain name; thread panels keep their current text.
	if (a == null)
	{
	    if (m_type != TYPE_THREAD && m_type != TYPE_FUNCTION)
	    	objTypeChoice.setValue(0);
	    if (m_type == TYPE_FUNCTION)
	    {
		s = value.m_string;
		textField.setText(s);
	    }
	    return;
	}

	s = a.m_expression;
	textField.setText(s);
	textField.setEnabled(true);
	if (m_type != TYPE_THREAD && m_type != TYPE_FUNCTION)
	    objTypeChoice.setValue(a.m_objectType);
	if (m_type != TYPE_FUNCTION)
	{
	    expChoice.setValue(a.m_expressionType);
	    expChoice.setEnabled(true);
	}
	// The button follows the restored object type: it is enabled unless that type is a wildcard.
	if (objTypeChoice != null)
	    dotsButton.setEnabled(!objTypeChoice.wildcardSelected());
    }

    void dotsButton_Action(ActionEvent event)
    {
	functionBrowser functionBrowser;

	int objectType = 0;

	// Which choices exist identifies the panel: neither means a function panel (4), only expChoice
	// means a thread panel (20).
	if (objTypeChoice == null)
	{
	    if (expChoice == null)
		objectType = 4;		// program points
	    else
		objectType = 20;	// thread objects
	}
	else
	    objectType = objTypeChoice.getObjectType();

	BaseData selObj;
	int selectedIndex;

	// bring up the appropriate browser
	if (objectType == 4)
	{
	    // The function browser has no expression choice, so its result is always rendered by
	    // object name (index 1).
	    selectedIndex = 1;
	    Component comp = getParent().getParent();
	    // The wait cursor is shown on the grandparent only while the browser is constructed, and
	    // it is reset before show().
	    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	    comp.setCursor(waitCursor);
	    functionBrowser = new functionBrowser(getParent(), true, false, caller);

	    Cursor cursor = Cursor.getDefaultCursor();
	    comp.setCursor(cursor);

	    functionBrowser.show();
	    selObj = functionBrowser.getSelectedObject();
	}
	else
	{
	    selectedIndex = expChoice.getExpressionType();
	    SelectBrowser selBrowser = new SelectBrowser(getParent(), true, 
							objectType, selectedIndex);
	    selBrowser.show();
	    selObj = selBrowser.getSelectedObject();
	}
	
	// A cancelled browser returns null and leaves m_obj alone, so the text is rewritten from the
	// previous pick, if any.
	if (selObj != null)
	    m_obj = selObj;
	if (m_obj != null)
	{
	    String s = getExpressionString(m_obj, selectedIndex);
	    textField.setText(s);
	}
    }

    private String getExpressionString(BaseData obj, int choiceIndex)
    {
	// Maps expression indices to BaseData accessors; for example, index 2 turns an object with id
	// 42 into "42". Any index not listed is reported as an internal error and falls back to
	// name().
	switch(choiceIndex)
	{
	case 1:
	    return obj.objectName();
	case 2:
	    return Long.toString(obj.id());
	case 3:
	    return obj.startRoutine();
	case 4:
	    return obj.variableName();
	case 7:
	    return obj.name();
	}

	MessageHandler.getInstance().handleMessage(this, new Message(0, "InternalError", "TemplateArgPanelThread:dotsButton_Action", "Unexpected choice index"));
	return obj.name();
    }

    public void itemStateChanged(ItemEvent e)
    {
	Object object = e.getSource();
	// A new object type re-enables the expression choice and text field, and allows browsing
	// unless the type is a wildcard.
	if (object == objTypeChoice)
	{
	    boolean enableDots = !objTypeChoice.wildcardSelected();
	    expChoice.setEnabled(true);
	    textField.setEnabled(true);
	    dotsButton.setEnabled(enableDots);
	}
	else
	{
	    // Any other source is the expression choice: the last browsed object is re-rendered in the
	    // newly chosen form, and typed text is overwritten only when m_obj exists.
	    int exprIndex = expChoice.getExpressionType();
	    if (m_obj != null)
	    {
		String s = getExpressionString(m_obj, exprIndex);
		textField.setText(s);
	    }
	}
    }
}
