import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** 
 * Recovers camera roll photos and videos by probing the backup for their files.
 */
public class CameraRecoverySummary extends PhotoGallerySummary
{
	public CameraRecoverySummary()
	{
		isEnabled = true;

		myTitle = "Camera Roll Recovery";
	}


	@Override public String getLoadingMessage() { return "Searching for photos/videos. This takes a while...Please be patient!"; }
	@Override public String getImageName() { return "camera_red.png"; } 

	/** Collects photos listed in Photos.sqlite, then probes the numbered DCIM rolls for further files. */
	@Override public boolean filterSortAndPrepare(Keybag keybag, File backupRoot, ProgressCallback callback)
	{
		if (!isSorted) {
			photoFiles.clear();

			MBDB maybeFromSqlite = null;

			MBDB iOS9Manifest = new MBDB();
			ManifestDB iOS10Manifest = new ManifestDB();

			// The iOS 10 layout is tried first, and the manifest that found Photos.sqlite is then
			// used to build every later record.
			File gallery = Util.findRecordInBackup(backupRoot, iOS10Manifest.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
			if (gallery != null) {
				maybeFromSqlite = iOS10Manifest;
			}
			else {
				gallery = Util.findRecordInBackup(backupRoot, iOS9Manifest.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
				if (gallery != null) {
					maybeFromSqlite = iOS9Manifest;
				}
			}

			if (Thread.interrupted()) { return false; }

			// Get other photos from the gallery, if it exists.
			if (gallery != null && maybeFromSqlite != null) {
				try (Connection galleryDB = SqliteJDBC.connectToDB(gallery.getAbsolutePath())) {
					Statement s = galleryDB.createStatement();
					ResultSet rs = s.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
					while (rs.next()) {
						String directory = rs.getString(1);
						String fname = rs.getString(2);
						if (directory == null || fname == null) { continue; } // Everything should have both directory and filename set.

						// Only DCIM assets are added, and only when their file really exists in
						// the backup.
						if (directory.startsWith("DCIM")) {
							MBDB.Record r = maybeFromSqlite.newRecord("CameraRollDomain", "Media/" + directory + "/" + fname);
							if (Util.findRecordInBackup(backupRoot, r) != null) {
								photoFiles.add(r);
							}
						}

						// The flag is only read here, so the check after the loop still sees the Cancel.
						if (Thread.currentThread().isInterrupted()) { break; }
					}
					rs.close();
					s.close();
					galleryDB.close();
				}
				catch (Exception e) { 
					// Doesn't matter, just go brute force on the camera roll....
				}
			}

			if (Thread.interrupted()) { return false; }


			// Without Photos.sqlite, the backup's folder structure decides which manifest builds
			// the probed records.
			if (maybeFromSqlite == null) {
				File snapshotDirectory = new File(backupRoot, "Snapshot");
				if (MBDB.hasiOS10FolderStructure(backupRoot, snapshotDirectory)) {
					// Without Photos.sqlite, pick the manifest matching the backup's folder structure.
					maybeFromSqlite = iOS10Manifest;
				}
				else {
					maybeFromSqlite = iOS9Manifest;
				}
			}

			int i = 100;

			final int DIRECTORY_LIMIT = 140;

			if (Thread.interrupted()) { return false; }

			if (callback != null) { 
				// Rolls 100APPLE to 139APPLE are always probed; 40 steps plus the one taken right
				// away.
				callback.setMax(DIRECTORY_LIMIT - 100 + 1);
				callback.incrementProgress(1);
			}

			boolean foundFiles = false;
			// The loop goes on past 139 while the last probed roll had files; the while loop after
			// it adds rolls until one comes back empty.
			for (; i < DIRECTORY_LIMIT || foundFiles; ++i) {
				foundFiles = searchForPhotosInRoll(i + "APPLE", 0, maybeFromSqlite, backupRoot);

				if (Thread.interrupted()) { return false; }
				if (callback != null) { callback.incrementProgress(1); }
			}

			// Keep going while further rolls still contain photos.
			while (true) {
				if (callback != null) { callback.setMax(i - 100); }
				if (!searchForPhotosInRoll(i + "APPLE", 0, maybeFromSqlite, backupRoot)) {
					break;
				}
				else {
					++i;
				}

				if (Thread.interrupted()) { return false; }
				if (callback != null) { callback.incrementProgress(1); }
			}

			isSorted = true;
			if (callback != null) { callback.resetProgress(); }
		}

		return isSorted;
	}

	/** Search for photos in the roll, under the assumption that it's properly sequential */
	protected boolean searchForPhotosInRoll(String roll, int startingNumber, MBDB maybeFromSqlite, File rootFolder)
	{
		String cameraRollDomain = "CameraRollDomain";


		// Only the 4-digit IMG_ names are checked.
		String fileStartingStr = "IMG_0000.JPG";
		String[] extensions = new String[] {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov"};


		boolean foundAtLeastOne = false;
		// Every number from startingNumber to 9998 is tried with each of the eight extensions, so
		// one roll takes up to 79,992 lookups.
		for (int photoNumber = startingNumber; photoNumber < 9999; ++photoNumber) {
			for (int j = 0; j < extensions.length; ++j) {
				StringBuilder b = new StringBuilder("Media/DCIM/");
				b.append(roll);
				b.append("/");
				b.append("IMG_");
				b.append(String.format("%04d", photoNumber)); // zero padded, e.g. "0000"
				b.append(extensions[j]);

				String rest = b.toString();

				// Files already in photoFiles still count as found but are not added a second
				// time.
				if (MBDB.findRecordIndexStartingAt(cameraRollDomain, rest, 0, photoFiles) < 0) {
					MBDB.Record r = maybeFromSqlite.newRecord(cameraRollDomain, rest);
					if (Util.findRecordInBackup(rootFolder, r) != null) {
						foundAtLeastOne = true;
						photoFiles.add(r);
					}
				}
				else {
					foundAtLeastOne = true;
				}
			}
		}

		return foundAtLeastOne;
	}

}
