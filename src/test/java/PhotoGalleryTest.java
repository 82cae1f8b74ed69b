/*
 * Checks the photo galleries, the camera roll recovery and the image and video helpers against
 * small backups made by TestBackup. The JPEGs are drawn in memory and a short MP4 is made with the
 * ffmpeg command. The record field time3 is set on each added photo to fix the newest-first order
 * the galleries must keep.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotoGalleryTest {
	@TempDir
	File tmp;

	/**
	 * A 320×240 JPEG filled with one color, so each test photo is a real, decodable image.
	 */
	static byte[] jpeg(Color color) throws Exception {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static File video(File dir) throws Exception {
		File mp4 = new File(dir, "x.mp4");
		// Needs ffmpeg on the path. lavfi's testsrc draws a 1-second 64×64 clip at 5 frames a
		// second, and a non-zero exit fails the test.
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=5", mp4.getPath())
				.redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		return mp4;
	}

	@Test
	void cameraRollGalleryListsItsPhotosAndVideosNewestFirst() throws Exception {
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Test Phone", "9.3.5");
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE };
		for (int i = 0; i < colors.length; i++)
			b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_000" + (i + 1) + ".JPG", jpeg(colors[i])).time3 = 1600000000L + i;
		// The video's older time puts it last in the list.
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0005.MP4", Files.readAllBytes(video(tmp).toPath())).time3 = 1500000000L;
		// Each file added from here on must be left out of the camera roll. The .DBG name is
		// neither photo nor video, the attachment lies in MediaDomain, and IMG_0007 loses its
		// stored copy below.
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0006.DBG", new byte[10]);
		b.add("MediaDomain", "Library/SMS/Attachments/ab/01/IMG_0100.JPG", jpeg(Color.BLACK));
		MBDB.Record gone = b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0007.JPG", jpeg(Color.WHITE));
		File dir = b.finish();
		new File(dir, gone.backupLocation()).delete();

		MBDB mb = MBDB.readBackupManifest(dir);
		PhotoGallerySummary cameraRoll = new PhotoGallerySummary(mb, dir, new NicePhotoGallery.CameraRollFilter(), "Camera Roll Gallery");
		assertTrue(cameraRoll.isEnabled());
		// Returns true here and leaves the filtered, sorted list in photoFiles.
		assertTrue(cameraRoll.filterSortAndPrepare(null, dir, null));
		ArrayList<String> names = new ArrayList<String>();
		for (MBDB.Record r : cameraRoll.photoFiles)
			names.add(FilenameUtils.getBaseName(r.path));
		assertEquals("[IMG_0004, IMG_0003, IMG_0002, IMG_0001, IMG_0005]", names.toString());
		assertEquals("5 photos.", cameraRoll.getInfoLabels()[0].left);

		PhotoGallerySummary messages = new PhotoGallerySummary(mb, dir, new NicePhotoGallery.SMSAttachmentFilter(), "Text Message Attachments");
		// The attachment list is checked straight after construction, without
		// filterSortAndPrepare.
		assertEquals(1, messages.photoFiles.size());
		// No records lie under Media/PhotoStreamsData, so that gallery is off.
		assertFalse(new PhotoGallerySummary(mb, dir, new NicePhotoGallery.GenericFilter("MediaDomain", "Media/PhotoStreamsData"), "My Photo Stream").isEnabled());
	}

	/** Two camera roll photos from February 2019 and one from November 2019. */
	File threePhotos() throws Exception {
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Test Phone", "9.3.5");
		// The first and third times fall in one month and the second in a later one.
		long[] born = { 1550232000L, 1573819200L, 1550318400L };
		for (int i = 0; i < born.length; i++)
			b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_000" + (i + 1) + ".JPG", jpeg(Color.RED)).time3 = born[i];
		return b.finish();
	}

	@Test
	void monthlyGalleriesAreNamedByCalendarMonthNewestFirst() throws Exception {
		File dir = threePhotos();
		ArrayList<String> titles = new ArrayList<String>();
		for (NicePhotoGallery g : NicePhotoGallery.getMultiGalleryByMonth(MBDB.readBackupManifest(dir), dir, new NicePhotoGallery.CameraRollFilter(), "Camera Roll"))
			titles.add(g.getTitle() + " " + g.photoFiles.size());
		// One gallery per month, later month first. Each is titled with month/year before the name
		// and holds that month's photos.
		assertEquals("[11/2019 Camera Roll 1, 2/2019 Camera Roll 2]", titles.toString());
	}

	@Test
	void gallerySaveThatCannotWriteThePhotosFails() throws Exception {
		File dir = threePhotos();
		NicePhotoGallery g = new NicePhotoGallery(MBDB.readBackupManifest(dir), dir, new NicePhotoGallery.CameraRollFilter(), "Camera Roll");
		// the chosen name is already taken by a file, so no folder can be made there
		File taken = new File(tmp, "gallery");
		Files.write(taken.toPath(), new byte[1]);
		// doCustomSave must throw a RuntimeException here rather than return.
		assertThrows(RuntimeException.class, () -> g.doCustomSave(taken.getPath(), null, false, dir, null));
	}

	@Test
	void cameraRollRecoveryStopsAfterACancelWhileReadingTheGallery() throws Exception {
		TestBackup b = new TestBackup(tmp, "0123456789abcdef0123456789abcdef01234567", "Test Phone", "9.3.5");
		File photos = new File(tmp, "Photos.sqlite");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + photos)) {
			// One ZGENERICASSET row, matching the one photo added to the backup.
			c.createStatement().execute("CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)");
			c.createStatement().execute("INSERT INTO ZGENERICASSET VALUES ('DCIM/100APPLE', 'IMG_0001.JPG')");
		}
		b.add("CameraRollDomain", "Media/PhotoData/Photos.sqlite", photos);
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", jpeg(Color.RED));
		File dir = b.finish();

		CameraRecoverySummary s = new CameraRecoverySummary();
		// the user cancels as the first row is taken
		s.photoFiles = new ArrayList<MBDB.Record>() {
			@Override public boolean add(MBDB.Record r) {
				Thread.currentThread().interrupt();
				return super.add(r);
			}
		};
		// setMax is expected only once the rolls are searched, so reaching it after the interrupt
		// fails the test. The call must then return false.
		ProgressCallback pcb = new ProgressCallback() {
			public void setMax(int max) { throw new AssertionError("searched the rolls after the Cancel"); }
			public void incrementProgress(int n) {}
			public void resetProgress() {}
		};
		assertFalse(s.filterSortAndPrepare(null, dir, pcb));
	}

	@Test
	void imageNameIsJudgedByItsLastExtension() {
		// Dots inside the name are ignored; only the final .jpg counts.
		assertTrue(Util.isValidImage("IMG_2016.05.01.jpg"));
		assertFalse(Util.isValidImage("photo.jpg.txt"));
	}

	@Test
	void videoThumbnailIsAStillFrameOrFalse() throws Exception {
		File thumb = File.createTempFile("thumb", ".jpg", tmp);
		assertTrue(MessagesDict.generateVideoThumb(video(tmp).getPath(), thumb));
		// The thumbnail keeps the video's 64-pixel width.
		assertEquals(64, ImageIO.read(thumb).getWidth());

		File notVideo = new File(tmp, "bad.mp4");
		Files.write(notVideo.toPath(), new byte[100]);
		// 100 zero bytes are no video, so false comes back rather than an exception.
		assertFalse(MessagesDict.generateVideoThumb(notVideo.getPath(), File.createTempFile("thumb", ".jpg", tmp)));
	}
}
