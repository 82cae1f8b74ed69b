/*
 * Opens the manifest database of an encrypted backup. A keybag is read from the manifest plist and
 * used to unwrap the manifest key. Manifest.db is then decrypted into a temporary file, which the
 * superclass loads. The unwrapped key stays in manifestKey so that writeDB can encrypt the
 * superclass's output again, while writeDBDecrypted writes plaintext. When no keybag is available,
 * a ManifestDBLockedOut placeholder or null is returned instead.
 */
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ManifestDBLocked extends ManifestDB {
	public static ManifestDBLocked readEncryptedManifestDB (File parentDir, File manifestPlist) {
		try {
			ImmutablePair<Keybag, Boolean> keybagAndLegacy = EncryptionReader.getKeybagFromFile(manifestPlist, 
					"In order to read the file list in iOS 10.2 and later, you need to enter your backup password.\nThis is the password you type into iTunes when trying to restore the backup.\nThis password remains on your computer and is never transmitted anywhere.",
					"Strengthened passwords in iOS 10.2 will take a few seconds to verify.",
					false, parentDir);
			Keybag k = keybagAndLegacy.left; 
			if (k == null) {
				// With no keybag, only the REPAIR kind gets a placeholder, which records whether a
				// plist was passed and the flag returned beside the keybag; every other kind gets
				// null.
				if (Kind.softwareKind == Kind.SoftwareKind.REPAIR) {
					System.out.println("Returning new locked");
					return new ManifestDBLockedOut(manifestPlist != null, keybagAndLegacy.right);
				}
				return null;
			}

			byte manifestWrappedKey[] = EncryptionReader.getManifestKeyFromFile (manifestPlist);
			if (manifestWrappedKey == null)
				throw new RuntimeException ("Locked ManifestDB and we have no key!");
			File tempOutDB = File.createTempFile ("mdbtemp", ".db");
			try {
				// The wrapped key follows a 4-byte prefix; e.g. a 44-byte value splits into a
				// 4-byte prefix and a 40-byte wrapped key.
				byte keyToUnwrapWithBE[] = Arrays.copyOfRange(manifestWrappedKey, 4, manifestWrappedKey.length);
				byte classKeybytesBE[] = Arrays.copyOfRange(manifestWrappedKey, 0, 4);
				
				// the protection class is taken from the first byte of the 4-byte prefix
				byte decryptionKey[] = k.unwrapKeyForClass((short)classKeybytesBE[0], keyToUnwrapWithBE);
				Keybag.AESDecrypt (decryptionKey, new File (parentDir, "Manifest.db"), tempOutDB);

				return new ManifestDBLocked(tempOutDB.getParentFile(), tempOutDB.getName(), decryptionKey);
			} finally {
				// The decrypted copy is deleted after construction or a failure, so the
				// superclass must have read what it needs from it by then.
				tempOutDB.delete();
			}
		} catch (IOException e) {
			// Only IOException is wrapped here, so the missing-key RuntimeException above reaches
			// the caller unchanged.
			throw new RuntimeException (e);
		}
	}
	
	/**
	 * Key that decrypted Manifest.db, reused by writeDB to encrypt; it stays null when the object
	 * is built by the no-argument constructor.
	 */
	private byte manifestKey[];

	protected ManifestDBLocked () {}
	
	protected ManifestDBLocked (File parentDir, String manifestDBName, byte manifestKey[]) {
		super (parentDir, manifestDBName);
		this.manifestKey = manifestKey;
	}
	
	/**
	 * The superclass writes plaintext to a temporary file, which is encrypted with manifestKey
	 * into finalOutput and deleted whether or not that succeeds.
	 */
	public void writeDB (File finalOutput) {
		try {
			File tempDecryptedOut = File.createTempFile("mdbtemp", ".db");
			try {
				super.writeDB(tempDecryptedOut);
				Keybag.AESEncrypt(manifestKey, tempDecryptedOut, finalOutput);
			} finally {
				tempDecryptedOut.delete();
			}
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
	}

	public void writeDBDecrypted (File finalOutput) {
		try {
			super.writeDB(finalOutput);
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
	}
}
