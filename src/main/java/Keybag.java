import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.Pair;

import com.dd.plist.NSData;

/**
 * The backup's keybag: class keys unlocked with the backup password.
 */
public class Keybag {
	public static class InvalidPasswordException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	public static class KeywrapException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public KeywrapException(String message) {
			super(message);
		}
	}

	public Keybag(NSData backupKeyBag, String password) {
		throw new UnsupportedOperationException("issue 5");
	}

	public Keybag(NSData backupKeyBag, byte[] derivedKey) {
		throw new UnsupportedOperationException("issue 5");
	}

	public byte[] getDerivedKey() {
		throw new UnsupportedOperationException("issue 5");
	}

	public byte[] unwrapKeyForClass(int cls, byte[] wrapped) {
		throw new UnsupportedOperationException("issue 5");
	}

	public Pair<byte[], byte[]> AESWrap(int cls) {
		throw new UnsupportedOperationException("issue 5");
	}

	public boolean dataHasSameHash(NSData otherBackupKeyBag) {
		throw new UnsupportedOperationException("issue 5");
	}

	public static boolean canCheckCryptoKeysWithoutSettings() {
		return true;
	}

	public static InputStream AESDecrypt(byte[] key, File encrypted) throws IOException {
		throw new UnsupportedOperationException("issue 5");
	}

	public static void AESDecrypt(byte[] key, File in, File out) throws IOException {
		throw new UnsupportedOperationException("issue 5");
	}

	public static void AESEncrypt(byte[] key, File in, File out) throws IOException {
		throw new UnsupportedOperationException("issue 5");
	}

	public static void AESEncrypt(byte[] key, InputStream in, File out) throws IOException {
		throw new UnsupportedOperationException("issue 5");
	}
}
