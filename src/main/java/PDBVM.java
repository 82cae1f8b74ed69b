/*
 * Builds a native voicemail store from a phone backup and exposes its messages. During a backup
 * scan, handleFile collects voicemail and address book files into a name-to-path map. It decrypts
 * voicemail.db right away and records per-file key details. sync then consumes that map: it hands
 * the database to native syncDB, syncs the address book, and decrypts each numbered audio file
 * with its transcript. It imports the greeting last. VMMessage can turn a stored AMR recording
 * into a tagged MP3 on demand through the native converter.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Opening, querying, syncing and deleting run in native methods. The Java side picks the backup
 * files and decrypts them before passing their paths on.
 */
public class PDBVM extends PDB {
	/**
	 * The constructor calls this and treats any exception from its first call as a corrupt
	 * database.
	 */
	private native void open(String file) throws PDBException;
	private native void close();

  /**
   * If vm.sqlite cannot be opened, the app-directory files named vm.sqlite or starting with
   * "voicemail" are moved to a backup folder on the user's Desktop. The database is then opened
   * again and wasCorrupted is set.
   */
  public PDBVM() throws PDBException {
    super(false);

    try {
      open(decipherAppDir + File.separator + "vm.sqlite");
    } catch (Exception e) {
      String backupDir = System.getProperty("user.home") + File.separator +
        "Desktop" + File.separator + "DecipherVoiceBackup";
      File backupDirFile = new File(backupDir);

      if (!backupDirFile.exists()) {
        backupDirFile.mkdirs();
      }

      FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String fileName) {
          return (fileName.startsWith("voicemail") || fileName.equals("vm.sqlite"));
        }
      };

