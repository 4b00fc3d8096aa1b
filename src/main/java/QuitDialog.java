/*
 * Asks the user to confirm quitting. Yes posts a WINDOW_CLOSING event for the parent window,
 * leaving the parent's own close handling to act, while No or closing this dialog just disposes
 * it. Components use absolute positions that addNotify shifts once by the window insets after the
 * peer exists.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class QuitDialog extends Dialog {

   public QuitDialog(Frame parent, boolean modal) {
      super(parent, modal);
      setLayout(null);
      // A 337 by 135 content area plus the insets known at this point.
      setSize(insets().left + insets().right + 337,insets().top + insets().bottom + 135);
      yesButton = new Button(" Yes ");
      yesButton.setBounds(insets().left + 72,insets().top + 80,79,22);
      add(yesButton);
      noButton = new Button("  No  ");
      noButton.setBounds(insets().left + 185,insets().top + 80,79,22);
      add(noButton);
      label1 = new Label("Do you really want to quit?",Label.CENTER);
      label1.setBounds(78,33,180,23);
      add(label1);
      setTitle("A Basic Application - Quit");
      setResizable(false);
      SymWindow aSymWindow = new SymWindow(this);
      this.addWindowListener(aSymWindow);
      SymAction lSymAction = new SymAction();
      noButton.addActionListener(lSymAction);
      yesButton.addActionListener(lSymAction);
   }

   /**
    * The size is read before the peer exists. Afterwards the window grows by the real insets and
    * each child moves by the left and top inset; for example, insets of 4 and 23 move a child at
    * (72,80) to (76,103). The flag stops a second addNotify from shifting them again.
    */
   public void addNotify() {
      // Record the size of the window prior to calling parents addNotify.
      Dimension d = getSize();
      super.addNotify();
      if (fComponentsAdjusted)
         return;
      // Adjust components according to the insets
      setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);
      Component components[] = getComponents();
      for (int i = 0; i < components.length; i++) {
         Point p = components[i].getLocation();
         p.translate(insets().left, insets().top);
         components[i].setLocation(p);
      }
      fComponentsAdjusted = true;
   }

   // Used for addNotify check.
   boolean fComponentsAdjusted = false;

   Button yesButton;
   Button noButton;
   Label label1;
   public QuitDialog(Frame parent, String title, boolean modal) {
      this(parent, modal);
      setTitle(title);
   }

   /**
    * The dialog is placed by FrameView.autoPosition before it is shown.
    */
   public void show() {
      FrameView.autoPosition(this);
      super.show();
   }

   class SymWindow extends WindowAdapter {
      QuitDialog quitDialog;
      SymWindow(QuitDialog adaptee) {
         quitDialog = adaptee;
      }

      /**
       * Only a close of this dialog itself disposes it.
       */
      public void windowClosing(WindowEvent event) {
         Object object = event.getSource();
         if (object == quitDialog)
            quitDialog_WindowClosing(event);
      }
   }

   void quitDialog_WindowClosing(WindowEvent event) {
      dispose();
   }

   class SymAction implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         Object object = event.getSource();
         if (object == noButton)
            noButton_Clicked(event);
         else if (object == yesButton)
            yesButton_Clicked(event);
      }
   }

   void yesButton_Clicked(ActionEvent event) {
	  // The parent is always the Frame passed to the constructor, so the cast holds; the quit goes
	  // through the parent's normal window-closing path.
	  Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent((Window)getParent(), WindowEvent.WINDOW_CLOSING));
   }

   /**
    * Only the dialog closes; the application keeps running.
    */
   void noButton_Clicked(ActionEvent event) {
	  dispose();
   }
}
