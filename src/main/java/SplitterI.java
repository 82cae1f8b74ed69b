import org.eclipse.swt.widgets.Shell;

/**
 * The main window as Main drives it.
 */
public interface SplitterI {
	Shell getShell();

	void show();

	void updateWithPDB(PDB pdb);

	void updateWithDeviceInfo(BackupFileFilter filter);

	/**
	 * The only operation here that may throw a checked exception.
	 */
	void refreshAllFromPDB() throws Exception;

	boolean triggerPreferences();
}
