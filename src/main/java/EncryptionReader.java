import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Static password caches live only in memory for the life of the process; they are keyed by backup
 * path or by lower-cased device uuid, and the maps are not synchronized.
 */
public class EncryptionReader
{
    // in-memory passwords of encrypted backups we have seen before
    private static final Map<String,ArrayList<String>> knownPasswords = new TreeMap<String,ArrayList<String>>(); // by UUID
    private static final Map<String,String> passwordsForBackups = new TreeMap<String,String>(); // by path
    private static final Map<String,ImmutablePair<String,byte[]>> derivedPasswordForBackups = new TreeMap<String,ImmutablePair<String,byte[]>>(); // by path
    /**
     * Each entry pairs the raw password with the key derived from it, so a cached key can be used
     * without running the derivation again.
     */
    private static final Map<String,ArrayList<ImmutablePair<String,byte[]>>> knownDerivedPasswords =
            new TreeMap<String,ArrayList<ImmutablePair<String,byte[]>>>(); // by UUID
    public static final String MANIFEST_PLIST = "Manifest.plist";
    // switch for trying a blank password automatically (currently off)
    private static final boolean GUESS_EMPTY_PASSWORD = false;
    // make a temp record (not existing on disk)
    public static MBDB.Record makeTempRecord(final String domain, final String removeDomainFromPath,
                                             final byte[] encryptionKey, final short flags, final MBDB mbdb)
    {
        MBDB.Record r = mbdb.newRecord(domain, removeDomainFromPath);
        r.encryptionKey = encryptionKey;
        r.flags = flags;
        return r;
    }


    // boxed flags variant, null flags become 0
    public static MBDB.Record makeTempRecord(final String domain, final String removeDomainFromPath,
                                             final byte[] encryptionKey, final Short flagsBoxed, final MBDB mbdb)
    {
        return makeTempRecord(domain, removeDomainFromPath, encryptionKey, (flagsBoxed==null ? (short)0 : flagsBoxed),
                mbdb);
    }

    /**
     * True if the record has a decryption key in the keybag, or the keybag rejects it
     */
    public static boolean isThisFileEncrypted(final MBDB.Record r, final Keybag keybag)
    {
        // A null keybag is taken as an unencrypted backup, whatever the record says.
        if (keybag == null) // for unencrypted backup as discovered prematurely
        {
            return false;
        }
        try
        {
            return r.getDecryptionKey(keybag) != null;
        }
        catch (final Keybag.InvalidPasswordException ivpe)
        {
            return true;
        }
    }

