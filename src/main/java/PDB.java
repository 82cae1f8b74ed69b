/*
 * Connects a native message store to imported phone backups. handleFile filters backup entries
 * into a contents map, decrypting sms.db and its WAL on the spot, and sync then feeds that map to
 * native code to merge messages, contacts and attachment files into the store. Query, delete and
 * lost-message recovery calls go to native methods. Native results come back through Java
 * callbacks (imageInfo, dinfo, abinfo, process, lostMessageCB), which fill instance fields created
 * just before the matching native call. All store, attachment and per-device copy paths hang off
 * the app directory fixed by the static initializer.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;

/* Message DB Interface
 *
 * This class should only be used in one thread (or processes). */
public class PDB implements BackupFileFilter {

    public static final boolean SWITCH_APP_DIR = false;
    private long db;

    /**
     * Deletes depth-first, children before the directory itself, because File.delete cannot remove
     * a non-empty directory. The first file that fails to delete throws and stops the walk, so
     * part of the tree can be left behind.
     */
    private static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        if (!f.delete())
            throw new RuntimeException("Failed to delete file: " + f);
    }

    /**
     * Supplies the base directory on non-Mac systems; the static initializer appends a fixed
     * subfolder to it.
     */
    public static native String getAppDir();
    public static native void remapOut(String file);
    public static native void flushOut();

    /**
     * Set to true only when the constructor had to move the old store files aside and open a fresh
     * database.
     */
    public boolean wasCorrupted = false;

    /**
     * Both fields are set once in the static initializer and then read by every path-building
     * method. The database, attachment copies and per-udid backup copies all live under this
     * directory.
     */
    static String decipherAppDir = null;
    static File decipherAppDirFile = null;
    static {
        // Any Throwable, including a failure inside getAppDir, is wrapped in a RuntimeException,
        // so class initialization fails instead of leaving decipherAppDir null.
        try {
            try {
                // Tries the default library name first, then the 32-bit variant. If both fail the
                // process exits with status 1, so no later code runs without the native methods.
                System.loadLibrary("decipher");
            } catch (UnsatisfiedLinkError e) {
                try {
                    System.loadLibrary("decipher_32");
                } catch (UnsatisfiedLinkError e2) {
                    System.out.println("Failed to load 32-bit library: " + e2);
                    System.exit(1);
                }
            }

            String os = System.getProperty("os.name");
            // The OS name is matched by substring in either capitalisation; any other system takes
            // its base directory from native code.
            if (os.contains("Mac") || os.contains("mac")) {
                decipherAppDir = System.getProperty("user.home")
                + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Decipher Media";
            } else {
                decipherAppDir = getAppDir()
                + File.separator + "Decipher Media";
            }
            decipherAppDirFile = new File(decipherAppDir);

            // The result of mkdirs is not checked. If the directory still does not exist,
            // uniqueDecipherFile fails later when it tries to create files in it.
            if (!decipherAppDirFile.exists()) {
                decipherAppDirFile.mkdirs();
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static String getDecipherAppDir() {
        return decipherAppDir;
    }

    public static void printThreadInfo(String label) {
        Thread.currentThread();
    }

    private native void open(String dbPath) throws PDBException;
    private native void close();

    /**
     * Leaves the native database unopened, so a subclass can be built without touching sms.sqlite.
     */
    protected PDB(boolean dummy) {
    }

    /**
     * Makes sure sms4x.sqlite exists before opening sms.sqlite. If sms.sqlite is present,
     * sms4x.sqlite becomes a copy of it; otherwise an empty sms4x.sqlite is created. An existing
     * sms4x.sqlite is never replaced. Any exception, from the copy or from the native open,
     * switches to the recovery path in the catch block.
     */
    public PDB() throws PDBException {
        try {
            File f = new File(decipherAppDir + File.separator + "sms.sqlite");
            File f4x = new File(decipherAppDir + File.separator + "sms4x.sqlite");
            if (f.exists()) {
                if (!f4x.exists())
                    copyFile(f, f4x);
            } else {
                if (!f4x.exists())
                    f4x.createNewFile();
            }
            open(decipherAppDir + File.separator + "sms.sqlite");
        } catch (Exception e) {
            // move the old files out of the way and start over with a fresh database
            String newName = System.getProperty("user.home") +
                    File.separator + "Desktop" +
                    File.separator + "DecipherTextBackup";
            // Old store files go to a backup folder on the user's Desktop, which is created if it
            // is missing.
            File dir = new File(newName);
            if (!dir.exists())
                dir.mkdirs();

            // Picks out the files this class creates (the attach, left, right and preview prefixes
            // used with uniqueDecipherFile) plus sms.sqlite. sms4x.sqlite does not match, so it
            // stays in place.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("attach") ||
                            name.startsWith("left") ||
                            name.startsWith("right") ||
                            name.startsWith("preview") ||
                            name.equals("sms.sqlite");
                }
            };

            for (File file : decipherAppDirFile.listFiles(filter)) {
                String fileName = file.getName();
                String extension = BackupLoader.getExtension(file);
                try {
                    // A plain rename is tried first. If it fails, for example when the name is
                    // already taken or the move crosses file systems, the file goes under a fresh
                    // temp name in the backup folder. REPLACE_EXISTING is needed because
                    // createTempFile has already created that empty target.
                    if (!file.renameTo(new File(newName + File.separator + fileName))) {
                        Files.move(file.toPath(), File.createTempFile(fileName, extension, dir).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e1) {
                    throw new RuntimeException("While moving old files: " + e1);
                }
            }

            // This second open is outside any try, so a PDBException here reaches the caller and
            // wasCorrupted stays false.
            open(decipherAppDir + File.separator +"sms.sqlite");
            wasCorrupted = true;
        }
    }
    @Override
    protected void finalize() throws Throwable {
        // The only place the native close is called, so the database stays open until this object
        // is garbage collected.
        close();
    }

    public static boolean dbExists() {
        return dbFile().exists();
    }

    public static File dbFile() {
        File f = new File(decipherAppDir + File.separator + "sms.sqlite");
        return f;
    }

    /**
     * Returns the device id for the merged backup. A negative value reports a failure, and sync
     * passes it straight back to its caller.
     */
    private native long syncDB(String mdbPath,
                               String udid,
                               String model,
                               String name,
                               String version,
                               String number,
                               long datelong) throws PDBException;

    protected native void syncAB(long did,String abPath,String abImagesPath) throws PDBException;

    /**
     * A result greater than zero tells the caller to copy the attachment files (see the second
     * pass in sync).
     */
    private native int syncImage(long did,
                                 long mid,
                                 String prevPath,
                                 String imgPath) throws PDBException;

    private native void finishSyncImage(long did);

    /**
     * One attachment reported for message mid. picture holds the path as recorded on the device,
     * which sync maps to a local backup file.
     */
    public class ImageInfo {
        long mid;
        String picture;
        String preview;

        public ImageInfo(long mid, String picture, String preview) {
            this.mid = mid;
            this.picture = picture;
            this.preview = preview;
        }
    }

    /**
     * Only non-null inside sync, from just before syncDB until the end of the image passes.
     * imageInfo must only run within that window.
     */
    private List<ImageInfo> imgInfo;
    private void imageInfo(long mid,
                           String picture,
                           String preview) {
        imgInfo.add(new ImageInfo(mid,picture,preview));
    }

    /**
     * Returns "unknown" for a null map or a missing key. So sync passes "UNKNOWN" as the udid when
     * deviceInfo has none.
     */
    public static String lookupToString(Map map, String key) {
        if (map == null)
            return "unknown";

        Object ret = map.get(key);
        if (ret == null)
            return "unknown";
        String s = ret.toString();
        if (s == null)
            throw new RuntimeException("Some toString is returning null! " + ret.getClass());
        return s;
    }

    /**
     * A null map or a missing key falls back to the current time in milliseconds. A value that is
     * present must be a Long, or this throws.
     */
    public static Long lookupToLong(Map map, String key) {
        if (map == null)
            return new Long(System.currentTimeMillis());

        Object ret = map.get(key);
        if (ret == null)
            return new Long(System.currentTimeMillis());

        if (!(ret instanceof Long))
            throw new RuntimeException("date long of incorrect type!");
        return (Long)ret;
    }

    /**
     * Merges one backup into the store. It decrypts the address-book files, runs the native
     * message sync, then the contact sync, and then two attachment passes. The first pass resolves
     * attachment paths reported through imageInfo. The second matches remaining backup files to
     * still-pending messages by the number in the file name. Returns the device id, 0 when there
     * is no usable sms.db, or a negative value on failure.
     */
    @Override
    public long sync(Map contentSet,
                     Map deviceInfo,
                     MBDB mbdb)
            throws PDBException {
        if (contentSet == null)
            return 0;

        // Maps an encrypted backup file's name to a map holding its "key" and "flags", the shape
        // handleFile writes into keyInfo.
        HashMap shaToKeys = (HashMap)contentSet.get("shaToKeys");
        if (shaToKeys == null)
            shaToKeys = new HashMap();

        // deviceInfo must be non-null. The keybag may be null and is handed on as is to
        // EncryptionReader.
        Keybag k = (Keybag)deviceInfo.get("keybag");

        System.out.println("decrypt map: " + shaToKeys);

        // Removing these entries also keeps the database files out of the later walk over
        // contentSet that looks for attachments.
        String smsPath = (String)contentSet.remove("sms.db");
        String smsWalPath = (String)contentSet.remove("sms.db-wal");
        String abPath = (String)contentSet.remove("Library/AddressBook/AddressBook.sqlitedb");
        String abImagesPath = (String)contentSet.remove("Library/AddressBook/AddressBookImages.sqlitedb");

        // Both address-book files must be present. Each is decrypted into a temp file deleted on
        // exit, and the path variables then point at the plain copies. Any I/O, keywrap or padding
        // failure drops both paths, so contacts are skipped while messages still sync.
        if (abPath != null && abImagesPath != null) {
            try {
                File eAbFile = new File(abPath);
                Map abInfo = (Map)shaToKeys.get(eAbFile.getName());
                // Without key info an empty map is used, so makeTempRecord receives null for both
                // key and flags.
                if (abInfo == null) abInfo = new TreeMap();
                MBDB.Record abRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", (byte [])abInfo.get("key"), (Short)abInfo.get("flags"), mbdb);
                File abFile = File.createTempFile("abdb",".db");
                abFile.deleteOnExit();

                EncryptionReader.decryptFile(eAbFile, abRecord, k, abFile);
                abPath = abFile.getAbsolutePath();

                File eAbImagesFile = new File(abImagesPath);
                Map abImagesInfo = (Map)shaToKeys.get(eAbImagesFile.getName());
                if (abImagesInfo == null) abImagesInfo = new TreeMap();
                MBDB.Record abImagesRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", (byte [])abImagesInfo.get("key"), (Short)abImagesInfo.get("flags"), mbdb);
                File abImagesFile = File.createTempFile("abi",".db");
                abImagesFile.deleteOnExit();

                EncryptionReader.decryptFile(eAbImagesFile, abImagesRecord, k, abImagesFile);
                abImagesPath = abImagesFile.getAbsolutePath();
            } catch (IOException e) {
                abPath = null;
                abImagesPath = null;
            } catch (Keybag.KeywrapException e) {
                abPath = null;
                abImagesPath = null;
            } catch (BadPaddingException e) {
                abPath = null;
                abImagesPath = null;
            }
        }

        // These checks run after the address-book decryption, so a backup with contacts but no
        // sms.db still returns 0 and never syncs contacts.
        if (smsPath == null)
            return 0;
        if (!(new File(smsPath).exists()))
            return 0;

        // Must exist before syncDB, because imageInfo appends to it.
        imgInfo = new LinkedList<ImageInfo>();
        LoadingDialog.setStatusLabel("Syncing messages...this may take a moment.");
        long did = 0;

        try {
            if (smsWalPath != null) {
                System.out.println("MBDB reporting wal file " + smsWalPath);
                File walFile = new File(smsWalPath);
                // The WAL is copied next to the database with a "-wal" suffix so SQLite applies it
                // when syncDB opens the database, unless handleFile already decrypted it there.
                if (walFile != null && walFile.exists() && !smsWalPath.equals(smsPath + "-wal"))
                    copyFile(smsWalPath, smsPath + "-wal");
            }

            did = syncDB(smsPath,
                    lookupToString(deviceInfo,"udid").toUpperCase(),
                    lookupToString(deviceInfo,"name"),
                    lookupToString(deviceInfo,"type"),
                    lookupToString(deviceInfo,"version"),
                    lookupToString(deviceInfo,"number"),
                    lookupToLong(deviceInfo,"datelong"));
        } catch (Exception e) {
            // Any exception from the WAL copy or the native sync returns -1 before contacts or
            // images are touched.
            return -1;
        }

        // if we got an error while syncing the database, return!
        if (did < 0)
            return did;
        // if the db worked, run sync on the addressbook if needed
        deviceInfo.put("did",new Long(did));

        // The contact sync runs only after syncDB has produced a valid device id.
        if (abPath != null && abImagesPath != null) {
            LoadingDialog.setStatusLabel("Syncing contacts...this may take a moment.");
            syncAB(did, abPath, abImagesPath);
        }

        // Example: 25 pending images add 2 to the maximum progress and step it at counter 10 and
        // 20. Entries skipped by continue never advance counter.
        int count = imgInfo.size();
        int counter = 0;
        // we divide by 10 because we're only doing 10% updates of the progress.
        LoadingDialog.appendMaxProgress(count/10);
        LoadingDialog.setStatusLabel("Looking for images...");
        Date start = new Date();


        Iterator it = imgInfo.iterator();
        while (it.hasNext()) {
            ImageInfo ii = (ImageInfo)it.next();
            // path negotiation...
            String prevPath = null;
            String imgPath = ii.picture;
            File ffile = null;

            String prevDBPath = null;
            String imgDBPath = null;

            String toprev = null;

            // logic for -r->'right' and -l->'left'
            String flip = null;

            File eImageFile = null;

            if (imgPath != null) {
                // Only the part of the path from "Library/SMS" on is used as the contentSet key.
                // For example, "/var/mobile/Library/SMS/Attachments/ab/IMG_1.jpg" becomes
                // "Library/SMS/Attachments/ab/IMG_1.jpg".
                int idx = imgPath.indexOf("Library/SMS");
                if (idx < 0)
                    // don't copy pictures that are outside of the
                    // SMS dir.
                    continue;
                String extPath = new String(imgPath.substring(idx));
                // If the backup has no file for this key, the entry stays in imgInfo, so the
                // second pass can still match it.
                imgPath = (String)contentSet.get(extPath);

                if (imgPath != null) {
                    eImageFile = new File(imgPath);
                    if (!eImageFile.exists())
                        continue;

                    // The extension comes from the device-side path, not from the local backup
                    // file name.
                    ffile = new File(extPath);
                    String ext = BackupLoader.getExtension(ffile);
                    // a .pluginPayloadAttachment extension gets replaced
                    if (ext == null || ext.equalsIgnoreCase(".pluginPayloadAttachment")) {
                        ext = ".jpg";
                    }

                    LoadingDialog.setStatusLabel("Copying new attachments: [" + counter + "/" + count + "] -- " + ffile.getName());

                    imgDBPath = null;
                    try {
                        // uniqueDecipherFile already creates an empty file at this path. That is
                        // why the copy steps below pass overwrite=true to hardLinkFile.
                        imgDBPath = uniqueDecipherFile("attach",ext);
                    } catch (RuntimeException e) {
                        throw new RuntimeException("Unable to create unique decipher attach file from original: " + ffile,e);
                    }

                    // figure out the preview name
                    int dot = extPath.lastIndexOf(".");
                    if (dot < 0)
                        toprev = extPath;
                    else
                        toprev = extPath.substring(0,dot);

                    // Preview lookup order is "-preview-left.jpg", then "-preview-right.jpg", then
                    // the four "-preview_v2" names. flip records the side and later becomes the
                    // preview file's name prefix.
                    String prot = toprev + "-preview-left.jpg";
                    flip = "left";

                    if (contentSet.get(prot) == null) {
                        prot = toprev + "-preview-right.jpg";
                        flip = "right";
                    }

                    // fallback detection of the -preview_v2 previews
                    if (contentSet.get(prot) == null) {
                        // Tried in this order: left iPhone @2x, right iPhone @2x, right iPad @1x,
                        // left iPad @1x. The first match wins.
                        Pair<String, String> p = getiOS7PreviewFor(contentSet, extPath, toprev, "-preview_v2-l@2x~iphone.png", "left");
                        if (p == null) {
                            p = getiOS7PreviewFor(contentSet, extPath, toprev, "-preview_v2-r@2x~iphone.png", "right");
                        } if (p == null) {
                            p = getiOS7PreviewFor(contentSet, extPath, toprev, "-preview_v2-r@1x~ipad.png", "right");
                        } if (p == null) {
                            p = getiOS7PreviewFor(contentSet, extPath, toprev, "-preview_v2-l@1x~ipad.png", "left");
                        }
                        if (p != null) {
                            prot = p.getFirst();
                            flip = p.getSecond();
                        }
                    }

                    if (contentSet.get(prot) == null)
                        prot = null;
                    if (prot != null) {
                        // toprev is reused here and now holds the preview's own extension,
                        // defaulting to ".jpg".
                        toprev = BackupLoader.getExtension(new File(prot));
                        prevPath = (String)contentSet.get(prot);
                        if (prevPath != null) {
                            if (toprev == null)
                                toprev = ".jpg";
                            prevDBPath = uniqueDecipherFile(flip,toprev);
                        }

                    }

                    try {
                        File eimgfile = new File(imgPath);
                        // This local map shadows the imgInfo field; it holds the key info for this
                        // one file.
                        Map imgInfo = (Map)shaToKeys.get(eimgfile.getName());
                        if (imgInfo == null) imgInfo = new TreeMap();
                        MBDB.Record imgRecord = null;

                        imgRecord = EncryptionReader.makeTempRecord("MediaDomain", extPath, (byte[])imgInfo.get("key"), (Short)imgInfo.get("flags"), mbdb);
                        // Encrypted files are decrypted into the reserved path. Plain ones are
                        // hard-linked, with a copy used if linking fails. Errors are only logged,
                        // so syncImage still records the paths.
                        if (EncryptionReader.isThisFileEncrypted(imgRecord, k)) {
                            EncryptionReader.decryptFile(eimgfile, imgRecord, k, new File(imgDBPath));
                        } else {
                            hardLinkFile(imgPath, imgDBPath, true);
                        }

                        if (prevPath != null) {
                            File eprevfile = new File(prevPath);
                            Map prevInfo = (Map)shaToKeys.get(eprevfile.getName());
                            if (prevInfo == null) prevInfo = new TreeMap();
                            MBDB.Record prevRecord = EncryptionReader.makeTempRecord("MediaDomain", prot, (byte[])prevInfo.get("key"), (Short)prevInfo.get("flags"), mbdb);
                            if (EncryptionReader.isThisFileEncrypted(prevRecord,k)) {
                                EncryptionReader.decryptFile(eprevfile, prevRecord, k, new File(prevDBPath));
                            } else {
                                hardLinkFile(prevPath, prevDBPath, true);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error copying images: " + imgPath + ", " + prevDBPath);
                        System.out.println(e);
                    }

                    syncImage(did, ii.mid, prevDBPath, imgDBPath);
                    // Removes the entry from the pending list, so the second pass cannot match it
                    // again.
                    it.remove();
                }
            }

            counter++;
            if ((counter % 10) == 0)
                LoadingDialog.appendProgress(1);
        }


        LoadingDialog.setStatusLabel("Looking for more attachments...");

        // walk the remaining contents and match attachments to images
        // that are still unhandled by their message id


        for (Object entry : contentSet.entrySet()) {
            // Only String values are local file paths. Other values, such as the shaToKeys map,
            // are skipped.
            Object val = ((Map.Entry)entry).getValue();
            if (!(val instanceof String))
                // entries that aren't paths (such as key maps) are skipped
                continue;
            String eFileAbsPath = (String)val;

            String key = (String)((Map.Entry)entry).getKey();

            File ffile = new File(key);
            String fname = ffile.getName();
            String parent = ffile.getParent();

            // The extension starts at the first dot, e.g. "1234-0.jpg" gives ".jpg".
            int dot = fname.indexOf('.');
            if (dot < 0)
                continue;

            // truncate the extension at the first invalid character
            String ext = fname.substring(dot);
            // Cuts the extension at the first character in the list. For example, ".jpg?v=1"
            // becomes ".jpg". Once ext is shortened to length i, the loop condition fails and the
            // scan ends.
            for (int i = 1; i < ext.length(); i++) {
                switch (ext.charAt(i)) {
                    case '.': //  ./
                    case '/':
                    case '\\': //  .\
                    case '+': //  .+
                    case ']': //  .]
                    case '[': //  .[
                    case ';': //  .;
                    case ':': //  .:
                    case '"': //  ."
                    case '?': //  .?
                    case '&': //  .&
                    case '<': //  .<
                    case '>': //  .>
                    case '=': //  .=
                    case '*': //  .*
                    case '|': //  .|
                        ext = ext.substring(0,i);
                        break;
                    default:
                        break;
                }
            }

            // The text before the last dash must parse as the message id. For example,
            // "1234-0.jpg" gives 1234; names without a dash or with a non-numeric prefix are
            // skipped.
            int lastDash = fname.lastIndexOf('-');
            if (lastDash < 0)
                continue;

            String pMID_s = fname.substring(0,lastDash);
            long pMID;
            try {
                pMID = Integer.parseInt(pMID_s);
            } catch (NumberFormatException e) {
                continue;
            }

            boolean foundIt = false;

            // Claims the first pending ImageInfo with the same message id and removes it. Backup
            // files with no pending message are ignored.
            Iterator itt = imgInfo.iterator();
            while (itt.hasNext()) {
                ImageInfo ii = (ImageInfo)itt.next();
                if (ii.mid == pMID) {
                    foundIt = true;
                    itt.remove();
                    break;
                }
            }

            if (!foundIt)
                continue;


            String prevDBPath = null;

            // The preview key is the file's base name plus "-preview" in the same folder, e.g.
            // ".../1234-0-preview".
            String prot = parent + File.separator + fname.substring(0,dot) + "-preview";
            String prevPath = (String)contentSet.get(prot);

            String imgDBPath = uniqueDecipherFile("attach", ext);


            if (prevPath != null)
                prevDBPath = uniqueDecipherFile("preview",".png");

            if (!(new File(eFileAbsPath).exists()))
                continue;
            try {
                // When syncImage returns zero or less, the placeholder files reserved above are
                // deleted instead of filled.
                if (syncImage(did,pMID,prevDBPath,imgDBPath) > 0) { // >0 means do copies
                    File eimgfile = new File(eFileAbsPath);
                    Map imgInfo = (Map)shaToKeys.get(eimgfile.getName());
                    if (imgInfo == null) imgInfo = new TreeMap();
                    MBDB.Record imgRecord = null;

                    imgRecord = EncryptionReader.makeTempRecord("MediaDomain", key, (byte[])imgInfo.get("key"), (Short)imgInfo.get("flags"), mbdb);
                    if (EncryptionReader.isThisFileEncrypted(imgRecord, k)) {
                        EncryptionReader.decryptFile(eimgfile, imgRecord, k, new File(imgDBPath));
                    } else {
                        hardLinkFile(eFileAbsPath, imgDBPath, true);
                    }


                    if (prevDBPath != null) {
                        File eprevfile = new File(prevPath);
                        Map prevInfo = (Map)shaToKeys.get(eprevfile.getName());
                        if (prevInfo == null) prevInfo = new TreeMap();
                        MBDB.Record prevRecord = EncryptionReader.makeTempRecord("HomeDomain", prot, (byte[])prevInfo.get("key"), (Short)prevInfo.get("flags"), mbdb);
                        if (EncryptionReader.isThisFileEncrypted(prevRecord,k)) {
                            EncryptionReader.decryptFile(eprevfile, prevRecord, k, new File(prevDBPath));
                        } else {
                            hardLinkFile(prevPath, prevDBPath, true);
                        }
                    }

                } else {
                    System.out.println("Should NOT copy files");
                    new File(imgDBPath).delete();
                    if (prevDBPath != null)
                        new File(prevDBPath).delete();
                }
            } catch (Exception e) {
                System.out.println("Error syncing image: " + imgDBPath);
            }
        }


        // Clearing the list marks the end of the window in which imageInfo may run.
        imgInfo = null;
        finishSyncImage(did);
        return did;
    }

    private HashMap devices = null;
    /**
     * Stores one device's fields under its id as a string. The model argument is stored under the
     * "version" key. devices must already exist, which loadDeviceInfo ensures.
     */
    private void dinfo(long   did,
                       String udid,
                       String name,
                       String model,
                       long   datelong,
                       String type,
                       String number) {
        HashMap m = new HashMap();
        Long didlong = new Long(did);
        m.put("did",didlong);
        m.put("udid",udid);
        m.put("name",name);
        m.put("version",model);
        m.put("datelong", new Long(datelong));
        m.put("type",type);
        if (number != null)
            m.put("number",number);
        devices.put(didlong.toString(), m);
    }

    private native void devices();
    /**
     * Each call starts a fresh map before the native devices() call, so the result holds only what
     * that call reports.
     */
    public HashMap loadDeviceInfo() {
        devices = new HashMap();
        devices();
        return devices;
    }

    public native int countDevices() ;

    /* For Caching on JAVA side */
    public class AddressBookEntry {
        String number;
        String name;
        String organization;
        int x, y, w, h;
        byte [] img;
        Image realImage;
        int did;

        @Override
        public String toString() {
            if (img == null) {
                return name;
            }

            if (realImage != null) {
                return name + " loaded image";
            }

            return name + " " + img.length + " (x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ")";
        }
    }

    /**
     * Keyed by the number and device id joined as strings. For example, number "5551234" with did
     * 3 gives key "55512343".
     */
    private HashMap addressBook = null;
    private void abinfo(String number,
                        String name,
                        String organization,
                        int x, int y, int w, int h,
                        byte [] img,
                        int did) {
        try {
            String key = number + did;

            AddressBookEntry record = (AddressBookEntry)addressBook.get(key);

            boolean isNew = false;
            if (record == null) {
                record = new AddressBookEntry();
                isNew = true;
            }

            // The first record for a key is kept, unless it has no image and a later one brings an
            // image; that later record then replaces all the fields.
            if (isNew || (record.img == null && img != null)) {
                record.number = number;
                record.name = name;
                record.organization = organization;
                record.x = x;
                record.y = y;
                record.w = w;
                record.h = h;
                record.img = img;
                record.did = did;

                addressBook.put(key, record);
            }
        } catch (Exception e) {
            System.out.println("Exception in abinfo: " + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private native void phonebook();
    public HashMap loadPhoneBook() {
        // Each call starts a fresh map before the native phonebook() call fills it through abinfo.
        addressBook = new HashMap();
        phonebook();
        return addressBook;
    }

    /**
     * realDate is in seconds from the Apple reference epoch (see setDate). inMainLog is set when
     * count finds the message in the store. unknownIncoming marks a recovered message whose
     * direction was reported as negative.
     */
    public static class RecoveredMessage extends Message {
        long realDate;
        boolean inMainLog;
        boolean unknownIncoming;
    }

    public static class Message {
        long uid;
        String device;
        String name; // TN Number
        boolean incoming; // True if this was a received message
        Date date;
        String message;
        String preview; // Normally blank.
        String picture; // Normally blank, however may be a path or "Audio Message"
        long orig_mid; // normally should be 0
        String chat_sender;
        String expressive_send_style_id;
        String balloon_bundle_id;
        Date altDate;
        String optAccount;
        MessageService service;

        public static enum MessageService {
            iMessage, SMS
        }

        @Override
        public String toString() {
            return message;
        }

        /**
         * Returns null when neither path is set; otherwise a list with the preview first, then the
         * picture.
         */
        public ArrayList<File> associatedFiles() {
            ArrayList<File> rc;
            if (preview == null && picture == null)
                return null;

            rc = new ArrayList<File>(2);
            if (preview != null)
                rc.add(new File(preview));
            if (picture != null)
                rc.add(new File(picture));
            return rc;
        }
    }

    /**
     * Set by query and queryFor, read by process, and cleared by completeProcess.
     */
    protected I cb;
    public interface I {
        public void processMessage(Message m);
    }

    public void query(I callback) throws PDBException {
        this.cb = callback;
        _query(null, null, true);
    }
    public void queryFor(String handleAddress, String urlString, boolean showFileOnly, I callback) throws PDBException {
        this.cb = callback;
        _query(handleAddress, urlString, showFileOnly);
    }
    public void completeProcess() {
        // Remove reference so we don't end up leaking a callback.
        this.cb = null;
    }

    /**
     * Builds a Message from one native row and hands it to cb, so query or queryFor must have set
     * cb first. chat_sender is kept only when name contains "|".
     */
    protected void process(long uid,                   // The unique message ID
                           long device_id,             // Device ID
                           String name,                // TN Number of sender
                           boolean incoming,           // True if this was a received message
                           long datelong,              // Message Date as long
                           String message,             // message string.
                           String preview,             // Locatiton of a thumbnail/preview.
                           String picture,             // Location of a picture
                           long orig_mid,            // Set if this is a multi-part message
                           String chat_sender          // Phone number of the sender of the message
    ) {
        Message m = new Message();
        m.uid = uid;
        m.device = String.valueOf(device_id);
        m.name = name;
        m.incoming = incoming;
        setDate(m, datelong);
        m.message = message;
        m.preview = preview;
        m.picture = picture;
        m.orig_mid = orig_mid;
        m.chat_sender = (name != null && name.indexOf("|") >= 0) ? chat_sender : null;
        cb.processMessage(m);
    }

    protected native void _query(String address, String urlstring, boolean showFileOnly) throws PDBException;
    protected native void cleanup() throws PDBException;

    public native void deleteMessage(long uid, long mid) throws PDBException;
    public native void deleteThread(long uid, String message) throws PDBException;
    public native void purgeDeleted() throws PDBException;
    public native void undeleteDeleted() throws PDBException;

    /**
     * Prefixes shorter than 3 characters become "img", because File.createTempFile requires at
     * least three. The extension becomes "." plus its letters and digits, e.g. "tar.gz" becomes
     * ".targz". A null extension is passed as null, so createTempFile uses ".tmp". The file is
     * created empty, which reserves the name.
     */
    public static String uniqueDecipherFile(String prefix, String extension) {
        if (prefix.length() < 3)
            prefix = "img";

        if (extension != null) {
            StringBuilder sb = new StringBuilder(extension.length());
            sb.append(".");

            for (int i = 0; i < extension.length(); i++) {
                char c = extension.charAt(i);
                if (Character.isLetterOrDigit(c))
                    sb.append(c);
            }
            extension = sb.toString();
        }
        File f;
        try {
            f = File.createTempFile(prefix, extension, decipherAppDirFile);
        } catch (IOException e) {
            throw new RuntimeException("Unable to create a new unique file.  Prefix: " + prefix + " suffix: " + extension + " appdir: " + decipherAppDirFile,e);
        }
        return f.getAbsolutePath();
    }

    public static void copyFile(String from, String to) throws IOException {
        copyFile(new File(from), new File(to));
    }

    /**
     * Returns silently when the source is missing or is a directory. The target is created or
     * truncated.
     */
    public static void copyFile(File from, File to) throws IOException {
        if (!from.exists() || from.isDirectory())
            return;

        try (FileInputStream fis = new FileInputStream(from);
             FileOutputStream fos = new FileOutputStream(to)) {
            copyFileStreams(fis, fos);
        } catch (BadPaddingException e) {
            // never thrown by plain file streams
            throw new RuntimeException("encryption error with plain streams",e);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The streams are not closed here; the
     * callers close them with try-with-resources.
     */
    public static void copyFileStreams(InputStream fis,
                                       OutputStream fos) throws IOException, BadPaddingException {
        byte [] buf = new byte[4096];
        int read;
        while ((read = fis.read(buf)) >= 0) {
            fos.write(buf,0,read);
        }
    }

    public static native boolean hardLinkFileC(String from, String to);

    public static boolean hardLinkFile(String from, String to) {
        return hardLinkFile(from, to, false);
    }

    /**
     * An existing target is deleted when overwrite is true, and otherwise causes a
     * RuntimeException. A failed native link falls back to a byte copy. The result is false only
     * when that copy throws IOException.
     */
    public static boolean hardLinkFile(String from, String to, boolean overwrite) {
        File decipherFile = new File(to);
        if (decipherFile.exists()){
            if (!overwrite) throw new RuntimeException("Creating link and dest already exists."+to);
            decipherFile.delete();
        }

        if (!hardLinkFileC(from, to)) {
            try {
                System.out.println("hard link failed, copying manually.");
                copyFile(from, to);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public boolean shouldPreprocessFiles() {
        return true;
    }

    @Override
    public boolean handleFileWithDomain() {
        return false;
    }

    /**
     * With a keybag, every SMS record that carries an encryption key must verify, and the first
     * failure returns false. It then opens sms.db, with its WAL if the backup has one, and reports
     * the oldest and newest message dates. Any exception there returns false.
     */
    @Override
    public boolean validateAndInfo(MBDB mbdb, Keybag kb, File encryptedBackupDir, LoadingDialog ld) {
        if (kb != null) {
            // It would be better to track how many sms files we found and encrypted with different keys.. 
            for (MBDB.Record r : mbdb.getRecordList())
                try {
                    if (r.isSMSFile() && r.hasEncryptionKey() && !r.verifyEncryptionKey(kb)) {
                        // we already validated the keybag, but now the keys from the files fail to decrypt
                        return false;
                    }
                } catch (Keybag.InvalidPasswordException e) {
                    ld.appendText("Keybag unlock error.");
                    return false;
                }
        }

        MBDB.Record r = mbdb.findRecord("HomeDomain", "Library/SMS/sms.db");
        MBDB.Record rWal = mbdb.findRecord("HomeDomain", "Library/SMS/sms.db-wal");

        if (rWal != null)
            ld.appendText("Write ahead log present.");

        try {
            Connection c = SqliteJDBC.connectToDB(r, rWal, encryptedBackupDir, kb);

            // Ascending order with LIMIT 1 gives the oldest date; the query below uses DESC to get
            // the newest. Both values go through the BigDecimal overload, which handles both
            // second and nanosecond values.
            PreparedStatement ps = c.prepareStatement("SELECT date FROM message ORDER BY date LIMIT 1");
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                BigDecimal d = rs.getBigDecimal(1);
                ld.appendText("Oldest message in backup is from " + dateWithAppleEpochSeconds(d));
            } else
                ld.appendText("No messages in Messages app database.");

            rs.close();
            ps.close();

            ps = c.prepareStatement("SELECT date FROM message ORDER BY date DESC LIMIT 1");
            rs = ps.executeQuery();

            if (rs.next()) {
                BigDecimal d = rs.getBigDecimal(1);
                ld.appendText("Newest message in backup is from " + dateWithAppleEpochSeconds(d));
            }

            rs.close();
            ps.close();

            c.close();
        } catch (Exception e) {
            ld.appendText("Error while trying to get info about Messages app database");
            return false;
        }

        return true;
    }

    /**
     * Accepts only HomeDomain, MediaDomain or a null domain. The path must be under Library/SMS
     * (but not Drafts), or be an address-book database, or be Mail Recents. Accepted entries go
     * into contents keyed by path, and their key data goes into keyInfo.
     */
    @Override
    public void handleFile(HashMap contents,
                           String path,
                           String eFileAbsolutePath,
                           String domain,
                           byte [] key,
                           Short flags,
                           Keybag keybag,
                           Map keyInfo) throws BadPaddingException{
        if (domain != null && !(domain.equals("HomeDomain") || domain.equals("MediaDomain")))
            return;

        String originalPath = path;

        if (!(
                (path.startsWith("Library/SMS") && !path.startsWith("Library/SMS/Drafts")) ||
                        path.contains("AddressBook.sqlitedb") ||
                        path.contains("AddressBookImages.sqlitedb") ||
                        path.contains("Library/Mail/Recents")
        )) {
            return;
        }

        File eFile = new File(eFileAbsolutePath);

        // sms.db and its WAL are decrypted here rather than in sync, and stored under the plain
        // keys "sms.db" and "sms.db-wal". The WAL is written next to the decrypted sms.db, so
        // sms.db must be handled before its WAL.
        if (domain != null && domain.equals("HomeDomain") && (path.endsWith("Library/SMS/sms.db") || path.endsWith("Library/SMS/sms.db-wal"))) {
            try {
                // If the encrypted file is missing, the key is still renamed but the value stays
                // the original path.
                String newPath = "sms.db";
                if (eFile.exists()) {
                    File dbFile;
                    if (path.endsWith("sms.db")) {
                        // Here we simply decrypt the file next to the other encrypted files
                        // but we need to inject this path as the sms.db since there is not a File
                        // record for it.
                        dbFile = File.createTempFile("sms",".db");
                    } else if (path.endsWith("sms.db-wal")) {
                        String smsDBFile = (String)contents.get("sms.db");
                        // this feels lame, but it lets us drop the file next to the db file for a
                        // more trivial detect later in SqliteJDBC.connectToDB(r, wr, encryptedBackupDir, kb);
                        dbFile = new File(smsDBFile + "-wal");
                        newPath = "sms.db-wal";
                    } else {
                        throw new RuntimeException("neither wal nor sms.db " + domain + "--" + path);
                    }
                    dbFile.deleteOnExit();
                    eFileAbsolutePath = dbFile.getAbsolutePath();

                    // The new MBDB only holds the temporary record built for this one file.
                    try (InputStream is = EncryptionReader.openEncryptedFileForRead(eFile, EncryptionReader.makeTempRecord(domain, path, key, flags, new MBDB()), keybag);
                         OutputStream os = new FileOutputStream(dbFile)) {
                        copyFileStreams(is, os);
                    }
                }
                path = newPath;
            } catch (IOException e) {
                return;
            }
        }

        contents.put(path,eFileAbsolutePath);
        // Key data is kept only when key, keybag and keyInfo are present and the key is longer
        // than 4 bytes. It is keyed by the encrypted file's name, the same name sync looks up.
        if (keyInfo != null && keybag != null && key != null && key.length > 4) {
            TreeMap plaintextInfo = new TreeMap();
            if (key != null)
                plaintextInfo.put("key", key);
            if (flags != null)
                plaintextInfo.put("flags", flags);
            if (domain != null)
                plaintextInfo.put("domain", domain);
            if (originalPath != null)
                plaintextInfo.put("path", originalPath);
            keyInfo.put(eFile.getName(), plaintextInfo);
        }
    }

    @Override
    public boolean handleEncryptedBackups() {
        return true;
    }
    @Override
    public boolean parseBackupMBDB() {
        // TRUE -- we have a backup as a directory that we want to import!
        return true;
    }

    /**
     * Maps a device id, as a string, to a list of paths.
     */
    private HashMap<String, ArrayList<String>> backupLocationTable = new HashMap<String, ArrayList<String>>();

    /**
     * The recovery fields are only set while getLostMessagesForDevice runs. lostMessageCB reads
     * them and does not work without them.
     */
    private ArrayList<RecoveredMessage> recoverList, fragmentList;
    /**
     * Maps a time in Apple-epoch seconds to the addresses that recents lists at that time.
     * getDatesToNumbers fills it.
     */
    private HashMap<Long, Set<String>> recoverDatesToNumbers;
    // stores the "address" or number of a handle
    private HashMap<Long, String> handleIDToAddress;
    // stores messages that still need fixed up when the handleID gets named...
    private HashMap<Long, ArrayList<RecoveredMessage>> handleIDToMessages;
    private String recoverDID;
    private long recoverDBTemp;

    /**
     * For a backup with a udid, keeps decrypted copies of sms.db and Mail Recents in the app
     * directory under that udid, named sms<datelong>.db and mr<datelong>.db. savedFileLocations
     * later finds them by those prefixes. Existing copies are left alone, so importing the same
     * backup again decrypts nothing.
     */
    @Override
    public void handleBackupLocation(long did,
                                     String backupPath,
                                     Map contents,
                                     MBDB mbdb) throws  BadPaddingException {
        try {
            String did_s = String.valueOf(did);
            MBDB.Record smsRecord = mbdb.newRecord("HomeDomain","Library/SMS/sms.db");
            File sms = new File(backupPath + File.separator + smsRecord.backupLocation());

            MBDB.Record recentRecord = mbdb.newRecord("HomeDomain","Library/Mail/Recents");
            File recents = new File(backupPath + File.separator + recentRecord.backupLocation());

            // Tried when the record-derived file is missing; if neither exists the method returns
            // without doing anything.
            if (!sms.exists())
                sms = new File(backupPath + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28" + ".mddata");

            if (!sms.exists()) {
                return;
            }

            if (backupPath == null || contents == null)
                return;

            HashMap shaToKeys = (HashMap)contents.get("shaToKeys");
            Keybag k = (Keybag)contents.get("keybag");

            if (shaToKeys == null)
                shaToKeys = new HashMap();

            String udid = (String)contents.get("udid");
            Long datelong_obj = (Long)contents.get("datelong");

            if (udid == null) {
                ArrayList<String> imagePaths = backupLocationTable.get(did_s);
                if (imagePaths == null) {
                    imagePaths = new ArrayList<String>();
                    backupLocationTable.put(did_s,imagePaths);
                }

                File tempDB = File.createTempFile("sms",".db");
                tempDB.deleteOnExit();

                Map decryptInfo = (Map)shaToKeys.get(sms.getName());
                // Without a udid the key info is required. The copy goes to a temp file deleted at
                // exit, not to the per-device folder.
                if (decryptInfo == null) throw new RuntimeException("wait no" + sms.getName());
                EncryptionReader.decryptFile(sms,
                        EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte [])decryptInfo.get("key"), (Short)decryptInfo.get("flags"), mbdb),
                        k, tempDB);
            } else {
                File directory = new File(decipherAppDir + File.separator + udid);
                boolean dirExists = true;
                if (!directory.exists()) {
                    dirExists = directory.mkdirs();
                }


                // For example, datelong 1400000000000 gives "sms1400000000000.db" and
                // "mr1400000000000.db". A missing datelong gives "smsnull.db".
                File sDB1 = new File(directory,"mr" + datelong_obj + ".db");
                File sDB = new File(directory, "sms" + datelong_obj + ".db");
                if (dirExists) {
                    if (!sDB.exists()) {
                        Map decryptInfo = (Map)shaToKeys.get(sms.getName());
                        if (decryptInfo == null) decryptInfo = new TreeMap();
                        EncryptionReader.decryptFile(sms,
                                EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte [])decryptInfo.get("key"), (Short)decryptInfo.get("flags"), mbdb),
                                k, sDB);
                    }
                    if (!sDB1.exists() && recents.exists()) {
                        Map decryptInfo = (Map)shaToKeys.get(recents.getName());
                        if (decryptInfo == null) decryptInfo = new TreeMap();
                        EncryptionReader.decryptFile(recents,
                                EncryptionReader.makeTempRecord("HomeDomain", "Library/Mail/Recents", (byte [])decryptInfo.get("key"), (Short)decryptInfo.get("flags"), mbdb),
                                k, sDB1);
                    }
                }
            }
            return;
        } catch (BadPaddingException e) {
            // we should never hit this unless the keys are bad or changed...
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists the files in the device's udid folder that start with firstLabel and end with "db",
     * newest first. devices must already be loaded by loadDeviceInfo. An unknown device, a missing
     * udid or an unreadable folder gives an empty list.
     */
    private ArrayList<String> savedFileLocations(long did, final String firstLabel) {
        ArrayList<String> imagePaths = backupLocationTable.get(did);
        if (imagePaths == null ) {
            imagePaths = new ArrayList<String>();
        }

        HashMap deviceInfo =(HashMap)devices.get(String.valueOf(did));
        if (null == deviceInfo) {
            return imagePaths;
        }
        String udid = (String)deviceInfo.get("udid");
        if (null == udid) {
            return imagePaths;
        }

        File files[] = (new File(decipherAppDir + File.separator + udid))
                .listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.startsWith(firstLabel) && s.endsWith("db");
                    }
                });
        if (null == files) {
            return imagePaths;
        }

        // newest files first
        Arrays.sort(files, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2)
            {
                // Returns only the sign of the long difference. Casting the difference to int
                // could overflow and flip the order.
                long delta = f1.lastModified() - f2.lastModified();
                if(delta>0){
                    return -1;
                }
                else if(delta==0){
                    return 0;
                }
                else{
                    return 1;
                }
            }
            @Override
            public boolean equals(Object obj){
                return obj == this;
            }
        });
        for (File f : files) {
            imagePaths.add(f.getAbsolutePath());
        }

        return imagePaths;
    }

    private native void recoverOpen(String fileName) throws PDBException;
    private native String lookupHandle(long handle_id) throws PDBException;
    private native void recoverClose() throws PDBException;
    /**
     * Calls lostMessageCB for each candidate message it finds.
     */
    public native void recoverFromFile(String fileName, long maxHandleID, boolean ignoreUnknownSender) throws PDBException;
    // Sees if the specified record exists in the db.
    public native int count(String device_id, String address, String message,
                            long timestamp, int incoming) throws PDBException;

    /**
     * Both bounds are fixed at class load. The upper one is load time plus 86,400,000 ms (one
     * day), and it does not move while the process runs.
     */
    private final static Date twoThousandSix = new Date(1136073600000L);
    private final static Date nowDate = new Date(new Date().getTime() + 1000*60*60*24);

    public final static boolean isAbsurdDate(Date d) {
        return d.before(twoThousandSix) || d.after(nowDate);
    }

    private native long lookupMaxHandle();

    /**
     * Tries in order the native handle lookup, the cached address for this file, and then, for ids
     * not above the maximum handle, the recents addresses at exactly this date, joined with "|". A
     * date match is cached and renames messages parked earlier under that id. An id that stays
     * unresolved becomes "Deleted Contact <id>", and its message is parked until a later match.
     */
    public void lostMessageCB(long handleID, String message, long date, int incoming) {
        String address = null;

        Long handleIDAsLong = null;
        if (handleID >= 0) {
            try {
                String lookupValue = lookupHandle(handleID);
                if (lookupValue != null)
                    address = lookupValue;
            } catch (PDBException e) {
                throw new RuntimeException(e);
            }

            if (address == null) {
                handleIDAsLong = new Long(handleID);
                address = handleIDToAddress.get(handleIDAsLong);
            }

            // For example, handle 7 unresolved at date 500000000, with recents listing addrA and
            // addrB there, becomes "addrA|addrB" for this and later messages from handle 7.
            if (address == null && handleID <= lookupMaxHandle()) {
                Set<String> names = recoverDatesToNumbers.get(new Long(date));
                if (names != null) {
                    String name = StringUtils.join(names,"|");
                    address = name;
                    handleIDToAddress.put(handleIDAsLong, name);
                    ArrayList<RecoveredMessage> messages = handleIDToMessages.get(handleIDAsLong);
                    if (messages != null) {
                        for (RecoveredMessage m : messages) {
                            m.name = name;
                        }
                        handleIDToMessages.remove(handleIDAsLong);
                    }
                }
            }
        }

        // handleIDAsLong is non-null only when the native lookup found nothing, so this branch
        // covers ids that no step resolved.
        if (address == null && handleIDAsLong != null) {
            String name = "Deleted Contact " + handleID;
            RecoveredMessage m = lostMessageCB(name, message, date, incoming);
            if (m != null) {
                ArrayList<RecoveredMessage> l = handleIDToMessages.get(handleIDAsLong);
                if (l == null) {
                    l = new ArrayList<RecoveredMessage>();
                    handleIDToMessages.put(handleIDAsLong, l);
                }

                l.add(m);
            }
        } else {
            // A recents match at this date replaces even an address found by the native lookup.
            // Negative ids with no match become "Deleted Contact".
            Set<String> names = recoverDatesToNumbers.get(new Long(date));
            if (names != null)
                address = StringUtils.join(names,"|");
            else if (address == null)
                address = "Deleted Contact";

            lostMessageCB(address,message,date,incoming);
        }
    }

    public void lostMessageCB(long handleID, byte [] message, long date, int incoming) {
        // Decodes the raw bytes as UTF-8, then resolves the handle the same way as the String
        // overload.
        lostMessageCB(handleID,SqliteJDBC.UTF8_CHARSET.decode(ByteBuffer.wrap(message)).toString(),date,incoming);
    }

    /*
     * This method needs to filter out tons of stuff from the recovered messages since we
     * do a huge brute force type search.
     */
    public RecoveredMessage lostMessageCB(String name, String message, long date, int incoming) {
        if (message == null)
            return null;

        message = message.trim();
        if (message.length() <= 0)
            return null;

        // if it's in the main database, make a record with the date from it, and mark the record, then
        // when we build the database table we'll just update the date.
        RecoveredMessage r = new RecoveredMessage();
        setDate(r,date);

        Date d = r.date;
        boolean isFragment = false;

        // A negative direction makes the message a fragment. The debris filter below applies only
        // when the direction is known.
        if (incoming < 0) {
            r.unknownIncoming = true;
            isFragment = true;
        } else {
            // skip binary plist and attachment debris picked up by the search
            if (message.indexOf("bplist") >= 0 || message.indexOf("Madridp") >= 0 || message.indexOf("jpgpublic") >= 0) {
                return null;
            }
        }

        // Dates outside the range of isAbsurdDate are reset to 0, the reference epoch itself. The
        // duplicate checks below still compare the original date d.
        if (isAbsurdDate(d))
            setDate(r,0);

        // Both 1 and -1 count as incoming; only 0 means outgoing.
        boolean inFragment = incoming != 0;

        // Rejects an exact repeat of device, date, name, direction and text. Fragments are also
        // rejected when the same text already exists as any fragment.
        for (int i = 0; i < recoverList.size(); i++) {
            Message m = recoverList.get(i);
            if (m.device.equals(recoverDID) &&
                    m.date.equals(d) &&
                    m.name.equals(name) &&
                    m.incoming == inFragment &&
                    m.message.equals(message))
                return null;
        }

        for (int i = 0; i < fragmentList.size(); i++) {
            Message m = fragmentList.get(i);
            if (m.device.equals(recoverDID) &&
                    m.date.equals(d) &&
                    m.name.equals(name) &&
                    m.incoming == inFragment &&
                    m.message.equals(message))
                return null;

            if (isFragment && m.message.equals(message))
                return null;
        }

        try {
            // The message is still recovered when it exists in the store; inMainLog just records
            // that it does.
            int records = count(recoverDID, name, message, r.realDate, incoming);

            r.device = recoverDID;
            r.name = name;
            r.incoming = inFragment;
            r.message = message;
            r.inMainLog = records > 0;

            if (isFragment) {
                fragmentList.add(r);
                // Don't insert into database below.
                return null;
            }

            recoverList.add(r);
            return r;
        } catch (PDBException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // Exception, but don't break.
        return null;
    }

    /**
     * For example, 500000000 becomes 1478307200, while 1500000000 is returned unchanged.
     */
    public static long normalizedTimestamp(long timestamp) {
        // smaller values are taken as seconds since Jan 1 2001 (Apple reference date)
        // and are converted to Unix time
        if (timestamp < 947096960L) {
            return timestamp + 978307200L;
        } else {
            return timestamp;
        }
    }

    private final static BigDecimal iOS11Cutoff = new BigDecimal("2518568965");

    /**
     * For example, 600000000000000000 is above the cutoff, so it is read as nanoseconds and
     * becomes 600000000 seconds.
     */
    public static Date dateWithAppleEpochSeconds(BigDecimal d) {
        // values above the cutoff are in nanoseconds
        if (d.compareTo(iOS11Cutoff) > 0)
            return dateWithAppleEpochSeconds(d.movePointLeft(9).longValue());
        return dateWithAppleEpochSeconds(d.longValue());
    }

    public static Date dateWithAppleEpochSeconds(long seconds) {
        // Converts seconds from the Apple epoch to Unix milliseconds, so 0 gives 978307200000.
        return new Date( (seconds + 978307200L) * 1000L);
    }

    /**
     * realDate always ends up in Apple-epoch seconds. For example, 1500000000 sets date to
     * 1500000000000 ms and realDate to 521692800.
     */
    public static void setDate(Message m, long date) {
        if (date < 947096960L ) {
            // smaller values are seconds since Jan 1 2001 (Apple reference date)
            m.date = dateWithAppleEpochSeconds(date);
            if (m instanceof RecoveredMessage)
                ((RecoveredMessage)m).realDate = date;
        } else {
            m.date = new Date(date * 1000L);
            if (m instanceof RecoveredMessage)
                // Unix seconds: convert to the Apple reference date before comparing
                ((RecoveredMessage)m).realDate = date - 978307200L;
        }
    }

    /**
     * Reads each mr*.db copy, newest first, and collects the messaging rows of recents. Their
     * dates are colon-separated Unix milliseconds. Any exception stops the scan and returns what
     * was gathered so far.
     */
    private HashMap<Long, Set<String>> getDatesToNumbers(String did) {
        long did_l = Long.parseLong(did);

        ArrayList<String> deprecatedFiles = savedFileLocations(did_l,"mr");
        HashMap<Long, Set<String>> datesToNumbers = new HashMap<Long, Set<String>>();
        for (String depFile: deprecatedFiles) {
            try (Connection c =  SqliteJDBC.connectToDB(depFile)) {
                PreparedStatement statement;
                ResultSet rs = null;

                try {
                    statement = c.prepareStatement("SELECT address, dates FROM recents WHERE bundle_identifier='com.apple.MobileSMS'");
                    // Older schemas keep the address in recents. On SQLException the query is
                    // retried with a join to a contacts table.
                    rs = statement.executeQuery();
                } catch (SQLException e) {
                    // newer recents tables keep the address in a separate contacts table
                    statement = c.prepareStatement("SELECT contacts.address, dates FROM recents LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID) WHERE bundle_identifier='com.apple.MobileSMS'");
                    rs = statement.executeQuery();
                }

                while (rs.next()) {
                    String address = SqliteJDBC.getEmojiSafeString(rs, 1);
                    if (address == null)
                        continue;
                    String dates = rs.getString(2);
                    if (dates == null)
                        continue;
                    String [] mdates = dates.split(":");
                    for (int i = 0; i < mdates.length; i++) {
                        long d = Long.parseLong(mdates[i]);
                        // Each time is filed under both its ceiling and its floor second, so an
                        // exact-second message date matches either way. For example, 1500000000500
                        // ms files under 521692801 and 521692800. TreeSet keeps each set sorted
                        // and free of duplicates, so joined names come out in a stable order.
                        Long ceil = new Long((long)Math.ceil(d / 1000.0) - 978307200);
                        Long floor = new Long((long)Math.floor(d / 1000.0) - 978307200);
                        Set<String> l1 = datesToNumbers.get(ceil);
                        if (l1 == null) {
                            l1 = new TreeSet<String>();
                            datesToNumbers.put(ceil, l1);
                        }
                        Set<String> l2 = datesToNumbers.get(floor);
                        if (l2 == null) {
                            l2 = new TreeSet<String>();
                            datesToNumbers.put(floor, l2);
                        }

                        l1.add(address);
                        l2.add(address);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
                return datesToNumbers;
            }

        }

        return datesToNumbers;
    }

    /**
     * Returns an array holding the recovered list and the fragment list. The array keeps these
     * list objects after the fields are cleared. devices must be loaded first, because both
     * lookups go through savedFileLocations.
     */
    public ArrayList[] getLostMessagesForDevice(String did, LostMessageProgress lmp, boolean ignoreUnknown) {
        recoverList = new ArrayList<RecoveredMessage>(); // Empty lists -- not null
        fragmentList = new ArrayList<RecoveredMessage>(); // Empty lists -- not null

        ArrayList [] rl = new ArrayList[] { recoverList, fragmentList };

        // Now we do the actual recovering
        recoverDID = did;
        recoverDatesToNumbers = getDatesToNumbers(did);

        ArrayList<String> backupFiles = savedFileLocations(Long.parseLong(did),"sms");
        if (backupFiles == null || backupFiles.size() == 0) {
            recoverList = null;
            recoverDatesToNumbers = null;
            return rl;
        }

        // Each file uses four progress steps. For example, 2 files set a total of 9, and the last
        // step reported here is 8.
        lmp.progressTotal(backupFiles.size() * 4 + 1);

        // For each saved backup, do recovery...
        for (int fileIdx = 0; fileIdx < backupFiles.size(); fileIdx++) {
            // Handle ids belong to one database, so the handle caches start fresh for every file.
            handleIDToAddress = new HashMap<Long, String>();
            handleIDToMessages = new HashMap<Long, ArrayList<RecoveredMessage>>();
            lmp.progressSelection(4*fileIdx + 1);

            String backup = backupFiles.get(fileIdx);
            try {
                // The native recovery opens a temp copy of the saved database, while
                // recoverFromFile is given the original path.
                File tmpDBFile = File.createTempFile("recDBtemp", ".sqlite3");
                copyFile(new File(backup), tmpDBFile);
                lmp.progressSelection(4*fileIdx + 2);

                recoverOpen(tmpDBFile.getAbsolutePath());
                // The maximum handle is read after recoverOpen, and lostMessageCB uses it to limit
                // date matching.
                recoverFromFile(backup,lookupMaxHandle(),ignoreUnknown); // Calls lostMessageCB a lot
                lmp.progressSelection(4*fileIdx + 3);

                recoverClose();
                tmpDBFile.delete();
                tmpDBFile = null;
                lmp.progressSelection(4*fileIdx + 4);
            } catch (PDBException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            }
            handleIDToAddress = null;
            handleIDToMessages = null;
        }

        recoverList = null;
        recoverDID = null;
        fragmentList = null;
        recoverDatesToNumbers = null;

        return rl;
    }
    public native void insertMessage (String device_id, String address, String message,
                                      String timestamp, int incoming) throws PDBException;

    /**
     * Sends realDate as a decimal string and the direction as 1 or 0. The first failure stops the
     * loop; messages already inserted stay in the store.
     */
    public void insertMessages(ArrayList<RecoveredMessage> recovered) {
        for (int i = 0; i < recovered.size(); i++) {
            try {
                RecoveredMessage m = recovered.get(i);

                insertMessage(m.device,
                        m.name,
                        m.message,
                        String.valueOf(m.realDate),
                        m.incoming ? 1 : 0);
            } catch (PDBException e) {
                RuntimeException re = new RuntimeException("Error inserting lost message ", e);
                throw re;
            }
        }
    }

    /**
     * getLostMessagesForDevice sets the total once, then reports positions as each file is
     * processed.
     */
    public interface LostMessageProgress {
        public void progressTotal(int total);
        public void progressSelection(int sel);
    }

    public native void nastyDBCleanup40();

    /**
     * First tries the extension-less path plus the suffix, then the full path plus the suffix. For
     * example, ".../IMG_1-preview_v2-l@2x~iphone.png" is tried before
     * ".../IMG_1.jpg-preview_v2-l@2x~iphone.png". Returns the matching key and the given side, or
     * null if neither key is present.
     */
    private Pair<String,String> getiOS7PreviewFor(Map contents, String extPath, String toprev, String suffix, String side) {
        String potentialPrev = toprev + suffix;
        Object o = contents.get(potentialPrev);
        if (o != null)
            return new Pair<String,String>(potentialPrev,side);

        potentialPrev = extPath + suffix;
        o = contents.get(potentialPrev);
        if (o != null)
            return new Pair<String,String>(potentialPrev,side);

        return null;
    }

    public static native void genericRecovery(Object pdb, String pageData, String address, String date);

    public void lostDTMMessageCB(byte[] message) {
    }

    public static native boolean nativeGenerateVideoThumb(String s, String m);

    public static native void lookupMacBackupPasswords();
}
