import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * Help > Tip of the Day: a small window that shows one usage hint at a time, with Next Tip and
 * Close, and a "Show tips at startup" check box kept in GlobalState under "ShowTips" (on until
 * the user switches it off). The tips are the lines of the resource tips.txt.
 */
public class TipOfTheDay extends Dialog {
	private static final String SHOW_TIPS = "ShowTips";
	private static final String TIPS_RESOURCE = "/tips.txt";

	private Frame m_parent;
	private Vector m_tips;
	private int m_current = -1;

	Label headingLabel;
	TextArea tipArea;
	Checkbox showAtStartupCheckbox;
	Button nextButton;
	Button closeButton;

	/**
	 * Non-modal, so the main window stays usable while tips are shown; the dialog is only hidden
	 * on close and reused, so m_current carries over between showings.
	 */
	public TipOfTheDay(Frame parent) {
		super(parent, "Tip of the Day", false);
		m_parent = parent;
		setLayout(new BorderLayout());
		setResizable(true);
		QuestionDialog.setDefaultFont(this);

		Panel headingPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 10, 8));
		Image icon = QuestionDialog.loadImage(Util.QUESTION, this);
		if (icon != null)
			headingPanel.add(new QuestionDialog.IconCanvas(icon));
		headingLabel = new Label("Did you know...");
		// Any failure to get the large font is caught and logged, and the heading keeps the
		// dialog's default font.
		try {
			headingLabel.setFont(Util.getLargeBoldFont());
		} catch (Throwable e) {
			Debug.out.println("TipOfTheDay: no bold font: " + e);
		}
		headingPanel.add(headingLabel);
		add("North", headingPanel);

		tipArea = new TextArea("", 6, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
		tipArea.setEditable(false);
		Panel tipPanel = new Panel(new BorderLayout());
		tipPanel.add("Center", tipArea);
		// Empty labels at West and East leave a margin beside the text area.
		tipPanel.add("West", new Label(""));
		tipPanel.add("East", new Label(""));
		add("Center", tipPanel);

		Panel southPanel = new Panel(new BorderLayout());
		showAtStartupCheckbox = new Checkbox("Show tips at startup", isShownAtStartup());
		Panel checkPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 10, 4));
		checkPanel.add(showAtStartupCheckbox);
		southPanel.add("West", checkPanel);
		Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
		nextButton = new Button("Next Tip");
		closeButton = new Button("Close");
		buttonPanel.add(nextButton);
		buttonPanel.add(closeButton);
		southPanel.add("East", buttonPanel);
		add("South", southPanel);

		SymAction lSymAction = new SymAction();
		nextButton.addActionListener(lSymAction);
		closeButton.addActionListener(lSymAction);
		showAtStartupCheckbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// Each toggle is written to GlobalState at once, not when the dialog closes.
				GlobalState.getInstance().set(SHOW_TIPS, showAtStartupCheckbox.getState());
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				// The window-close box does what Close does: it only hides the dialog.
				closeButton_Action(null);
			}
		});
	}

	/**
	 * Shows a tip as soon as window becomes visible, unless the user switched the tips off.
	 */
	public void displayWhenVisible(Component window) {
		if (!isShownAtStartup())
			return;
		if (window.isShowing()) {
			displayLater();
			return;
		}
		window.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent event) {
				// The listener removes itself, so only the first showing of the window brings up a
				// tip.
				event.getComponent().removeComponentListener(this);
				// The setting is read again because the user may have switched tips off before the
				// window appeared.
				if (isShownAtStartup())
					displayLater();
			}
		});
	}

	private void displayLater() {
		// Deferred to the event queue, so the tip appears after the pending show of the main
		// window is handled.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				display();
			}
		});
	}

	/** Shows the window with the next tip. */
	public void display() {
		if (!isVisible()) {
			// packed when first shown: packing makes its owner, the main window, displayable, which
			// is to happen once the main window has its components and size
			if (!isDisplayable())
				pack();
			// Re-read each time it opens, since the setting may have changed while the dialog was
			// hidden.
			showAtStartupCheckbox.setState(isShownAtStartup());
			nextTip();
			FrameView.autoPosition(this, m_parent);
		}
		setVisible(true);
		toFront();
	}

	private static boolean isShownAtStartup() {
		GlobalState gs = GlobalState.getInstance();
		// No stored value counts as on, so a first run shows tips.
		if (gs.getString(SHOW_TIPS) == null)
			return true;
		return gs.getboolean(SHOW_TIPS);
	}

	/** Shows the next tip; the first one is picked at random so each start shows another. */
	private void nextTip() {
		Vector tips = getTips();
		if (m_current < 0)
			m_current = new Random().nextInt(tips.size());
		else
			m_current = (m_current + 1) % tips.size();
		tipArea.setText((String)tips.elementAt(m_current));
		tipArea.setCaretPosition(0);
	}

	/** The tips: the non-empty lines of tips.txt that do not start with #. */
	private Vector getTips() {
		// Read only once; the fallback entry below is cached too, so a missing file is not looked
		// for again.
		if (m_tips != null)
			return m_tips;
		m_tips = new Vector();
		InputStream in = TipOfTheDay.class.getResourceAsStream(TIPS_RESOURCE);
		if (in != null) {
			try {
				// Decoded as UTF-8, not the platform default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#"))
						m_tips.addElement(line);
				}
			} catch (IOException e) {
				// Lines read before the error are kept.
				Debug.out.println("TipOfTheDay: cannot read tips: " + e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		} else {
			Debug.out.println("TipOfTheDay: resource " + TIPS_RESOURCE + " not found");
		}
		if (m_tips.size() == 0)
			m_tips.addElement("No tips are available: the tips file is missing from this installation.");
		return m_tips;
	}

	void nextButton_Action(ActionEvent event) {
		nextTip();
	}

	void closeButton_Action(ActionEvent event) {
		setVisible(false);
	}

	class SymAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// One listener for both buttons; the source decides the action.
			Object object = event.getSource();
			if (object == nextButton)
				nextButton_Action(event);
			else if (object == closeButton)
				closeButton_Action(event);
		}
	}
}
