import java.awt.Frame;
import java.awt.GraphicsEnvironment;

/**
 * A simple modal error box with an OK button, for use before MessageHandler is set up.
 */
public class ErrorDialog {

	/** Shows text as an error over parent and waits until the user dismisses it. */
	public static void show(Frame parent, String text) {
		// Printed first so the text is kept even when no window can be shown, as in a headless
		// run.
		System.err.println("Error: " + text);
		if (GraphicsEnvironment.isHeadless())
			return;
		QuestionDialog dialog = new QuestionDialog(parent, "Error", null, new String[] { text },
			new String[] { "OK" }, 0, -1L, Util.SEV_ERROR_BIG);
		dialog.setVisible(true);
		dialog.dispose();
	}
}
