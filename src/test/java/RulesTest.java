/*
 * Drives the program's rule setup through its own AWT handlers rather than through real clicks.
 * setUp writes a rule file into the user's home, starts the program on a background thread, reads
 * and answers the modal start-up message, deletes the file, and records the Data Protection box at
 * first open. Each test opens Setup > Rules... with openRules, works on the dialog's panels,
 * tables and checkboxes on the AWT thread, and closes it with closeRules. The control panel and
 * rules dialog sit in static fields shared by all tests, so a rule a test adds stays for later
 * tests unless it is deleted. The helpers find components by walking the container tree, press
 * buttons by dispatching action events, and poll conditions with VTFixture.waitFor.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.Rule;

/**
 * Setup > Rules..., rule files, template arguments, the Alarm dialog and the invalid-rule
 * question, driven through the program's own handlers.
 */
public class RulesTest {
	/**
	 * Taken after the background start has been joined, so the program's control panel exists by
	 * then.
	 */
	private static ControlPanel s_cp;
	/**
	 * The dialog from RuleSetupDialog.getInstance(), reused by every test, so rule changes carry
	 * from one test to the next.
	 */
	private static RuleSetupDialog s_rsd;
	/**
	 * Label texts of the start-up message, one per line, read before its OK is pressed;
	 * ruleFilesLoadSaveAndReset searches them for the bad line.
	 */
	private static String s_startMessage;
	/** The Data Protection box when Setup > Rules... first opens. */
	private static boolean s_dataProtAtFirstOpen;

	/** Starts with a default rule file that has a custom rule, a bad line (line 4) and data protection on. */
	@BeforeClass
	public static void setUp() throws Exception {
		// file dialogs made of AWT components, whose buttons a test can press
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		// The file is written before the start so that it is the default rule file the program
		// loads; mkdirs covers a home directory that does not exist yet.
		File rules = new File(System.getProperty("user.home"), ".vtrules");
		rules.getParentFile().mkdirs();
		// Counting the comment as the first line, bogus.rule is the fourth line, which the
		// start-up message must name; the eventSelect line has three template arguments that the
		// save test expects back in the same order.
		Files.write(rules.toPath(), ("# rules\ndeadlock.deadlock\ton\talarm\nevents.eventSelect\toff\treport\t"
			+ "text:0:cond.*\tobject:20:2:3\tobject:0:7:*\nbogus.rule\ton\talarm\n"
			+ "dataProtection.unguardedData\ton\talarm\n").getBytes("UTF-8"));
		// The start blocks in the modal message until OK is pressed, so it runs off the test
		// thread while this thread answers the message.
		final Thread start = VTFixture.inBackground(new Runnable() {
			public void run() {
				try {
					VTFixture.start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// the message is modal: it is answered once the start waits in it
		VTFixture.waitFor("the message", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Each poll scans the start thread's current stack; a frame whose class ends in
				// WaitDispatchSupport shows that the thread sits in a modal event loop.
				StackTraceElement[] stack = start.getStackTrace();
				for (int i = 0; i < stack.length; i++)
					if (stack[i].getClassName().endsWith("WaitDispatchSupport"))
						return true;
				return false;
			}
		});
		QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		s_startMessage = texts(message);
		press(message, "OK");
		// The join waits at most 20 s and does not fail if the start is still running after that.
		start.join(20000);
		// Removing the file after the start means the save test reads only what
		// saveDefaultRuleFile writes.
		rules.delete();
		s_cp = ControlPanel.getInstance();
		s_rsd = RuleSetupDialog.getInstance();
		openRules();
		// Read before any test changes a rule, so it reflects the loaded file alone.
		s_dataProtAtFirstOpen = s_rsd.dataProtCheckbox.getState();
		closeRules();
		// the running graph draws into an image it makes once it has its size
		final java.lang.reflect.Field graphImage = RunningGraph.class.getDeclaredField("m_image");
		graphImage.setAccessible(true);
		VTFixture.waitFor("the graph's image", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return graphImage.get(all(s_cp, RunningGraph.class).get(0)) != null;
			}
		});
	}

	/**
	 * Collects the text of every AWT Label and JCLabel under c in tree order, one per line, so an
	 * assertion can search a dialog's whole wording.
	 */
	private static String texts(Container c) {
		StringBuffer sb = new StringBuffer();
		List<Component> l = all(c, Component.class);
		for (int i = 0; i < l.size(); i++)
			if (l.get(i) instanceof Label || l.get(i) instanceof jclass.bwt.JCLabel)
				sb.append(l.get(i) instanceof Label ? ((Label)l.get(i)).getText()
					: ((jclass.bwt.JCLabel)l.get(i)).getText()).append('\n');
		return sb.toString();
	}

