import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * The iOS 10+ manifest: Manifest.db, an SQLite database whose Files table lists the backup's
 * files, each stored under a folder named by the first two characters of its name.
 */
public class ManifestDB extends MBDB {
	public static class Record extends MBDB.Record {
		int dbflags;
		// the ExtendedAttributes plist as read, written back by writeDB
		byte[] extendedAttributes;

		Record() {
		}

		/**
		 * Fills the record from a row's domain and path and its keyed-archive file metadata.
		 * EncryptionKey keeps its 4-byte header; times are Unix seconds.
		 */
		Record(byte[] domain, byte[] path, int dbflags, KeyedArchiveReader.ArchivedObject file) throws Exception {
			super(domain, path, utf8(file.stringForKey("Target")), file.bytesForKey("Digest"), file.bytesForKey("EncryptionKey"),
					file.intForKey("Mode"), 0, file.longForKey("InodeNumber"), file.longForKey("UserID"), file.longForKey("GroupID"),
					file.longForKey("LastModified"), file.longForKey("LastStatusChange"), file.longForKey("Birth"),
					BigInteger.valueOf(file.longForKey("Size")), file.shortForKey("ProtectionClass"),
					attributes(file.bytesForKey("ExtendedAttributes")), 0);
			this.dbflags = dbflags;
			// The raw plist is kept so writeDB writes back the bytes as read, not a rebuilt copy.
			extendedAttributes = file.bytesForKey("ExtendedAttributes");
		}

		@Override
		public String backupLocation() {
			String sha1 = super.backupLocation();
			// A name beginning "ab12" is stored as ab/ab12...
			return sha1.substring(0, 2) + File.separator + sha1;
		}

		@Override
		public void removeProperties() {
			super.removeProperties();
			// The raw plist is cleared too, or writeDB would write back the removed attributes.
			extendedAttributes = null;
		}
	}

	/**
	 * A row whose file metadata is missing: it keeps only domain, path and flags.
	 */
	public static class EmptyRecord extends ManifestDB.Record {
	}

	// the Properties table, key to value
	private TreeMap<String, byte[]> properties = new TreeMap<String, byte[]>();

	public ManifestDB() {
	}

	public ManifestDB(File backupDir) {
		this(backupDir, "Manifest.db");
	}

