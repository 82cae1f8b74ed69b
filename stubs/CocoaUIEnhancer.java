import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Stand-in for the macOS application-menu hook: it attaches the listeners to the items of
 * SWT's system menu, where the host has one.
 */
public class CocoaUIEnhancer {
	public CocoaUIEnhancer(String appName) {
	}

	public void hookApplicationMenu(Display display, Listener quit, Listener about, Listener prefs) {
		Menu menu = display.getSystemMenu();
		if (menu == null)
			return;
		for (MenuItem item : menu.getItems()) {
			if (item.getID() == SWT.ID_QUIT)
				item.addListener(SWT.Selection, quit);
			else if (item.getID() == SWT.ID_ABOUT)
				item.addListener(SWT.Selection, about);
			else if (item.getID() == SWT.ID_PREFERENCES)
				item.addListener(SWT.Selection, prefs);
		}
	}
}
