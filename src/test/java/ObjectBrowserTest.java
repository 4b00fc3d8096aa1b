import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import jclass.util.JCString;

import org.junit.Before;
import org.junit.Test;

/**
 * The Object Browser, the details windows and the object popup, used as a user does after
 * playing objects.trc. That trace stops (no trace.destroy) while Thread_2 owns "table lock"
 * (m_lock) and reads rw_table, Thread_3 waits for "table lock", Thread_4 waits on c_ready with
 * m_data, Thread_1 reads rw_table and then blocks in the system object it named "disk"; m_tmp
 * and Thread_5 are gone. Its symbols name objects.c.
 */
public class ObjectBrowserTest {
	/**
	 * A fresh control panel and browser for each test, through setUp.
	 */
	private ControlPanel m_cp;
	private ObjectBrowser m_browser;

	@Before
	public void setUp() throws Exception {
		m_cp = VTFixture.start();
		// objects.c is found only through this list. One test clears it to get the missing-source
		// message.
		SourceDirList.getInstance().clear();
		SourceDirList.getInstance().addDirectory(VTFixture.resource(""));
		// Deleted objects are hidden by default, so m_tmp and Thread_5 are absent unless a test
		// turns the option on.
		GlobalState.getInstance().set("ShowDeletedObjects", false);
		// Details windows left open by earlier tests would otherwise be among the windows waited
		// for or reused.
		closeAll(AttributeWindow.class);
		play("objects.trc");
		onAWT(new Runnable() {
			public void run() {
				m_cp.objectBrowser_Action(null);
			}
		});
		m_browser = VTFixture.waitForWindow(ObjectBrowser.class, 5000);
		showTab(0);
	}

	private static void onAWT(Runnable r) throws Exception {
		VTFixture.onAWT(r);
	}

	/** Closes the (pinned) windows of a class that a replay leaves open. */
	private static void closeAll(final Class<? extends Window> c) throws Exception {
		onAWT(new Runnable() {
			public void run() {
				Window[] all = Window.getWindows();
				for (int i = 0; i < all.length; i++)
					if (c.isInstance(all[i]) && all[i].isShowing())
						((ViewInterface) all[i]).shutdown();
			}
		});
	}