	/** The components of a type inside c, in order. */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		// The walk is depth-first, and a matching container is added before its own children, so
		// the list follows the order of the tree.
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]))
				l.add(type.cast(cs[i]));
			if (cs[i] instanceof Container)
				l.addAll(all((Container)cs[i], type));
		}
		return l;
	}

	private static void press(final Window w, final String label) throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				List<Button> l = all(w, Button.class);
				for (int i = 0; i < l.size(); i++)
					if (l.get(i).getLabel().trim().equals(label)) {
						l.get(i).dispatchEvent(new ActionEvent(l.get(i), ActionEvent.ACTION_PERFORMED, label));
						return;
					}
				fail("no button " + label);
			}
		});
	}

	private static void openRules() throws Exception {
		// Posted rather than waited on, so the test thread does not wait for the handler; it then
		// waits up to 10 s for the dialog window.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				s_cp.miRuleSetup_Action(null);
			}
		});
		VTFixture.waitForWindow(RuleSetupDialog.class, 10000);
	}

	private static void closeRules() throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_rsd.okButton_Action();
			}
		});
	}

	private static void select(final RuleAndTemplatePanel panel, final String template) throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// Choice.select fires no ItemEvent, so the panel's itemStateChanged is called by
				// hand to load the template's argument fields.
				panel.templateChoice.select(template);
				panel.itemStateChanged(new ItemEvent(panel.templateChoice, ItemEvent.ITEM_STATE_CHANGED, template,
					ItemEvent.SELECTED));
			}
		});
	}

	private static void waitForState(final String state) throws Exception {
		VTFixture.waitFor(state, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return s_cp.getStateString().equals(state);
			}
		});
		// the AWT thread ends the update that showed the state, and the views' updates with it
		VTFixture.flush();
	}

	/** File > Play Trace File...: rules.trc (two lock order inversions, then a deadlock), Play. */
	private static ReplayDialog play() throws Exception {
		// Both the menu handler and the replay are posted without waiting; the caller then waits
		// for the alarm, question or state that the playback brings.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				s_cp.miReplay_Action(null);
			}
		});
		final ReplayDialog dialog = VTFixture.waitForWindow(ReplayDialog.class, 5000);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dialog.logComboBox.setText(VTFixture.resource("rules.trc"));
				dialog.replayButton_Action(null, false);
			}
		});
		return dialog;
	}

	/** The last rule of a category's table. */
	private static Rule last(RuleAndTemplatePanel panel) {
		// countRules(false) counts every rule in the table, on or off, so this is the newest row;
		// an empty table would ask for row -1.
		return panel.getTable().getRuleAt(panel.getTable().countRules(false) - 1);
	}

	@Test
	public void overviewCountsAndCategorySwitches() throws Exception {
		openRules();
		final RuleTable deadlocks = s_rsd.deadlockRuleAndTemplatePanel.getTable();
		final RuleTable errors = s_rsd.progErrRuleAndTemplatePanel.getTable();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// a click on the first rule's "On" cell turns it off
				Component cells = deadlocks.getComponent(0);
				// Cell position of row 0, column 0, in the table's cell component; the press lands
				// 3 px inside that corner.
				Point p = deadlocks.getPosition(0, 0, null);
				cells.dispatchEvent(new MouseEvent(cells, MouseEvent.MOUSE_PRESSED, 0, 0, p.x + 3, p.y + 3, 1, false));
				s_rsd.tabPanel.setCurrentTab(0, true);
			}
		});
		assertFalse(deadlocks.isRuleOn(deadlocks.getRuleAt(0)));
		// The label is counted from the table: with the first of two deadlock rules off, 1 of 2 is
		// on.
		assertTrue(s_rsd.deadlockCheckbox.getLabel().startsWith("Deadlock (1 rule out of 2 is on.)"));
		// a partly-on category cannot be switched off; checked, all its rules go on, then off
		toggle(s_rsd.deadlockCheckbox, false);
		assertTrue(s_rsd.deadlockCheckbox.getState());
		toggle(s_rsd.progErrCheckbox, true);
		assertEquals(errors.countRules(false), errors.countRules(true));
		toggle(s_rsd.progErrCheckbox, false);
		assertEquals(0, errors.countRules(true));
		toggle(s_rsd.progErrCheckbox, true);
		toggle(s_rsd.deadlockCheckbox, true);
		// Checking the category turns every rule on, including the one the click turned off, so
		// both are on.
		assertEquals(2, deadlocks.countRules(true));
		closeRules();
	}

	/** The rule table's columns fill its width as the dialog is resized; rows delete without flyovers. */
	@Test
	public void tableColumnsFillTheWidthAndRowsDelete() throws Exception {
		openRules();
		final RuleTable t = s_rsd.deadlockRuleAndTemplatePanel.getTable();
		final String[] widths = new String[2];
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_rsd.tabPanel.setCurrentTab(2, true);
				java.awt.Dimension d = s_rsd.getSize();
				StringBuffer want = new StringBuffer(), got = new StringBuffer();
				// Widens the dialog in 7-pixel steps to d, d+7, …, d+35 (six sizes); each step
				// records the table width less the scrollbar and 5 px next to the column sum, and
				// one string compare reports all six.
				for (int w = d.width; w < d.width + 40; w += 7) {
					s_rsd.setSize(w, d.height);
					s_rsd.validate();
					int sum = 0;
					for (int i = 0; i < t.getNumColumns(); i++)
						sum += t.getPixelWidth(i);
					want.append(t.getSize().width - t.getVertSB().getSize().width - 5).append(' ');
					got.append(sum).append(' ');
				}
				// Restores the original size so the later tests see the dialog as it was.
				s_rsd.setSize(d);
				s_rsd.validate();
				widths[0] = want.toString();
				widths[1] = got.toString();
			}
		});
		assertEquals(widths[0], widths[1]);
		closeRules();
		// a table whose flyovers never started (no mouse over it yet)
		ResizeableJCTable plain = new ResizeableJCTable();
		plain.setNumColumns(2);
		plain.setNumRows(3);
		// Deleting row 0 of 3 reports success and leaves 2 rows.
		assertTrue(plain.deleteRows(0, 1));
		assertEquals(2, plain.getNumRows());
	}

	private static void toggle(final Checkbox box, final boolean on) throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// setState fires no ItemEvent, so each listener gets one by hand, SELECTED or
				// DESELECTED according to on.
				box.setState(on);
				ItemListener[] l = box.getItemListeners();
				for (int i = 0; i < l.length; i++)
					l[i].itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
						on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
		});
	}

	@Test
	public void newRuleNeedsItsParameters() throws Exception {
		openRules();
		final RuleAndTemplatePanel perf = s_rsd.perfRuleAndTemplatePanel;
		select(perf, "lockCount");
		final int before = perf.getTable().countRules(false);
		// Posted, because the missing parameter brings a modal message that this thread must
		// answer.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				perf.createRule();
			}
		});
		QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		assertTrue(texts(message).contains("Specify the required parameter: Maximum locks"));
		press(message, "OK");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// The entry is parsed as hex, so 0x10 becomes 16, stored as the rule's second
				// argument and shown in the status as 16.
				all(perf.argPanel, TemplateArgPanelInt.class).get(0).textField.setText("0x10");
				perf.createRule();
			}
		});
		assertEquals(before + 1, perf.getTable().countRules(false));
		Rule rule = last(perf);
		assertEquals(16, rule.m_args[1].m_long);
		assertTrue(ProgramModel.getEventDB().RuleIsEnabled(rule.m_ruleSeq));
		assertTrue(s_rsd.statusLabel2.getText().contains("Maximum locks: 16"));

		// a small time limit reads as entered, not rounded to zero
		select(perf, "waitTime");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				all(perf.argPanel, TemplateArgPanelFloat.class).get(0).textField.setText("0.0001");
				perf.createRule();
			}
		});
		String status = s_rsd.statusLabel2.getText();
		// The word boundary rejects any further digit after 0.0001, so both a rounded value and
		// trailing digits fail.
		assertTrue(status, status.matches(".*Maximum wait: 0\\.0001\\b.*"));
		closeRules();
	}

	@Test
	public void ruleFilesLoadSaveAndReset() throws Exception {
		// the message is wrapped: compare it with its line ends as spaces
		String message = s_startMessage.replace('\n', ' ');
		assertTrue(message, message.contains("There is an error in rule file")
			&& message.contains("at line 4.") && message.contains("bogus.rule"));
		// the file's data protection rule is still on when the rules are first shown
		assertTrue(s_dataProtAtFirstOpen);
		final RuleTable events = s_rsd.eventsRuleAndTemplatePanel.getTable();
		File saved = new File(System.getProperty("user.home"), ".vtrules");
		// Writes .vtrules in the user's home, the same path setUp used; the text is read and the
		// file removed.
		s_rsd.saveDefaultRuleFile();
		String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		saved.delete();
		assertTrue(text, text.contains("\nevents.eventSelect\toff\treport\ttext:0:cond.*\tobject:20:2:3\tobject:0:7:*\n"));
		assertTrue(text.contains("\ndeadlock.deadlock\ton\talarm\n"));
		openRules();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Posted, because Reset first asks Really Reset? in a modal dialog answered below.
				s_rsd.actionPerformed(new ActionEvent(s_rsd.resetButton, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
		YesNoDialog really = VTFixture.waitForWindow(YesNoDialog.class, 5000);
		assertEquals("Really Reset?", really.getTitle());
		press(really, "Continue");
		VTFixture.waitFor("reset", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return s_rsd.statusLabel2.getText().equals("have been reset.");
			}
		});
		// only the default rule of threadKill is left, off as the Events category is by default
		assertEquals(1, events.countRules(false));
		assertEquals(0, events.countRules(true));
		closeRules();
	}

	/** Load Rule File... of a file with no rule in it warns and leaves the rules as they were. */
	@Test
	public void loadingAFileWithoutRulesKeepsTheRules() throws Exception {
		openRules();
		// A copy, so later changes to the dialog's list cannot change what is compared at the end.
		List<Object> before = new ArrayList<Object>(s_rsd.getRules());
		java.lang.reflect.Field saved = RuleSetupDialog.class.getDeclaredField("m_savedRules");
		saved.setAccessible(true);
		java.lang.reflect.Field lastFile = SavedRules.class.getDeclaredField("m_lastFile");
		lastFile.setAccessible(true);
		// The private last-file field of the dialog's SavedRules is set to the notrace.txt
		// resource before Load; the warning must then name that file.
		lastFile.set(saved.get(s_rsd), VTFixture.resource("notrace.txt"));
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				s_rsd.actionPerformed(new ActionEvent(s_rsd.loadButton, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
		press(VTFixture.waitForWindow(YesNoDialog.class, 5000), "Continue");
		// The file dialog has AWT buttons because setUp turned off the GTK file dialogs, so press
		// can find its OK.
		press(VTFixture.waitForWindow(java.awt.FileDialog.class, 5000), "OK");
		QuestionDialog message = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		assertTrue(texts(message), texts(message).contains("notrace.txt"));
		press(message, "OK");
		closeRules();
		assertEquals(before, new ArrayList<Object>(s_rsd.getRules()));
	}

	@Test
	public void alarmsPauseAndTheirChoicesAct() throws Exception {
		// a user rule: report thread 3's mutex.lock events
		openRules();
		final RuleAndTemplatePanel ev = s_rsd.eventsRuleAndTemplatePanel;
		select(ev, "eventSelect");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// The user rule matches mutex.lock events of the thread with ID 3 and reports them
				// instead of raising an alarm.
				all(ev.argPanel, TemplateArgPanelChoice.class).get(0).choice.setText("mutex.lock");
				TemplateArgPanelObject thread = all(ev.argPanel, TemplateArgPanelObject.class).get(0);
				thread.expChoice.select("ID");
				thread.textField.setText("3");
				ev.actionChoice.select("Report event");
				ev.createRule();
			}
		});
		final Rule select = last(ev);
		closeRules();

		play();
		AlarmDialog first = VTFixture.waitForWindow(AlarmDialog.class, 10000);
		waitForState("Paused");
		assertTrue(texts(first).contains("deadlock.inconsistentOrder"));
		assertTrue(texts(first).contains("worker()"));
		assertTrue(first.detailsPanel.m_eventTable.getNumRows() >= 3);
		// With this choice the second inversion is logged as an event without a dialog; the event
		// count below expects two inconsistentOrder events.
		first.suppressChoice.select("don't show it, but report it as an event.");
		press(first, "OK");
		final AlarmDialog second = waitForOtherAlarm(first);
		assertTrue(texts(second).contains("deadlock.deadlock"));
		second.suppressChoice.select("don't show it if the location is the same.");
		second.nextChoice.select("pause.");
		press(second, "OK");
		waitForState("Paused");
		RuleTable deadlocks = s_rsd.deadlockRuleAndTemplatePanel.getTable();
		// The deadlock rule is picked by its template type, whichever of the first two rows it is
		// in.
		Rule deadlock = deadlocks.getRuleAt(deadlocks.getRuleAt(0).m_templateType == 2 ? 0 : 1);
		// The second alarm's choices are stored on the rule: one suppressed location and its next
		// action.
		assertArrayEquals(new long[] { 0x1100 }, deadlock.m_suppressedAt);
		assertEquals(1, deadlock.m_actions);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				s_cp.playButton_actionPerformed(null);
			}
		});
		waitForState("Completed");
		// the second inversion and thread 3's locks were reported without a dialog
		EventDB db = ProgramModel.getEventDB();
		int order = 0, selected = 0;
		// Event numbers run from 1 to EventLast inclusive; both counters are filled in a single
		// pass.
		for (long n = 1; n <= db.EventLast(); n++) {
			order += db.EventGetData(n).m_eventName.equals("analysis.deadlock.inconsistentOrder") ? 1 : 0;
			selected += db.EventGetData(n).m_violatedRule == select.m_ruleSeq ? 1 : 0;
		}
		assertEquals(2, order);
		assertEquals(6, selected);	// its five locks and the lock.pending under mutex.lock
		// Once playback has completed, the rule no longer holds a suppressed location.
		assertNull(deadlock.m_suppressedAt);
		// Deleting the user rule keeps its reports out of the later tests.
		deleteRule(ev, select);
	}

	private static AlarmDialog waitForOtherAlarm(final AlarmDialog old) throws Exception {
		// A one-element array lets the callable hand back the dialog it found; if several alarms
		// show, the last one in getWindows order is returned.
		final AlarmDialog[] found = new AlarmDialog[1];
		VTFixture.waitFor("another alarm", 10000, new Callable<Boolean>() {
			public Boolean call() {
				Window[] all = Window.getWindows();
				for (int i = 0; i < all.length; i++)
					if (all[i] instanceof AlarmDialog && all[i] != old && all[i].isShowing())
						found[0] = (AlarmDialog)all[i];
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static void deleteRule(final RuleAndTemplatePanel panel, final Rule rule) throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				panel.getTable().deleteRule(rule);
			}
		});
	}

	@Test
	public void objectsComeFromTheSelectBrowserAndBadRulesAskBeforePlay() throws Exception {
		play();
		// Plays to the end, pressing OK on any showing alarm every 50 ms, and fails once 20 s have
		// passed.
		long end = System.currentTimeMillis() + 20000;
		while (!s_cp.getStateString().equals("Completed")) {
			assertTrue(System.currentTimeMillis() < end);
			for (Window w : Window.getWindows())
				if (w instanceof AlarmDialog && w.isShowing())
					press(w, "OK");
			Thread.sleep(50);
		}
		openRules();
		final RuleAndTemplatePanel perf = s_rsd.perfRuleAndTemplatePanel;
		select(perf, "lockCount");
		final TemplateArgPanelObject lock = all(perf.argPanel, TemplateArgPanelObject.class).get(0);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				lock.objTypeChoice.select("Mutex");
				// As in select, the programmatic selection fires nothing, so the object panel's
				// handler is called by hand before the ID expression is chosen.
				lock.itemStateChanged(new ItemEvent(lock.objTypeChoice, ItemEvent.ITEM_STATE_CHANGED, "Mutex",
					ItemEvent.SELECTED));
				lock.expChoice.select("ID");
			}
		});
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Posted, because the button opens the SelectBrowser window that the test waits
				// for next.
				lock.dotsButton_Action(null);
			}
		});
		final SelectBrowser browser = VTFixture.waitForWindow(SelectBrowser.class, 5000);
		// The list holds the trace's four mutexes; choosing its third entry must put the ID 3 into
		// the argument field.
		assertEquals(4, browser.m_list.getItemCount());
		VTFixture.onAWT(new Runnable() {
			public void run() {
				browser.m_list.select(2);
				browser.okButton_Action();
			}
		});
		VTFixture.waitFor("the mutex's id", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return lock.getText().equals("3");
			}
		});
		// a function rule the trace's program lacks
		final RuleAndTemplatePanel ev = s_rsd.eventsRuleAndTemplatePanel;
		select(ev, "functionEnter");
		// Posted, because an invalid function brings a modal message that this thread answers.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				all(ev.argPanel, TemplateArgPanelObject.class).get(0).textField.setText("nosuch");
				ev.createRule();
			}
		});
		QuestionDialog invalid = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		assertTrue(texts(invalid).contains("\"nosuch\" is not a function of"));
		press(invalid, "OK");
		// The rule is added despite the message, so it is the newest row and is deleted at the
		// end.
		Rule bad = last(ev);
		closeRules();
		// Playing now asks about invalid rules first; Cancel on the question and then on the
		// replay dialog leaves the state Completed from the previous playback.
		ReplayDialog dialog = play();
		QuestionDialog question = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		assertEquals("Invalid Rules", question.getTitle());
		assertTrue(texts(question).contains("One rule fails validation against this trace file:"));
		press(question, "Cancel");
		press(dialog, "Cancel");
		assertEquals("Completed", s_cp.getStateString());
		deleteRule(ev, bad);
	}
}
