import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;

import java.awt.Frame;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Singleton holding the ordered source directory list used to resolve file names.
 */
public class SourceDirList
{ 
	static public SourceDirList getInstance() {return m_instance;}

	/**
	 * Created eagerly when the class loads, so ProgramModel, GlobalState and DETAdapter must be
	 * ready by then.
	 */
	private static SourceDirList m_instance = new SourceDirList();
	private SourceDirGUI m_sourceDirGUI = null;

    private SourceDirList()
	{
		m_dirVector = new Vector();
		m_eventDB = ProgramModel.getInstance().getEventDB();
		m_globalState = GlobalState.getInstance();
		m_DETAdapter = DETAdapter.getInstance();

		// When attached, the list comes from the DET use list instead of saved properties.
		if( m_DETAdapter.getDETMode() == DETAdapter.DETMODE_ATTACHED ) {
			readDETSourceList();
		}
		else {
			readProperties();
		}
    }

	public void clear()
	{
		m_dirVector.removeAllElements();
	}

	public void addDirectory( String dir )
	{
		m_dirVector.addElement( dir );
	}

	public Enumeration getDirList()
	{
		return m_dirVector.elements();
	}


	/**
	 * Sends the directories to the event DB, followed by the invocation directory (when the
	 * starting program file contains "]") and the working directory last. Nothing is sent when the
	 * list is empty. Example: 3 directories plus a "]" in the file name gives total 5.
	 */
	public void sendList()
	{
		if( m_dirVector.size() > 0 ) {
			int total = m_dirVector.size() + 1;
			String progfile = ProgramModel.getInstance().getStartingProgramFile();
			int one_before_fbracket = progfile.lastIndexOf( "]" );

			// If there was an invocation directory, there is an extra slot in the Dlist
			if( one_before_fbracket != -1 ) total++;

			String[] Dlist = new String[total];
			int pos = 0;

			// Fill from existing directories
			Enumeration dlist = getDirList();
			while( dlist.hasMoreElements() ) {
				Dlist[pos] = (String)dlist.nextElement();
				Debug.out.println( "Dlist value is: " + Dlist[pos] );
				pos++;
			}

			// Add "starting program invocation directory"
			if( one_before_fbracket != -1 ) {
				// Keeps the text up to and including the last "]".
				Dlist[pos] = progfile.substring( 0, one_before_fbracket + 1 );
				Debug.out.println( "Adding invocation directory to Dlist: " + Dlist[pos] );
				pos++;
			}

			// Add "current working directory"
			Dlist[pos] = m_eventDB.getWorkingDirectory();
			Debug.out.println( "Adding current working dir to Dlist: " + Dlist[pos] );

			Debug.out.println( "Total number in Dlist is: " + total );

			try {
				Debug.out.println( "Sending dlist to eventDB.SetSource" );
				m_eventDB.SetSource( Dlist );
			}
			catch ( BadValueException bad ) {
				MessageHandler.getInstance().handleMessage( ControlPanel.getInstance(), 
					new Message(0, "CannotSetSource"), bad );
			}
		}
	}


	/**
	 * Text after the last separator, or the whole path when there is none.
	 */
	private String getBaseName( String path )
	{
		int lastSep = path.lastIndexOf( VTUnixDirectoryDialog.FILESEP );
		if( lastSep == -1 ) {
			return path;
		}
		return path.substring( lastSep + 1 );
	}

	/**
	 * Text before the last separator, or "" when there is none, which makeFileString treats as the
	 * working directory.
	 */
	private String getDirName( String path )
	{
		int lastSep = path.lastIndexOf( VTUnixDirectoryDialog.FILESEP );
		if( lastSep == -1 ) {
			return "";
		}
		return path.substring( 0, lastSep );
	}

	/**
	 * A filename starting with the separator is returned as is; otherwise it is joined to dir, or
	 * to the working directory when dir is null or empty, then normalized.
	 */
	private String makeFileString( String dir, String filename )
	{
		if( filename.indexOf( VTUnixDirectoryDialog.FILESEP ) == 0 ) {
			// fully qualified
			return filename;
		}

		if( dir == null || dir.equals("") ) {
			dir = m_eventDB.getWorkingDirectory(); // use cwd for relative paths
		}

		String val = VTUnixDirectoryDialog.normalizeDirectory( dir + VTUnixDirectoryDialog.FILESEP + filename );
		Debug.out.println( "Checking for: " + val );

		return val;
	}


