/*
 * Finds iOS device backup folders under the platform's default backup directory and any extra
 * configured locations, and feeds each backup's file records into a BackupFileFilter. loadBackups
 * walks each location's subdirectories and skips those whose read-before tag is newer than
 * Manifest.plist. For each other folder, loadBackup reads the device info and checks encryption
 * through EncryptionReader. It then picks a manifest reader by which manifest file exists and ends
 * with filter.sync, handleBackupLocation and a touch of the tag. All messages go to one
 * LoadingDialog, and haveReadBeforeBKDate is set by haveReadBefore and read by its caller right
 * after. The binary manifests are parsed with the length-prefixed field readers lv and lvBytes.
 */
import org.apache.commons.lang3.tuple.ImmutablePair;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;

/**
 * One instance writes every message to the single dialog it was built with; progress counts and
 * status labels go through LoadingDialog's static methods instead.
 */
public class BackupLoader {
    /**
     * Localized message strings, looked up by key for every dialog line; set once in the
     * constructor.
     */
    private ResourceBundle res;

    /**
     * l receives all appendText messages for every backup this loader reads.
     */
    public BackupLoader(LoadingDialog l) {
        myLoadDialog = l;
        res = Resources.getLocalizedStringsBundle();
    }
    
    private LoadingDialog myLoadDialog;

    private final static boolean FORCE_READ_BACKUPS = false;

    private final static boolean CHECK_CORRUPTED_BACKUPS = false;

    /**
     * Scans the default backup path first, then each path in the "cbLocations" preference, each
     * pass getting the filter returned by the pass before; on macOS with "tmImportMac" enabled it
     * then reads Messages, and any exception from that step is rethrown unchecked, so the finished
     * label is never set.
     */
    public BackupFileFilter loadBackups(BackupFileFilter filter) throws PDBException {
        String licenseCode = Registration.getLicenseCode();
        // A license code of "none" is treated the same as no code and logs the trial line.
        if (licenseCode != null && !licenseCode.equals("none")) {
            myLoadDialog.appendText(Util.getVersionString() + " License code: " + licenseCode + "\n");
        } else {
            myLoadDialog.appendText(Util.getVersionString() + " Trial Version\n");
        }

        BackupFileFilter result = loadBackups(filter, getBackupPath());
        // The preference is read as a list of directory paths; the default empty list means only
        // the default path is scanned.
        ArrayList<String> locations = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
        for (String path: locations) {
          result = loadBackups(result, path);
        }
        try {
          if (Util.isMac() && Preferences.getBooleanPreferenceItem("tmImportMac", false)) {
	    myLoadDialog.appendText("Reading Messages from macOS");
            LoadingDialog.setStatusLabel("Reading Messages from macOS");
            MessagesDict.readMessagesOSX(myLoadDialog);
          }
        } catch (Exception e) { throw new RuntimeException(e); }
        LoadingDialog.setStatusLabel("Finished Reading Backups.");
        return result;
    }

