import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.ProcessException;

/**
 * Running stubs/phil under analysis (issue 7). The engine's files (instrumentation marks, run
 * traces) go to a directory of this test, its java.io.tmpdir.
 */
public class RunProgramTest {
	static final String PHIL = new File("stubs/phil").getAbsolutePath();
	static File s_dir;
	static ControlPanel s_cp;

	@BeforeClass
	public static void setUp() throws Exception {
		s_dir = java.nio.file.Files.createTempDirectory("vtrun").toFile();
		// Set before the panel starts, so the engine's files are made in s_dir.
		System.setProperty("java.io.tmpdir", s_dir.getPath());
		s_cp = VTFixture.start();
		// Only this path is instrumented here. Runs of PHIL itself skip the instrument question,
		// while the wrapper scripts made by some tests, being new program files, still get it.
		instrument(PHIL);
	}

	/** Instruments a program once, with the engine's own command (as InstResultsDialog runs it). */
	static void instrument(String program) throws Exception {
		EventDB db = ProgramModel.getEventDB();
		db.ProcessSetImage(program);
		db.ProcessGetDefaultInstrumentation();
		// Drains the instrumenter's output without waiting between reads. An empty chunk is taken
		// as the end, and only then is the instrumentation finished.
		while (db.ProcessGetInstrumentOutput().length() > 0)
			;
		db.ProcessInstrumentFinish();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// File.delete cannot remove a non-empty directory. waitFor makes sure the removal ends
		// before the JVM exits.
		new ProcessBuilder("rm", "-rf", s_dir.getPath()).start().waitFor();
	}

	/** A program a test left held or running is terminated. */
	@After
	public void endRun() throws Exception {
		// Only a run still going is terminated; otherwise Terminated would never be shown.
		if (!s_cp.isNotRunning()) {
			VTFixture.onAWT(new Runnable() {
				public void run() {
					s_cp.terminate_Action(null);
				}
			});
			waitForState("Terminated", 10000);
		}
		// the engine's thread, too, is done with the run before the next one starts
		VTFixture.waitFor("the end of the run", 10000, new Callable<Boolean>() {
			public Boolean call() {
				ProgramModel pm = ProgramModel.getInstance();
				// Done when the model has left the running state, or the run has stopped while
				// still in it.
				return pm.getState() != ProgramModel.STATE_RUNNING_PROGRAM || pm.isStopped();
			}
		});
	}

