import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.tika.Tika;

public class MBDB {
    /**
     * Public switches read by Record.isKnownSpuriousSystemFile. When betaStepDown11to10 or
     * betaStepDown93to92 is set, that method strips extra domains; the block guarded by
     * iOSBetaStepDown is empty, so that flag does not change the method's result.
     */
    public static boolean iOSBetaStepDown = false;
    public static boolean betaStepDown93to92 = false;
    public static boolean betaStepDown11to10 = false;

    /**
     * Further opt-in switches for isKnownSpuriousSystemFile. When one is true, the matching group
     * of records is reported as spurious, in addition to the rules that always apply.
     */
    public static boolean JAILBREAK_REMNANTS = false;
    public static boolean APN_REMNANTS = false;
    public static boolean STRIP_ADDRESS_BOOK = false;
    public static boolean STRIP_ITUNES_ACCOUNTS = false;
    public static boolean STRIP_CALL_HISTORY = false;
    public static boolean PURGE_SYS_DOMAINS = false;
    public static boolean SHARED_WEB_CREDENTIALS = false;
    
    
    private final static boolean PARSE_DEBUG = false;
    private final static boolean MBDB_CONTENTS_DEBUG = false;

    /**
     * Assigned on every parseMBDB call and read by readDBRecord, which takes no mode argument. The
     * zero-run skipping mode is therefore global state shared by any parses running at the same
     * time.
     */
    private static boolean SCAN_NULL_BYTES = false;
    
    /**
     * When true, parseMBDB treats a record as misparsed if it has more than 100 properties, or a
     * null property, name or value, or a value over 50000 bytes. TRY_TO_PICKUP copies this value
     * once, at class initialisation, so changing CHECK_PROPS_PARSE later leaves TRY_TO_PICKUP
     * unchanged.
     */
    public static boolean CHECK_PROPS_PARSE = false;
    public static boolean TRY_TO_PICKUP = CHECK_PROPS_PARSE;
    
    /**
     * Used by the Record constructor to decode domain and path bytes.
     */
    public static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    
    public static final String WHATSAPP_BID = "net.whatsapp.WhatsApp";
    
    public static final String INFO_PLIST = "Info.plist";
    public static final String MBDB_FILENAME = "Manifest.mbdb";
    /**
     * Records in manifest file order; null when parsing failed. getRecordList hides the null by
     * returning a fresh empty list, while getRecordListWithNull and the index-based methods expose
     * it.
     */
    protected ArrayList<Record> _recordList;
    /**
     * Set by readBackupManifest only when the manifest was read from the Snapshot subfolder.
     */
    public boolean isFromSnapshot = false;

    public static final String HOMEDOMAIN = "HomeDomain";
    public static final String CAMERAROLLDOMAIN = "CameraRollDomain";
    
    private static final boolean READ_BOTH_MANIFESTS = false;
    
    /**
     * Lazily built by getSameAssetUUID, mapping an asset UUID to the backed-up records that carry
     * it. It is not refreshed when _recordList changes; releaseAssetMap clears it so the next
     * lookup rebuilds it from the current list.
     */
    private TreeMap<String,ArrayList<Record>> uuidToRecords;
    
    /**
     * Parses Manifest.mbdb in backupDir. _recordList stays null when both the strict pass and the
     * zero-skipping pass fail.
     */
    private MBDB(File backupDir) {
        _recordList = parseMBDB(backupDir);
    }

    /**
     * An empty manifest for building a backup from scratch; writeDB on it emits only the 6-byte
     * header.
     */
    public MBDB() {
        _recordList = new ArrayList<Record>();
    }

    /** 
     * Parses the snapshot manifest if present, otherwise Manifest.db or Manifest.mbdb (whichever exists).
     */
    @SuppressWarnings("deprecation")
    public static MBDB readBackupManifest(File backupDir) {
        return readBackupManifest(backupDir, EncryptionReader.getManifestPlist(backupDir));
    }

