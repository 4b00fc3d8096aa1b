/*
 * Tests trace replay end to end by calling the control panel's and dialogs' handler methods as a
 * user's clicks would. Each test then polls the shown state string, event counter and labels until
 * the replay settles. setUp starts the program once through VTFixture and writes rewritten copies
 * of two bundled traces into a temporary directory, which tests reach by path through trace().
 * Handlers that can open a dialog run in the background or are queued with invokeLater, so the
 * test thread stays free to wait for the window; others run on the AWT thread through onAWT. After
 * each test, stopPlaying ends any replay and restores full speed, so tests share one ControlPanel
 * without depending on their order.
 */
import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Play Trace File and the run controls, the running graph and the thread snapshot, driven
 * through the program's own handlers as a user drives them.
 */
public class ReplayTest {
	/**
	 * Control panel returned by VTFixture.start and shared by every test and helper; it is static
	 * because JUnit builds a new test instance for each test.
	 */
	private static ControlPanel s_cp;
	/**
	 * Temporary directory holding the rewritten traces and any trace a test writes, such as
	 * notime.trc; removeCopies deletes it after the last test.
	 */
	private static File s_dir;

	/**
	 * The traces are copied with their image pointing at a file that exists, so that no "image not
	 * found" question interrupts the replay.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		s_cp = VTFixture.start();
		s_dir = Files.createTempDirectory("replaytest").toFile();
		File image = new File(s_dir, "shop");
		image.createNewFile();
		String[] names = { "replay.trc", "cut.trc" };
		for (int i = 0; i < names.length; i++) {
			String text = new String(Files.readAllBytes(new File(VTFixture.resource(names[i])).toPath()), "UTF-8");
			// The image path is the third tab-separated field of the trace's first line, and every
			// occurrence of it in the text is replaced by the empty "shop" file; a trace with no
			// newline would make indexOf return -1 and substring throw.
			String oldImage = text.substring(0, text.indexOf('\n')).split("\t")[2];
			write(names[i], text.replace(oldImage, image.getPath()));
		}
	}

	/**
	 * Files are deleted before the directory because File.delete removes only an empty directory;
	 * nothing here creates subdirectories, so one level is enough.
	 */
	@AfterClass
	public static void removeCopies() {
		File[] files = s_dir.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		s_dir.delete();
	}

