import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an unexpected exception and asks whether to continue or to exit. displayError returns
 * CONTINUE (1) or EXIT (2); on EXIT the caller ends the program. It can be called from any
 * thread; each call shows its own modal window and blocks the caller until it is answered.
 * Without a display the error is only printed and CONTINUE returned.
 */
public class InternalErrorDialog {
	static final int CONTINUE = 1;
	static final int EXIT = 2;

	public InternalErrorDialog() {
	}

	public int displayError(Throwable e) {
		return displayError("An internal error occurred.", null, e);
	}

	/**
	 * @param headline first line of the report
	 * @param details further lines, or null
	 * @param e the exception; its stack trace is shown
	 */
	public int displayError(String headline, String[] details, Throwable e) {
		// The trace is built once and used for both the console and the window.
		StringWriter trace = new StringWriter();
		PrintWriter pw = new PrintWriter(trace);
		if (e != null)
			e.printStackTrace(pw);
		pw.flush();

		System.err.println("Internal error: " + headline);
		if (details != null)
			for (int i = 0; i < details.length; i++)
				System.err.println("  " + details[i]);
		System.err.print(trace.toString());

		// Without a display no dialog can be created, so the report is only printed.
		if (GraphicsEnvironment.isHeadless())
			return CONTINUE;
		try {
			ErrorWindow window = new ErrorWindow(headline, details, e, trace.toString());
			// setVisible on a modal dialog blocks until a button or closing hides it; only then is
			// m_answer read.
			window.setVisible(true);
			int answer = window.m_answer;
			window.dispose();
			return answer;
		} catch (Throwable t) {
			// The report itself failed; the error has been printed, carry on.
			System.err.println("Cannot show internal error dialog: " + t);
			return CONTINUE;
		}
	}

	/** The modal report window. */
	static class ErrorWindow extends Dialog {
		/**
		 * Written on the event thread and read by the caller after setVisible returns. It stays
		 * CONTINUE unless Exit is pressed.
		 */
		volatile int m_answer = CONTINUE;
		Button continueButton;
		Button exitButton;

		ErrorWindow(String headline, String[] details, Throwable e, String trace) {
			super((Window)ControlPanel.getInstance(), "Internal Error", Dialog.ModalityType.APPLICATION_MODAL);
			setLayout(new BorderLayout());

			Panel textPanel = new Panel(new BorderLayout());
			Panel lines = new Panel(new java.awt.GridLayout(0, 1));
			lines.add(new Label(headline == null ? "Internal error." : headline));
			if (details != null)
				for (int i = 0; i < details.length; i++)
					lines.add(new Label(details[i]));
			if (e != null)
				lines.add(new Label(e.toString()));
			lines.add(new Label("Continue, or exit the program?"));
			textPanel.add("North", lines);
			if (e != null) {
				TextArea traceArea = new TextArea(trace, 12, 72, TextArea.SCROLLBARS_BOTH);
				traceArea.setEditable(false);
				textPanel.add("Center", traceArea);
			}
			add("Center", textPanel);

			Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 8));
			continueButton = new Button("Continue");
			exitButton = new Button("Exit");
			buttonPanel.add(continueButton);
			buttonPanel.add(exitButton);
			add("South", buttonPanel);

			ActionListener lSymAction = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Any source other than the Exit button counts as Continue.
					m_answer = (event.getSource() == exitButton) ? EXIT : CONTINUE;
					setVisible(false);
				}
			};
			continueButton.addActionListener(lSymAction);
			exitButton.addActionListener(lSymAction);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					// Closing the window counts as Continue.
					m_answer = CONTINUE;
					setVisible(false);
				}

				public void windowOpened(WindowEvent event) {
					continueButton.requestFocus();
				}
			});
			// Packed first, so the centring uses the real size.
			pack();
			FrameView.autoPosition(this);
		}

		/** A margin around the contents. */
		public Insets getInsets() {
			Insets i = super.getInsets();
			// Adds 8 pixels at the top, 10 at the sides and 4 at the bottom to the frame's own
			// insets.
			return new Insets(i.top + 8, i.left + 10, i.bottom + 4, i.right + 10);
		}
	}
}
