import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Date;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Writes a small backup folder as the phone's backup program does: Info.plist,
 * Manifest.plist and a Manifest.mbdb listing the files, each stored under its hashed name.
 */
class TestBackup {
	final File dir;
	final MBDB mbdb = new MBDB();
	final NSDictionary manifest = new NSDictionary();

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

	File add(String domain, String path, File content) throws IOException {
		add(domain, path, Files.readAllBytes(content.toPath()));
		return content;
	}

	File finish() throws IOException {
		PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
		mbdb.writeDB(new File(dir, MBDB.MBDB_FILENAME));
		return dir;
	}
}
