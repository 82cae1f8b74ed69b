/*
 * Builds the loading window with a status line, a device line, a progress bar and a read-only log,
 * then lets the loader thread update it. Each update method posts its work with asyncExec, so the
 * widgets and the two counters are changed only on the display thread. The static methods reach
 * the dialog through the last one constructed and do nothing if none was built.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The start-up window that shows backups being loaded. It is built on the display thread; after
 * show() the loader thread drives it, so every update is posted to the display thread. The static
 * methods act on the dialog built last.
 */
public class LoadingDialog {
	/**
	 * Set by each constructor and read unsynchronized by the static methods, so they act on
	 * whichever dialog was built last.
	 */
	private static LoadingDialog current;

	private final Display display;
	private final Shell shell;
	private final Label statusLabel;
	private final Label deviceLabel;
	private final ProgressBar progressBar;
	private final Text log;
	// Progress is counted here because it may pass the bar's maximum, which may grow later
	private int progress = 0;
	private int maxProgress = 0;

	public LoadingDialog(Display display) {
		this.display = display;
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setText(Util.getMajorVersionString());
		shell.setImages(Main.icons);
		shell.setLayout(new GridLayout());

		statusLabel = new Label(shell, SWT.NONE);
		statusLabel.setText(Resources.getLocalizedStringsBundle().getString("LOADING_LOADING") + "...");
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		deviceLabel = new Label(shell, SWT.NONE);
		deviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		log = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		log.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Registering here, after the widgets exist, lets the static updates find a complete
		// dialog.
		current = this;
	}

	public void show() {
		// The saved window location and size preferences place the window, and the listener below
		// is attached under the same keys.
		Rectangle bounds = Util.calculateWindowLocation(null, display, 600, 400,
				Preferences.BL_WINDOW_LOCATION, Preferences.BL_WINDOW_SIZE);
		shell.setBounds(bounds);
		Util.addListenerToSaveLoc(shell, Preferences.BL_WINDOW_LOCATION, Preferences.BL_WINDOW_SIZE);
		shell.open();
	}

	public void appendText(final String text) {
		display.asyncExec(new Runnable() {
			@Override public void run() {
				// The log may be disposed before a queued append runs, so disposal is checked on
				// the display thread.
				if (!log.isDisposed())
					log.append(text + "\n");
			}
		});
	}

	/**
	 * Loading is over: the bar is filled and the log stays open for reading.
	 */
	public void jumpToDone() {
		display.asyncExec(new Runnable() {
			@Override public void run() {
				if (shell.isDisposed())
					return;
				// Setting progress to the maximum fills the bar even if fewer steps were reported.
				progress = maxProgress;
				updateBar();
				statusLabel.setText(Resources.getLocalizedStringsBundle().getString("BACKUP_COMPLETE"));
				deviceLabel.setText("");
			}
		});
	}

	public void setMaxProgress(final int max) {
		display.asyncExec(new Runnable() {
			@Override public void run() {
				maxProgress = max;
				updateBar();
			}
		});
	}

	private void updateBar() {
		if (progressBar.isDisposed())
			return;
		// The maximum is kept at least 1 because SWT's bar needs it above its minimum of 0;
		// selection is clamped because progress may overshoot, e.g. progress 12 with maximum 10
		// shows a full bar of 10.
		progressBar.setMaximum(Math.max(maxProgress, 1));
		progressBar.setSelection(Math.min(progress, maxProgress));
	}

	public static void appendProgress(final int amount) {
		final LoadingDialog d = current;
		if (d == null)
			return;
		d.display.asyncExec(new Runnable() {
			@Override public void run() {
				d.progress += amount;
				d.updateBar();
			}
		});
	}

	public static void appendMaxProgress(final int amount) {
		final LoadingDialog d = current;
		if (d == null)
			return;
		d.display.asyncExec(new Runnable() {
			@Override public void run() {
				d.maxProgress += amount;
				d.updateBar();
			}
		});
	}

	public static void setStatusLabel(final String text) {
		final LoadingDialog d = current;
		if (d == null)
			return;
		d.display.asyncExec(new Runnable() {
			@Override public void run() {
				if (!d.statusLabel.isDisposed())
					d.statusLabel.setText(text);
			}
		});
	}

	public static void setDeviceLabel(final String text) {
		final LoadingDialog d = current;
		if (d == null)
			return;
		d.display.asyncExec(new Runnable() {
			@Override public void run() {
				if (!d.deviceLabel.isDisposed())
					d.deviceLabel.setText(text);
			}
		});
	}
}
