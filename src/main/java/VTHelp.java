import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Front end of the online help. display(topicId) shows a help topic (VTHelpDefs; 0 = contents)
 * in the help viewer, an external program started as "helpviewer <topic id>". One viewer runs at
 * a time: a new topic replaces the viewer that shows the old one. The viewer is looked up as
 * stubs/helpviewer beside the program's jar or classes directory (or one of their parents), then
 * in the working directory. When it cannot be started, or it fails at once, the user gets the
 * "NoHelp" message. Inside the Enterprise Toolkit the toolkit shows the help instead.
 */
public class VTHelp implements VTHelpDefs {
	private static VTHelp m_instance;
	/**
	 * A relative path, joined to each directory that is searched.
	 */
	private static final String VIEWER = "stubs" + File.separator + "helpviewer";
	/** A viewer that ends with an error within this time did not start properly. */
	private static final long STARTUP_MILLIS = 10000L;

	private Process m_viewer;

	private VTHelp() {
	}

	public static synchronized VTHelp getInstance() {
		if (m_instance == null)
			m_instance = new VTHelp();
		return m_instance;
	}

	/** Shows help topic topicId. Negative ids (HELP_INVALID, HELP_NOHELP) show nothing. */
	public void display(long topicId) {
		if (topicId < 0) {
			Debug.out.println("VTHelp: no help for topic " + topicId);
			return;
		}
		Debug.out.println("VTHelp: display topic " + topicId);
		// Inside the toolkit no local viewer is started; a failed request gives the NoHelp
		// message.
		if (DETAdapter.getInstance().getDETMode() == DETAdapter.DETMODE_ATTACHED) {
			try {
				DETAdapter.getInstance().displayHelp(Long.toString(topicId));
			} catch (IOException e) {
				Debug.out.println("VTHelp: toolkit help failed: " + e);
				reportNoHelp();
			}
			return;
		}
		File viewer = findViewer();
		if (viewer == null) {
			Debug.out.println("VTHelp: " + VIEWER + " not found");
			reportNoHelp();
			return;
		}
		startViewer(viewer, topicId);
	}

	/** Closes the help viewer (on exit). */
	public synchronized void shutDown() {
		if (m_viewer != null) {
			m_viewer.destroy();
			m_viewer = null;
		}
	}

	private void startViewer(File viewer, long topicId) {
		String[] command;
		// A viewer file without execute permission is run through /bin/sh.
		if (viewer.canExecute())
			command = new String[] { viewer.getPath(), Long.toString(topicId) };
		else
			command = new String[] { "/bin/sh", viewer.getPath(), Long.toString(topicId) };
		final Process process;
		// Stopping the old viewer and starting the new one under the lock keeps m_viewer the
		// newest viewer and never leaves two running.
		synchronized (this) {
			if (m_viewer != null) {
				m_viewer.destroy();
				m_viewer = null;
			}
			try {
				ProcessBuilder pb = new ProcessBuilder(command);
				// The error output is merged so the single reader drains both streams; an
				// undrained pipe can make the viewer block.
				pb.redirectErrorStream(true);
				process = pb.start();
			} catch (IOException e) {
				Debug.out.println("VTHelp: cannot start " + viewer + ": " + e);
				reportNoHelp();
				return;
			}
			m_viewer = process;
		}
		final long started = System.currentTimeMillis();
		// The watcher copies the viewer's output to the trace and reports a viewer that fails
		// right away (no display, broken installation).
		Thread watcher = new Thread("VT Help Viewer") {
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = out.readLine()) != null)
						Debug.out.println("helpviewer: " + line);
					int status = process.waitFor();
					boolean replaced;
					synchronized (VTHelp.this) {
						// A replaced viewer was destroyed on purpose and may end with a non-zero
						// status; it must not report NoHelp or clear the newer viewer.
						replaced = (m_viewer != process);
						if (!replaced)
							m_viewer = null;
					}
					// Only a failure within STARTUP_MILLIS of the start is reported; a later
					// non-zero exit is ignored.
					if (status != 0 && !replaced
						&& System.currentTimeMillis() - started < STARTUP_MILLIS) {
						Debug.out.println("VTHelp: viewer failed with status " + status);
						reportNoHelp();
					}
				} catch (IOException e) {
					Debug.out.println("VTHelp: " + e);
				} catch (InterruptedException e) {
				}
			}
		};
		// A daemon thread, so a running viewer does not keep the program from exiting.
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Shows the "NoHelp" message on the AWT thread. */
	private void reportNoHelp() {
		final String key = BasicUtils.isVMS() ? "NoHelpVMS" : "NoHelp";
		Runnable report = new Runnable() {
			public void run() {
				MessageHandler.getInstance().handleMessage(ControlPanel.getInstance(), new Message(1, key));
			}
		};
		// The watcher thread calls this too, so the message is passed to the AWT thread.
		if (EventQueue.isDispatchThread())
			report.run();
		else
			EventQueue.invokeLater(report);
	}

	/**
	 * stubs/helpviewer in the directory of the program's jar or classes, or in up to three of
	 * its parents (target/classes lies two below the project), else in the working directory.
	 */
	static File findViewer() {
		try {
			URL location = VTHelp.class.getProtectionDomain().getCodeSource().getLocation();
			File dir = new File(location.toURI());
			// A jar is replaced by its directory; a classes directory is searched as it is.
			if (dir.isFile())
				dir = dir.getParentFile();
			// Four directories in all, for example target/classes, target and the project
			// directory.
			for (int i = 0; i < 4 && dir != null; i++) {
				File candidate = new File(dir, VIEWER);
				if (candidate.isFile())
					return candidate;
				dir = dir.getParentFile();
			}
		} catch (Exception e) {
			// no code source (unusual class loader): try the working directory
			Debug.out.println("VTHelp: no code source: " + e);
		}
		File candidate = new File(System.getProperty("user.dir"), VIEWER);
		if (candidate.isFile())
			return candidate;
		return null;
	}
}
