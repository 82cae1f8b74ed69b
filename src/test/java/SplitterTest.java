/*
 * Starts the main window much as Main does, with the backup loading run on the test thread, and
 * drives it through SWT. It waits for the loading dialog, checks the device list, switches
 * devices, clicks a summary with real mouse events, and then checks the summary titles. Helpers
 * pump the display until a condition holds, post a real click, and find the loading shell.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitterTest {
	@TempDir
	File tmp;

	@Test
	void startsTheWindowAndListsTheDeviceAndItsSummaries() throws Exception {
		new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Test Phone", "9.3.5").finish();
		new TestBackup(tmp, "1123456789abcdef0123456789abcdef01234567", "Other Phone", "9.3.5").finish();

		// As Main does, with the loader's work done on this thread
		Display display = Display.getDefault();
		// Icons are set up before any window is built.
		Main.icons = Main.getIcons(display);
		ScavengerFileFilter filter = new ScavengerFileFilter();
		ScavengerUI ui = new ScavengerUI(display);
		LoadingDialog loading = new LoadingDialog(display);
		loading.show();
		Shell loadingShell = loadingShell(display);
		try {
			new BackupLoader(loading).loadBackups(filter, tmp.getPath());
			ui.updateWithDeviceInfo(filter);
			ui.refreshAllFromPDB();
			ui.show();
			// Once the loading dialog's text names the first device, loading has reached it.
			pumpUntil(display, () -> Main.fetchTextFromLoading(loadingShell).getText().contains("Loading Test Phone"));

			Table devices = ui.myBackupsList;
			assertEquals(2, devices.getItemCount());
			// The rows may come in either order, so the Test Phone row is picked by its text.
			TableItem row = devices.getItem(devices.getItem(0).getText().startsWith("Test Phone") ? 0 : 1);
			assertTrue(row.getData() instanceof Long);
			assertTrue(row.getText().startsWith("Test Phone") && row.getText().contains("9.3.5"), row.getText());

			Table summaries = null;
			// The summaries list is the other Table beside the device list.
			for (Control c : devices.getParent().getChildren())
				if (c instanceof Table && c != devices)
					summaries = (Table) c;
			Table summaryList = summaries;
			// the second device while a summary of the first is selected, then the first
			for (int d : new int[] { 1, 0 }) {
				devices.setSelection(d);
				Event click = new Event();
				click.item = devices.getItem(d);
				// setSelection sends no event, so the Selection event is sent by hand to load that
				// device's summaries.
				devices.notifyListeners(SWT.Selection, click);
				pumpUntil(display, () -> summaryList.getItemCount() > 0);
				clickOn(display, summaryList, summaryList.getItem(summaryList.getItemCount() - 1).getBounds());
			}
			ArrayList<String> titles = new ArrayList<String>();
			for (TableItem item : summaryList.getItems())
				titles.add(item.getText());
			assertTrue(titles.contains("All Files") && titles.contains("Backup Folder Path"), titles.toString());
		} finally {
			// The default handler for uncaught exceptions is reset so later tests do not inherit
			// it. Both shells are then disposed.
			Thread.setDefaultUncaughtExceptionHandler(null);
			ui.getShell().dispose();
			loadingShell.dispose();
		}
	}

	private static void pumpUntil(Display display, BooleanSupplier done) {
		// The wait fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// With no event waiting, a 50 ms timer wakes sleep so the condition is checked
				// again even if nothing else arrives.
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}

	/** A real mouse click, which also moves GTK's cursor row. */
	private static void clickOn(Display display, Control control, Rectangle bounds) {
		// The centre of the bounds, mapped from the control's coordinates to the display's, where
		// posted events land.
		Point p = display.map(control, null, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		Event e = new Event();
		e.type = SWT.MouseMove;
		e.x = p.x;
		e.y = p.y;
		display.post(e);
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			e = new Event();
			e.type = type;
			e.button = 1;
			display.post(e);
		}
		// Waits until the pointer reaches the point, then dispatches for 500 ms so the click's
		// handlers run.
		pumpUntil(display, () -> control.getDisplay().getCursorLocation().equals(p));
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.yield();
	}

	private static Shell loadingShell(Display display) {
		// The loading shell is the one in which both Main.fetchPBFromLoading and
		// Main.fetchTextFromLoading find a control; null is returned when none matches.
		for (Shell s : display.getShells())
			if (Main.fetchPBFromLoading(s) != null && Main.fetchTextFromLoading(s) != null)
				return s;
		return null;
	}
}
