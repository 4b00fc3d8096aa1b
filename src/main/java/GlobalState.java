import java.io.File;

/**
 * GlobalState is the interface to global shared resources.
 */
final public class GlobalState implements PropertyMgr {
    /** a singleton pointer */
    static private GlobalState pmInstance = new GlobalState();

    public static GlobalState getInstance() {
	return pmInstance;
    }

    // private to enforce singleton-ness. 
    private GlobalState() {

	// load saved state, or set default values
	m_savedState.loadState();

	// check sizes -- it'll be awkward if these are outside of a range
	if(getint("FontSize") < 8 || getint("FontSize") > 36)
	    set("FontSize", 12);
	
	// A missing LinkColor reads as -1 and is replaced by 0x80.
	if(getint("LinkColor")  < 0)
	    set("LinkColor", 0x80);

	// A file without a Version entry counts as a fresh install, so every default is written over
	// it.
	if(m_savedState.getProperty("Version") == null)
	    setDefaults();
	
	// record the current version
	set("Version", BasicUtils.getVersion());
    }
    
    /**
     * All keys live in one ini file in the user's home directory. Nothing reaches the disk until
     * save() is called.
     */
    SavedState m_savedState = new SavedState(System.getProperty("user.home") + File.separatorChar + ".vtini");

    /**
     * return value of a boolean keyword
     * @param token keyword to get
     * @return boolean
     */
    boolean getboolean(String token) {
	return m_savedState.getBooleanProperty(token, false);
    }

    /**
     * set value of a boolean keyword
     * @param token keyword to set
     * @param value new boolean value for keyword
     */
    void set(String token, boolean value) {
	m_savedState.put(token, value);
    }

    /**
     * return value of an integer keyword as an integer
     * @param token keyword to get
     * @return int
     */
    int getint(String token) {
	// -1 is the sentinel for a missing or unreadable key, so callers must not store -1 as a
	// meaningful value.
	return m_savedState.getIntProperty(token, -1);
    }

    /**
     * set value of an integer keyword
     * @param token keyword to set
     * @param value new integer value of keyword
     */
    void set(String token, int value) {
	// Integers are stored as their decimal text, the same form getint reads back.
	m_savedState.put(token, Integer.toString(value));
    }

    /**
     * gets a string keyword value
     * @param token keyword to get
     * @return String
     */
    public String getString(String token) {
	return  m_savedState.getProperty(token);
    }

    /**
     * sets a string values keyword value. A null value is stored as an empty string.
     * @param token keyword to set
     * @param value string value
     */
    public void set(String token, String value) {
	// Mapping null to "" means a later getString returns an empty string rather than null for this
	// key.
	if (value == null) {
	    value= "";
	}
	m_savedState.put(token, value);
    }
    /**
     * remove a keyword from the properties
     * @param token keyword to remove
     */
    public void remove(String token) {
	m_savedState.remove(token);
    }
    
    /**
     * setDefaults() is used when we can't find a saved state file: it's run
     * the first time the program is executed
     */
    public void setDefaults() {
	set("Version", System.getProperty("VERSION"));
	set("IsSynched", false);
	set("DoesTSE", true);	
	set("DoesKey", false);	
	set("DoesOnce", false);	
	set("DoesLibc", false);	
	set("Speed", 10);
	set("DiskSpace", 0);
	set("CallDepth", 10);
	set("UpdateInterval", 2);
	set("DebugGUIFlag", 0);
	set("ShowSystemEvents", false);
      
	// On VMS the example paths use VMS device syntax; everywhere else they use Unix paths.
	if (BasicUtils.isVMS()) {
	    set("RunFile", "sys$examples:phil.exe" );
	    set("ReplayFile", "sys$examples:phil.trc" );
	} else {
	    set("RunFile", "/usr/examples/VisualThreads/phil" );
	    set("ReplayFile", "/usr/examples/VisualThreads/phil.trc" );
	}
	
	set("CPCoordX", 250);	
	set("CPCoordY", 250);

	set("FontSize", 12);
    }
    
    /**
     * save() saves the initialization file
     */
    public void save() {
	m_savedState.saveState();
    }

    /**
     * GetEventClasses returns an integer representing the passed and traced events.
     * @return int Event Class mask
     */
    public int GetEventClasses() {
	// Starts with every bit in the low 16 set, then clears one bit for each feature flag that is
	// off. With all four flags off the mask is 0xffff & ~0x40 & ~0x20 & ~0x4 & ~0x1000 = 0xef9b.
	int eventClasses = 0xffff;
	
	if (!getboolean("DoesTSE"))
	    eventClasses &= (~0x40);

	if (!getboolean("DoesOnce"))
	    eventClasses &= (~0x20);

	if (!getboolean("DoesKey"))
	    eventClasses &= (~4);
	
	if (!getboolean("DoesLibc"))
	    eventClasses &= (~0x1000);
	
	return eventClasses;
    }
}
