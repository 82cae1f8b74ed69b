/*
 * Checks how MBDB.readBackupManifest reads a backup whose manifest is an SQLite Manifest.db built
 * by TestBackup: the records it yields, their sizes, modes and flags, and where each file lies on
 * disk. One test hashes backup locations from four threads at once and compares each with Commons
 * Codec's SHA-1. Another gives an SQLite Manifest.db without a Files table and expects no manifest
 * back.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestDBTest {
	@TempDir
	File tmp;

	@Test
	void readsTheManifestDbThatAnIOS10BackupHolds() throws Exception {
		TestBackup b = new TestBackup(tmp, "1123456789abcdef0123456789abcdef01234567", "Ten Phone", "10.3.1").asManifestDB();
		b.addDir("HomeDomain", "");
		b.addDir("HomeDomain", "Library");
		b.add("HomeDomain", "Library/Notes/notes.sqlite", "notes".getBytes(StandardCharsets.UTF_8));
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[1234]);
		File dir = b.finish();

		MBDB mb = MBDB.readBackupManifest(dir);
		assertTrue(mb instanceof ManifestDB);
		// The two folders and two files added above give four records.
		assertEquals(4, mb.getRecordListWithNull().size());
		MBDB.Record photo = mb.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG");
		assertEquals(1234, photo.length.longValue());
		// 0100644 is octal: the regular-file type bit plus permissions 0644.
		assertEquals(0100644, photo.mode);
		assertFalse(photo.isDirectory());
		assertFalse(photo.hasEncryptionKey());
		// The test expects flags 1 on a file record and, further down, 2 on a folder record.
		assertEquals(1, ((ManifestDB.Record) photo).dbflags);
		MBDB.Record library = mb.findRecord("HomeDomain", "Library");
		assertTrue(library.isDirectory());
		assertEquals(2, ((ManifestDB.Record) library).dbflags);
		// stored under the first two characters of the SHA-1 of "domain-path"
		String sha1 = DigestUtils.sha1Hex("CameraRollDomain-Media/DCIM/100APPLE/IMG_0001.JPG");
		assertEquals(new File(dir, sha1.substring(0, 2) + File.separator + sha1), Util.findRecordInBackup(dir, photo));
		File stored = Util.findRecordInBackup(dir, mb.findRecord("HomeDomain", "Library/Notes/notes.sqlite"));
		assertEquals("notes", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void backupLocationsStayRightWhenSeveralThreadsHash() throws Exception {
		// the tree, the galleries and the pages compute locations on different threads
		java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
		// Each thread hashes 5000 paths in its own domain, so 20000 locations are compared in all.
		// A mismatch bumps the shared atomic counter rather than failing inside the thread,
		// because an assertion error thrown there would not reach JUnit.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final String domain = "AppDomain-" + t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					if (!MBDB.Record.getBackupLocation(domain, "f" + i).equals(DigestUtils.sha1Hex(domain + "-f" + i)))
						wrong.incrementAndGet();
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		// Only read after every thread is joined, so all increments are counted.
		assertEquals(0, wrong.get());
	}

	@Test
	void aManifestDbThatIsNotAFilesDatabaseGivesNoManifest() throws Exception {
		TestBackup b = new TestBackup(tmp, "2123456789abcdef0123456789abcdef01234567", "Ten Phone", "10.3.1");
		File dir = b.finish();
		// an SQLite file without the Files table
		java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "Manifest.db")).createStatement().executeUpdate("CREATE TABLE Other (x)");
		assertNull(MBDB.readBackupManifest(dir));
	}
}