	/** File > Play Trace File, Play, No to the missing image, and wait for the end of the trace. */
	private void play(final String trace) throws Exception {
		// In the background because the menu action opens the modal ReplayDialog.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				m_cp.miReplay_Action(null);
			}
		});
		final ReplayDialog dialog = VTFixture.waitForWindow(ReplayDialog.class, 5000);
		onAWT(new Runnable() {
			public void run() {
				dialog.logComboBox.setText(VTFixture.resource(trace));
				dialog.replayButton_Action(null, true);
			}
		});
		declineMissingImage();
		waitForEnd();
	}

	/** The trace's program is not on this machine: No, it is not asked for. */
	private static void declineMissingImage() throws Exception {
		final ImageMissingDialog question = VTFixture.waitForWindow(ImageMissingDialog.class, 5000);
		// Queued without waiting; the caller waits for the end of the trace instead.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				question.noButton_Action(null);
			}
		});
	}

	private void waitForEnd() throws Exception {
		VTFixture.waitFor("end of the trace", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// objects.trc has no trace.destroy, so either end state counts as the end.
				return m_cp.getAppState() == ControlPanel.STATE_EOF
					|| m_cp.getAppState() == ControlPanel.STATE_TERMINATED;
			}
		});
		VTFixture.flush(); // the last view updates are queued there
	}

	private void showTab(final int tab) throws Exception {
		onAWT(new Runnable() {
			public void run() {
				m_browser.tabPanel.setCurrentTab(tab, true);
			}
		});
	}

	/** The text of a cell, once the table has filled it. */
	private static String text(final ResizeableJCTable table, final int row, final int col) throws Exception {
		// Fails the test if the cell stays null for 5 s.
		VTFixture.waitFor("cell " + row + "," + col, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return table.getCell(row, col) != null;
			}
		});
		Object cell = table.getCell(row, col);
		// Cells hold either a JCString or another object, which is shown through toString.
		return cell instanceof JCString ? ((JCString) cell).getString() : cell.toString();
	}

	/** The texts of one column. */
	private static String column(ResizeableJCTable table, int col) throws Exception {
		StringBuffer sb = new StringBuffer();
		// The texts are joined with commas; a table with no rows gives "".
		for (int row = 0; row < table.getNumRows(); row++)
			sb.append(row == 0 ? "" : ",").append(text(table, row, col));
		return sb.toString();
	}

	private static int rowOf(ResizeableJCTable table, int col, String value) throws Exception {
		for (int row = 0; row < table.getNumRows(); row++)
			if (text(table, row, col).equals(value))
				return row;
		fail(value + " not listed");
		return -1;
	}

	/** Presses the mouse on a cell (row -1: a column label); button 3 is the right button. */
	private static void click(final ResizeableJCTable table, final int row, final int col, final int button)
		throws Exception {
		onAWT(new Runnable() {
			public void run() {
				// getBounds gives the cell relative to the table's first child, so that child's
				// offset is added. The press lands 4 px in and at the cell's vertical middle.
				Component area = table.getComponent(0);
				Rectangle r = new Rectangle();
				table.getBounds(row, col, r);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), button, area.getX() + r.x + 4,
					area.getY() + r.y + r.height / 2, 1, button == InputEvent.BUTTON3_MASK));
			}
		});
	}

	private static void click(ResizeableJCTable table, int row, int col) throws Exception {
		click(table, row, col, InputEvent.BUTTON1_MASK);
	}

	/** Clicks an object's name in a browser tab and returns its details window. */
	private AttributeWindow open(ObjectBrowserPanel panel, String name) throws Exception {
		int row = rowOf(panel.m_table, 0, name);
		click(panel.m_table, row, 0);
		// The window is reached through the row's object, which also proves that the click
		// attached it.
		AttributeWindow w = panel.getObject(row, 0).getAttributeWindow();
		assertNotNull(name + " has no window", w);
		assertTrue(w.isShowing());
		return w;
	}

	/** The value shown for an attribute on a Details tab. */
	private static String detail(AttrPanel panel, String name) {
		Component[] c = panel.getComponents();
		// Each name label is followed by its value label; i + 1 < length keeps the pair inside the
		// array.
		for (int i = 0; i + 1 < c.length; i++)
			if (c[i] instanceof Label && ((Label) c[i]).getText().equals(name + ":"))
				return ((Label) c[i + 1]).getText();
		fail("no attribute " + name);
		return null;
	}

	/** The menu's item with the label, also in a submenu. */
	private static MenuItem item(Menu menu, String label) {
		// Depth-first through submenus; returns null when no item has the label.
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getLabel().equals(label))
				return item;
			if (item instanceof Menu) {
				MenuItem sub = item((Menu) item, label);
				if (sub != null)
					return sub;
			}
		}
		return null;
	}

	/** Picks an item of a popup menu. */
	private static void choose(final ObjectPopup popup, String label) throws Exception {
		final MenuItem item = item(popup, label);
		assertNotNull("no item " + label, item);
		assertTrue(label + " is disabled", item.isEnabled());
		onAWT(new Runnable() {
			public void run() {
				// The popup's handler gets the item as source and the item's own command.
				popup.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
			}
		});
	}

	/** The line at which the source viewer shows file (its selection starts there). */
	private static String shownSource(final String file) throws Exception {
		final SourceView view = SourceView.getInstance();
		VTFixture.waitFor("source " + file, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return view.isShowing() && view.getTitle().endsWith(file);
			}
		});
		String text = view.sourceText.getText();
		int start = view.sourceText.getSelectionStart();
		// The line runs from the selection start to the next newline.
		String selected = text.substring(start, text.indexOf('\n', start));
		onAWT(new Runnable() {
			public void run() {
				// Hidden and untitled so the next call's title check waits for the new view, not
				// the old one.
				view.setVisible(false);
				view.setTitle("");
			}
		});
		return selected;
	}

	private static EventAttributes detailsOf(final String eventName) throws Exception {
		final EventAttributes[] found = new EventAttributes[1];
		VTFixture.waitFor("details of " + eventName, 5000, new Callable<Boolean>() {
			public Boolean call() {
				Window[] all = Window.getWindows();
				for (int i = 0; i < all.length; i++)
					if (all[i] instanceof EventAttributes && all[i].isShowing()
						&& ((EventAttributes) all[i]).getEvent().m_eventName.equals(eventName))
						found[0] = (EventAttributes) all[i];
				return found[0] != null;
			}
		});
		return found[0];
	}

	// J25: the tabs list the objects of each kind with name, id, variable and type or routine.
	@Test
	public void browserListsTheObjectsOfEachKind() throws Exception {
		ResizeableJCTable t = m_browser.m_threadPanel.m_table;
		assertEquals("Thread_1,Thread_2,Thread_3,Thread_4", column(t, 0));
		assertEquals("1,2,3,4", column(t, 1));
		assertEquals("main,worker,worker,consumer", column(t, 3));

		showTab(1);
		t = m_browser.m_mutexPanel.m_table;
		assertEquals("table lock,m_data", column(t, 0));
		assertEquals("m_lock,m_data", column(t, 2));
		assertEquals("normal,normal", column(t, 3));

		showTab(2);
		assertEquals("c_ready", column(m_browser.m_cvPanel.m_table, 0));
		showTab(3);
		assertEquals("rw_table", column(m_browser.m_rwPanel.m_table, 0));
		showTab(4);
		assertEquals("k_ctx", column(m_browser.m_keyPanel.m_table, 2));
	}

	// J25: the list is read when the replay starts; Update reads it again.
	@Test
	public void updateReloadsTheListDuringAReplay() throws Exception {
		onAWT(new Runnable() {
			public void run() {
				m_cp.playButton_actionPerformed(null);
			}
		});
		declineMissingImage();
		waitForEnd();
		ResizeableJCTable t = m_browser.m_threadPanel.m_table;
		// The list was read when the new replay started, before any object existed. "There are
		// none." sits in row 0 without counting as a row.
		assertEquals("There are none.", text(t, 0, 0));
		assertEquals(0, t.getNumRows());

		onAWT(new Runnable() {
			public void run() {
				m_browser.refreshButton_Action(null);
			}
		});
		assertEquals("Thread_1,Thread_2,Thread_3,Thread_4", column(t, 0));
	}

	// J25: a click on a column label sorts by that column, the next one reverses the order.
	@Test
	public void columnLabelSorts() throws Exception {
		ResizeableJCTable t = m_browser.m_threadPanel.m_table;
		click(t, -1, 1);
		// The first click sorts downwards.
		assertEquals("4,3,2,1", column(t, 1));
		click(t, -1, 1);
		assertEquals("1,2,3,4", column(t, 1));
		// one direction for the table: this label sorts downwards, as the first click did
		click(t, -1, 3);
		assertEquals("worker,worker,main,consumer", column(t, 3));

		// the rows keep their objects
		click(t, 3, 0);
		assertEquals("Thread: Thread_4", VTFixture.waitForWindow(ThreadAttributeWindow.class, 5000).getTitle());
	}

	// J25: Options > Show deleted objects, then Update, adds the objects that are gone.
	@Test
	public void optionShowsDeletedObjects() throws Exception {
		VTFixture.inBackground(new Runnable() {
			public void run() {
				m_cp.miOptions_Action(null);
			}
		});
		final OptionsDialog options = VTFixture.waitForWindow(OptionsDialog.class, 5000);
		onAWT(new Runnable() {
			public void run() {
				options.DeletedObjectsBox.setState(true);
				options.OKButton_Action(null);
				// OK stores the option and Update rereads the list, both in one turn of the AWT
				// thread.
				m_browser.refreshButton_Action(null);
			}
		});
		assertEquals("Thread_1,Thread_2,Thread_3,Thread_4,Thread_5", column(m_browser.m_threadPanel.m_table, 0));
		showTab(1);
		assertEquals("table lock,m_data,m_tmp", column(m_browser.m_mutexPanel.m_table, 0));
		// Row 2 is m_tmp.
		assertEquals("recursive", text(m_browser.m_mutexPanel.m_table, 2, 3));
		AttributeWindow w = open(m_browser.m_mutexPanel, "m_tmp");
		assertEquals("Deleted", detail(w.detailTabPanel, "State"));
	}

	// J26: a click on an object opens its window: Details, Relations (with event and time), Statistics.
	@Test
	public void clickOpensTheDetailsWindow() throws Exception {
		showTab(1);
		AttributeWindow w = open(m_browser.m_mutexPanel, "table lock");
		assertTrue(w instanceof MutexAttributeWindow);
		assertEquals("Mutex: table lock", w.getTitle());

		assertEquals("Locked", detail(w.detailTabPanel, "State"));
		assertEquals("Thread_2", detail(w.detailTabPanel, "Owner"));
		assertEquals("m_lock", detail(w.detailTabPanel, "Variable"));

		ResizeableJCTable rel = w.m_relTable;
		int waiter = rowOf(rel, 0, "Waiter");
		// An object is listed in the row below its relation's heading.
		assertEquals("Thread_3", text(rel, waiter + 1, 0));
		// The time in seconds with six decimals.
		assertEquals("0.000240", text(rel, waiter + 1, 1));
		assertEquals("mutex.lock.pending", text(rel, waiter + 1, 2));
		int owner = rowOf(rel, 0, "Owner");
		assertEquals("Thread_2", text(rel, owner + 1, 0));
		assertEquals("mutex.lock", text(rel, owner + 1, 2));

		// Details, Relations and Statistics.
		assertEquals(3, w.tabPanel1.getComponentCount());
		assertTrue(w.statPanel.getComponent(0) instanceof StatisticsGraph);
	}

	// J26: the relations of other kinds, and clicks on them: object, event details, event source.
	@Test
	public void relationsOpenObjectsEventsAndSource() throws Exception {
		AttributeWindow thread = open(m_browser.m_threadPanel, "Thread_4");
		ResizeableJCTable rel = thread.m_relTable;
		int row = rowOf(rel, 0, "Waiting On") + 1;
		assertEquals("c_ready", text(rel, row, 0));

		click(rel, row, 0);
		CVAttributeWindow cv = VTFixture.waitForWindow(CVAttributeWindow.class, 5000);
		int mutex = rowOf(cv.m_relTable, 0, "Associated Mutex") + 1;
		assertEquals("m_data", text(cv.m_relTable, mutex, 0));

		click(rel, row, 1);
		// Column 1 opens the event's details. The event belongs to thread 4, the waiter.
		assertEquals(4L, detailsOf("cond.wait.start").getEvent().m_thread);

		click(rel, row, 2);
		assertEquals("void *consumer(void *arg)", shownSource("objects.c"));

		showTab(3);
		AttributeWindow rw = open(m_browser.m_rwPanel, "rw_table");
		int readers = rowOf(rw.m_relTable, 0, "Reader") + 1;
		assertEquals("Thread_2", text(rw.m_relTable, readers, 0));
		assertEquals("Thread_1", text(rw.m_relTable, readers + 1, 0));
	}

	// J26: an unpinned window is reused for the next object of its type; a pinned one is kept.
	@Test
	public void pinKeepsAWindowUnpinnedIsReused() throws Exception {
		ObjectBrowserPanel threads = m_browser.m_threadPanel;
		final AttributeWindow first = open(threads, "Thread_2");
		// The unpinned window is reused and retitled, not a second one opened.
		assertSame(first, open(threads, "Thread_3"));
		assertEquals("Thread: Thread_3", first.getTitle());

		onAWT(new Runnable() {
			public void run() {
				first.pinnedButton_actionPerformed(null);
			}
		});
		AttributeWindow second = open(threads, "Thread_4");
		assertNotSame(first, second);
		assertEquals("Thread: Thread_3", first.getTitle());
		// Thread_3 is shown in the pinned window, so that window is returned again rather than the
		// new one.
		assertSame(first, open(threads, "Thread_3"));
	}

	// J26: windows follow the replay: unpinned ones close, pinned ones show the new run's object.
	@Test
	public void pinnedWindowFollowsTheReplay() throws Exception {
		showTab(1);
		final AttributeWindow pinned = open(m_browser.m_mutexPanel, "table lock");
		onAWT(new Runnable() {
			public void run() {
				pinned.pinnedButton_actionPerformed(null);
			}
		});
		BaseData before = pinned.getObject();
		AttributeWindow unpinned = open(m_browser.m_mutexPanel, "m_data");

		onAWT(new Runnable() {
			public void run() {
				m_cp.playButton_actionPerformed(null);
			}
		});
		declineMissingImage();
		waitForEnd();
		assertFalse(unpinned.isShowing());
		assertTrue(pinned.isShowing());
		assertNotSame(before, pinned.getObject());
		// The pinned window now holds the new run's object for the same key, not the old one.
		assertSame(VTDatabase.getInstance().lookupObject(1, 18), pinned.getObject());
		assertEquals("Thread_2", detail(pinned.detailTabPanel, "Owner"));
		int owner = rowOf(pinned.m_relTable, 0, "Owner") + 1;
		assertEquals("Thread_2", text(pinned.m_relTable, owner, 0));
		onAWT(new Runnable() {
			public void run() {
				pinned.shutdown();
			}
		});
	}

	// J27: right-click on a name: the popup with creation and last event source and call stack,
	// the object's details, and a colour that the tables and graphs then use.
	@Test
	public void objectPopupActions() throws Exception {
		showTab(1);
		ResizeableJCTable t = m_browser.m_mutexPanel.m_table;
		int row = rowOf(t, 0, "table lock");
		click(t, row, 0, InputEvent.BUTTON3_MASK);
		ObjectPopup popup = m_browser.m_mutexPanel.m_popup;
		// A right-click shows the popup and opens no details window.
		assertNull("right-click opens no window", m_browser.m_mutexPanel.getObject(row, 0).getAttributeWindow());

		choose(popup, "Creation Source");
		assertEquals("int main(void)", shownSource("objects.c"));
		choose(popup, "Creation Call Stack");
		assertEquals(1L, detailsOf("mutex.init").getEvent().m_thread);
		choose(popup, "Last Event Source");
		assertEquals("void *worker(void *arg)", shownSource("objects.c"));
		choose(popup, "Last Event Call Stack");
		assertEquals(3L, detailsOf("mutex.lock.pending").getEvent().m_thread);
		choose(popup, "Object Details");
		assertEquals("Mutex: table lock", VTFixture.waitForWindow(MutexAttributeWindow.class, 5000).getTitle());

		showTab(0);
		t = m_browser.m_threadPanel.m_table;
		click(t, rowOf(t, 0, "Thread_2"), 0, InputEvent.BUTTON3_MASK);
		choose(m_browser.m_threadPanel.m_popup, "blue");
		// The colour the "blue" item applies, as the assertion on the thread shows.
		Color blue = ColorDatabase.getColor(2);
		BaseData thread = VTDatabase.getInstance().getThread(2, false);
		assertEquals(blue, thread.color());
		// Tables and hyperlinks mark a coloured name as "[color=r-g-b]" with the colour's
		// components.
		String mark = "[color=" + blue.getRed() + "-" + blue.getGreen() + "-" + blue.getBlue() + "]";
		assertTrue(((JCString) t.getCell(rowOf(t, 0, "Thread_2"), 0)).toString2().startsWith(mark));
		assertTrue(Util.ObjectToHyperlink(thread).toString2().indexOf(mark) >= 0);
	}

	// J27: in the relations, right-click on an object offers the source and stack of that relation.
	@Test
	public void relationPopupShowsTheRelationEvent() throws Exception {
		showTab(1);
		AttributeWindow w = open(m_browser.m_mutexPanel, "table lock");
		int owner = rowOf(w.m_relTable, 0, "Owner") + 1;
		click(w.m_relTable, owner, 0, InputEvent.BUTTON3_MASK);
		choose(w.m_relationsPopup, "Relation Call Stack");
		assertEquals(2L, detailsOf("mutex.lock").getEvent().m_thread);
		choose(w.m_relationsPopup, "Relation Source");
		assertEquals("void *worker(void *arg)", shownSource("objects.c"));
	}

	// J27: in a thread snapshot, right-click on a thread or on what it is blocked on.
	@Test
	public void snapshotPopup() throws Exception {
		// Event 22 of objects.trc is the consumer's cond.wait.start.
		final com.dec.vt.lib.EventData event = ProgramModel.getEventDB().EventGetData(22);
		assertEquals("cond.wait.start", event.m_eventName);
		onAWT(new Runnable() {
			public void run() {
				ThreadState.display(event, m_cp);
			}
		});
		ThreadState snapshot = VTFixture.waitForWindow(ThreadState.class, 5000);
		int row = rowOf(snapshot.m_table, 0, "Thread_4");
		assertEquals("Blocked on c_ready", text(snapshot.m_table, row, 1));
		click(snapshot.m_table, row, 1, InputEvent.BUTTON3_MASK);
		choose(snapshot.m_popupWithRelations, "Relation Source");
		assertEquals("void *consumer(void *arg)", shownSource("objects.c"));
		click(snapshot.m_table, row, 0, InputEvent.BUTTON3_MASK);
		// A thread in a snapshot offers no Last Event Source item.
		assertNull(item(snapshot.m_popup, "Last Event Source"));
		choose(snapshot.m_popup, "Object Details");
		assertEquals("Thread: Thread_4", VTFixture.waitForWindow(ThreadAttributeWindow.class, 5000).getTitle());
		final ThreadState shown = snapshot;
		onAWT(new Runnable() {
			public void run() {
				shown.shutdown();
			}
		});

		// a relation to a system object shows only with "Display system runtime library internal objects"
		final com.dec.vt.lib.EventData last = ProgramModel.getEventDB().EventGetData(28);
		assertEquals("system.block.start", last.m_eventName);
		// Run with the option off, then on.
		for (int on = 0; on < 2; on++) {
			GlobalState.getInstance().set("ShowSystemEvents", on == 1);
			onAWT(new Runnable() {
				public void run() {
					ThreadState.display(last, m_cp);
				}
			});
			final ThreadState system = VTFixture.waitForWindow(ThreadState.class, 5000);
			row = rowOf(system.m_table, 0, "Thread_1");
			assertEquals(on == 1 ? "Blocked on disk" : "Blocked in system", text(system.m_table, row, 1));
			onAWT(new Runnable() {
				public void run() {
					system.shutdown();
				}
			});
		}
		// Reset so later tests start with system objects hidden.
		GlobalState.getInstance().set("ShowSystemEvents", false);
	}

	// J25/J33: a click on a thread's start routine shows the routine's source.
	@Test
	public void startRoutineOpensTheSource() throws Exception {
		ResizeableJCTable t = m_browser.m_threadPanel.m_table;
		click(t, rowOf(t, 3, "consumer"), 3);
		assertEquals("void *consumer(void *arg)", shownSource("objects.c"));
		click(t, rowOf(t, 3, "main"), 3);
		assertEquals("int main(void)", shownSource("objects.c"));
	}

	// J25: when the routine's file is in no source directory, a message names the file.
	@Test
	public void startRoutineWithoutItsSourceDirectory() throws Exception {
		SourceDirList.getInstance().clear();
		final ResizeableJCTable t = m_browser.m_threadPanel.m_table;
		final int row = rowOf(t, 3, "worker");
		// In the background because the click opens the modal message dialog.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				try {
					click(t, row, 3);
				} catch (Exception e) {
				}
			}
		});
		final QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		StringBuffer text = new StringBuffer();
		final Button[] ok = new Button[1];
		collect(message, text, ok);
		assertTrue(text.toString(), text.indexOf("objects.c") >= 0);
		onAWT(new Runnable() {
			public void run() {
				// The dialog's handler gets the OK button as source, as a real press would give
				// it.
				message.button_Action(new ActionEvent(ok[0], ActionEvent.ACTION_PERFORMED, "OK"));
			}
		});
		assertFalse(SourceView.getInstance().isShowing());
	}

	/** The texts of the labels inside c, and its OK button. */
	private static void collect(Component c, StringBuffer text, Button[] ok) {
		if (c instanceof Label)
			text.append(((Label) c).getText()).append('\n');
		if (c instanceof Button && ((Button) c).getLabel().equals("OK"))
			ok[0] = (Button) c;
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				collect(children[i], text, ok);
		}
	}
}