    /**
     * Open file for read
     */
    public static InputStream openEncryptedFileForRead(final File file, final MBDB.Record r, final Keybag keybag)
    {
        // doesn't exist
        if (r == null || !file.exists()) {return null;}

        try
        {
            if (keybag == null) // for unencrypted backup as discovered prematurely
            {
                return FileUtils.openInputStream(file);
            }

            final byte[] key = r.getDecryptionKey(keybag);

            if (key == null) // this resource is not encrypted
            {
                return FileUtils.openInputStream(file);
            }

            //this resource is encrypted...decrypt it on us
            return Keybag.AESDecrypt(key, file);

        }
        catch (Keybag.InvalidPasswordException e)
        {
            System.out.println("encrypted with the wrong password?");
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            // Other I/O failures are wrapped unchecked, so this overload declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds record with mbdb, with given file
     * If keybag is null we assume unencrypted backup
     * and do not have to look up keys (that's the mbdb)
     * so it could be null
     */
    public static InputStream openEncryptedFileForRead(final File file, final String domain,
                                                       final String removeDomainFromPath,
                                                       final MBDB mbdb, final Keybag keybag) throws IOException
    {
        if (!file.exists())
        {
            return null;
        }

        // Without a keybag mbdb is never touched, so it may be null here.
        if (keybag == null) // for unencrypted backup as discovered
        {
            return FileUtils.openInputStream(file);
        }

        final MBDB.Record r = mbdb.findRecord(domain, removeDomainFromPath);
        return openEncryptedFileForRead(file, r, keybag);
    }

    /**
     * Opens a file of a backup, asking for the backup password if needed
     */
    public static InputStream openEncryptedFileForRead(final File file, final String domain,
                                                       final String removeDomainFromPath, MBDB mbdb) throws IOException
    {
        // get the key
        final File backupFolder = file.getParentFile();

        final ImmutablePair<Keybag,Boolean> keyPair = EncryptionReader.getKeybag(backupFolder,
                "Please enter the password for this backup", "or cancel.");

        // getKeybag never returns a null right value, so unboxing here is safe from a null; a
        // cancel shows up as right true with left null.
        final boolean isEncrypted = keyPair.right.booleanValue();

        // not encrypted, just open file
        if (!isEncrypted)
        {
            return FileUtils.openInputStream(file);
        }

        // otherwise open with correct key
        final Keybag keybag = keyPair.left;

        if (keybag == null) // failed to get key (cancelled)
        {
            return null;
        }

        // don't have mbdb, get it
        if (mbdb == null)
        {
            // Loads the manifest only when encryption is confirmed and the caller passed none.
            mbdb = MBDB.readBackupManifest(backupFolder);
        }

        return EncryptionReader.openEncryptedFileForRead(file, domain, removeDomainFromPath, mbdb, keybag);
    }

    /**
     * Decrypt file, writing to a separate file
     */
    public static void decryptFile(final File file, final MBDB.Record r, final Keybag keybag,
                                   final File destinationFile) throws IOException, BadPaddingException
    {
        if (!file.exists())
        {
            throw new FileNotFoundException("original file missing: " + file.getAbsolutePath());
        }

        // open file
        InputStream in = EncryptionReader.openEncryptedFileForRead(file, r, keybag);
        // The output is opened, which creates or truncates destinationFile, before the input is
        // checked, so a failed open still leaves an empty destination file behind.
        FileOutputStream out = FileUtils.openOutputStream(destinationFile);
        if (in == null)
        {
            if (out != null)
            {
                IOUtils.closeQuietly(out);
            }

            throw new IOException("input stream not opened: " + file.getAbsolutePath());
        }

        if (out == null)
        {
            if (in != null)
            {
                IOUtils.closeQuietly(in);
            }

            throw new IOException("output stream not opened: " + destinationFile.getAbsolutePath());
        }

        //copies
        try {
            PDB.copyFileStreams(in, out);
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }

    }

    /**
     * Parses the plist stored for a record, decrypting it if a keybag is given
     */
    public static NSObject parsePlist(Keybag keybag, final File backupFolder, final MBDB.Record r) throws Exception
    {
        // target file
        File file = Util.findRecordInBackup(backupFolder, r);
        InputStream in = null;

        // A missing file, or an encrypted file that fails to open, returns null instead of
        // throwing.
        if (file != null && file.exists())
        {
            if (keybag != null) // encrypted backup, use decrypt method to open
            {
                in = openEncryptedFileForRead(file, r, keybag);
            }
            else // unencrypted backup
            {
                in = FileUtils.openInputStream(file);
            }
        }

        if (in == null)
        {
            return null;
        }

        try {
            return PropertyListParser.parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads an IsEncrypted entry given as number/bool or as "yes"/"true" string
     */
    public static boolean isEncryptedAsBoolean(NSObject nsob)
    {
        if (nsob == null) {return false;}

        if (nsob instanceof NSNumber)
        {
            return ((NSNumber)nsob).boolValue();
        }
        else if (nsob instanceof NSString)
        {
            String payload = ((NSString)nsob).toString();
            if (payload.equalsIgnoreCase("yes") || payload.equalsIgnoreCase("true"))
            {
                return true;
            }
            return false;
        }

        // Any type other than number or string, such as a date or dict, throws; callers that catch
        // Exception treat this as not encrypted.
        throw new RuntimeException("Expected num/bool encryption entry. Got: " + nsob);
    }

    /**
     * Manifest in the Snapshot folder is preferred over the one in the backup folder
     */
    public static File getManifestPlist(final File backupFolder)
    {
        // The Snapshot copy is checked first, so it wins when both manifests exist.
        final File snapfile = new File(backupFolder, "Snapshot/" + MANIFEST_PLIST);
        if (snapfile.exists())
        {
            return snapfile;
        }

        final File file = new File(backupFolder, MANIFEST_PLIST);
        if (file.exists())
        {
            return file;
        }

        return null;
    }

    /**
     * @param newPasswordEnabled If this is true, don't ask for a backup password if
     *                           this backup is in fact encrypted
     * Left value is decrypted keybag, or null if user cancels and it's encrypted
     *      (or encrypted and we don't want to ask about it, newPasswordEnabled)
     * Right value is true or false if this backup is encrypted
     *                        (or true and null-left in special case, see above)
     */
    public static ImmutablePair<Keybag,Boolean> getKeybag(
            final File backupFolder, final String msg, final String lastline)
    {
        return getKeybag(backupFolder, msg, lastline, false);
    }

    public static ImmutablePair<Keybag,Boolean> getKeybag(
            final File backupFolder, final String msg, final String lastline, final boolean newPasswordEnabled)
    {
        // not a folder/backup
        if (!backupFolder.isDirectory())
        {
            return new ImmutablePair<Keybag,Boolean>(null, false);
        }

        // right place?
        final File file = getManifestPlist(backupFolder);

        // nope
        if (file == null)
        {
            return new ImmutablePair<Keybag,Boolean>(null, false);
        }

        return EncryptionReader.getKeybagFromFile(file, msg, lastline, newPasswordEnabled, backupFolder);
    }

    /**
     * Reads the manifest plist and gets its keybag, see getKeybag
     */
    public static ImmutablePair<Keybag,Boolean> getKeybagFromFile(final File file, final String msg,
                                                         final String lastline,
                                                         final boolean newPasswordEnabled,
                                                         final File backupFolder)
    {
        try
        {
            NSDictionary dd = (NSDictionary)PropertyListParser.parse(file);
            // Calls the private overload; a manifest that can't be parsed, or isn't a dict, is
            // reported as not encrypted with no keybag.
            return getKeybagFromFile(dd, msg, lastline, newPasswordEnabled, backupFolder);
        }
        catch (final Exception e)
        {
            return new ImmutablePair<Keybag,Boolean>(null, false);
        }
    }

    /**
     * Tries remembered passwords first, then prompts until a password works or the user cancels
     */
    private static ImmutablePair<Keybag,Boolean> getKeybagFromFile(
            final NSDictionary dd, String msg, final String lastline, final boolean newPasswordEnabled,
            final File backupFolder)
    {
        final boolean encrypted;

        try
        {
            // get is encrypted entry
            final NSObject isEncrypted = dd.objectForKey("IsEncrypted");

            encrypted = (isEncrypted == null) ? false : EncryptionReader.isEncryptedAsBoolean(isEncrypted);

            // return if not encrypted
            if (!encrypted)
            {
                return new ImmutablePair<Keybag,Boolean>(null, false);
            }

            // encrypted but prompting not wanted
            if (newPasswordEnabled)
            {
                return new ImmutablePair<Keybag,Boolean>(null, true);
            }

            // device info section
            String deviceUuid = null;
            String additionalDeviceDescription = null;
            // we really hope it's a dict...

            try
            {
                final NSDictionary lockdown = (NSDictionary)dd.objectForKey("Lockdown");

                final NSString u = (NSString)lockdown.objectForKey("UniqueDeviceID");
                // Lower-cased so that keys in the uuid maps match the lower-casing in
                // rememberPassword and in the getters.
                deviceUuid = u.toString().toLowerCase();

                // description block
                final NSString nsdeviceName = (NSString)lockdown.objectForKey("DeviceName");

                final NSDate nsdate = (NSDate)dd.objectForKey("Date");

                final StringBuilder sb = new StringBuilder(100);

                if (nsdeviceName != null)
                {
                    sb.append("(Backup password is from ");
                    sb.append(nsdeviceName.toString());

                    // date
                    if (nsdate != null)
                    {
                        final Date date = nsdate.getDate();

                        if (date != null)
                        {
                            final DateFormat   dateFormat   = DateFormat.getInstance();
                            sb.append(", ");
                            sb.append(dateFormat.format(date));
                        }
                    }

                    sb.append(')');
                    additionalDeviceDescription = sb.toString();
                }
            }
            catch (final Throwable t)
            {
                // incomplete device info, don't use any of it
                deviceUuid = null;
                additionalDeviceDescription = null;
            }

            // the encrypted keybag
            final NSData nsData = (NSData)dd.objectForKey("BackupKeyBag");

            if (nsData != null)
            {
                // try the cached derived keys first
                final String backupPath = backupFolder.getAbsolutePath();


                final ArrayList<ImmutablePair<String,byte[]>> derivedKeys =
                        EncryptionReader.getDerivedPasswords(backupPath, deviceUuid);

                // Cached derived keys go before anything that needs a raw password; the path entry
                // is tried first, then every key stored under the device uuid. A match returns
                // before any wait dialog is shown.
                for (ImmutablePair<String,byte[]> derivedKey : derivedKeys)
                {
                    try
                    {
                        final byte[] derivedBytes = derivedKey.right;
                        final String passwordString = derivedKey.left;

                        final Keybag keybag = new Keybag(nsData, derivedBytes);

                        // remember this password existed for this backup
                        EncryptionReader.rememberPassword(backupPath, deviceUuid,
                                passwordString, derivedBytes);

                        // Because rememberPassword is handed both the path and the uuid, each
                        // successful cached key is added to the device list again, so
                        // knownDerivedPasswords can hold the same pair more than once.
                        return new ImmutablePair<Keybag,Boolean>(keybag, true);
                    }
                    catch (Exception e)
                    {
                        continue;
                    }
                }

                JFrame waitDialog = null;

                if (additionalDeviceDescription == null)
                {
                    waitDialog = createWaitDialog(new String[]{"Processing backup encryption using password(s)",
                            "you've already entered."});
                }
                else
                {
                    waitDialog = createWaitDialog(new String[]{"Processing backup encryption using password(s)",
                            "you've already entered.", additionalDeviceDescription});
                }

                // try the current password for this backup
                if (backupFolder != null)
                {
                    // The raw password remembered for this exact path, possibly from an earlier
                    // run that had no derived key.
                    final String password = passwordsForBackups.get(backupFolder.getAbsolutePath());
                    if (password != null)
                    {
                        try
                        {
                            final Keybag keybag = new Keybag(nsData, password);
                            if (waitDialog != null)
                            {
                                waitDialog.dispose();
                                waitDialog = null;
                            }
                            //When we have a raw password, we want to remember derived password too
                            EncryptionReader.rememberPassword(null, deviceUuid, password, keybag.getDerivedKey());
                            return new ImmutablePair<Keybag,Boolean>(keybag, true);
                        }
                        catch (Exception e)
                        {
                            //try the next one
                        }
                    }
                }

                // if device uuid given, try every password that has been successfully used on this device
                if (deviceUuid != null)
                {
                    final ArrayList<String> passwords = EncryptionReader.knownPasswords.get(deviceUuid);

                    if (passwords != null)
                    {
                        for (final String password : passwords)
                        {
                            try
                            {
                                final Keybag keybag = new Keybag(nsData, password);

                                if (waitDialog != null)
                                {
                                    waitDialog.dispose();
                                    waitDialog = null;
                                }

                                // remember this password existed for this backup
                                EncryptionReader.rememberPassword(backupFolder.getAbsolutePath(), null,
                                        password, keybag.getDerivedKey());


                                return new ImmutablePair<Keybag,Boolean>(keybag, true);
                            }
                            catch (Exception e)
                            {
                                //try the next one
                            }
                        }
                    }
                }

                //remove wait dialog
                if (waitDialog != null)
                {
                    waitDialog.dispose();
                    waitDialog = null;
                }

                // ask the user until a password works or they cancel
                while (true)
                {
                    System.out.println("prompting...");
                    final String password = getPasswordOrNull(msg, lastline, additionalDeviceDescription);

                    // user bailed
                    if (password == null)
                    {
                        // Cancel gives right true with left null: encrypted but not opened.
                        return new ImmutablePair<Keybag,Boolean>(null, true);
                    }

                    try
                    {
                        //will take a long time on ios 10.2 and later
                        waitDialog = createWaitDialog(new String[]{"Checking password... This will take a",
                                "moment for iOS 10.2 and later backups!"});

                        // This is where a wrong password shows up, as an exception from the Keybag
                        // constructor; the catch below disposes the wait dialog before prompting
                        // again.
                        final Keybag keybag = new Keybag(nsData, password);

                        waitDialog.dispose();
                        waitDialog = null;

                        // remember this password existed for this backup
                        EncryptionReader.rememberPassword((backupFolder != null) ? backupFolder.getAbsolutePath() : null,
                                deviceUuid, password, keybag.getDerivedKey());

                        return new ImmutablePair<Keybag,Boolean>(keybag, true);
                    }
                    catch (Exception e)
                    {
                        if (waitDialog != null)
                        {
                            waitDialog.dispose();
                            waitDialog = null;
                        }

                        e.printStackTrace();
                        // give error message on the next prompt
                        msg = "Incorrect backup password, please try again.";
                    }
                }
            }

            // encrypted but no keybag
            return new ImmutablePair<Keybag,Boolean>(null, true);
        }
        catch (Exception e)
        {
            // Any parse or cast failure outside the inner try, such as IsEncrypted having an
            // unexpected type, is reported as not encrypted.
            return new ImmutablePair<Keybag,Boolean>(null, false);
        }
    }

    /**
     * Get key from file
     */
    public static byte[] getManifestKeyFromFile(final File manifestFile)
    {
        try
        {
            final NSDictionary dip = (NSDictionary)PropertyListParser.parse(manifestFile);

            final NSData keyObject = (NSData)dip.get("ManifestKey");

            if (keyObject == null) {return null;}


            return keyObject.bytes();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Remember a password if a given backup turns out to be encrypted
     * with it, by backup path and by device uuid.
     */
    public static void rememberPassword(final String backupPath, String deviceUuid, String password, byte[] derivedKey)
    {
        // Derived keys are always stored together with their password string; a derived key with
        // no password throws in either branch. Device lists only ever grow and may hold
        // duplicates.
        if (deviceUuid != null)
        {
            deviceUuid = deviceUuid.toLowerCase();
        }

        // remember the password.  keep all we know by device uuid
        if (backupPath != null)
        {
            if (password != null) {passwordsForBackups.put(backupPath, password);}
            if (derivedKey != null)
            {
                if (password == null)
                {
                    throw new RuntimeException("Need string key for derived key");
                }
                // One entry per path, so a later password for the same path replaces the earlier
                // one.
                derivedPasswordForBackups.put(backupPath,
                        new ImmutablePair<String,byte[]>(password, derivedKey));
            }
        }

        if (deviceUuid != null)
        {
            //the password itself
            if (password != null)
            {
                ArrayList<String> passwordsList = knownPasswords.get(deviceUuid);

                if (passwordsList == null) // first password with this uuid
                {
                    passwordsList = new ArrayList<String>();
                    knownPasswords.put(deviceUuid, passwordsList);
                }

                passwordsList.add(password);
            }

            if (derivedKey != null)
            {
                if (password == null)
                {
                    throw new RuntimeException("Need string key for derived key");
                }


                ArrayList<ImmutablePair<String,byte[]>> derivedPasswords = knownDerivedPasswords.get(deviceUuid);

                if (derivedPasswords == null) // first password with this uuid
                {
                    derivedPasswords = new ArrayList<ImmutablePair<String,byte[]>>();
                    knownDerivedPasswords.put(deviceUuid, derivedPasswords);
                }

                // remember string and key
                derivedPasswords.add(new ImmutablePair(password, derivedKey));

            }
        }

    }

    /**
     * Returns possibly-empty list if none
     */
    public static ArrayList<ImmutablePair<String,byte[]>> getDerivedPasswords(String backupPath, String deviceUuid)
    {
        if (deviceUuid != null)
        {
            deviceUuid = deviceUuid.toLowerCase();
        }

        // Path entry first, then device entries, in the order they were stored; duplicates are
        // kept.
        final ArrayList<ImmutablePair<String,byte[]>> results = new ArrayList<ImmutablePair<String,byte[]>>(2);

        //specificities of this backup
        if (backupPath != null)
        {
            final ImmutablePair<String,byte[]> password = derivedPasswordForBackups.get(backupPath);

            if (password != null) {results.add(password);}
        }

        // default passwords by device
        if (deviceUuid != null)
        {
            final ArrayList<ImmutablePair<String,byte[]>> passwords = knownDerivedPasswords.get(deviceUuid);

            if (passwords != null)
            {
                for (final ImmutablePair<String,byte[]> pass : passwords)
                {
                    results.add(pass);
                }
            }
        }

        return results;
    }

    /**
     * Returns possibly-empty list if none
     */
    public static ArrayList<String> getPasswords(String backupPath, String deviceUuid)
    {
        if (deviceUuid != null)
        {
            deviceUuid = deviceUuid.toLowerCase();
        }

        // Same order as getDerivedPasswords, with raw password strings instead of pairs.
        final ArrayList<String> results = new ArrayList<String>(2);

        //specificities of this backup
        if (backupPath != null)
        {
            final String password = passwordsForBackups.get(backupPath);

            if (password != null) {results.add(password);}
        }

        // default passwords by device
        if (deviceUuid != null)
        {
            final ArrayList<String> passwords = knownPasswords.get(deviceUuid);

            if (passwords != null)
            {
                for (final String pass : passwords)
                {
                    results.add(pass);
                }
            }
        }

        return results;
    }

    /**
     * Returns possibly-empty list of any keys
     */
    public static ArrayList<String> getAnyPasswords()
    {
        // Collects every password by path, then every device list; the same password can show up
        // more than once.
        final ArrayList<String> results = new ArrayList<String>(2);

        //list of passwords used for given backups
        results.addAll(passwordsForBackups.values());

        // list of device uuids that have had a valid password
        for (final String dev : knownPasswords.keySet())
        {
            results.addAll(knownPasswords.get(dev));
        }

        return results;
    }

    // whether to offer the Mac password lookup button
    private static boolean PROVIDE_PASSWORD_LOOKUP = false;

    /**
     * Prompt / "password?" screen
     */
    public static String getPasswordOrNull(String title,
                                           final String thirdLine, final String deviceDescription)
    {
        final JFrame loadingFrame = new JFrame();
        final JPanel pan = new JPanel();
        pan.setLayout(new FlowLayout());

        final JLabel label1 = new JLabel("Initializing decryption libraries");
        pan.add(label1);

        final JLabel label2 = new JLabel("for encrypted backup...");
        pan.add(label2);

        loadingFrame.add(pan);
        loadingFrame.setVisible(true);
        loadingFrame.setLocationRelativeTo(null);
        loadingFrame.setSize(300, 75);
        loadingFrame.setAlwaysOnTop(true);

        final JTextField jpf = new JPasswordField();

        final Object[] ob;

        // unknown device but good to have
        if (deviceDescription == null)
        {
            ob = new Object[]{title, jpf, thirdLine};
        }
        else
        {
            ob = new Object[]{title, deviceDescription, jpf, thirdLine};
        }

        // The listener is there to move focus into the password field once the dialog is shown.
        jpf.addAncestorListener(new RequestFocusListener());

        final String ok = "Ok", help = "Help";
        final String cancel = "Cancel";

        Object[] options;

        if (Util.isMac() && PROVIDE_PASSWORD_LOOKUP)
        {
            options = new Object[]{ok, help, cancel, "Lookup"};
        }
        else
        {
            options = new Object[]{ok, help, cancel};
        }

        int result =
                JOptionPane.showOptionDialog(loadingFrame, ob, "Please enter your backup password",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[0]);

        loadingFrame.dispose();

        // Index 0 is Ok and index 1 is Help, matching the OK and NO constants of the option
        // dialog; index 3 exists only when the Lookup button was added.
        if (result == JOptionPane.OK_OPTION)
        {
            final String guess = jpf.getText();

            // a blank entry maps to the platform's empty password
            if (guess != null && guess.equals(""))
            {
                // A blank entry becomes the platform's empty password, "" on Mac and a single NUL
                // character elsewhere, before the keybag is tried.
                return getEmptyPasswordForOS();
            }
            return guess;
        }
        else if (result == JOptionPane.NO_OPTION)
        {
            Util.openURLInBrowser(getPasswordHelpURLByProgram(), true);
            // go again
            return getPasswordOrNull(title, thirdLine, deviceDescription);
        }

        if (result == 3) // lookup keychain password
        {
            PDB.lookupMacBackupPasswords();
            // check
            return getPasswordOrNull(title, thirdLine, deviceDescription);
        }

        // cancelled or closed
        return null;
    }

    // tells the user that the blank password was entered for them
    public static void notifyEmptyPassword()
    {
        final JFrame loadingFrame = new JFrame();
        final JPanel pan = new JPanel();
        pan.setLayout(new FlowLayout());

        final JLabel label1 = new JLabel("Initializing decryption libraries");
        pan.add(label1);

        final JLabel label2 = new JLabel("for encrypted backup...");
        pan.add(label2);

        loadingFrame.add(pan);
        loadingFrame.setVisible(true);
        loadingFrame.setLocationRelativeTo(null);
        loadingFrame.setSize(300, 75);
        loadingFrame.setAlwaysOnTop(true);

        final Object[] ob = new Object[]{"We've detected that your backup password is set to blank,",
                "and have entered the blank password for you."};

        final String ok = "Ok", whatsThis = "What does this mean?";

        final Object[] options = new Object[]{ok, whatsThis};

        final int result =
                JOptionPane.showOptionDialog(loadingFrame, ob, "Blank Password Detected",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        null, options, options[0]);

        if (result == JOptionPane.NO_OPTION)
        {
            Util.openURLInBrowser("https://vendor.example/blog/forgotten-itunes-backup-password/", true);
        }

        loadingFrame.dispose();
    }

    /**
     * Empty password as expected on this platform
     */
    public static String getEmptyPasswordForOS()
    {
        if (Util.isMac())
        {
            return "";
        }
        // other platforms use a single NUL character
        else
        {
            return "\0";
        }
    }

    /**
     * Help page about the backup password for the running program
     */
    public static String getPasswordHelpURLByProgram()
    {
        String baseurl = "https://vendor.example/support/knowledge-base/";

        switch (Kind.softwareKind)
        {
            case TEXTMESSAGE:
                return baseurl + "textmessage-is-asking-me-for-a-password-for-my-iphone-backup/";

            case SCAVENGER:
                return baseurl + "what-is-the-password-backup-browser-is-asking-for/";

            case VOICEMAIL:
                return baseurl + "why-is-voicemail-asking-for-my-backup-password/";

            case REPAIR:
                return baseurl + "backup-repair-is-asking-for-my-backup-password/";

            case WHATSAPP:
                return baseurl + "whatsapp-is-prompting-me-for-a-password/";

            case ACTIVITY:
            case REFRESH: /* for phone transfer */
                return baseurl + "why-is-activity-transferphone-refresh-asking-for-my-backup-password/";
            default:
                return baseurl + "textmessage-is-asking-me-for-a-password-for-my-iphone-backup/";
        }
    }


    private static ImageIcon progIcon = null;

    /**
     * Make an unclosable loading screen
     */
    public static JFrame createWaitDialog(final String [] strings)
    {
        if (progIcon == null)
        {
            progIcon = Main.getProgJIcon();
        }

        final JFrame loadingFrame = new JFrame();

        // Together with the empty windowClosing handler the frame can't be closed by the user; the
        // caller must dispose it.
        loadingFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        loadingFrame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // closing is ignored
            }
        });

        final JPanel pan = new JPanel();
        pan.setLayout(new FlowLayout());

        final JLabel labelPic = new JLabel();
        labelPic.setIcon(progIcon);
        pan.add(labelPic);

        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        for (int i = 0; i < strings.length; i++)
        {
            final JLabel label1 = new JLabel(strings[i]);
            panel.add(label1);
        }

        pan.add(panel);

        loadingFrame.add(pan);

        final JPanel panBar = new JPanel();
        panBar.setLayout(new BorderLayout());
        panBar.setBorder(new EmptyBorder(10, 10, 10, 10));

        final JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);

        panBar.add(bar);
        loadingFrame.add(panBar, BorderLayout.SOUTH);

        loadingFrame.setVisible(true);
        loadingFrame.setLocationRelativeTo(null);
        // pack runs after setLocationRelativeTo, so the frame is centred at its pre-pack size and
        // may sit off-centre.
        loadingFrame.pack();
        loadingFrame.setAlwaysOnTop(true);

        return loadingFrame;
    }

    /**
     * Check if a backup is encrypted, given a test case file or folder
     */
    public static boolean isBackupEncrypted(final File aFileOrFolder)
    {
        try
        {
            final File backupFolder = aFileOrFolder;

            // get manifest path
            if (backupFolder.isDirectory())
            {
                final File file = EncryptionReader.getManifestPlist(backupFolder);

                // nope
                if (file == null)
                {
                    return false;
                }

                final NSDictionary dd = (NSDictionary)PropertyListParser.parse(file);

                // get is encrypted entry
                final NSObject isEncrypted = dd.objectForKey("IsEncrypted");

                return (isEncrypted == null) ? false : EncryptionReader.isEncryptedAsBoolean(isEncrypted);
            }

            // A non-folder throws, but the catch below turns that into false with a printed trace.
            throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
        }
        catch (final Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check if a directory has an encrypted keybag
     */
    public static boolean hasKeybagInManifest(final File aFileOrFolder)
    {
        final File backupFolder = aFileOrFolder;

        // get manifest path
        if (backupFolder.isDirectory())
        {
            final File file = EncryptionReader.getManifestPlist(backupFolder);

            // nope
            if (file == null)
            {
                return false;
            }

            try
            {
                final NSDictionary dd = (NSDictionary)PropertyListParser.parse(file);

                if (dd == null)
                {
                    return false;
                }

                final NSData nsData = (NSData)dd.objectForKey("BackupKeyBag");
                // Only checks that the keybag entry exists and has the right type; IsEncrypted is
                // not read.
                return (nsData == null) ? false : true;
            }
            catch (final Exception e)
            {
                return false;
            }

        }

        // Unlike isBackupEncrypted, a non-folder makes this throw to the caller.
        throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
    }


}
