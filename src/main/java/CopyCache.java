import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

/**
 * Helper class to track which files in the backup folder still reside in the
 * original backup and which files have already been copied over to the temp
 * folder.
 */
public class CopyCache {
    /**
     * originalBackup is only read from, except that a hard link into newBackup shares its data;
     * every write goes to newBackup.
     */
    private File originalBackup, newBackup;

    /**
     * Filenames that are real, independent copies in newBackup; writing to them cannot touch the
     * original backup.
     */
    private ArrayList<String> copiedFilenames;
    
    /**
     * Filenames that are hard links in newBackup; they share data with the original, so they are
     * safe to read but must be replaced by a copy before writing.
     */
    private ArrayList<String> linkedFilenames;

    public CopyCache(File originalBackup, File newBackup) {
        this.originalBackup = originalBackup;
        this.newBackup = newBackup;
        copiedFilenames = new ArrayList<String>();
        linkedFilenames=new ArrayList<String>();
    }
    
    public File getOriginalBKFolder() {
        return originalBackup;
    }
    
    public File getNewBKFolder() {
        return newBackup;
    }

    /**
     * Return a File object that points to the physical location of this
     * filename; may reside in either backup folder. Does NOT guarantee that the
     * File actually exists. If the file does not exist on the device, you may
     * not be able to read/write to that File. If the output File doesn't exist
     * yet, it is likely copied to the temporary location.
     */
    public File getPathForRead(String filename) throws IOException {
        // Both copied and linked names resolve to newBackup, because either way a file there
        // already stands for this name.
        if(copiedFilenames.contains(filename) || linkedFilenames.contains(filename)) {
            //new backup
            return new File(newBackup,filename);
        } else {
            //old backup
            return new File(originalBackup,filename);
        }
    }
    
    /**
     * Return a File object that points to the physical location of this
     * filename; may reside in either backup folder. If the file in the new
     * backup doesn't exist, hardlink it from the original backup (or return
     * null if origin doesn't exist either).
     * <p>
     * Only a hard link will be created.
     * 
     * @return THE FILE IN THE NEW BACKUP, or null if can't create.
     */
    public File linkIfNeeded(String filename) throws IOException {
        File output = new File(newBackup,filename);
        // The parent folders are created before anything else, so the hard link below never fails
        // for want of a directory.
        ensureBackupPath(output);
        
        // A name that is already tracked is never linked again; if its file has vanished since,
        // null is returned rather than making a fresh link.
        if(linkedFilenames.contains(filename) || copiedFilenames.contains(filename)) {
            if(output.exists())
                return output;
            else
                return null;
        }
        File originalFile = new File(originalBackup, filename);
        if(originalFile.exists())
        {
                // The name is recorded only after the link succeeds, so a failed link leaves the
                // cache as it was.
                if(PDB.hardLinkFile(originalFile.getAbsolutePath(), output.getAbsolutePath())) {
                    linkedFilenames.add(filename);
                    return output;
                }               
        }
        return null;
    }
    
