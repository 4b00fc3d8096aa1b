import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.dec.vt.lib.EventData;

import jclass.bwt.JCActionEvent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * View > Events, Find, the event popup and details, the call stack popup and the source view
 * (issue 8) on src/test/resources/events.trc: 8/9 Thread_2 locks lock_a, lock_b; 14/15 Thread_3
 * locks lock_b, lock_a; 16 the violation; 24 Thread_1 locks lock_a; 26 trace.destroy. Its symbols
 * name eventsrc/events.c (worker line 20, worker2 line 26) and missing.c, which is nowhere.
 */
public class EventWindowTest {
	/**
	 * One control panel and event window are shared by all tests; setUp brings them back to a
	 * known state.
	 */
	private static ControlPanel s_cp;
	private static EventWindow s_ew;

	@BeforeClass
	public static void setUpClass() throws Exception {
		s_cp = VTFixture.start();
		// Only eventsrc is searched, so events.c resolves there and missing.c resolves nowhere.
		SourceDirList.getInstance().clear();
		SourceDirList.getInstance().addDirectory(VTFixture.resource("eventsrc"));
		onAWT(new Runnable() {
			public void run() {
				s_cp.miEventWindow_Action(null);
			}
		});
		s_ew = VTFixture.waitForWindow(EventWindow.class, 5000);
	}

	/** Every test starts on the complete replay, without filter. */
	@Before
	public void setUp() throws Exception {
		// A test left mid-replay is stopped before the next replay is started.
		if (s_cp.getAppState() == ControlPanel.STATE_REPLAYING
			|| s_cp.getAppState() == ControlPanel.STATE_PAUSED_REPLAY) {
			stop();
		}
		// Replays the whole trace whenever the last run did not reach the end, so every test sees
		// events 1 to 26.
		if (s_cp.getAppState() != ControlPanel.STATE_EOF)
			playToTheEnd();
		// Show All drops any filter a previous test applied.
		apply("m_clear");
	}

