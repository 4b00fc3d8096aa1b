/*
 * Holds the message texts shown to users and, beside each, a help page id. Rows are keyed either
 * by short names or by exception class strings. As a ListResourceBundle, the class serves the text
 * through the standard getString/getObject lookup, which reads only the first two entries of each
 * row. The third entry, the help id, is reached only through getHelpID, which scans the same
 * static table. Both paths share one array, so a key added to the table gets its text and its help
 * id together.
 */
import java.util.ListResourceBundle;

/**
 * Each row of contents must hold a String key, a message value and a Long help id.
 * ListResourceBundle throws NullPointerException while building its lookup if a row has a null key
 * or value. getHelpID casts the third entry to Long, so any other type there fails with
 * ClassCastException when that key is looked up.
 */
public class MessageBundle extends ListResourceBundle
{
    /**
     * Returns the shared static table itself, not a copy. ListResourceBundle builds its key lookup
     * from this array, so only the first two columns of each row are visible to getString and
     * getObject.
     */
    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * Return the help id for the given message key, or -1 if there is none.
     */
    public long getHelpID(String id)
    {
        // Linear scan in table order that compares only column 0, so the first row whose key
        // equals id wins. id must not be null: id.equals is called on it, so a null id throws
        // NullPointerException before any row is checked. Matching is exact and case-sensitive, so
        // "CantReadFile" gives 1509 while "cantreadfile" matches nothing and falls through to -1.
        for (int i=0; i < contents.length; i++)
            if (id.equals(contents[i][0]))
                return ((Long)contents[i][2]).longValue();
        // Reached when no key matches. A caller cannot tell this apart from a key whose row stores
        // -1, such as "NoPlay", because both return -1; either way no help page is available for
        // it.
        return -1;
    }
    
