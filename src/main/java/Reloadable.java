/**
 * A window that re-reads its state, e.g. after a device is activated.
 */
public interface Reloadable {
	/**
	 * Called when the window has to refresh what it shows.
	 */
	void reload();
}