	/**
	 * Resolves a file name to an existing path, or null. If the base name contains "~alt~", a
	 * second pass tries the name with everything from the last "~alt~" cut off. Each pass tries,
	 * in order: the path as given, the source directories, the starting program's directory, the
	 * current program's directory, then the working directory. Where the path is relative, each
	 * place is tried with the full relative path and then with just the base name. The first match
	 * wins, so the order sets priority.
	 */
	String canon( String path )
	{
		// first see if this directory has an Alt parameter in the filename
		Object altFiles[] = null;
		Object basicFiles[] = null;

		int altPos = (getBaseName(path)).lastIndexOf("~alt~");
		if( altPos != -1 ) {
			altFiles = new Object[2];
			basicFiles = new Object[2];
		}
		else {
			altFiles = new Object[1];
			basicFiles = new Object[1];
		}

		altFiles[0] = new String(path);
		basicFiles[0] = getBaseName(path);
		Debug.out.println( "Searching for file=" + path + " Simple name=" + (String)basicFiles[0] );

		if( altPos != -1 ) {
			basicFiles[1] = ((String)basicFiles[0]).substring( 0, altPos );
			altFiles[1] = path.substring( 0, path.lastIndexOf("~alt~") );
		}

		for( int i = 0; i < basicFiles.length; i++ ) {
			// First, see if fully qualified filename exists?
			if( Util.fileExists(m_eventDB, (String)altFiles[i] )) {
				return (String)altFiles[i];
			}

			// Now check to see if filename exists in some sourcedir
			if( ((String)altFiles[i]).indexOf(VTUnixDirectoryDialog.FILESEP) != 0 ) {
				// but only if not fully qualified path
				Enumeration dlist = m_dirVector.elements();
				String trying;
				while( dlist.hasMoreElements() ) {
					if( Util.fileExists(m_eventDB, 
						(trying=makeFileString((String)dlist.nextElement(), 
						(String)altFiles[i] ))) ) 
					{
						return trying;
					}
				}
			}

			// now try for just base name - using source directories
			Enumeration dlist = m_dirVector.elements();
			while( dlist.hasMoreElements() ) {
				String trying;
				if( Util.fileExists(m_eventDB, 
					(trying=makeFileString((String)dlist.nextElement(), 
					(String)basicFiles[i] ))) ) 
				{
					return trying;
				}
			}

			// Now try directory where starting program was found
			String partname = ProgramModel.getInstance().getStartingProgramFile();

			// try using the file name as relative path
			if( ((String)altFiles[i]).indexOf(VTUnixDirectoryDialog.FILESEP) != 0 ) {
				// but only if not fully qualified path
				String fullpath = makeFileString( getDirName(partname), (String)altFiles[i] );
				if( Util.fileExists(m_eventDB, fullpath )) {
					return fullpath;
				}
			}

			// just use the base name instead
			String fullpath = makeFileString( getDirName(partname), (String)basicFiles[i] );
			if( Util.fileExists(m_eventDB, fullpath )) {
				return fullpath;
			}


			// Now try for directory which has the last program chain called from a []command.
			// Specifically, need the Most recent one.
			partname = ProgramModel.getInstance().getProgramFile();

			// try using the file name as relative path
			if( ((String)altFiles[i]).indexOf(VTUnixDirectoryDialog.FILESEP) != 0 ) {
				// but only if not fully qualified path
				partname = ProgramModel.getInstance().getProgramFile();
				fullpath = makeFileString( getDirName(partname), (String)altFiles[i] );
				if( Util.fileExists(m_eventDB, fullpath )) {
					return fullpath;
				}
			}

			// just use the base name instead
			fullpath = makeFileString( getDirName(partname), (String)basicFiles[i] );
			if( Util.fileExists(m_eventDB, fullpath )) {
				return fullpath;
			}


			// Now check the working directory if specified. Specifically, use the
			// current working directory.
			if( ((String)altFiles[i]).indexOf(VTUnixDirectoryDialog.FILESEP) != 0 ) {
				fullpath = makeFileString( m_eventDB.getWorkingDirectory(), 
					(String)altFiles[i] );
				if( Util.fileExists(m_eventDB, fullpath )) {
					return fullpath;
				}
			}


			// just use base file name
			fullpath = makeFileString( m_eventDB.getWorkingDirectory(), 
				(String)basicFiles[i] );
			if( Util.fileExists(m_eventDB, fullpath )) {
				return fullpath;
			}

		}

		return null;
	}


	void showDialog( Frame parent )
	{
		if( m_sourceDirGUI == null ) {
			m_sourceDirGUI = new SourceDirGUI( this, parent, true );
		}
		FrameView.autoPosition( m_sourceDirGUI );
		m_sourceDirGUI.setVisible(true);
	}

	private void readDETSourceList()
	{
		String dlist[] = m_DETAdapter.getUseList();
		// Sizes the vector to the use list before filling it by index.
		m_dirVector.setSize( dlist.length );

		for( int i = 0; i < dlist.length; i++ ) {
			m_dirVector.setElementAt( dlist[i], i );
		}
	}

	private void readProperties()
	{
		// A negative count is treated as no directories.
		int numdirs = m_globalState.getint(SOURCEDIRCOUNT);
		if( numdirs < 0 ) {
			numdirs = 0;
		}
		m_dirVector.setSize( numdirs );
		String val;

		for( int i = 0; i < numdirs; i++ ) {
			val = m_globalState.getString( SOURCEDIR + i );
			m_dirVector.setElementAt( val, i );
		}
	}

	/**
	 * Saves the count and one indexed key per directory, then removes keys past the new count left
	 * from a longer earlier list. Example: old count 5, new 3 removes keys 3 and 4.
	 */
	public void writeProperties()
	{
		int oldvalue = 0;
		oldvalue = m_globalState.getint( SOURCEDIRCOUNT );

		m_globalState.set(SOURCEDIRCOUNT, m_dirVector.size());
		String val;
		int i, runs = m_dirVector.size();

		for( i = 0; i < runs; i++ ) {
			val = (String) m_dirVector.elementAt(i);
			m_globalState.set( SOURCEDIR + i, val );
		}
		for( i = runs; i < oldvalue; i++ ) {
			m_globalState.remove( SOURCEDIR + i );
		}
	}

	private GlobalState m_globalState;
	private DETAdapter	m_DETAdapter;
	private Vector m_dirVector;
	private EventDB m_eventDB;

	private static final String	SOURCEDIR = "SourceDirectory_";
	private static final String	SOURCEDIRCOUNT = "SourceDirectoryCount";
}
