/*
 * Shows the battery tool's window as a blank browser page whose device list is filled once loading
 * completes; the other browser and splitter callbacks do nothing here.
 */
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

/**
 * The battery tool's window: a browser page listing the connected devices.
 */
public class BatteryUI extends BrowserUI implements SplitterI {
	public BatteryUI(Display display) {
		super(display);
	}

	@Override
	public String getInitialURL() {
		return "about:blank";
	}

	@Override
	public void changing(LocationEvent event) {
	}

	@Override
	public void changed(LocationEvent event) {
	}

	@Override
	public void changed(ProgressEvent event) {
	}

	/**
	 * The device list is filled each time a page load completes, so it follows the blank page from
	 * getInitialURL.
	 */
	@Override
	public void completed(ProgressEvent event) {
		populateDeviceList();
	}

	@Override
	public void show() {
		myShell.open();
	}

	@Override
	public void updateWithPDB(PDB pdb) {
	}

	@Override
	public void updateWithDeviceInfo(BackupFileFilter filter) {
	}

	@Override
	public void refreshAllFromPDB() {
	}

	@Override
	public boolean triggerPreferences() {
		return false;
	}
}
