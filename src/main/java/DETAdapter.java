import cockpit.Client;
import cockpit.ClientListener;
import cockpit.EasyClientAdapter;
import cockpit.accounts.Profile;
import cockpit.accounts.ProfileTable;

import com.dec.vt.lib.RemoteExec;
import com.dec.vt.lib.RemoteExecListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Connection to the Enterprise Toolkit (DET)
 */
public class DETAdapter {
	/**
	 * Created eagerly at class load; every caller shares this one instance.
	 */
	private static DETAdapter instance = new DETAdapter();
	public static DETAdapter getInstance() {
		return instance;
	}


	// DETMODE constants:  DETAdapter is in this mode when attached to the DET adapter
	public static final Object DETMODE_ATTACHED = new String("DET Attached");
	public static final Object DETMODE_UNATTACHED = new String("DET Unattached");
	private Object m_detMode = DETMODE_UNATTACHED;

	private Client m_client;

	// adapter socket number
	private int m_DETSocketNum;
	private EasyClientAdapter m_clientAdapter;
	private ProfileTable m_profileTable;

	private volatile boolean m_vtServerExited = false;
	private boolean m_stoppedByDET = false;
	
	private String m_workingDir;
	private String m_executable;
	private String m_arguments;
	private String m_projectName;
	
	private String[] m_useDirList;
	private String m_remoteHost, m_remoteUser, m_remotePassword;

	private String m_defaultTraceFile;

	/**
	 * create listener, client adapter, and client connection
	 * and initialize the DET default values
	 * @throws IOException 
	 * @throws UnknownHostException 
	 */
	public void createToolkitObjects(String localHost, int localPort) throws UnknownHostException, IOException {
		try {
			InetAddress host = InetAddress.getByName(localHost);
			m_clientAdapter = new EasyClientAdapter(new VTClientListener());
			// The adapter and client refer to each other, so the sender is set after the client
			// exists.
			m_client = new Client(host, localPort, m_clientAdapter , false);
			m_clientAdapter.setSender(m_client);
			m_client.sendStartSession(512);
			// for more info on the profile table - cockpit/accounts/ProfileTable etc...
			m_profileTable = ProfileTable.getProfileTable();
		} catch (Exception e) {
			// A failure here is only reported; initDETDefaults still runs and may fail again on
			// null adapter or table.
			Util.showInternalError("Enterprise Toolkit Communication",
						new String[] { "error obtaining Enterprise Toolkit Project Settings" }, e);
		}
		initDETDefaults();
	}
	
	public void closeToolkit() {
		try {
			// Throws NullPointerException if createToolkitObjects never set up the client.
			m_client.sendEndSession();
			m_clientAdapter.cleanup();
		} catch (IOException e) {
			// ignored
		}
	}
	
	/*
	 * ClientAdapter member accessors
	 */
	public String getExecutable() {
		return m_executable;
	}
	public String getArgs() {
		return m_arguments;
	}
	public String getWorkingDir() {
		return m_workingDir;
	}
	
	public String getRemoteHost() {
		return m_remoteHost;
	}
	
	public String getRemoteUser() {
		return m_remoteUser;
	}
	
	public String getRemotePassword() {
		return m_remotePassword;
	}
	
	public String[] getUseList() {
		return m_useDirList;
	}
	
	private void initDETDefaults() {
		try {
			// Working directory order: remote working directory, then server root, then "/".
			m_workingDir = m_clientAdapter.getRemoteWorkingDirectory();
			if (m_workingDir == null) {
				// fall back to the server root path
				m_workingDir = m_clientAdapter.getServerRootPath();
			}
			if (m_workingDir == null) {
				// make it / and hope for the best
				m_workingDir = "/";
			}
			// A trailing slash is needed so a relative executable can be appended below.
			if (!m_workingDir.endsWith("/")) {
				m_workingDir = new StringBuffer(m_workingDir).append("/").toString();
			}
			m_arguments = m_clientAdapter.getProgramArguments();
			if (m_arguments == null) {
				// set to ""(empty string), prevent null problems
				m_arguments = "";
			}
			m_executable = m_clientAdapter.getRemoteTargetExecutable();
			if (m_executable == null) {
				// set to ""(empty string), prevent null problems
				m_executable = "";
			}
			m_useDirList = m_clientAdapter.getUseDirectoryList();
			
			String accountAlias = m_clientAdapter.getAccountAlias();
			// With no profile for the alias, host, user and password stay null.
			Profile profile = m_profileTable.getProfile(accountAlias);
			if (profile != null) {
				m_remoteHost = profile.hostname;
				m_remoteUser = profile.username;
				// When the profile prompts for a password, it is taken from the adapter instead of
				// the profile.
				if (profile.password_prompt) {
					m_remotePassword = m_clientAdapter.getAccountPassword();
				} else {
					m_remotePassword = profile.password;
				}
			}
			
			m_clientAdapter.getDesktopRootPath();
			m_projectName = m_clientAdapter.getProjectName();
			
			// A relative executable is joined to the working directory; for example "bin/app" in
			// "/home/x/" becomes "/home/x/bin/app".
			if (m_executable.length() > 0 && 
					!m_executable.startsWith("/")) {
				// create absolute name
				m_executable = new StringBuffer(m_workingDir)
						.append(m_executable).toString();
			}
			
			if (m_executable.length() > 0 ) {
				// For example "/home/x/app" gives "/home/x/app.trc".
				m_defaultTraceFile = new StringBuffer(m_executable).append(".trc").toString();
			}
			// Attached mode is set only if every step above finished without an exception.
			m_detMode = DETMODE_ATTACHED;
		} catch (Exception e) {
			Util.showInternalError("Enterprise Toolkit Communication",
					new String[] { "error communicating with Enterprise Toolkit" }, e);
		}
	}

