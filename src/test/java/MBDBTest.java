import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MBDBTest {
	@TempDir
	File tmp;

	@Test
	void readsTheManifestMbdbThatABackupHolds() throws Exception {
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Test Phone", "9.3.5");
		b.addDir("HomeDomain", "Library");
		b.add("HomeDomain", "Library/Notes/notes.sqlite", "notes".getBytes(StandardCharsets.UTF_8));
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[1234]);
		File dir = b.finish();

		MBDB mb = MBDB.readBackupManifest(dir);
		assertNotNull(mb);
		assertEquals(3, mb.getRecordListWithNull().size());
		MBDB.Record photo = mb.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG");
		assertNotNull(photo);
		assertEquals(1234, photo.length.longValue());
		assertTrue(mb.findRecord("HomeDomain", "Library").isDirectory());
		// the file is stored under the SHA-1 of "domain-path"
		assertEquals(DigestUtils.sha1Hex("CameraRollDomain-Media/DCIM/100APPLE/IMG_0001.JPG"), photo.backupLocation());
		File stored = Util.findRecordInBackup(dir, mb.findRecord("HomeDomain", "Library/Notes/notes.sqlite"));
		assertEquals("notes", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
		assertNull(mb.findRecord("HomeDomain", "Library/Missing"));
	}
}