	/**
	 * Reads every row of the Files table (and the Properties table if present) into memory. On
	 * any failure the record list stays null.
	 */
	protected ManifestDB(File parentDir, String dbFileName) {
		_recordList = null;
		Connection c = null;
		try {
			c = SqliteJDBC.connectToDB(new File(parentDir, dbFileName));
			ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();
			ResultSet rs = c.createStatement().executeQuery("SELECT domain, relativePath, flags, file FROM Files");
			while (rs.next()) {
				byte[] file = rs.getBytes("file");
				Record r;
				// A null file blob gives an EmptyRecord of zero length, which writeDB writes back
				// with a null blob.
				if (file == null) {
					r = new EmptyRecord();
					r.domain = rs.getString("domain");
					r.path = rs.getString("relativePath");
					r.length = BigInteger.ZERO;
					r.dbflags = rs.getInt("flags");
				} else {
					r = new Record(rs.getBytes("domain"), rs.getBytes("relativePath"), rs.getInt("flags"),
							(KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(file));
				}
				records.add(r);
			}
			rs.close();
			// Properties is read only when the table exists. Otherwise no passwordHash is present
			// and verifyPasswordHash accepts any password.
			if (c.getMetaData().getTables(null, null, "Properties", null).next()) {
				rs = c.createStatement().executeQuery("SELECT key, value FROM Properties");
				while (rs.next())
					properties.put(rs.getString("key"), rs.getBytes("value"));
				rs.close();
			}
			// Assigned only after both tables are read, so a failure midway leaves null rather
			// than a partial list.
			_recordList = records;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
		}
	}

	private static byte[] utf8(String s) {
		return s == null ? null : s.getBytes(UTF8_CHARSET);
	}

	/**
	 * ExtendedAttributes is a plist dictionary of attribute name to value; records keep them as
	 * name and value byte pairs.
	 */
	private static ArrayList<byte[][]> attributes(byte[] plist) throws Exception {
		ArrayList<byte[][]> props = new ArrayList<byte[][]>();
		if (plist == null)
			return props;
		NSDictionary dict = (NSDictionary) PropertyListParser.parse(plist);
		for (Map.Entry<String, NSObject> e : dict.entrySet()) {
			NSObject v = e.getValue();
			// Data values keep their bytes; any other value is stored as its toString in UTF-8.
			props.add(new byte[][]{utf8(e.getKey()), v instanceof NSData ? ((NSData) v).bytes() : utf8(v.toString())});
		}
		return props;
	}

	@Override
	public MBDB.Record newBlankRecord() {
		return new Record();
	}

	@Override
	public String getProperFilename() {
		return "Manifest.db";
	}

	/**
	 * Writes the in-memory records as a new Manifest.db: flags 2 for directories, 1 for files
	 * (records added since reading get theirs from the mode), and an empty record gets no file
	 * metadata.
	 */
	@Override
	public void writeDB(File out) {
		Connection c = null;
		try {
			// The old file is removed first so CREATE TABLE does not meet existing tables. A
			// failed delete is not checked.
			out.delete();
			c = SqliteJDBC.connectToDB(out);
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			s.executeUpdate("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
			// All inserts form one transaction committed at the end, so a failure commits no rows,
			// though the tables already exist.
			c.setAutoCommit(false);
			PreparedStatement ps = c.prepareStatement("INSERT INTO Files (fileID, domain, relativePath, flags, file) VALUES (?, ?, ?, ?, ?)");
			for (MBDB.Record r : _recordList) {
				// Every record must be a ManifestDB.Record, or this cast throws
				// ClassCastException.
				Record mr = (Record) r;
				// The fileID is recomputed from domain and path, not read from the record.
				ps.setString(1, MBDB.Record.getBackupLocation(r.domain, r.path));
				ps.setString(2, r.domain);
				ps.setString(3, r.path);
				// A dbflags of 0 marks a record added since reading.
				ps.setInt(4, mr.dbflags != 0 ? mr.dbflags : (r.isFlaggedDirectory() ? 2 : 1));
				ps.setBytes(5, r instanceof EmptyRecord ? null : archive(mr));
				ps.executeUpdate();
			}
			ps = c.prepareStatement("INSERT INTO Properties (key, value) VALUES (?, ?)");
			for (Map.Entry<String, byte[]> e : properties.entrySet()) {
				ps.setString(1, e.getKey());
				ps.setBytes(2, e.getValue());
				ps.executeUpdate();
			}
			c.commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
			}
		}
	}

	private static byte[] archive(Record r) throws Exception {
		KeyedArchiveReader.ArchivedObject file = new KeyedArchiveReader.ArchivedObject("MBFile", new String[]{"MBFile", "NSObject"});
		file.setString("RelativePath", r.path);
		file.setLong("Size", r.length.longValue());
		file.setInt("Mode", r.mode);
		file.setLong("InodeNumber", r.getInode());
		file.setLong("UserID", r.user);
		file.setLong("GroupID", r.group);
		file.setLong("LastModified", r.time1);
		file.setLong("LastStatusChange", r.time2);
		file.setLong("Birth", r.time3);
		file.setInt("ProtectionClass", r.flags);
		// An empty key is left out of the archive.
		if (r.hasNonEmptyEncryptionKey()) {
			KeyedArchiveReader.ArchivedObject key = new KeyedArchiveReader.ArchivedObject("NSMutableData", new String[]{"NSMutableData", "NSData", "NSObject"});
			key.setBytes("NS.data", r.getRawDecryptionKey());
			file.setNestedObject("EncryptionKey", key);
		}
		if (r.extendedAttributes != null)
			file.setBytes("ExtendedAttributes", r.extendedAttributes);
		if (r.getLinkTarget() != null)
			file.setString("Target", r.getLinkTarget());
		if (r.dataHash != null)
			file.setBytes("Digest", r.dataHash);
		return KeyedArchiveReader.writeArchive(file, null);
	}

	/**
	 * The password verifier is the Properties entry "passwordHash", SHA-256 over the entry
	 * "salt" followed by the password in UTF-8. A manifest without one accepts every password.
	 */
	public boolean verifyPasswordHash(String password) {
		byte[] hash = properties.get("passwordHash");
		return hash == null || Arrays.equals(hash, passwordHash(password));
	}

	/**
	 * Re-keys the verifier from the previous password to the current one; a null current
	 * password removes it.
	 */
	public void changePassword(String previous, String currentOrNull) {
		// Checked before any change, so a wrong previous password leaves the verifier as it was.
		if (!verifyPasswordHash(previous))
			throw new RuntimeException("Previous password does not match");
		// This changes only the in-memory properties; writeDB stores them.
		if (currentOrNull == null)
			properties.remove("passwordHash");
		else
			properties.put("passwordHash", passwordHash(currentOrNull));
	}

	private byte[] passwordHash(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] salt = properties.get("salt");
			// Without a salt the hash covers the password alone.
			if (salt != null)
				md.update(salt);
			return md.digest(password.getBytes(UTF8_CHARSET));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True when the throwable, or one of its causes, was thrown through the Manifest.db classes.
	 */
	public static boolean stackTraceHasiOS10(Throwable t) {
		for (; t != null; t = t.getCause()) {
			for (StackTraceElement e : t.getStackTrace()) {
				// Matched by name prefix, so the nested ManifestDB$Record and
				// ManifestDB$EmptyRecord count as well.
				if (e.getClassName().startsWith("ManifestDB"))
					return true;
			}
		}
		return false;
	}
}
