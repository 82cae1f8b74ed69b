import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * What BackupLoader asks of each kind of program while it reads the backups found.
 */
public interface BackupFileFilter {
	boolean parseBackupMBDB();

	boolean handleEncryptedBackups();

	boolean handleFileWithDomain();

	/**
	 * Raw HashMap and Map: callers and implementors must agree on key and value types, as the
	 * compiler does not check them.
	 */
	void handleFile(HashMap files, String relativePath, String localPath, String domain, byte[] key, Short flags, Keybag kb, Map keyInfo) throws BadPaddingException;

	long sync(Map files, Map deviceInfo, MBDB mbdb) throws PDBException;

	void handleBackupLocation(long did, String backupPath, Map deviceInfo, MBDB mbdb) throws BadPaddingException;

	boolean validateAndInfo(MBDB mbdb, Keybag kb, File backupDir, LoadingDialog dialog);
}
