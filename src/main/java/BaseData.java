import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ObjectData;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.Relationship;
import com.dec.vt.lib.VTException;

import java.awt.Color;
import java.awt.Component;

import jclass.util.JCString;

/**
 *  This is the basic class for every graphics object (such as thread,
 *  mutex, cv, or rwlock). The element type of an object can be
 *  queried with type().
 */
public class BaseData extends ObjectData 
{
    /**
     *  This is the name which is used for the data structure. It has the
     *  right precedence of the name (object name, variable name etc. etc.)
     */
    private JCString m_bestName;

    /**
     * The name used for the variable. 
     * It can be an object, variable name or something generic.
     */
    private String m_name;

    /**
     *  When the name has to be chosen this tells where it comes from.
     */
    static final public int NAME_BY_NAME       = 0;
    static final public int NAME_BY_OBJECT_ID  = 1;
    static final public int NAME_BY_VAR_NAME   = 2;
    static final public int NAME_BY_SYSTEM_CALL= 3;

    /**
     * The attribute window (if any) opened for this attribute
     */
    AttributeWindow m_attributeWindow;

    /**
     * This is the color this object shows up in.
     */
    private Color m_color;

    /** 
     * Construct the object.
     */
    public BaseData()
    {
      super.m_seqNum = 0;
      super.m_type = 0;
      m_attributeWindow = null;
      m_color = null;
      m_name = null;
      m_bestName = null;
    }

    /** 
     * Constructs an object.
     */
    public BaseData(long objectId,byte type)
    {
	// The id and type must be set before makeValid(), because the database lookup is keyed on
	// getObjectDataPart(), which is built from these two fields.
	super.m_seqNum = objectId;
	super.m_type = type;
	makeValid();
        // Names are computed a second time even when makeValid() already did it, so that m_name is
        // set when the lookup fails.
        updateNames();
    }


    /**
     * Checks if a data structure is initialized and tries to initialize 
     * if that is not the case. If that is not possible it returns false.
     */
    public boolean makeValid()
    {
	// A non-zero creation event number marks the object as already filled from the event database,
	// so no lookup is done. An object whose creation event really is zero is looked up again on
	// every call.
	if (super.m_creationEventNum != 0)
	    return true;

	// On a lookup failure the fields stay as they were and false is returned; the names are then
	// not refreshed here.
	try {
	    ProgramModel pm = ProgramModel.getInstance();
	    updateThis(pm.getEventDB().ObjectGetData(getObjectDataPart()));
	} catch (VTException e) {
	    return false;
	}
        updateNames();
	
	
	return true;
    }

    
    /**
     *   Copies over another object into this object.
     */
    public void updateThis(ObjectData in)
    {

	// Only the identity and naming fields are copied; color, attribute window and cached names are
	// kept, so callers run updateNames() afterwards.
	this.m_seqNum = in.m_seqNum;
	this.m_type = in.m_type;
        m_creationEventNum = in.m_creationEventNum;
	m_displayName = in.m_displayName;
	m_objectName = in.m_objectName;
	m_variableAddress = in.m_variableAddress;
	m_variableName = in.m_variableName;
    }


    public String toString() 
    {
        StringBuffer s = new StringBuffer();
        s.append("\nBaseData m_seqNum == " + this.m_seqNum + 
                 " m_type == " + this.m_type);
        s.append("\nm_name == " + m_name + " m_bestName == " + m_bestName);
        s.append("\nm_attributeWindow == " + m_attributeWindow);
        s.append("\nm_objectName == " + 
                 this.m_objectName + " m_variableName " + 
                 this.m_variableName);
        s.append("\nm_creationEventNum == " + 
                 this.m_creationEventNum + " m_variableAddress " + 
                 this.m_variableAddress);
        s.append("otherwise known as: " + super.toString() + "\n");
        return s.toString();
    }

    public void setName(String newName)
    {
        Debug.out.println( "Setname on " + m_name + " to " + newName  );

        // The new name goes into the object name, which has the highest precedence in
        // updateNames(), so it always becomes m_name when non-empty.
        super.m_objectName = newName;
    
        updateNames();
    }

    /**
     * Return the name this object has.
     */
    public String name()
    {
        return m_name;
    }

    /**
     * Create and return the jclabel name, which includes
     * the proper color and name for this object.
     */
    public JCString bestName()
    {
        // The label is cached; updateNames() and setColor() clear or rebuild it whenever name or
        // color change.
        if (m_bestName != null)
            return m_bestName;
        
        m_bestName = new JCString("");
        m_bestName.add(color());
	m_bestName.add(name());
        return m_bestName;
    }

