import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives the keyboard focus to a component once its dialog shows it. A JOptionPane moves the
 * focus to its initial button when its window gains the focus, so the request is made again then.
 */
public class RequestFocusListener implements AncestorListener {
	@Override
	public void ancestorAdded(AncestorEvent e) {
		final JComponent c = e.getComponent();
		// This covers a window that already has the focus.
		c.requestFocusInWindow();
		// The component must already be inside a window here, or getWindowAncestor gives null.
		SwingUtilities.getWindowAncestor(c).addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent we) {
				// The listener removes itself first, so focus is forced only on the first focus
				// gain and not each time the window is reactivated.
				we.getWindow().removeWindowFocusListener(this);
				c.requestFocusInWindow();
			}
		});
	}

	@Override
	public void ancestorRemoved(AncestorEvent e) {
	}

	@Override
	public void ancestorMoved(AncestorEvent e) {
	}
}
