import java.awt.event.MouseEvent;

/**
 * Receives the mouse events that land on a Flyover window. The events are given in the
 * coordinates of the component the flyover was shown over (or of its child under the pointer),
 * so that the listener can pass them on to it.
 */
public interface FlyoverListener
{
	/**
	 * The event arrives already translated; its source is the component below, not the flyover.
	 */
	void flyoverMousePressed(MouseEvent e);

	void flyoverMouseReleased(MouseEvent e);

	void flyoverMouseClicked(MouseEvent e);
}
