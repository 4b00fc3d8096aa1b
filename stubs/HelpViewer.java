/*
 * Stand-in for the online help viewer, which this machine lacks: a window that names the help
 * topic it was asked for. Started by the script stubs/helpviewer with the topic id.
 */
import java.awt.Button;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class HelpViewer {
	public static void main(String[] args) {
		String topic = "Help topic " + (args.length > 0 ? args[0] : "(none)");
		System.out.println(topic);
		final Frame frame = new Frame("Help");
		frame.setLayout(new BorderLayout());
		frame.add("Center", new Label(topic, Label.CENTER));
		Button close = new Button("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		frame.add("South", close);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setSize(300, 120);
		frame.setVisible(true);
	}
}
