/*
 * Checks that File > Exit after a first start ends with status 0 without waiting for an answer and
 * writes the session's settings. Before starting, user.home is pointed at an "exit" subdirectory
 * and any old .vtini there is deleted. A SecurityManager whose checkExit throws ExitCalled turns
 * the exit into an exception, which the background thread stores for the assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.Properties;

import org.junit.Test;

/**
 * File > Exit on a first start: it quits without asking when nothing runs and writes ~/.vtini.
 * System.exit is turned into an exception by a SecurityManager, so this class needs a JVM of its
 * own.
 */
public class ExitTest {
	/**
	 * Thrown in place of ending the JVM; m_status keeps the code given to System.exit.
	 */
	static class ExitCalled extends SecurityException {
		final int m_status;

		ExitCalled(int status) {
			m_status = status;
		}
	}

	@Test
	public void exitQuitsWithoutAskingAndSavesSettings() throws Exception {
		File home = new File(System.getProperty("user.home"), "exit");
		File ini = new File(home, ".vtini");
		ini.delete();
		System.setProperty("user.home", home.getPath());
		System.setProperty("VERSION", "exit-test-1");
		// Started only after both properties are set, because the saved Version must be
		// exit-test-1.
		final ControlPanel cp = VTFixture.start();

		// a choice made in this session
		VTFixture.inBackground(new Runnable() {
			public void run() {
				cp.miOptions_Action(null);
			}
		});
		final OptionsDialog d = VTFixture.waitForWindow(OptionsDialog.class, 5000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				d.onceCheckbox.setState(true);
				d.OKButton_Action(null);
			}
		});
		// OK in Options must not write the file yet.
		assertFalse(ini.exists());

		// A one-slot array, because the anonymous Runnable cannot assign a local variable.
		final Throwable[] thrown = new Throwable[1];
		Thread exit;
		// Both checkPermission overloads are empty, so every other permission is granted.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkPermission(Permission p, Object context) {
			}

			public void checkExit(int status) {
				throw new ExitCalled(status);
			}
		});
		try {
			exit = VTFixture.inBackground(new Runnable() {
				public void run() {
					try {
						cp.miExit_Action(null);
					} catch (Throwable e) {
						thrown[0] = e;
					}
				}
			});
			exit.join(20000);
		} finally {
			// Removed in finally, so the rest of this JVM can exit normally even if the wait
			// fails.
			System.setSecurityManager(null);
		}
		assertFalse("Exit is waiting for an answer", exit.isAlive());
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof ExitCalled);
		assertEquals(0, ((ExitCalled)thrown[0]).m_status);
		assertFalse(cp.isDisplayable());

		Properties saved = new Properties();
		InputStream in = new FileInputStream(ini);
		saved.load(in);
		in.close();
		assertEquals("true", saved.getProperty("DoesOnce"));
		assertEquals("exit-test-1", saved.getProperty("Version"));
		// first-start defaults
		assertEquals("10", saved.getProperty("CallDepth"));
		assertEquals("true", saved.getProperty("DoesTSE"));
	}
}
