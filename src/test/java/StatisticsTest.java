import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dec.vt.lib.ProfileBucket;

import jclass.bwt.JCOutlinerFolderNode;
import jclass.bwt.JCOutlinerNode;

/**
 * The statistics jobs on stats.trc played with performance analysis: an object's Statistics tab
 * during the replay, Setup > Statistics..., View > Monitor, the Summary shown at the end and the
 * profile graphs opened from it. (The trace's counts and times: com.dec.vt.lib
 * StatisticsArithmeticTest.) The tests run in name order; a1 plays the trace to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatisticsTest {
	private static ControlPanel s_cp;
	/** Thread 3's details window, opened in a1. */
	private static AttributeWindow s_thread3;

	@BeforeClass
	public static void start() throws Exception {
		// settings of its own: the defaults of a first start
		File home = new File(System.getProperty("user.home"), "statistics");
		home.mkdirs();
		// Deleting any earlier file means the start uses default settings.
		new File(home, ".vtini").delete();
		System.setProperty("user.home", home.getPath());
		s_cp = VTFixture.start();
		SourceDirList.getInstance().addDirectory(VTFixture.resource(""));
	}

	private static Object field(Object o, String name) throws Exception {
		// Walks up the superclasses so inherited fields are found too; the nearest declaring class
		// wins, and NoSuchFieldException is thrown when none declares the field.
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

	private static void onAWT(Runnable r) throws Exception {
		VTFixture.onAWT(r);
	}

	/** Answers the missing-image question with No; true when an alarm holds the replay. */
	private static boolean alarmOrEnd() throws Exception {
		// Each poll answers a missing-image question with No, so only an alarm or the end of the
		// trace can stop the wait; the limit is 10 s.
		VTFixture.waitFor("an alarm or the end", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				final ImageMissingDialog d = VTFixture.showing(ImageMissingDialog.class);
				if (d != null)
					onAWT(new Runnable() {
						public void run() {
							d.noButton_Action(null);
						}
					});
				return VTFixture.showing(AlarmDialog.class) != null || s_cp.getAppState() == ControlPanel.STATE_EOF;
			}
		});
		// the views updated with the state are done
		VTFixture.flush();
		return VTFixture.showing(AlarmDialog.class) != null;
	}

	/** OK on the alarm shown: the replay continues. */
	private static void continueAfterAlarm() throws Exception {
		final AlarmDialog a = VTFixture.showing(AlarmDialog.class);
		onAWT(new Runnable() {
			public void run() {
				a.okButton_Action(null);
			}
		});
		VTFixture.waitFor("alarm closed", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return !a.isShowing();
			}
		});
	}

	private static StatisticsGraph.History history(AttributeWindow w, String name) throws Exception {
		// null when the window has no history by that name; a2 relies on this to show that a
		// statistic is off.
		Vector stats = (Vector)field(field(w, "m_statGraph"), "m_stats");
		for (int i = 0; i < stats.size(); i++)
			if (((StatisticsGraph.History)stats.elementAt(i)).m_name.equals(name))
				return (StatisticsGraph.History)stats.elementAt(i);
		return null;
	}

	/** The text of the label after the one reading name, in the same panel. */
	private static String valueOf(Container c, String name) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Label && name.equals(((Label)all[i]).getText()))
				return ((Label)all[i + 1]).getText();
			if (all[i] instanceof Container) {
				String v = valueOf((Container)all[i], name);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	private static Label label(Container c, String text) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Label && text.equals(((Label)all[i]).getText()))
				return (Label)all[i];
			if (all[i] instanceof Container) {
				Label l = label((Container)all[i], text);
				if (l != null)
					return l;
			}
		}
		return null;
	}

	/** A press (click false) or click at p on c, to its mouse listeners. */
	private static void mouse(final Component c, final Point p, final boolean click) throws Exception {
		onAWT(new Runnable() {
			public void run() {
				MouseEvent e = new MouseEvent(c, click ? MouseEvent.MOUSE_CLICKED : MouseEvent.MOUSE_PRESSED,
					0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1);
				MouseListener[] l = c.getMouseListeners();
				for (int i = 0; i < l.length; i++)
					if (click)
						l[i].mouseClicked(e);
					else
						l[i].mousePressed(e);
			}
		});
	}

	@Test
	public void a1StatisticsTabGraphsTheObjectAsTheReplayGoes() throws Exception {
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miReplay_Action(null);
			}
		});
		final ReplayDialog replay = VTFixture.waitForWindow(ReplayDialog.class, 5000);
		onAWT(new Runnable() {
			public void run() {
				replay.logComboBox.setText(VTFixture.resource("stats.trc"));
				replay.profileCheckbox.setState(true);
				replay.replayButton_Action(null, false);
			}
		});
		// thread 3 takes B then A: the lock order alarm holds the replay half way
		assertTrue(alarmOrEnd());
		onAWT(new Runnable() {
			public void run() {
				try {
					s_thread3 = VTDatabase.getInstance().getObject(3, 20).createAttributeWindow();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				s_thread3.setVisible(true);
				s_thread3.tabPanel1.setCurrentTab(1, true);
			}
		});
		StatisticsGraph.History cpu = history(s_thread3, "CPU time");
		assertEquals(4, (long)StatisticsGraph.valueOf(history(s_thread3, "Number of locks").m_last));
		// The bar count at the first alarm, compared with the count after the replay ends.
		int bars = cpu.m_count;
		// it ran 10 + 80 µs so far
		assertEquals(0.00009, cpu.get(bars - 1), 1e-9);
		// Every alarm is acknowledged until the trace reaches its end.
		while (alarmOrEnd())
			continueAfterAlarm();
		// a bar for each update since, the last one at the end: it ran 0.99979 s in all
		assertTrue(cpu.m_count > bars);
		assertEquals(0.99979, cpu.get(cpu.m_count - 1), 1e-9);
	}

	@Test
	public void a2SetupStatisticsAppliesSavesAndOpenWindowsFollow() throws Exception {
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_thread3.statisticsSetupButton_Action(null);
			}
		});
		final StatDialog d = VTFixture.waitForWindow(StatDialog.class, 5000);
		// opened from a thread's window: the first thread statistic, in the Thread folder
		assertEquals("Thread", d.m_selectedNode.getParent().getLabelString());
		JCOutlinerFolderNode threads = d.m_selectedNode.getParent();
		final JCOutlinerNode waits = node(threads, "Number of waits");
		final JCOutlinerNode rate = node(threads, "Lock rate");
		onAWT(new Runnable() {
			public void run() {
				d.m_statList.setFocusNode(waits, null);
				d.m_enabledBox.setState(false);
				d.m_statList.setFocusNode(rate, null);
				d.m_enabledBox.setState(true);
				// "4" is stored as 4000000 below, that is 4 s in microseconds, the unit formatTime
				// also uses.
				d.m_textField.setText("4");
				d.okButton_Action(null);
			}
		});
		assertFalse(d.isShowing());
		GlobalState gs = GlobalState.getInstance();
		assertEquals("128", gs.getString("Lock_rate"));
		assertEquals(4000000, gs.getint("Lock_rate_INTRVL"));
		assertEquals("1024", gs.getString("Number_of_waits"));
		// The engine's intervals are indexed by the statistic's position, as given by
		// statGetIndex.
		int i = s_cp.statGetIndex("Lock rate");
		assertEquals(4000000, ProgramModel.getEventDB().ObjectGetStatisticIntervals()[i]);
		// the open window shows the rate (4 locks over 2 s of life) and no longer the waits
		assertNull(history(s_thread3, "Number of waits"));
		assertEquals(2.0, StatisticsGraph.valueOf(history(s_thread3, "Lock rate").m_last), 0.001);
	}

	private static JCOutlinerNode node(JCOutlinerFolderNode folder, String label) {
		Vector v = folder.getChildren();
		for (int i = 0; i < v.size(); i++)
			if (((JCOutlinerNode)v.elementAt(i)).getLabelString().equals(label))
				return (JCOutlinerNode)v.elementAt(i);
		fail(label + " not in " + folder.getLabelString());
		return null;
	}

	@Test
	public void a3MonitorTableSortsByTheChosenStatistic() throws Exception {
		onAWT(new Runnable() {
			public void run() {
				s_cp.Monitor_Action(null);
			}
		});
		final Monitor m = VTFixture.waitForWindow(Monitor.class, 5000);
		final Choice type = (Choice)field(m, "m_typeChoice");
		final Choice stat = (Choice)field(m, "m_statChoice");
		onAWT(new Runnable() {
			public void run() {
				type.select("Mutexes");
				// Choice.select does not fire item events, so the listener is called by hand.
				type.getItemListeners()[0].itemStateChanged(new ItemEvent(type, ItemEvent.ITEM_STATE_CHANGED,
					"Mutexes", ItemEvent.SELECTED));
				stat.select("Cumulative locked time");
				stat.getItemListeners()[0].itemStateChanged(new ItemEvent(stat, ItemEvent.ITEM_STATE_CHANGED,
					"Cumulative locked time", ItemEvent.SELECTED));
			}
		});
		final ResizeableJCTable t = (ResizeableJCTable)field(m, "m_table");
		assertEquals("Cumulative locked time", t.getColumnLabels().elementAt(1).toString());
		// A held 1.00015 s, B 1.00013 s
		assertEquals(2, t.getNumRows());
		// Row -1 is the header; a press on column 1's header sorts by that column.
		final Point p = t.getPosition(-1, 1, null);
		onAWT(new Runnable() {
			public void run() {
				t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), p.x + 5, 2);
			}
		});
		// The first press sorts smallest first, so B with 1.00013 s comes out on top.
		assertEquals("B", t.getCell(0, 0).toString());
		assertEquals("1.00013", t.getCell(0, 1).toString());
		onAWT(new Runnable() {
			public void run() {
				t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), p.x + 5, 2);
			}
		});
		// A second press on the same header reverses the order.
		assertEquals("A", t.getCell(0, 0).toString());
		onAWT(new Runnable() {
			public void run() {
				m.shutdown();
			}
		});
		// monitoring by object type: a2 turned the waits off for threads, 20 turns them on again
		s_cp.statMonitor("Number of waits", 20);
		com.dec.vt.lib.Attribute[] stats = s_thread3.getObject().getStatistics();
		boolean waits = false;
		for (int i = 0; i < stats.length; i++)
			waits |= stats[i].m_name.equals("Number of waits");
		assertTrue(waits);
	}

	@Test
	public void a4SummaryAtTheEndCountsTheRunAndItsViolations() throws Exception {
		// The summary appears at the end of the replay that a1 played.
		SummaryView s = VTFixture.waitForWindow(SummaryView.class, 5000);
		// main never ends
		assertEquals("3", valueOf(s, "Created:"));
		assertEquals("1", valueOf(s, "Active:"));
		assertEquals("2", valueOf(s, "Terminated:"));
		assertEquals("2", valueOf(s, "Mutexes:"));
		assertEquals("3.00", valueOf(s, "Application time:"));
		// the lock order violation, and the threads never joined, found at trace.destroy
		long last = ProgramModel.getEventDB().EventLast();
		int violations = 0;
		int afterEnd = 0;
		// Events are numbered from 1 up to and including EventLast.
		for (long n = 1; n <= last; n++) {
			String name = ProgramModel.getEventDB().EventGetData(n).m_eventName;
			if (name.startsWith("analysis."))
				violations++;
			// Events numbered beyond getNumEvents were added after the trace's own end.
			if (name.startsWith("analysis.") && n > s_cp.getNumEvents())
				afterEnd++;
		}
		assertTrue(afterEnd > 0);
		assertEquals(Integer.toString(violations), valueOf(s, "Total:"));
		assertEquals("1", valueOf(s, "deadlock.inconsistentOrder"));
		assertEquals("6", valueOf(s, "Number of locks:"));
		// 16.67 % of the 6 locks is one contended lock.
		assertEquals("16.67", valueOf(s, "Overall percent contended locks:"));
	}

	@Test
	public void a5ProfileGraphFoldsSmallBarsOpensSourceAndObject() throws Exception {
		SummaryView s = VTFixture.waitForWindow(SummaryView.class, 5000);
		// a statistic without a profile is no link
		assertEquals(0, label(s, "Ready queue length:").getMouseListeners().length);
		mouse(label(s, "Cumulative locked time:"), new Point(2, 2), true);
		ProfileGraph g = VTFixture.waitForWindow(ProfileGraph.class, 5000);
		ProfileBucket[] data = (ProfileBucket[])field(g, "m_profileData");
		assertEquals(6, data.length);
		assertEquals(0x1100, data[0].m_location[0]);
		// five bars and "Accumulated Other Locations" for the sixth, under 5% of the total
		Vector bars = (Vector)field(g, "m_barCanvases");
		assertEquals(5, bars.size());
		Component other = null;
		// The folded bar is the BarCanvas in the same panel that is not in m_barCanvases; its
		// m_loc is null because it stands for no single location.
		Component[] all = ((Component)bars.elementAt(0)).getParent().getComponents();
		for (int i = 0; i < all.length; i++)
			if (all[i].getClass().getName().equals("ProfileGraph$BarCanvas") && !bars.contains(all[i]))
				other = all[i];
		assertNotNull(other);
		assertNull(field(other, "m_loc"));

		// a bar opens its source line, the object next to it the mutex's window
		final Component bar = (Component)bars.elementAt(0);
		// A press, not a click, is what opens the source line.
		mouse(bar, new Point(1, 1), false);
		SourceView src = VTFixture.waitForWindow(SourceView.class, 5000);
		assertTrue(src.getTitle().endsWith("stats.c"));
		// m_objectName is set only once the bar has been painted, so each poll repaints it.
		VTFixture.waitFor("the object link drawn", 5000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				bar.repaint();
				return field(bar, "m_objectName") != null;
			}
		});
		Rectangle r = (Rectangle)field(bar, "m_objectName");
		mouse(bar, new Point(r.x + 1, r.y + 1), false);
		VTFixture.waitFor("mutex A's window", 5000, new Callable<Boolean>() {
			public Boolean call() {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					if (w[i] instanceof MutexAttributeWindow && w[i].isShowing()
					    && ((AttributeWindow)w[i]).getObject().id() == 1)
						return true;
				return false;
			}
		});
	}

	/** Times in seconds keep their minutes and hours; a whole second has six zero digits. */
	@Test
	public void b1TimesInSecondsKeepMinutesAndHours() {
		// Times are in microseconds: 61500000 is 61.5 s, shown in seconds with six decimals in
		// mode 3.
		assertEquals("61.500000", Util.formatTime(61500000L, 3));
		assertEquals("3723.500000", Util.formatTime(3723500000L, 3));
		assertEquals("3723.00", Util.formatTime(3723000000L, 3));
		// Mode 1 splits 3723 s into 1 h 2 min 3 s.
		assertEquals("01:02:03.000000", Util.formatTime(3723000000L, 1));
	}
}