      File[] oldFiles = decipherAppDirFile.listFiles(filter);
      for (File file : oldFiles) {
        String name = file.getName();
        String ext = BackupLoader.getExtension(file);

        try {
          // A plain rename is tried first. If a file of that name already exists in the backup
          // folder, the rename fails and the file is moved under a unique temp name instead,
          // replacing the empty file that reserved that name.
          if (file.renameTo(new File(backupDir + File.separator + name))) {
            continue;
          } else {
            Files.move(file.toPath(), File.createTempFile(name, ext, backupDirFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        } catch (IOException ee) {
          // A failed move ends construction with an unchecked exception; files moved before it
          // stay in the backup folder.
          throw new RuntimeException("While moving old files: " + ee);
        }
      }

      // The second open runs with the old files moved away; a failure here is not caught and
      // leaves the constructor as PDBException.
      open(decipherAppDir + File.separator + "vm.sqlite");
      wasCorrupted = true;
    }
  }

	@Override
	protected void finalize() throws Throwable {
		// close is called from nowhere else in this class, so the native database is released only
		// when the object is collected.
		close();
	}

  /**
   * Checks only that the file exists, not that it can be opened.
   */
  public static boolean dbExists() {
    return new File(decipherAppDir + File.separator + "vm.sqlite").exists();
  }

  @Override
  public boolean handleEncryptedBackups() {
    return true;
  }

  @Override
  public boolean parseBackupMBDB() {
    return true;
  }

  @Override
  public boolean handleFileWithDomain() {
    return false;
  }

  @Override
  public void handleFile(HashMap files, String path, String filePath, String domain, byte[] unwrappedKey, Short pcl, Keybag backupKeybag, Map file_info) throws BadPaddingException {
    if (domain == null || domain.equals("HomeDomain") || domain.equals("MediaDomain")) {
      if (path.startsWith("Library/Voicemail") ||
          path.contains("AddressBook.sqlitedb") ||
          path.contains("AddressBookImages.sqlitedb")) {

        // voicemail.db is decrypted straight away into a temp copy and stored under the fixed key
        // "vm.db", which sync looks up. An IOException is thrown on to the backup loader, which
        // reports the backup as unreadable.
        if (path.contains("voicemail.db")) {
          try {
            File tf = File.createTempFile("voicemail", ".db");
            tf.deleteOnExit();
            String pathStr = tf.getAbsolutePath();

            MBDB.Record r = EncryptionReader.makeTempRecord(domain, path, unwrappedKey, pcl, new MBDB());
            try (InputStream in = EncryptionReader.openEncryptedFileForRead(new File(filePath), r, backupKeybag);
                OutputStream out = new FileOutputStream(tf)) {
              copyFileStreams(in, out);
            }

            path = "vm.db";
            files.put(path, pathStr);
          } catch (IOException e) {
            throw new RuntimeException("While copying voicemail.db: " + e, e);
          }
        } else {
          files.put((new File(path)).getName(), filePath);
        }

        // Key details are recorded only for encrypted backups whose unwrapped key is longer than
        // four bytes. For voicemail.db they are stored under "vm.db", because path was rewritten
        // above.
        if (file_info != null && backupKeybag != null && unwrappedKey != null && unwrappedKey.length > 4) {
          TreeMap keyInfo = new TreeMap();
          if (unwrappedKey != null)
            keyInfo.put("key", unwrappedKey);
          if (pcl != null)
            keyInfo.put("flags", pcl);
          if (domain != null)
            keyInfo.put("domain", domain);
          if (path != null)
            keyInfo.put("path", path);
          file_info.put((new File(path)).getName(), keyInfo);
        }
      }
    }
  }

  @Override
  public native void deleteThread(long _handle, String threadID) throws PDBException;
  @Override
  public native void purgeDeleted() throws PDBException;
  @Override
  public native void undeleteDeleted() throws PDBException;

	/**
	 * Backup location needs no handling for voicemail.
	 */
	@Override
	public void handleBackupLocation(long _handle, String backupDirectory,
			Map condition, MBDB mbdb) {
	}

  @Override
  public boolean validateAndInfo(MBDB mbdb, Keybag backupKeybag, File backupDirectory, LoadingDialog metadialog) {
    return true;
  }

  /**
   * Returns the handle that later native calls take and that sync stores in info as "did".
   */
  private native long syncDB(String path, String udid, String name, String iosVersion, String backupDate, long backupDateUnix) throws PDBException;
  /**
   * sync decrypts the audio only when this returns a positive value, and otherwise deletes the
   * reserved output file.
   */
  private native int syncAudio(long _handle, long vm_id, String fileName, String transcript) throws PDBException;

	@Override
	public long sync(Map files, Map info, MBDB mbdb) throws PDBException {
		if (files == null)
			return 0;

    Object dbPathOb = files.remove("vm.db");
    String abPath = (String) files.remove("AddressBook.sqlitedb");
    String abHomePath = (String) files.remove("AddressBookImages.sqlitedb");

		if (dbPathOb == null)
			return 0;

    // Key details by base name; a missing map or entry gives records with null key and flags.
    HashMap shaToKeys = (HashMap) files.get("shaToKeys");
    if (shaToKeys == null)
      shaToKeys = new HashMap();

    Keybag keybag = (Keybag) info.get("keybag");

    // Address book data is synced only when both databases were found. If either decryption fails,
    // both paths are cleared and neither is synced.
    if (abPath != null && abHomePath != null) {
      try {
        File abFile = new File(abPath);
        Map keys = (Map) shaToKeys.get("AddressBook.sqlitedb");
        if (keys == null)
          keys = new TreeMap();
        MBDB.Record ab_record = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb",
            (byte[]) keys.get("key"), (Short) keys.get("flags"), mbdb);

        File tf = File.createTempFile("abdb", ".db");
        tf.deleteOnExit();
        EncryptionReader.decryptFile(abFile, ab_record, keybag, tf);
        abPath = tf.getAbsolutePath();

        File abFileHome = new File(abHomePath);
        keys = (Map) shaToKeys.get("AddressBookImages.sqlitedb");
        if (keys == null)
          keys = new TreeMap();
        MBDB.Record ab_images_record = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
            (byte[]) keys.get("key"), (Short) keys.get("flags"), mbdb);
        tf = File.createTempFile("abi", ".db");
        tf.deleteOnExit();
        EncryptionReader.decryptFile(abFileHome, ab_images_record, keybag, tf);
        abHomePath = tf.getAbsolutePath();
      } catch (IOException e) {
        abPath = null;
        abHomePath = null;
      } catch (BadPaddingException e) {
        abPath = null;
        abHomePath = null;
      }
    }

    String dbPath = dbPathOb.toString();
		// The device id is upper-cased before it reaches the native store.
		long _handle = syncDB(dbPath, info.get("udid").toString().toUpperCase(),
        info.get("name").toString(), info.get("type").toString(),
        info.get("version").toString(), ((Long) info.get("datelong")).longValue());
		info.put("did", new Long(_handle));

    if (abPath != null && abHomePath != null) {
      LoadingDialog.setStatusLabel("Syncing Address Book...");
      syncAB(_handle, abPath, abHomePath);
    }

