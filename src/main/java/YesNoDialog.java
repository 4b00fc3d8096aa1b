import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal yes/no confirmation with up to three lines of text. setVisible(true) blocks until the
 * user answers; getAnswer() is true for yes. With a "don't ask again" key the dialog offers a
 * check box; when it is ticked and the user says yes, the key is set to true in GlobalState and
 * the caller skips the question from then on.
 */
public class YesNoDialog extends Dialog {
	/**
	 * The parent is kept for placing the dialog beside it at each show; the Dialog owner comes
	 * from QuestionDialog.ownerOf instead.
	 */
	private Component m_parent;
	private Button m_yesButton;
	private Button m_noButton;
	private Button m_helpButton;
	private Checkbox m_dontAskCheckbox;
	private String m_dontAskKey;
	private long m_helpID;
	/**
	 * Written on the AWT event thread by the button handlers and read by the caller once the modal
	 * show returns.
	 */
	private volatile boolean m_answer = false;
	/**
	 * The dialog is packed only on its first showing, so later showings keep that size.
	 */
	private boolean m_packed = false;

	/**
	 * @param parent component the dialog belongs to
	 * @param title window title
	 * @param image icon, or null for the question icon
	 * @param line1 first line of text; null or empty lines are left out
	 * @param line2 second line
	 * @param line3 third line (usually the question)
	 * @param yesLabel label of the yes button, null for "Yes"
	 * @param noLabel label of the no button, null for "No"
	 * @param helpId help topic of the Help button; no Help button when not above 0
	 */
	public YesNoDialog(Component parent, String title, Object image, String line1, String line2,
			String line3, String yesLabel, String noLabel, long helpId) {
		this(parent, title, image, line1, line2, line3, yesLabel, noLabel, helpId, null);
	}

	/** As above, with a "don't ask again" check box stored under dontAskAgainKey. */
	public YesNoDialog(Component parent, String title, Object image, String line1, String line2,
			String line3, String yesLabel, String noLabel, long helpId, String dontAskAgainKey) {
		super(QuestionDialog.ownerOf(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
		m_parent = parent;
		m_helpID = helpId;
		m_dontAskKey = dontAskAgainKey;
		setLayout(new BorderLayout());
		setResizable(false);
		QuestionDialog.setDefaultFont(this);

		// An Image is used as the icon. A String is shown as a caption beside the question icon.
		// Anything else, null included, gives the question icon with no caption.
		Image icon = (image instanceof Image) ? (Image)image : QuestionDialog.loadImage(Util.QUESTION, this);
		String caption = (image instanceof String) ? (String)image : null;
		// Empty strings become null, so an absent line reaches createBody in a single form.
		add("Center", QuestionDialog.createBody(icon, caption, new String[] { nonEmpty(line1), nonEmpty(line2), nonEmpty(line3) }));

		Panel southPanel = new Panel(new BorderLayout());
		if (dontAskAgainKey != null) {
			m_dontAskCheckbox = new Checkbox("Do not ask this question again");
			Panel checkPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 12, 4));
			checkPanel.add(m_dontAskCheckbox);
			southPanel.add("North", checkPanel);
		}
		Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 8));
		m_yesButton = new Button((yesLabel == null || yesLabel.length() == 0) ? "Yes" : yesLabel);
		m_noButton = new Button((noLabel == null || noLabel.length() == 0) ? "No" : noLabel);
		SymAction lSymAction = new SymAction();
		m_yesButton.addActionListener(lSymAction);
		m_noButton.addActionListener(lSymAction);
		buttonPanel.add(m_yesButton);
		buttonPanel.add(m_noButton);
		if (helpId > 0) {
			m_helpButton = new Button("Help");
			m_helpButton.addActionListener(lSymAction);
			buttonPanel.add(m_helpButton);
		}
		southPanel.add("South", buttonPanel);
		add("South", southPanel);

		addWindowListener(new SymWindow());
	}

	private static String nonEmpty(String s) {
		if (s == null || s.length() == 0)
			return null;
		return s;
	}

	/** True when the user pressed the yes button the last time the dialog was shown. */
	public boolean getAnswer() {
		return m_answer;
	}

	/** Resets the answer, places the dialog and shows it (blocking, it is modal). */
	public void show() {
		// Reset and placement happen only when the dialog is hidden, so calling show on a visible
		// dialog keeps the current answer.
		if (!isVisible()) {
			m_answer = false;
			// The tick is cleared on each showing so that a choice from an earlier question does
			// not carry over.
			if (m_dontAskCheckbox != null)
				m_dontAskCheckbox.setState(false);
			if (!m_packed) {
				pack();
				m_packed = true;
			}
			// The dialog is placed beside the parent only when the parent is on screen.
			if (m_parent != null && m_parent.isShowing())
				FrameView.autoPosition(this, m_parent);
			else
				FrameView.autoPosition(this);
		}
		super.show();
	}

	void yesButton_Action(ActionEvent event) {
		m_answer = true;
		// The key is stored only on yes; ticking the box and answering no leaves the question to
		// be asked again.
		if (m_dontAskCheckbox != null && m_dontAskCheckbox.getState())
			GlobalState.getInstance().set(m_dontAskKey, true);
		setVisible(false);
	}

	void noButton_Action(ActionEvent event) {
		m_answer = false;
		setVisible(false);
	}

	class SymAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == m_yesButton)
				yesButton_Action(event);
			else if (object == m_noButton)
				noButton_Action(event);
			else if (object == m_helpButton)
				VTHelp.getInstance().display(m_helpID);
		}
	}

	class SymWindow extends WindowAdapter {
		public void windowOpened(WindowEvent event) {
			// the safe answer has the focus
			m_noButton.requestFocus();
		}

		public void windowClosing(WindowEvent event) {
			// Closing the window counts as no.
			noButton_Action(null);
		}
	}
}
