/*
 * Builds a backup folder for tests. The constructor writes Info.plist at once, each add writes a
 * file's bytes under its hashed name and records it in the MBDB or ManifestDB list, and finish
 * writes Manifest.plist and the file index. asManifestDB must come before any add, since it
 * replaces the record list. finish returns the folder for MBDB.readBackupManifest.
 */
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Writes a small backup folder as the phone's backup program does: Info.plist,
 * Manifest.plist and a Manifest.mbdb listing the files, each stored under its hashed name.
 * After asManifestDB() it writes the iOS 10+ form instead: a Manifest.db, with each file
 * stored under the first two characters of its hashed name.
 */
class TestBackup {
	final File dir;
	MBDB mbdb = new MBDB();
	final NSDictionary manifest = new NSDictionary();

	/**
	 * The folder is named after the UDID as given, while Info.plist stores it upper-cased. A fixed
	 * backup date keeps pages reproducible.
	 */
	TestBackup(File parent, String udid, String deviceName, String productVersion) throws IOException {
		dir = new File(parent, udid);
		dir.mkdirs();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", deviceName);
		info.put("Display Name", deviceName);
		info.put("Product Version", productVersion);
		info.put("Product Type", "iPhone9,3");
		info.put("Unique Identifier", udid.toUpperCase());
		info.put("Last Backup Date", new Date(1700000000000L));
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		manifest.put("IsEncrypted", false);
		manifest.put("Version", "9.1");
		manifest.put("Date", new Date(1700000000000L));
	}

	/** Call before adding files. */
	TestBackup asManifestDB() {
		// A fresh ManifestDB drops any records added earlier.
		mbdb = new ManifestDB();
		manifest.put("Version", "10.0");
		return this;
	}

	/**
	 * The record's length is set to the data size, and the parent folder is created because the
	 * location may lie in a subfolder.
	 */
	MBDB.Record add(String domain, String path, byte[] data) throws IOException {
		MBDB.Record r = mbdb.newRecord(domain, path);
		r.length = BigInteger.valueOf(data.length);
		mbdb.getRecordListWithNull().add(r);
		File f = new File(dir, r.backupLocation());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return r;
	}

	MBDB.Record addDir(String domain, String path) {
		MBDB.Record r = mbdb.newRecord(domain, path, true);
		mbdb.getRecordListWithNull().add(r);
		return r;
	}

	/**
	 * Copies the content file into the backup and returns that same file.
	 */
	File add(String domain, String path, File content) throws IOException {
		add(domain, path, Files.readAllBytes(content.toPath()));
		return content;
	}

	File finish() throws IOException {
		// The manifest's Version, 9.1 or 10.0, is written here, so it reflects whether
		// asManifestDB was called.
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
		if (mbdb instanceof ManifestDB)
			writeManifestDB(new File(dir, "Manifest.db"));
		else
			mbdb.writeDB(new File(dir, MBDB.MBDB_FILENAME));
		return dir;
	}

	/** Whether this process holds the file open. */
	static boolean isOpen(File f) throws IOException {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalFile().equals(f.getCanonicalFile()))
				return true;
		return false;
	}

	/** The Files table, one row per record, its metadata a keyed archive. */
	private void writeManifestDB(File out) throws IOException {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + out)) {
			c.createStatement().executeUpdate("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, ?, ?)");
			for (MBDB.Record r : mbdb.getRecordListWithNull()) {
				// Each file's metadata is an MBFile keyed archive built from the record's fields.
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
				ps.setString(1, MBDB.Record.getBackupLocation(r.domain, r.path));
				ps.setString(2, r.domain);
				ps.setString(3, r.path);
				// Flags are 2 for a directory and 1 for a file.
				ps.setInt(4, r.isFlaggedDirectory() ? 2 : 1);
				ps.setBytes(5, KeyedArchiveReader.writeArchive(file, null));
				ps.executeUpdate();
			}
		} catch (java.sql.SQLException e) {
			// SQL failures surface as IOException, the exception finish declares.
			throw new IOException(e);
		}
	}
}
