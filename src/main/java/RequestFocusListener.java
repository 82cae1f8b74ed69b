import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the keyboard focus to a component once its dialog shows it.
 */
public class RequestFocusListener implements AncestorListener {
	@Override
	public void ancestorAdded(AncestorEvent e) {
		e.getComponent().requestFocusInWindow();
	}

	@Override
	public void ancestorRemoved(AncestorEvent e) {
	}

	@Override
	public void ancestorMoved(AncestorEvent e) {
	}
}