    /**
     * Creates and returns the color formatted label string for this object.
     */
    public String stringName()
    {
	int red = (color()).getRed();
	int green = (color()).getGreen();
	int blue = (color()).getBlue();
	// The name is escaped so that brackets in it are not read as label formatting, for example a
	// name "a[b]" would otherwise start a tag.
	String formName = Util.escapeJCLabelFormating(m_name); 

        StringBuffer r=null;

	r = new StringBuffer();
	// The result has the form "[color=R-G-B]name", for example "[color=255-0-0]Thread_7" for pure
	// red.
	r.append("[color=");
	r.append(red);
	r.append("-");
	r.append(green);
	r.append("-");
	r.append(blue);
	r.append("]");
	r.append(formName);
     
	return r.toString();
    }

    /**
     * Return the ID of the object. 
     * @return the ID of the object.
     */
    public long id()
    {
	return super.m_seqNum;
    }

    /**
     * Return the type information of the object.
     * @return The type information of the object, or "" if unavailable.
     */
    public String objectType() 
    {
	String objType;
	
	try {
	    ProgramModel pm = ProgramModel.getInstance();
            objType = pm.getEventDB().ObjectGetTypeInfo(getObjectDataPart());
	
	} catch (VTException e) {	
	    return "";
	}
	return objType;
    }


    /**
     * Returns the label of the object specific part of the attributes,
     * i.e. either type:, routine:, or nothing if there is no specific 
     * information.
     */
    public String objectTypeLabel()
    {
	// Callers get null for types that carry no extra information, and "Unknown" for types not
	// listed here.
	switch(super.m_type) {
	case 20:   // thread
	    return "Routine: ";
	case -8:   // system
	case 19:   // condition variable
	case 21:   // Keys have no additional info.
	case 22:   // rwlock
	    return null;
	case 18:   // mutex
	    return "Type: ";
	}
	return "Unknown";
    }

    /**
     *  Return the event number of the event where the object was created.
     */
    public long creationEventNum()
    {
	return super.m_creationEventNum;
    }

    /**
     *  Returns the variable name of the object or its address.
     */
    public String variableName()
    {
	if (super.m_variableName != null && super.m_variableName.length() > 0)
	    return super.m_variableName;
	else
	    return "0x" + Long.toString(super.m_variableAddress, 16);
    }

    /**
     * Return the start routine name for threads.
     * @return The type information of the object.
     */
    public String startRoutine()
    {
	return objectType();
    }

    /**
     * Return the object name.
     * @return the object name.
     */
    public String objectName()
    {
	return super.m_objectName;
    }

    /**
     * If the object got changed, this tells when the last happened
     * @return Event number of the last update of the object.
     */
    public long lastUpdateEventNum()
    {
	try {
	    ProgramModel pm = ProgramModel.getInstance();
	    return pm.getEventDB().ObjectGetLastEvent(getObjectDataPart());
	} catch (VTException e) {
	    // Zero doubles as "no update known"; the display methods treat it as nothing to show.
	    return 0;
	}
    }

    /**
     * Returns the type of the object.
     * @return type of object as defined in the ObjectData elements. 
     */
    public int type()
    {
	return super.m_type;
    }


    /**
     * Returns the name selection which was used for the bestName().
     */
    public int getTypeOfBestName()
    {
        // This follows the same precedence as updateNames() but does not look at the display name,
        // so an object named by its display name reports NAME_BY_OBJECT_ID.
        if (super.m_objectName != null && 
            super.m_objectName.length()>0
	    ) {
	    return NAME_BY_NAME;
	} else 
	if (super.m_variableName != null &&
            super.m_variableName.length()>0 
	    ) {
            return NAME_BY_VAR_NAME;
	} else {
            return NAME_BY_OBJECT_ID;
        } 
    }


    /**
     *  If there is a color set for this object use this
     *  instead of the default color.
     */
    public Color color()
    {
	if (m_color != null) 
	    return m_color;
	// The type is passed, but the default color returned is the same for every type.
	return ColorDatabase.getDefObjectColor(super.m_type);
    }


    public boolean isColored()
    {
        if (m_color==null)
            return false;
        return true;
    }

    /**
     * Update the names of the object.
     */
    private void updateNames()
    {
	// Precedence is object name, then variable name, then display name, then a generated "Type_id"
	// such as "Mutex_12".
	String oldNames = m_name;

        // A variable name takes precedence over display name 
        // being a SystemCall data object.

	if ((super.m_objectName!=null) &&
            super.m_objectName.length()>0) {
	    m_name = super.m_objectName;
        } else if ((super.m_variableName!=null) &&
                   (super.m_variableName.length()>0)) {
	    m_name = super.m_variableName;
            
        } else if ((super.m_displayName!=null) &&
                   (super.m_displayName.length()>0)) {
	    m_name = super.m_displayName;
	} else {
	    StringBuffer nm = new StringBuffer();
	    nm.append(typeName(true)); 
            nm.append("_");
	    nm.append(Long.toString(super.m_seqNum));
	    m_name = nm.toString();
        }

	// This compares references, not contents; an equal but newly built string still drops the
	// cached label, which only costs a rebuild.
	if (oldNames != m_name) {
	    m_bestName = null;
	}
    }

