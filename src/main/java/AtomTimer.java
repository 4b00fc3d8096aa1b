import java.awt.Label;

import jclass.bwt.JCLabel;

/**
 * The clock of the Atom Instrumentation Results dialog: once a second it shows the time since
 * it started ("00:00:00") and blinks the atom icon. It runs on its own thread until that thread
 * is stopped or interrupted.
 */
public class AtomTimer implements Runnable
{
    private Label m_timeLabel;
    private JCLabel m_imageLabel;

    /**
     * @param timeLabel The label that shows the elapsed time.
     * @param imageLabel The icon that blinks while the time runs.
     */
    public AtomTimer(Label timeLabel, JCLabel imageLabel)
    {
	m_timeLabel = timeLabel;
	m_imageLabel = imageLabel;
    }

    public void run()
    {
	// The time is worked out from the start on every pass, so late wake-ups do not add up.
	long start = System.currentTimeMillis();
	boolean iconShown = true;
	m_timeLabel.setText(format(0));
	while (true) {
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
		// An interrupt ends the loop; the icon is then left shown.
		break;
	    }
	    long seconds = (System.currentTimeMillis() - start) / 1000;
	    m_timeLabel.setText(format(seconds));
	    iconShown = !iconShown;
	    m_imageLabel.setVisible(iconShown);
	}
	m_imageLabel.setVisible(true);
    }

    /**
     * Formats seconds as hours, minutes and seconds, for example 3723 as "01:02:03".
     */
    static String format(long seconds)
    {
	// Hours are not limited to two digits: 360000 seconds gives "100:00:00".
	long hours = seconds / 3600;
	long minutes = (seconds / 60) % 60;
	long secs = seconds % 60;
	return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(secs);
    }

    private static String twoDigits(long n)
    {
	if (n < 10) {
	    return "0" + n;
	}
	return Long.toString(n);
    }
}
