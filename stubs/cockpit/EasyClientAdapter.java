/*
 * Stand-in for the Enterprise Toolkit client library (cockpit): an adapter that keeps the
 * project settings the desktop sends after the session starts and passes the other messages to a
 * ClientListener. Written from the program's callers.
 *
 * Messages from the desktop: PROP name value (a project setting), READY (all settings sent),
 * OUT ref line and DONE ref (a server command's output and end), STOP.
 */
package cockpit;

import java.util.Properties;

public class EasyClientAdapter extends ClientAdapter {
	private ClientListener m_listener;
	private Properties m_settings = new Properties();
	private boolean m_ready;
	private boolean m_closed;

	public EasyClientAdapter(ClientListener listener) {
		m_listener = listener;
	}

	protected void receive(String[] m) {
		String type = m[0];
		if (type.equals("PROP") && m.length == 3) {
			synchronized (this) {
				m_settings.setProperty(m[1], m[2]);
			}
		} else if (type.equals("READY")) {
			synchronized (this) {
				m_ready = true;
				notifyAll();
			}
		} else if (type.equals("OUT") && m.length == 3) {
			m_listener.receiveServerCmdOutputMsg(Integer.parseInt(m[1]), m[2]);
		} else if (type.equals("DONE") && m.length == 2) {
			m_listener.receiveServerCmdDone(Integer.parseInt(m[1]));
		} else if (type.equals("STOP")) {
			m_listener.receiveStop();
		} else {
			m_listener.receiveUnknownMessage(-1, type.getBytes());
		}
	}

	protected void failed(Exception e) {
		m_listener.exceptionOccurred(e, "connection lost");
	}

	protected synchronized void closed() {
		m_closed = true;
		notifyAll();
	}

	/*
	 * The settings arrive after the session starts; a getter waits for them.
	 */
	private synchronized String get(String name) {
		long end = System.currentTimeMillis() + 10000;
		// a client that never connected sends nothing: no need to wait
		while (m_client != null && !m_ready && !m_closed && System.currentTimeMillis() < end) {
			try {
				wait(end - System.currentTimeMillis());
			} catch (InterruptedException e) {
				break;
			}
		}
		return m_settings.getProperty(name);
	}

	public String getRemoteWorkingDirectory() {
		return get("workingDirectory");
	}

	public String getServerRootPath() {
		return get("serverRoot");
	}

	public String getProgramArguments() {
		return get("arguments");
	}

	public String getRemoteTargetExecutable() {
		return get("executable");
	}

	public String[] getUseDirectoryList() {
		String list = get("useDirectories");
		return (list == null || list.length() == 0) ? new String[0] : list.split(":");
	}

	public String getAccountAlias() {
		return get("account");
	}

	public String getAccountPassword() {
		return get("password");
	}

	public String getDesktopRootPath() {
		return get("desktopRoot");
	}

	public String getProjectName() {
		return get("project");
	}
}