    /**
     * Three-column table of {key, text, help id}. A text containing %s is a template with one
     * placeholder per %s, filled in order: "InvalidParameter" has two and "RuleFileError" has
     * three. Keys starting with "class " have the form Class.toString() produces for the named
     * exception type, so an exception's class can be turned into a lookup key; a few of those rows
     * have empty text. Help ids are not unique: 1502 serves FileNotFound, ImageNotFound,
     * UnknownFile and both FileNotFoundException rows.
     */
    static final Object[][] contents = {
        // LOCALIZE THIS
        //
        // Entries are {key, text, helpId}
        // where helpID == -1 no help page has been written
        //
        {"NoPlay", "Unable to play trace file.", new Long(-1)},
        {"NoOptions", "Unable to change options.", new Long(-1)},
        {"NoAttach", "Unable to attach to process.", new Long(-1)},
        {"NoHelp",
        "The Help Viewer does not appear to be installed.\n\nIn order to use help, you must install the base subset of the Graphical Program Analysis tools (GPABASE200 or higher).",
        new Long(-1)},
        {"AtomInvCommand", "Invalid instrumentation command: %s", new Long(1513)},
        {"CantReadFile", "Cannot read file: %s", new Long(1509)},
        {"CantWriteFile", "Cannot write file: %s", new Long(1526)},
        {"LogIOProblem", "Possible corruption in trace file : %s", new Long(1505)},
        {"FileNotFound", "File not found: %s", new Long(1502)},
        {"ImageNotFound", "Image file not found", new Long(1502)},
        {"InternalError", "Internal Error in function %s: %s.", new Long(-1)},
        {"NeedLog", "Specify a trace file to open.", new Long(1503)},
        {"NeedLogForRule", "At least one of the rules requires a trace file. Specify a trace file to open.", new Long(1503)},
        {"NoProg", "Specify a program to run.", new Long(1504)},
        {"NotNumber", "Not a number: %s", new Long(-1)},
        {"NotInteger", "Not an integer: %s", new Long(-1)},
        {"NYI", "This feature has not been implemented yet: %s", new Long(-1)},
        {"OutOfMemory", "Memory exhausted analyzing program. Historical data has been purged.\n\nThe process has reached its address space or heap limits.  Information about deleted objects, and most of the event history has been purged.  You may continue analysis with no loss of correctness.", new Long(1523)},
        {"OutOfMemory2", "Memory exhausted analyzing program. All possible data has been purged including: Events, CPU Utilization, Lock Order information, Profiles, Thread Snapshots, etc.\n\nThe process has reached its address space or heap limits.  While you may attempt to continue from this error with the reduced data, it is recommended that you press Help for suggested actions.", new Long(1523)},
        {"ProtectedDir", "The directory is protected: %s", new Long(1508)},
        {"ProtectedFile", "The file is protected: %s", new Long(1509)},
        {"ProtectedOrMissingFile", "The file is protected or missing: %s", new Long(1509)},
        {"ReqTemplateParam", "Specify the required parameter: %s", new Long(-1)},
        {"RuleFileError", "There is an error in rule file %s at line %s.%s", new Long(1525)},
        {"InvalidParameter", "Invalid parameter value: %s: %s", new Long(-1)},
        {"UnknownFile", "Unknown file: %s", new Long(1502)},
        {"UnknownProg", "Unknown program file: %s", new Long(1507)},
        {"UnknownWD", "Unknown working directory: %s", new Long(1500)},
        {"UnknownD", "Unknown directory: %s", new Long(161)},
        {"SourceNotFound", "Cannot find source file: %s. Check the source directory list.", new Long(-1)},
		{"SourceUnreadable", "Cannot read from source file: %s", new Long(-1)},
        {"ProcessCommError", "Cannot communicate with process.", new Long(1510)},
        {"BrokenConnection", "The connection to the pthreads process was broken unexpectedly.", new Long(1510)},
        {"InvalidPid", "Invalid process id: %s", new Long(-1)},
        {"OutOfScope", "The requested data is no longer available.", new Long(-1)},
        {"NoFilenamesInStack", "Cannot display source.  Unable to find any filenames in this event's stack.", new Long(1527)},
        {"AddressHasNoSource", "Cannot display source.  The address has no associated source line information.", new Long(149)},
        {"UnfoundFilenameInStack", "Cannot display source.  Unable to find the file %s in this event's stack.", new Long(1528)},
        {"UnableToOpenFilename", "Cannot display source.  Unable to open file %s.", new Long(1529)},
        {"NoSymbols", "No symbol information in file: %s", new Long(1511)},
        {"DebugFailed", "Unable to attach debugger to process.", new Long(1512)},
		{"DebugSetUid", "Debugger image has set-UID protection. Thread-specific commands may not work. See the Help for more details.", new Long(1530)},
        {"CannotRun", "Unable to run program: %s", new Long(-1)},
        {"TimeMapAlert", "There are no timestamps in the specified trace file.\n\nThis indicates that timestamps were not available when the file was generated.  The trace file may still be analyzed, however, all time-based information will be incorrect.", new Long(-1)},
        {"SnapShot", "Attach snapshot complete.", new Long(-1)},
        {"class java.io.FileNotFoundException", "The specified file does not exist or is protected.", new Long(1502)},
        {"class java.io.IOException", "Failure during I/O operation.", new Long(1505)},
        {"class com.dec.vt.lib.FileNotFoundException", "The specified file does not exist.", new Long(1502)},
        {"class com.dec.vt.lib.IOException", "Failure during I/O operation.", new Long(1505)},
        {"class com.dec.vt.lib.SecurityException", "Permission failure when accessing file.", new Long(1509)},
        {"class com.dec.vt.lib.AckFailException", "Unable to acknowledge a synchronization request with the application being debugged.", new Long(-1)},
        {"class com.dec.vt.lib.BadValueException", "An unexpected error occurred internal to Visual Threads.", new Long(1516)},
        {"class com.dec.vt.lib.BrokenConnectException", "Failure trying to communicate with another process.", new Long(1510)},
        {"class com.dec.vt.lib.LogFileException", "The trace file does not represent an entire application run.", new Long(1517)},
        {"class com.dec.vt.lib.NYIException", "", new Long(-1)},
        {"class com.dec.vt.lib.NoPermisssionException", "You do not have permission to access that file.", new Long(1509)},
        {"class com.dec.vt.lib.NoReadException", "Unable to read data collection options from application.", new Long(1518)},
        {"class com.dec.vt.lib.NoSuchObjectException", "The specified object does not exist.", new Long(1519)},
        {"class com.dec.vt.lib.NoSuchPidException", "The specified process id does not exist.", new Long(1520)},
        {"class com.dec.vt.lib.NoSymbolException", "Missing information about symbols.", new Long(1511)},
        {"class com.dec.vt.lib.NoSyncException", "Synchronization is not supported in this context.", new Long(-1)},
        {"class com.dec.vt.lib.NoWriteException", "Unable to change application process data collection options.", new Long(1521)},
        {"class com.dec.vt.lib.OutOfScopeException", "The requested data is no longer available.", new Long(1522)},
        {"class com.dec.vt.lib.VTException", "An unexpected error occurred internal to Visual Threads.", new Long(1516)},
        {"class com.dec.vt.lib.ProcessException", "Failure attempting to run the specified program.", new Long(1515)},
        {"class com.dec.vt.lib.InvalidDataException", "", new Long(-1)},
        {"class com.dec.vt.lib.NotSuppException", "Cannot run statically linked applications.", new Long(1501)},
        {"TakesEffectLater", "This change may not take effect until you run your program again.\n\nIt requires configuration changes that are not possible after the application starts running.", new Long(1524)},
        {"IncompleteFastForward", 
"A previous Fast Forward operation is still incomplete. \nThe application is not generating events for re-synchronization\n with Visual Threads.", new Long(153)},
        {"AppInitializing", 
"Fast forward operations not enabled. \nThe application is probably not yet initialized.", new Long(-1)},
        {"EditorEnvVar",
	    "Environment variable for EDITOR or VT_CLIENT_EDITOR is invalid", new Long(111)},
        {"NoTerminal",
	    "Unable to start editor in terminal window. Check the value of VT_TERMINAL.",
                                  new Long(112)},
        {"CannotStartEditor",
	    "Error trying to start the requested editor using this command: %s",
                                  new Long(148)},
        {"CannotSetSource",
	    "Error trying to update the list of source directories",
                                  new Long(-1)},
        {"NoHelpVMS",
        "The Help Viewer does not appear to be installed.\n\nIn order to use help, you must install either Visual Threads or DEC AXPVMS HYPERHELP and define HHHOME to point to the rooted directory that contains [BIN]hyperhelp.exe.",
        new Long(-1)},
        {"PageNotData",
"The page at address 0x%s cannot be displayed, it is not in a known data area of the program.",
        new Long(186)},
        {"NoObjectAccessProfiles",
"Profiles are not available for individual objects. \nSelect a page for RAD access profiles.",
        new Long(187)},
	{"ErrFastForward",
	    "Unable to initiate a Fast Forward operation. \nThe application may not be running.",
                                  new Long(-1)},
	{"ErrRestartFF",
	    "Unable to restart analysis after a Fast Forward operation. \nThe application may have completed.",
                                  new Long(-1)}
    };



  
}