    /**
     * Creates the parent folders of output unless they are newBackup itself; a failure to create
     * them is rethrown unchecked, so callers cannot catch it as IOException.
     */
    private void ensureBackupPath(File output) {
        File containingPath = output.getParentFile();
        if(!newBackup.equals(containingPath)) {
            try {
                FileUtils.forceMkdir(containingPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * If a copy of this filename does not exist yet, copy it over from the
     * original backup. If the file already exists in the new backup, and is
     * no hard link made by this cache, does nothing and returns it immediately.
     * 
     * @return the File object that points to the new copy for this file; or
     *         null if the file does not exist in the original backup
     */
    public File copyForWriteIfNeeded(String filename) {
        File originalFile = new File(originalBackup, filename);
        return copyForWriteIfNeeded(filename,originalFile);
    }
    
    /**
     * If a copy of this filename does not exist yet, copy it over from the
     * original backup. If the file already exists in the new backup, and is
     * no hard link made by this cache, does nothing and returns it immediately.
     * 
     * @return the File object that points to the new copy for this file; or
     *         null if the file does not exist in the original backup
     */
    public File copyForWriteIfNeeded(String filename, File originalFile) {
    
        File newFile = new File(newBackup, filename);
        
        // An existing file in newBackup is returned as is, unless it is a tracked hard link, which
        // is replaced by a copy below. A hard link that is not tracked is returned as is.
        ensureBackupPath(newFile);
        
        if(newFile.exists() && !linkedFilenames.contains(filename)) {
            return newFile;
        }
        
        //does the copy already exist?
        if(copiedFilenames.contains(filename) ) {
            if(newFile.exists())
                return newFile;
            else
                return null;
        }
        // A tracked link is deleted before copying; writing through it would change the shared
        // data in the original backup.
        if(linkedFilenames.contains(filename) ) {
            if(!newFile.exists()) {
                return null;
            }
            else {
                //it's linked and we want to copy it -- delete it so that we don't overwrite the original
                linkedFilenames.remove(filename);
                newFile.delete();
            }
        }
        
        // A missing original is still recorded as copied, so later calls return null at once
        // instead of checking the original again.
        if(!originalFile.exists()) {
            copiedFilenames.add(filename);
            return null;
        }
        
        try {
            PDB.copyFile(originalFile, newFile);
            copiedFilenames.add(filename);
        } catch (IOException e) {
            System.out.println(e);
            // A partial copy is removed so it cannot be mistaken for a finished one by the exists
            // check on the next call.
            if(newFile.exists())
                newFile.delete();
            return null;
        }
        return newFile;
    }
    
    /**
     * If a copy of this filename does not exist in the new backup location,
     * touch a file in that location.
     */
    public void touchIfNeeded(String filename) throws IOException {
        File newFile = new File(newBackup, filename);
        ensureBackupPath(newFile);
        if(newFile.exists()) return;
        FileUtils.touch(newFile);
    }
    
    
    /**
     * If a copy of this filename does not exist in the new backup location,
     * fill it with zeros.
     */
    public void touchWithSizeIfNeeded(String filename, long size) throws IOException {
        File newFile = new File(newBackup, filename);
        ensureBackupPath(newFile);
        if(newFile.exists()) return;
        
        try (FileOutputStream fos = new FileOutputStream(newFile)) {
        
            // The file is written in 1024-byte chunks. For example, size 2500 writes 1024, 1024 and
            // then a 452-byte tail. A size of zero or less creates an empty file.
            int chunkSize = 1024;
            
            byte[] blank=new byte[chunkSize];
            
            for(long i=0;i<size;i+=chunkSize) {
                if(size-i<chunkSize) {
                    blank=new byte[(int)(size-i)];
                }
                fos.write(blank);
            }
        }
    }

    
    /**
     * The source is read under its backup name fn, but the copy is written beside the database as
     * sqliteLocation plus suffix, so SQLite finds it next to the database. fn is marked copied
     * before the copy runs, so a second call returns null even when the first call failed.
     */
    private File copyWalShm(String sqliteLocation, String suffix, String fn) throws IOException {
        if(copiedFilenames.contains(fn)) {
            return null;
        }
        else if(linkedFilenames.contains(fn)) {
            //copy it over since it's not in the new backup
            File walShmFile=new File(newBackup,fn);
            if(walShmFile.exists()) {
                walShmFile.delete();
            }
        }
        File walShmOriginalFile = new File(originalBackup, fn);
        copiedFilenames.add(fn);
        if(walShmOriginalFile.exists()) {
            File newFile = new File(newBackup, sqliteLocation+suffix);
            PDB.copyFile(walShmOriginalFile,newFile);
            return newFile;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * The result always has length 3: index 0 is the database, 1 the -wal file and 2 the -shm
     * file. An entry stays null when that file has no manifest record or was not copied.
     */
    public File[] copyADatabase(String newLocation, String domain, String fn, MBDB manifest) throws IOException
    {
        File[] resultSet=new File[3];
        
        
        //copy db from new
        resultSet[0]=copyForWriteIfNeeded(newLocation);
        
        //copy wal file to new
        MBDB.Record r=manifest.findRecord(domain, fn+"-wal");
        if(r!=null) {
            // The exception is never thrown; it only prints a stack trace that marks where this
            // was found.
            new Exception("FOUND A WAL FILE IN BACKUP").printStackTrace();
            
            resultSet[1]=copyWalShm(newLocation,"-wal",r.backupLocation());
            System.out.println("Wal file copy is" + resultSet[1]);
        }
        r=manifest.findRecord(domain, fn+"-shm");
        if(r!=null) {
            new Exception("FOUND A SHM FILE IN BACKUP").printStackTrace();
            resultSet[2]=copyWalShm(newLocation,"-shm",r.backupLocation());
            System.out.println("Shm file copy is" + resultSet[2]);
        }
        
        return resultSet;
    }

    public File getPathForSnapshotRead(String filename) throws IOException {
        File snapshot = new File(originalBackup,"Snapshot");
        File snapshotFile = new File(snapshot,filename);
        if (snapshotFile.exists()) {
            return snapshotFile;
        } else {
            return null;
        }
    }

    public boolean originalHasSnapshot() {
        File snapshot = new File(originalBackup,"Snapshot");
        return snapshot.exists() && snapshot.isDirectory();
    }

    /**
     * The link points into the original's Snapshot folder, yet it is recorded under the plain
     * filename in newBackup.
     */
    public boolean linkSnapshot(String filename) throws IOException {
        File file = getPathForSnapshotRead(filename);
        
        if(file!=null) {
    
            File output = new File(newBackup,filename);
            ensureBackupPath(output);
    
            
            if(PDB.hardLinkFile(file.getAbsolutePath(),output.getAbsolutePath())) {
                linkedFilenames.add(filename);
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Copies a file into the new backup location.
     * You probably want linkExternal instead in most cases.
     */
    public boolean copyExternal(String filename, File from) {
        try {
            File output = new File(newBackup, filename);
            ensureBackupPath(output);

            // An existing output is never overwritten; the method returns false instead.
            if (from != null && from.exists() && output.exists() == false) {
                PDB.copyFile(from, output);
                return true;
            } else
                return false;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Links a file into the new backup location
     */
    public boolean linkExternal(String filename, File from) {
        File output = new File(newBackup, filename);
        
        ensureBackupPath(output);
        
        if(from!=null && from.exists() && output.exists()==false)
        {
            if(PDB.hardLinkFile(from.getAbsolutePath(),output.getAbsolutePath())) {
                linkedFilenames.add(filename);
                return true;
            }               
            else
                return false;
        }
        else
            return false;
    }

    public void encryptFromExternal(MBDB.Record record,File from,Keybag keybag) throws Exception {
        String location = record.backupLocation();
        // The encrypted output is tracked as a copy, so it is not replaced or deleted later as if
        // it were a link.
        Keybag.AESEncrypt(record.getDecryptionKey(keybag), from, new File(newBackup, location));
        copiedFilenames.add(location);
    }
    
    public boolean newBlankFile(String filename) throws IOException {
        File file = new File(newBackup,filename);
        ensureBackupPath(file);
        return file.createNewFile();
    }
    
    public boolean forceInputStreamNewBackup(String filename, InputStream inputStream) throws IOException {
            File output = new File(newBackup,filename);
            ensureBackupPath(output);
    
            // The caller's stream is not closed here; os is closed even if the copy throws.
            OutputStream os=FileUtils.openOutputStream(output);
            try {
                PDB.copyFileStreams(inputStream, os);
                
            } catch (BadPaddingException e) {
                throw new RuntimeException(e);
            } finally {
                os.close();
            }
        
        return true;
    }
    
    public boolean copyToTemp(MBDB.Record mbdbFile, File tempFile) throws IOException {
        File from = Util.findRecordInBackup(originalBackup, mbdbFile);
        if(from==null) return false;
        PDB.copyFile(from, tempFile);
        return true;
    }
    
    public boolean fileExists(MBDB.Record mbdbFile) {
        return Util.findRecordInBackup(originalBackup, mbdbFile) != null;
    }
    
    public boolean fileExists(String filename) {
        File file = new File(originalBackup,filename);
        return file.exists();
    }
    
    public boolean fileExistsNewBackup(MBDB.Record mbdbFile) {
        return new File(newBackup, mbdbFile.backupLocation()).exists();
    }

    public PrintStream openLoggingWriter() {
        return openLoggingWriterFromFolder(newBackup);
    }

    /**
     * The log is opened in append mode, so earlier runs are kept. If the log cannot be opened,
     * System.err is returned, and callers must not close it.
     */
    public static PrintStream openLoggingWriterFromFolder(File folder) {
        String n="DECIPHER.txt";
        
        switch(Kind.softwareKind) {
            case REPAIR:
                n="DBRLOG.txt";
                break;
            default:
                n = "DECIPHER.txt";
                break;
        }
        try {
            PrintStream p = new PrintStream(FileUtils.openOutputStream(new File(folder,n),true));
            CleanerBrowser.writeRepairLog(p, Util.getVersionString());
            String sn=Registration.getLicenseCode();
            CleanerBrowser.writeRepairLog(p, "License: "+sn);
            return p;
        }
        catch (IOException e) {
            return System.err;
        }       
    }
}
