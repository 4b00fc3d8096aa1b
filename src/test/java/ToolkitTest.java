/*
 * Checks that VT started with "-det HOST PORT" attaches to a DETDesktop process running in a child
 * JVM, takes the executable, arguments and source directory from that process's project file,
 * sends help and run requests to it, and exits when it sends stop. startDesktop writes the project
 * file, starts the child and collects every line it prints into m_received, and waitForMessage
 * polls that list. The test then waits for each expected message in order, and a temporary
 * security manager turns the program's exit into a recorded event.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Permission;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * "VT -det HOST PORT" with the Enterprise Toolkit desktop stand-in listening on a loopback port:
 * the project's settings, help requests, the toolkit's Stop and the end of the session.
 */
public class ToolkitTest {
	/**
	 * Filled by the reader thread and read by the test thread; Vector's synchronized methods let
	 * both use it without further locking.
	 */
	private final Vector<String> m_received = new Vector<String>();

	private Process startDesktop() throws Exception {
		File project = File.createTempFile("project", ".properties");
		FileWriter w = new FileWriter(project);
		w.write("executable=stubs/phil\narguments=2\nworkingDirectory=" + new File("").getAbsolutePath()
			+ "\nuseDirectories=" + new File("src/test/resources").getAbsolutePath() + "\nproject=philosophers\n");
		w.close();
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"DETDesktop", "0", project.getPath());
		pb.redirectErrorStream(true);
		final Process desktop = pb.start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(desktop.getInputStream()));
		// This first line is read before the reader thread starts, so it is always element 0; the
		// test takes the port from it.
		m_received.add(out.readLine());
		Thread reader = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null)
						m_received.add(line);
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread blocked in readLine cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		return desktop;
	}

	private void waitForMessage(final String line) throws Exception {
		VTFixture.waitFor(line, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return m_received.contains(line);
			}
		});
	}

	@Test
	public void toolkitSessionFromStartToStop() throws Exception {
		Process desktop = startDesktop();
		try {
			// For example, "listening on 40123" gives the port "40123".
			String port = m_received.get(0).substring("listening on ".length());
			new File(System.getProperty("user.home")).mkdirs();
			System.setProperty("java.io.tmpdir", java.nio.file.Files.createTempDirectory("vtdet").toString());
			VT.main(new String[] { "-det", "127.0.0.1", port });
			waitForMessage("received: START\t512");

			DETAdapter det = DETAdapter.getInstance();
			assertSame(DETAdapter.DETMODE_ATTACHED, det.getDETMode());
			assertEquals(new File("stubs/phil").getAbsolutePath(), det.getExecutable());
			assertEquals("2", det.getArgs());
			assertEquals(new File("src/test/resources").getAbsolutePath(), SourceDirList.getInstance().getDirList().nextElement());

			ControlPanel.getInstance().miGlossary_Action(null);
			waitForMessage("received: HELP\t24");

			// Run: the program starts through the toolkit's server command
			final ControlPanel cp = ControlPanel.getInstance();
			RunProgramTest.instrument(det.getExecutable());
			VTFixture.onAWT(new Runnable() {
				public void run() {
					// The handler runs on the AWT thread, as it would for a real click.
					cp.playButton_actionPerformed(null);
				}
			});
			VTFixture.waitFor("the end of the run", 30000, new Callable<Boolean>() {
				public Boolean call() {
					return cp.getAppState() == ControlPanel.STATE_EOF;
				}
			});
			String command = null;
			// Keeps the last CMD line with sequence 1, and shows it in the failure message if it
			// does not end with the quoted executable and argument.
			for (int i = 0; i < m_received.size(); i++)
				if (m_received.get(i).startsWith("received: CMD\t1\t"))
					command = m_received.get(i);
			assertTrue(command, command.endsWith(" '" + det.getExecutable() + "' '2'"));

			final boolean[] exited = new boolean[1];
			// Allows everything except exit: System.exit records the call and throws instead, so
			// the test JVM keeps running after the program ends.
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission p) {
				}

				public void checkPermission(Permission p, Object context) {
				}

				public void checkExit(int status) {
					exited[0] = true;
					throw new SecurityException("exit " + status);
				}
			});
			try {
				OutputStream in = desktop.getOutputStream();
				// Writing "stop" to the child's input makes it send the toolkit's Stop.
				in.write("stop\n".getBytes());
				in.flush();
				waitForMessage("received: END");
				VTFixture.waitFor("exit", 10000, new Callable<Boolean>() {
					public Boolean call() {
						return exited[0];
					}
				});
			} finally {
				// Removes the security manager even when a wait times out, so later code can exit.
				System.setSecurityManager(null);
			}
			assertTrue(det.getStoppedByDET());
		} finally {
			// Kills the child JVM even when an assertion fails.
			desktop.destroy();
		}
	}
}
