/*
 * Works out the program's version string once and caches it, and reports whether the host
 * operating system is VMS. getVersion uses the VERSION system property first, then the ".version"
 * resource on the system class path, then a fixed fallback text.
 */
import java.io.IOException;
import java.io.InputStream;

public class BasicUtils {
    static private String m_version = null;

    static public synchronized String getVersion()
    {
	if (m_version == null)
	{
	    String strVersion = System.getProperty("VERSION");
	    if (strVersion == null)
	    {
		strVersion = "Version Unavailable";
		try {
		    InputStream   in; 
		    in = ClassLoader.getSystemResourceAsStream(".version");
		    if (in != null)
		    {
			StringBuffer buf = new StringBuffer(); 
			int x;
			
			// Line breaks are dropped wherever they occur, so a resource spread over several lines
			// is joined into one line.
			while ((x = in.read()) != -1)
			{
			    if (((char)x) != '\n' && ((char)x) != '\r')
				buf.append((char)x);
			}
			in.close();
			strVersion = buf.toString();
		    }
		} catch (IOException e) {
		    InternalErrorDialog dlg = new InternalErrorDialog();
		    // EXIT means the user chose to quit
		    if (dlg.displayError(e) == InternalErrorDialog.EXIT)
		    {
			System.exit(1); 
		    }
		}
	    }
	    m_version = strVersion;
	}
	return m_version;
    }

    static public boolean isVMS()
    {
	String osName = System.getProperty("os.name");
	if (osName.indexOf("VMS") == -1 &&
	    osName.indexOf("vms") == -1)
	{
	    return false; 
	}
	return true;
    }
}
