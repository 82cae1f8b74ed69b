import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.tuple.ImmutablePair;

import com.dd.plist.NSData;

/**
 * The backup's keybag: class keys unlocked with the backup password.
 * The keybag is a list of records (4-byte tag, 4-byte big-endian length, value): a header
 * (VERS, TYPE, UUID, HMCK, WRAP, SALT, ITER, and DPWT, DPIC, DPSL from iOS 10.2 on), then per
 * class UUID, CLAS, WRAP, KTYP, WPKY.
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

	// WRAP bit of a class key wrapped with the passcode key
	private static final int WRAP_PASSCODE = 2;

	private final byte[] keybagData;
	private final Map<String, byte[]> header = new HashMap<String, byte[]>();
	private final Map<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();
	private byte[] derivedKey;

	public Keybag(NSData backupKeyBag, String password) {
		this(backupKeyBag, null, password);
	}

	/**
	 * derivedKey is a key from getDerivedKey, so the slow derivation is skipped.
	 */
	public Keybag(NSData backupKeyBag, byte[] derivedKey) {
		this(backupKeyBag, derivedKey, null);
	}

	private Keybag(NSData backupKeyBag, byte[] key, String password) {
		keybagData = backupKeyBag.bytes();
		List<Map<String, byte[]>> classes = parseRecords(ByteBuffer.wrap(keybagData));
		// The password is read only when no key is given, so one of the two must be non-null.
		derivedKey = (key != null) ? key : deriveKey(password.getBytes(StandardCharsets.UTF_8));
		for (Map<String, byte[]> cls : classes) {
			byte[] wpky = cls.get("WPKY");
			// Entries without a wrapped key or a class are skipped. If a class appears twice, the
			// later one replaces the earlier.
			if (wpky == null || cls.get("CLAS") == null)
				continue;
			// Keys without the passcode bit are stored exactly as read.
			if ((toInt(cls.get("WRAP")) & WRAP_PASSCODE) != 0) {
				// a wrong key fails the unwrap's integrity check
				wpky = unwrap(derivedKey, wpky);
			}
			classKeys.put(toInt(cls.get("CLAS")), wpky);
		}
	}

	/**
	 * Reads the records into the header until the second UUID, then one map per class.
	 */
	private List<Map<String, byte[]>> parseRecords(ByteBuffer bb) {
		List<Map<String, byte[]>> classes = new ArrayList<Map<String, byte[]>>();
		Map<String, byte[]> current = header;
		// Fewer than 8 trailing bytes are ignored. A length past the end throws
		// BufferUnderflowException, and a negative length throws NegativeArraySizeException.
		while (bb.remaining() >= 8) {
			byte[] tagBytes = new byte[4];
			bb.get(tagBytes);
			String tag = new String(tagBytes, StandardCharsets.US_ASCII);
			byte[] value = new byte[bb.getInt()];
			bb.get(value);
			// The first UUID belongs to the header; each later UUID starts a new class map.
			if (tag.equals("UUID") && current.containsKey("UUID")) {
				current = new HashMap<String, byte[]>();
				classes.add(current);
			}
			current.put(tag, value);
		}
		return classes;
	}

	private byte[] deriveKey(byte[] password) {
		try {
			byte[] dpsl = header.get("DPSL");
			byte[] dpic = header.get("DPIC");
			// With DPSL and DPIC present, the password first goes through PBKDF2-HMAC-SHA256, and
			// that 32-byte result becomes the password for the SHA1 step.
			if (dpsl != null && dpic != null)
				password = pbkdf2("HmacSHA256", password, dpsl, toInt(dpic), 32);
			return pbkdf2("HmacSHA1", password, header.get("SALT"), toInt(header.get("ITER")), 32);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * PBKDF2 (RFC 8018) over a binary password, which PBEKeySpec's char[] can't carry.
	 */
	private static byte[] pbkdf2(String macName, byte[] password, byte[] salt, int iterations, int length)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance(macName);
		mac.init(new SecretKeySpec(password, macName));
		byte[] out = new byte[length];
		// Blocks are numbered from 1. With HMAC-SHA1 (20 bytes) and length 32, two blocks are made
		// and the second is cut to 12 bytes.
		for (int block = 1, done = 0; done < length; block++) {
			// Each block's first input is the salt followed by the 4-byte big-endian block number.
			// doFinal resets the Mac, so each round starts clean.
			mac.update(salt);
			byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array());
			byte[] t = u.clone();
			// An iteration count below 1 acts as 1.
			for (int i = 1; i < iterations; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++)
					t[j] ^= u[j];
			}
			System.arraycopy(t, 0, out, done, Math.min(t.length, length - done));
			done += t.length;
		}
		return out;
	}

	private static int toInt(byte[] value) {
		// Unsigned big-endian, so 00 00 27 10 reads 10000. A missing value reads 0, and longer
		// values keep only their low 32 bits.
		return (value == null) ? 0 : new BigInteger(1, value).intValue();
	}

	/**
	 * RFC 3394 unwrap; a failed integrity check throws InvalidPasswordException.
	 */
	private static byte[] unwrap(byte[] kek, byte[] wrapped) {
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new InvalidPasswordException("key unwrap failed: " + e);
		}
	}

	public byte[] getDerivedKey() {
		return derivedKey;
	}

	/**
	 * Unwraps a file's key with the key of its protection class; throws instead of returning
	 * null.
	 */
	public byte[] unwrapKeyForClass(int cls, byte[] wrapped) {
		byte[] classKey = classKeys.get(cls);
		// A class absent from the keybag is reported as a password error as well.
		if (classKey == null)
			throw new InvalidPasswordException("no key for protection class " + cls);
		return unwrap(classKey, wrapped);
	}

	/**
	 * A new random key wrapped with the class key: (wrapped, raw).
	 */
	public ImmutablePair<byte[], byte[]> AESWrap(int cls) {
		try {
			byte[] raw = new byte[32];
			new SecureRandom().nextBytes(raw);
			Cipher c = Cipher.getInstance("AESWrap");
			// For a class absent from the keybag, SecretKeySpec throws IllegalArgumentException,
			// which is not turned into KeywrapException.
			c.init(Cipher.WRAP_MODE, new SecretKeySpec(classKeys.get(cls), "AES"));
			return new ImmutablePair<byte[], byte[]>(c.wrap(new SecretKeySpec(raw, "AES")), raw);
		} catch (GeneralSecurityException e) {
			throw new KeywrapException("key wrap failed: " + e);
		}
	}

	public boolean dataHasSameHash(NSData otherBackupKeyBag) {
		return Arrays.equals(DigestUtils.sha1(keybagData), DigestUtils.sha1(otherBackupKeyBag.bytes()));
	}

	public static boolean canCheckCryptoKeysWithoutSettings() {
		return true;
	}

	private static Cipher aesCbc(int mode, byte[] key, String padding) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/" + padding);
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return c;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * AES-256-CBC with a zero IV; PKCS#7 padding is stripped only when the last block holds a
	 * valid one (the encrypted Manifest.db is read with this too).
	 */
	public static InputStream AESDecrypt(byte[] key, File encrypted) throws IOException {
		long length = encrypted.length();
		// Padding is checked only for a whole number of blocks; other lengths are read in full.
		if (length >= 16 && length % 16 == 0) {
			// the last block decrypts alone with the block before it as IV
			byte[] tail = new byte[32];
			// A single-block file has no block before it, so off 16 leaves the zero-filled first
			// half as IV, matching the zero IV of the first block.
			int off = (length == 16) ? 16 : 0;
			try (RandomAccessFile raf = new RandomAccessFile(encrypted, "r")) {
				// For a 48-byte file this reads bytes 16 to 47: the second block is the IV and the
				// third is the data.
				raf.seek(length - 32 + off);
				raf.readFully(tail, off, 32 - off);
			}
			try {
				Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(tail, 0, 16));
				byte[] last = c.doFinal(tail, 16, 16);
				// A byte above 127 reads as negative and so counts as invalid padding.
				int pad = last[15];
				boolean valid = pad >= 1 && pad <= 16;
				for (int i = 16 - pad; valid && i < 16; i++)
					valid = last[i] == pad;
				if (valid)
					length -= pad;
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		InputStream in = new CipherInputStream(new FileInputStream(encrypted), aesCbc(Cipher.DECRYPT_MODE, key, "NoPadding"));
		return BoundedInputStream.builder().setInputStream(in).setMaxCount(length).get();
	}

	public static void AESDecrypt(byte[] key, File in, File out) throws IOException {
		try (InputStream is = AESDecrypt(key, in); OutputStream os = FileUtils.openOutputStream(out)) {
			IOUtils.copyLarge(is, os);
		}
	}

	public static void AESEncrypt(byte[] key, File in, File out) throws IOException {
		try (InputStream is = FileUtils.openInputStream(in)) {
			AESEncrypt(key, is, out);
		}
	}

	public static void AESEncrypt(byte[] key, InputStream in, File out) throws IOException {
		// Closing the CipherOutputStream writes the final padded block, and that padding is what
		// AESDecrypt strips.
		try (OutputStream os = new CipherOutputStream(FileUtils.openOutputStream(out), aesCbc(Cipher.ENCRYPT_MODE, key, "PKCS5Padding"))) {
			IOUtils.copyLarge(in, os);
		}
	}
}