    /**
     * Set the color of this variable. 
     * @param color The color to set this variable to.
     */
    public void setColor(Color color)
    {
	m_color = color;
        updateNames();
	// A cached label is rebuilt right away with the new color; if none was cached, bestName()
	// builds it on demand.
	if (m_bestName != null) 
	{
	    m_bestName = new JCString("");
	    m_bestName.add(color());
	    m_bestName.add(name());
	}

    }
    
    /**
     *  Get the attributes of a given object.
     * @exception NoSuchObjectException The object does not exist.
     */
    public Attribute [] getAttributes() 
        throws NoSuchObjectException, 
            OutOfScopeException
    {
	try {
	    ProgramModel pm = ProgramModel.getInstance();
	    return pm.getEventDB().ObjectGetAttributes(getObjectDataPart());
	} catch (BadValueException e) {
            // A bad value is reported to callers as a missing object.
            throw new NoSuchObjectException();
        } catch (NoSuchObjectException e) {
          // For an object no longer in the database, a fixed placeholder list marking it deleted
          // is shown instead of failing.
          Attribute [] a = new Attribute[4];
          a[0] = new Attribute(typeName(true) + " ID",Long.toString(m_seqNum));
          a[1] = new Attribute("Kind","unavailable");
          a[2] = new Attribute("State","Deleted");
          a[3] = new Attribute("Cancel State","Enabled\nDeferred");
          return a;
        }
    }

  /**
   *  Get the statistics of a given object.
   * @exception NoSuchObjectException The object does not exist.
   * @return Correct array of attributes.
   */
  public Attribute [] getStatistics() 
      throws NoSuchObjectException,
             OutOfScopeException
  {
    ProgramModel pm = ProgramModel.getInstance();
    return pm.getEventDB().ObjectGetStats(getObjectDataPart());
  }
  
    /**
     *   Return the list of relationships for the object.
     * @return The correct family info.
     * @exception NoSuchObjectException The object is not valid.
     */
    public Relationship [] getRelations()
        throws NoSuchObjectException
    {
	ProgramModel pm = ProgramModel.getInstance();
	// The mask 0xFF is passed as the relation selector for every call.
	return pm.getEventDB().ObjectGetRelations(getObjectDataPart(),
                                  (short)0xFF);
    }


     /**
     *  Display the source of the object creation, that is the place
     *  where a thread was created, the object was initialized 
     *  (for mutex or rwlocks) or when the variable was defined.
     * @param comp The component on top of which the source of object created
     *          is shown.
     */
     public void displayCreationSource(Component comp)
    {
	EventAttributes.displayEventSource(
	    super.m_creationEventNum, comp);
    }


    /**
     *  Display the callstack of the object creation. This not only gives
     *  where the relationship happened but also about the calling sequence,
     *  i.e. the routines which were called before a creation relation 
     *  happened.
     */
    public void displayCreationCallStack(Component comp)
    {
	// Zero means no creation event is known, so there is nothing to show.
	if (super.m_creationEventNum == 0) {
	    return;
	}

	try {
	    ProgramModel pm = ProgramModel.getInstance();
            EventData e = pm.getEventDB().EventGetData(
                super.m_creationEventNum);
	    EventAttributesFactory attrFactory = EventAttributesFactory.getInstance();
	    FrameView attribView = attrFactory.getEventAttributes(e);
	    attribView.setVisible(true);
	} catch (VTException e) {
	    MessageHandler.getInstance().handleMessage(comp,
                new Message(1,
		       "Unable to display the callstack." , false), e);
	}

    }


     
     /**
     *  Display the source the last update event of the object.
     */
    public void displayLastEventSource(Component comp)	
    {
	long linfo = lastUpdateEventNum();
	if (linfo == 0) {
	    return;
	}
	EventAttributes.displayEventSource(linfo, comp);
    }


    /**
     *  Display the callstack of the last update event. This not only gives
     *  where the relationship happened but also about the calling sequence,
     *  i.e. the routines which were called before a last update relation 
     *  happened.
     */
    public void displayLastEventCallStack(Component comp)
    {
	long linfo = lastUpdateEventNum();
	if (linfo == 0) {
	    return;
	}
	
	try {
	    ProgramModel pm = ProgramModel.getInstance();
            EventData e = pm.getEventDB().EventGetData(linfo);
	    EventAttributesFactory attrFactory = EventAttributesFactory.getInstance();
	    FrameView attribView = attrFactory.getEventAttributes(e);
	    attribView.setVisible(true);
	} catch (VTException e) {
	    MessageHandler.getInstance().handleMessage(comp,
                new Message(1,
		       "Unable to display the callstack." , false), e);
	}

    }

