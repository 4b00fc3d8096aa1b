import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.Location;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;

/**
 * This is the class used to display the program source in a simple text
 * widget.
 */

public class SourceView
    extends FrameView {

  // a very limited listener class.
  // Allows user to close window
  static class SymWindow
      extends java.awt.event.WindowAdapter {
    public void windowClosing(java.awt.event.WindowEvent event) {
      Object object = event.getSource();
      // Only close events from the owning view are forwarded.
      if (object == sourceView) {
        sourceView.Frame1_WindowClosing(event);
      }
    }

    SymWindow(SourceView aSourceView) {
      sourceView = aSourceView;
    }

    private SourceView sourceView;
  }

  /**
   * Returns an instance of SourceView for an application
   * @param None
   * @return SourceView
   * @exception None
   */
  public static SourceView getInstance() {
    // The instance is created on the first call with the untitled private constructor and reused
    // afterwards.
    if (m_instance == null) {
      m_instance = new SourceView();
    }
    return m_instance;
  }

  /**
   *  Constructs the SourceView with the given title
   *
   *  @param the title for this frameview
   */
  public SourceView(String name_) {
    this();
    setTitle(name_);
  }

  /**
   * SourceView constructor.<p>
   * Builds the buttons and the text area and sets up colors and listeners.
   */
  private SourceView() {
    setLayout(new BorderLayout());
    // The frame stays hidden until showSource displays it.
    setVisible(false);

    actionPanel = new Panel();
    actionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 25, 5));
    this.add(actionPanel, BorderLayout.SOUTH);

    // The edit button is always created and wired, even on VMS where it is not added to the panel,
    // so later setEnabled calls still work.
    editButton = new Button("Edit Source");
    dismissButton = new Button("Dismiss");

    actionPanel.add(dismissButton);

    /* We don't provide the edit button for VMS */
    if (!BasicUtils.isVMS()) {
      actionPanel.add(editButton);
    }

    sourceText = new TextArea("", 20, 80);
    this.add(sourceText, BorderLayout.CENTER);

    addWindowListener(new SymWindow(this));
    
    setBackground(ColorDatabase.getBackground());
    setForeground(ColorDatabase.getForeground());
    setFont(Util.getDefaultFont());

    sourceText.setBackground(ColorDatabase.getTextBackground());
    sourceText.setForeground(ColorDatabase.getTextForeground());
    // The viewer is read-only, and edits go through the external editor.
    sourceText.setEditable(false);

    editButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event) {
        launchEditor(m_filename, m_line_num, true);
      }
    });

    dismissButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event) {
        closeWindow();
      }
    });

    // The frame is sized small first and then packed, so its components decide the final size.
    setSize(100, 100);
    pack();

  }

  /**
   * The text font is applied once the native peer exists.
   */
  public void addNotify() {
    super.addNotify();
    Font font = Util.getTextFont();
    sourceText.setFont(font);
  }

  /**
   * If someone wants to destroy the source view window
   * then let's not destroy it, just make it invisible.
   *
   * @param  The event
   */
  void Frame1_WindowClosing(java.awt.event.WindowEvent event) {
    // The window is only hidden, so the shared instance and its contents stay reusable.
    closeWindow();
  }

  private void closeWindow() {
    setVisible(false);
  }

  /**
   * Inserts the text from the given file into the TextArea.
   *
   * @param  filename_  Description of Parameter
   * @exception Throws FileNotFoundException Throws IOException
   */
  private void setSource(String filename_) throws FileNotFoundException,
          com.dec.vt.lib.IOException {
    // The file contents come from the EventDB, not from the local file system.
    char[] source = ProgramModel.getInstance().getEventDB().getContents(
            filename_);
    sourceText.setText(String.valueOf(source));
  }

  /**
   * Special goto line for sevms
   *
   * @param  location  the location whose line is selected
   */
  private void vmsGotoLine(Location location) {
    int lineno_ = 200;
    int startpos_ = 0;
    int endpos_ = 0;

    // The viewer text is expected to hold lines prefixed by "<lineno>:". Only the first occurrence
    // is used.
    String vms_line = location.m_lineno + ":";
    int i;
    String text = sourceText.getText();
    int numrows = sourceText.getRows();
    int index = text.indexOf(vms_line);
    if (index < 0)
      return;
    // This body runs at most once. If no newline follows the match, a single character is
    // selected.
    while (index >= 0) {
      i = text.indexOf('\n', index);
      if (i < 0) {
        i = index + 1;
      }
      startpos_ = index;
      endpos_ = i;
      break;
    }

    // The caret is moved before selecting so the TextArea scrolls to the matched line.
    sourceText.setCaretPosition(startpos_);
    sourceText.select(startpos_, endpos_);

    if ((lineno_ - numrows / 2) < 0) {
      lineno_ = 0;
    }
  }
  /**
   * Go to the specified linenumber in the sourceText
   *
   * @param  location  the location whose line is selected
   */
  private void gotoLine(Location location) {

    // Locations that do not use a file name are matched by searching the text for a "<lineno>:"
    // prefix instead of counting newlines.
    if (!location.useFilename()) {
      vmsGotoLine(location);
      return;
    }

    // Each newline closes one line, so startpos_ and endpos_ end up bracketing line "line". For
    // example, with text "ab\ncd\n" and line 2, the newlines at 2 and 5 give start 2 and end 5.
    // The adjustments below turn that into 3 and 6, which selects "cd\n".
    int line = location.m_lineno;
    int lineno_ = 0;
    int startpos_ = 0;
    int endpos_ = 0;
    String text = sourceText.getText();
    int numchars = text.length();
    int numrows = sourceText.getRows();

    // The upper bound is the character count, not the line count. If the line is past the last
    // newline, the selection falls on the last complete line.
    if ((line <= numchars) && (line > 0)) {
      for (int i = 0; i < numchars; ++i) {
        if (text.charAt(i) == '\n') {
          ++lineno_;
          startpos_ = endpos_;
          endpos_ = i;
          if (lineno_ == line) {
            break;
          }
        }
      }

      // get rid of newline
      if (startpos_ != 0) {
        ++startpos_;
      }
      // Include the line's own newline in the selection unless the end is already at the end of
      // the text.
      if (endpos_ != numchars) {
        ++endpos_;
      }

      sourceText.setCaretPosition(startpos_);
      sourceText.select(startpos_, endpos_);

      if ((lineno_ - numrows / 2) < 0) {
        lineno_ = 0;
      }
    } else {
      sourceText.setCaretPosition(startpos_);
      Debug.out.println("Invalid line number (going to top): " + line);
    }
  }

  /**
   * Shows the file requested.
   * <p>
   * What happens depends on which debugger is in charge.
   *<p>
   * <b>ATTACHED</b><br>
   * It gets the toolkit to display the source file and throws
   * an IOException if that fails.<br>
   * <b>Otherwise</b> - It uses the editor in VT_CLIENT_EDITOR if
   * that is set, else it displays the source on the internal viewer.
   *
   * @param  location  the file and line to show
   * @exception Throws FileNotFoundException Throws IOException
   */
  public void showSource(Location location)
          throws FileNotFoundException, com.dec.vt.lib.IOException {

    String filename = location.m_filename;
    int displayLine = location.m_lineno;

    // The wait cursor is cleared in the finally block, so it is reset on every exit, including
    // exceptions and the early editor return.
    ViewHandler.getInstance().setWaitCursor(true);

    DETAdapter det = DETAdapter.getInstance();

    try {

      String sendfile;
      String clientfile;

      if (location.useFilename()) {

        // A null result from canon means the file was not found in the source directories.
        if ((sendfile = SourceDirList.getInstance().canon(filename)) == null) {
          throw new FileNotFoundException(filename);
        }
        clientfile = sendfile;
      } else {

        // The directory list is sent before the access string is used, for locations that are not
        // file based.
        SourceDirList.getInstance().sendList();
        sendfile = location.getAccessString();
        clientfile = location.m_name;
      }

      if (det.getDETMode() == DETAdapter.DETMODE_ATTACHED) {

        // The toolkit's java.io.IOException is rethrown as the library IOException declared by
        // this method.
        try {
          det.displaySource(sendfile, displayLine);
        } catch (java.io.IOException e) {
          throw new IOException(
                  "toolkit IO broken on display of "
                  + filename);
        }

      } else {

        // Can't do the toolkit case unless attached
        m_filename = clientfile;
        m_line_num = displayLine;

        // First, we'll try the editor preference set in
        // VT_CLIENT_EDITOR. If that's not set, we use the
        // internal viewer.
        String editor = ProgramModel.getInstance()
                .getEventDB()
                .ProcessGetEnv("VT_CLIENT_EDITOR");

        // When VT_CLIENT_EDITOR is set, the internal viewer is never filled or shown.
        if (!editor.equals("")) { // try to startup the
          // editor
          launchEditor(m_filename, m_line_num, false);
          return;
        }

        setSource(sendfile);

        // The edit button needs EDITOR to be set,
        // so alter the button.
        if (ProgramModel.getInstance()
                .getEventDB()
                .ProcessGetEnv("EDITOR")
                .equals("")) {
          // Without EDITOR, launchEditor would only report an error, so the button is disabled
          // instead.
          editButton.setEnabled(false);
        } else {
          editButton.setEnabled(true);
        }

        setTitle(m_filename);

        if (!isVisible()) {
          setSize(100, 100);
          pack(); // so that internals are loaded
          setVisible(true);
        } else {
          // If the window is already visible, the text area is hidden while the caret and
          // selection move, then shown again below.
          sourceText.setVisible(false);
        }

        gotoLine(location);
        sourceText.setVisible(true);
        toFront();

        // A frame that collapsed below 10 pixels is re-packed to its preferred size.
        if (getSize().width < 10 || getSize().height < 10) {
          setSize(100, 100);
          pack();
        }
      }

    } finally {
      ViewHandler.getInstance().setWaitCursor(false);
    }
  }

  /**
   * Runs the editor in the TERMINAL specified by the environment.
   * It will be useful if the command used not a gui editor
   * (xemacs, xwrite, etc.) but a terminal one (e.g. vi).
   *
   * @param  filename_  Description of Parameter
   * @param  line_      Description of Parameter
   * @param  fromEditButton  true to use EDITOR, false to use VT_CLIENT_EDITOR
   */

  private void launchEditor(String filename_, int line_, boolean fromEditButton) {

    String[] str;
    String strStr = new String("");
    Debug.out.println("Launching the editor");
    Runtime rt = Runtime.getRuntime();
    String tem;
    EventDB edb = ProgramModel.getInstance().getEventDB();

    if (fromEditButton) {
      tem = edb.ProcessGetEnv("EDITOR");
    } else {
      tem = edb.ProcessGetEnv("VT_CLIENT_EDITOR");
    }
    Debug.out.println("EDITOR value is: " + tem);

    // An empty variable means no editor command is configured, so the user is told and nothing is
    // run.
    if (tem.equals("")) // really important thing to detect early
    {
      MessageHandler.getInstance()
              .handleMessage(this, new Message(0, "EditorEnvVar"));
      return;
    }

    String str_home = System.getProperty("XAPPLRESDIR");
    if (str_home == null) {
      str_home = "";
    }
    String xapplresdir = "XAPPLRESDIR=" + str_home;

    boolean special_terms = false;
    if (tem.endsWith("xedit")
            || tem.endsWith("dtpad")
            || tem.endsWith("dxnotepad")) {
      special_terms = true;
    }

    Debug.out.println("Special terminals value is: "
                      + special_terms);

    // Only the Edit button path wraps the editor in a terminal emulator. The special GUI editors
    // open their own window.
    if ((fromEditButton) && !(special_terms)) {
      String terminal = edb.ProcessGetTerminalEmulator();
      Debug.out.println("Terminal value is: " + terminal);
      if (terminal.equals("")) // really important thing to detect early
      {
        MessageHandler.getInstance()
                .handleMessage(this, new Message(0, "NoTerminal"));
        return;
      }

      // The terminal opens offset 100 pixels right of and below this frame's position.
      Point currentPosition = getLocation();
      str = new String[]{
        "/usr/bin/env",
        xapplresdir,
	terminal,
	"-title",
        "Visual Threads Editor Window",
        "-geometry",
        "+" + ((currentPosition.x + 100)) + "+" + ((currentPosition.y + 100)),
        "-e",
        tem,
        "+" + line_,
        filename_
      };
    } else if (special_terms) {
      // The special editors receive no "+line" argument, only the file.
      str = new String[]{
        "/usr/bin/env",
        xapplresdir,
	tem,
        filename_
      };
    } else {
      str = new String[]{
        "/usr/bin/env",
        xapplresdir,
        tem,
        "+" + line_,
        filename_
      };
    }

    // strStr is built only for the log and the error message. exec receives the array.
    try {
      for (int i = 0; i < str.length; ++i) {
        strStr += " " + str[i];
      }
      Debug.out.println("Full command is: " + strStr);
      rt.exec(str);
    } catch (java.io.IOException e1) {
      MessageHandler.getInstance()
              .handleMessage(this,
                             new Message(0,
                                         "CannotStartEditor",
                                         strStr),
                             e1);
    }
  }
  
  Panel actionPanel;

  TextArea sourceText;

  Button editButton;

  Button dismissButton;

  // filename and line a user has requested be displayed
  private String m_filename;

  private int m_line_num;

  private static SourceView m_instance = null;
}
