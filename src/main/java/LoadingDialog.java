import org.eclipse.swt.widgets.Display;

/**
 * The start-up window that shows backups being loaded.
 */
public class LoadingDialog {
	public LoadingDialog(Display display) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void show() {
	}

	public void appendText(String text) {
	}

	public void jumpToDone() {
	}

	public void setMaxProgress(int max) {
	}

	public static void appendProgress(int progress) {
	}

	public static void appendMaxProgress(int progress) {
	}

	public static void setStatusLabel(String text) {
	}

	public static void setDeviceLabel(String text) {
	}
}
