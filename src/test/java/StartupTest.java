/*
 * Starts the application once on a hand-written ~/.vtini, then drives its start-up state, Setup >
 * Options..., Setup > Source Directories... and Help > About. Each check covers what these store
 * in GlobalState, SourceDirList and the engine. The e tests exercise Message text lookup,
 * SavedState parsing and Latch directly. Tests run in name order and share state: b2 expects the
 * values b1's OK stored, and c1 starts from the one saved directory. Engine fields are read by
 * reflection, and buttons and labels are found by walking the AWT component tree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, Setup > Options..., Setup > Source Directories..., Help > About, and the rules they rest
 * on (Message texts, SavedState keys, Latch). The program starts on the settings a previous
 * session's Exit left in ~/.vtini (ExitTest checks the writing side).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
	/**
	 * Shared by every test; created once in the class setup.
	 */
	private static ControlPanel s_cp;
	/**
	 * The single source directory in the saved settings; a2 and c1 expect it first in the list.
	 */
	private static final String SAVED_DIR = VTFixture.resource("");

	@BeforeClass
	public static void startOnSavedSettings() throws Exception {
		// A subfolder of the current home, so this class's settings file is separate from the one
		// other test classes write.
		File home = new File(System.getProperty("user.home"), "startup");
		home.mkdirs();
		// Must be set before VTFixture.start, which reads the settings from this home.
		System.setProperty("user.home", home.getPath());
		Properties saved = new Properties();
		saved.setProperty("Version", "0.9");
		saved.setProperty("DoesTSE", "true");
		saved.setProperty("DoesKey", "true");
		// Checked in a2 both in GlobalState and as pushed into the engine.
		saved.setProperty("CallDepth", "16");
		saved.setProperty("UpdateInterval", "2");
		saved.setProperty("ShowDeletedObjects", "true");
		saved.setProperty("SourceDirectoryCount", "1");
		saved.setProperty("SourceDirectory_0", SAVED_DIR);
		saved.setProperty("ShowTips", "false");
		// An out-of-range size; a2 expects the default instead.
		saved.setProperty("FontSize", "100");
		OutputStream out = new FileOutputStream(new File(home, ".vtini"));
		saved.store(out, null);
		out.close();
		s_cp = VTFixture.start();
	}

	/** A private field of the engine's process control. */
	private static int engine(String name) throws Exception {
		// Two reflective steps: the event database's m_process object, then its named int field.
		// getDeclaredField finds only fields declared on the runtime class itself, not inherited
		// ones.
		Object process = field(ProgramModel.getEventDB(), "m_process");
		return ((Integer)field(process, name)).intValue();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Depth-first search of the component tree; returns the first Button whose label equals label
	 * exactly, or null if there is none.
	 */
	private static Button button(Container c, String label) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Button && label.equals(((Button)all[i]).getLabel()))
				return (Button)all[i];
			if (all[i] instanceof Container) {
				Button b = button((Container)all[i], label);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Joins the text of every Label under c, depth first, one per line, so a test can search a
	 * dialog's message with indexOf.
	 */
	private static String labels(Container c) {
		StringBuffer sb = new StringBuffer();
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Label)
				sb.append(((Label)all[i]).getText()).append('\n');
			else if (all[i] instanceof Container)
				sb.append(labels((Container)all[i]));
		}
		return sb.toString();
	}

	/** Presses the button with label in c as a click would. */
	private static void press(Container c, final String label) throws Exception {
		final Button b = button(c, label);
		// Fails with the label as message when no such button exists.
		assertNotNull(label, b);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// Calls each registered ActionListener with an ACTION_PERFORMED event whose
				// command is the label, which acts as a click without the window needing focus.
				ActionListener[] l = b.getActionListeners();
				for (int i = 0; i < l.length; i++)
					l[i].actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
			}
		});
	}

	private static OptionsDialog openOptions() throws Exception {
		// The menu action runs in the background while this thread waits up to 5000 ms for an
		// OptionsDialog window to show, which it returns.
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miOptions_Action(null);
			}
		});
		return VTFixture.waitForWindow(OptionsDialog.class, 5000);
	}

	@Test
	public void a1StartOpensInInitialState() throws Exception {
		VTFixture.onAWT(new Runnable() {
			public void run() {
				assertTrue(s_cp.isShowing());
				// With nothing loaded, only the menus and the Run, Replay and Options items are
				// enabled; Terminate, Debug and all four transport buttons are off.
				assertEquals(ControlPanel.STATE_NONE, s_cp.getAppState());
				assertTrue(s_cp.fileMenu.isEnabled() && s_cp.View.isEnabled() && s_cp.setupMenu.isEnabled()
					&& s_cp.helpMenu.isEnabled());
				assertTrue(s_cp.miRun.isEnabled() && s_cp.miReplay.isEnabled() && s_cp.miOptions.isEnabled());
				assertFalse(s_cp.miTerminate.isEnabled() || s_cp.miDebug.isEnabled());
				assertFalse(s_cp.playButton.isEnabled() || s_cp.pauseButton.isEnabled()
					|| s_cp.stopButton.isEnabled() || s_cp.ffButton.isEnabled());
			}
		});
	}

	@Test
	public void a2SecondStartFindsSavedSettings() throws Exception {
		// These values come only from the .vtini written in startOnSavedSettings.
		assertTrue(GlobalState.getInstance().getboolean("DoesKey"));
		Enumeration dirs = SourceDirList.getInstance().getDirList();
		assertEquals(SAVED_DIR, dirs.nextElement());
		assertFalse(dirs.hasMoreElements());
		// finishInit pushed them to the engine
		int mask = engine("m_eventClasses");
		// Set against b1's 0x60 (after key off and once on), this gives the bits: key 0x04, once
		// 0x20, scheduling 0x40, so 0x44 here.
		assertEquals(0x44, mask & 0x64);	// scheduling and key events on, once events off
		assertEquals(16, engine("m_callDepth"));
		// a saved font size out of range is reset (to 12, less 3 on Java 2)
		assertEquals(9, Util.getDefaultFontSize());
	}

	@Test
	public void b1OptionsOkStoresAndPushes() throws Exception {
		final OptionsDialog d = openOptions();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				// the saved settings are shown
				assertTrue(d.DeletedObjectsBox.getState());
				// The tab is switched before its controls are read or set.
				d.tabManager.setCurrentTab(1, true);
				assertEquals(1, d.tabManager.getCurrentTab());
				assertTrue(d.keyCheckbox.getState());
				assertEquals("16", d.CallStackChoice.getSelectedItem());
				d.keyCheckbox.setState(false);
				d.onceCheckbox.setState(true);
				d.CallStackChoice.select("32");
				d.tabManager.setCurrentTab(0, true);
				d.SystemEventsCheckbox.setState(true);
				d.DynamicIntervalChoice.select("5");
				// The assertions below rely on onAWT having waited for OK to finish and hide the
				// dialog.
				d.OKButton_Action(null);
			}
		});
		assertFalse(d.isVisible());
		GlobalState gs = GlobalState.getInstance();
		assertFalse(gs.getboolean("DoesKey"));
		assertTrue(gs.getboolean("DoesOnce") && gs.getboolean("ShowSystemEvents"));
		assertEquals(32, gs.getint("CallDepth"));
		assertEquals(5, gs.getint("UpdateInterval"));
		// UpdateInterval is in seconds and the model's update time in milliseconds: 5 becomes
		// 5000.
		assertEquals(5000, ProgramModel.getInstance().getUpdateTime());
		// Key bit 0x04 off, once bit 0x20 on, 0x40 unchanged: 0x40 + 0x20 = 0x60.
		assertEquals(0x60, engine("m_eventClasses") & 0x64);
		assertEquals(32, engine("m_callDepth"));
		assertFalse(Useage.getInstance().inUse(3));

		// Reopening must show the stored values, so OK saved them as well as pushing them; Cancel
		// closes this one without change.
		final OptionsDialog again = openOptions();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				assertTrue(again.onceCheckbox.getState() && !again.keyCheckbox.getState());
				assertEquals("5", again.DynamicIntervalChoice.getSelectedItem());
				again.CancelButton_Action(null);
			}
		});
	}

	@Test
	public void b2OptionsCancelKeepsOld() throws Exception {
		final OptionsDialog d = openOptions();
		// Read before any change, so Cancel can be shown to leave the engine's mask as it was.
		final int mask = engine("m_eventClasses");
		VTFixture.onAWT(new Runnable() {
			public void run() {
				d.libCheckbox.setState(true);
				d.CallStackChoice.select("64");
				d.CancelButton_Action(null);
			}
		});
		assertFalse(d.isVisible());
		assertFalse(GlobalState.getInstance().getboolean("DoesLibc"));
		// 32 is what b1's OK stored; the 64 picked here must not take effect.
		assertEquals(32, GlobalState.getInstance().getint("CallDepth"));
		assertEquals(mask, engine("m_eventClasses"));
		assertEquals(32, engine("m_callDepth"));
		assertFalse(Useage.getInstance().inUse(3));
	}

	@Test
	public void c1SourceDirectories() throws Exception {
		// Two directories under the working directory, made absolute; the list is expected to hold
		// them exactly as given.
		final String typed = new File("src/test/java").getAbsolutePath();
		final String chosen = new File("src/main/java").getAbsolutePath();
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miSourceDir_Action(null);
			}
		});
		final SourceDirGUI g = VTFixture.waitForWindow(SourceDirGUI.class, 5000);
		assertEquals(SAVED_DIR, g.dirList.getItem(0));

		VTFixture.onAWT(new Runnable() {
			public void run() {
				g.textField.setText(typed);
				g.addButton_ActionPerformed(null);
				assertEquals(typed, g.dirList.getItem(1));
				// Add appends at the end of the list and empties the text field.
				assertEquals("", g.textField.getText());
			}
		});

		// with the "..." chooser
		EventQueue.invokeLater(new Runnable() {
			// invokeLater does not wait, so the test thread is free to find the chooser window
			// while this action is still running.
			public void run() {
				g.dotsButton_ActionPerformed(null);
			}
		});
		final VTUnixDirectoryDialog chooser = VTFixture.waitForWindow(VTUnixDirectoryDialog.class, 5000);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				chooser.selectionField.setText(chosen);
				chooser.okButton_Action(null);
			}
		});
		// The chosen path reaches the text field only after OK, so it is polled for up to 5000 ms.
		VTFixture.waitFor("chosen directory", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return g.textField.getText().equals(chosen);
			}
		});
		VTFixture.onAWT(new Runnable() {
			public void run() {
				g.addButton_ActionPerformed(null);
			}
		});
		// Saved, typed, chosen.
		assertEquals(3, g.dirList.getItemCount());

		// a directory that does not exist is questioned; No keeps it out
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Queued without waiting, because this add raises a QuestionDialog that the test
				// thread must answer.
				g.textField.setText("/no/such/dir");
				g.addButton_ActionPerformed(null);
			}
		});
		final QuestionDialog q = VTFixture.waitForWindow(QuestionDialog.class, 5000);
		// The question's text must name the directory.
		assertTrue(labels(q).indexOf("/no/such/dir") != -1);
		press(q, "No");
		VTFixture.waitFor("question closed", 5000, new Callable<Boolean>() {
			public Boolean call() {
				return !q.isShowing();
			}
		});
		VTFixture.onAWT(new Runnable() {
			public void run() {
				assertEquals(3, g.dirList.getItemCount());
				// Index 2 moved up, then index 0 moved down; remove then drops the selected entry,
				// which by then is the saved directory at index 1.
				g.dirList.select(2);
				g.upButton_ActionPerformed(null);	// saved, chosen, typed
				g.dirList.select(0);
				g.downButton_ActionPerformed(null);	// chosen, saved, typed
				assertEquals(chosen, g.dirList.getItem(0));
				assertEquals(SAVED_DIR, g.dirList.getItem(1));
				g.removeButton_ActionPerformed(null);	// chosen, typed
				g.textField.setText("");
				g.dismissButton_ActionPerformed(null);
			}
		});
		// Dismiss commits the list to SourceDirList and to the numbered SourceDirectory_n keys,
		// with their count.
		assertFalse(g.isVisible());
		Enumeration dirs = SourceDirList.getInstance().getDirList();
		assertEquals(chosen, dirs.nextElement());
		assertEquals(typed, dirs.nextElement());
		assertFalse(dirs.hasMoreElements());
		GlobalState gs = GlobalState.getInstance();
		assertEquals(2, gs.getint("SourceDirectoryCount"));
		assertEquals(chosen, gs.getString("SourceDirectory_0"));
		assertEquals(typed, gs.getString("SourceDirectory_1"));
	}

	@Test
	public void d1AboutShowsVersion() throws Exception {
		// A VERSION property overrides the .version resource. The resource is read byte by byte
		// with CR and LF dropped, so a trailing line break does not spoil the comparison.
		String expected = System.getProperty("VERSION");
		if (expected == null) {
			InputStream in = ClassLoader.getSystemResourceAsStream(".version");
			assertNotNull("the .version resource", in);
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1)
				if (c != '\n' && c != '\r')
					sb.append((char)c);
			in.close();
			expected = sb.toString();
		}
		VTFixture.inBackground(new Runnable() {
			public void run() {
				s_cp.miAbout_Action(null);
			}
		});
		final AboutDialog about = VTFixture.waitForWindow(AboutDialog.class, 5000);
		// The label must show exactly that version string.
		assertEquals(expected, about.versionLabel.getText());
		VTFixture.onAWT(new Runnable() {
			public void run() {
				about.okButton_Clicked(null);
			}
		});
		assertFalse(about.isShowing());
	}

	// ---- the rules these jobs rest on

	@Test
	public void e1MessageFillsArgumentsInOrder() throws Exception {
		// Message(1, key, args...) looks the key up and fills each %s in turn; an argument that
		// itself contains %s goes in as is, as the " Bad %s." here shows.
		MessageHandler mh = MessageHandler.getInstance();
		assertEquals("There is an error in rule file a.rules at line 7. Bad %s.",
			mh.getText(new Message(1, "RuleFileError", "a.rules", "7", " Bad %s."), null));
		assertEquals("Unknown directory: /x", mh.getText(new Message(0, "UnknownD", "/x"), null));
		assertEquals(161L, mh.getHelpID(new Message(0, "UnknownD", "/x"), null));
		// An unknown key is returned as the text unchanged.
		assertEquals("NoSuchKey", mh.getText(new Message(0, "NoSuchKey"), null));
		// With the false flag the string is taken literally, so its %s is kept.
		assertEquals("Unknown directory: %s", mh.getText(new Message(0, "Unknown directory: %s", false), null));
	}

	@Test
	public void e2MessageLooksUpExceptionText() throws Exception {
		MessageHandler mh = MessageHandler.getInstance();
		Exception pid = new com.dec.vt.lib.NoSuchPidException("pid 42");
		// The exception's class maps to a text, followed by a newline and the exception's own
		// message.
		assertEquals("The specified process id does not exist.\npid 42", mh.getText(new Message(0), pid));
		assertEquals(1520L, mh.getHelpID(new Message(0), pid));
		// the message's own help id comes first
		assertEquals(1504L, mh.getHelpID(new Message(0, "NoProg"), pid));
		// When the message has text and an exception is given, the two are joined by a blank line.
		assertEquals("Failed to change options.\n\nThe specified file does not exist or is protected.",
			mh.getText(new Message(1, "Failed to change options.", false), new java.io.FileNotFoundException()));
		// an empty bundle text gives the exception's own message
		assertEquals("later", mh.getText(new Message(0, new com.dec.vt.lib.NYIException("later")), null));
		// With neither a bundle text nor a message, the exception's class name is the text.
		assertEquals("java.lang.IllegalStateException", mh.getText(new Message(0), new IllegalStateException()));
	}

	@Test
	public void e3SavedStateBooleanAndIntKeys() throws Exception {
		// createTempFile and then delete gives an unused path, so loadState first sees no file.
		File file = File.createTempFile("vtini", ".test");
		file.delete();
		SavedState s = new SavedState(file.getPath());
		s.loadState();	// no file yet: nothing set
		assertEquals(-1, s.getIntProperty("Count", -1));
		s.put("On", true);
		s.put("Off", false);
		s.put("Count", "42");
		// "4x" is neither an int nor true: getIntProperty falls back to its default, and the
		// boolean getter reads false.
		s.put("Bad", "4x");
		s.saveState();
		SavedState r = new SavedState(file.getPath());
		r.loadState();
		// Deleting the file here shows r keeps the loaded values in memory.
		file.delete();
		assertTrue(r.getBooleanProperty("On", false));
		assertFalse(r.getBooleanProperty("Off", true));
		// A missing key gives the default passed in.
		assertTrue(r.getBooleanProperty("Missing", true));
		assertFalse(r.getBooleanProperty("Bad", false));
		assertEquals(42, r.getIntProperty("Count", -1));
		assertEquals(-1, r.getIntProperty("Bad", -1));
		// GlobalState's getint gives -1 for an absent key.
		assertEquals(-1, GlobalState.getInstance().getint("NoSuchKey"));
	}

	@Test
	public void e4LatchHoldsUntilOpened() throws Exception {
		final Latch latch = new Latch();
		assertFalse(latch.getState());
		final boolean[] passed = new boolean[1];
		Thread t = new Thread() {
			public void run() {
				latch.enter();
				passed[0] = true;
			}
		};
		t.start();
		t.interrupt();	// an interrupt does not end the wait
		// 300 ms gives the thread time to pass if the interrupt had released it; still alive with
		// passed unset means enter kept blocking.
		t.join(300);
		assertTrue(t.isAlive());
		assertFalse(passed[0]);
		latch.open();
		// The 5000 ms bound makes a stuck latch fail the test instead of hanging it.
		t.join(5000);
		assertTrue(passed[0]);
		latch.enter();	// open: returns at once
		// close returns the latch to the shut state it started in.
		latch.close();
		assertFalse(latch.getState());
	}
}
