/*
 * Declares callbacks for four event-menu actions, each taking the event the action applies to.
 */
import com.dec.vt.lib.EventData;

/**
  * EventPopup listener
  */

public interface EventPopupListener {
	public void showDetailsActionPerformed(EventData eventData);
	public void makeCurrentActionPerformed(EventData eventData);
	public void gotoSourceActionPerformed(EventData eventData);
	public void filterActionPerformed(EventData eventData);
};