	/**
	 * The first run of a new program file asks to instrument it and shows the output as it comes.
	 * The arguments, working directory and environment set in the Run dialog all reach the
	 * program.
	 */
	@Test
	public void firstRunInstrumentsThenRunsWithArgumentsDirectoryAndEnvironment() throws Exception {
		File wd = new File(s_dir, "wd");
		wd.mkdir();
		final File started = new File(wd, "started.txt");
		File prog = new File(s_dir, "phil-run");
		// The script writes its working directory, MYVAR and arguments into started.txt in that
		// directory, then execs PHIL. exec keeps the same process, so the analysed process is the
		// wrapper's. With the values below the line reads "<wd>|hello world|5 six".
		write(prog, "#!/bin/sh\necho \"$(pwd)|$MYVAR|$*\" > started.txt\nexec " + PHIL + " \"$@\"\n");
		prog.setExecutable(true);
		final RunDialog rd = runDialog(prog.getPath(), "5 six", wd.getPath(), false);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				rd.envPanel.m_nameField.setText("MYVAR");
				rd.envPanel.m_valueField.setText("hello world");
				rd.envPanel.addButton_Action();
			}
		});
		pressRun(rd);
		press(VTFixture.waitForWindow(AtomInstDialog.class, 10000), "Instrument");
		final InstResultsDialog results = VTFixture.waitForWindow(InstResultsDialog.class, 10000);
		VTFixture.waitFor("the instrumenter's output", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return results.textArea.getText().contains("atom: instrumenting");
			}
		});
		// Checked while the instrumenter still runs, before Run becomes enabled.
		assertTrue("output shown as it comes", results.stopButton.isEnabled());
		waitForEnabled(results.runButton);
		assertTrue(results.textArea.getText().contains("Instrumentation completed"));
		VTFixture.onAWT(new Runnable() {
			public void run() {
				results.runButton_Action(null);
				// Checked in the same AWT turn as Run, before any later update can change the
				// state.
				assertEquals("Running", state());
			}
		});
		waitForState("Completed", 20000);
		assertEquals(wd.getPath() + "|hello world|5 six", read(started).trim());
		assertTrue(Long.parseLong(s_cp.Events.getText()) > 300);
		assertEquals(6, ProgramModel.getEventDB().ObjectGetAll(20, 2).length);

		// the next run of the same program is not instrumented again
		started.delete();
		// No instrument question this time: waitDone passes only because Run returns without one.
		waitDone(pressRun(runDialog(prog.getPath(), "5 six", wd.getPath(), false)), 20000);
		waitForState("Completed", 20000);
		assertTrue(started.isFile());
	}

	@Test
	public void missingProgramIsUnknownProgramFile() throws Exception {
		String missing = new File(s_dir, "no-such-program").getPath();
		final RunDialog rd = runDialog(missing, "", "", false);
		// runButton_Action is held inside the modal question. done[0] stays false until OK closes
		// it.
		boolean[] done = pressRun(rd);
		QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 10000);
		assertTrue(text(message), text(message).contains("Unknown program file: " + missing));
		press(message, "OK");
		waitDone(done, 10000);
		// an empty Program field is no file name at all
		done = pressRun(runDialog("", "", "", false));
		message = VTFixture.waitForWindow(QuestionDialog.class, 10000);
		assertTrue(text(message), text(message).contains("Specify a program to run."));
		press(message, "OK");
		waitDone(done, 10000);
		press(rd, "Cancel");
	}

	/** Stop Instrumentation ends the instrumenter; the next run asks to instrument again. */
	@Test
	public void stoppedInstrumentationIsAskedForAgain() throws Exception {
		File prog = new File(s_dir, "phil-stopped");
		write(prog, "#!/bin/sh\nexec " + PHIL + " \"$@\"\n");
		prog.setExecutable(true);
		pressRun(runDialog(prog.getPath(), "", "", false));
		press(VTFixture.waitForWindow(AtomInstDialog.class, 10000), "Instrument");
		final InstResultsDialog results = VTFixture.waitForWindow(InstResultsDialog.class, 10000);
		VTFixture.waitFor("the instrumenter's output", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return results.textArea.getText().contains("atom: instrumenting");
			}
		});
		press(results, "Stop Instrumentation");
		waitForEnabled(results.dismissButton);
		// Stop enables Dismiss at once; the output thread then writes how it ended, and ends
		VTFixture.waitFor("the end of the output", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !results.m_textThread.isAlive();
			}
		});
		assertTrue(results.textArea.getText().contains("Instrumentation was stopped."));
		// the instrumenter would have written its record by now
		Thread.sleep(2000);
		press(results, "Dismiss");
		RunDialog rd = runDialog(prog.getPath(), "", "", false);
		boolean[] done = pressRun(rd);
		// The stopped instrumentation left the program uninstrumented, so it is asked for again.
		press(VTFixture.waitForWindow(AtomInstDialog.class, 10000), "Cancel");
		waitDone(done, 10000);
		press(rd, "Cancel");
	}

	/** Options' trace file, event classes and call depth take effect; the trace replays. */
	@Test
	public void recordedTraceReplaysWithTheSameEvents() throws Exception {
		final File trc = new File(s_dir, "recorded.trc");
		options(true, false, "1", trc.getPath());
		assertEquals("Writing File:", s_cp.logFileLabel.getText());
		assertEquals(trc.getPath(), s_cp.logfileNameLabel.getText());
		boolean[] done = pressRun(runDialog(PHIL, "", "", false));
		// the file Options created is overwritten by the run
		YesNoDialog overwrite = VTFixture.waitForWindow(YesNoDialog.class, 10000);
		assertTrue(text(overwrite).contains(trc.getPath()));
		press(overwrite, "Yes");
		waitDone(done, 20000);
		waitForState("Completed", 20000);
		String events = s_cp.Events.getText();
		String recorded = read(trc);
		// Key events were switched on and scheduling events off in the options above. So key.init
		// must be in the trace and thread.run must not.
		assertTrue(recorded.contains("\tkey.init\t"));
		assertFalse(recorded.contains("\tthread.run\t"));
		// With a call depth of 1, the eighth tab-separated field of no event line ("E\t...") may
		// hold a comma.
		String[] lines = recorded.split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("E\t"))
				assertFalse(lines[i], lines[i].split("\t")[7].contains(","));

		menu(s_cp.miReplay);
		final ReplayDialog replay = VTFixture.waitForWindow(ReplayDialog.class, 10000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				replay.logComboBox.setText(trc.getPath());
				replay.replayButton_Action(null, false);
				assertEquals("Playing", state());
			}
		});
		waitForState("Completed", 20000);
		assertEquals(events, s_cp.Events.getText());
		// Reached only when every assert above passed.
		options(false, true, "10", "");
	}

	/** A rule's "stop logging" (LogFile.setLogging(false)) stops the writing of events. */
	@Test
	public void stopLoggingKeepsEventsOutOfTheTrace() throws Exception {
		final File trc = new File(s_dir, "stopped.trc");
		// the trace file dialog opens the file, a rule stops logging, the program runs
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// Does, in order, what the trace file dialog and a rule do. The header is still
				// written; only the event lines ("\nE\t") must be absent.
				assertTrue(LogDialog.getInstance().setAndOpenFile(trc.getPath()));
				LogFile.getInstance().setLogging(false);
				try {
					ProgramModel.getEventDB().ProcessSetImage(PHIL);
					ProgramModel.getInstance().runProgram(s_cp, PHIL, new String[0], new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				s_cp.runProgram();
			}
		});
		waitForState("Completed", 20000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				LogFile.getInstance().closeFile();
			}
		});
		String recorded = read(trc);
		assertTrue(recorded.startsWith("VTTRACE\t"));
		assertFalse(recorded.contains("\nE\t"));
	}

	/** An alarm holds a synchronized run until the alarm's OK releases it; Stop ends it. */
	@Test
	public void synchronizedRunIsHeldAtAlarmsAndStopEndsIt() throws Exception {
		run(PHIL, "bad", true);
		final int pid = childPid("Phil");
		final String trace = environment(pid, "VT_TRACE");
		// the alarm is the deadlock of the first round; a timed lock gives up on it 400 ms later, and
		// the program ends soon after. When the analysis has not reached the alarm by then, the test
		// holds the program, so that it still runs at the alarm; OK must then be what lets it go on
		VTFixture.waitFor("the alarm", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				if (VTFixture.showing(AlarmDialog.class) != null)
					return true;
				if (read(new File(trace)).contains("\tmutex.lock.trylock\t"))
					new ProcessBuilder("kill", "-STOP", String.valueOf(pid)).start().waitFor();
				return false;
			}
		});
		// Already showing, so no waiting is needed.
		AlarmDialog alarm = VTFixture.waitForWindow(AlarmDialog.class, 0);
		// 'T': the program is stopped at the alarm, either held by the analysis or by the SIGSTOP
		// above.
		assertEquals('T', procState(pid));
		// The last event id at the alarm. A larger one later shows the program went on.
		final long held = ProgramModel.getEventDB().EventLast();
		press(alarm, "OK");
		VTFixture.waitFor("the program let go on", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return procState(pid) != 'T';
			}
		});
		VTFixture.waitFor("events after the alarm", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ProgramModel.getEventDB().EventLast() > held;
			}
		});
		// invokeLater, not onAWT: Stop opens a modal confirmation, and waiting for the handler to
		// return would block before OK could be pressed.
		later(new Runnable() {
			public void run() {
				s_cp.stopButton_actionPerformed(null);
			}
		});
		YesNoDialog really = VTFixture.waitForWindow(YesNoDialog.class, 10000);
		assertTrue(text(really).contains("This will terminate your program."));
		press(really, "OK");
		waitForState("Terminated", 10000);
		// 0: the process is gone, or is only a zombie.
		assertEquals(0, procState(pid));
	}

	@Test
	public void fastForwardSuspendsAnalysisUntilPlay() throws Exception {
		// The slowest speed, so events pile up while forwarding. It is reset to 10 in finally.
		speed(1);
		final int[] pid = new int[1];
		try {
			// the program is held from the dinner served until Play, so that events are left for the
			// analysis after Play; "bad" keeps it running long enough to be held
			run(PHIL, "bad", false);
			VTFixture.waitFor("the dinner served", 10000, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					pid[0] = childPid("Phil");
					return pid[0] > 0 && read(new File(environment(pid[0], "VT_TRACE"))).contains("\tcond.signal.broadcast\t");
				}
			});
			new ProcessBuilder("kill", "-STOP", String.valueOf(pid[0])).start().waitFor();
			waitForEnabled(s_cp.ffButton);
			later(new Runnable() {
				public void run() {
					s_cp.ffButton_actionPerformed(null);
				}
			});
			YesNoDialog really = VTFixture.waitForWindow(YesNoDialog.class, 10000);
			press(really, "OK");
			waitForState("Forwarding", 10000);
			assertTrue(RunningGraph.m_ff);
			assertFalse(collectionOptionsEnabled());
			VTFixture.waitFor("an event not analysed", 10000, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return (ProgramModel.getEventDB().EventGetCurrent().m_action & 0x400) != 0;
				}
			});
			VTFixture.onAWT(new Runnable() {
				public void run() {
					s_cp.playButton_actionPerformed(null);
				}
			});
			assertEquals("Running", state());
			assertFalse(RunningGraph.m_ff);
		} finally {
			speed(10);
			if (pid[0] > 0)
				new ProcessBuilder("kill", "-CONT", String.valueOf(pid[0])).start().waitFor();
		}
		waitForState("Completed", 20000);
		assertEquals(0, ProgramModel.getEventDB().EventGetCurrent().m_action & 0x400);
		// locked while forwarding only
		assertTrue(collectionOptionsEnabled());
	}

	/** Terminate Program once the run has ended leaves the next run alone. */
	@Test
	public void terminateAfterTheEndLeavesTheNextRunAlone() throws Exception {
		run(PHIL, "", false);
		waitForState("Completed", 20000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.terminate_Action(null);
			}
		});
		run(PHIL, "", false);
		waitForState("Completed", 20000);
	}

	/** A launch failure of any kind is thrown, and no run is started. */
	@Test
	public void launchFailureIsThrown() throws Exception {
		// the engine's directory is a file: no run trace can be made in it
		File moved = new File(s_dir.getPath() + ".moved");
		// The directory is moved away and a plain file is put at its path, so java.io.tmpdir names
		// a file.
		assertTrue(s_dir.renameTo(moved));
		final Exception[] thrown = new Exception[1];
		try {
			write(s_dir, "");
			VTFixture.onAWT(new Runnable() {
				public void run() {
					try {
						ProgramModel.getEventDB().ProcessSetImage(PHIL);
						ProgramModel.getInstance().runProgram(s_cp, PHIL, new String[0], new String[0]);
					} catch (Exception e) {
						thrown[0] = e;
					}
				}
			});
		} finally {
			// The file must be deleted before the directory can be renamed back. This runs in
			// finally, so later tests get s_dir back even when the launch throws something else.
			s_dir.delete();
			moved.renameTo(s_dir);
		}
		// Checked only after s_dir is restored, so a failed assert does not leave it moved.
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof ProcessException
			&& thrown[0].getMessage().startsWith("Cannot create a trace file"));
		assertFalse(ProgramModel.getInstance().getState() == ProgramModel.STATE_RUNNING_PROGRAM);
	}

	/** Closing the trace file prompt with its window's close control cancels it, as Cancel does. */
	@Test
	public void closingTheTraceFilePromptCancelsIt() throws Exception {
		run(PHIL, "bad", true);
		final AlarmDialog alarm = VTFixture.waitForWindow(AlarmDialog.class, 20000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				alarm.logCheckbox.setState(true);
			}
		});
		press(alarm, "OK");
		final LogDialog prompt = VTFixture.waitForWindow(LogDialog.class, 10000);
		later(new Runnable() {
			public void run() {
				// invokeLater, as a close click does; closing the prompt ends the modal alarm
				// handling.
				prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING));
			}
		});
		// no working directory is taken for the trace file's name
		VTFixture.waitFor("the alarm closed", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !alarm.isShowing() && !prompt.isShowing();
			}
		});
		assertFalse(LogFile.getInstance().getState() == 3 || LogFile.getInstance().getState() == 4);
	}

	@Test
	public void attachFollowsAProgramStartedOutside() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(PHIL, "bad");
		// Without VT_TRACE the program names its own trace vt.<pid>.trc, and the tool option puts
		// it in s_dir. The wait below looks for that file.
		pb.environment().remove("VT_TRACE");
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + s_dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(s_dir, "outside.txt"));
		pb.start();
		final int[] pid = new int[1];
		VTFixture.waitFor("its trace", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				pid[0] = childPid("Phil");
				// At least one complete line, so the header has been written before the attach.
				return pid[0] > 0 && read(new File(s_dir, "vt." + pid[0] + ".trc")).indexOf('\n') > 0;
			}
		});
		long before = System.currentTimeMillis();
		attach(String.valueOf(pid[0]));
		QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 10000);
		assertTrue(text(message).contains("Attach snapshot complete."));
		// the analysis time counts from the attach
		assertTrue(ProgramModel.getInstance().getAnalysisTime() <= System.currentTimeMillis() - before);
		press(message, "OK");
		VTFixture.waitFor("its threads", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ProgramModel.getEventDB().ObjectGetAll(20, 2).length == 6;
			}
		});
	}

	@Test
	public void attachToMissingPidIsInvalidProcessId() throws Exception {
		// Larger than the highest pid Linux allows (4194304), so no such process can exist.
		final AttachDialog ad = attach("99999999");
		QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 10000);
		assertTrue(text(message), text(message).contains("Invalid process id: 99999999"));
		press(message, "OK");
		VTFixture.waitFor("the message closed", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Cleared once the message is closed; pressing Attach again before then would find
				// the action still under way.
				return !ad.m_actionStarted;
			}
		});
		// without a program the process id is still what is wrong
		VTFixture.onAWT(new Runnable() {
			public void run() {
				ad.programField.setText("");
			}
		});
		press(ad, "Attach");
		message = VTFixture.waitForWindow(QuestionDialog.class, 10000);
		assertTrue(text(message), text(message).contains("Invalid process id: 99999999"));
		press(message, "OK");
		VTFixture.waitFor("the message closed", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !ad.m_actionStarted;
			}
		});
		press(ad, "Cancel");
	}

	/** The alarm's "debug my program." starts the debugger on the held program in a terminal. */
	@Test
	public void debugMyProgramAttachesTheDebuggerInATerminal() throws Exception {
		Assume.assumeTrue(new File("/usr/bin/xterm").exists() && new File("/usr/bin/gdb").exists());
		run(PHIL, "bad", true);
		final AlarmDialog alarm = VTFixture.waitForWindow(AlarmDialog.class, 20000);
		int pid = childPid("Phil");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				alarm.nextChoice.select("debug my program.");
			}
		});
		press(alarm, "OK");
		DebuggerDialog connected = VTFixture.waitForWindow(DebuggerDialog.class, 20000);
		int terminal = childPid("xterm");
		// /proc/<pid>/cmdline separates arguments with NUL bytes, so this matches "gdb -p <pid>".
		assertTrue(cmdline(terminal).contains("gdb\0-p\0" + pid));
		// The terminal is killed before Continue so that no debugger stays attached.
		new ProcessBuilder("kill", String.valueOf(terminal)).start().waitFor();
		press(connected, "Continue");
		VTFixture.waitFor("the alarm closed", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !alarm.isShowing();
			}
		});
	}

	@Test
	public void cleanupDeletesTheChosenGeneratedFiles() throws Exception {
		File trace = new File(s_dir, "vt.run.1.trc");
		File other = new File(s_dir, "notes.txt");
		write(trace, "x");
		write(other, "x");
		// the trace of a run whose program (here: this process) still runs
		String self = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		// A trace header naming this JVM's pid, so the cleanup dialog sees its program as running.
		// The RuntimeMXBean name has the form "pid@host".
		write(new File(s_dir, "vt.run.2.trc"), "VTTRACE\t1\t" + PHIL + "\t" + self.substring(0, self.indexOf('@')) + "\t8192\t1\n");
		menu(s_cp.miCleanup);
		final CleanupDialog cd = VTFixture.waitForWindow(CleanupDialog.class, 10000);
		final String[] items = cd.fileList.getItems();
		assertFalse(String.join("\n", items).contains("notes.txt"));
		for (int i = 0; i < items.length; i++)
			if (items[i].startsWith("vt.run."))
				assertEquals(items[i], items[i].startsWith("vt.run.2.trc "), items[i].endsWith("(program running)"));
		VTFixture.onAWT(new Runnable() {
			public void run() {
				for (int i = 0; i < items.length; i++)
					if (items[i].startsWith("vt.run.1.trc "))
						cd.fileList.select(i);
				// Selecting from code fires no item event, so the status is updated by hand.
				cd.updateStatus();
			}
		});
		press(cd, "Delete");
		press(VTFixture.waitForWindow(QuestionDialog.class, 10000), "Delete");
		VTFixture.waitFor("the file deleted", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !String.join("\n", cd.fileList.getItems()).contains("vt.run.1.trc ");
			}
		});
		assertFalse(trace.exists());
		// Only generated files are listed, so notes.txt is never offered for deletion and must
		// survive.
		assertTrue(other.exists());
		press(cd, "Close");
	}

	// ---- helpers

	static void later(Runnable r) {
		EventQueue.invokeLater(r);
	}

	static String state() {
		return s_cp.State.getText();
	}

	static void waitForState(final String s, long ms) throws Exception {
		VTFixture.waitFor("State " + s, ms, new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(state());
			}
		});
		// the AWT thread ends the update that showed the state, and the views' updates with it
		VTFixture.flush();
	}

	static void waitForEnabled(final Component c) throws Exception {
		VTFixture.waitFor("enabled " + c, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return c.isEnabled();
			}
		});
	}

	static RunDialog runDialog(final String program, final String args, final String dir, final boolean synch)
		throws Exception
	{
		menu(s_cp.miRun);
		final RunDialog rd = VTFixture.waitForWindow(RunDialog.class, 10000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				rd.programComboBox.setText(program);
				rd.argsComboBox.setText(args);
				rd.wdComboBox.setText(dir);
				// The checkbox takes an int state: 1 checked, 0 clear.
				rd.synchCheckbox.setState(synch ? 1 : 0);
			}
		});
		return rd;
	}

	/** Presses Run (on the AWT thread, where questions hold it); done[0] once it returned. */
	static boolean[] pressRun(final RunDialog rd) {
		final boolean[] done = new boolean[1];
		later(new Runnable() {
			public void run() {
				// Set only once runButton_Action has returned, which is after every question it
				// opened has been closed.
				rd.runButton_Action(null);
				done[0] = true;
			}
		});
		return done;
	}

	static void run(String program, String args, boolean synch) throws Exception {
		waitDone(pressRun(runDialog(program, args, "", synch)), 20000);
	}

	static void waitDone(final boolean[] done, long ms) throws Exception {
		VTFixture.waitFor("Run", ms, new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	static AttachDialog attach(final String pid) throws Exception {
		menu(s_cp.miAttach);
		final AttachDialog ad = VTFixture.waitForWindow(AttachDialog.class, 10000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				ad.pidField.setText(pid);
				ad.programField.setText(PHIL);
			}
		});
		press(ad, "Attach");
		return ad;
	}

	/** Setup > Options...: key events, scheduling events, call depth and trace file, then OK. */
	static void options(final boolean keys, final boolean scheduling, final String depth, final String trace)
		throws Exception
	{
		menu(s_cp.miOptions);
		final OptionsDialog od = VTFixture.waitForWindow(OptionsDialog.class, 10000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// Synch is always cleared here; the runs choose it in the Run dialog.
				od.SynchCheckbox.setState(false);
				od.keyCheckbox.setState(keys);
				od.TSECheckbox.setState(scheduling);
				od.CallStackChoice.select(depth);
				// An empty trace name turns trace writing off.
				od.LogCheckbox.setState(trace.length() > 0);
				od.LogFileTextField.setText(trace);
				od.OKButton_Action(null);
			}
		});
		// OK closes the dialog only when the options are accepted.
		assertFalse(od.isShowing());
	}

	/** Setup > Options...: whether the synch and event collection options can change; Cancel. */
	static boolean collectionOptionsEnabled() throws Exception {
		menu(s_cp.miOptions);
		final OptionsDialog od = VTFixture.waitForWindow(OptionsDialog.class, 10000);
		final boolean[] enabled = new boolean[1];
		VTFixture.onAWT(new Runnable() {
			public void run() {
				enabled[0] = od.SynchCheckbox.isEnabled() && od.keyCheckbox.isEnabled();
				od.CancelButton_Action(null);
			}
		});
		return enabled[0];
	}

	static void speed(int rate) throws Exception {
		// The value is set without firing anything, so the handler is then called on the AWT
		// thread.
		s_cp.speedSlider.setValue(rate);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.speedSlider_actionPerformed(null);
			}
		});
	}

	/**
	 * Chooses a menu item as a click does: on the AWT thread, not waiting (its handler may wait in
	 * a modal dialog, whose event loop then runs before any of its buttons is pressed).
	 */
	static void menu(final MenuItem mi) {
		later(new Runnable() {
			public void run() {
				ActionListener[] l = mi.getActionListeners();
				for (int i = 0; i < l.length; i++)
					l[i].actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getLabel()));
			}
		});
	}

	/** Presses the button labelled label, as a click does (on the AWT thread, not waiting). */
	static void press(Container c, String label) {
		final Button b = button(c, label);
		assertTrue("no button " + label, b != null);
		later(new Runnable() {
			public void run() {
				ActionListener[] l = b.getActionListeners();
				for (int i = 0; i < l.length; i++)
					l[i].actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
	}

	static Button button(Container c, String label) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			// Labels are compared trimmed, so padding spaces in a label do not matter.
			if (all[i] instanceof Button && label.equals(((Button) all[i]).getLabel().trim()))
				return (Button) all[i];
			if (all[i] instanceof Container) {
				Button b = button((Container) all[i], label);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	static String text(Container c) {
		StringBuffer sb = new StringBuffer();
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Label)
				sb.append(((Label) all[i]).getText()).append('\n');
			if (all[i] instanceof Container)
				sb.append(text((Container) all[i]));
		}
		return sb.toString();
	}

	static String read(File f) throws Exception {
		// A missing file reads as "", so polls may run before the file exists.
		if (!f.isFile())
			return "";
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static void write(File f, String s) throws Exception {
		java.nio.file.Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	/** A live child process of this JVM whose command line has word, or -1. */
	static int childPid(String word) throws Exception {
		String self = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		// The pid part of "pid@host".
		self = self.substring(0, self.indexOf('@'));
		String[] names = new File("/proc").list();
		for (int i = 0; i < names.length; i++) {
			if (!names[i].matches("[0-9]+"))
				continue;
			String stat = read(new File("/proc/" + names[i] + "/stat"));
			if (stat.length() == 0)
				continue;
			// The command name in /proc/<pid>/stat sits in parentheses and may hold spaces, so
			// fields are split after the last ')'. For "1234 (Phil) S 1000 ..." this gives f[0] =
			// "S" (state) and f[1] = "1000" (parent pid). Only direct children count, and zombies
			// are skipped.
			String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			if (f.length > 1 && f[1].equals(self) && !f[0].equals("Z") && cmdline(Integer.parseInt(names[i])).contains(word))
				return Integer.parseInt(names[i]);
		}
		return -1;
	}

	static String cmdline(int pid) throws Exception {
		return read(new File("/proc/" + pid + "/cmdline"));
	}

	/** The value of the variable name in the environment of the process, "" when it has none. */
	static String environment(int pid, String name) throws Exception {
		// /proc/<pid>/environ separates its entries with NUL bytes.
		String[] variables = read(new File("/proc/" + pid + "/environ")).split("\0");
		for (int i = 0; i < variables.length; i++)
			if (variables[i].startsWith(name + "="))
				return variables[i].substring(name.length() + 1);
		return "";
	}

	/** The process state letter (T stopped), 0 when the process is gone. */
	static char procState(int pid) throws Exception {
		String stat = read(new File("/proc/" + pid + "/stat"));
		if (stat.length() == 0)
			return 0;
		char c = stat.charAt(stat.lastIndexOf(')') + 2);
		// Zombie (Z) and dead (X) count as gone.
		return c == 'Z' || c == 'X' ? 0 : c;
	}
}
