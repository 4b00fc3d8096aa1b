import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Modal question with one button per answer. setVisible(true) blocks until a button is pressed
 * or setVisible(false) is called (from any thread); getAnswer() then gives the index of the
 * pressed button, or -1 when the dialog was closed without one. A Help button is added when a
 * help id is given.
 */
public class QuestionDialog extends Dialog {
	/** Lines longer than this are wrapped. */
	static final int WRAP_WIDTH = 72;

	private Component m_parent;
	private Button[] m_buttons;
	private Button m_helpButton;
	private int m_defaultButton;
	private long m_helpID;
	/**
	 * Volatile because setVisible(false) may come from another thread while the caller blocks in
	 * show and reads the answer afterwards.
	 */
	private volatile int m_answer = -1;
	/**
	 * Packed only once, so showing the dialog again keeps its size.
	 */
	private boolean m_packed = false;

	/**
	 * @param parent component the dialog belongs to (its window becomes the owner)
	 * @param title window title
	 * @param captionOrImage null, a String shown as a bold heading, or an Image shown instead of
	 *        the question icon
	 * @param text the lines of the question
	 * @param buttonLabels one button per answer; getAnswer returns the index
	 * @param defaultButton index of the button that has the focus
	 * @param helpId help topic of the Help button; no Help button when not above 0
	 */
	public QuestionDialog(Component parent, String title, Object captionOrImage, String[] text,
			String[] buttonLabels, int defaultButton, long helpId) {
		this(parent, title, captionOrImage, text, buttonLabels, defaultButton, helpId, Util.QUESTION);
	}

	/** As above, with the icon taken from Util's image iconIndex when no Image is given. */
	QuestionDialog(Component parent, String title, Object captionOrImage, String[] text,
			String[] buttonLabels, int defaultButton, long helpId, int iconIndex) {
		// APPLICATION_MODAL blocks input to every other window of the program until the dialog is
		// hidden.
		super(ownerOf(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
		m_parent = parent;
		m_helpID = helpId;
		setLayout(new BorderLayout());
		setResizable(false);
		setDefaultFont(this);

		String caption = null;
		Image image = null;
		if (captionOrImage instanceof Image)
			image = (Image)captionOrImage;
		else if (captionOrImage != null)
			caption = captionOrImage.toString();
		// The icon from iconIndex is used only when no Image was given; if it cannot load either,
		// the body has no icon column.
		if (image == null)
			image = loadImage(iconIndex, this);
		add("Center", createBody(image, caption, text));

		// With no labels a single OK button is made, so m_buttons is never empty and index 0 is
		// always a valid focus.
		if (buttonLabels == null || buttonLabels.length == 0)
			buttonLabels = new String[] { "OK" };
		Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 8));
		SymAction lSymAction = new SymAction();
		m_buttons = new Button[buttonLabels.length];
		for (int i = 0; i < buttonLabels.length; i++) {
			m_buttons[i] = new Button(buttonLabels[i]);
			m_buttons[i].addActionListener(lSymAction);
			buttonPanel.add(m_buttons[i]);
		}
		// A help id of 0 or below adds no Help button.
		if (helpId > 0) {
			m_helpButton = new Button("Help");
			m_helpButton.addActionListener(lSymAction);
			buttonPanel.add(m_helpButton);
		}
		add("South", buttonPanel);
		// An out-of-range default falls back to the first button, e.g. 5 with two buttons gives 0.
		m_defaultButton = (defaultButton >= 0 && defaultButton < m_buttons.length) ? defaultButton : 0;

		addWindowListener(new SymWindow());
	}

	/** Index of the pressed button; -1 when the dialog was closed without an answer. */
	public int getAnswer() {
		return m_answer;
	}

	/** Resets the answer, places the dialog and shows it (blocking, it is modal). */
	public void show() {
		// Only when hidden: calling show on a visible dialog neither resets the answer nor moves
		// the dialog.
		if (!isVisible()) {
			m_answer = -1;
			if (!m_packed) {
				pack();
				m_packed = true;
			}
			if (m_parent != null && m_parent.isShowing())
				FrameView.autoPosition(this, m_parent);
			else
				FrameView.autoPosition(this);
		}
		super.show();
	}

	void button_Action(ActionEvent event) {
		Object source = event.getSource();
		if (source == m_helpButton) {
			VTHelp.getInstance().display(m_helpID);
			// Help leaves the dialog open and the answer unchanged.
			return;
		}
		for (int i = 0; i < m_buttons.length; i++) {
			if (source == m_buttons[i]) {
				m_answer = i;
				setVisible(false);
				return;
			}
		}
	}

