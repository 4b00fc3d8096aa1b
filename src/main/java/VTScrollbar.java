import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import jclass.bwt.JCAdjustmentEvent;
import jclass.bwt.JCAdjustmentListener;
import jclass.bwt.JCScrollbar;

/**
 * This is a vertical scrollbar with a fixed number of positions. While the thumb is being dragged
 * it holds back TRACK adjustments and passes only the last one to listeners when the mouse is
 * released, so they do not redo their work on every intermediate position.
 */
public class VTScrollbar extends Panel
     implements  JCAdjustmentListener, MouseListener{ 
    
    public static final int NUM_VISIBLE = 1;
    public static final int NUM_INCREMENTS = 30;
    public static final int BEGINNING = 0;
    /**
     * The thumb is one unit wide and the maximum is 30, so the highest reachable value is 30 - 1 =
     * 29. END stays 29 even if setMaximum later changes the range; scrollToEnd goes to the end of
     * the range in force.
     */
    public static final int END = NUM_INCREMENTS - 1;
    Vector m_listeners;
    JCScrollbar m_scrollbar;
    AdjustmentEvent m_lastAdjustmentEvent;
    boolean m_tracking = false;
    final Dimension m_minSize = new Dimension(16, 40);
    
    public VTScrollbar() {
	setLayout(new BorderLayout());
	m_lastAdjustmentEvent = null;
	m_listeners = new Vector();
	m_scrollbar = new JCScrollbar(Scrollbar.VERTICAL);
	add(m_scrollbar, BorderLayout.CENTER);
	m_scrollbar.addAdjustmentListener(this);
	m_scrollbar.addMouseListener(this);
	m_scrollbar.setVisibleAmount(NUM_VISIBLE);
	m_scrollbar.setMaximum(NUM_INCREMENTS);
    }
    
    public Dimension getMinimumSize() {
	return m_minSize;
    }
    
    public void addAdjustmentListener(AdjustmentListener lsr) {
	m_listeners.addElement(lsr);
    }
    
    public void removeAdjustmentListener(AdjustmentListener lsr) {
	m_listeners.removeElement(lsr);
    }
    
    public void mouseClicked(MouseEvent evt) {

    }
    
    public void mouseEntered(MouseEvent evt) {
    }
    
    public void mouseExited(MouseEvent evt) {
    }
    
    /**
     * Clearing the saved event means a press with no drag delivers nothing on release.
     */
    public void mousePressed(MouseEvent evt) {
	m_lastAdjustmentEvent = null;
	m_tracking = true;
    }

    /**
     * Releasing the mouse delivers only the final TRACK event from the drag. If no TRACK arrived
     * during the press, the saved event is still null and listeners get nothing here.
     */
    public void mouseReleased(MouseEvent evt) {
	m_tracking = false;
	if (m_lastAdjustmentEvent == null) {
	    return;
	}
	Enumeration e = m_listeners.elements();
	while(e.hasMoreElements()) {
	    AdjustmentListener lsr = (AdjustmentListener) e.nextElement();
	    lsr.adjustmentValueChanged(m_lastAdjustmentEvent);
	}
    }
    
    public void adjustmentValueChanged(JCAdjustmentEvent evt) {
	// The JClass event is an AWT AdjustmentEvent, which is what registered
	// listeners receive. Events that are not TRACK, or that arrive while no button is held, go to
	// listeners immediately.
	if(m_tracking && evt.getAdjustmentType() == 
	   AdjustmentEvent.TRACK) {
	    // defer firing event until mouse up
	    m_lastAdjustmentEvent = evt;
	    return;
	}
	Debug.out.println("adjustmentValueChanged: " + 
			    m_scrollbar.getValue());
	Enumeration e = m_listeners.elements();
	while(e.hasMoreElements()) {
	    AdjustmentListener lsr = (AdjustmentListener) e.nextElement();
	    lsr.adjustmentValueChanged(evt);
	}
    }

    /**
     * The visible amount is reset first because fullScrollbar widens the thumb to the whole range,
     * which leaves no room to move it.
     */
    public void setValue(int value) {
	m_scrollbar.setVisibleAmount(NUM_VISIBLE);
	m_scrollbar.setValue(value);
    }

    /**
     * A thumb as wide as the full range shows that everything is in view. Any setValue or
     * scroll call narrows it back to one unit.
     */
    public void fullScrollbar() {
	m_scrollbar.setVisibleAmount(m_scrollbar.getMaximum());
    }

    public void scrollToEnd() {
	Debug.out.println("scrollToEnd");
	m_scrollbar.setVisibleAmount(NUM_VISIBLE);
	m_scrollbar.setValue(m_scrollbar.getMaximum() - NUM_VISIBLE);
    }

    public void scrollToBeginning() {
	Debug.out.println("scrollToBeginning");
	m_scrollbar.setVisibleAmount(NUM_VISIBLE);
	m_scrollbar.setValue(BEGINNING);
    }

    public int getVisibleAmount() {
	return m_scrollbar.getVisibleAmount();
    }

    public void setMaximum(int maximum) {
	m_scrollbar.setMaximum(maximum);
    }

    public int getValue() {
	return m_scrollbar.getValue();
    }
}