    int voicemailCounter = 0;
    // Counts every remaining entry, not just audio. For {shaToKeys, 5.amr, 5.transcript,
    // Greeting.amr} the total is 4, though only one voicemail is synced.
    int total_voicemail = files.size();

    // One progress unit per ten entries; integer division gives 0 below ten entries.
    LoadingDialog.appendMaxProgress(total_voicemail / 10);
    LoadingDialog.setStatusLabel("Copying voicemail files...");
    for (Iterator it = files.entrySet().iterator(); it.hasNext();) {
      voicemailCounter++;
      Map.Entry entry = (Map.Entry) it.next();
      String filename = (String) entry.getKey();
      Object tempFilePathOb = entry.getValue();

      // Entries whose value is not a path string, such as the shaToKeys map, are skipped.
      if (!(tempFilePathOb instanceof String))
        continue;
      String tempFilePath = (String) tempFilePathOb;

      String exten = FilenameUtils.getExtension(filename);
      // A trailing '>' is dropped, so "7.amr>" yields the extension "amr".
      if (exten.endsWith(">"))
        exten = exten.substring(0, exten.length() - 1);
      String base = FilenameUtils.getBaseName(filename);
      long row = 0;

      try {
        // Only numeric base names are voicemail rows; "12.amr" gives row 12, while "Greeting.amr"
        // is skipped here and handled after the loop.
        row = Integer.parseInt(base);
      } catch (NumberFormatException e) {
        continue;
      }

      // Transcripts are read only as companions of their audio, below.
      if (exten != null && exten.equals("transcript"))
        continue;

      // The output name is reserved before syncAudio so the native row can refer to it.
      String fileName = uniqueDecipherFile("voicemail", exten);

      File tf = new File(tempFilePath);
      if (!tf.exists())
        continue;

      // read the transcript text, if a transcript exists
      String transcriptText = null;

      // For "12.amr" the key looked up is "12.transcript". The text is the transcriptionString of
      // its keyed archive. Any failure leaves the text null and the voicemail is still synced.
      try {
        String transcriptFile = row + ".transcript";
        String tsFilePoint = FilenameUtils.getPath(filename) + transcriptFile;
        String transcriptPath = (String) files.get(tsFilePoint);

        System.out.println(tsFilePoint);
        System.out.println(transcriptPath);

        if (transcriptPath != null) {
          Map keys = (Map) shaToKeys.get(transcriptFile);
          if (keys == null)
            keys = new TreeMap();

          MBDB.Record transcript_record = EncryptionReader.makeTempRecord("HomeDomain", tsFilePoint,
            (byte[]) keys.get("key"), (Short) keys.get("flags"), mbdb);
          try (InputStream ds = EncryptionReader.openEncryptedFileForRead(new File(transcriptPath),
                  transcript_record, keybag)) {
            KeyedArchiveReader.ArchivedObject obj = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(ds);
            transcriptText = obj.stringForKey("transcriptionString");
          }
        }
      } catch (Exception e) {
      }

      try {
        if (syncAudio(_handle, row, fileName, transcriptText) > 0) {
          LoadingDialog.setStatusLabel("Copying audio files: [" + voicemailCounter + "/" + total_voicemail + "]");
          Map keys = (Map) shaToKeys.get(new File(filename).getName());
          if (keys == null)
            keys = new TreeMap();

          MBDB.Record voicemail_record = EncryptionReader.makeTempRecord("HomeDomain", filename,
              (byte[]) keys.get("key"), (Short) keys.get("flags"), mbdb);
          // A decryption failure is printed and the loop moves on, and the row stays in the store.
          EncryptionReader.decryptFile(new File(tempFilePath), voicemail_record, keybag, new File(fileName));
        } else {
          new File(fileName).delete();
        }
      } catch (Exception e) {
        // error copying file :(
        System.out.println("Error syncing audio: " + fileName);
      }
    }

    // do we have a greeting/a record?
    try {
      // The greeting is imported as an "Outgoing Greeting" message dated with the backup's
      // datelong; a failure is only printed.
      Object greetingPathOb = files.remove("Greeting.amr");
      if (greetingPathOb != null) {
        String greetingName = (String) greetingPathOb;
        String greetingNameOut = uniqueDecipherFile("greeting", ".amr");

        Map keys = (Map) shaToKeys.get("Greeting.amr");
        if (keys == null)
          keys = new TreeMap();

        MBDB.Record greeting_record = EncryptionReader.makeTempRecord("HomeDomain", "Library/Voicemail/Greeting.amr",
            (byte[]) keys.get("key"), (Short) keys.get("flags"), mbdb);
        EncryptionReader.decryptFile(new File(greetingName), greeting_record, keybag, new File(greetingNameOut));
        insertMessage(_handle + "", "Outgoing Greeting", info.get("datelong").toString(), greetingNameOut);
      }
    } catch (Exception e) {
      System.out.println("Error copying greeting: " + e);
    }

