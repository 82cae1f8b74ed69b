import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TableItem;

/**
 * One entry of a toolbar drop-down menu; with a check state it becomes a check item.
 */
public class MenuItemDesc {
	final String text;
	final SelectionListener listener;
	final Object data;
	/**
	 * Null means a plain item; true or false means a check item in that state.
	 */
	final Boolean checked;

	public MenuItemDesc(String text, SelectionListener listener, Object data) {
		this(text, listener, data, null);
	}

	public MenuItemDesc(String text, SelectionListener listener, Object data, boolean checked) {
		this(text, listener, data, Boolean.valueOf(checked));
	}

	private MenuItemDesc(String text, SelectionListener listener, Object data, Boolean checked) {
		this.text = text;
		this.listener = listener;
		this.data = data;
		this.checked = checked;
	}

	public boolean shouldBeEnabled(TableItem[] items, TableItem[] needleCheck) {
		// Always enabled here; subclasses may override this.
		return true;
	}
}