	private static void onAWT(Runnable r) throws Exception {
		VTFixture.onAWT(r);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so the superclasses are searched in
		// turn.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static String labels(Container c) {
		StringBuffer sb = new StringBuffer();
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			// Nested containers are searched too, so labels inside panels are included, each
			// followed by a space.
			if (all[i] instanceof Label)
				sb.append(((Label)all[i]).getText()).append(' ');
			else if (all[i] instanceof Container)
				sb.append(labels((Container)all[i]));
		}
		return sb.toString();
	}

	/** File > Play Trace File, Play; answers the image question with No. */
	private static void play(final int speed) throws Exception {
		// Runs off the test thread so the test can wait for the dialog it opens.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miReplay_Action(null);
			}
		});
		final ReplayDialog dialog = VTFixture.waitForWindow(ReplayDialog.class, 5000);
		onAWT(new Runnable() {
			public void run() {
				try {
					s_cp.speedSlider.setValue(speed);
				} catch (java.beans.PropertyVetoException e) {
				}
				s_cp.speedSlider_actionPerformed(null);
				dialog.logComboBox.setText(VTFixture.resource("events.trc"));
				dialog.replayButton_Action(null, true);
			}
		});
	}

	/** The trace's image is nowhere: No to "specify a different one?". */
	private static void answerImageQuestion() throws Exception {
		// showing() gives null while no question is up, so this may be polled repeatedly.
		final ImageMissingDialog d = VTFixture.showing(ImageMissingDialog.class);
		if (d != null)
			onAWT(new Runnable() {
				public void run() {
					d.noButton_Action(null);
				}
			});
	}

	/** Waits for the alarm of the violation and returns it. */
	private static AlarmDialog waitForAlarm() throws Exception {
		VTFixture.waitFor("the alarm", 15000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The image question may come at any point before the alarm; answering it inside
				// the poll keeps the replay moving.
				answerImageQuestion();
				return VTFixture.showing(AlarmDialog.class) != null;
			}
		});
		return VTFixture.showing(AlarmDialog.class);
	}

	private static void playToTheEnd() throws Exception {
		play(10);
		final AlarmDialog alarm = waitForAlarm();
		onAWT(new Runnable() {
			public void run() {
				// OK on the alarm lets the replay run on to the end.
				alarm.okButton_Action(null);
			}
		});
		waitForState(ControlPanel.STATE_EOF);
	}

	/** Waits for the state (at the end, until another run can start). */
	private static void waitForState(final int state) throws Exception {
		VTFixture.waitFor("state " + state, 15000, new Callable<Boolean>() {
			public Boolean call() {
				// A paused replay is enough; any other state must also have the model at EOF
				// before another run can start.
				return s_cp.getAppState() == state && (state == ControlPanel.STATE_PAUSED_REPLAY
					|| ProgramModel.getInstance().getState() == ProgramModel.STATE_AT_EOF);
			}
		});
		VTFixture.flush();
	}

	private static String status() throws Exception {
		return ((Label)field(s_ew.m_searchBar, "m_status")).getText();
	}

	/** Stop: the replay ends as terminated. */
	private static void stop() throws Exception {
		onAWT(new Runnable() {
			public void run() {
				s_cp.stopButton_actionPerformed(null);
			}
		});
		waitForState(ControlPanel.STATE_TERMINATED);
	}

	/** Presses Apply (m_apply) or Show All (m_clear) in the filter bar; waits for the search. */
	private static void apply(String button) throws Exception {
		final Object b = field(s_ew.m_filterBar, button);
		onAWT(new Runnable() {
			public void run() {
				// The bar tells its buttons apart by the event source, so the real button object
				// is passed.
				s_ew.m_filterBar.actionPerformed(new ActionEvent(b, 0, ""));
			}
		});
		VTFixture.waitFor("the filter", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return s_ew.m_searchBar.getSearchState() == 0;
			}
		});
		VTFixture.flush();
	}

	/** The event numbers listed in the window's table, top to bottom. */
	private static String rows() throws Exception {
		StringBuffer sb = new StringBuffer();
		EventTable t = (EventTable)field(s_ew, "m_table");
		for (int r = 0; r < t.getNumRows(); r++) {
			// Rows without an event are skipped.
			EventData e = (EventData)t.getUserdata(r, EventWindow.TIME_COLUMN);
			if (e != null)
				sb.append(sb.length() > 0 ? "," : "").append(e.m_eventNum);
		}
		return sb.toString();
	}

	/** Presses the mouse on the cell of an event (button 3: the right button). */
	private static void click(final long eventNum, final int col, final int button) throws Exception {
		final EventTable t = (EventTable)field(s_ew, "m_table");
		onAWT(new Runnable() {
			public void run() {
				// Positioned first so the event has a row; the loop relies on finding it.
				s_ew.positionToEvent(eventNum);
				int row = 0;
				while (((EventData)t.getUserdata(row, EventWindow.TIME_COLUMN)).m_eventNum != eventNum)
					row++;
				Component area = t.getComponent(0);
				Rectangle r = new Rectangle();
				t.getBounds(row, col, r);
				// The cell rectangle is offset by the inner area, 4 px in and vertically centred;
				// only button 3 counts as a popup trigger.
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					button, area.getX() + r.x + 4, area.getY() + r.y + r.height / 2, 1,
					button == InputEvent.BUTTON3_MASK));
			}
		});
	}

	private static MenuItem item(PopupMenu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getLabel().equals(label))
				return menu.getItem(i);
		fail("no item " + label);
		// Never reached: fail() throws.
		return null;
	}

	/** Chooses an item of the window's event popup, as the menu does. */
	private static void choose(String label) throws Exception {
		final EventPopup popup = (EventPopup)field(s_ew, "m_popup");
		final MenuItem item = item(popup, label);
		onAWT(new Runnable() {
			public void run() {
				popup.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
			}
		});
	}

	private static long[] hilighted() throws Exception {
		// Flushed first so a highlight from pending work is included.
		VTFixture.flush();
		return (long[])field(s_ew, "m_hilighted");
	}

	/** The line the source viewer selects in file; hides the viewer. */
	private static String shownSource(final String file) throws Exception {
		final SourceView view = SourceView.getInstance();
		VTFixture.waitFor("source " + file, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return view.isShowing() && view.getTitle().endsWith(file);
			}
		});
		String text = view.sourceText.getText();
		int start = view.sourceText.getSelectionStart();
		// The selection must span exactly one whole line, its newline included.
		assertEquals(text.indexOf('\n', start) + 1, view.sourceText.getSelectionEnd());
		onAWT(new Runnable() {
			public void run() {
				view.setVisible(false);
				// Title cleared so the next wait cannot match the previous file.
				view.setTitle("");
			}
		});
		return text.substring(start, text.indexOf('\n', start));
	}

	/** Waits for a message box, returns its text and presses OK. */
	private static String message() throws Exception {
		final QuestionDialog d = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		// The first button is OK.
		final Button ok = ((Button[])field(d, "m_buttons"))[0];
		// Read before OK closes the box.
		String text = labels(d);
		onAWT(new Runnable() {
			public void run() {
				d.button_Action(new ActionEvent(ok, 0, "OK"));
			}
		});
		return text;
	}

	/** Opens Find... in the window and fills in causal thread, event type and related object. */
	private static EventWindowFindDialog openFind(String thread, String event, String object) throws Exception {
		onAWT(new Runnable() {
			public void run() {
				s_ew.findButton_Action(null);
			}
		});
		final EventWindowFindDialog d = VTFixture.waitForWindow(EventWindowFindDialog.class, 5000);
		((VTComboBox)field(d, "m_threadFind")).setText(thread);
		((VTComboBox)field(d, "m_eventFind")).setText(event);
		((VTComboBox)field(d, "m_objectFind")).setText(object);
		return d;
	}

	/** Presses Find up or down, waits; returns the event hit, or 0. */
	private static long find(final EventWindowFindDialog d, final boolean up) throws Exception {
		// Kept so a miss can be checked to leave the same array instance.
		final long[] before = hilighted();
		onAWT(new Runnable() {
			public void run() {
				String command = up ? "Find Up" : "Find Down";
				d.new UpDownPressedAction().actionPerformed(new JCActionEvent(d, ActionEvent.ACTION_PERFORMED, command, 0));
			}
		});
		((Thread)field(d, "findThread")).join(5000);
		// The search runs on findThread, joined above for up to 5 s; the highlight then holds the
		// hit.
		long[] now = hilighted();
		String text = ((Label)field(d, "statusLineLabel")).getText();
		if (text.startsWith("Did not find any matches")) {
			// Same instance, not just equal contents: a miss must not touch the highlight.
			assertSame(before, now);
			return 0;
		}
		assertEquals("", text);
		assertEquals(1, now.length);
		// The hit must be one of the listed rows.
		assertTrue(rows().indexOf(Long.toString(now[0])) >= 0);
		return now[0];
	}

	private static String finds(EventWindowFindDialog d, boolean up, int times) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; i++)
			sb.append(i > 0 ? "," : "").append(find(d, up));
		return sb.toString();
	}

	private static void closeFind(final EventWindowFindDialog d) throws Exception {
		onAWT(new Runnable() {
			public void run() {
				d.cancelButton_ActionPerformed(null);
			}
		});
	}

	// J28: the table follows the replay and shows play, pause and the end of the run.
	@Test
	public void eventsFollowTheReplay() throws Exception {
		play(3);
		final AlarmDialog alarm = waitForAlarm();
		// The replay pauses at the violation, event 16, with the alarm up.
		waitForState(ControlPanel.STATE_PAUSED_REPLAY);
		VTFixture.waitFor("the violation listed", 5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return status().startsWith(" 16 events");
			}
		});
		assertTrue(status(), status().endsWith("Paused"));
		assertTrue(rows().endsWith(",15,16"));

		// Dismiss, View > Events: the new window lists the run so far.
		onAWT(new Runnable() {
			public void run() {
				s_ew.dismissButton.dispatchEvent(new ActionEvent(s_ew.dismissButton, ActionEvent.ACTION_PERFORMED, "Dismiss"));
			}
		});
		assertFalse(s_ew.isDisplayable());
		onAWT(new Runnable() {
			public void run() {
				s_cp.miEventWindow_Action(null);
			}
		});
		s_ew = VTFixture.waitForWindow(EventWindow.class, 5000);
		// A new window picks up the 16 events already seen.
		assertTrue(status(), status().startsWith(" 16 events"));
		onAWT(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		assertTrue(status(), status().endsWith("Running"));
		assertFalse(alarm.isShowing());
		VTFixture.waitFor("more events", 5000, new Callable<Boolean>() {
			public Boolean call() {
				// More than 17, so the run has moved past the violation before Stop.
				return s_cp.getNumEvents() > 17;
			}
		});
		stop();
		assertFalse(status(), status().endsWith("Running") || status().endsWith("Paused"));
		long last = s_cp.getNumEvents();
		// After Stop the last row is the last event received.
		assertTrue(rows().endsWith("," + last));

		playToTheEnd();
		assertTrue(status(), status().startsWith(" 26 events, showing "));
		assertTrue(rows().endsWith(",24,25,26"));
	}

	// The scrollbar's end and full thumb follow a range of more than its 30 first positions.
	@Test
	public void scrollbarReachesTheEndOfALongRange() throws Exception {
		VTScrollbar sb = new VTScrollbar();
		// A maximum of 100 is past the first 30 positions; the end is 99, one less than the
		// maximum, and the full thumb is 100.
		sb.setMaximum(100);
		sb.scrollToEnd();
		assertEquals(99, sb.getValue());
		sb.fullScrollbar();
		assertEquals(100, sb.getVisibleAmount());
	}

	// J28: the filter bar (threads, events, objects) and its histories, shared with Find.
	@Test
	public void filterBarListsTheMatches() throws Exception {
		s_ew.m_filterBar.m_threads.setText("Thread_3");
		apply("m_apply");
		// Thread_3's events in the trace are 13 to 19.
		assertEquals("13,14,15,16,17,18,19", rows());
		assertTrue(status(), status().startsWith(" 7 matching events of 26"));

		s_ew.m_filterBar.m_threads.setText("*");
		s_ew.m_filterBar.m_events.setText("mutex.unlock");
		s_ew.m_filterBar.m_objects.setText("lock_a");
		apply("m_apply");
		// lock_a is unlocked at 11, 17 and 25.
		assertEquals("11,17,25", rows());

		EventWindowFindDialog d = openFind("", "*", "*");
		VTComboBox threads = (VTComboBox)field(d, "m_threadFind");
		// Find's thread history is shared with the filter bar, so the Thread_3 just entered is
		// offered.
		threads.select("Thread_3");
		assertEquals("Thread_3", threads.getText());
		closeFind(d);
	}

	// J29: Find up and down by event type from the ends of the list, then "no more"; by thread.
	@Test
	public void findUpAndDown() throws Exception {
		EventWindowFindDialog d = openFind("*", "mutex.lock", "*");
		// Up from the end lists the locks in reverse, then 0; down then continues after the last
		// hit, 8, so 9 comes first.
		assertEquals("24,15,14,9,8,0", finds(d, true, 6));
		assertTrue(((Label)field(d, "statusLineLabel")).getText().endsWith("in up direction"));
		assertEquals("9,14,15,24,0", finds(d, false, 5));
		closeFind(d);

		d = openFind("*", "mutex.lock", "*");
		// A new dialog searching down starts at the top; up afterwards continues from 24.
		assertEquals("8,9,14,15,24,0", finds(d, false, 6));
		assertEquals("15,14", finds(d, true, 2));
		closeFind(d);

		d = openFind("Thread_2", "*", "*");
		// Thread_2's last events going up are 12, 11, 10.
		assertEquals("12,11,10", finds(d, true, 3));
		closeFind(d);
	}

	// J29: no match at all.
	@Test
	public void findWithoutMatch() throws Exception {
		EventWindowFindDialog d = openFind("*", "rwlock", "*");
		assertEquals(0, find(d, true));
		// The texts spell the direction "up" and "Down"; asserted as shown.
		assertEquals("Did not find any matches in up direction", ((Label)field(d, "statusLineLabel")).getText());
		assertEquals(0, find(d, false));
		assertEquals("Did not find any matches in Down direction", ((Label)field(d, "statusLineLabel")).getText());
		closeFind(d);
	}

	// J29: matches at the first and at the last event, in both directions.
	@Test
	public void findAtTheFirstAndLastEvent() throws Exception {
		for (int i = 0; i < 4; i++) {
			EventWindowFindDialog d = openFind("*", i < 2 ? "trace.init.process" : "trace.destroy", "*");
			// i 0 and 1 look for the first event, 2 and 3 for the last; even i search up; the only
			// match is found, then 0.
			assertEquals(i < 2 ? "1,0" : "26,0", finds(d, i % 2 == 0, 2));
			closeFind(d);
		}
	}

	// J29: by related object, and within the window's filter.
	@Test
	public void findOnAnObject() throws Exception {
		EventWindowFindDialog d = openFind("*", "mutex.lock", "lock_b");
		// lock_b is locked at 9 and 14.
		assertEquals("9,14,0", finds(d, false, 3));
		closeFind(d);

		s_ew.m_filterBar.m_threads.setText("Thread_3");
		apply("m_apply");
		d = openFind("*", "mutex.lock", "*");
		// The window's filter limits Find to Thread_3's locks, 15 and 14.
		assertEquals("15,14,0", finds(d, true, 3));
		closeFind(d);
	}

	// J29: Find while the replay runs offers to pause it; Cancel lets it run again.
	@Test
	public void findPausesARunningReplay() throws Exception {
		play(0);
		// opened before the events come (the image question holds the first)
		final EventWindowFindDialog d = openFind("*", "*", "*");
		VTFixture.waitFor("two events listed", 5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				answerImageQuestion();
				return rows().indexOf(",") > 0;
			}
		});
		// pressed as a click does, on the AWT thread: what the button does after the question (pause)
		// then comes before the test's next step, not at some later time on a thread of its own
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				d.new UpDownPressedAction().actionPerformed(new JCActionEvent(d, ActionEvent.ACTION_PERFORMED, "Find Up", 0));
			}
		});
		// OK on this question pauses the replay.
		assertTrue(message().startsWith("The application is in a running state"));
		VTFixture.waitFor("paused", 5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return s_cp.getStateString().equals("Paused")
					&& status().startsWith(" " + ProgramModel.getEventDB().EventLast() + " events");
			}
		});
		// At least two events were listed before the pause.
		assertTrue(find(d, true) >= 2);
		assertEquals("Paused", s_cp.getStateString());
		closeFind(d);
		// Cancel on Find resumes the replay it paused.
		assertEquals(ControlPanel.STATE_REPLAYING, s_cp.getAppState());
		assertEquals("Playing", s_cp.getStateString());
		stop();
	}

	// J31, J30, J34: the popup on a violation and on an event.
	@Test
	public void eventPopup() throws Exception {
		click(16, 1, InputEvent.BUTTON3_MASK);
		EventPopup popup = (EventPopup)field(s_ew, "m_popup");
		assertTrue(item(popup, "Show Related Events").isEnabled());
		choose("Show Related Events");
		// The violation's related events: both pairs of locks and the violation itself.
		assertEquals("[8, 9, 14, 15, 16]", Arrays.toString(hilighted()));
		choose("Event Details");
		EventAttributes details = VTFixture.waitForWindow(EventAttributes.class, 5000);
		assertEquals(16, details.getEvent().m_eventNum);
		details.shutdown();

		click(8, 1, InputEvent.BUTTON3_MASK);
		// Event 8 is no violation, so the item is disabled.
		assertFalse(item(popup, "Show Related Events").isEnabled());
		choose("Event Details");
		details = VTFixture.waitForWindow(EventAttributes.class, 5000);
		assertEquals(8, details.getEvent().m_eventNum);
		assertEquals("[libc_lock(), worker()  \"events.c\":20, main()  \"events.c\":12]",
			Arrays.toString(details.stackList.getItems()));
		details.shutdown();

		choose("Thread Snapshot");
		ThreadState snapshot = VTFixture.waitForWindow(ThreadState.class, 5000);
		assertTrue(snapshot.getTitle(), snapshot.getTitle().startsWith("Thread Snapshot"));
		snapshot.setVisible(false);

		choose("Event Source");
		assertEquals("{\tpthread_mutex_lock(&lock_a);\t/* worker */", shownSource("events.c"));

		choose("View Events");
		assertEquals("[8]", Arrays.toString(hilighted()));

		choose("Copy");
		EventData e = ProgramModel.getEventDB().EventGetData(8);
		// Copy puts the event's time and type on the clipboard.
		assertEquals(Util.formatTime(e.m_time, 1) + " mutex.lock",
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	// J32, J33: the call stack popup on the Function column; a frame with source opens it.
	@Test
	public void callStackPopupOpensSource() throws Exception {
		click(15, 3, InputEvent.BUTTON3_MASK);
		EventTable t = (EventTable)field(s_ew, "m_table");
		final CallStackPopup stack = (CallStackPopup)field(t, "m_callStackPopup");
		PopupMenu menu = (PopupMenu)field(stack, "m_callStackPopup");
		// Two frames: helper without source, disabled; worker2 with source.
		assertEquals(2, menu.getItemCount());
		assertFalse(item(menu, "helper").isEnabled());
		final MenuItem worker2 = item(menu, "worker2");
		assertTrue(worker2.isEnabled());
		onAWT(new Runnable() {
			public void run() {
				stack.actionPerformed(new ActionEvent(worker2, ActionEvent.ACTION_PERFORMED, "worker2"));
			}
		});
		assertEquals("static void *worker2(void *arg) { helper(); return 0; }", shownSource("events.c"));
		// Edit is enabled only while EDITOR is set and not empty.
		assertEquals(System.getenv("EDITOR") != null && System.getenv("EDITOR").length() > 0,
			SourceView.getInstance().editButton.isEnabled());

		// A left click on the Function column opens the source directly.
		click(8, 3, InputEvent.BUTTON1_MASK);
		assertEquals("{\tpthread_mutex_lock(&lock_a);\t/* worker */", shownSource("events.c"));
	}

	// J32, J33: a file that is in no source directory.
	@Test
	public void missingSourceIsReported() throws Exception {
		final EventData e15 = ProgramModel.getEventDB().EventGetData(15);
		onAWT(new Runnable() {
			public void run() {
				EventAttributesFactory.getInstance().getEventAttributes(e15).setVisible(true);
			}
		});
		final EventAttributes details = VTFixture.waitForWindow(EventAttributes.class, 5000);
		// Frame 0 of event 15 names missing.c.
		details.stackList.select(0);
		// Off the test thread so message() can press OK while the call waits.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				details.stackList_Action(null);
			}
		});
		assertTrue(message().startsWith("Cannot find source file: missing.c."));
		details.shutdown();

		// With no source directory events.c cannot be found; finally restores eventsrc for later
		// tests.
		SourceDirList.getInstance().clear();
		try {
			VTFixture.inBackground(new Runnable() {
				public void run() {
					EventAttributes.displayEventSource(8, s_ew);
				}
			});
			assertTrue(message().startsWith("Cannot display source.  Unable to find the file events.c"));
		} finally {
			SourceDirList.getInstance().addDirectory(VTFixture.resource("eventsrc"));
		}
	}
}
