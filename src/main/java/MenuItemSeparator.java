/**
 * A separator line in a toolbar drop-down menu.
 */
public class MenuItemSeparator extends MenuItemDesc {
	public MenuItemSeparator() {
		// Null text, listener and data mark the separator, and checked stays null.
		super(null, null, null);
	}
}
