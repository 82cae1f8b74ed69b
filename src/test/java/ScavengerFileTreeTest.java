/*
 * Drives ScavengerFileFilter as the UI does, over backups from TestBackup in both manifest
 * formats. It registers the backup folder, opens it by the id handed back, walks the tree level by
 * level with computeChildrenFor, and reads or saves the files behind the records. The filter and
 * did fields carry the opened backup from open into each test, so open must run before any tree
 * call. Other checks cover thumbnails closing the photo, saving without a manifest, and relative
 * record paths.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScavengerFileTreeTest {
	@TempDir
	File tmp;

	/**
	 * Child names in the order computeChildrenFor returns them, so list comparisons also check
	 * that order.
	 */
	private static List<String> names(ArrayList<Pair<MBDB.Record, String>> children) {
		List<String> out = new ArrayList<String>();
		for (Pair<MBDB.Record, String> p : children)
			out.add(p.getSecond());
		return out;
	}

	/**
	 * The record listed under the given name; fails with the names present when there is none.
	 */
	private static MBDB.Record child(ArrayList<Pair<MBDB.Record, String>> children, String name) {
		for (Pair<MBDB.Record, String> p : children)
			if (p.getSecond().equals(name))
				return p.getFirst();
		throw new AssertionError("no child " + name + " in " + names(children));
	}

	private ScavengerFileFilter filter;
	private Long did;

	/** Opens, as the UI does, an iOS 10+ backup with two domains, one photo listed but not held. */
	private void openBackup() throws Exception {
		TestBackup b = new TestBackup(tmp, "3123456789abcdef0123456789abcdef01234567", "Ten Phone", "10.3.1").asManifestDB();
		b.addDir("HomeDomain", "");
		b.addDir("HomeDomain", "Library");
		b.add("HomeDomain", "Library/Notes/notes.sqlite", new byte[300]);
		b.add("HomeDomain", "Library/Preferences/a.plist", new byte[20]);
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[1234]);
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", new byte[10]);
		File dir = b.finish();
		// After finish, the stored copy of IMG_0002 is deleted, so its record stays listed with no
		// file behind it.
		new File(dir, b.mbdb.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG").backupLocation()).delete();
		open(dir);
	}

	private void open(File dir) throws Exception {
		filter = new ScavengerFileFilter();
		HashMap info = new HashMap();
		// The filter reports the new backup's id under the "did" key of the info map, and
		// openBackupDID then loads it.
		filter.handleBackupLocation(0, dir.getPath(), info, null);
		did = (Long) info.get("did");
		filter.openBackupDID(did);
	}

	@Test
	void theFileTreeOfAnIOS10BackupNestsFoldersAndFiles() throws Exception {
		openBackup();
		// A null parent asks for the domains, sorted by name.
		ArrayList<Pair<MBDB.Record, String>> root = filter.computeChildrenFor(null, did);
		assertEquals(List.of("CameraRollDomain", "HomeDomain"), names(root));
		ArrayList<Pair<MBDB.Record, String>> home = filter.computeChildrenFor(child(root, "HomeDomain"), did);
		// HomeDomain's root record, whose path is empty, is not listed as its own child.
		assertEquals(List.of("Library"), names(home));
		ArrayList<Pair<MBDB.Record, String>> library = filter.computeChildrenFor(child(home, "Library"), did);
		// Notes and Preferences have no folder records of their own, yet show up as folders made
		// from the file paths under them.
		assertEquals(List.of("Notes", "Preferences"), names(library));
		ArrayList<Pair<MBDB.Record, String>> notes = filter.computeChildrenFor(child(library, "Notes"), did);
		assertEquals(List.of("notes.sqlite"), names(notes));
		MBDB.Record db = child(notes, "notes.sqlite");
		// A file record has no children.
		assertTrue(filter.computeChildrenFor(db, did).isEmpty());
		assertEquals(300, filter.getRealFile(did, db).length());

		MBDB.Record media = child(filter.computeChildrenFor(child(root, "CameraRollDomain"), did), "Media");
		MBDB.Record dcim = child(filter.computeChildrenFor(media, did), "DCIM");
		ArrayList<Pair<MBDB.Record, String>> photos = filter.computeChildrenFor(child(filter.computeChildrenFor(dcim, did), "100APPLE"), did);
		assertEquals(List.of("IMG_0001.JPG", "IMG_0002.JPG"), names(photos));
		assertEquals(1234, filter.getRealFile(did, child(photos, "IMG_0001.JPG")).length());

		// a listed file the backup does not hold answers "no actual file"
		assertNull(filter.getRealFile(did, child(photos, "IMG_0002.JPG")));
		// interpretFile answers -500 for a record whose file is not in the backup.
		assertEquals(-500, filter.interpretFile(child(photos, "IMG_0002.JPG"), did, null, null));
	}

	@Test
	void theFileTreeOfAManifestMbdbBackupTakesANullRootPathForTheDomain() throws Exception {
		// iOS 9 and older store each domain's root record with a null path
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Nine Phone", "9.3.5");
		// A null path adds the domain's root record.
		b.addDir("HomeDomain", null);
		b.addDir("CameraRollDomain", null);
		b.addDir("HomeDomain", "Library");
		b.add("HomeDomain", "Library/Notes/notes.sqlite", "notes".getBytes(StandardCharsets.UTF_8));
		open(b.finish());

		ArrayList<Pair<MBDB.Record, String>> root = filter.computeChildrenFor(null, did);
		assertEquals(List.of("CameraRollDomain", "HomeDomain"), names(root));
		// CameraRollDomain has only its root record, so nothing lies under it.
		assertTrue(filter.computeChildrenFor(child(root, "CameraRollDomain"), did).isEmpty());
		ArrayList<Pair<MBDB.Record, String>> home = filter.computeChildrenFor(child(root, "HomeDomain"), did);
		assertEquals(List.of("Library"), names(home));
		ArrayList<Pair<MBDB.Record, String>> notes = filter.computeChildrenFor(child(filter.computeChildrenFor(child(home, "Library"), did), "Notes"), did);
		MBDB.Record db = child(notes, "notes.sqlite");
		// The length is the five bytes of "notes".
		assertEquals(5, db.length.longValue());
		// the file is stored under the SHA-1 of "domain-path"
		assertEquals(DigestUtils.sha1Hex("HomeDomain-Library/Notes/notes.sqlite"), db.backupLocation());
		assertEquals("notes", new String(Files.readAllBytes(filter.getRealFile(did, db).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void aThumbnailLeavesThePhotoClosed() throws Exception {
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Nine Phone", "9.3.5");
		File photo = new File(b.dir, b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", PhotoGalleryTest.jpeg(java.awt.Color.RED)).backupLocation());
		open(b.finish());
		// The photo file is expected to be closed again after each of the two thumbnail calls.
		assertTrue(filter.getThumbnailImage(did, "CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG").endsWith(".png"));
		assertFalse(TestBackup.isOpen(photo));
		// The SWT image is disposed at once, since only the photo file's state is checked.
		filter.getSWTThumbnailImage(org.eclipse.swt.widgets.Display.getDefault(), did, "CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG").dispose();
		assertFalse(TestBackup.isOpen(photo));
	}

	@Test
	void savingAFileOfABackupWithoutManifestCopiesIt() throws Exception {
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Nine Phone", "9.3.5");
		b.add("HomeDomain", "Library/a.txt", new byte[7]);
		File dir = b.finish();
		// With the manifest file deleted, the record is still found and its file copied. saveFile
		// counts the single file as 1.
		new File(dir, MBDB.MBDB_FILENAME).delete();
		open(dir);
		File out = new File(tmp, "a.txt");
		assertEquals(1, filter.saveFile(filter.findRecordInBackup(did, "HomeDomain", "Library/a.txt"), out.getPath(), did, null));
		assertEquals(7, out.length());
	}

	@Test
	void aRecordPathClimbingAboveTheRootIsRelative() {
		// Two ".." steps climb out of the domain's root, so the path counts as relative.
		assertTrue(new MBDB().newRecord("HomeDomain", "../../a").hasRelativePath());
	}

	@Test
	void savingAFolderFromTheTreeCopiesTheFilesItHolds() throws Exception {
		openBackup();
		MBDB.Record library = child(filter.computeChildrenFor(child(filter.computeChildrenFor(null, did), "HomeDomain"), did), "Library");
		File out = new File(tmp, "saved");
		// the folder, its two subfolders and their two files
		assertEquals(5, filter.saveFile(library, out.getPath(), did, null));
		assertEquals(300, new File(out, "Notes/notes.sqlite").length());
		// The files keep their sizes, 300 and 20 bytes, under the same folder names.
		assertEquals(20, new File(out, "Preferences/a.plist").length());
	}
}