    /**
     * Load the backups from the directory that 'path' points to
     * into the given backup file filter.
     */
    public BackupFileFilter loadBackups(BackupFileFilter filter, String path) throws PDBException {
        if (filter==null) throw new RuntimeException("BackupFileFilter is null! ");
        myLoadDialog.appendText(res.getString("BACKUP_LOOKING") + " " + path + "\n");

        BackupFileFilter result = filter;
        File f = new File(path);
        // listFiles gives null when the path does not exist or is not a directory; both null and
        // an empty listing log BACKUP_NONE_FOUND and return the filter unchanged.
        File[] files = f.listFiles();
        if (files == null || files.length == 0) {
            myLoadDialog.appendText(res.getString("BACKUP_NONE_FOUND"));
            return result;
        }

        // Budgets three progress units per entry plus two; each plain file or skipped folder adds
        // 3, and loadBackup's steps add 1+1+1, or 1+2 on the encrypted exits, so four entries give
        // a maximum of 14.
        myLoadDialog.setMaxProgress(files.length * 3 + 2);

        // Set when at least one folder was skipped as already read or loadBackup returned true;
        // otherwise BACKUP_NONE_VALID is shown at the end.
        boolean foundValid = false;

        // The skip preference is consulted only when Util.canSkipBackups() allows it, and it
        // defaults to true; otherwise every folder is read again.
        Boolean skip =
		Util.canSkipBackups()?(Boolean)Preferences.getPreferenceItem("skipReadBackups", true)
		: false;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
              // Plain files still use their three units, so the progress total stays consistent.
              LoadingDialog.appendProgress(3);
            } else {
                // If we have read it in before, then skip it!
                if (skip && haveReadBefore(files[i])) {
                    String beforeText = "";
                    // haveReadBefore has just set haveReadBeforeBKDate to the Manifest.plist
                    // modification time; it stays 0 when there is no manifest, and the date line
                    // is then left out.
                    if (haveReadBeforeBKDate > 0) {
                        beforeText = (res.getString("LOADING_DATE_PREFIX")
				      + " " + new java.util.Date(haveReadBeforeBKDate) + "\n");
                    }
                    myLoadDialog.appendText("The backup \"" + files[i].getName() + "\" has been read-in before, skipping.\n"
                            + beforeText);
                    LoadingDialog.appendProgress(3);
                    // A skipped folder counts as valid, so the "none valid" message is not shown
                    // when every folder was already read.
                    foundValid = true;
                } else {
                    // result is the same object as filter here, so each folder is loaded into the
                    // filter this call was given.
                    boolean temp = loadBackup(files[i], filter);
                    foundValid = (foundValid || temp);
                }
            }
        }

        if (!foundValid) {
            myLoadDialog.appendText(res.getString("BACKUP_NONE_VALID"));
        }
        return result;
    }

    /**
     * Manifest.plist modification time recorded by the latest haveReadBefore call, or 0 when that
     * folder had none; loadBackups reads it right after the call to print when the backup was
     * made.
     */
    long haveReadBeforeBKDate = 0;

    /**
     * Tries to compare the time on the read-before tag to the Manifest.plist
     * date.
     */
    private boolean haveReadBefore(File folder) {
	// Per-device trial users never skip a folder, so every backup is read on each run.
	if (Registration.isPerDeviceTrial())
	    return false;
        try {
            // Reset first so a value left from the previous folder is never printed for this one.
            haveReadBeforeBKDate=0;
           
            File mani = new File(folder + File.separator + "Manifest.plist");
            File bkfile = new File(folder + File.separator + Util.getBackupTag());
            // With no manifest, manidate stays Long.MAX_VALUE and no tag time can exceed it; with
            // no tag, bkdate stays 0. Example: manifest 1000 and tag 2000 means skip, and a new
            // backup rewriting the manifest at 3000 makes the folder read again.
            long manidate = Long.MAX_VALUE;
	    long bkdate = 0L;
            if (mani.exists()) { manidate = mani.lastModified(); haveReadBeforeBKDate=manidate; }
            // The tag being newer than the manifest means we have read it before.
            if (bkfile.exists()) { bkdate = bkfile.lastModified(); }
            if (manidate < bkdate) { return true; }
        } catch (Exception ex) {
            // On any failure, assume we have NOT read before, so we'll
            // read it.
            return false;
        }
        return false;
    }

    /**
     * Marks a folder as read by giving its tag file the current time, or by creating an empty tag,
     * which gets the current time, so haveReadBefore later finds the tag newer than
     * Manifest.plist.
     */
    private void updateReadBeforeTag(File folder) {
        try {
            File f1 = new File(folder + File.separator + Util.getBackupTag());
            if (f1.exists()) {
                f1.setLastModified(System.currentTimeMillis());
            } else {
                f1.createNewFile();
            }
        } catch (Exception ex) {
            // If we can't write out a read-before tag, just do nothing.
        }
    }

    /**
     * Returns true when the backup was processed or is to be counted as handled, and false when it
     * is skipped because it is not a backup, is encrypted without support or password, or has no
     * manifest; any other exception is rethrown unchecked and leaves the loop in loadBackups.
     */
    private boolean loadBackup(File folder, BackupFileFilter filter) {
        myLoadDialog.appendText(res.getString("BACKUP_LOCATION") + " " + folder);

        // First check: test whether the folder looks like a backup at all
        if (!isABackup(folder)) {
          myLoadDialog.appendText("This folder does not appear to be a complete iOS backup. Skipping.\n");
          return false;
        }
      
        HashMap info, fileData = null;
        long backupDate = -1;
        String backupPath = folder.getPath();

        try {
	    
	    // Read the Info plist
            info = dialogDeviceInfo(backupPath + File.separator + "Info.plist", filter);
            LoadingDialog.appendProgress(1);
	    String version = null;
	    if (info!=null) { version = (String)info.get("version"); }     
	    backupDate = -1;
	    MBDB mbdb = null;

            // Filters that parse the manifest take this full path; the other filters only get the
            // encrypted flag and the backup location.
            if (filter.parseBackupMBDB()) {
                boolean handledEncrypted =
			filter.handleEncryptedBackups();
                // An existing Manifest.mbdx marks the older layout; the last argument passed to
                // getKeybag is true in exactly the cases where the branch below rejects an
                // encrypted backup.
                boolean hasManifestMbdx =
			new File(backupPath + File.separator + "Manifest.mbdx").exists();
                myLoadDialog.appendText("Checking to see if backup is encrypted, and prompting for a backup password if needed...");
                LoadingDialog.setStatusLabel("Checking encrypted backup password...");
                ImmutablePair<Keybag, Boolean> encryptedKeyBag = EncryptionReader.getKeybag(folder,
                        "Please enter your password for " + info.get("name") + " " + info.get("version"),
                        "Press cancel to skip processing this backup" + (Registration.isPerDeviceTrial() ? "\nYou will not be prompted for already-read backups after registering!" : ""),
                        
                        !handledEncrypted || hasManifestMbdx
                        );
                // right is the encrypted flag, and left is the keybag, which is null when no
                // password was entered.
                boolean isEncrypted = encryptedKeyBag.right;
                if (isEncrypted) {
                    if (hasManifestMbdx || !handledEncrypted) {
                        myLoadDialog.appendText("This backup is encrypted and we don't currently support encryption for this program and this version of iOS. Please contact us if you think you're getting this message in error.\n");
                        // Two units here plus the one after the info step give this folder its
                        // three units.
                        LoadingDialog.appendProgress(2);
                        return false;
                    }
                    if (encryptedKeyBag.left == null) {
                        myLoadDialog.appendText("This backup is encrypted and the backup password wasn't entered. "
                                + "If you would like to read this backup, please enter the backup password when prompted on the next launch of the program.\n");
                        LoadingDialog.appendProgress(2);
                        return false;
                    }
                    // The manifest readers later take the keybag back out with info.get("keybag")
                    // to let the filter decrypt files.
                    info.put("keybag", encryptedKeyBag.left);
                    info.put("encrypted", isEncrypted);

                }

                LoadingDialog.setStatusLabel("Reading backup data...");

                // Manifest.db is checked first, then Manifest.mbdb, then the named .mddata file
                // together with Manifest.plist; the first layout found decides the reader and the
                // MBDB subclass passed to sync.
                if (new File(backupPath + File.separator + "Manifest.db").exists()) {
		    // loadFileData10 returns its map even after an error, so shaToKeys is copied here
		    // whenever the method returns.
		    fileData = loadFileData10(folder, filter, info, isEncrypted);
                    if (fileData != null) {
                        info.put("shaToKeys", fileData.get("shaToKeys"));
                    }
                    mbdb = new ManifestDB();

                } else if (new File(backupPath + File.separator + "Manifest.mbdb").exists()) {
		    fileData = loadFileData45(folder, filter, info, isEncrypted);
                    if (fileData != null) {
                        info.put("shaToKeys", fileData.get("shaToKeys"));
                    }
                    mbdb = new MBDB();
                } else if (new File(backupPath + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata").exists()) {
                    try {
                        // A failure parsing Manifest.plist or inside loadFileData3 logs
                        // BACKUP_NO_MANIFEST and skips the folder.
                        NSDictionary dict = (NSDictionary) PropertyListParser.parse(new File(backupPath + File.separator + "Manifest.plist"));
                        fileData = loadFileData3(folder, filter, dict);
                        mbdb = new MBDB();
                    } catch (Exception ex) {
                        myLoadDialog.appendText(res.getString("BACKUP_NO_MANIFEST"));
                        myLoadDialog.appendText("\n");
                        return false;
                    }
                } else {
                    myLoadDialog.appendText("No file manifest found in backup. Please contact us for additional assistance.");
                    myLoadDialog.appendText("Snapshot? " + new File(backupPath + File.separator + "Snapshot").exists());
                    myLoadDialog.appendText("https://vendor.example/support.html");
                    myLoadDialog.appendText("\n");
                    return false;
                }

                // fileData is null only when a reader gave up, such as loadFileData45 on an empty
                // Manifest.mbdb; for the three listed product kinds the folder is then counted as
                // handled, while the others continue with null data.
                if (fileData == null) {
                    myLoadDialog.appendText(res.getString("BACKUP_ERROR") + "\n");
                    switch (Kind.softwareKind) {
                        case SCAVENGER:
                        case TMATTACH:
                        case ADDRESSBOOK:
                            return true;
                        default:
                            break;
                    }
                }

                LoadingDialog.appendProgress(1);

                // The Info.plist itself is handed to the filter like a backup file, with no
                // domain, key, flags or keybag.
                filter.handleFile(fileData, "Info.plist", backupPath + File.separator + "Info.plist",
                        null, null, null, null, null);
                info.put("BACKUP_PATH", folder.getAbsolutePath());

                // sync returns the backup date, and a negative value signals a database problem;
                // that exit returns true but skips handleBackupLocation and the tag update, so the
                // folder is read again next run.
                backupDate = filter.sync(fileData, info, mbdb);
                if (backupDate < 0) {
                    myLoadDialog.appendText("We encountered a database problem while reading this backup. You can try making a fresh backup in iTunes, "
                            + "or contact us at vendor.example for assistance with this error if you see it repeatedly.\n");
                    LoadingDialog.appendProgress(1);
                    return true;
                }
            } else {
              
              // Without manifest parsing, only the encrypted flag is recorded; the keybag from
              // this call is not stored, and backupDate stays -1.
              ImmutablePair<Keybag, Boolean> encryptedKeyBag = EncryptionReader.getKeybag(folder, null, null, true);
              info.put("encrypted", encryptedKeyBag.right);
              
              System.out.println("dummyMBDB is null");
              mbdb = null;
            }
            // A BadPaddingException from handleBackupLocation is only logged; the load still
            // reports complete and the tag is updated.
            try {
                filter.handleBackupLocation(backupDate, folder.getAbsolutePath(), info, mbdb);
            } catch (BadPaddingException ex) {
                myLoadDialog.appendText("Error decrypting text messages database. We recommend contacting us for information about how to make a fresh backup in iTunes.\n");
            }

            LoadingDialog.appendProgress(1);
            myLoadDialog.appendText(res.getString("BACKUP_COMPLETE") + "\n");
            // The tag is written only after every step above succeeded, so an aborted or rejected
            // backup is read again next time.
            updateReadBeforeTag(folder);
            return true;
        } catch (Exception ex) {
            myLoadDialog.appendText(res.getString("BACKUP_ERROR"));
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the file records of a backup with a Manifest.db and hands each
     * one to the filter. The returned map also holds the "shaToKeys" map.
     */
    private HashMap loadFileData10(File folder, BackupFileFilter f, HashMap info, boolean encrypted) {
        HashMap manifest = new HashMap();
        HashMap shaToKeys = new HashMap();
        // The same shaToKeys map is stored in the result and passed to every handleFile call,
        // which can fill it; loadBackup then copies it into info.
        manifest.put("shaToKeys", shaToKeys);

        try {
	    MBDB mbdb = MBDB.readBackupManifest(folder);
	    // Both this and a false validateAndInfo jump to the catch below, which logs the corruption
	    // advice and returns the map as filled so far.
	    if (mbdb==null) throw new Exception("No manifest in backup");
	    Keybag keybag = (Keybag) info.get("keybag");
            if (!f.validateAndInfo(mbdb, keybag, folder, myLoadDialog)) {
		// We don't have have the file key in some way, we can't read it.
		throw new Exception("broken encryption backup");
            }
	    for (MBDB.Record r : mbdb.getRecordList()) {
		// Records missing a domain or a path are skipped.
		if (r.domain == null || r.path == null) continue;
		// backupLocation gives the record's file name inside the folder; the raw key, flags and
		// keybag let the filter decrypt it.
		f.handleFile(manifest, r.path, folder + File.separator + r.backupLocation(), r.domain, r.getRawDecryptionKey(),
			     r.flags, keybag, shaToKeys);
            }
        } catch (Exception ex) {
            myLoadDialog.appendText("Error reading iOS10 backup.");
            myLoadDialog.appendText("This likely means that the backup is corrupted.");
            myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
            myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
        }
        return manifest;
    }

    /**
     * Walks Manifest.mbdb record by record, derives each stored file's name from its domain and
     * path, and hands it to the filter; it returns null only for an empty manifest, and after any
     * other error it returns what was read so far.
     */
    private HashMap loadFileData45(File folder, BackupFileFilter f, HashMap info, boolean encrypted) {
        HashMap manifest = new HashMap();
        HashMap shaToKeys  = new HashMap();
        manifest.put("shaToKeys", shaToKeys);
        try {
            String mbdbPath = folder.getAbsolutePath() + File.separator + "Manifest.mbdb";
            byte[] data;
            data = getBytes(mbdbPath);
            // An empty Manifest.mbdb returns null, which loadBackup reports as BACKUP_ERROR.
            if (data.length == 0) {
                myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
                return null;
            }
            // The first record is read from offset 6.
            int index2 = 6;
            // One SHA-1 instance serves every record; digest() resets it, so each record's hash
            // covers only its own "domain-path" bytes.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
	    Keybag keybag = (Keybag) info.get("keybag");
            while (index2 < data.length) {
		HashMap h = readDBRecord(data, index2);
		// readDBRecord returns null once a record runs past the end of the data, which ends the
		// walk with everything read so far.
		if (h==null) return manifest;
                index2 = ((Integer)h.get("newIndex")).intValue();
                String domain = (String) h.get("domain");
                String path = (String) h.get("path");
                // Example: domain "D" and path "p" are hashed as the UTF-8 bytes of "D-p".
                byte[] hash_in = (domain + "-" + path).getBytes("utf-8");
                md.update(hash_in);
                // The file name in the backup is the hex SHA-1 of "domain-path"
                String hash = String.format("%040x", new BigInteger(1, md.digest()));
                String folderString = folder + File.separator + hash;
		if (!(domain==null || path == null || folderString == null)) {
		    f.handleFile(manifest, path, folderString, domain, (byte[])h.get("key"), (Short)h.get("flags"),
				 keybag, shaToKeys);
		}
	    }
        } catch (Exception ex) {
            myLoadDialog.appendText("Error reading iOS4 or iOS5 backup.");
            myLoadDialog.appendText("This likely means that the backup is corrupted.");
            myLoadDialog.appendText(Util.getProductName() + " will try to use the information that it was able to read, but creating a new backup from scratch is suggested.");
            myLoadDialog.appendText("Some photo and other attachments may be missing from message history.");
        }
        return manifest;
    }

    /**
     * Reads one manifest record starting at index2: five length-prefixed fields (domain, path,
     * target, hash, key), 38 fixed bytes, a flags byte, a property count byte and that many
     * name/value pairs. It returns the domain, path, key and flags plus newIndex, the offset of
     * the next record.
     */
    private HashMap readDBRecord(byte[] data, int index2) {
	String domain, path, target, hash;
	int flags, propnum;
	byte key[];

	// get information from DB record
        domain = lv(data, index2);
        // Each field takes its value length plus 2 length bytes, and an empty field takes only 2;
        // example: bytes 00 03 'a' 'b' 'c' give "abc" and advance 5.
        index2 = index2 + lvBytes(data, index2).length + 2;
	
        path = lv(data, index2);
        index2 = index2 + lvBytes(data, index2).length + 2;

        target = lv(data, index2);
        index2 = index2 + lvBytes(data, index2).length + 2;

        hash = lv(data, index2);
        index2 = index2 + lvBytes(data, index2).length + 2;

	key = lvBytes(data, index2);
        index2 = index2 + key.length + 2;

	// skip the fixed-size fields in front of the flags
	index2 += 38;

	// Only this point is bounds-checked; a field that reads past the end earlier throws
	// ArrayIndexOutOfBoundsException, which lands in loadFileData45's catch.
	if (index2 >= data.length) {
	    return null;
	}

	// The byte is signed, so a flags byte above 0x7F becomes negative before the later cast to
	// short.
	flags = data[index2];
        index2 = index2 + 1;

        // propnum is also a signed byte; a count byte of 0x80 or more is negative and the loop
        // below does not run.
        propnum = data[index2];
        index2 = index2 + 1;

	// we don't care about properties, so go straight to the next record
	for (int j=0; j < propnum; ++j) {
	    index2 = index2 + lvBytes(data, index2).length + 2;  // property name
            index2 = index2 + lvBytes(data, index2).length + 2;  // property value
	}

	HashMap result = new HashMap();
	if (domain != null) { result.put("domain", domain); }
	if (path != null) { result.put("path", path); }
	if (key != null) { result.put("key", key); }
	if (key != null) { result.put("flags", (short)flags); }
	// The caller resumes at this offset for the next record.
	result.put("newIndex", index2);
	return result;
    }

    /**
     * Reads the file records of a backup with a Manifest.mbdx index and a
     * Manifest.mbdb manifest and hands each existing file to the filter.
     */
    private HashMap loadFileData4(File folder, BackupFileFilter f) {
        HashMap manifest = new HashMap();
        int i;

        try {
            String mbdxPath = folder.getAbsolutePath() + File.separator + "Manifest.mbdx";
            String mbdbPath = folder.getAbsolutePath() + File.separator + "Manifest.mbdb";
            byte[] dataHash, data;
            dataHash = getBytes(mbdxPath);
            data = getBytes(mbdbPath);
            if (dataHash.length == 0 || data.length == 0) {
                myLoadDialog.appendText(res.getString("BACKUP_4_ERROR"));
                return null;
            }
            // mbdx entries start at offset 10 and are 26 bytes each: a 20-byte name hash, a 4-byte
            // big-endian offset and 2 further skipped bytes; the loop runs only while a whole
            // entry, bytes index1 to index1+25, fits.
            int index1 = 10;
            int index2 = 5;
            while (index1 + 25 < dataHash.length) {
                String hash = hexcpy(dataHash, index1);
                index1 += 20;
                byte[] offsetBytes = new byte[4];
                for (i = 0; i < 4; i++) {
                    offsetBytes[i] = dataHash[index1 + i];
                }
                ByteBuffer bb = ByteBuffer.wrap(offsetBytes);
                int offset = bb.getInt();
                index1 += 6;
                String folderString = folder + File.separator + hash;
                File mdFile = new File(folderString);
                // Entries whose data file is not in the folder are skipped.
                if (!mdFile.exists()) {
                    continue;
                }
                // The record starts at offset + 6 in Manifest.mbdb; example: offset 0 gives 6, the
                // same start loadFileData45 uses.
                int recordIndex = index2 + offset + 1;
                String domain = lv(data, recordIndex);
                recordIndex = recordIndex + lvBytes(data, recordIndex).length + 2;
                String path = lv(data, recordIndex);

                // No key, flags or keybag are passed, so files are handed over as stored.
                f.handleFile(manifest, path, folderString, domain, null, null, null, null);
            }
        } catch (Exception ex) {
            myLoadDialog.appendText("Error reading ios4 data in directory " + folder);
            System.err.println("Error reading ios4 data in directory " + folder + "\n" + ex + ": " + ex.getMessage());
            ex.printStackTrace(System.err);
            return null;
        }
        return manifest;
    }

    /**
     * This is for iOS 3 style backups with .mdinfo/.mddata files.
     *
     * Reads the .mdinfo files of a directory and hands the matching
     * .mddata file of each one to the filter.
     */
    private static HashMap loadFileData3(File folder, BackupFileFilter f, NSDictionary manifestdict) throws Exception {
        HashMap manifest = new HashMap();
        File[] files = folder.listFiles();

        NSData manifestData;
        NSDictionary dict, applications, fileDict = null;
        // When the filter handles domains, the "Files" dictionary inside Manifest.plist's embedded
        // "Data" plist supplies per-file domains, keyed by the .mdinfo base name.
        if (manifestdict != null && f.handleFileWithDomain()) {
            manifestData = (NSData) manifestdict.objectForKey("Data");
            if (manifestData != null) {
                dict = (NSDictionary) PropertyListParser.parse(manifestData.bytes());
                if (dict != null) {
                    applications = (NSDictionary) dict.objectForKey("Applications");
                    fileDict = (NSDictionary) dict.objectForKey("Files");
                }
            }
        }

        int i;
        for (i = 0; i < files.length; i++) {
            try {
                File mdinfoFile = files[i];
                // getExtension includes the leading dot, so only files ending in ".mdinfo" are
                // processed.
                String fileExtension = getExtension(mdinfoFile);
                if (fileExtension == null || !fileExtension.equals(".mdinfo")) {
                    continue;
                }

                NSObject obj;
                NSDictionary info;
                NSData data;
                String relativePath, domain;

                // A dictionary .mdinfo holds a nested "Metadata" plist whose "Path" and "Domain"
                // entries describe the file.
                obj = PropertyListParser.parse(mdinfoFile);
                if (obj instanceof NSDictionary) {
                    info = (NSDictionary) obj;
                    if (info == null) {
                        continue;
                    }
                    data = (NSData) info.objectForKey("Metadata");
                    if (data == null) {
                        continue;
                    }

                    dict = (NSDictionary) PropertyListParser.parse(data.bytes());
                    NSString s2 = (NSString) dict.objectForKey("Path");
                    if (s2 == null) {
                        continue;
                    }
                    relativePath = s2.toString();

                    NSString s3 = (NSString) dict.objectForKey("Domain");
                    // An entry in the Files dictionary for the same base name overrides the
                    // Metadata domain.
                    if (f.handleFileWithDomain() && fileDict != null) {
                        String stringKey = dropPathAndExtension(mdinfoFile);
                        NSDictionary d2 = (NSDictionary) fileDict.objectForKey(stringKey);
                        if (d2 != null) {
                            s3 = (NSString) d2.objectForKey("Domain");
                        }
                    }
                    domain = (s3 == null ? null : s3.toString());
                } else {
                    String fname = org.apache.commons.io.FilenameUtils.getBaseName(mdinfoFile.getName());
                    if (fname != null && fname.equals("3d0d7e5fb2ce288813306e4d4636395e047a3d28")) {
                        // This file is taken to be the SMS database, so
                        // we need to include a domain/path!
                        domain = "HomeDomain";
			relativePath = "Library/SMS/sms.db";
                    } else {
                        throw new RuntimeException("dont know, skip");
                    }
                }
                // The filter gets the canonical path of the .mddata file with the same base name.
                f.handleFile(manifest, relativePath, changeExtension(mdinfoFile, "mddata"), domain, null, null, null, null);
            } catch (Exception ex) {
                System.err.println(ex);
                ex.printStackTrace();
            }

        }
        return manifest;
    }

    /**
     * Builds the info map from Info.plist and announces the device on the dialog. The date comes
     * from Info.plist "Last Backup Date", then Status.plist "Date", then Manifest.plist "Date",
     * then the Info.plist modification time, else 0. Empty identity fields fall back to
     * Manifest.plist's Lockdown dictionary, and a missing Info.plist leaves an empty dictionary.
     */
    private HashMap dialogDeviceInfo(String backupFile, BackupFileFilter f) throws Exception {
        File fbackup = new File(backupFile);
	String path = fbackup.getParent();
        NSDictionary dict = null;
        try {
            dict = (NSDictionary) PropertyListParser.parse(new File(backupFile));
            if (dict == null) {
                dict = new NSDictionary();
            }
        } catch (Exception ex) {
            myLoadDialog.appendText(res.getString("BACKUP_NO_INFO"));
            dict = new NSDictionary();
        }

        NSString name = (NSString) dict.objectForKey("Device Name");
        NSString version = (NSString) dict.objectForKey("Product Version");
        NSString udid = (NSString) dict.objectForKey("Unique Identifier");
        NSString type = (NSString) dict.objectForKey("Product Type");
        NSString number = (NSString) dict.objectForKey("Phone Number");
        NSString displayName = (NSString) dict.objectForKey("Display Name");

	long backupDate = 0;
	// dateFound starts false, so the Info.plist date check always runs.
	boolean dateFound= false;

	if (!dateFound) {
	    Object ld = dict.objectForKey("Last Backup Date");
	    if (ld != null && (ld instanceof NSDate)) {
		backupDate = ((NSDate)ld).getDate().getTime();
		dateFound = true;
	    }
	}
     
        if (!dateFound) {
            try {
                NSDictionary hdict = (NSDictionary) PropertyListParser.parse(new File(path, "Status.plist"));
                NSDate ld = (NSDate) hdict.objectForKey("Date");
                if (ld != null) {
                    backupDate = ld.getDate().getTime();
                    dateFound = true;
                }
            } catch (Throwable t) {
            }
        }

        try {
            // Read the Manifest.plist if we need to retrieve additional data.

            if (udid == null || udid.toString().length() == 0 ||
                    !dateFound ||
                    type == null || type.toString().length() == 0 ||
                    name == null || name.toString().length() == 0 ||
                    version == null || version.toString().length() == 0) {
                dict = (NSDictionary) PropertyListParser.parse(new File(path, "Manifest.plist"));

                if (!dateFound) {
                    NSDate ld = (NSDate) dict.objectForKey("Date");
                    if (ld != null) {
                        backupDate = ld.getDate().getTime();
                        dateFound = true;
                    }
                }

                NSDictionary lockDict = (NSDictionary) dict.objectForKey("Lockdown");

                if (lockDict != null) {
                    if (udid == null || udid.toString().length() == 0) {
                        udid = (NSString) lockDict.objectForKey("UniqueDeviceID");
                    }
                    if (type == null || type.toString().length() == 0) {
                        type = (NSString) lockDict.objectForKey("ProductType");
                    }
                    if (name == null || name.toString().length() == 0) {
                        name = (NSString) lockDict.objectForKey("DeviceName");
                    }
                    if (version == null || version.toString().length() == 0) {
                        version = (NSString) lockDict.objectForKey("ProductVersion");
                    }
                }
            }
        } catch (Throwable t) {
        }

        if (!dateFound) {
            // Worst case: use the last modification time on the plist!
            if (fbackup.exists()) {
                backupDate = fbackup.lastModified();
            } else {
                backupDate = 0;
            }
        }
        // For these two kinds a non-empty display name replaces the device name.
        switch (Kind.softwareKind) {
            case SCAVENGER:
            case WHATSAPP:
                if (displayName != null && displayName.toString().length() > 0) {
                    name = displayName;
                }
                break;
            default:
                break;
        }
        
        // Defaults keep these five keys from ever holding null in the table.
        if (number == null) {
            number = new NSString("");
        }
        if (name == null) {
            name = new NSString("Unknown Device");
        }
        if (version == null) {
            version = new NSString("Unknown Version");
        }
        if (udid == null) {
            udid = new NSString("missing_udid");
        }
        if (type == null) {
            type = new NSString("unknown");
        }
        // The date is formatted in the default locale; a backupDate of 0 prints the start of the
        // epoch.
        String dateString = DateFormat.getDateInstance().format(new java.util.Date(backupDate));
        String output = name + ": " + dateString + " (" + version + ")";
        myLoadDialog.appendText(res.getString("BACKUP_LOADING") + " " + output + "...");
        LoadingDialog.setDeviceLabel(res.getString("LOADING_LOADING") + " " + output);
        HashMap table = new HashMap();
        table.put("name", name.toString());
        table.put("version", version.toString());

        // Upper-cased, so udids that differ only in letter case give the same value.
        table.put("udid", udid.toString().toUpperCase());

        // Stored as a Long in milliseconds, the same value shown in the dialog line above.
        table.put("datelong", backupDate);
        table.put("type", type.toString());
        table.put("number", number.toString());
	if (displayName!=null) { table.put("displayName", displayName.toString()); }
        return table;
    }

    /**
     * Any os.name containing "Mac" or "mac" gets the macOS path; every other system gets the path
     * under PDB.getAppDir().
     */
    public static String getBackupPath() {
        String version = System.getProperty("os.name");
        if (version.contains("Mac") || version.contains("mac")) {
            return getMacBackupPath();
        } else {
            return getWinBackupPath();
        }
    }

    /**
     * Builds home/Library/Application Support/MobileSync/Backup from the user.home property.
     */
    private static String getMacBackupPath() {
        return System.getProperty("user.home") + File.separator
                + "Library"
                + File.separator + "Application Support"
                + File.separator + "MobileSync"
                + File.separator + "Backup";

    }

    private static String getMac16InfoPath() {
        return System.getProperty("user.home") + File.separator
                + "Library"
                + File.separator + "ExampleVendor"; 
    }

    /**
     * PDB.getAppDir() is assumed to end without a separator, since a separator-led suffix is
     * appended to it.
     */
    private static String getWinBackupPath() {
        return PDB.getAppDir() + File.separator + "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup";
    }

    /**
     * Given a file, return its extension with a leading dot, or an empty
     * string if it has none.
     */
    public static String getExtension(File f) {
        String path;
        try {
            // The canonical path resolves links first, and on IOException the path as given is
            // used; example: "x.mdinfo" gives ".mdinfo", and a name without a dot gives "".
            path = f.getCanonicalPath();
        } catch (IOException ex) {
            path = f.getPath();
        }
        String ext = org.apache.commons.io.FilenameUtils.getExtension(path);
        if (ext != null && ext.length() > 0) {
            return "." + ext;
        } else {
            return "";
        }
    }

    public static String dropPathAndExtension(File f) {
        // Uses only the name, without its directory; example: "ab.mdinfo" gives "ab", the key used
        // for the Files dictionary.
        return org.apache.commons.io.FilenameUtils.removeExtension(f.getName());
    }

    private static String changeExtension(File f, String newExtension) throws IOException {
        // The canonical path makes the result absolute.
        return changeExtension(f.getCanonicalPath(), newExtension);
    }

    public static String changeExtension(String f, String newExtension) {
        // Example: "/b/x.mdinfo" with "mddata" gives "/b/x.mddata", and a name with no extension
        // just gets ".mddata" appended.
        String f2 = org.apache.commons.io.FilenameUtils.removeExtension(f);
        String newName = f2 + "." + newExtension;
        return newName;
    }

    /**
     * Reads a whole file into a new array; a file longer than Integer.MAX_VALUE bytes throws
     * IOException, and an empty file gives an empty array, which callers check for.
     */
    public static byte[] getBytes(String pathName) throws IOException {
        File f = new File(pathName);
        try (FileInputStream is = new FileInputStream(f)) {
            long length = f.length();
            // You cannot create an array using a long type.
            if (length > Integer.MAX_VALUE) {
                throw new IOException("File " + pathName + " is too large to store into an array.");
            }

            byte[] data = new byte[(int) length];
            int offset = 0;
            int bytesRead;
            // read may return fewer bytes than asked, so the loop continues until the array is
            // full or the stream ends.
            while (offset < data.length && (bytesRead = is.read(data, offset, data.length - offset)) >= 0) {
                offset += bytesRead;
            }

            return data;
        }
    }

    /*
     * Reads 20 bytes and writes out base16 hexcpy
     */
    private static String hexcpy(byte[] data, int i) {
        int j = 0;
        byte b;
        char hex[] = new char[40];
        for (j = 0; j < 20; j++) {
            b = data[j + i];
            // Masking with 0xF removes the sign bits that >> brings in from a negative byte.
            hex[j * 2] = toHex((b >> 4) & 0xF);
            hex[j * 2 + 1] = toHex(b & 0xF);
        }
        return new String(hex);
    }

    /**
     * Translate a nibble (integer in the range 0x0-0xF) to a hex digit.
     */
    private static char toHex(int i) {
        // Example: 11 maps to 'b', and 3 maps to '3'.
        if (i < 10) {
            return (char) ('0' + i);
        } else {
            return (char) ('a' + i - 10);
        }
    }

    /**
     * reads a 2 byte length Q into the array, followed by Q bytes of UTF-8
     */
    private static String lv(byte[] data, int i) {
        byte value[] = lvBytes(data, i);
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads a 2-byte big-endian length at i and returns that many following bytes; the length
     * fills the low half of a 4-byte buffer, so getInt yields 0 to 65535, and bytes 01 02 give
     * 258. Callers advance by the returned length plus 2.
     */
    private static byte[] lvBytes(byte[] data, int i) {
        byte tlength[] = new byte[4];
        byte value[];
        tlength[0] = 0x00;
        tlength[1] = 0x00;
        int j;
        tlength[2] = data[i];
        i++;
        tlength[3] = data[i];
        i++;

        // Signed bytes -1 -1 are 0xFFFF; that and 0000 both give an empty array, so the caller
        // advances only 2 bytes.
        if ((tlength[2] == -1 && tlength[3] == -1) || (tlength[2] == 0 && tlength[3] == 0)) {
            return (new byte[0]);
        }

        ByteBuffer bb = ByteBuffer.wrap(tlength);
        int length = bb.getInt();

        value = new byte[length];
        for (j = 0; j < length; j++) {
            value[j] = data[i + j];
        }

        return (value);
    }

    /** 
	Detect if a directory contains a backup of any particular version.
    */
    private static boolean isABackup(File folder) {
      File manPlist = new File(folder, "Manifest.plist");  if (manPlist.exists()) { return true; }
      File statusplist = new File(folder, "Status.plist"); if (statusplist.exists()) { return true; }
      File Manmbdb = new File(folder, "Manifest.mbdb");    if (Manmbdb.exists()) { return true; }
      File ManDB = new File(folder, "Manifest.db");        if (ManDB.exists()) { return true; }
      File infoplist = new File(folder, "Info.plist");     if (infoplist.exists()) { return true; }
      File mbdx = new File(folder, "Manifest.mbdx");       if (mbdx.exists()) { return true; }
      return false;
    }
}
