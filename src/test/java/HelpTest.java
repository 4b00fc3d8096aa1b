/*
 * Drives the Help menu and the Tip of the Day window on a started control panel. The help test
 * sends Debug.out into a buffer and polls it for the viewer's trace line that names each topic, so
 * it depends on that exact text. The tip test steps to the next tip and clears the show-at-startup
 * checkbox, then checks the ShowTips setting.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Help > Contents and its siblings start the help viewer on their topic; Help > Tip of the Day
 * shows one tip at a time and remembers its switch.
 */
public class HelpTest {
	@Test
	public void helpMenuShowsItsTopicInTheViewer() throws Exception {
		final ControlPanel cp = VTFixture.start();
		final ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Autoflush is on, so each trace line reaches the buffer as soon as it is printed.
		Debug.out = new PrintStream(trace, true);
		cp.miGlossary_Action(null);
		VTFixture.waitFor("the viewer's topic", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return trace.toString().contains("helpviewer: Help topic 24");
			}
		});
		cp.intro_Action(null);
		VTFixture.waitFor("the contents", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return trace.toString().contains("helpviewer: Help topic 0");
			}
		});
		// Stops the viewer that the two menu actions started.
		VTHelp.getInstance().shutDown();
	}

	@Test
	public void tipOfTheDayStepsAndRemembersItsSwitch() throws Exception {
		final ControlPanel cp = VTFixture.start();
		VTFixture.onAWT(new Runnable() {
			public void run() {
				cp.miTOTD_Action(null);
			}
		});
		final TipOfTheDay tip = VTFixture.waitForWindow(TipOfTheDay.class, 5000);
		String first = tip.tipArea.getText();
		assertTrue(first.length() > 0);
		VTFixture.onAWT(new Runnable() {
			public void run() {
				tip.nextButton_Action(null);
				tip.showAtStartupCheckbox.setState(false);
				// The ItemEvent is dispatched by hand because setState on an AWT Checkbox does not
				// notify item listeners.
				tip.showAtStartupCheckbox.dispatchEvent(new java.awt.event.ItemEvent(tip.showAtStartupCheckbox,
					java.awt.event.ItemEvent.ITEM_STATE_CHANGED, "", java.awt.event.ItemEvent.DESELECTED));
			}
		});
		assertFalse(first.equals(tip.tipArea.getText()));
		assertFalse(GlobalState.getInstance().getboolean("ShowTips"));
	}
}
