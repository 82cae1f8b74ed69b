/*
 * Gathers the backup records a gallery filter accepts and that have a file present in the backup,
 * then prepares and saves them as a photo gallery. The constructors scan a record iterator up to a
 * count limit and enable the summary only when something matched. filterSortAndPrepare drops
 * records whose encryption key fails to verify and counts them, then sorts the rest newest first,
 * once. The label and HTML methods report those counts, and doCustomSave decrypts selected or all
 * records into a folder under sanitized names.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class PhotoGallerySummary extends ScavengerPhotoSummary {
	protected String myTitle;
	/**
	 * Set once filtering and sorting finish, so later calls neither repeat the work nor count bug
	 * files twice.
	 */
	protected boolean isSorted = false;

  protected boolean alwaysFullVersion = false;

  /**
   * Starts disabled with an empty list; the scanning constructor enables it.
   */
  protected PhotoGallerySummary() {
    photoFiles = new ArrayList();
    isEnabled = false;
  }

	public PhotoGallerySummary(MBDB mbdb, File backupDir, NicePhotoGallery.PhotoGalleryFilter filter, String title, boolean isFullVersion) {
		this(mbdb, backupDir, filter, title);
    this.alwaysFullVersion = isFullVersion;
	}

	public PhotoGallerySummary(MBDB mbdb, File backupDir, NicePhotoGallery.PhotoGalleryFilter filter, String title) {
    // A null mbdb gives a disabled, empty summary; otherwise every record is scanned with no
    // limit.
    this((mbdb == null ? null : mbdb.getRecordList().iterator()),
            backupDir, filter, title, Integer.MAX_VALUE);
  }

  /**
   * Records must pass the filter, be backed-up files and be found on disk. The scan stops after
   * countLimit matches, and myTitle stays null when p is null.
   */
  protected PhotoGallerySummary(Iterator<MBDB.Record> p, File backupDir, NicePhotoGallery.PhotoGalleryFilter filter, String title, int countLimit) {
    this();

    if (p == null) {
      isEnabled = false;
      return;
    }

    myTitle = title;

    int foundOurFilesCount = 0;

    while (foundOurFilesCount < countLimit && p.hasNext()) {
      MBDB.Record r = p.next();
      if ((filter.shouldBeInGallery(r)) && r.isBackedUpFile() && (Util.findRecordInBackup(backupDir, r) != null)) {
        photoFiles.add(r);
        foundOurFilesCount++;
      }
    }

    if (photoFiles.size() > 0)
      isEnabled = true;
  }

  @Override
  public ImmutablePair[] getInfoLabels() {
    // With bug-affected photos there are four or five labels: the bug count, the plain-file count
    // when nonzero, the intact count and a "Learn more..." label carrying a link. Otherwise there
    // is a single count.
    if (encryptionBugCount > 0) {
      ArrayList info = new ArrayList(4);
      info.add(new ImmutablePair<String, String>(encryptionBugCount + " photos affected by the iOS encryption bug.", null));

      if (encryptionBugWithPlainFiles > 0) {
        info.add(new ImmutablePair<String, String>(encryptionBugWithPlainFiles + " encryption bug files were not encrypted.", null));
      }

      info.add(new ImmutablePair<String, String>(photoFiles.size() + " intact photos shown below.", null));
      info.add(new ImmutablePair<String, String>("Learn more...", "https://deciphertools.com/blog/ios10-backup-encryption-bugs/"));

      return (ImmutablePair[]) info.toArray(new ImmutablePair[0]);
    } else {
      return new ImmutablePair[] { new ImmutablePair<String, String>(photoFiles.size() + " photos.", null) };
    }
  }

  @Override
  public String getOverviewCountHTML() {
    StringBuilder ret = new StringBuilder();

    ret.append("<style>");
    ret.append("* { font-family: \"Helvetica Neue\",Helvetica,Arial,sans-serif }");
    ret.append("</style>");

    if (encryptionBugCount > 0) {
      ret.append("<b>" + photoFiles.size());
      ret.append("</b> intact photos shown below. ");
      ret.append("<b>" + encryptionBugCount);
      ret.append("</b> photos affected by the iOS encryption bug.");
    } else {
      ret.append("" + photoFiles.size());
      ret.append(" total photos in gallery.");
    }

    return ret.toString();
  }

  /**
   * encryptionBugWithPlainFiles counts key failures kept because the file is stored raw; these are
   * not in encryptionBugCount.
   */
  public int encryptionBugCount = 0;
  public int encryptionBugWithPlainFiles = 0;

  @Override
  public boolean filterSortAndPrepare(Keybag k, File backupDir, ProgressCallback pc) {
    if (!isSorted) {
      if (k != null) {
        for (int i = 0; i < photoFiles.size(); i++) {
          MBDB.Record r = photoFiles.get(i);
          boolean excluded = false;
          try {
            // A record without a key is kept. One whose key fails to verify, or whose check throws
            // an invalid-password error, is excluded.
            excluded = r.hasEncryptionKey() && !r.verifyEncryptionKey(k);
            // files hit by the encryption bug that were stored unencrypted are kept
            if (excluded && r.isUnencryptedRaw(backupDir)) {
              excluded = false;
              encryptionBugWithPlainFiles++;
            }
          } catch (Keybag.InvalidPasswordException e) {
            excluded = true;
          }
          if (excluded) {
            // Stepping i back keeps the index on the element shifted into the removed slot, so
            // none is skipped.
            photoFiles.remove(i--);
            encryptionBugCount++;
          }
          // An interrupt (Cancel) stops here unsorted, and the gallery does not open.
          if (Thread.interrupted())
            return false;
        }
      }

      // With no keybag nothing is filtered and the list is only sorted.
      Collections.sort(photoFiles, new MBDB.MBDBDateNewestComparator());
      isSorted = true;
    }
    return isSorted;
  }

	@Override
	public String getTitle() {
		return myTitle;
	}

	@Override
	public String getImageName() {
		return "photos.png";
	}

  @Override
  public String getLoadingTitle() {
    return "Loading Gallery";
  }

  @Override
  public String getLoadingMessage() {
    return "Processing photos...";
  }

	public boolean supportsLoadingBar() {
		return true;
	}

	@Override
	public boolean doCustomSave(String outputDir, Keybag k, boolean isTrial, File backupDir, String udid, int[] selectedRows, ProgressCallback pd) {
    try {
      File saveTo = new File(outputDir);
      if (!saveTo.exists()) {
        try {
          saveTo.mkdirs();
        } catch (Exception e) {
        }
      }
      Collection<MBDB.Record> toSave = photoFiles;
      if (selectedRows.length > 0) {
        toSave = new ArrayList<MBDB.Record>(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
          toSave.add(photoFiles.get(selectedRows[i]));
        }
      }

      pd.setMax(toSave.size());

      // records stored unencrypted are replaced by fresh MBDB or ManifestDB records
      // instead of the ones from the raw backup; the database object is cached here
      MBDB mbdb = null;

      // A photo that fails to save does not stop the others; the first failure is thrown once
      // all were tried.
      Exception failed = null;
      for (MBDB.Record r : toSave) {
        try {
        String name = FilenameUtils.getName(r.path);
        // Files are named "<parent folder>_<name>": "DCIM/100X/IMG_1.JPG" gives "100X_IMG_1.JPG",
        // and a path with no folder gives "_IMG_1.JPG".
        String dirname = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(r.path));
        if (dirname == null)
          dirname = "photo";

        // "x.altPath" is saved as "x.jpg".
        if (name.endsWith(".altPath"))
          name = name.replace(".altPath", ".jpg");

        if (!Util.isMac()) {
          dirname = sanitizeLastPathComponent(dirname);
          name = sanitizeLastPathComponent(name);
        }

        File toLoadTo = new File(saveTo, dirname + "_" + name);
        File f = Util.findRecordInBackup(backupDir, r);
        if (f != null) {
          if (r.isUnencryptedRaw(backupDir)) {
            System.out.println("RAW!!!!!!");
            if (mbdb == null) {
              if (r instanceof ManifestDB.Record)
                mbdb = new ManifestDB();
              else
                mbdb = new MBDB();
            }

            r = mbdb.newRecord(r.domain, r.path);
          }
          EncryptionReader.decryptFile(f, r, k, toLoadTo);
        }
        pd.incrementProgress(1);
        } catch (IOException | javax.crypto.BadPaddingException e) {
          if (failed == null)
            failed = e;
        }
      }
      if (failed != null)
        throw failed;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return true;
	}

  private static final int MAX_PATH_COMPONENT = 75;
  /**
   * Truncates to 75 characters before replacing, which can cut off an extension. Control
   * characters 1 to 31 and the listed punctuation become '_', so "a:b?.jpg" gives "a_b_.jpg"; null
   * gives "no name".
   */
  public static String sanitizeLastPathComponent(String s) {
    if (s == null)
      return "no name";

    StringBuffer sb = new StringBuffer(s);
    if (sb.length() > MAX_PATH_COMPONENT)
      sb.delete(MAX_PATH_COMPONENT, sb.length());

    for (int i = 0; i < sb.length(); i++) {
      char c = sb.charAt(i);
      boolean illegal = false;
      
      if (c >= 1 && c <= 0x1f) {
        illegal = true;

      } else {
        switch (c) {
          case '/':
          case '\\':
          case '[':
          case ']':
          case ':':
          case ';':
          case '|':
          case '=':
          case '+':
          case '?':
          case '<':
          case '>':
          case '&':
          case '*':
          case '"':
          illegal = true;
          break;

          default:
          illegal = false;
          break;
        }
      }

      if (illegal) {
        sb.setCharAt(i, '_');
      }
    }

    return sb.toString();
  }
}
