/*
 * Tests Keybag, EncryptionReader and MBDB against backups built in a temporary folder. The helpers
 * write a keybag as tag, length, value records, wrap class keys 1 to 3 under a password-derived
 * key, and store files AES-CBC encrypted with per-file keys wrapped under the class 3 key. The
 * tests cover key derivation for older and iOS 10.2+ keybags, reading encrypted files, SQLite
 * databases and an encrypted Manifest.db, padding removal, and the password prompt loop, in which
 * a background thread answers the Swing dialogs by clicking them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSData;

class KeybagTest {
	@TempDir
	File tmp;

	static final byte[] SALT = "salt-0123456789a".getBytes(StandardCharsets.US_ASCII);
	static final byte[] DPSL = "dpsl-salt-012345".getBytes(StandardCharsets.US_ASCII);
	// PBKDF2-HMAC-SHA1(PBKDF2-HMAC-SHA256("secret", DPSL, 1000, 32), SALT, 100, 32), from Python's hashlib
	static final String DP_KEY = "fe75a12145a52f4c3ecb983452647f94a29e43ee28af57742ba0cae516b248b2";
	// the key of protection class c is 32 bytes of value c
	static byte[] classKey(int c) {
		// classKey(3) is 32 bytes each equal to 3, an AES-256 key that any test can rebuild from
		// its class number.
		byte[] k = new byte[32];
		java.util.Arrays.fill(k, (byte)c);
		return k;
	}

	static void tlv(ByteArrayOutputStream out, String tag, byte[] value) {
		// Each record is a 4-byte ASCII tag, a 4-byte big-endian length and the value; tlv(out,
		// "ITER", num(100)) writes 12 bytes and ends with 00 00 00 64.
		out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
		out.writeBytes(value);
	}

	static byte[] num(int v) {
		// ByteBuffer is big-endian by default, so num(1) is 00 00 00 01.
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		// AES key wrap adds 8 bytes, so a 32-byte key wraps to 40 bytes, and unwrapping under the
		// wrong key fails its integrity check.
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	static byte[] sha1Key(String password) throws Exception {
		// 100 iterations and SALT match the ITER and SALT records that keybag writes, and 256 bits
		// gives a 32-byte key.
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), SALT, 100, 256)).getEncoded();
	}

	/** A backup keybag with classes 1-3 wrapped with passKey; iOS 10.2+ adds DPWT/DPIC/DPSL. */
	static NSData keybag(byte[] passKey, boolean ios102) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, "VERS", num(ios102 ? 4 : 3));
		tlv(out, "TYPE", num(1));
		tlv(out, "UUID", new byte[16]);
		tlv(out, "HMCK", new byte[40]);
		tlv(out, "WRAP", num(2));
		tlv(out, "SALT", SALT);
		tlv(out, "ITER", num(100));
		if (ios102) {
			// DPIC and DPSL match the SHA-256 round used to compute DP_KEY, so a keybag built from
			// DP_KEY opens with the password "secret".
			tlv(out, "DPWT", num(1));
			tlv(out, "DPIC", num(1000));
			tlv(out, "DPSL", DPSL);
		}
		// Each class key is wrapped under passKey, so a password that derives any other key cannot
		// unwrap them.
		for (int c = 1; c <= 3; c++) {
			tlv(out, "UUID", new byte[16]);
			tlv(out, "CLAS", num(c));
			tlv(out, "WRAP", num(2));
			tlv(out, "KTYP", num(0));
			tlv(out, "WPKY", wrap(passKey, classKey(c)));
		}
		return new NSData(out.toByteArray());
	}

	static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// A zero IV and PKCS5 padding, which adds 1 to 16 bytes, so the ciphertext is always
		// longer than the data.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(data);
	}

	/** Adds a file encrypted with its own key, wrapped with the key of class 3. */
	static MBDB.Record addEncrypted(TestBackup b, String domain, String path, byte[] data) throws Exception {
		byte[] fileKey = new byte[32];
		// Seeding from the path hash gives each path the same file key on every call.
		new java.util.Random(path.hashCode()).nextBytes(fileKey);
		MBDB.Record r = b.add(domain, path, encrypt(fileKey, data));
		// The record keeps the plaintext length, because the padded ciphertext is longer.
		r.length = BigInteger.valueOf(data.length);
		r.flags = 3;
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		// The key blob is the class number as 4 little-endian bytes followed by the 40-byte
		// wrapped key, 44 bytes in all.
		key.writeBytes(new byte[] {3, 0, 0, 0});
		key.writeBytes(wrap(classKey(3), fileKey));
		r.encryptionKey = key.toByteArray();
		return r;
	}

	static TestBackup encryptedBackup(File parent, String udid, NSData keybag) throws Exception {
		TestBackup b = new TestBackup(parent, udid, "Locked Phone", "9.3.5");
		b.manifest.put("IsEncrypted", true);
		b.manifest.put("BackupKeyBag", keybag);
		return b;
	}

	@Test
	void derivesThePasscodeKeyAndRefusesWrongOnes() throws Exception {
		// iOS 10.2+: SHA-256 round over DPSL/DPIC, then the SHA-1 round over its binary output
		byte[] dpKey = Hex.decodeHex(DP_KEY);
		// The keybag is built from the expected key itself, so Keybag must derive the same bytes
		// from "secret" for the unwrap to work.
		NSData dpBag = keybag(dpKey, true);
		Keybag kb = new Keybag(dpBag, "secret");
		assertArrayEquals(dpKey, kb.getDerivedKey());
		// classKey(9) wrapped under the class 2 key; it unwraps only through class 2.
		byte[] wrapped = wrap(classKey(2), classKey(9));
		assertArrayEquals(classKey(9), kb.unwrapKeyForClass(2, wrapped));
		// "Secret" differs only in case, yet it derives another key, so unwrapping the class keys
		// fails.
		assertThrows(Keybag.InvalidPasswordException.class, () -> new Keybag(dpBag, "Secret"));

		// older keybag, with the NUL password that stands for an empty one
		byte[] key = sha1Key("\0");
		NSData bag = keybag(key, false);
		assertArrayEquals(key, new Keybag(bag, EncryptionReader.getEmptyPasswordForOS()).getDerivedKey());
		// a cached key is taken as it is; one of another backup is refused
		assertArrayEquals(classKey(9), new Keybag(bag, key).unwrapKeyForClass(2, wrapped));
		assertThrows(Keybag.InvalidPasswordException.class, () -> new Keybag(bag, dpKey));

		// a key wrapped with another class key, or of a class the keybag lacks, throws
		assertThrows(Keybag.InvalidPasswordException.class, () -> kb.unwrapKeyForClass(1, wrapped));
		assertThrows(Keybag.InvalidPasswordException.class, () -> kb.unwrapKeyForClass(7, wrapped));
	}

	@Test
	void parsingAStoredPlistLeavesItsFileClosed() throws Exception {
		TestBackup b = new TestBackup(tmp, "2222222222222222222222222222222222222222", "Test Phone", "9.3.5");
		// Records for a plain backup are added without a keybag, and parsePlist is given null for
		// it.
		MBDB.Record r = b.add("HomeDomain", "Library/Preferences/a.plist", "<plist><string>x</string></plist>".getBytes(StandardCharsets.UTF_8));
		File dir = b.finish();
		assertEquals("x", EncryptionReader.parsePlist(null, dir, r).toJavaObject());
		// The stored file must no longer be held open once parsing returns.
		assertFalse(TestBackup.isOpen(Util.findRecordInBackup(dir, r)));
	}

	@Test
	void opensAnEncryptedBackupThroughEncryptionReaderAndMBDB() throws Exception {
		TestBackup b = encryptedBackup(tmp, "1111111111111111111111111111111111111111", keybag(sha1Key("pw"), false));
		byte[] note = "an encrypted note that spans more than one block".getBytes(StandardCharsets.UTF_8);
		addEncrypted(b, "HomeDomain", "Library/Notes/note.txt", note);
		File db = new File(tmp, "plain.sqlite");
		// The connection is closed before the file is read, so the copied bytes hold the finished
		// table.
		try (Connection c = SqliteJDBC.connectToDB(db)) {
			c.createStatement().execute("create table t (v text)");
			c.createStatement().execute("insert into t values ('row')");
		}
		MBDB.Record dbRecord = addEncrypted(b, "HomeDomain", "Library/t.sqlite", Files.readAllBytes(db.toPath()));
		// a record the program makes itself has an empty key and a plain file
		MBDB.Record plain = b.add("HomeDomain", "Library/plain.sqlite", Files.readAllBytes(db.toPath()));
		File dir = b.finish();

		// the password remembered for this backup, so no prompt
		EncryptionReader.rememberPassword(dir.getAbsolutePath(), null, "pw", null);
		ImmutablePair<Keybag, Boolean> kp = EncryptionReader.getKeybag(dir, "password?", "or cancel");
		// The test only checks that the remembered password opens the keybag and sets the flag.
		assertTrue(kp.right);
		assertNotNull(kp.left);

		MBDB mbdb = MBDB.readBackupManifest(dir);
		MBDB.Record r = mbdb.findRecord("HomeDomain", "Library/Notes/note.txt");
		File stored = Util.findRecordInBackup(dir, r);
		// The stream decrypts, and its content must equal the note byte for byte, with the padding
		// removed.
		try (InputStream in = EncryptionReader.openEncryptedFileForRead(stored, "HomeDomain", "Library/Notes/note.txt", mbdb, kp.left)) {
			assertArrayEquals(note, IOUtils.toByteArray(in));
		}
		// The encrypted and the plain database must both open through the same connectToDB call
		// and show the same row.
		for (MBDB.Record rec : new MBDB.Record[] {dbRecord, plain}) {
			try (Connection c = SqliteJDBC.connectToDB(rec, dir, kp.left)) {
				ResultSet rs = c.createStatement().executeQuery("select v from t");
				assertTrue(rs.next());
				assertEquals("row", rs.getString(1));
			}
		}
		// a record whose file is missing from the backup
		assertNull(EncryptionReader.parsePlist(kp.left, dir, mbdb.newRecord("HomeDomain", "Library/missing.plist")));
	}

	@Test
	void opensAnEncryptedManifestDbOfAnIOS102Backup() throws Exception {
		// asManifestDB gives the backup the Manifest.db form instead of the older manifest.
		TestBackup b = encryptedBackup(tmp, "4444444444444444444444444444444444444444", keybag(Hex.decodeHex(DP_KEY), true)).asManifestDB();
		byte[] photo = new byte[3000];
		new java.util.Random(1).nextBytes(photo);
		addEncrypted(b, "CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", photo);
		// the Manifest.db key: a 4-byte class, then the key wrapped with that class key
		byte[] dbKey = classKey(8);
		ByteArrayOutputStream manifestKey = new ByteArrayOutputStream();
		manifestKey.writeBytes(new byte[] {3, 0, 0, 0});
		manifestKey.writeBytes(wrap(classKey(3), dbKey));
		b.manifest.put("ManifestKey", new NSData(manifestKey.toByteArray()));
		File dir = b.finish();
		File plainDb = new File(tmp, "Manifest.db");
		b.mbdb.writeDB(plainDb);
		// The plain Manifest.db is overwritten with its encryption under dbKey, so reading it
		// needs ManifestKey unwrapped through class 3.
		Files.write(new File(dir, "Manifest.db").toPath(), encrypt(dbKey, Files.readAllBytes(plainDb.toPath())));

		EncryptionReader.rememberPassword(dir.getAbsolutePath(), null, "secret", null);
		MBDB mbdb = MBDB.readBackupManifest(dir);
		// An encrypted Manifest.db must yield the ManifestDBLocked reader.
		assertTrue(mbdb instanceof ManifestDBLocked);
		MBDB.Record r = mbdb.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG");
		// The length comes from the decrypted Manifest.db and equals the photo's plaintext size.
		assertEquals(3000, r.length.longValue());
		File out = new File(tmp, "photo");
		EncryptionReader.decryptFile(Util.findRecordInBackup(dir, r), r, EncryptionReader.getKeybag(dir, "?", "").left, out);
		assertArrayEquals(photo, Files.readAllBytes(out.toPath()));
	}

	@Test
	void stripsPaddingOnlyWhenValid() throws Exception {
		byte[] key = classKey(5);
		// 32 bytes encrypted with no padding, as whole database pages are
		byte[] pages = new byte[32];
		// The last byte looks like a padding count of 7, but the bytes before it are zeros, not
		// 7s, so the padding is invalid and all 32 bytes must be kept.
		pages[31] = 7;
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		File f = new File(tmp, "pages");
		Files.write(f.toPath(), c.doFinal(pages));
		File out = new File(tmp, "out");
		Keybag.AESDecrypt(key, f, out);
		assertArrayEquals(pages, Files.readAllBytes(out.toPath()));

		// Sixteen zero bytes are padded to 32 with sixteen bytes of 16; that padding is valid and
		// is stripped, leaving 16 bytes.
		Files.write(f.toPath(), encrypt(key, new byte[16]));
		Keybag.AESDecrypt(key, f, out);
		assertArrayEquals(new byte[16], Files.readAllBytes(out.toPath()));
	}

	/**
	 * Answers each password dialog in turn: a password is typed into the field, which must have
	 * the focus by then, and Ok pressed; null, or a field left without focus, presses Cancel.
	 */
	static Thread answer(LinkedList<String> answers, List<String> seen) {
		// The set makes sure each dialog is answered only once; waits counts polls that found a
		// dialog whose field lacked focus, and every window shares the count.
		Set<Window> answered = new HashSet<Window>();
		int[] waits = new int[1];
		Thread t = new Thread(() -> {
			try {
				while (!answers.isEmpty()) {
					Thread.sleep(200);
					// Swing components are read and clicked on the event thread, and the loop
					// waits for that to finish before polling again.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							JPasswordField pf = find(w, JPasswordField.class, null);
							if (!(w instanceof JDialog) || !w.isShowing() || pf == null || answered.contains(w)
									|| (!pf.isFocusOwner() && ++waits[0] < 10))
								continue;
							answered.add(w);
							waits[0] = 0;
							String a = answers.poll();
							// The dialog's prompt text is recorded, so a test can check which
							// message each dialog showed.
							seen.add(find(w, JLabel.class, null).getText());
							boolean typed = a != null && pf.isFocusOwner();
							if (typed)
								pf.setText(a);
							find(w, AbstractButton.class, typed ? "Ok" : "Cancel").doClick();
							// Only one dialog is answered per poll.
							return;
						}
					});
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// As a daemon, a thread still waiting for dialogs does not keep the JVM alive after the
		// tests.
		t.setDaemon(true);
		t.start();
		return t;
	}

	static <T extends Component> T find(Component c, Class<T> type, String text) {
		// A depth-first search returning the first match; any JLabel with text matches and text is
		// ignored, while with a non-null text the match must be an AbstractButton with that label.
		if (type.isInstance(c) && (c instanceof JLabel ? ((JLabel)c).getText() != null
				: text == null || text.equals(((AbstractButton)c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	void promptsAgainAfterAWrongPasswordAndCancels() throws Exception {
		NSData bag = keybag(Hex.decodeHex(DP_KEY), true);
		File dir = encryptedBackup(tmp, "2222222222222222222222222222222222222222", bag).finish();
		List<String> seen = new ArrayList<String>();
		// "wrong" fails and brings the dialog back with the retry message, and "secret" then opens
		// the keybag.
		Thread t = answer(new LinkedList<String>(List.of("wrong", "secret")), seen);
		ImmutablePair<Keybag, Boolean> kp = EncryptionReader.getKeybag(dir, "Enter the password", "or cancel");
		// The timeout keeps the test from hanging if the helper never runs out of answers.
		t.join(30000);
		assertNotNull(kp.left);
		assertEquals(List.of("Enter the password", "Incorrect backup password, please try again."), seen);

		// A new udid has no remembered password, so a prompt appears, and the null answer presses
		// Cancel.
		File other = encryptedBackup(new File(tmp, "other"), "3333333333333333333333333333333333333333", bag).finish();
		t = answer(new LinkedList<String>(java.util.Collections.singletonList((String)null)), seen);
		kp = EncryptionReader.getKeybag(other, "Enter the password", "or cancel");
		t.join(30000);
		assertNull(kp.left);
		assertTrue(kp.right);
	}
}