	class SymAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			button_Action(event);
		}
	}

	class SymWindow extends WindowAdapter {
		public void windowOpened(WindowEvent event) {
			// windowOpened fires only the first time the window is shown, so later shows do not
			// move the focus.
			m_buttons[m_defaultButton].requestFocus();
		}

		public void windowClosing(WindowEvent event) {
			// Closing through the window frame counts as no answer.
			m_answer = -1;
			setVisible(false);
		}
	}

	//----------------------------------------------------------------------------------------
	// Helpers shared by the program's message dialogs (MessageHandler, YesNoDialog, ErrorDialog).

	/**
	 * The window that owns a dialog for parent: the window that contains parent, else the main
	 * window, else none.
	 */
	static Window ownerOf(Component parent) {
		Component c = parent;
		// Walks up to the enclosing Window; with a null parent, or one not inside a window, the
		// main window owns the dialog.
		while (c != null && !(c instanceof Window))
			c = c.getParent();
		if (c != null)
			return (Window)c;
		return ControlPanel.getInstance();
	}

	/** Util's image number index, or null when it cannot be loaded. */
	static Image loadImage(int index, Component observer) {
		try {
			return Util.getImage(index, observer);
		} catch (Throwable e) {
			Debug.out.println("QuestionDialog: no image " + index + ": " + e);
			return null;
		}
	}

	/** Applies the program's default font, when it can be had. */
	static void setDefaultFont(Component c) {
		try {
			c.setFont(Util.getDefaultFont());
		} catch (Throwable e) {
			Debug.out.println("QuestionDialog: no default font: " + e);
		}
	}

	/**
	 * The body of a message dialog: the icon on the left, an optional bold caption and the text
	 * lines on the right. Long lines are wrapped, empty lines kept as spacing.
	 */
	static Panel createBody(Image image, String caption, String[] text) {
		Panel body = new Panel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Vector lines = new Vector();
		if (text != null) {
			for (int i = 0; i < text.length; i++) {
				// Null lines are dropped, but empty strings each become an empty label and so keep
				// a blank line.
				if (text[i] == null)
					continue;
				StringBuffer wrapped = new StringBuffer(text[i]);
				StaticMethodsForRuleText.wrapLine(wrapped, WRAP_WIDTH);
				String s = wrapped.toString();
				// The wrapped text is split at each '\n' into one label per line; a trailing '\n'
				// adds one empty line.
				int start = 0;
				for (;;) {
					int nl = s.indexOf('\n', start);
					if (nl == -1) {
						lines.addElement(s.substring(start));
						break;
					}
					lines.addElement(s.substring(start, nl));
					start = nl + 1;
				}
			}
		}
		int row = 0;
		if (image != null) {
			c.gridx = 0;
			c.gridy = 0;
			// The icon spans all text rows, anchored at the top.
			c.gridheight = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.NORTH;
			c.insets = new Insets(12, 12, 4, 4);
			body.add(new IconCanvas(image), c);
		}
		// Fresh constraints, so the icon's gridheight and insets do not carry over to the text.
		c = new GridBagConstraints();
		c.gridx = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		if (caption != null && caption.length() > 0) {
			Label label = new Label(caption);
			try {
				label.setFont(Util.getBoldFont());
			} catch (Throwable e) {
				label.setFont(new Font("Dialog", Font.BOLD, 12));
			}
			c.gridy = row++;
			c.insets = new Insets(12, 8, 4, 12);
			body.add(label, c);
		}
		for (int i = 0; i < lines.size(); i++) {
			c.gridy = row;
			// Only row 0 gets the 12 pixel top margin, which happens when there is no caption; the
			// caption has the same margin.
			c.insets = new Insets(row == 0 ? 12 : 0, 8, 0, 12);
			body.add(new Label((String)lines.elementAt(i)), c);
			row++;
		}
		return body;
	}

	/** Paints one image; used for the severity and question icons. */
	static class IconCanvas extends Canvas {
		private Image m_image;

		IconCanvas(Image image) {
			m_image = image;
		}

		public Dimension getPreferredSize() {
			int w = m_image.getWidth(this);
			int h = m_image.getHeight(this);
			// Width and height are -1 until the image has loaded; 32 reserves space so the layout
			// does not collapse to nothing.
			return new Dimension(w > 0 ? w : 32, h > 0 ? h : 32);
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		public void paint(Graphics g) {
			g.drawImage(m_image, 0, 0, this);
		}
	}
}