    /**
     * A Snapshot subfolder wins: it is read through the one-argument overload (so its own Snapshot
     * subfolder would be tried first), flagged isFromSnapshot and returned whenever that yields a
     * manifest. Otherwise Manifest.db takes precedence over Manifest.mbdb. A Manifest.db without
     * the SQLite header is opened as encrypted, using manifestPlist. A manifest whose record list
     * is null counts as failure, and null is returned.
     */
    public static MBDB readBackupManifest(File backupDir, File manifestPlist) {
        MBDB older = null;
        
        File snapshotFile = new File(backupDir, "Snapshot");
        if (snapshotFile.exists())
        {
            MBDB snapshotInfo = readBackupManifest(snapshotFile);
            if (snapshotInfo != null)
                {
                snapshotInfo.isFromSnapshot = true;
                return snapshotInfo;
                }
        }
        
        MBDB top = null;
        File manifestDb = new File(backupDir, "Manifest.db");
        File mbdb = new File(backupDir, MBDB.MBDB_FILENAME);
        
        if (manifestDb.exists()) {
            // A Manifest.db whose first 16 bytes begin with the SQLite format text is read as
            // plain SQLite. Anything else, including an unreadable or short file, goes to the
            // encrypted reader.
            if (Record.isSqliteFile(manifestDb))
                top = new ManifestDB(backupDir);
            else 
                top = ManifestDBLocked.readEncryptedManifestDB(backupDir, manifestPlist);
        } else if (mbdb.exists()) {
            top = new MBDB(backupDir);
        }
        if (top != null && top._recordList != null) 
            return top;
        if (older != null)
            return older;
        return null;
    }
    
    
    /**
     * Chooses the format of a new, empty manifest by probing version keys in a fixed order. First
     * Info.plist's "Product Version" (the Snapshot copy is preferred), then the manifest plist's
     * "Version", then Status.plist's "Version" (threshold 3 instead of 10), and finally the folder
     * layout. A ManifestDB is returned when Util.compareVersionStrings puts the version at or
     * above the threshold, otherwise an MBDB. A missing file, missing key or parse error moves on
     * to the next source.
     */
    public static MBDB createBlankManifest(File backupDir) {
        File snapshotDir = new File(backupDir, "Snapshot");
        File info_plist = new File(snapshotDir, INFO_PLIST);
        if (!info_plist.exists())
            info_plist = new File(backupDir, INFO_PLIST);

        if (info_plist.exists()) {
            try {
                // The cast throws when the plist root is not a dictionary; the empty catch below
                // then moves on to the next source instead of failing.
                NSDictionary data = (NSDictionary) PropertyListParser.parse(info_plist);
                if (data != null) {
                    NSString version = (NSString) data.objectForKey("Product Version");
                    if (version != null) {
                        if (Util.compareVersionStrings(version.toString(), "10") >= 0)
                            return new ManifestDB();
                        else
                            return new MBDB();
                    }
                }
            } catch (Exception e) {
            }
        }

        File manifest_plist = EncryptionReader.getManifestPlist(backupDir);
        if (manifest_plist != null && manifest_plist.exists()) {
            try {
                NSDictionary data = (NSDictionary) PropertyListParser.parse(manifest_plist);
                if (data != null) {
                    NSString version = (NSString) data.objectForKey("Version");
                    if (version != null) {
                        if (Util.compareVersionStrings(version.toString(), "10") >= 0)
                            return new ManifestDB();
                        else
                            return new MBDB();
                    }
                }
            } catch (Exception e) {
            }
        }

        File status_plist = new File(snapshotDir, "Status.plist");
        if (!status_plist.exists())
            status_plist = new File(backupDir, "Status.plist");
        if (status_plist.exists()) {
            try {
                NSDictionary data = (NSDictionary) PropertyListParser.parse(status_plist);
                if (data != null) {
                    NSString version = (NSString) data.objectForKey("Version");
                    if (version != null) {
                        if (Util.compareVersionStrings(version.toString(), "3") >= 0)
                            return new ManifestDB();
                        else
                            return new MBDB();
                    }
                }
            } catch (Exception e) {
            }
        }

        // With no usable version key, the folder layout decides: hashed two-hex-character
        // subfolders select the database format.
        if (hasiOS10FolderStructure(backupDir, snapshotDir))
            return new ManifestDB();
        else
            return new MBDB();
    }
    
    
    /**
     * Walks every directory under dir recursively: the false file filter lists no files and the
     * true directory filter descends everywhere. Only folders whose parent is dir itself or
     * snapshotFolder are examined. The first two-character name that parses as hex, such as "0a"
     * or "ff", returns true; "zz" or "abc" do not count.
     */
    public static boolean hasiOS10FolderStructure(File dir, File snapshotFolder) {
        if (dir == null || !dir.isDirectory())
            return false;
        // The walk can include dir itself; its parent is neither dir nor snapshotFolder, so the
        // parent test skips it.
        Iterator i = FileUtils.iterateFilesAndDirs(dir, FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        while (i.hasNext()) {
            File subdir = (File)i.next();
            if (!subdir.isDirectory())
                continue;
            File parentFolder = subdir.getParentFile();
            if (parentFolder != null && (parentFolder.equals(dir) || parentFolder.equals(snapshotFolder))) {
                String name = subdir.getName();
                // only two-character folder names that are valid hex count
                if (name.length() == 2 && isHexNumber(name))
                    return true;
            }
        }
        return false;
    }
    
    

    /**
     * Parses strictly first and, only if that returns null, reparses from offset 6 with zero-run
     * skipping on. The second pass can also return null, which leaves the caller's _recordList
     * null.
     */
    private static ArrayList<Record> parseMBDB(File baseDir) {
        ArrayList<Record> result = parseMBDB(baseDir, false);
        if (result == null)
            result = parseMBDB(baseDir, true);
        return result;
    }

    /**
     * Parses from offset 6 with no zero-run skipping and no marker-based recovery. Any read past
     * the end of data, or a rejected property list, makes it return null.
     */
    @Deprecated
    public static ArrayList<Record> parseMBDBStrict(File backupFolder) {
        return parseMBDB(backupFolder, false, 6, false);
    }

    private static ArrayList<Record> parseMBDB(File backupFolder, boolean scanNullBytes) {
        // Offset 6 skips the header that writeDB emits: four signature bytes followed by two
        // version bytes.
        return parseMBDB(backupFolder, scanNullBytes, 6); // 6 is the start of actual data
    }

    private static ArrayList<Record> parseMBDB(File backupFolder, boolean scanNullBytes, int i) {
        return parseMBDB(backupFolder, scanNullBytes, i, TRY_TO_PICKUP);
    }

    /**
     * Reads records back to back, advancing i by each record's consumed size, until i reaches the
     * end of contents. A read past the end surfaces as ArrayIndexOutOfBoundsException and ends the
     * loop. With recursive set, parsing restarts just before the nearer of two domain markers
     * found past the failure point, and the recovered records are appended to those already read.
     * Otherwise, in null-scanning mode, a partial list is kept if its first record has a path or
     * domain. Every other failure case yields null, and any other exception is rethrown with the
     * folder in its message.
     */
    private static ArrayList<Record> parseMBDB(File backupFolder, boolean scanNullBytes, int i, boolean recursive) {
        // Published through the static field because readDBRecord reads the mode from there; a
        // nested recovery call assigns the same value again.
        SCAN_NULL_BYTES = scanNullBytes;
        ArrayList<Record> recordList = new ArrayList<Record>();
        try {
            byte[] contents = null;
            File manifest = new File(backupFolder, MBDB_FILENAME);
            if (!manifest.exists()) 
                return null;
            contents = BackupLoader.getBytes(manifest.getAbsolutePath());
            if (contents == null)
                return null;
            try {
                while (i < contents.length) {
                    Record r = readDBRecord(contents, i);
                    if (r == null || r.length.longValue() < 0 || r.originalOffsetSize < 0)
                        break;

                    // Sanity check on decoded properties. When a record looks misparsed, the
                    // offset is bumped by one and the forced exception routes control into the
                    // recovery branch below, which then searches from that shifted position.
                    if (CHECK_PROPS_PARSE && r.props != null) {
                        boolean bad = false;
                        if (r.props.size() > 100) 
                            bad = true;
 
                        if (!bad)
                            for (byte[][] prop : r.props) {
                                if (prop == null || prop[0] == null || prop[1] == null || prop[1].length > 50000) {
                                    bad = true;
                                    break;
                                }
                            }
                        if (bad) {
                            i = i + 1;
                            throw new ArrayIndexOutOfBoundsException("Fake exception to trigger recovery");
                        }
                    }
                    
                    // Advancing by exactly the bytes this record consumed puts the next read on
                    // the following record's domain length prefix.
                    i += r.originalOffsetSize;
                    recordList.add(r);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                if (recursive) {
                    // Searches for the two marker byte sequences named in the trailing comments.
                    // The search starts a few bytes past the failure point so that the record that
                    // just failed is not matched again.
                    int cameraRollIdx = indexOf(contents, new byte[]{67, 97, 109, 101, 114, 97, 82, 111, 108, 108, 68, 111, 109, 97, 105, 110}, i + 3); // CameraRollDomain
                    int appDomainIdx = indexOf(contents, new byte[]{65, 112, 112, 68, 111, 109, 97, 105, 110}, i + 2); // AppDomain
                    int furthestIdxWeAllow = -1;
                    if (cameraRollIdx >= 0) {
                        furthestIdxWeAllow = cameraRollIdx;
                    }
                    // Takes the earlier of the two hits so that no intact records between them are
                    // skipped.
                    if (appDomainIdx >= 0 && (furthestIdxWeAllow < 0 || appDomainIdx < furthestIdxWeAllow))
                        furthestIdxWeAllow = appDomainIdx;
                    if (furthestIdxWeAllow >= 0) {
                        // The -2 backs up over the 16-bit length prefix that precedes a domain
                        // string, so the restarted parse begins at a record start. Example: a
                        // marker found at offset 1000 restarts reading at 998, where readBinStr
                        // reads the domain length. The nested call uses TRY_TO_PICKUP for its own
                        // recovery.
                        ArrayList<Record> recordList2 = parseMBDB(backupFolder, scanNullBytes, furthestIdxWeAllow - 2);
                        if (recordList2 != null) {
                            recordList.addAll(recordList2);
                            return recordList;
                        }
                    }
                    System.out.println("no camera roll or app domain found");
                }
                // In null-scanning mode a partial list is accepted only if its first record
                // decoded a non-empty path or domain, which is taken as a sign that parsing was
                // aligned.
                if (scanNullBytes && recordList.size() > 0) {
                    Record r = recordList.get(0);
                    if (r.path != null && r.path.length() != 0)
                        return recordList;
                    if (r.domain != null && r.domain.length() != 0)
                        return recordList;
                }
                // Reaching here discards every record read so far.
                return null;
            }
        } catch (Exception ex) {
            throw new RuntimeException("mbdb at loc: " + backupFolder, ex);
        }
        return recordList;
    }

    /**
     * Reads a text listing in which a "Domain: X" line is followed by a "path: Y, sha:..." line.
     * For each pair it builds a throwaway Record with length 1, which makes isBackedUpFile true,
     * and prints the pairs that isDeletableSettingsFile would keep. Any failure, such as a second
     * line without ", sha:" or a missing second line, is rethrown unchecked.
     */
    public static void parseDebugFileList(File manifestDebugFile) {
        try {
            BufferedReader reader = IOUtils.toBufferedReader(new FileReader(manifestDebugFile));
            while (true) {
                String l = reader.readLine();
                if (l == null)
                    return;
                if (l.startsWith("Domain: ")) {
                    String l2 = reader.readLine();
                    String domain = l.substring("Domain: ".length());
                    int sha = l2.indexOf(", sha:");
                    String path = l2.substring("path: ".length(),
                            sha);
                    Record r = new Record();
                    r.domain = domain;
                    r.path = path;
                    r.length = BigInteger.ONE;
                    if (!r.isDeletableSettingsFile()) {
                        System.out.println("Keep: " + domain + "  " + path);
                    }
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Formats the 20 bytes starting at offset as 40 lowercase hex characters, high nibble first;
     * it throws if fewer than 20 bytes remain.
     */
    private static String hexcpy(byte[] b, int offset) {
        char[] c = new char[40];
        for (int i = 0; i < 20; i++) {
            byte b0 = b[i + offset];
            c[i * 2] = toHex((b0 >> 4) & 0x0F);
            c[i * 2 + 1] = toHex(b0 & 0x0F);
        }
        return new String(c);
    }

    /**
     * Expects a nibble in 0..15: 0..9 map to '0'..'9' and 10..15 map to 'a'..'f'.
     */
    private static char toHex(int num) {
        if (num < 0xA)
            return (char) ('0' + num);
        else
            return (char) ('a' + num - 0xA);

    }

    //Read in the string made out of binary bytes in the string. Return null on error.
    private static byte[] readBinStr(byte[] contents, int i) {
        // Layout: a 16-bit big-endian length followed by that many bytes, with length 0xFFFF
        // meaning null. A length that runs past the end of contents throws
        // ArrayIndexOutOfBoundsException, which parseMBDB uses to detect a bad record. Example:
        // bytes 00 03 61 62 63 yield the three bytes 61 62 63.
        if (contents.length - i < 2)
            return null;
        int len = readu16(contents, i);
        i += 2;
        if (len == 0)
            return new byte[0];
        if (len == 0xFFFF)
            return null;
        byte[] s = new byte[len];
        for (int j = 0; j < len; j++) {
            s[j] = contents[i + j];
        }
        return s;
    }

    /**
     * Returns the bytes a field occupies: the 2-byte prefix plus the payload. Null maps to 2,
     * because both the 0xFFFF marker and an early end of data come back as null. Example: a 3-byte
     * value takes 5 bytes.
     */
    private static long binStrOffset(byte[] bytes) {
        if (bytes == null)
            return 2;
        return 2 + bytes.length;
    }

    /**
     * Decodes as UTF-8 for display; any exception is swallowed, so a failed print produces no
     * output.
     */
    public static void printBinStr(byte[] bs, String title, PrintStream ps) {
        try {
            if (bs == null) {
                ps.println(title + " is null");
            } else {
                ps.println(title + ": " + new String(bs, "utf-8"));
                ps.println(title + " (" + bs.length + ") bytes");
            }
        } catch (Exception ex) {

        }
    }

    //Read in a 8 bit unsigned integer.
    public static short readu8(byte[] b, int offset) {
        // Masking with 0xFF turns a signed byte into 0..255, so byte 0xFF reads as 255, not -1.
        byte b0 = b[offset];
        return (short) (0xFF & b0);
    }

    //Read in a 16 bit unsigned integer.
    public static int readu16(byte[] b, int offset) {
        // Big-endian: the first byte is the high one. The char cast keeps the result in 0..65535.
        // Example: 01 02 gives 258.
        byte b1 = b[offset + 0];
        byte b0 = b[offset + 1];
        return ((char) (((b1 & 0xFF) << 8) | (0xFF & b0)));
    }

    //Read in a 32 bit unsigned integer
    public static long readu32(byte[] b, int offset) {
        // Big-endian. The int expression is negative when the top bit is set, so the final mask
        // with 0xFFFFFFFFL restores the unsigned value. Example: FF 00 00 01 gives 4278190081.
        byte b3 = b[offset + 0];
        byte b2 = b[offset + 1];
        byte b1 = b[offset + 2];
        byte b0 = b[offset + 3];
        return (long) (((0xFF & b3) << 24) | ((0xFF & b2) << 16) |
                ((0xFF & b1) << 8) | (0xFF & b0)) & 0xFFFFFFFFL;
    }

    //Load in a 64 bit unsigned integer.
    public static BigInteger readu64(byte[] data, int offset) {
        // The leading zero byte stops BigInteger from reading a set top bit as a sign, so the
        // result lies in 0..2^64-1. Example: eight FF bytes give 18446744073709551615.
        return new BigInteger(new byte[]{0, data[0 + offset],
            data[1 + offset],
            data[2 + offset],
            data[3 + offset],
            data[4 + offset],
            data[5 + offset],
            data[6 + offset],
            data[7 + offset],});
    }

    //Load in a database record from the data at the given location.
    //Parse it out according to the mbdb specification.
    private static Record readDBRecord(byte[] contents, int i) {
        // Fields are read in the fixed order and widths that writeDB writes. iold keeps the
        // starting offset, so originalOffsetSize (i - iold) includes any zero bytes skipped below.
        // A read past the end of contents throws ArrayIndexOutOfBoundsException, which the caller
        // treats as the end of valid data.
        int iold = i;

        // In null-scanning mode, if the next ten bytes are all zero, i moves to just before the
        // next non-zero byte, so that byte becomes the low half of the domain length. Example:
        // zeros at 100..119 and 0x0A at 120 set i to 119, which reads as length 10. If only zeros
        // remain, i is unchanged.
        if (SCAN_NULL_BYTES && i + 10 < contents.length) {
            boolean allZero = true;
            for (int j = 0; j < 10; ++j) {
                if (contents[iold + j] != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                for (int j = 0; i + j + 1 < contents.length; ++j) {
                    if (contents[i + j + 1] != 0) {
                        i += j;
                        break;
                    }
                }
            }
        }

        byte[] domain = readBinStr(contents, i);
        i += binStrOffset(domain);

        byte[] path= readBinStr(contents, i);
        i += binStrOffset(path);

        byte[] link_targ = readBinStr(contents, i);
        i += binStrOffset(link_targ);

        byte[] data_hash = readBinStr(contents, i);
        i += binStrOffset(data_hash);

        byte[] encryption_key = readBinStr(contents, i);
        i += binStrOffset(encryption_key);

        //mode & 0xF000 ==0xA000 means it is symlink
        //mode & 0xF000 ==0x8000 means this is a file
        //mode & 0xF000 ==0x4000 means this is a directory
        //      for socket = 0xC000
        //      for block device = 0x6000
        //      for char file= 0x2000 
        //      for fifo = 0x1000 
        int mode = readu16(contents, i);
        i += 2;

        // Seven 32-bit fields follow in fixed order; all are kept as read so that writeDB can
        // reproduce them.
        long unknown2 = readu32(contents, i);
        i += 4;
        long inode = readu32(contents, i);
        i += 4;

        long user = readu32(contents, i);
        i += 4;
        long group = readu32(contents, i);
        i += 4;

        long time1 = readu32(contents, i);
        i += 4;
        long time2 = readu32(contents, i);
        i += 4;
        long time3 = readu32(contents, i);
        i += 4;

        // The size is an unsigned 64-bit value; zero marks directories and empty entries for
        // isDirectory and isBackedUpFile.
        BigInteger length = readu64(contents, i);
        i += 8;

        short flags = readu8(contents, i);
        i++;

        // The property count is a single byte, so a record holds at most 255 name/value pairs;
        // writeDB writes the count with the same width.
        short num_props = readu8(contents, i);
        i++;

        ArrayList<byte[][]> props = new ArrayList<byte[][]>(num_props);
        for (int j = 0; j < num_props; j++) {
            byte[] name = readBinStr(contents, i);
            i += binStrOffset(name);
            byte[] value = readBinStr(contents, i);
            i += binStrOffset(value);
            // Each property is a two-element array {name, value}; either element is null when its
            // field held the 0xFFFF marker.
            props.add(new byte[][]{name, value});
        }

        // The last argument is the byte span consumed, which parseMBDB adds to its offset.
        Record r = new Record(domain, path, link_targ, data_hash, encryption_key, mode, unknown2, inode, user, group, time1, time2, time3, length, flags, props, i - iold);
        return r;
    }

    /**
     * Substring match, so "Foo" matches "AppDomain-com.Foo.bar"; records with a null domain are
     * skipped.
     */
    public static boolean containsAppDomain(ArrayList<Record> recordList, String domain) {
        for (Record r : recordList) {
            if (r.domain != null && r.domain.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers can iterate the result without a null check; after a failed parse they get an empty
     * list that is not stored.
     */
    public ArrayList<Record> getRecordList() {
        if (_recordList != null)
            return _recordList;
        return new ArrayList<Record>();
    }

    public ArrayList<Record> getRecordListWithNull() {
        return _recordList;
    }

    /**
     * writeDB reads props.size() for every record, so records built in memory start with an empty
     * property list.
     */
    public Record newBlankRecord() {
        Record r = new Record();
        r.props = new ArrayList<byte[][]>();
        return r;
    }

    /**
     * Defaults for a regular file. Mode 0100644 combines the file type bits with rw-r--r--, owner
     * and group are 501, and all three timestamps are the current Unix time in seconds. Length is
     * 1, so isBackedUpFile is true; flags is 4, the encryption key is empty and there is no data
     * hash. inode starts at 0, so callers such as addFakeRecord assign one from getUnusedIdent.
     */
    public Record newRecord(String domain, String path) {
        try {
            Record r = newBlankRecord();
            r.domain = domain;
            r.path = path;
            r.mode = 0100644;//StoredMode
            r.encryptionKey = new byte[0];
            r.unknown2 = 0;
            r.inode = 0;
            r.user = 501;
            r.group = 501;
            long now = (long) ((System.currentTimeMillis() / 1000.));
            r.time1 = now;
            r.time2 = now;
            r.time3 = now;
            r.length = BigInteger.ONE;
            r.flags = 4;
            r.isInsertedRecord = true;
            return r;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Both branches set a directory mode (type bits 040000) and differ only in permissions: 0711
     * when isDir is true, 0750 otherwise. Length 0 makes isDirectory true. addFakeRecord uses the
     * true form for domain roots and the false form for parent folders.
     */
    public Record newRecord(String domain, String path, boolean isDir) {
        Record r = newRecord(domain, path);
        r.length = BigInteger.ZERO;
        if (isDir) {
            r.mode = 040711;
        } else {
            r.mode = 040750;
        }
        r.isInsertedRecord = true;
        return r;
    }

    public int getRecordCount() {
        if (_recordList == null)
            return 0;
        return _recordList.size();
    }

    /**
     * Unlike getRecordCount, these index-based methods assume _recordList is non-null and throw
     * otherwise.
     */
    public Record get(int idx) {
        return _recordList.get(idx);
    }

    public void remove(int idx) {
        _recordList.remove(idx);
    }

    public void removeAll(ArrayList<Record> recordsToRemove) {
        _recordList.removeAll(recordsToRemove);
    }

    /**
     * The bounds check mirrors findRecordIndex's -1 result for a miss.
     */
    public Record findRecord(String domain, String path) {
        int index = findRecordIndex(domain, path);
        if (index >= 0 && index < _recordList.size()) {
            return _recordList.get(index);
        }
        return null;
    }

    public int findRecordIndex(String domain, String path) {
        return findRecordIndexStartingAt(domain, path, 0);
    }

    /**
     * A null list, left by a failed parse, reports no match rather than throwing.
     */
    public int findRecordIndexStartingAt(String domain, String path, int idx) {
        if (_recordList == null) {
            return -1;
        }
        return findRecordIndexStartingAt(domain, path, idx, _recordList);
    }

    /**
     * Linear scan from idxStart for an exact match on both domain and path. Null matches only
     * null, and the empty string is a distinct value used by domain root records. Returns -1 when
     * nothing matches or when idxStart is at or past the end.
     */
    public static int findRecordIndexStartingAt(String domain, String path, int idxStart, ArrayList<Record> recordList) {
        int listCount = recordList.size();
        for (int i = idxStart; i < listCount; i++) {
            Record r = recordList.get(i);
            if (domain == null && r.domain != null) {
                continue;
            }
            if (domain != null && r.domain == null) {
                continue;
            }            
            if (domain != null && !domain.equals(r.domain)) {
                continue;
            }
            if (path == null && r.path != null) {
                continue;
            }
            if (path != null && r.path == null) {
                continue;
            }            
            if (path != null && !path.equals(r.path)) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * For a non-null path, returns the index of the first record in the same domain (null-safe
     * equality) whose path starts with path. Otherwise it returns the list size, so the result is
     * a valid insertion index for ArrayList.add. addFakeRecord inserts new parent folders there so
     * they land ahead of existing entries under them. Example: inserting "Library" when
     * "Library/Prefs" sits at index 7 places it at 7.
     */
    public int findFirstRecordPrefix(String domain, String path) {
        if (_recordList == null) {
            return 0;
        }
        int i = 0, count = _recordList.size();
        for (; i < count; i++) {
            Record r = _recordList.get(i);
            if (!equalOrBothNull(domain, r.domain))
                continue;
            if (path == null && r.path != null)
                return i;
            if (path == null || r.path != null)
                if (r.path.startsWith(path))
                    return i;
        }
        return i;
    }

    /**
     * Copies the protection class flags and the reference to the wrapped key; the array is shared,
     * not copied. The moved record then unwraps with the same key through getDecryptionKey.
     */
    public void copyEncryptionInfo(Record old, Record moved) {
        moved.flags = old.flags;
        moved.encryptionKey = old.encryptionKey;
    }

    /**
     * On the first call, builds uuidToRecords from every backed-up record that has a domain, a
     * path and a UUID, and whose key unwraps with this call's keybag. Records without a usable
     * key, including unencrypted ones and those that fail with an invalid password, are left out.
     * Among the matches, the first with the same length wins; otherwise the longest is returned.
     * Example: lengths 100, 300 and 200 with r.length 200 return the 200 entry; with r.length 50
     * they return the 300 entry. r itself can be returned.
     */
    public Record getSameAssetUUID(Record r, Keybag keybag) {
        if (r.domain == null || r.path == null)
            return null;
        String uuid = r.getAssetPublicUUID();
        if (uuid == null)
            return null;
        if (uuidToRecords == null) {
            uuidToRecords = new TreeMap<String, ArrayList<Record>>();
            for (Record other : getRecordList()) {
                if (other.domain == null || other.path == null)
                    continue;
                if (!other.isBackedUpFile())
                    continue;
                String otherUUID = other.getAssetPublicUUID();
                if (otherUUID == null)
                    continue;
                try {
                    if (!other.verifyEncryptionKey(keybag))
                        continue;
                } catch (Keybag.InvalidPasswordException e) {
                    continue;
                }
                ArrayList list = uuidToRecords.get(otherUUID);
                if (list == null) {
                    list = new ArrayList<Record>(3);
                    uuidToRecords.put(otherUUID, list);
                }
                list.add(other);
            }
        }
        ArrayList<Record> list = uuidToRecords.get(uuid);
        if (list == null)
            return null;
        Record best = null;
        for (Record other : list) {
            if (other.length.equals(r.length))
                return other;
            if (best == null || best.length.compareTo(other.length) < 0) {
                best = other;
            }
        }
        return best;
    }

    /**
     * The next getSameAssetUUID call rebuilds the map from the current record list.
     */
    public void releaseAssetMap() {
        uuidToRecords = null;
    }

    /**
     * Any non-null key counts, including the empty array that newRecord assigns;
     * hasNonEmptyEncryptionKey is the stricter test.
     */
    public boolean hasEncryptedEntries() {
        for (Record r : getRecordList()) {
            if (r.hasEncryptionKey())
                return true;
        }
        return false;
    }

    public static boolean equalOrBothNull(String a, String b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return a.equals(b);
    }

    /**
     * Uppercase output, unlike the lowercase hexcpy. Example: {0x0F, (byte)0xA0} gives "0FA0".
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) {
        return hexToBytes(hex.toCharArray());
    }

    /**
     * Two characters per byte, high nibble first, with either letter case accepted. An odd length
     * or a non-hex character throws IllegalArgumentException. Example: "0fA0" gives {0x0F,
     * (byte)0xA0}.
     */
    public static byte[] hexToBytes(char[] hex) {
        if (hex.length % 2 != 0)
            throw new IllegalArgumentException("Must pass an even number of characters.");
        int length = hex.length / 2;
        byte[] raw = new byte[length];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            raw[i] = (byte) (getHexCharValue(hex[pos++]) << 4 | getHexCharValue(hex[pos++]));
        }
        return raw;
    }

    public static byte getHexCharValue(char c) {
        if (c >= '0' && c <= '9')
            return (byte) (c - '0');
        if (c >= 'A' && c <= 'F')
            return (byte) (10 + c - 'A');
        if (c >= 'a' && c <= 'f')
            return (byte) (10 + c - 'a');
        throw new IllegalArgumentException("Invalid hex character");
    }    

    /**
     * Accepts anything Long.parseLong takes in base 16, including a leading sign, and rejects
     * empty strings and values too large for a long.
     */
    private static boolean isHexNumber(String s) {
        try {
            Long.parseLong(s, 16);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * True when every record of non-zero length has its hashed file in backupFolder; it stops at
     * the first missing file. A null list counts as verified.
     */
    public boolean verifyBackup(File backupFolder) {
        if (_recordList == null)
            return true;
        for (Record r : _recordList) {
            if (r.isDirectoryOrEmpty())
                continue;
            File backupRecord = new File(backupFolder, r.backupLocation());
            if (!backupRecord.exists())
                return false;
        }
        return true;
    }

    public boolean isEncryptedManifestDB() {
        return false;
    }
    
    /**
     * One manifest entry. The fields mirror the binary layout read by readDBRecord and written by
     * writeDB; domain and path are decoded to strings, while the other byte fields stay raw. The
     * remaining methods classify entries by domain and path prefixes, derive backup file names and
     * hashes, check stored files for readability and corruption, and wrap or unwrap per-file
     * encryption keys.
     */
    public static class Record {
        public String domain;
        public String path;
        private byte[] linkTarget;
        public byte[] dataHash;
        protected byte[] encryptionKey;
        public int mode;
        public long unknown2;
        public long inode;
        public long user;
        public long group;
        public long time1;
        public long time2;
        public long time3;
        public BigInteger length;
        public short flags;
        private ArrayList<byte[][]> props;
        /**
         * The number of bytes this record occupied in the parsed file; 0 for records built in
         * memory.
         */
        public int originalOffsetSize;
        public boolean isInsertedRecord = false;
        public ArrayList<Pair<Record,String>> dbb_children;
        
        /**
         * Cached on-disk size used by getRealFileSize; -1 means not yet measured.
         */
        private long realFileSize = -1;
        /**
         * One digest shared by getBackupLocation, shaDigestFile and shaDigestArray. All three are
         * static synchronized, so calls do not interleave their updates. digest() also resets the
         * digest for the next use.
         */
        private static MessageDigest sha1Digest;
        static {
            try {
                sha1Digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * While true, requiresDataHash returns true for every record outside the excluded domains
         * and never reaches its per-path list.
         */
        private static boolean HASH_ALWAYS = true;

        /**
         * Constants that control verifyNotCorrupt: with these values, both the readability check
         * and the directory-listing check run.
         */
        private static final boolean DO_PERMISSION_CHECK = true;
        private static final boolean DO_CAT_CHECK = false;
        private static final boolean DO_DIR_MEMBER_ADV_REPAIR = DO_PERMISSION_CHECK && true;
        private static final boolean DO_CHECKSUMS = false;
        private static final boolean DO_CONTENTS_ADV_REPAIR = false;
        
        public static final boolean DEBUG_NOT_BACKED_UP = false;
        /**
         * Bytes consumed from the start of a stream by verifyPlist and isSqliteHeader. The SQLite
         * value covers the 16-byte "SQLite format 3" header including its terminating byte.
         */
        private static final int PLIST_HEADER_BYTES = 20;
        private static final int SQLITE_HEADER_BYTES = 16;

        /**
         * Private strip switches consulted by isKnownSpuriousSystemFile; each starts false.
         */
        private static boolean IPOD_KEYCHAIN_BUG = false;
        private static boolean ITUNES_STORE_COOKIE_BUG = false;
        private static boolean STRIP_CALENDAR = false;
        private static boolean STRIP_KEYBOARD = false;
        private static boolean STRIP_ALARMS = false;
        private static boolean STRIP_PHOTOS = false;
        private static boolean STRIP_FRONTBOARD = false;
        private static boolean STRIP_MESSAGES = false;
        private static boolean STRIP_WIRELESS_DOMAIN = false;
        
        /**
         * Used by newBlankRecord and parseDebugFileList, which fill the fields themselves.
         */
        protected Record() {
        }
        
        /**
         * Decodes domain and path as UTF-8. The domain is interned so that equal domain strings
         * share one instance. The other byte arrays and the props list are stored as given,
         * without copying.
         */
        public Record(byte[] domain, byte[] path, byte[] link_targ, byte[] data_hash, byte[] encryption_key, int mode, long unknown2, long inode, long user, long group, long time1, long time2, long time3, BigInteger length, short flags, ArrayList<byte[][]> props, int offsetsize) {
            try {
                if (domain == null)
                    this.domain = null;
                else
                    this.domain = UTF8_CHARSET.decode(ByteBuffer.wrap(domain)).toString().intern();
                if (path == null)
                    this.path = null;
                else
                    this.path = UTF8_CHARSET.decode(ByteBuffer.wrap(path)).toString();
                this.linkTarget = link_targ;
                this.dataHash = data_hash;
                this.encryptionKey = encryption_key;
                this.mode = mode;
                this.unknown2 = unknown2;
                this.inode = inode;
                this.user = user;
                this.group = group;
                this.time1 = time1;
                this.time2 = time2;
                this.time3 = time3;
                this.length = length;
                this.flags = flags;
                this.props = props;
                this.originalOffsetSize = offsetsize;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Identity equality, and hashCode is not overridden to match field values. List removeAll,
         * contains and remove therefore match only the same object, never a different record with
         * an equal domain and path.
         */
        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
        
        /**
         * Formats as "domain, path, length", with placeholders for nulls and 0 for a null length.
         */
        @Override
        public String toString() {
            try {
                StringBuilder b = new StringBuilder();
                b.append(domain == null ? "null domain" : domain);
                b.append(", ");
                b.append(path == null ? "null path" : path);
                b.append(", ");
                b.append("" + (length == null ? 0 : length.longValue()));
                return b.toString();
            } catch (Exception ex) {
                return "" + ex;
            }
        }
        
        public void printItAll2(PrintStream ps) {
            ps.print(backupLocation());
            ps.print(": ");
            ps.print(domain + "--");
            ps.println(path);
            ps.flush();
        }

        public void printItAll(PrintStream ps) {
        }
        
        /**
         * Wraps getBackupLocation so that any failure surfaces unchecked.
         */
        public String backupLocation() {
            try {
                return getBackupLocation(domain, path);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * The name of a record's data file in the backup folder: the SHA-1 of "domain-path" in
         * UTF-8, formatted by %040x as 40 lowercase hex digits with leading zeros kept. A null
         * domain or path is hashed as the text "null". Example: HomeDomain with path Library/x
         * hashes the string "HomeDomain-Library/x".
         */
        public static synchronized final String getBackupLocation(String domain, String path) {
            try {
                String hash = domain + "-" + path;
                sha1Digest.update(hash.getBytes("UTF-8"));
                return String.format("%040x", new BigInteger(1, sha1Digest.digest()));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Judged by length alone, not by mode, so a zero-length regular file also counts;
         * isDirectoryOrEmpty applies the same test.
         */
        public boolean isDirectory() {
        	return length == null || length.equals(BigInteger.ZERO);
        }
        public boolean isDirectoryOrEmpty() {
        	return length == null || length.equals(BigInteger.ZERO);
        }
        
        /**
         * Tests only bit 0x4000. By the mode table in readDBRecord, that bit is also set in socket
         * (0xC000) and block device (0x6000) modes.
         */
        public boolean isFlaggedDirectory() {
            if ((mode & 0x4000) != 0)
                return true;
            return false;
        }
        
        /**
         * Any positive length means yes. When longValue is not positive, the entry counts only if
         * neither bit 0x4000 nor bit 0x2000 is set. That excludes directories and char devices but
         * includes a zero-length regular file (0x8000). A null length throws.
         */
        public boolean isBackedUpFile() {
            if (length.longValue() <= 0)
                return (mode & 0x4000) == 0 && (mode & 0x2000) == 0;
            else
                return true;
        }

        public boolean hasInternalUploadFlags() {
            return false;
        }

        public void stripInternalUploadFlags() {
        }
        
        /**
         * time3 serves as the birth time for MBDBDateNewestComparator.
         */
        public long getBirth() {
            return time3;
        }
        
        /**
         * The link target is stored raw and decoded as UTF-8 on each call.
         */
        public String getLinkTarget() {
            if (linkTarget == null)
                return null;
            try {
                return new String(linkTarget, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * True only for two fixed link target paths; any other target, or an empty one, gives
         * false.
         */
        public boolean isAppSymlink() {
            String lt = getLinkTarget();
            if (lt == null || lt.length() <= 0)
                return false;
            try {
                if ("/private/var/mobile/Library/Preferences/com.apple.PeoplePicker.plist".equals(lt))
                    return true;
                if ("/private/var/mobile/Library/Preferences/.GlobalPreferences.plist".equals(lt))
                    return true;
                
                return false;
            } catch (Exception e) {
                return false;
            }
        }


        /**
         * Rejects a record with no domain, and any path component over 255 bytes in either UTF-8
         * or the platform default charset. For domains starting with AppDomain, the whole path
         * must also be at most 1023 UTF-8 bytes, shorter than 900 characters and must not start
         * with "/". Example: an AppDomain path of 950 ASCII characters fails even though its 950
         * bytes are under the byte limit.
         */
        public boolean hasValidFilename() {
            if (domain == null)
                return false;
            if (path != null) {
                String[] split = path.split("/");
                for (int i = 0; i < split.length; i++) {
                    String str = split[i];
                    boolean tooLong = false;
                    try {
                        tooLong = str.getBytes("UTF-8").length > 255;
                    } catch (Exception e) {
                    }
                    if (tooLong || str != null && str.getBytes().length > 255)
                        return false;
                }
            }
            if (domain == null || !domain.startsWith("AppDomain"))
                return true;
            if (path != null) {
                try {
                    if (path.getBytes("UTF-8").length > 1023)
                        return false;
                } catch (Exception e) {
                }
                if (path.length() < 900 && !path.startsWith("/"))
                    return true;
                else
                    return false;
            } else {
                return true;
            }
        }
        
        public boolean hasRelativePath() {
            if (path == null || path.length() == 0)
                return false;

            // normalize collapses "." and ".." segments. A path that changes when normalized is
            // treated as relative, and so is one that climbs above the root, for which normalize
            // returns null.
            String fixed = FilenameUtils.normalize(path);
            return fixed == null || !fixed.equals(path);
        }

        /**
         * Replaces path with its normalised form. It returns false and leaves path unchanged when
         * normalisation climbs above the root or path is null.
         */
        public boolean changePathToNonRelative() {
            String fixed = FilenameUtils.normalize(path);
            if (fixed == null)
                return false;
            path = fixed;
            return true;
        }
        
        /**
         * Compares the recorded length with the size on disk. A missing file or a null length
         * passes.
         */
        public boolean checkRecordLength(File backupFolder) {
            File backupFile = new File(backupFolder, backupLocation());
            if (length != null && backupFile.exists()) {
                return length.longValue() == backupFile.length();
            }
            return true;
        }

        /**
         * A property with a null or empty name makes the record invalid; removeProperties clears
         * them all.
         */
        public boolean hasInvalidFileProperties() {
            if (props == null)
                return false;
            for (byte[][] prop : props) {
                if (prop[0] == null || prop[0].length == 0)
                    return true;
            }
            return false;
        }

        public void removeProperties() {
            if (props != null)
                props.clear();
        }
        
        /**
         * Returns the UTF-8 value of the first property named com.apple.assetsd.publicGlobalUUID
         * with a non-null value. An entry whose name is null throws inside the try and is skipped
         * by the empty catch.
         */
        public String getAssetPublicUUID() {
            if (props == null)
                return null;
            for (byte[][] prop : props) {
                try {
                    String key;
                    if (prop == null || (key = new String(prop[0], "UTF-8")) == null
                            || !key.equals("com.apple.assetsd.publicGlobalUUID") 
                            || prop[1] == null)
                        continue;
                    return new String(prop[1], "UTF-8");
                } catch (Exception e) {
                }
            }
            return null;
        }
        
        public String getAppDomain() {
            if (domain == null || !domain.startsWith("AppDomain-"))
                return null;
            return domain.substring("AppDomain-".length());
        }

        public String getGroupDomain() {
            if (domain == null || !domain.startsWith("AppDomainGroup-"))
                return null;
            return domain.substring("AppDomainGroup-".length());
        }

        public String getPluginDomain() {
            if (domain == null || !domain.startsWith("AppDomainPlugin-"))
                return null;
            return domain.substring("AppDomainPlugin-".length());
        }

        /**
         * Matches every domain beginning with AppDomain, including the Group, Plugin and
         * Placeholder variants, unlike getAppDomain's "AppDomain-" prefix.
         */
        public boolean isAppOrGroupDomain() {
            return domain != null && domain.startsWith("AppDomain");
        }
        
        /**
         * The three prefixes cannot overlap, because "AppDomainGroup-..." does not start with
         * "AppDomain-". Example: "AppDomainGroup-group.a" yields "group.a".
         */
        public String getAppOrGroupDomain() {
            String ret = getAppDomain();
            if (ret == null)
                ret = getGroupDomain();
            if (ret == null)
                ret = getPluginDomain();
            return ret;
        }

        /**
         * Verify every single folder up the chain has a record present
         */
        public boolean hasAllParents(MBDB other, TreeMap<String,Set<String>> domain2folders) {
            // Requires the domain root record (path "") and every ancestor folder of path to be
            // present in other. Folders found are cached per domain in domain2folders, so later
            // calls stop at the first ancestor already known. Example: path a/b/c checks a/b and
            // then a.
            if (domain == null)
                return true;
            if (domain != null && !domain2folders.containsKey(domain)) {
                int idx = other.findRecordIndex(domain, "");
                if (idx >= 0)
                    domain2folders.put(domain, new HashSet<String>());
                else
                    return false;
            }
            
            if (path == null)
                return true;
            Set<String> folderSet = domain2folders.get(domain);
            File pathFile = new File(path);
            for (;;) {
                pathFile = pathFile.getParentFile();
                if (pathFile == null)
                    break;
                String folder = pathFile.getPath();
                if (folder == null)
                    break;
                // File.getPath uses backslashes on non-Mac hosts, so separators are turned back
                // into slashes before looking up manifest paths.
                if (!Util.isMac())
                    folder = folder.replace("\\", "/");
                if (folderSet.contains(folder))
                    break;
                int idx = other.findRecordIndex(domain, folder);
                if (idx < 0) {
                    return false;
                }
                folderSet.add(folder);
            }
            return true;
        }

        /**
         * Streams the file through the shared digest in 2048-byte chunks and returns the 20-byte
         * SHA-1. A missing file raises RuntimeException rather than IOException.
         */
        public static synchronized byte[] shaDigestFile(File f) throws IOException {
            if (!f.exists()) {
                throw new RuntimeException("SHA Digest expected file to exist in backup: " + f.getAbsolutePath());
            }
            InputStream fis =  FileUtils.openInputStream(f);
            byte[] buf = new byte[2048];
            for (;;) {
                int read = fis.read(buf);
                if (read < 0)
                    break;
                sha1Digest.update(buf, 0, read);
            }
            IOUtils.closeQuietly(fis);
            return sha1Digest.digest();
        }
        
        public static synchronized byte[] shaDigestArray(byte[] b) {
            sha1Digest.update(b, 0, b.length);
            return sha1Digest.digest();
        }
        
        /**
         * Records that already have a hash are always rehashed; records without one get a hash
         * only when requiresDataHash says so. Returns whether a hash was written. The backup file
         * must exist, or shaDigestFile throws.
         */
        public boolean updateDataHash(File backupFiles) throws IOException {
            if (dataHash == null) {
                if (!requiresDataHash())
                    return false;
            }
            File f = new File(backupFiles, backupLocation());
            dataHash = shaDigestFile(f);
            return true;
        }
        
        /**
         * Records in CameraRollDomain, MediaDomain or any AppDomain variant never require a hash,
         * and neither do records missing a domain or path. The rest depends on HASH_ALWAYS and the
         * per-path list below.
         */
        public boolean requiresDataHash() {
            if (domain == null || path == null) {
                return false;
            }
            if (domain.equals("CameraRollDomain") || domain.equals("MediaDomain") || isAppOrGroupDomain())
                return false;

            if (HASH_ALWAYS)
                return true;
            if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Extras.db")) {
                return true;
            }
            if (domain.equals("HomeDomain") && path.equals("Library/SMS/sms.db")) {
                return true;
            }
            if (domain.equals("HomeDomain") && path.equals("Library/Calendar/Calendar.sqlitedb")) {
                return true;
            }
            if (domain.equals("HomeDomain") && path.startsWith("Library/CallHistoryDB/CallHistory")) {
                return true;
            }
            return false;
        }
        
        public void setInode(long inode) {
            this.inode = inode;
        }
        
        public long getInode() {
            return inode;
        }

        /**
         * Returns true when there is nothing to check: no backup location or no file on disk.
         * Otherwise it logs a reason and returns false when the file is unreadable, does not
         * appear in a by-name listing, cannot be opened, fails the read-through check or fails to
         * close. A file present for a record that isBackedUpFile rejects is only logged. With a
         * keybag, the stream is decrypted through EncryptionReader before it is read.
         */
        public boolean verifyNotCorrupt(File backupFolder, Keybag keybag, PrintStream ps) throws IOException {
            InputStream is;
            String bl = backupLocation();
            if (bl == null)
                return true;
            File backupFile = new File(backupFolder, bl);
            if (!backupFile.exists())
                return true;
            
            if (!isBackedUpFile()) {
                CleanerBrowser.writeRepairLog(ps, "exists not backed up file " + domain + "--" + path);
            }
            
            if (DO_PERMISSION_CHECK && !backupFile.canRead()) {
                CleanerBrowser.writeRepairLog(ps, "permission failure");
                return false;
            }

            // Looks the file up through a FileUtils directory walk instead of File.exists. It
            // matches the hashed file name and descends only into directories named like the
            // folder part of bl.
            if (DO_DIR_MEMBER_ADV_REPAIR) {
                String folder = FilenameUtils.getFullPathNoEndSeparator(bl);
                String filename = FilenameUtils.getName(bl);
                Iterator filesInFolder = FileUtils.iterateFiles(backupFolder, new NameFileFilter(filename), new NameFileFilter(folder));
                if (!filesInFolder.hasNext()) {
                    CleanerBrowser.writeRepairLog(ps, "unable to list file in folder");
                    return false;
                }   
            }
            
            boolean isEncrypted = false;
            if (keybag == null) {
                if (hasEncryptionKey())
                    isEncrypted = false; // sort of pointless - the file is opened the same way either way
                is = FileUtils.openInputStream(backupFile);
            } else {
                is = EncryptionReader.openEncryptedFileForRead(backupFile, this, keybag);
            }
            if (is == null) {
                CleanerBrowser.writeRepairLog(ps, "no stream");
                return false;
            }
            boolean status;
            if (isEncrypted && isCriticalSqlite()) {
                status = verifySqlite(is);
                if (!status)
                    CleanerBrowser.writeRepairLog(ps, "failed sqlite corrupt check");
            } else {
                status = verifyRegularFile(is);
                if (!status)
                    CleanerBrowser.writeRepairLog(ps, "failed traditional corrupt check");
            }
            try {
                is.close();
            } catch (IOException e) {
                CleanerBrowser.writeRepairLog(ps, "stream didn't close cleanly");
                return false;
            }
            return status;
        }

        /**
         * Copies the file to the null device with an external command: dd on Mac, cmd COPY
         * elsewhere. Returns true on a zero exit; any exception is printed and also yields true.
         */
        private boolean testCopyDevNull(File backupFile) {
            Map map = new TreeMap();
            map.put("FILE", backupFile);
            
            try {
                CommandLine command;
                if (Util.isMac()) {
                    command = new CommandLine("dd");
                    command.setSubstitutionMap(map);
                    // The path is given through the substitution map with quote handling off, so
                    // ${FILE} is replaced when the command line is built for execution.
                    command.addArgument("if=${FILE}", false);
                    command.addArgument("of=/dev/null");
                    command.addArgument("bs=1m");
                }else {
                    String command_str = backupFile.getAbsolutePath();
                    command = new CommandLine("cmd");
                    command.addArgument("/c");
                    command.addArgument("COPY");
                    command.addArgument(command_str);
                    command.addArgument("NUL");
                }
                
                System.out.println(command);
                    
                int result = new DefaultExecutor().execute(command);
                if (result == 0)
                    return true;
                else
                    return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }
        }

        /**
         * Same approach as testCopyDevNull, but streams the file with cat or type; exceptions
         * likewise yield true.
         */
        private boolean testCatDevNull(File backupFile) {
            Map map = new TreeMap();
            map.put("FILE", backupFile);
            
            try {
                CommandLine command;
                if (Util.isMac()) {
                    command = new CommandLine("cat");
                    command.setSubstitutionMap(map);
                    command.addArgument("${FILE}", false);
                } else {
                    String command_str = backupFile.getAbsolutePath();
                    command = new CommandLine("cmd");
                    command.addArgument("/c");
                    command.addArgument("type");
                    command.addArgument(command_str);
                }
                
                System.out.println(command);
                    
                int result = new DefaultExecutor().execute(command);
                if (result == 0)
                    return true;
                else
                    return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }
        }
        
        /**
         * Reads the stream to its end and discards the data. Only an IOException during reading
         * makes it fail.
         */
        private boolean verifyRegularFile(InputStream is) {
            try {
                byte[] buf = new byte[2048];
                for (;;) {
                    int read = is.read(buf);
                    if (read < 0)
                        break;
                }
                return true;
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * Consumes the first 20 bytes and checks the first eight for a binary or XML plist
         * signature, then reads the rest through verifyRegularFile. A short first read leaves zero
         * bytes in the buffer, which fail the signature test.
         */
        private boolean verifyPlist(InputStream is) {
            try {
                byte[] buf = new byte[PLIST_HEADER_BYTES];
                is.read(buf, 0, PLIST_HEADER_BYTES);
                String header = new String(buf, 0, 8);
                if (header == null)
                    return false;
                if (header.startsWith("bplist") || header.startsWith("<?xml"))
                    return verifyRegularFile(is);
                else
                    return false;
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Requires a full 16-byte first read that starts with "SQLite format 3". A read of 0 bytes
         * counts as a match, while -1 (an empty stream) and any short read fail.
         */
        private static boolean isSqliteHeader(InputStream is) {
            try {
                byte[] buf = new byte[SQLITE_HEADER_BYTES];
                int read = is.read(buf, 0, SQLITE_HEADER_BYTES);
                if (read == 0)
                    return true;
                if (read < 0)
                    return false;
                if (read < SQLITE_HEADER_BYTES)
                    return false;
                String header = new String(buf, 0, SQLITE_HEADER_BYTES);
                if (header.startsWith("SQLite format 3")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        
        private boolean verifySqlite(InputStream is) {
            try {
                if (!isSqliteHeader(is)) {
                    return false;
                }
                return verifyRegularFile(is);
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Used by readBackupManifest to tell a plain Manifest.db from an encrypted one. A file
         * that cannot be opened reports false, which sends it down the encrypted path.
         */
        private static boolean isSqliteFile(File f) {
            try {
                InputStream is = new FileInputStream(f);
                boolean b = isSqliteHeader(is);
                IOUtils.closeQuietly(is);
                return b;
            } catch (Exception ex) {
                return false;
            }
        }
        
        public boolean hasEncryptionKey() {
            return encryptionKey != null;
        }

        /**
         * Distinguishes a real key from the empty array that newRecord assigns.
         */
        public boolean hasNonEmptyEncryptionKey() {
            return encryptionKey != null && encryptionKey.length > 0;
        }
        
        public boolean verifyEncryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
            return getDecryptionKey(keybag) != null;
        }
        
        public byte[] getRawDecryptionKey() {
            return encryptionKey;
        }
        
        public void nukeMetadata() {
        }
        
        /**
         * The stored key is a 4-byte prefix followed by the wrapped key. Keys shorter than 4 bytes
         * give null; the rest is unwrapped by the keybag, with flags as the protection class.
         * Example: a 44-byte key built by createKeyAndEncrypt passes 40 bytes to
         * unwrapKeyForClass.
         */
        public byte[] getDecryptionKey(Keybag keybag) throws Keybag.InvalidPasswordException {
            if (encryptionKey == null)
                return null;
            if (encryptionKey.length < 4)
                return null;
            byte[] key = Arrays.copyOfRange(encryptionKey, 4, encryptionKey.length);
            return keybag.unwrapKeyForClass(flags, key);
        }

        /**
         * Argument-order convenience that forwards to the stream variant.
         */
        public File createKeyAndEncrypt(InputStream is, Keybag keybag) {
            return createKeyAndEncrypt(keybag, is);
        }

        /**
         * Builds a 44-byte stored key: flags in byte 0, three zero bytes, then up to 40 bytes of
         * pair.left from keybag.AESWrap. pair.right is the key that AESEncrypt uses to encrypt the
         * stream into a temp file deleted on exit. The new key is kept only if verifyEncryptionKey
         * can unwrap it again; otherwise encryptionKey is reset to null and null is returned.
         * Exceptions also return null.
         */
        public File createKeyAndEncrypt(Keybag keybag, InputStream is) {
            try {
                byte[] buf = new byte[4 + 40];
                buf[0] = (byte)this.flags;
                buf[1] = 0;
                buf[2] = 0;
                buf[3] = 0;

                ImmutablePair<byte[], byte[]> pair = keybag.AESWrap(flags);
                if (pair == null)
                    return null;
                File encryptedFile = File.createTempFile("encrypted", null);
                encryptedFile.deleteOnExit();
                Keybag.AESEncrypt(pair.right, is, encryptedFile);
                System.arraycopy(pair.left, 0, buf, 4, Math.min(40, pair.left.length));
                this.encryptionKey = buf;
                if (verifyEncryptionKey(keybag)) {
                    return encryptedFile;
                } else {
                    this.encryptionKey = null;
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Same key construction and check as the stream variant, but encrypts an existing file.
         */
        public File createKeyAndEncrypt(Keybag keybag, File oldfile) {
            try {
                byte[] buf = new byte[4 + 40];
                buf[0] = (byte)this.flags;
                buf[1] = 0;
                buf[2] = 0;
                buf[3] = 0;

                ImmutablePair<byte[], byte[]> pair = keybag.AESWrap(flags);
                if (pair == null)
                    return null;
                File encryptedFile = File.createTempFile("encrypted", null);
                encryptedFile.deleteOnExit();
                Keybag.AESEncrypt(pair.right, oldfile, encryptedFile);
                System.arraycopy(pair.left, 0, buf, 4, Math.min(40, pair.left.length));
                this.encryptionKey = buf;
                if (verifyEncryptionKey(keybag)) {
                    return encryptedFile;
                } else {
                    this.encryptionKey = null;
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Returns null when Util.findRecordInBackup's file for this record does not exist.
         */
        public File createKeyAndEncrypt(File backupFolder, Keybag keybag) {
            File backupFile = Util.findRecordInBackup(backupFolder, this);
            if (backupFile.exists()) {
                return createKeyAndEncrypt(keybag, backupFile);
            } else {
                return null;
            }
        }

        /**
         * True for app documents, camera roll, message files, and HomeDomain notes or a HomeDomain
         * record with a null path.
         */
        public boolean isStandardData() {
            if (domain == null)
                return false;
            if (domain.startsWith("AppDomain-"))
                return true;
            if (domain.startsWith(CAMERAROLLDOMAIN))
                return true;
            if (isSMSFile())
                return true;
            if (domain.startsWith(HOMEDOMAIN) && (path == null || path.startsWith("Library/Notes"))) // Apple notes
                return true;
            return false;
        }

        /**
         * Returns true when a record should be treated as spurious. An empty or null domain always
         * qualifies, as do a fixed set of domain/path rules; further groups apply when their
         * switch is on. Rules are checked in order and the first match returns, so a diagnostic
         * line is printed only by the rule that fires.
         */
        public boolean isKnownSpuriousSystemFile() {
            if (domain == null || domain.length() == 0)
                return true;

            if (STRIP_MESSAGES && isSMSFile())        return true;
            if (STRIP_CALENDAR && isCalendar())       return true;
            if (STRIP_PHOTOS && isCameraRoll())       return true;
            if (STRIP_FRONTBOARD && domain.equals("HomeDomain") && path != null
                    && path.startsWith("Library/FrontBoard"))  return true;
            if (STRIP_ALARMS && domain.equals("HomeDomain") && path != null
                    && path.equals("Library/Preferences/com.apple.mobiletimer.plist")) return true;
            if (STRIP_KEYBOARD && domain != null && domain.equals("KeyboardDomain") && isBackedUpFile())
                return true;
            if (STRIP_WIRELESS_DOMAIN && domain != null && domain.equals("WirelessDomain"))
                return true;
            if (IPOD_KEYCHAIN_BUG && domain != null && domain.equals("KeychainDomain") && path != null
                    && path.equals("keychain-backup.plist"))
                return true;
            
            // Under betaStepDown11to10, InstallDomain records and all message files are stripped.
            if (MBDB.betaStepDown11to10) {
                if (domain != null && domain.equals("InstallDomain"))
                    return true;
                if (isSMSFile())
                    return true;
            }
            
            // Under betaStepDown93to92, system container domains, the camera roll media analysis
            // folder and HomeDomain user configuration profiles are stripped.
            if (MBDB.betaStepDown93to92 && domain != null) {
                if (domain.startsWith("SysContainerDomain") || domain.startsWith("SysSharedContainerDomain"))
                    return true;
                if (domain.equals("CameraRollDomain") && path.startsWith("Media/MediaAnalysis"))
                    return true;
                if (domain.equals("HomeDomain") && path.startsWith("Library/UserConfigurationProfiles"))
                    return true;
            }

            // These two HomeDomain files are stripped whatever the switches say.
            if (domain != null && domain.equals("HomeDomain") && path != null) {
                if (path.equals("Library/CallLog/call_history.db")) {
                    System.out.println("Call history error");
                    return true;
                }
                if (path.equals("Library/Preferences/com.apple.icloud.findmydeviced.watch.notbackedup.plist")) {
                    return true;
                }
            }
            
            // In any AppDomain variant, the Library/Caches folder and everything under it are
            // stripped.
            if (domain != null && domain.startsWith("AppDomain")) {
                if (path.equals("Library/Caches") && isDirectory()) {
                    System.out.println("Cache folder" + this);
                    return true;
                }
                if (path.startsWith("Library/Caches/")) {
                    System.out.println("Cache file" + this);
                    return true;
                }
            }
            
            if (domain != null && domain.equals("KeyboardDomain") && path != null && path.equals("Library/Keyboard/Lexierra_ja_JP-dynamic-text.dat"))
                return true;

            if (ITUNES_STORE_COOKIE_BUG 
                    && domain != null && domain.equals("HomeDomain") && path != null && path.startsWith("Library/Cookies/com.apple.itunesstored"))
                return true;
            
            if (MBDB.iOSBetaStepDown) {
            }
            
            // Further unconditional rules: HomeKit transaction journals, placeholder app domains,
            // TonesDomain and one HomeDomain preferences file.
            if (domain != null) {
                if (domain.equals("HomeKitDomain") && path != null && path.contains("transaction-journal")) {
                    return true;
                }
                if (domain.startsWith("AppDomainPlaceholder")) {
                    return true;
                }
                if (domain.equals("TonesDomain")) {
                    return true;
                }
                if (domain.equals("HomeDomain")) {
                    if (path.equals("Library/Preferences/com.apple.coreduetd.batterysaver.state.plist"))
                        return true;
                }
            }
            
            if (PURGE_SYS_DOMAINS && domain != null && (domain.startsWith("SysContainerDomain") || domain.startsWith("SysSharedContainerDomain"))) {
                return true;
            }
            // Under JAILBREAK_REMNANTS: RootDomain preference plists outside the prefix checked
            // below (other than the global preferences file), the listed HomeDomain SpringBoard
            // files and tweak plist, any other HomeDomain Library/Preferences/ file except
            // mobilenotes ones, and TrustStore.sqlite3 in keychain domains.
            if (MBDB.JAILBREAK_REMNANTS) {
                if (domain != null && domain.equals("RootDomain")) {
                    if (path != null && path.startsWith("Library/Preferences/")) {
                        if (!path.startsWith("Library/Preferences/com.apple") && !path.equals("Library/Preferences/.GlobalPreferences.plist")) {
                            System.out.println("JAILBREAKKY" + domain + " " + path);
                            return true;
                        }
                    }
                }
                if (domain != null && domain.equals("HomeDomain")) {
                        if (path.equals("Library/SpringBoard/OriginalLockBackground.cpbitmap")
                            || path.equals("Library/SpringBoard/OriginalHomeBackground.cpbitmap")
                            || path.equals("Library/SpringBoard/OriginalLockVideo.mov")
                            || path.equals("Library/SpringBoard/LockBackgroundThumbnail.jpg")
                            || path.equals("Library/SpringBoard/LockBackground.cpbitmap")
                            || path.equals("Library/SpringBoard/IconSupportState.plist")
                            || path.equals("Library/SpringBoard/HomeBackgroundThumbnail.jpg")
                            || path.equals("Library/SpringBoard/HomeBackground.cpbitmap")
                            || path.startsWith("Library/AddressBook/com.tweakmaker-dev.3gunrestrictor.plist")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    } else if (path.startsWith("Library/Preferences/") && !path.startsWith("Library/Preferences/com.apple.mobilenotes")) {
                        return true;
                    }
                }
                if (domain.startsWith("KeychainDomain")) {
                    if (path.endsWith("TrustStore.sqlite3")) {
                        System.out.println("JAILBREAKKY" + domain + " " + path);
                        return true;
                    }
                }
                
            }
            
            // Under APN_REMNANTS, any path containing "wifi" or "radios" is stripped in every
            // domain, along with specific carrier, network configuration, configuration profile
            // and commcenter files.
            if (MBDB.APN_REMNANTS && domain != null) {
                if (path != null && (path.indexOf("wifi") >= 0 || path.indexOf("radios") >= 0)) {
                    return true;
                }
                if (domain.equals("ManagedPreferencesDomain")) {
                    if (path != null && path.equals("mobile/com.apple.managedCarrier.plist"))
                        return true;
                }
                if (domain.equals("SystemPreferencesDomain")) {
                    if (path != null && path.equals("SystemConfiguration/preferences.plist"))
                        return true;
                }
                if (domain.equals("HomeDomain")) {
                    if (path != null && path.startsWith("Library/ConfigurationProfiles")) {
                        return true;
                    }
                    if (path != null && path.indexOf("commcenter") >= 0) {
                        return true;
                    }
                }
                if (domain.equals("WirelessDomain")) {
                    if (path != null && path.indexOf("CommCenter") >= 0) {
                        return true;
                    }
                    if (path != null && path.indexOf("commcenter") >= 0) {
                        return true;
                    }
                }
            }
            if (MBDB.STRIP_ADDRESS_BOOK && isAddressBook())
                return true;
            if (MBDB.STRIP_ITUNES_ACCOUNTS && isiTunesKVS())
                return true;
            if (MBDB.STRIP_CALL_HISTORY && isCallHistory())
                return true;
            if (MBDB.SHARED_WEB_CREDENTIALS && isSharedWebCredentialsDB())
                return true;
            return false;
        }
        
        /**
         * Decides, domain by domain, whether a backed-up file is settings data that may be
         * removed. App, camera roll and media content is never deletable, and the listed
         * HomeDomain content folders are kept. Rules run top to bottom and the first decisive one
         * wins. Unlisted HomeDomain paths default to true; domains not listed print a diagnostic
         * and return false. Example: HomeDomain Library/SpringBoard/IconState.plist is kept, while
         * other SpringBoard files are deletable.
         */
        public boolean isDeletableSettingsFile() {
            if (domain == null || path == null)
                return false;
            
            if (!isBackedUpFile())
                return false;
            
            if (domain.startsWith("AppDomain"))
                return false;
            if (domain.startsWith(CAMERAROLLDOMAIN))
                return false;
            if (domain.startsWith("MobileDeviceDomain"))
                return true;
            if (domain.startsWith("RootDomain")) 
                return true;
            if (domain.startsWith("MediaDomain"))
                return false;
            if (domain.startsWith("DatabaseDomain"))
                return true;
            if (domain.startsWith("SystemPreferences")) 
                return true;
            
            // Every WirelessDomain file is deletable, whether or not its path is call history.
            if (domain.startsWith("WirelessDomain")) {
                if (path != null && path.startsWith("Library/CallHistory"))
                    return true;
                return true;
            }
            
            if (domain.startsWith("ManagedPreferences")) {
                return true;
            }
            if (domain.startsWith("HomeDomain")) {
                if (path.startsWith("Library/com.apple.itunesstored/"))
                    return false;
                if (path.startsWith("Library/Caches"))
                    return true;
                if (path.startsWith("Library/CallHistory"))
                    return true;
                if (path.startsWith("Library/Preferences/"))
                    return true;
                if (path.startsWith("Library/Keyboard"))
                    return true;
                if (path.startsWith("Library/ConfigurationProfiles"))
                    return true;
                if (path.startsWith("Library/Voicemail") || 
                        path.startsWith("Library/Calendar") || 
                        path.startsWith("Library/Notes") ||
                        path.startsWith("Library/SMS")  ||
                        path.startsWith("Library/AddressBook") ||
                        path.startsWith("Library/Safari"))
                    return false;
                if (path.startsWith("Library/TCC/TCC.db"))
                    return true;
                if (path.startsWith("Library/SpringBoard/")) {
                    return !path.contains("IconState");
                }
                if (path.startsWith("Library/BackBoard/applicationState.plist")) {
                    return true;
                }
                if (path.startsWith("Library/Passes/"))
                    return false;
                return true;
            } 
            
            if (domain.startsWith("KeychainDomain")) {
              if (path.endsWith("TrustStore.sqlite3"))
                  return true;
              return false;
            }
            System.out.println("domain: " + domain + "\npath: " + path + "\nreported size: " + length + "\n");
            return false;
        }

        /**
         * In MediaDomain, the bare "Library" folder record also counts, as the parent of the
         * message attachments.
         */
        public boolean isSMSFile() {
            if (domain == null || path == null)
                return false;
            if (domain.startsWith("MediaDomain"))
                return path.startsWith("Library/SMS") || path.equals("Library");
            else if (domain.startsWith(HOMEDOMAIN))
                return path.startsWith("Library/SMS");
            else 
                return false;
        }
        
        public boolean isVoicemail() {
            if (domain == null || path == null)
                return false;
            return domain.equals(HOMEDOMAIN) && path.startsWith("Library/Voicemail");
        }
        
        /**
         * A HomeDomain record with a null path counts as notes.
         */
        public boolean isNotes() {
            if (domain == null || !domain.startsWith(HOMEDOMAIN))
                return false;
            return (path == null || path.startsWith("Library/Notes")); // apple notes
        }

        public boolean isAddressBook() {
            if (domain.equals(HOMEDOMAIN)) {
                if (path != null && path.startsWith("Library/AddressBook"))
                    return true;
            }
            return false;
        }
        
        public boolean isiTunesKVS() {
            if (domain != null && path != null && domain.equals(HOMEDOMAIN) && path.startsWith("Library/com.apple.itunesstored"))
                return true;
            return false;
        }

        /**
         * Two HomeDomain files match. Any domain starting with KeychainDomain matches whatever its
         * path.
         */
        public boolean isSharedWebCredentialsDB() {
            if (domain != null && path != null && domain.equals(HOMEDOMAIN)) {
                if (path.equals("Library/Cookies/swcd.binarycookies") 
                        || path.equals("Library/Preferences/com.apple.SharedWebCredentials.plist"))
                    return true;
            } else if (domain.startsWith("KeychainDomain")) {
                return true;
            }
            return false;
        }

        public boolean isCallHistory() {
            if (domain == null)
                return false;
            if (path == null)
                return false;
            if (domain.equals(HOMEDOMAIN))
                return path.startsWith("Library/CallHistory") || path.startsWith("Library/CallLog");
            return false;
        }

        public boolean isCalendar() {
            if (domain == null || path == null)
                return false;
            if (domain.equals(HOMEDOMAIN))
                return path.startsWith("Library/Calendar");
            return false;
        }
        
        public boolean isCameraRoll() {
            if (domain == null)
                return false;
            return domain.equals(CAMERAROLLDOMAIN);
        }

        public boolean isRawCameraRoll() {
            if (!isCameraRoll())
                return false;
            if (path == null)
                return false;
            return path.startsWith("Media/DCIM");
        }

        /**
         * Includes the two parent folder records, so the layout file's whole folder chain is
         * selected together.
         */
        public boolean isHomeScreenLayout() {
            if (domain.equals(HOMEDOMAIN)) {
                if (path.equals("Library"))
                    return true;
                if (path.equals("Library/SpringBoard"))
                    return true;
                if (path.equals("Library/SpringBoard/IconState.plist"))
                    return true;
            }
            return false;
        }

        public boolean isWhatsApp() {
            return domain != null && domain.contains(WHATSAPP_BID);
        }

        public boolean isCriticalSqlite() {
            if (domain == null || path == null)
                return false;
            if (domain.equals("HomeDomain"))
                return path.equals("Library/Cookies/com.apple.itunesstored.2.sqlitedb")
                        || path.equals("Library/Accounts/Accounts3.sqlite");
            return false;
        }

        /**
         * The selective-edit set: message files, camera photos under Media/DCIM plus the Media
         * folder, notes, and the folders needed to avoid errors.
         */
        public boolean isPartOfSelectiveEdit() {
            return isSMSFile() || 
                    (domain.equals(CAMERAROLLDOMAIN) && path != null && (path.startsWith("Media/DCIM") || path.equals("Media")))
                    || isNotes()
                    || isNeededForNoErrors();
        }

        /**
         * Measured once and cached, so later calls ignore their backupFolder argument. File.length
         * gives 0 for a missing file, and that 0 is cached as well.
         */
        public long getRealFileSize(File backupFolder) {
            if (realFileSize < 0)
                realFileSize = new File(backupFolder, backupLocation()).length();
            return realFileSize;
        }
        
        /**
         * Health and Fitness data plus the HomeDomain device registry, backup, preferences and
         * SpringBoard shortcut entries it depends on; anything else falls back to
         * isNeededForNoErrors.
         */
        public boolean isNeededForHealthData() {
            if (domain == null)
                return false;
            if (domain.equals("HealthDomain"))
                return true;
            if (domain.equals("HomeDomain")) {
                if (path == null || path.startsWith("Library/DeviceRegistry") 
                        || path.startsWith("Library/NanoBackup"))
                    return true;
                if (path == null || path.equals("Library/Preferences")
                        || path.equals("Library/Preferences/com.apple.Fitness.plist"))
                    return true;
                if (path.startsWith("Library/Preferences") && ( path.indexOf("fitnessfriends") >= 0 || path.indexOf("com.apple.Fitness") >= 0))
                    return true;
                if (path == null || path.equals("Library/SpringBoard") || path.equals("Library/SpringBoard/ApplicationShortcuts") 
                        || path.equals("Library/SpringBoard/ApplicationShortcuts/com.apple.Fitness.plist"))
                    return true;
            }
            if (domain.indexOf("com.apple.Fitness") >= 0 || domain.indexOf("com.apple.Health") >= 0)
                return true;
            return isNeededForNoErrors();
        }
        
        /**
         * Only the domain root (empty path), Library and Library/Keyboard folder records in
         * KeyboardDomain or HomeDomain qualify.
         */
        public boolean isNeededForNoErrors() {
            if (domain == null)
                return false;
            if (path == null)
                return false;
            if (domain.equals("KeyboardDomain"))
                return path.length() == 0 || path.equals("Library") || path.equals("Library/Keyboard");
            if (domain.equals(HOMEDOMAIN))
                return path.length() == 0 || path.equals("Library") || path.equals("Library/Keyboard");
            return false;
        }

        /**
         * One shared detector, used for content sniffing by isUnencryptedRaw.
         */
        private static final Tika tika = new Tika();
        private String detectMimeTypeInFolder(File backupfiles) {
            return detectMimeTypeWithFile(Util.findRecordInBackup(backupfiles, this));
        }
        
        private String detectMimeTypeWithFile(File f) {
            try {
                return tika.detect(f);
            } catch (IOException ex) {
                System.out.println("Unable to detect for " + domain + "-" + path);
                return null;
            }
        }

        /**
         * True only when the MIME type detected from the stored file's content agrees with the
         * media kind that Util infers from the path. Other paths, or a failed detection, give
         * false.
         */
        public boolean isUnencryptedRaw(File backupFiles) {
            if (Util.isImage(path)) {
                String mimetype = detectMimeTypeInFolder(backupFiles);
                if (mimetype != null && mimetype.startsWith("image"))
                    return true;
            } else if (Util.isVideo(path)) {
                String mimetype = detectMimeTypeInFolder(backupFiles);
                if (mimetype != null && mimetype.startsWith("video"))
                    return true;
            }
            return false;
        }

    }

    /**
     * Maps a record to a display category label. Examples: MediaDomain with Library/SMS/x gives
     * "Text/iMessages and attachments"; AppDomain-com.x gives "Documents for com.x";
     * CameraRollDomain with Media/DCIM/100/a.jpg gives "Camera Photos". Unmatched cases and a null
     * path return the domain itself, and a null domain gives "NullDomain".
     */
    public static String getBreakoutDomain(String domain, String path) {
        if (domain == null)
            return "NullDomain";
        if (path == null)
            return domain;

        if (domain.equals("MediaDomain")) {
            if (path.startsWith("Library/SMS")) {
                return "Text/iMessages and attachments";
            } else if (path.startsWith("Media/Recordings")) {
                return "Voice Recordings";
            }
        }
        
        if (domain.startsWith("AppDomain-")) {
            return "Documents for " + domain.substring("AppDomain-".length());
        }
        if (domain.equals("CameraRollDomain")) {
            if (path != null && (path.startsWith("Media/DCIM") || path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM"))) {
                return "Camera Photos";
            } else if (path != null && path.startsWith("Media/PhotoData/Thumbnails")) {
                return "Photo Album Thumbnails";
            } else {
                return "Photo Album Data";
            }
        }
        
        return domain;
    }

    
    /**
     * Writes only the low 8 bits, mirroring readu8.
     */
    public static void writeu8(OutputStream os, short val) throws IOException {
        os.write(val & 0xFF);
    }

    /**
     * Big-endian, mirroring readu16; bits above 16 are dropped. Example: 258 writes 01 02.
     */
    public static void writeu16(OutputStream os, int val) throws IOException {
        os.write((val & 0xFF00) >> 8);
        os.write(val & 0xFF);
    }

    /**
     * Big-endian, mirroring readu32; bits above 32 are dropped.
     */
    public static void writeu32(OutputStream os, long val) throws IOException {
        os.write((int) ((val & 0xFF000000L) >> 24));
        os.write((int) ((val & 0x00FF0000L) >> 16));
        os.write((int) ((val & 0x0000FF00L) >> 8));
        os.write((int) (val & 0x000000FFL));
    }

    /**
     * Masks out each byte with a 9-byte BigInteger whose leading zero keeps the mask positive,
     * shifts it down, and writes the most significant byte first to mirror readu64. Example: 258
     * writes six zero bytes, then 01 02.
     */
    public static void writeu64(OutputStream os, BigInteger val) throws IOException {
        BigInteger b1 = val.and(new BigInteger(new byte[]{0, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0}));
        BigInteger b2 = val.and(new BigInteger(new byte[]{0, 0, (byte) 0xFF, 0, 0, 0, 0, 0, 0}));
        BigInteger b3 = val.and(new BigInteger(new byte[]{0, 0, 0, (byte) 0xFF, 0, 0, 0, 0, 0}));
        BigInteger b4 = val.and(new BigInteger(new byte[]{0, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0}));
        BigInteger b5 = val.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0}));
        BigInteger b6 = val.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, 0, (byte) 0xFF, 0, 0}));
        BigInteger b7 = val.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0}));
        BigInteger b8 = val.and(new BigInteger(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF}));
        writeu8(os, b1.shiftRight(56).shortValue());
        writeu8(os, b2.shiftRight(48).shortValue());
        writeu8(os, b3.shiftRight(40).shortValue());
        writeu8(os, b4.shiftRight(32).shortValue());
        writeu8(os, b5.shiftRight(24).shortValue());
        writeu8(os, b6.shiftRight(16).shortValue());
        writeu8(os, b7.shiftRight(8).shortValue());
        writeu8(os, b8.shortValue());
    }

    /**
     * Mirrors readBinStr: null becomes the 0xFFFF marker, otherwise a 16-bit length followed by
     * the bytes.
     */
    private static void writeBinStr(OutputStream os, byte[] dat) throws IOException {
        if (dat == null) {
            writeu16(os, 0xFFFF);
        } else {
            writeu16(os, dat.length);
            os.write(dat, 0, dat.length);
        }
    }

    private static void writeBinStr(OutputStream os, String str) throws IOException {
        if (str == null) {
            writeBinStr(os, (byte[])null);
        } else {
            writeBinStr(os, str.getBytes("UTF-8"));
        }
    }

    public String getProperFilename() {
        return MBDB_FILENAME;
    }
    
    /**
     * Writes the 6-byte header and then every record, with the same field order and widths that
     * readDBRecord reads. Every record needs a non-null props list, because its size is written
     * for each record. Any IOException is rethrown unchecked.
     */
    public void writeDB(File out) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
            // Four signature bytes and two version bytes; this is why parsing starts at offset 6.
            bos.write(new byte[]{'m', 'b', 'd', 'b', 5, 0}, 0, 6);
            for (int i = 0; i < _recordList.size(); i++) {
                Record r = _recordList.get(i);

                writeBinStr(bos, r.domain);
                writeBinStr(bos, r.path);
                writeBinStr(bos, r.linkTarget);
                writeBinStr(bos, r.dataHash);
                writeBinStr(bos, r.encryptionKey);
                writeu16(bos, r.mode);
                writeu32(bos, r.unknown2);
                writeu32(bos, r.inode);
                writeu32(bos, r.user);
                writeu32(bos, r.group);
                writeu32(bos, r.time1);
                writeu32(bos, r.time2);
                writeu32(bos, r.time3);
                writeu64(bos, r.length);
                writeu8(bos, r.flags);
                writeu8(bos, (short) r.props.size());
                if (r.props != null) {
                    for (int j = 0; j < r.props.size(); j++) {
                        byte[][] props = r.props.get(j);
                        writeBinStr(bos, props[0]);
                        writeBinStr(bos, props[1]);
                    }
                }
            }
            bos.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    
    /**
     * Simple search that returns the first position at or after skip where seekBytes occurs, or
     * -1; skip must not be negative.
     */
    public static int indexOf(byte[] input, byte[] seekBytes, int skip) {
        for (int i = skip; i < input.length - seekBytes.length; i++) {
            boolean ok = true;
            for (int j = 0; j < seekBytes.length; j++) {
                if (input[i + j] != seekBytes[j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }
    
    
	/**
	 * addRealRecord keeps rec's data hash, while addFakeRecord replaces it with a placeholder;
	 * both run the same insertion logic.
	 */
	public void addRealRecord(Record rec, HashSet<Long> usedIdents) {
        addFakeRecord(rec, usedIdents, false);
    }
    public void addFakeRecord(Record rec, HashSet<Long> usedIdents) {
        addFakeRecord(rec, usedIdents, true);
	}

    /**
     * Inserts rec with everything a reader expects above it. A missing domain root record (path
     * "") goes to the front of the list. Each missing ancestor folder of rec.path is then added,
     * and rec itself is appended unless the same domain and path already exist. Each inserted
     * record takes a fresh inode from usedIdents. rec.path must be non-null. Example: path
     * a/b/c.txt adds folder a/b and then folder a, if they are absent.
     */
    public void addFakeRecord(Record rec, HashSet<Long> usedIdents, boolean isFake) {
        if (isFake) {
            rec.dataHash = new byte[]{0,0,0,0,0};
        }
        if (rec.domain != null && findRecordIndex(rec.domain, "") < 0) {
            Record r2 = newRecord(rec.domain, "", true);
            r2.inode = getUnusedIdent(usedIdents);
            // Index 0 puts the domain root ahead of every record in the list.
            _recordList.add(0, r2);
            System.out.println("Adding new domain record: " + rec.domain);
        }
        ArrayList<Record> insertedRecordList = new ArrayList<Record>();
        File path = new File(rec.path);
        while (true) {
            path = path.getParentFile();
            if (path == null)
                break;
            String path2 = path.getPath();
            if (path2 == null)
                break;
            if (!Util.isMac())
                path2 = path2.replace("\\", "/");
            int idx;
            if ((idx = findRecordIndex(rec.domain, path2)) < 0) {
                Record r2 = newRecord(rec.domain, path2, false);
                r2.inode = getUnusedIdent(usedIdents);
                // Inserting at the first same-domain record whose path has this folder as a prefix
                // makes a folder precede the entries under it. Example: adding "a" after "a/b"
                // places "a" in front of it.
                idx = findFirstRecordPrefix(r2.domain, r2.path);
                System.out.println("Adding new parent record [" + idx + "]: " + r2.domain + " -- " + r2.path);
                _recordList.add(idx, r2);
            }
        }
        if (findRecordIndex(rec.domain, rec.path) < 0) {
            rec.inode = getUnusedIdent(usedIdents);
            _recordList.add(rec);
        }
    }

	/**
	 * These are the inode values of every record, used as the set of
	 * identifiers already taken.
	 */
	public HashSet<Long> getUsedIdents() {
        HashSet<Long> set = new HashSet<Long>();
        for (Record rec : getRecordList()) {
            set.add(rec.inode);
        }
        return set;
    }

    /**
     * Returns the smallest value, counting up from the fixed start, that is not in usedIdents, and
     * adds it to the set. Repeated calls with the same set therefore never return the same value.
     */
    public static long getUnusedIdent(HashSet<Long> usedIdents) {
        for (long i = 10169;; i++) {
            Long val = i;
            if (!usedIdents.contains(val)) {
                usedIdents.add(val);
                return i;
            }
        }
    }
    

    public boolean hasDuplicates() {
        for (int i = 0; i < _recordList.size(); i++) {
            Record rec = _recordList.get(i);
            int i2 = findRecordIndexStartingAt(rec.domain, rec.path, i + 1);
            if (i2 >= 0)
                return true;
        }
        return false;
    }

    /**
     * Compares every pair of records by inode. A shared inode is tolerated only when both records
     * are in the listed domains and neither is a backed-up file; each shared pair is printed,
     * tolerated or not.
     */
    public boolean hasDuplicateIdentifiers() {
        for (int i = 0; i < _recordList.size(); i++) {
            Record rec = _recordList.get(i);
            if (hasDuplicateIdentifiers(rec, i + 1))
                return true;
        }
        return false;
    }

    
    /**
     * Domains in which records of directories and empty entries may share an inode without being
     * reported.
     */
    private static String[] duplicateDomainsOK = new String[] {"MediaDomain", "HomeDomain", "KeyboardDomain", "CameraRollDomain", "HealthDomain", "HomeKitDomain"};
    private static boolean isOKDuplicateIdents(Record rec1, Record rec2) {
        if (rec1.domain == null || rec2.domain == null)
            return false;
        if (!ArrayUtils.contains(duplicateDomainsOK, rec1.domain))
            return false;
        if (!ArrayUtils.contains(duplicateDomainsOK, rec2.domain))
            return false;
        if (rec1.isBackedUpFile())
            return false;
        if (rec2.isBackedUpFile())
            return false;
        return true;
    }
    
    public boolean hasDuplicateIdentifiers(Record rec, int i) {
        for (; i < _recordList.size(); i++) {
            Record rec2 = _recordList.get(i);
            if (rec.inode == rec2.inode) {
                System.out.print("duplicate ids:\n\t" + rec + "\n\t" + rec2);
                if (!isOKDuplicateIdents(rec, rec2)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean hasNeededKeyboardDirectories() {
        if (findRecord("KeyboardDomain", "Library/Keyboard") != null)
            return true;
        else if (findRecord("HomeDomain", "Library/Keyboard") != null)
            return true;
        return false;
    }
    
    
    /**
     * Returns a new, unattached Library/Keyboard folder record, or null when that record already
     * exists. It goes in KeyboardDomain when that domain or HealthDomain has a root record, and in
     * HomeDomain otherwise. The caller must add it to the list, and its inode is still 0.
     */
    public Record computeNeededKeyboardDirectories() {
        boolean useKeyboardDomain = false;
        for (String domain: new String[] { "KeyboardDomain" , "HealthDomain"}) {
            Record rec = findRecord(domain, "");
            if (rec != null) {
                useKeyboardDomain = true;
                break;
            }
        }
        Record domain_record;
        if (useKeyboardDomain) 
            domain_record = newRecord("KeyboardDomain", "Library/Keyboard", false);
        else 
            domain_record = newRecord("HomeDomain", "Library/Keyboard", false);
        if (findRecord(domain_record.domain, domain_record.path) == null)
            return domain_record;
        return null;
    }
    
    
    
    public Record findOrMakePurplebuddy() {
        return findOrMake("HomeDomain", "Library/Preferences/com.apple.purplebuddy.plist");
    }

    public Record findOrMakeStoreAcctCache() {
        return findOrMake("HomeDomain", "Library/Cookies/com.apple.itunesstored.2.sqlitedb");
    }
    
    /**
     * A newly made record is not added to the list; the caller must insert it, for example through
     * addRealRecord.
     */
    public Record findOrMake(String domain, String path) {
        Record r = findRecord(domain, path);
        if (r == null) {
            r = newRecord(domain, path);
        }
        return r;
    }

    /**
     * Orders records by getBirth (time3) in descending order, so larger birth values come first.
     */
    public static class MBDBDateNewestComparator implements Comparator<Record> {

        @Override
        public int compare(Record o1, Record o2) {
            return (int)(o2.getBirth() - o1.getBirth());
        }
    }
}
