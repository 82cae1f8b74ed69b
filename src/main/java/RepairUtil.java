import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class RepairUtil {
	private static final boolean UDID_CHECK_KEYBAGS = true;
	private static TreeMap<String, List<Asset>> assetUUIDMap;

	

	/**
	 * Search ALL backups (in the master backup folder) for files that match the criteria in asset.
	 * 
	 * Return a map from the asset's backup location to the matching file.
	 * @param assetsToSearchIn 
	 * @return
	 */
	public static HashMap<String, File> findReplacementFileFor( ArrayList<MBDB.Record> assetsToSearchIn ) {
		// Works on a copy so matched records can be removed without changing the caller's list;
		// each asset is matched at most once, by the first backup that has its file on disk.
		ArrayList<MBDB.Record> assetsToSearch = new ArrayList<MBDB.Record>( assetsToSearchIn );
		String rootPath = BackupLoader.getBackupPath();
		File[] list = new File(rootPath).listFiles();
		HashMap<String,File> map = new HashMap<String,File>();
		for (File d:list) {
			try {
				// If the encryption check throws, the folder is skipped rather than failing the
				// whole search.
				if (EncryptionReader.isBackupEncrypted(d))
						continue; // skip encrypted backups. we only want to read unencrypted ones in this routine, and we won't be able to read any file from this database thatI know of.
			} catch (Exception e) {
				continue;
			}
			
			// first find the database of what this backup contains.
			MBDB m=null;
			try {
				m = MBDB.readBackupManifest(d);
			} catch (Exception e) {
				continue;
			} catch (OutOfMemoryError e) {
				// Running out of memory on one manifest stops the scan; the matches found so far
				// are still returned.
				break;
			}
			if (m==null)
				continue;

			for (MBDB.Record r:m.getRecordList()) {
				for (int i=0;i<assetsToSearch.size();i++) {
					MBDB.Record wanted = assetsToSearch.get(i);
					if (MBDB.equalOrBothNull(r.path, wanted.path) )
						if (MBDB.equalOrBothNull(r.domain, wanted.domain))
							if (wanted.isInsertedRecord || wanted.time1==r.time1 || wanted.time2==r.time2) {
								String id = wanted.backupLocation();
								String id2 = r.backupLocation();
								File targ = new File(d,id2);
								// A match is taken only if the file exists in that backup folder,
								// so a later backup can still supply a missing one.
								if (targ.exists()) { 
									map.put(id, targ );
									assetsToSearch.remove(i);
									// Steps back after the removal so the element shifted into
									// slot i is not skipped.
									i--;
								}
							}
				} 
			}

		} 
		return map;
	}
	
	
	public static void searchForPhotoRolls(ArrayList<MBDB.Record> assetsToSearchIn, CopyCache copyCache, HashSet<Long> failedCookies) {
		ArrayList<MBDB.Record> photoRolls = new ArrayList<MBDB.Record>();
		ArrayList<MBDB.Record> names = new ArrayList<MBDB.Record>();
		for (MBDB.Record r:assetsToSearchIn) {
			// Backed-up files under Media/DCIM become photo-roll candidates; other records under
			// Media/DCIM/ with "APPLE" after the start of the path are collected separately as
			// names.
			if (MBDB.equalOrBothNull(r.domain, "CameraRollDomain")) {
				if (r.isBackedUpFile()) {
					if (r.path!=null && r.path.startsWith("Media/DCIM")) {
						photoRolls.add(r);
					}
				} else {
					if (r.path!=null && r.path.startsWith("Media/DCIM/") && r.path.indexOf("APPLE") > 0) {
						names.add(r);
					}
				}
			}
		}
	}
	
	
	/**
	 * Walk the root directory and attempt to find all keybags for any other encrypted backups.
	 * 
	 * @param rootDirectory
	 * @param uniqueDeviceId_Lowercase  May be null to match any device ID
	 * @param primaryKeybag Keybags with this same hash will be ignored.
	 * @return 
	 */
	public static ArrayList<Keybag> searchForOtherKeybags(File rootDirectory, final String uniqueDeviceId_Lowercase, Keybag primaryKeybag) {
		final File fRootDirectory=rootDirectory;
		
        // Only Manifest.plist files whose parent is the root folder match, so each backup is
        // examined at its top level only.
        Collection<File> plists = FileUtils.listFiles(rootDirectory, FileFilterUtils.nameFileFilter("Manifest.plist",IOCase.INSENSITIVE), new IOFileFilter() {
			@Override
			public boolean accept(File f) {
				// accept on the directories a single level down from the parent.
				return f.getParentFile().equals(fRootDirectory); 
			}

			@Override
			public boolean accept(File f, String arg1) {
				return accept(f);
			}
        	
        });
        ArrayList<Keybag> keybags = new ArrayList<Keybag>();
        java.util.Iterator<File> v = plists.iterator();
        int count=0;
        while (v.hasNext()) {
        	File f = v.next();
        	if (f.isDirectory())
        		continue;
        	try {
        		NSDictionary manifest = (NSDictionary) PropertyListParser.parse( f );
        		// Unencrypted backups have no keybag worth trying, so they are skipped.
        		if (!EncryptionReader.isEncryptedAsBoolean(manifest.objectForKey("IsEncrypted")))
        			continue;
        		String testId=null;
        		if (UDID_CHECK_KEYBAGS ) {
	        		// we need to determine the device id of this backup to see if it matches the id of the backup we're restoring.
	        		try {
		        		NSDictionary lockdown=(NSDictionary) manifest.objectForKey("Lockdown");
		        		NSString udid = (NSString) lockdown.objectForKey("UniqueDeviceID");
		        		testId = udid.toString().toLowerCase();
	        		} catch (Throwable t) {
	        			testId=null;
	        		}
	        		if (testId!=null) {
		        		if (uniqueDeviceId_Lowercase!=null) {
		        			// Backups from other devices are skipped only when both ids are known.
		        			if (!uniqueDeviceId_Lowercase.equalsIgnoreCase(testId))
		        				continue; // do not match.
		        		}
	        		}
        		}
        		
        		NSData data = (NSData) manifest.objectForKey("BackupKeyBag");
        		if (data != null) {
        			// test the hash before we bother user with dialog.
        			if (primaryKeybag.dataHasSameHash(data))
        				continue;
        			
        			Date backupDate=null;

        			NSDate manifestDate = (NSDate) manifest.objectForKey("Date");
        			// Without a Date entry, the manifest file's modification time serves as the
        			// estimate shown to the user.
        			if (manifestDate!=null)
        				backupDate = manifestDate.getDate();
        			else
        				backupDate = new Date(f.lastModified());
        			
        			ImmutablePair<Keybag,Boolean> p = EncryptionReader.getKeybag(f.getParentFile(), "Some files in your backup are encrypted with the wrong keys.\n"+
        			 	   "We found another backup with a different password in folder:\n" + f.getParentFile().getName() + "\n"+
        			       "We estimate this backup is from "+backupDate +".\n"+
        			       "Enter this backup's password if you want to try this backup's keys.", "Press cancel to skip using this old file, or if you cannot remember it.", false);
        			
        			// A null pair or an empty keybag means the user cancelled or gave no usable
        			// password; that backup is skipped.
        			if (p!=null && p.left != null) {
        				keybags.add( p.left );
        			}
        		}
        		
        	} catch (Exception e) {
        	}
        }
		return keybags;
	}



	/**
	 * An asset is a file in another backup that may stand in for a file of the backup being read.
	 *
	 */
	private static class Asset implements Comparable<Asset> {
		public MBDB.Record r;
		public File otherDir;
		public Asset(MBDB.Record r, File otherDir) {
			this.r=r;this.otherDir=otherDir;
		}
		/**
		 * Unencrypted records sort before encrypted ones, then larger files first, so the loop
		 * tries files that need no password first and larger copies before smaller ones.
		 */
		@Override
		public int compareTo(Asset o) {
			// sort encrypted backups to bottom of list.
			if (this.r.hasEncryptionKey() && !o.r.hasEncryptionKey()) return 1;
			if (!this.r.hasEncryptionKey() && o.r.hasEncryptionKey()) return -1;
			// sort in descending order by size.
			return -1*this.r.length.compareTo( o.r.length);
		}
		public File getBackingFile() {
			return Util.findRecordInBackup(otherDir, r);
		}
		public boolean isEncrypted() {
			return r.hasEncryptionKey();
		}
		@Override
		public String toString() {
			return otherDir+"/"+r.domain+"/"+r.path;
		}
	}
	
	public interface ProgressCallback {
		public void progressCallback(double d);
	}

	/**
	 * Frees the cached index; the next lookup rebuilds it from disk.
	 */
	public static void releaseAssetMap() {
		assetUUIDMap=null;
	}
	
	public static InputStream searchBackupsForAssetUUID(MBDB.Record decryptedFile, File excludeThisDirectory )  {
		String uuidFinalString=decryptedFile.getAssetPublicUUID();
		
		if (decryptedFile.path==null)
			return null;
		// Without a public UUID, only images and videos can be matched by domain and path, so
		// other files are not searched.
		if ((uuidFinalString==null) && !Util.isImage(decryptedFile.path) && !Util.isVideo(decryptedFile.path))
			return null;
		
		// The index covers every backup folder except the excluded one and is built once, then
		// reused by later calls until released.
		if (assetUUIDMap == null) {
			assetUUIDMap = new TreeMap<String,List<Asset>>();
			try {
			String rootPath = BackupLoader.getBackupPath();
			File[] list = new File(rootPath).listFiles();
			for (File d:list) {
				if (d.equals(excludeThisDirectory))
					continue;
				MBDB m=null;
				m = MBDB.readBackupManifest(d);
				if (m==null)
					continue;
				// Only manifests of the ManifestDB kind are indexed.
				if (!(m instanceof ManifestDB))
					continue;

				for (MBDB.Record r:m.getRecordList()) {
					if (r.domain==null || r.path==null)
						continue;
					if (!r.isBackedUpFile())
						continue;
					Asset asset = null;
					if (Util.isImage(r.path) || Util.isVideo(r.path)) {
						
						// Key "domain--path", for example
						// "CameraRollDomain--Media/DCIM/100APPLE/IMG_0001.JPG".
						String id = r.domain+"--"+r.path;
						List<Asset> collection = assetUUIDMap.get(id);
						if (collection==null) {
							collection = new LinkedList<Asset>();
							assetUUIDMap.put(id, collection);
						}
						asset = new Asset(r,d);
						collection.add(asset);
					}
						
					String id = r.getAssetPublicUUID();
					if (id==null)
						continue;
					
					
					List<Asset> collection = assetUUIDMap.get(id);
					if (collection==null) {
						collection = new LinkedList<Asset>();
						assetUUIDMap.put(id, collection);
					}
					if (asset==null)
						asset = new Asset(r,d);
					collection.add(asset); 
				}
				
				// Once indexed, the manifest's record list is cleared to save memory.
				m.getRecordList().clear();
			} 
			} catch (OutOfMemoryError e) {
				System.out.println("abort asset map building, go with what we have.");
			}
		}
		
		List<Asset> myset;
		if (uuidFinalString==null) 
			myset = null;
		else
			myset = assetUUIDMap.get(uuidFinalString);
		
		String id2 = decryptedFile.domain+"--"+decryptedFile.path;
		List<Asset> setByDomainPath = assetUUIDMap.get(id2);
		
		List<Asset> finalList;
		if (myset==null && setByDomainPath==null)
			return null;
		
		if (setByDomainPath==null) {
			finalList = myset;
		} else {
			if (myset==null) 
				finalList = new ArrayList<RepairUtil.Asset>(setByDomainPath.size());
			else {
				finalList = new ArrayList<RepairUtil.Asset>(myset.size()+setByDomainPath.size());
				finalList.addAll(myset);
			} 
			// Domain-and-path matches count only when their length equals the damaged file's
			// length; matches by UUID are added regardless of length.
			for (Asset a:setByDomainPath) {
				if (a.r.length!=null)
					if (a.r.length.equals(decryptedFile.length))
						finalList.add(a);
			}

		}

		if (finalList==null)
			return null;
			
		if (finalList.size()==0)
			return null;
		
		// sort them.
		Collections.sort(finalList);
		
		for (Asset a:finalList) {
			File f = a.getBackingFile();
			if (f==null)
				continue;
			
			if (!a.isEncrypted()) {
				System.out.println("Unencrypted match from: "+a.r);
				try {
					// The first unencrypted copy that opens is returned; if opening fails, the
					// next candidate is tried.
					return FileUtils.openInputStream(f);
					} catch (Exception e) {
						continue;
					}
			}
			
			// we have an encrypted backup -- make sure we prompt for its password and then use that.
			ImmutablePair<Keybag,Boolean> p = EncryptionReader.getKeybag(a.otherDir, 
					"We found a replacement file in backup\n"+
							a.otherDir+"\nBut it is encrypted, please enter the password.", 
							"Press cancel to skip this replacement."
					
					);
			// A cancelled password prompt moves on to the next candidate.
			if (p.left==null)
				continue;
			
			InputStream i=EncryptionReader.openEncryptedFileForRead(f, a.r, p.left);
			if (i==null)
				continue;
			System.out.println("Encrypted match from: "+a.r);
			return i;
		}
		return null;
	}
}
