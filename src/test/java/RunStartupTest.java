/*
 * Checks that a program named in the PROGRAM property, started on settings that hold RunType=3,
 * comes up paused with its name and argument split out, and that Play runs it to completion. setUp
 * writes the settings file and sets the property before VTFixture.start, so start-up sees both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A program named at start-up (-DPROGRAM, with the last session in run mode) is loaded paused;
 * Play runs it (issue 7).
 */
public class RunStartupTest {
	static final String PHIL = RunProgramTest.PHIL;
	static File s_dir;
	static File s_settings = new File(System.getProperty("user.home"), ".vtini");
	static ControlPanel s_cp;

	@BeforeClass
	public static void setUp() throws Exception {
		s_dir = java.nio.file.Files.createTempDirectory("vtstart").toFile();
		// Points java.io.tmpdir at s_dir so temporary files made through that property land where
		// tearDown removes them.
		System.setProperty("java.io.tmpdir", s_dir.getPath());
		new File(System.getProperty("user.home")).mkdirs();
		FileOutputStream out = new FileOutputStream(s_settings);
		out.write("RunType=3\n".getBytes("UTF-8"));
		out.close();
		// The value is the program followed by its argument; the test expects "5" to end up in
		// RunArgs.
		System.setProperty("PROGRAM", PHIL + " 5");
		s_cp = VTFixture.start();
		RunProgramTest.instrument(PHIL);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		s_settings.delete();
		new ProcessBuilder("rm", "-rf", s_dir.getPath()).start().waitFor();
	}

	@Test
	public void programPropertyLoadsItPausedAndPlayRunsIt() throws Exception {
		assertEquals("Paused", s_cp.State.getText());
		assertEquals(PHIL, s_cp.programNameLabel.getText());
		assertEquals("5", GlobalState.getInstance().getString("RunArgs"));
		// invokeLater does not wait, so this thread stays free to poll the state during the run.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		VTFixture.waitFor("the run's end", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return s_cp.State.getText().equals("Completed");
			}
		});
		// More than 300 events shows the program actually ran.
		assertTrue(Long.parseLong(s_cp.Events.getText()) > 300);
	}
}