     /**
     *  Display the callstack of the given relation event.
     */
     public void displayRelationCallStack(long evc, Component comp)
    {
        // An event number of zero means no event, and nothing is displayed.
        if (evc == 0) {
	    return;
	}

	try {
	    ProgramModel pm = ProgramModel.getInstance();
            EventData e = pm.getEventDB().EventGetData(evc);
	    EventAttributesFactory attrFactory = EventAttributesFactory.getInstance();
	    FrameView attribView = attrFactory.getEventAttributes(e);
	    attribView.setVisible(true);
	} catch (VTException e) {
	    MessageHandler.getInstance().handleMessage(comp,
                new Message(1,
		       "Unable to display the callstack." , false), e);
	}
    }

     /**
     *  Display the source of the given relation event.
     */
    public void displayRelationSource(long evc, Component comp)	
    {
        if (evc == 0) {
	    return;
	}
	EventAttributes.displayEventSource(evc, comp);
    }

    AttributeWindow getAttributeWindow()
    {
	/*
	 * In this case we have to go and see if the attribute window
	 * is a pinned window. If it is return it, otherwise fall back
	 * to an unpinned window (which may be null).
	 */
	if (m_attributeWindow != null
	    &&
	    m_attributeWindow.getObject() == this) 
	{
	    return m_attributeWindow;
	}
	AttributeWindow aW = ViewHandler.getInstance().getPinnedWindow(type(),id());
	if (aW != null) {
	    // A reused window is pointed at this object and remembered, so the next call returns it
	    // directly.
	    aW.newObject(this);
	    setAttributeWindow(aW);
	} else {
	    // Get an unpinned window 
	    aW = ViewHandler.getInstance().getUnpinnedWindow(type());
	    if (aW != null) 
	    {
		aW.newObject(this);
		setAttributeWindow(aW);
	    }
	}
	return aW;
    }

    public void setAttributeWindow(AttributeWindow aW)
    {
	m_attributeWindow = aW;
    }

    void removeWindow()
    {
	m_attributeWindow = null;
    }

    AttributeWindow createAttributeWindow()
    {
	/*
	 * We have to see if a window we create has to be pinned
	 * IMMEDIATELY.
	 */
	AttributeWindow aW;
	// A window pinned to this type and id is returned as is and is not stored in
	// m_attributeWindow.
	aW = ViewHandler.getInstance().getPinnedWindow(type(),id());
	if (aW != null) {
	    return aW; 
	}
	// Each case casts this to its subclass, so the type code must match the runtime class or a
	// ClassCastException follows. Unknown types leave the field null.
	switch(type()) {
        case 39:   // processor
	    aW = new CpuAttributeWindow(((CpuDataObj) this));
	    break;
	case 20:   // thread
	    aW = new ThreadAttributeWindow(((ThreadData)this));
	    break;
	case 18:   // mutex
	    aW = new MutexAttributeWindow((MutexData) this);
	    break;
	case 19:   // condition variable
	    aW = new CVAttributeWindow(((CondData) this));
	    break;
	case 22:   // rwlock
	    aW = new RWLockAttributeWindow(((RWLockData)this));
	    break;
	case 21:   // key
	    aW = new KeyAttributeWindow((KeyData)this);
	    break;
        case 40:   // rad info
            aW = new RadAttributeWindow((RadDataObj) this);
	    break;
        case -9:   // system call
	    aW = new SystemCallAttributeWindow((SystemCallData)this);
            break;
	default:
	    aW = null;
	    break;
	}
	m_attributeWindow = aW;
	return aW;
    }

    public ObjectData getObjectDataPart() 
    {
	// A fresh key object carrying only type and id is built on each call for database lookups.
	return new ObjectData(super.m_type, super.m_seqNum);
    }

    /**
     *  Returns the project specific type name of a generic object 
     *  @param shortForm Should a short form (cond) or long form
     *         (condition variable) be returned?
     */
    public String typeName(boolean shortForm)
    {
        // For every type except condition variables the short and long forms are the same.
        switch(super.m_type) {
	case 20:
	    return "Thread";
        case -8:
	    return "System";
	case 21:
	    return "Key";
	case 22:
	    return "Lock";
	case 18:
	    return "Mutex";
	case 19:
	    if (shortForm)
		return "Cond";
	    else
		return "Condition Variable";
        default:
            return "Unknown";
        }
    }
}