		return _handle;
	}

  /**
   * Conversion happens only when Util.WILL_UPDATE_TO_5 is set. Then the mp3Convert preference
   * decides, defaulting to on everywhere but Mac.
   */
  public static boolean willConvertToMP3() {
    if (!Util.WILL_UPDATE_TO_5)
      return false;
    return ((Boolean) Preferences.getPreferenceItem("mp3Convert", !Util.isMac())).booleanValue();
  }

  @Override
  protected native void _query(String query, String operator, boolean isThreadQuery) throws PDBException;

	/**
	 * Holds the AMR path and the duration that toString reports.
	 */
	public static class VMMessage extends PDB.Message {
    private String audio;
    long duration;

    @Override
    public String toString() {
      return "Voicemail length " + duration + " from " + name;
    }

    @Override
    public ArrayList<File> associatedFiles() {
      if (audio == null)
        return null;
      ArrayList<File> ret = new ArrayList<File>(1);
      ret.add(new File(audio));
      return ret;
    }

    public void setAudio(String audio) {
      this.audio = audio;
    }

    /**
     * Returns the AMR path unless conversion is on. A missing AMR is looked for by name in the app
     * directory, and audio is updated to that path even if it is absent there too. An existing MP3
     * is reused. Otherwise one is made with the date as comment, title as artist, "Voice Mail" as
     * album and the year, falling back to the AMR path if conversion fails.
     */
    public String getAudio(String title) {
      if (!PDBVM.willConvertToMP3())
        return audio;

      if (audio == null)
        return null;

      File origAmr = new File(audio);
      if (!origAmr.exists()) {
        audio = PDB.decipherAppDir + File.separator + origAmr.getName();
        if (!(new File(audio)).exists())
          return audio;
      }

      String mp3File = BackupLoader.changeExtension(audio, "mp3");

      if (new File(mp3File).exists())
        return mp3File;

      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

      Calendar now = Calendar.getInstance();
      now.setTime(date);

      // The album image is written from resources once and reused by later calls.
      File albumImage = new File(decipherAppDir + File.separator + "iTunesVM.jpg");
      if (!albumImage.exists()) {
        InputStream in = null;
        OutputStream bOut = null;
        try {
          in = Util.class.getResourceAsStream("res/iTunes_voicemail.jpg");
          bOut = new FileOutputStream(albumImage);
          try {
            PDB.copyFileStreams(in, bOut);
          } catch (BadPaddingException e) {
            throw new RuntimeException("Not possible", e);
          }
        } catch (IOException e) {
          // A partial copy is not kept, so the next call tries again.
          IOUtils.closeQuietly(bOut);
          albumImage.delete();
        } finally {
          IOUtils.closeQuietly(in);
          IOUtils.closeQuietly(bOut);
        }
      }

      if (PDBVM.copyAmrToMp3(audio, mp3File, df.format(date),
              title, "Voice Mail", now.get(Calendar.YEAR) + "", albumImage.getAbsolutePath()))
        return mp3File;
      return audio;
    }
	}

  protected void process(long _handle, long row, String title, long date,
      long duration, String transcript) {
    throw new RuntimeException("???");
  }

  private static native int amrToMp3(String input, String output, String wavFile,
          String comment, String artist, String album, String year, String albumImage);

  /**
   * Converts through a temporary WAV file. The result is true only when the native converter
   * returns 0, and false if the temp file cannot be made.
   */
  public static boolean copyAmrToMp3(String amrFile, String mp3File, String comment,
          String artist, String album, String year, String albumImage) {
    try {
      File wavTemp = File.createTempFile("vmail", ".wav");
      wavTemp.deleteOnExit();

      return amrToMp3(amrFile, mp3File, wavTemp.getAbsolutePath(),
              comment, artist, album, year, albumImage) == 0;
    } catch (IOException e) {
      return false;
    }
  }

	public native void insertMessage(String synckey, String senderName,
      String time, String fileName) throws PDBException;
}