	/**
	 * Overwrites any file of that name and returns it, so a caller can pass its path straight to
	 * play.
	 */
	private static File write(String name, String text) throws Exception {
		File f = new File(s_dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/**
	 * Builds the path string in the same form the tests compare with logfileNameLabel and the
	 * saved ReplayFile setting.
	 */
	private static String trace(String name) {
		return new File(s_dir, name).getPath();
	}

	/** Leaves the program stopped and at full speed for the next test. */
	@After
	public void stopPlaying() throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// A paused replay is stopped only when it is not ready to replay or run, so a
				// trace that is loaded but not yet started is left as it is.
				if (s_cp.getAppState() == ControlPanel.STATE_REPLAYING
				    || (s_cp.getAppState() == ControlPanel.STATE_PAUSED_REPLAY && !s_cp.isReadyToReplayOrRun()))
					s_cp.stopButton_actionPerformed(null);
				// Full speed is restored because some tests lower the slider to 1, and later tests
				// expect replays to finish quickly.
				setSpeed(10);
			}
		});
		// The empty string is accepted as well, so the wait does not time out when no replay was
		// started.
		waitForState("not playing", new String[] { "Completed", "Terminated", "" });
		// the engine notices a Stop at its next event
		VTFixture.waitFor("engine stopped", 5000, new Callable<Boolean>() {
			public Boolean call() {
				// True once the model has left its log-running state, or is still in it but
				// reports itself stopped.
				return ProgramModel.getInstance().getState() != ProgramModel.STATE_RUNNING_LOG
					|| ProgramModel.getInstance().isStopped();
			}
		});
	}

	/**
	 * Every caller runs this inside onAWT; a PropertyVetoException is wrapped as unchecked so it
	 * can be thrown from a Runnable.
	 */
	private static void setSpeed(int speed) {
		try {
			s_cp.speedSlider.setValue(speed);
		} catch (java.beans.PropertyVetoException e) {
			throw new RuntimeException(e);
		}
		// The slider's handler is called directly so the program applies the new value, as it does
		// after a user's change.
		s_cp.speedSlider_actionPerformed(null);
	}

	/** File > Play Trace File...: opens the dialog and types the trace's name. */
	private static ReplayDialog openReplayDialog(final String path) throws Exception {
		// Run in the background so the test thread can wait for the window that the menu action
		// opens.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miReplay_Action(null);
			}
		});
		// Fails if no ReplayDialog is shown within 5000 ms.
		final ReplayDialog dialog = VTFixture.waitForWindow(ReplayDialog.class, 5000);
		// With a null path the dialog's field keeps whatever text it already has.
		if (path != null)
			// on the AWT thread, which may be repainting the field's selection
			VTFixture.onAWT(new Runnable() {
				public void run() {
					dialog.logComboBox.setText(path);
				}
			});
		return dialog;
	}

	/** Presses the dialog's Play button; the handler may open a modal question, so it is queued. */
	private static void pressPlay(final ReplayDialog dialog) {
		// invokeLater returns at once, so a modal window opened by the handler cannot block the
		// test thread, which then waits for that window.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dialog.replayButton_Action(null, false);
			}
		});
	}

	/**
	 * Unlike pressPlay, this waits on the AWT thread until the Play handler has returned before
	 * going on.
	 */
	private static void play(String path) throws Exception {
		final ReplayDialog dialog = openReplayDialog(path);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				dialog.replayButton_Action(null, false);
			}
		});
	}

	/**
	 * Polls for up to 10 s until getStateString equals any one of the given states.
	 */
	private static void waitForState(String what, final String[] states) throws Exception {
		VTFixture.waitFor(what, 10000, new Callable<Boolean>() {
			public Boolean call() {
				String s = s_cp.getStateString();
				for (int i = 0; i < states.length; i++)
					if (s.equals(states[i]))
						return true;
				return false;
			}
		});
		// the AWT thread ends the update that showed the state, and the views' updates with it
		VTFixture.flush();
	}

	private static void waitForState(String state) throws Exception {
		waitForState(state, new String[] { state });
	}

	/**
	 * An empty counter label, as before any event is shown, counts as zero.
	 */
	private static long events() {
		String s = s_cp.Events.getText();
		return s.length() == 0 ? 0 : Long.parseLong(s);
	}

	/**
	 * Compares with >= because the counter may pass n between two polls.
	 */
	private static void waitForEvents(final long n) throws Exception {
		VTFixture.waitFor(n + " events", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return events() >= n;
			}
		});
	}

	/**
	 * Collects the text of every Label in the container tree, depth first, one per line; tests
	 * search it for message wording.
	 */
	private static String texts(Container c) {
		StringBuffer sb = new StringBuffer();
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Label)
				sb.append(((Label)all[i]).getText()).append('\n');
			if (all[i] instanceof Container)
				sb.append(texts((Container)all[i]));
		}
		return sb.toString();
	}

	private static RunningGraph graph() {
		return find(s_cp);
	}

	/**
	 * Depth-first search for the first RunningGraph under the container; returns null if there is
	 * none.
	 */
	private static RunningGraph find(Container c) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof RunningGraph)
				return (RunningGraph)all[i];
			if (all[i] instanceof Container && find((Container)all[i]) != null)
				return find((Container)all[i]);
		}
		return null;
	}

	/**
	 * Looks the name up only among fields declared by RunningGraph itself, so o must be a
	 * RunningGraph and inherited fields are not found.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = RunningGraph.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Clicks the graph's plot in the k-th column shown (interval k: (k s, k+1 s]). */
	private static void clickGraph(final int k, final int button) throws Exception {
		final RunningGraph g = graph();
		// Columns are 16 px wide and start one pixel right of m_leftX, and +8 aims at a column's
		// middle; for k = 2 this gives m_leftX + 41.
		final int x = ((Integer)field(g, "m_leftX")).intValue() + 1 + 16 * k + 8;
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// The popup-trigger flag is true only for the right button, which the CPU lines
				// test relies on.
				g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					button, x, g.getHeight() / 2, 1, button == InputEvent.BUTTON3_MASK));
			}
		});
	}

	/**
	 * Polls all windows for a showing ThreadState whose event time equals time, in microseconds
	 * (3000000 is 3 s); the one-element array carries the result out of the Callable.
	 */
	private static ThreadState snapshotAt(final long time) throws Exception {
		final ThreadState[] found = new ThreadState[1];
		VTFixture.waitFor("snapshot at " + time, 5000, new Callable<Boolean>() {
			public Boolean call() {
				Window[] all = Window.getWindows();
				for (int i = 0; i < all.length; i++)
					if (all[i] instanceof ThreadState && all[i].isShowing()
					    && ((ThreadState)all[i]).m_event.m_time == time) {
						found[0] = (ThreadState)all[i];
						return true;
					}
				return false;
			}
		});
		return found[0];
	}

	/** The thread's row as "name|state|owned...". */
	private static String row(final ThreadState ts, final String thread) throws Exception {
		final String[] row = new String[1];
		VTFixture.waitFor("row of " + thread, 5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The table is read on the AWT thread, and the wait repeats until a row names the
				// thread, because the table may still be filling; if several rows match, the last
				// one wins.
				VTFixture.onAWT(new Runnable() {
					public void run() {
						for (int r = 0; r < ts.m_table.getNumRows(); r++) {
							Object name = ts.m_table.getCell(r, 0);
							if (name != null && name.toString().equals(thread)) {
								StringBuffer sb = new StringBuffer(thread);
								for (int c = 1; c < ts.m_maxCol; c++)
									sb.append('|').append(ts.m_table.getCell(r, c));
								// Trailing separators from empty cells are stripped, so
								// "Thread_1|Blocked on Clerk Anna||" becomes "Thread_1|Blocked on
								// Clerk Anna".
								row[0] = sb.toString().replaceAll("\\|+$", "");
							}
						}
					}
				});
				return row[0] != null;
			}
		});
		return row[0];
	}

	@Test
	public void typedTracePlaysToCompleted() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		// The copied trace has 36 events, and a finished replay sets RunType 2, as the restart
		// test also relies on.
		assertEquals(36, events());
		assertEquals(trace("replay.trc"), s_cp.logfileNameLabel.getText());
		assertEquals(new File(s_dir, "shop").getPath(), s_cp.programNameLabel.getText());
		assertEquals("10.00", s_cp.getApplicationTime());
		assertEquals(2, s_cp.getRunType());
	}

	@Test
	public void chooserPicksTheTrace() throws Exception {
		// The dialog's field is given the temporary directory before the chooser is opened from
		// it.
		final ReplayDialog dialog = openReplayDialog(s_dir.getPath());
		// Run in the background so the test thread can wait for the chooser window.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				dialog.logDotsButton_Action(null);
			}
		});
		final VTUnixDirectoryDialog chooser = VTFixture.waitForWindow(VTUnixDirectoryDialog.class, 5000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				String[] files = chooser.fileList.getItems();
				for (int i = 0; i < files.length; i++)
					if (files[i].equals("replay.trc")) {
						chooser.fileList.select(i);
						// AWT's List.select fires no listeners, so the ItemEvent is dispatched to
						// make the chooser take the selection.
						chooser.fileList.dispatchEvent(new ItemEvent(chooser.fileList,
							ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(i), ItemEvent.SELECTED));
					}
				chooser.okButton.dispatchEvent(new ActionEvent(chooser.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
			}
		});
		// The dialog fills its field with the chosen file's full path, which must match
		// trace("replay.trc") exactly.
		VTFixture.waitFor("chosen trace", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return dialog.logComboBox.getText().equals(trace("replay.trc"));
			}
		});
		VTFixture.onAWT(new Runnable() {
			public void run() {
				dialog.replayButton_Action(null, false);
			}
		});
		waitForState("Completed");
		assertEquals(trace("replay.trc"), s_cp.logfileNameLabel.getText());
	}

	@Test
	public void cutTraceAsksAboutMissingEventsAndPlaysOnYes() throws Exception {
		// pressPlay queues the Play handler so the test can wait for the question about missing
		// events.
		pressPlay(openReplayDialog(trace("cut.trc")));
		final YesNoDialog question = VTFixture.waitForWindow(YesNoDialog.class, 5000);
		assertTrue(texts(question).contains("does not represent an entire application run"));
		VTFixture.onAWT(new Runnable() {
			public void run() {
				question.yesButton_Action(null);
			}
		});
		// a trace without trace.destroy ends as a process that died, after its last event
		VTFixture.waitFor("end of the cut trace", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return s_cp.logfileNameLabel.getText().equals(trace("cut.trc"))
					&& s_cp.getStateString().equals("Terminated") && events() == 14;
			}
		});
	}

	@Test
	public void textFileIsRefusedWithAMessage() throws Exception {
		// Records the shown trace name to prove that a refused file leaves it unchanged.
		String shown = s_cp.logfileNameLabel.getText();
		final ReplayDialog dialog = openReplayDialog(VTFixture.resource("notrace.txt"));
		pressPlay(dialog);
		final QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		assertTrue(texts(message).contains("is not a trace file"));
		message.setVisible(false);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// After the refusal the replay dialog stays open and must be cancelled by hand.
				assertTrue(dialog.isVisible());
				dialog.CancelButton_Action(null);
			}
		});
		assertEquals(shown, s_cp.logfileNameLabel.getText());
	}

	@Test
	public void traceWithoutTimestampsWarns() throws Exception {
		String text = new String(Files.readAllBytes(new File(trace("replay.trc")).toPath()), "UTF-8");
		// With (?m), ^ matches at each line start, so each "E\t<digits>\t" line start, for example
		// "E\t1500000\t", becomes "E\t0\t" and the trace loses all timestamps.
		play(write("notime.trc", text.replaceAll("(?m)^E\t\\d+\t", "E\t0\t")).getPath());
		final QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		assertTrue(texts(message).contains("There are no timestamps"));
		message.setVisible(false);
		waitForState("Completed");
		// Even without timestamps, all 36 events are replayed.
		assertEquals(36, events());
	}

	@Test
	public void pausePlayAndStop() throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// The slowest speed keeps the replay running long enough to pause it part way
				// through.
				setSpeed(1);
			}
		});
		play(trace("replay.trc"));
		waitForEvents(2);
		assertEquals("Playing", s_cp.getStateString());
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.pauseButton_actionPerformed(null);
			}
		});
		assertEquals("Paused", s_cp.getStateString());
		// Pausing must also stop the engine, not only change the shown state.
		assertTrue(ProgramModel.getInstance().isStopped());
		final long paused = events();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		assertEquals("Playing", s_cp.getStateString());
		waitForEvents(paused + 1);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.stopButton_actionPerformed(null);
			}
		});
		waitForState("Terminated");
		// Stopping before the end leaves fewer than all 36 events replayed.
		assertTrue(events() < 36);
	}

	@Test
	public void speedSliderSlowsAndSpeedsTheReplay() throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				setSpeed(1);
			}
		});
		play(trace("replay.trc"));
		waitForEvents(2);
		// From the 2nd to the 5th event there are three waits of 400 ms each, 1200 ms in all,
		// above the 1000 ms asserted.
		long start = System.currentTimeMillis();
		waitForEvents(5);
		// the slowest speed waits 400 ms before each event
		assertTrue(System.currentTimeMillis() - start >= 1000);
		start = System.currentTimeMillis();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				setSpeed(10);
			}
		});
		waitForState("Completed");
		// After switching to full speed, the rest of the trace must finish in under 3 s.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void graphIntervalChangesTheTimeStep() throws Exception {
		// At 0.1 s per sample, samples are 100000 µs apart, and the 10 s trace yields at least 100
		// of them.
		selectGraphInterval("0.1 sec");
		try {
			play(trace("replay.trc"));
			waitForState("Completed");
			RunningGraph g = graph();
			assertEquals(100000L, g.elementTime(g.nthElement(1)) - g.elementTime(g.nthElement(0)));
			assertTrue(g.numberOfElements() >= 100);
		} finally {
			// Restored even when an assertion fails, because clickGraph assumes 1 s per column.
			selectGraphInterval("1 sec");
		}
		RunningGraph g = graph();
		// Going back to 1 sec resets the existing graph's sample step to 1000000 µs.
		assertEquals(1000000L, g.elementTime(g.nthElement(1)) - g.elementTime(g.nthElement(0)));
	}

	/**
	 * Every item in GraphIntervalMenu is cast to CheckboxMenuItem; setState fires no listeners, so
	 * the ItemEvent is dispatched by hand.
	 */
	private static void selectGraphInterval(final String label) throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				for (int i = 0; i < s_cp.GraphIntervalMenu.getItemCount(); i++) {
					CheckboxMenuItem item = (CheckboxMenuItem)s_cp.GraphIntervalMenu.getItem(i);
					if (item.getLabel().equals(label)) {
						item.setState(true);
						item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED));
					}
				}
			}
		});
	}

	@Test
	public void graphStacksTheThreadsByState() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		RunningGraph g = graph();
		// at 1.5 s: Clerk Anna runs, Thread_3 waits for its mutex, Thread_1 joins, Thread_4 waits
		int first = g.nthElement(1);
		// The state arrays are indexed by element number, and each holds a count per state for
		// that sample.
		assertEquals(1, ((int[])field(g, "m_runningThreads"))[first]);
		assertEquals(1, ((int[])field(g, "m_readyThreads"))[first]);
		assertEquals(2, ((int[])field(g, "m_lockBlockedThreads"))[first]);
		assertEquals(4, ((int[])field(g, "m_blockedThreads"))[first]);
		assertEquals(4, ((int[])field(g, "m_terminatedThreads"))[first]);
		// at the end three threads have terminated and the main thread runs
		int last = g.lastElement();
		assertEquals(1, ((int[])field(g, "m_readyThreads"))[last]);
		assertEquals(1, ((int[])field(g, "m_blockedThreads"))[last]);
	}

	@Test
	public void restartLoadsTheLastTracePausedAndPlayStartsIt() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		assertEquals(2, s_cp.getRunType());
		// The finished replay stores its path as ReplayFile, which loadForReplay reads back.
		assertEquals(trace("replay.trc"), GlobalState.getInstance().getString("ReplayFile"));
		// what finishInit does at the next start with RunType 2
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.loadForReplay();
			}
		});
		// Loading leaves the trace paused and ready, which stopPlaying leaves alone.
		assertEquals("Paused", s_cp.getStateString());
		assertEquals(trace("replay.trc"), s_cp.logfileNameLabel.getText());
		assertTrue(s_cp.isReadyToReplayOrRun());
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		assertEquals("Playing", s_cp.getStateString());
		waitForState("Completed");
		assertEquals(36, events());
	}

	@Test
	public void graphClickOpensTheThreadSnapshot() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		// the third column holds the last event of (2 s, 3 s]
		clickGraph(2, InputEvent.BUTTON1_MASK);
		// The click shows the state at the end of (2 s, 3 s], whose last event is at 3000000 µs.
		final ThreadState ts = snapshotAt(3000000L);
		assertEquals("cond.wait.end", ts.m_event.m_eventName);
		assertEquals("Thread_1|Blocked on Clerk Anna", row(ts, "Thread_1"));
		assertEquals("Clerk Anna|Running|shelf", row(ts, "Clerk Anna"));
		assertEquals("Thread_3|Blocked on shelf", row(ts, "Thread_3"));
		assertEquals("Thread_4|Running|till", row(ts, "Thread_4"));

		// Next Snapshot: Clerk Anna is preempted by the next event
		VTFixture.onAWT(new Runnable() {
			public void run() {
				ts.nextButton_Action(null);
			}
		});
		assertEquals("Clerk Anna|Ready|shelf", row(ts, "Clerk Anna"));
		assertEquals("Thread_4|Running|till", row(ts, "Thread_4"));
		// Next Snapshot moves on to the following event, 3.5 s.
		assertEquals(3500000L, ts.m_event.m_time);

		// pinned, it stays while the next click opens another window
		VTFixture.onAWT(new Runnable() {
			public void run() {
				ts.pinnedButton_Action(null);
			}
		});
		clickGraph(1, InputEvent.BUTTON1_MASK);
		// Column 1 is (1 s, 2 s], and its snapshot is taken at 1.5 s.
		ThreadState other = snapshotAt(1500000L);
		assertNotSame(ts, other);
		assertTrue(ts.isShowing());
		assertEquals("Thread_4|Blocked on restock", row(other, "Thread_4"));
		assertEquals("Clerk Anna|Running|shelf|till", row(other, "Clerk Anna"));
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// The pinned window is closed by hand because a later click would not replace it.
				ts.shutdown();
			}
		});
	}

	@Test
	public void rightClickTogglesCpuLinesAndRemembersIt() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		final RunningGraph g = graph();
		// past the last column there is no event: the CPU lines menu opens
		clickGraph(30, InputEvent.BUTTON3_MASK);
		VTPopupMenu popup = (VTPopupMenu)field(g, "m_cpuLinesPopup");
		assertNotNull(popup);
		final CheckboxMenuItem item = (CheckboxMenuItem)popup.getItem(0);
		assertEquals("Show CPU Lines", item.getLabel());
		// The test flips whichever value is saved, so it passes from either starting setting.
		final boolean before = GlobalState.getInstance().getboolean("ShowCpuLines");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				item.setState(!before);
				item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
					before ? ItemEvent.DESELECTED : ItemEvent.SELECTED));
			}
		});
		assertEquals(!before, ((Boolean)field(g, "m_showCpuLines")).booleanValue());
		GlobalState.getInstance().save();
		// save writes the settings to .vtini in the user's home directory, which is read back
		// here.
		String saved = new String(Files.readAllBytes(new File(System.getProperty("user.home"), ".vtini").toPath()), "UTF-8");
		assertTrue(saved.contains("ShowCpuLines=" + !before));
		// A newly built RunningGraph takes m_showCpuLines from the saved setting.
		assertEquals(!before, ((Boolean)field(new RunningGraph(), "m_showCpuLines")).booleanValue());
	}

	/** Presses the mouse on a cell of the snapshot's table (row -1: the column label). */
	private static void press(final ThreadState ts, final int row, final int col) throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// The table's first child is its cell area, so cell bounds are shifted by that
				// area's position; the press lands 4 px inside the cell's left edge, halfway down.
				Component area = ts.m_table.getComponent(0);
				Rectangle r = new Rectangle();
				ts.m_table.getBounds(row, col, r);
				ts.m_table.dispatchEvent(new MouseEvent(ts.m_table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_MASK, area.getX() + r.x + 4, area.getY() + r.y + r.height / 2, 1, false));
			}
		});
	}

	@Test
	public void snapshotCellsKeepTheirThreadWhenSortedOrAdvanced() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		// (7 s, 8 s] ends as Clerk Anna terminates: Thread_1, Thread_3 and Thread_4 are left
		clickGraph(7, InputEvent.BUTTON1_MASK);
		final ThreadState ts = snapshotAt(8000000L);
		// Waits until the table lists Thread_4 before pressing on it.
		row(ts, "Thread_4");
		// the second click on the label sorts down; a cell opened and closed keeps its thread
		press(ts, -1, 0);
		press(ts, -1, 0);
		press(ts, 0, 0);
		press(ts, 0, 0);
		// After the descending sort, Thread_4 is in the first row.
		assertEquals("Thread_4", ts.m_table.getCell(0, 0).toString());
		assertEquals("Thread_1|Blocked on Clerk Anna", row(ts, "Thread_1"));
		// a cell open on the last row, two snapshots on Thread_3 has gone: another cell opens
		press(ts, 2, 0);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				ts.nextButton_Action(null);
				ts.nextButton_Action(null);
			}
		});
		assertEquals("Thread_4|Ready", row(ts, "Thread_4"));
		press(ts, 0, 0);
		// After two snapshots only two threads remain, and the opened cell moves to row 0.
		assertEquals(2, ts.m_table.getNumRows());
		assertEquals(0, ts.m_selectedCell.row);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				ts.shutdown();
			}
		});
	}

	// a graph that has had no size yet takes its samples all the same
	@Test
	public void graphWithoutSizeTakesSamples() throws Exception {
		play(trace("replay.trc"));
		waitForState("Completed");
		// This graph was never laid out or shown, so it has no size.
		RunningGraph g = new RunningGraph();
		g.updateNow(ProgramModel.getEventDB().EventGetData(36), true);
		// The graph's latest sample records the event count of event 36.
		assertEquals(36L, ((long[])field(g, "m_events"))[g.lastElement()]);
	}
}
