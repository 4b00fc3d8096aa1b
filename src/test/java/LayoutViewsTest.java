/*
 * Plays threads.trc through File > Play Trace File and checks the views built from the replay:
 * thread transition columns, CPU times and percentages, the data layout reached from the mutex
 * table, the missing-image question, and the action bits the EventDB sets on events. One control
 * panel is started for the whole class and shared by every test. Each replay goes through
 * startPlay, which leaves the image question open for the caller to answer with press, and then
 * waits in waitForState. Private fields of the views are read by reflection through field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dec.vt.lib.EOFException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.FileNotFoundException;

/**
 * View > Thread Transitions, View > CPU Utilization, the data layout opened from the Object
 * Browser, and the question for a trace whose program image is missing (threads.trc names
 * /nowhere/threads), with the engine's action bits they rest on.
 */
public class LayoutViewsTest {
	/**
	 * Started once in start and shared by every test and helper.
	 */
	private static ControlPanel s_cp;

	@BeforeClass
	public static void start() throws Exception {
		s_cp = VTFixture.start();
	}

	/**
	 * Looks up name in o's class and then in each superclass, making the field accessible.
	 * NoSuchFieldException is rethrown only when the chain runs out at a null superclass, so a
	 * misspelt name fails the test.
	 */
	private static Object field(Object o, String name) throws Exception {
		Class c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	/** Presses b as a click would; later, because a handler may open a modal dialog. */
	private static void press(final Button b) {
		// The listeners are called directly with a synthetic ACTION_PERFORMED event whose command
		// is the label. Callers do not wait here; they poll afterwards with waitClosed or
		// waitForWindow.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ActionListener[] l = b.getActionListeners();
				for (int i = 0; i < l.length; i++)
					l[i].actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
	}

	/**
	 * Polls the shared panel's state for up to 10 s before the flush below.
	 */
	private static void waitForState(final int state) throws Exception {
		VTFixture.waitFor("state " + state, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return s_cp.getAppState() == state;
			}
		});
		// the AWT thread ends the update that showed the state, and the views' updates with it
		VTFixture.flush();
	}

	/**
	 * Uses isShowing, so a dialog that is hidden but still exists counts as closed.
	 */
	private static void waitClosed(final Component c) throws Exception {
		VTFixture.waitFor(c.getClass().getName() + " closed", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return !c.isShowing();
			}
		});
	}

	/** File > Play Trace File... with trace; returns the question about the missing image. */
	private static ImageMissingDialog startPlay(final String trace) throws Exception {
		// Run from a background thread, so this thread is not held up while the action waits on
		// its dialog.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miReplay_Action(null);
			}
		});
		final ReplayDialog replay = VTFixture.waitForWindow(ReplayDialog.class, 5000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				replay.logComboBox.setText(VTFixture.resource(trace));
				replay.replayButton_Action(null, false);
			}
		});
		// The caller chooses the answer, so the question is returned while it is still open.
		return VTFixture.waitForWindow(ImageMissingDialog.class, 5000);
	}

	/** Plays trace to its end, answering No to the image question. */
	private static void play(String trace) throws Exception {
		ImageMissingDialog d = startPlay(trace);
		press(d.noButton);
		waitClosed(d);
		waitForState(ControlPanel.STATE_EOF);
	}

	/**
	 * The graph's private column list, read by reflection.
	 */
	private static Vector columns(ThreadStateGraph g) throws Exception {
		return (Vector)field(g, "m_columns");
	}

	/**
	 * Linear search by thread sequence number. A missing thread fails the test, and the null
	 * return only satisfies the compiler.
	 */
	private static ThreadStateGraph.Column column(ThreadStateGraph g, long seq) throws Exception {
		Vector v = columns(g);
		for (int i = 0; i < v.size(); i++)
			if (((ThreadStateGraph.Column)v.elementAt(i)).m_seq == seq)
				return (ThreadStateGraph.Column)v.elementAt(i);
		fail("no column for thread " + seq);
		return null;
	}

	/**
	 * Checks only the first m_count entries of m_states.
	 */
	private static boolean hadState(ThreadStateGraph.Column c, int state) {
		for (int i = 0; i < c.m_count; i++)
			if (c.m_states[i] == state)
				return true;
		return false;
	}

	@Test
	public void threadTransitionsFollowPausePlayRenameAndNewRun() throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.ThreadTransitionsGraph_Action(null);
			}
		});
		ThreadStateGraph g = VTFixture.waitForWindow(ThreadStateGraph.class, 5000);

		// Paused while the first event is shown: no thread has been created yet.
		ImageMissingDialog d = startPlay("threads.trc");
		// Pause comes before No is pressed, so the replay cannot get past its first event.
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.pauseButton_actionPerformed(null);
			}
		});
		press(d.noButton);
		waitClosed(d);
		waitForState(ControlPanel.STATE_PAUSED_REPLAY);
		assertEquals(0, columns(g).size());

		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		waitForState(ControlPanel.STATE_EOF);
		// One column for each of threads 1, 2 and 3.
		assertEquals(3, columns(g).size());
		ThreadStateGraph.Column renamed = column(g, 2);
		assertEquals("reader", renamed.m_name);
		ThreadStateGraph.Column waiter = column(g, 3);
		assertTrue(hadState(waiter, ThreadStateGraph.LOCK_BLOCKED));
		assertEquals(ThreadStateGraph.TERMINATED, waiter.state());
		// thread 3 ran on reader's CPU at 0.65 s: reader was ready until its own next event
		assertEquals(ThreadStateGraph.READY, renamed.m_states[renamed.m_count - 2]);
		// Times are in microseconds, so 0.65 s is 650000.
		assertEquals(650000L, renamed.m_times[renamed.m_count - 2]);
		assertTrue(hadState(column(g, 1), ThreadStateGraph.BLOCKED));
		// Kept so the second run can be checked to record the same number of transitions for
		// reader.
		int transitions = renamed.m_count;

		// Play at the end plays the trace again: a new run starts the graph afresh.
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		d = VTFixture.waitForWindow(ImageMissingDialog.class, 5000);
		// The columns are already empty while the question waits, before any event of the new run
		// has been played.
		assertEquals(0, columns(g).size());
		press(d.noButton);
		waitClosed(d);
		waitForState(ControlPanel.STATE_EOF);
		assertEquals(3, columns(g).size());
		assertEquals(transitions, column(g, 2).m_count);
	}

	@Test
	public void cpuUtilizationFromSchedulingAndCpuDetailsOnClick() throws Exception {
		play("threads.trc");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.CPU_Action(null);
			}
		});
		final CpuGraph graph = VTFixture.waitForWindow(CpuGraph.class, 5000);

		// reader ran on CPU 1 from 100 µs until thread 3 took the CPU at 650000 µs, thread 3 until
		// main came at 700010 µs, main 10 µs; the run is 0.9 s
		CpuVPData vp = new CpuVPData(-1);
		// Worked out as (650000 - 100) for reader + (700010 - 650000) for thread 3 + 10 for main =
		// 649900 + 50010 + 10 = 699920.
		assertEquals(699920.0, vp.getCPUTime(1, false), 0.5);
		// 699920 out of the 900000 µs run is 77.769 %.
		assertEquals(77.77, vp.getCPUPercent(1), 0.01);
		Vector onCpu1 = vp.getThreadsOnThisCPU(1, true);
		assertEquals(3, onCpu1.size());
		CpuObjectData reader = (CpuObjectData)onCpu1.elementAt(1);
		assertEquals("reader", reader.m_threadName);
		// Reader's share is 649900 / 900000 = 0.7221 of the run.
		assertEquals(0.7221, reader.m_percent, 0.0001);
		assertEquals(250050.0, vp.getCPUTime(0, false), 0.5);

		// a click on CPU 1's row opens its details window
		final Rectangle[] row = new Rectangle[1];
		VTFixture.waitFor("CPU rows drawn", 5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Vector hits = (Vector)field(graph, "m_hits");
				for (int i = 0; i < hits.size(); i++) {
					CpuGraph.Hit h = (CpuGraph.Hit)hits.elementAt(i);
					// The hit with type 39 and id 1 is taken as CPU 1's row, and the window opened
					// below reports the same pair.
					if (h.m_type == 39 && h.m_id == 1)
						row[0] = h.m_rect;
				}
				// Hits exist only once the rows are drawn, which is why this is polled.
				return row[0] != null;
			}
		});
		final Component canvas = (Component)field(graph, "m_canvas");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// Pressed 2 pixels inside the row's rectangle, in canvas coordinates, so the hit
				// lookup finds that row.
				canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), 0, row[0].x + 2, row[0].y + 2, 1, false));
			}
		});
		CpuAttributeWindow w = VTFixture.waitForWindow(CpuAttributeWindow.class, 5000);
		assertEquals(39, w.getObject().type());
		assertEquals(1L, w.getObject().id());
		// The second attribute shows the percentage with three decimals, the same 77.769 as above.
		assertEquals("77.769 %", w.getObject().getAttributes()[1].m_string);
	}

	/**
	 * Searches nested containers depth-first. It returns the first Label whose text starts with
	 * start, or null if none does, so callers can poll until the label appears.
	 */
	private static String labelText(Container c, String start) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Label && ((Label)all[i]).getText().startsWith(start))
				return ((Label)all[i]).getText();
			if (all[i] instanceof Container) {
				String s = labelText((Container)all[i], start);
				if (s != null)
					return s;
			}
		}
		return null;
	}

	@Test
	public void variableColumnAtEndOpensDataLayoutWithZoom() throws Exception {
		play("threads.trc");
		assertTrue(ControlPanel.isMemoryLayoutAvailable());
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.objectBrowser_Action(null);
			}
		});
		final ObjectBrowser browser = VTFixture.waitForWindow(ObjectBrowser.class, 5000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// Tab 1 holds the mutex table used below.
				browser.tabPanel.setCurrentTab(1, true);
				browser.RefreshCurrentTable();
			}
		});
		final ResizeableJCTable table = browser.m_mutexPanel.m_table;
		VTFixture.waitFor("mutex rows", 5000, new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the table is on screen and row 1, column 2 reads list_lock.
				return table.isShowing() && "list_lock".equals(String.valueOf(table.getCell(1, 2)));
			}
		});
		// the user clicks list_lock in the Variable column
		VTFixture.onAWT(new Runnable() {
			public void run() {
				Point cell = table.getPosition(1, 2, null);
				Point label = table.getPosition(-1, 2, null);
				int x = cell.x + 3;
				// y is measured from the column labels' row and x from the cell's left edge, each
				// 3 pixels inward.
				int y = cell.y - label.y + 3;
				table.mouseDown(new Event(table, System.currentTimeMillis(), Event.MOUSE_DOWN, x, y, 0, 0), x, y);
			}
		});
		final MemoryLayout layout = VTFixture.waitForWindow(MemoryLayout.class, 5000);
		BaseData selected = (BaseData)field(layout, "m_selectedObject");
		assertEquals("list_lock", selected.m_variableName);
		// 0x5000 is the page list_lock is expected to be on.
		assertEquals(0x5000L, ((Long)field(layout, "m_selectedPage")).longValue());
		assertEquals(" 2 data pages of 4096 bytes, 2 objects, zoom 1x", labelText(layout, " 2 data pages"));

		press(layout.zoomInButton);
		VTFixture.waitFor("zoom 2x", 5000, new Callable<Boolean>() {
			public Boolean call() {
				String s = labelText(layout, " 2 data pages");
				return s != null && s.endsWith("zoom 2x");
			}
		});
		assertTrue(layout.zoomOutButton.isEnabled());
	}

	@Test
	public void missingImageIsAskedForAndTheChosenFileLoaded() throws Exception {
		ImageMissingDialog d = startPlay("threads.trc");
		assertEquals("/nowhere/threads", d.imageName.getText());
		press(d.yesButton);
		final VTUnixDirectoryDialog files = VTFixture.waitForWindow(VTUnixDirectoryDialog.class, 5000);
		// A path relative to the working directory, made absolute to match the program file
		// reported afterwards.
		final String image = new File("stubs/phil").getAbsolutePath();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				files.selectionField.setText(image);
			}
		});
		press(files.okButton);
		waitClosed(d);
		waitForState(ControlPanel.STATE_EOF);
		assertEquals(image, ProgramModel.getInstance().getProgramFile());
		assertEquals(image, s_cp.programNameLabel.getText());
		// The chosen image's symbols now answer the lookup, and its first result is phil.
		assertEquals("phil", ProgramModel.getEventDB().SymbolFind(25, "*", null, null)[0]);

		// "Don't ask again during this run"
		d = startPlay("threads.trc");
		// Still true before this answer, so the false value below comes from the checked box.
		assertTrue(((Boolean)field(s_cp, "m_askAboutImages")).booleanValue());
		d.dontAskCheck.setState(true);
		press(d.noButton);
		waitClosed(d);
		waitForState(ControlPanel.STATE_EOF);
		assertFalse(((Boolean)field(s_cp, "m_askAboutImages")).booleanValue());
		// Declining leaves the header's path as the program file.
		assertEquals("/nowhere/threads", ProgramModel.getInstance().getProgramFile());
	}

	/** The engine marks a missing image (0x08) and each object put on a data page (0x800). */
	@Test
	public void engineFlagsMissingImageAndDataPages() throws Exception {
		EventDB db = new EventDB(null, null, System.getProperty("java.io.tmpdir"), null, "test");
		db.FileOpen(VTFixture.resource("threads.trc"));
		Vector events = new Vector();
		try {
			EventData ev;
			// Reading stops at null or at EOFException, whichever the engine gives at the end.
			while ((ev = db.EventGetNext(100)) != null)
				events.addElement(ev);
		} catch (EOFException e) {
		}
		for (int i = 0; i < events.size(); i++) {
			EventData ev = (EventData)events.elementAt(i);
			boolean init = ev.m_eventName.equals("mutex.init");
			// Bit 0x800 must be set on mutex.init events only, and bit 0x08 only on event number
			// 1.
			assertEquals(ev.m_eventName, init, (ev.m_action & 0x800) != 0);
			assertEquals(ev.m_eventName, ev.m_eventNum == 1, (ev.m_action & 0x08) != 0);
		}

		try {
			// Loading the missing image must fail, while loading the existing stub must succeed.
			db.MissingFileLoad("/nowhere/threads", true);
			fail("a missing file cannot be loaded");
		} catch (FileNotFoundException e) {
		}
		db.MissingFileLoad(new File("stubs/phil").getAbsolutePath(), true);
		assertEquals("phil", db.SymbolFind(25, "*", null, null)[0]);

		// a trace whose image is where its header says is not questioned
		File trace = File.createTempFile("found", ".trc");
		trace.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(trace), "UTF-8");
		// A minimal tab-separated trace whose header and trace.init.process both name the trace
		// file itself, so the image they name exists.
		w.write("VTTRACE\t1\t" + trace.getPath() + "\t1\t8192\t1\n"
			+ "E\t0\t1\t0\ttrace.init.process\t0\t0\t-\t" + trace.getPath() + "\n"
			+ "E\t5\t1\t0\tthread.init\t20\t1\t-\tmain\t0\n"
			+ "E\t9\t1\t0\ttrace.destroy\t0\t0\t-\n");
		w.close();
		db.FileOpen(trace.getPath());
		EventData first = db.EventGetNext(100);
		// With the image found, the first event's action is 0x10 alone, without the 0x08 bit.
		assertEquals(0x10, first.m_action);
		// The thread.init event puts nothing on a data page, so it has no 0x800 bit.
		assertEquals(0, db.EventGetNext(100).m_action & 0x800);
	}
}