	public void displayHelp(String helpFileName)
			throws IOException {
		m_client.sendDisplayHelpTopic(helpFileName);
	}

	public void displaySource(String source, int line_number)
	   throws IOException {
		m_client.sendDisplaySrc(source, 0, line_number, 1);
	}

	// forward issued command from composite to private client adapter
	public static final int SERVER_COMMAND_ID = 1;

	public boolean vtServerExited() {
		return m_vtServerExited;
	}
	
	public boolean getStoppedByDET() {
		return m_stoppedByDET;
	}
	
	public Object getDETMode () {
		return m_detMode;
	}

	/**
	 * notified when a remote command completes or produces output
	 */
	private RemoteExecListener m_remoteExecListener;
	/**
	 * Runs commands on the server through the toolkit connection
	 */
	private RemoteExec m_remoteLauncher = new RemoteExec() {
		// Keeps only the last send failure; a later successful send does not clear it.
		Exception m_remoteException;

		public void Execute(String cmdline) throws IOException {
			try {
				m_client.sendIssueServerCmd(
						SERVER_COMMAND_ID, cmdline);
			} catch (IOException ioe) {
				m_remoteException = ioe;
				throw ioe;
			} finally {
				// rexecCompleted fires when the send ends, pass or fail, not when the server
				// command ends; commandCompleted comes later through receiveServerCmdDone.
				if (m_remoteExecListener != null)
					m_remoteExecListener.rexecCompleted();
			}
		}

		public void setRemoteExecListener(RemoteExecListener listener) {
			m_remoteExecListener = listener;
		}

		public Exception getException() {
			return m_remoteException;
		}

	};
	/**
	 * @see com.dec.vt.lib.RemoteExec
	 */
	public RemoteExec getRemoteExec() {
		return m_remoteLauncher;
	}
	
	/*
	 * Inner Class:  VT Client Adapter Listener implementation 
	 * its methods will be invoked by ClientAdapter
	 */
	class VTClientListener implements ClientListener {
		/**
		 * @see cockpit.ClientListener#receiveServerCmdDone(int)
		 */
		public void receiveServerCmdDone(int reference) {
			// Only replies tagged with SERVER_COMMAND_ID belong to the remote launcher; others are
			// ignored.
			if (reference != SERVER_COMMAND_ID)
				return;
			m_vtServerExited = true;
			if (m_remoteExecListener != null)
				m_remoteExecListener.commandCompleted();
		}
		
		/**
		 * @see cockpit.ClientListener#receiveServerCmdOutputMsg(int, java.lang.String)
		 */
		public void receiveServerCmdOutputMsg(int reference, String msg) {
			if (reference != SERVER_COMMAND_ID)
				return;
			if (m_remoteExecListener != null)
				m_remoteExecListener.processOutputLine(msg);
		}
		
		public void receiveSyncFilesAck(int i, int j) {
		}
		
		public void receiveFileInProjAck(int i, int j) {
		}
		
		public void receiveGetPropAck(int i, int j, String[] as) {
		}
		
		/**
		 * @see cockpit.ClientListener#receiveStop()
		 */
		public void receiveStop() {
			// Set before the exit action so code running during exit can tell the toolkit asked
			// for the stop.
			m_stoppedByDET = true;
			// Exit terminates a running program, which ProgramModel allows only on the AWT thread.
			java.awt.EventQueue.invokeLater(new Runnable() {
				public void run() {
					ControlPanel.getInstance().miExit_Action(null);
				}
			});
		}

		/**
		 * @see cockpit.ClientListener#receiveUnknownMessage(int, byte[])
		 */
		public void receiveUnknownMessage(int i, byte[] abyte0) {
		}
		
		/**
		 * @see cockpit.ClientListener#exceptionOccurred(java.lang.Exception, java.lang.String)
		 */
		public void exceptionOccurred(Exception e, String s) {
			Util.showInternalError( "Enterprise Toolkit Communication", 
					new String[] { "Received Exception from Enterprise Toolkit" }, e);
		}
	}
}
