/*
 * Placeholder manifest for a backup whose keybag could not be read: it records whether the plist
 * existed and the legacy flag, with null counted as false, and it refuses writeDB.
 */
import java.io.File;

class ManifestDBLockedOut extends ManifestDBLocked {
	public ManifestDBLockedOut (boolean pListExists, Boolean backupSaysLegacyEncryption) {
		_plistExists = pListExists;
		_plistSaysEncrypted =backupSaysLegacyEncryption==null ? false : backupSaysLegacyEncryption;
	}

	public boolean _plistExists;
	public boolean _plistSaysEncrypted;

	@Override
	public void writeDB(File finalOutput) {
		throw new RuntimeException ("Need iOS 10.2+ backup password to create encrypted backups");
	}
}
