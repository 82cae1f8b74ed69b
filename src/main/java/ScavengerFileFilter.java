/*
 * Records backup locations reported through the BackupFileFilter callbacks into a map keyed by a
 * sequential id, then serves a GUI from that map. The GUI can list devices newest first, select
 * one backup (reading its manifest and building its summary list), browse a lazily cached file
 * tree built from manifest records, open or export files (decrypting when a keybag is given) and
 * build thumbnails. didToInfoMap, currentDID, currentMBDB and currentSummaries are shared by these
 * methods. openBackupDID must be called with an id before any method that calls
 * verifySelectedBackup, which throws for any other id.
 */
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A BackupFileFilter whose callbacks only store each backup's path and device info; handleFile,
 * validateAndInfo and sync do no work, and the GUI helpers further down read what was stored.
 */
public class ScavengerFileFilter implements BackupFileFilter {
	private static final boolean SHOW_IBOOK_PDF_LIST = false;
	private static final boolean PAGINATE_CAMERA_ROLL = false;	
		
	/**
	 * Keys are ids from handleBackupLocation (0, 1, 2, … in call order), iterated in that order
	 * because this is a TreeMap. Each value is the caller's device info map, to which BACKUP_PATH,
	 * did and later keypair are added.
	 */
	Map<Long, Map> didToInfoMap = new TreeMap<Long, Map>(); //mapping dID to a hash table of device info

	@Override
	public boolean handleEncryptedBackups() {
		// Encrypted backups are accepted here; their keybag is read later, on demand, by
		// parseKeybag.
		return true;
	}

	@Override
	public boolean parseBackupMBDB() {
		// Returns false; a backup's manifest is read by openBackupDID when that backup is
		// selected.
		return false;
	}

	@Override
	public boolean handleFileWithDomain() {
		return false;
	}

	@Override
	public void handleBackupLocation(long did, String path, Map deviceInfo,
			MBDB manifest) {
		if (path == null)
			return; //shouldn't happen
		
		// The new id is the map size before insertion, so the first backup gets 0 and the next
		// gets 1; the did argument is not used.
		Long newDID = new Long(didToInfoMap.size());
		// The caller's map is stored by reference, so the BACKUP_PATH and did keys written below
		// also appear in the caller's map.
		didToInfoMap.put(newDID, deviceInfo);
		deviceInfo.put("BACKUP_PATH", path);
		deviceInfo.put("did", newDID);
	}	
	
	@Override
	public boolean validateAndInfo(MBDB manifest, Keybag kb,
			File backupLocation, LoadingDialog dialog) {
		return true; //no op
	}

	@Override
	public void handleFile(HashMap files, String relativePath,
			String localPath, String domain,
			byte[] key, Short flags,
			Keybag kb, Map keyInfo) {
	}


	@Override
	public long sync(Map files, Map deviceInfo, MBDB mbdb) throws PDBException {
		return -1;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	

////HELPER FUNCTIONS FOR GUI
	
	
	public Map getDeviceInfoMap() {
		return didToInfoMap;
	}

	/**
	 * Builds the ids in descending datelong order using insertion sort. Example: maps with dates
	 * 5, none, 9, visited in that order, give [5], then [5, none], then 9 is placed before 5,
	 * giving [9, 5, none].
	 */
	public ArrayList<Long> getDevices() {
		ArrayList out = new ArrayList();
		
		for (Map d : didToInfoMap.values()) {
			// A missing datelong is allowed; such devices are appended where they are met, and a
			// dated device inserted later goes ahead of them.
			Long currDate = (Long)d.get("datelong");
			Long did = (Long)d.get("did");
			if (did == null)
				throw new RuntimeException("Have backup with no dID");
			
			if (currDate == null) {
				out.add(did);
				continue;
			}
			
			boolean added = false;
			for (int j = 0; j < out.size(); j++) {
				Long currlong = (Long) out.get(j);
				Map currlonginfo = didToInfoMap.get(currlong);
				Long currdate = null;
				if (currlonginfo != null)
					currdate = (Long) currlonginfo.get("datelong");
				// Inserts before the first entry that is undated or not newer; with equal dates,
				// the device visited later comes first.
				if (currdate == null || currdate.compareTo(currDate) <= 0) {
					out.add(j, did);
					added = true;
					break;
				}
			}
			if (!added)
				out.add(did);			
		}
		
		return out;
	}
	

	/**
	 * Id of the selected backup; currentMBDB and currentSummaries belong to it and are reset
	 * together in openBackupDID.
	 */
	protected Long currentDID = null;
	private MBDB currentMBDB = null;
	private ArrayList<ScavengerSummary> currentSummaries = null;

    private static final boolean WRITE_DECRYPTED_MANIFEST = false;

    /**
     * Bound in pixels on both width and height, used by getSmallerImage's subsampling and by every
     * Thumbnails call.
     */
    private static final int THUMBNAIL_SIZE = 80;
    /**
     * Play-button overlay for video thumbnails, loaded once on first use and shared by all
     * instances because it is static.
     */
    private static BufferedImage _playButton = null;
	
	public void openBackupDID (Long did) {
		
		// Reopening the selected id keeps the loaded manifest and summaries instead of rebuilding
		// them.
		if (did == currentDID && currentMBDB != null) { //already selected
			return;
		}
		
		// The old manifest and summaries are cleared first, so a null, unknown or pathless id
		// leaves currentMBDB and currentSummaries null.
		currentDID = did;
		currentSummaries = null;
		currentMBDB = null;
		if (did == null) {
			return;
		}
		
		Map d = didToInfoMap.get(did);
		
		if (d == null) {
			// An unknown id also clears the selection, so verifySelectedBackup will throw for it
			// afterwards.
			currentDID = null;
			return;
		}
		
		String backupPath = (String) d.get("BACKUP_PATH");	
		if (backupPath == null) {
			currentDID = null;
			return;
		}
		
		File f = new File(backupPath);
		currentMBDB = MBDB.readBackupManifest(f);
		// Every summary is built here, once per selection; getSummaryItemsForDid returns this same
		// list.
		currentSummaries = generateSummaries(currentMBDB, f);
	}
	
	
	public ArrayList<ScavengerSummary> getSummaryItemsForDid(Long did) {
		// A null id gets an empty list without any check of the selection; any other id must be
		// the selected one.
		if (did == null) return new ArrayList();
		verifySelectedBackup(did);
		return currentSummaries;
	}
	
	
	/**
	 * Returns null when the manifest has no record for domain and path; otherwise wraps the record
	 * under rootNode. direct is not read.
	 */
	private Map<String, Object> fileTreeSummary (String domain, String path, String name, String icon, MBDB mb, File direct) {
		MBDB.Record r = mb.findRecord(domain, path);
		if (r == null) {
			return null;
		}
		return makeSummary(name, icon, r);
	}
	
	
	/**
	 * Only summaries reporting isEnabled are kept, so an empty or unusable source never shows up
	 * in the list.
	 */
	private void addEnabled(ScavengerSummary n, ArrayList<ScavengerSummary> out) {
		if (n.isEnabled())
			out.add(n);
	}
	
	/**
	 * The list order is the order of these calls. Every summary is constructed even if it is then
	 * dropped as disabled. The anonymous subclasses only override getImageName to choose an icon
	 * file.
	 */
	public ArrayList<ScavengerSummary> generateSummaries(MBDB mb, File f) {
		ArrayList<ScavengerSummary> out = new ArrayList();
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.CameraRollFilter(), "Camera Roll Gallery") {
			@Override
			public String getImageName() {
				return "camera.png";
			}
		}, out);

		addEnabled(new CameraRecoverySummary(), out);

		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.GenericFilter("MediaDomain", "Media/PhotoStreamsData"), "My Photo Stream"), out);
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Metadata/DCIM"), "Miscellaneous Duplicate Photos"), out);
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Mutations"), "Edited Photo Copies"), out);		
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Metadata/PhotoData"), "Thumbnails for Synced Videos"), out);	
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.SMSAttachmentFilter(), "Text Message Attachments") {
			@Override
			public String getImageName() {
				return "messages.png";
			}
		}, out);	
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.GenericFilter("CameraRollDomain", "Media/PhotoData/Thumbnails/V2/PhotoData/PhotoCloudSharingData"), "Thumbnails For Cloud-Shared Photos"), out);		

		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AllMediaFilter(), "All Photos / Videos in Backup"), out);

		
		addEnabled(new AddressBookData(mb, f), out);

		addEnabled(new MailRecentsSummary(mb, f), out);
		
		addEnabled(new NotesSummary(mb, f, true), out);
		addEnabled(new NotesSummary(mb, f, false), out);		
		addEnabled(new NotesNotSyncedSummary(mb, f, false), out);
		addEnabled(new NotesNotSyncedSummary(mb, f, true), out);
		addEnabled(new DeletedNotesSummary(mb, f), out);
		addEnabled(new OneNoteSummary(mb,f), out);			
		
		
		addEnabled(new CallHistorySummary(mb, f), out);
		addEnabled(new DeletedCallHistorySummary(mb, f), out);
		addEnabled(new FaceTimeSummary(mb, f), out);
		
		addEnabled(new VoiceMemoData(mb, f, this), out);

		addEnabled(new SafariData.SafariBrowsingSummary2(mb, f), out);
		addEnabled(new SafariData.SafariSearchSummary(mb, f), out);
		addEnabled(new SafariData.SafariBookmarksSummary(mb, f), out);
		addEnabled(new SafariData.SafariBrowsingSummary(mb, f), out);
		addEnabled(new SnapchatDefaultChatsSummary(mb, f, 1), out);
		addEnabled(new SnapchatGroupPlist(mb, f), out);
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AppGroupFilter("toyopagroup.picaboo"), "Snapchat Media", true) {
			@Override
			public String getImageName() {
				return "snapchat.png";
			}
		}, out);
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AppGroupFilter("com.enchantedcloud.photovault"), "Photo Vault Media") {
			@Override
			public String getImageName() {
				return "camera.png";
			}
		}, out);		

		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.GenericFilter("AppDomain-com.yahoo.flickr", ""), "Cached Flickr Photos") {
			@Override
			public String getImageName() {
				return "flickr.png";
			}
		}, out);
		

		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AppGroupFilter("com.vaporchat.app"), "Fade Messenger") {
			@Override
			public String getImageName() {
				return "fade.png";
			}
		}, out);
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AppGroupFilter("com.juxtalabs.jott"), "Jott Messenger") {
			@Override
			public String getImageName() {
				return "jott.png";
			}
		}, out);		
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.WhatsAppFilter(), "WhatsApp Messenger Media") {
			@Override
			public String getImageName() {
				return "wa_icon32.png";
			}
		}, out);
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AppGroupFilter("com.viber"), "Viber Chat") {
			@Override
			public String getImageName() {
				return "messages.png";
			}
		}, out);
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.AppGroupFilter("com.keepsafe.KeepSafe"), "Keep Safe app Media") {
			@Override
			public String getImageName() {
				return "camera.png";
			}
		}, out);			
		
		addEnabled(new PhotoGallerySummary(mb, f, new NicePhotoGallery.CameraRollThumbnailFilter(), "Camera Roll Thumbnails") {
			@Override
			public String getImageName() {
				return "camera.png";
			}
		}, out);			
		
		// A null root record stands for the whole backup; computeChildrenFor with a null parent
		// lists one entry per domain.
		addEnabled(new ScavengerFileTreeSummary(null, "All Files", "appdata.png"), out);
		
		// mb is checked here only because findRecord is called on it; the other summaries receive
		// mb as it is.
		if (mb != null)
			addEnabled(new ScavengerFileTreeSummary(mb.findRecord("CameraRollDomain", "Media"), "Photo App Files", "appdata.png"), out);

		addEnabled(new IMEISummary(mb, f), out);
		
		addEnabled(new InstalledAppSummary(mb, f), out);			
		
		addEnabled(new BackupPathSummary(mb,f), out);					
		return out;
	
	}
	

	//Ensures that we are operating on the selected backup (did)
	public void  verifySelectedBackup(Long did) {
		if (currentDID == null || currentDID != did) {
			throw new RuntimeException("Trying to access non-current backup?");
		}		
	}
	
	/**
	 * An unknown id returns null, but a known id whose map has no BACKUP_PATH throws.
	 */
	public String getBackupPath(Long did) {
		Map d = didToInfoMap.get(did);
		if (d == null) {
			return null;
		}
		String backupPath = (String) d.get("BACKUP_PATH");
		
		if (backupPath == null) {
			throw new RuntimeException("Backup with no location");
		}
		return backupPath;
	}
	
	/**
	 * Precondition: did must be in didToInfoMap, because parseKeybag returns null for unknown ids.
	 * The right element of the pair is the encryption flag, and the result is cached like any
	 * parseKeybag call.
	 */
	public boolean isEncrypted(Long did) {
		 return parseKeybag(did, false).right;
	}
	
	
	public ImmutablePair<Keybag, Boolean> parseKeybag(Long did, boolean notifyUserOfFailure) {
		Map d = didToInfoMap.get(did);
		if (d == null) {
			System.out.println("device info is null");
			return null;
		}
		
		// Cached result from an earlier call, stored in the device map under keypair.
		ImmutablePair<Keybag, Boolean> kb = (ImmutablePair<Keybag, Boolean>) d.get("keypair");
		if (kb != null) {
			return kb;
		}

		String backupPath = (String) d.get("BACKUP_PATH");
		if (backupPath == null) {
			System.out.println("device info had no location");
			throw new RuntimeException("Backup with no location");
		}
	
		System.out.println("reading keybag");
		
		// The password prompt text is built from the device name and version; notifyUserOfFailure
		// is passed inverted as the last argument.
		kb = EncryptionReader.getKeybag(new File(backupPath),
			"Please enter your password for " + d.get("name") + " " + d.get("version"),
				"Press cancel if you do not know the password.",
				!notifyUserOfFailure);
		
		// An encrypted result is cached only when a keybag was obtained, so a failed or cancelled
		// prompt is asked again on the next call; unencrypted results are always cached.
		if (kb.right) {
			if (kb.left != null) 
				d.put("keypair", kb);
		} else {
			d.put("keypair", kb);			
		}
		return kb;
	}

	

	/**
	 * Summary map holding a root path string under root; the overload below stores a manifest
	 * record under rootNode instead.
	 */
	private static Map<String, Object> makeSummary(String name, String icon, String root) {
		Map<String, Object> out = new TreeMap<String, Object>();		
		out.put("name", name);
		out.put("icon", icon);
		out.put("root", root);
		return out;
	}
	
	private static Map<String, Object> makeSummary(String name, String icon, MBDB.Record root) {
		Map<String, Object> out = new TreeMap<String, Object>();		
		out.put("name", name);
		out.put("icon", icon);
		out.put("rootNode", root);
		return out;
	}
	
	public String getDeviceName (Long did) {
		if (did == null) return "No device id";
		
		Map<Long, Map> info = didToInfoMap;
		
		if (info == null) {
			return "No devices info";
		}
		// Precondition: the stored info map must be a HashMap, because it is cast to one here.
		HashMap h = (HashMap) info.get(did);
		
		if (h == null) {
			return "No device info";
		}
		return (String) h.get("name");
	}
	
	/**
	 * Returns null for an unknown id, a null record or a missing backup path; otherwise
	 * Util.findRecordInBackup resolves the record to its file inside the backup folder.
	 */
	public File getRealFile(Long did, MBDB.Record r) {
		Map h = didToInfoMap.get(did);
		
		if (h == null) {
			return null;
		}
		
		if (r == null) {
			return null;
		}
	
		String backupPath = (String) h.get("BACKUP_PATH");
		if (backupPath == null) {
			return null;
		}		
		return Util.findRecordInBackup(new File(backupPath), r);
	}
	
    public ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parent, Long did) {
    	// computeAll is true, so these folders list their real contents rather than a placeholder
    	// entry.
    	return computeChildrenFor(parent, did, true);
    }
    
    public ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parent, Long did, boolean computeAll) {
		verifySelectedBackup(did);    	
		MBDB mb = currentMBDB;
    	
    	// Returns null when the selected backup's manifest could not be read.
    	if (mb == null) {
    		return null;
    	}
    	return computeChildrenFor(parent, did, computeAll, mb);
    }
    	
    	
	/**
	 * Returns (record, display name) pairs, unique by name and sorted. A non-null parent caches
	 * its result on dbb_children, so each folder is scanned once; the root is rebuilt on every
	 * call.
	 */
	private ArrayList<Pair<MBDB.Record, String>> computeChildrenFor(MBDB.Record parent, Long did, boolean computeAll, MBDB mb) {
				
		if (parent != null && parent.dbb_children != null) {
			return parent.dbb_children;
		}
		
		if (parent != null) {
			System.out.println("COMPUTING FOR: " + parent.path);			
		} else {
			System.out.println("computing for root");
		}

		// With computeAll false, a few known folders get a single placeholder pair with a null
		// record instead of their contents, and this result is not cached.
		if (!computeAll && parent != null) {
			ArrayList<Pair<MBDB.Record, String>> out = new ArrayList<Pair<MBDB.Record, String>>();
			boolean haveDefaultEmpty = false;
			if (parent.domain.equals("MediaDomain") && parent.path.equals("Library/SMS")) {
				out.add(new Pair<MBDB.Record, String>(null, "Decipher TextMessage"));
				haveDefaultEmpty = true;
			} else if (parent.domain.equals("HomeDomain")) {
				if (parent.path.equals("Library/SMS")) {
					out.add(new Pair<MBDB.Record, String>(null, "Decipher TextMessage"));
					haveDefaultEmpty = true;
				} else if (parent.path.equals("Library/Voicemail")) {
					out.add(new Pair<MBDB.Record, String>(null, "Decipher VoiceMail"));
					haveDefaultEmpty = true;
				}
			} 
			if (haveDefaultEmpty) {
				System.out.println("returning: " + out.get(0));
				return out;
			}
		} 
		

		ArrayList<Pair<MBDB.Record, String>> out = new ArrayList<Pair<MBDB.Record, String>>();
				
		
		// Each call makes a full pass over every manifest record, because the manifest has no
		// index by parent path.
		for (int j = 0; j < mb.getRecordList().size(); j++) {
			MBDB.Record r = mb.getRecordList().get(j);



			// Root level: one entry per domain, named by the domain. A record at path "" is used
			// as it is; otherwise a new record with an empty path stands for the domain.
			// Duplicates are dropped by name.
			if (parent == null) {
				
				if ("".equals(r.path)) {
					addChildToSet(new Pair<MBDB.Record, String>(r, r.domain), out);		
				} else {
					addChildToSet(new Pair<MBDB.Record, String>(mb.newRecord(r.domain, ""), r.domain), out);
				}

				continue;
			}

			if (r.path == null || r.path.length() == 0)
				continue;
			// Only records in the parent's domain count, and the parent's own record is not its
			// child.
			if (!r.domain.equals(parent.domain) || r.path.equals(parent.path)) {
				continue;
			}

			// Example: for parent Library, Library/x.db has directory Library and is added under
			// its name x.db.
			String rPathParent = FilenameUtils.getFullPathNoEndSeparator(r.path);

			if (parent.path.equals(rPathParent)) {
				Pair<MBDB.Record, String> p;
				p = new Pair<MBDB.Record, String>(r, FilenameUtils.getName(r.path));
				System.out.println("adding direct: " + r.path + " as child to " + parent.path);
				addChildToSet(p, out);		
				continue;
			}


			// This is only a prefix test: for parent Library it also passes LibraryX/a/b. The walk
			// below confirms real ancestry; there, LibraryX/a climbs to LibraryX, then the walk
			// ends at "" and nothing is added.
			if (!r.path.startsWith(parent.path))
				continue;

			//verify path parent is at least a subtree of parent, not a substring - may need to get a chain for non directly descen paths
			String pathParent = rPathParent;
			String r2pathParent = FilenameUtils.getFullPathNoEndSeparator(rPathParent);
			// Climbs from the record's directory toward the root. Example: parent Library and
			// record Library/SMS/sms.db. The walk starts at Library/SMS; its parent is Library, so
			// a new folder record for Library/SMS named SMS is added.
			while (r2pathParent != null && r2pathParent.length() > 0) {
				if (r2pathParent.equals(parent.path)) {
					String name;
					name = FilenameUtils.getName(pathParent);
					addChildToSet(new Pair<MBDB.Record, String>(mb.newRecord(r.domain, pathParent), name), out);
					break;
				} 
				pathParent = r2pathParent;
				r2pathParent = FilenameUtils.getFullPathNoEndSeparator(pathParent);	
			} 

			// parent is non-null here, so this case is a domain root (empty path). The walk above
			// stops at the top component, so a/b/c is added as folder a; top-level files were
			// already added as direct children.
			if (parent == null || parent.path == null || parent.path.length() == 0) {
				String name;
				name = FilenameUtils.getName(pathParent);
				addChildToSet(new Pair<MBDB.Record, String>(mb.newRecord(r.domain, pathParent), name), out);
				continue;
			}
			
		}
		
		// Uses Pair's natural ordering, which must therefore be defined for these pairs.
		Collections.sort(out);
		if (parent != null) {
			// Cached on the record itself, so later calls for the same parent return this list
			// without rescanning.
			parent.dbb_children = out;
		}
		return out;

	}

	/**
	 * Skips entries with a null name and any name already present, so the first pair added under a
	 * name is kept.
	 */
	private static void addChildToSet (Pair<MBDB.Record, String> p, ArrayList<Pair<MBDB.Record, String>> out) {
	    String name = p.getSecond();
	    if (name == null) {
	        return;
	    }
	    
	    if (childSetContainsName(p.getSecond(), out)) {
	        return;
	    }
	    
	    //its ok to add it
	    out.add(p);
	    return;
	    
	}
	
	private static boolean childSetContainsName(String name, ArrayList<Pair<MBDB.Record, String>> out) {
	    for (int j = 0; j < out.size(); j++) {
	        if (out.get(j).getSecond().equals(name)) {
	            return true;
	        }
	    }
	    return false;
	}


    private enum FileKindHandler {PLIST, NORMAL};
    
    /**
     * Splits a path into folder with its trailing slash, base name and extension with its dot.
     * Examples: Library/Notes/notes.sqlite gives [Library/Notes/, notes, .sqlite], archive.tar.gz
     * gives ["", archive.tar, .gz], and a/b/ gives [a/b/, "", ""].
     */
    private static String []  pathNameAndExtension(String original) {
        String pieces [] = new String[3];
        int lastIdx = original.lastIndexOf("/");
        if (lastIdx >= 0) {
            pieces[0] = original.substring(0, lastIdx +1);
            if (lastIdx + 1 < original.length()) {
                original = original.substring(lastIdx + 1);
            } else {
                original = "";
            }
        } else {
            pieces[0] = "";
        }
        
        lastIdx = original.lastIndexOf(".");
        if (lastIdx < 0) {
            pieces[1] = original;
            pieces[2] = "";
        } else {
            pieces[1] =  original.substring(0, lastIdx);
            pieces[2] = original.substring(lastIdx, original.length());
        }
        
        return pieces;
    }
    
    
    /**
     * Copies one backup file to a temp file and hands it to Util.openFile, returning that result.
     * It returns -500 when the backing file is absent; any exception is rethrown wrapped in a
     * RuntimeException.
     */
    public int interpretFile (MBDB.Record r, Long did, Keybag kb, Shell s) {
    	try {   
    		verifySelectedBackup(did);
            File realFile = getRealFile(did, r);
					
			
			if (realFile == null || !realFile.exists()) {
				return -500;
			}
	
			boolean wasRaw = false;
			// When a record carries a key but its stored file is raw, the record is replaced by a
			// new one built from only its domain and path.
			if (r.hasEncryptionKey()) {
				wasRaw = r.isUnencryptedRaw(new File(getBackupPath(did)));
				if (wasRaw) {
					r = currentMBDB.newRecord(r.domain, r.path);
					System.out.println("RAW!!!!!!");
				}
			}
			
			
	    	String pieces [] = pathNameAndExtension(r.path);
			
			String display = pieces[1], extension = pieces[2];
			

			String name =pieces[1];
			// File.createTempFile rejects prefixes shorter than three characters, so short names
			// are padded: ab becomes abtmp and an empty name becomes tmp.
			if (name == null || name.length() < 3) {
				name = name + "tmp";
			}
			
			
			// These extensions get a .jpg temp file so the file is opened as an image.
			if (extension.equalsIgnoreCase(".altPath") || extension.equalsIgnoreCase(".thumb")) {
				extension = ".jpg";
			}
			
			File temp = File.createTempFile(name, extension );
			temp.deleteOnExit();

			InputStream fin = null;
			// A keybag means the file is read through a decrypting stream; without one, the bytes
			// are read as stored.
			if (kb != null) {
				fin = EncryptionReader.openEncryptedFileForRead(realFile, r, kb);			
			} else {
				fin = FileUtils.openInputStream(realFile);
			}

            // When Util.isMac() is false, a binary plist is parsed with the plist library and
            // written out as XML text. Otherwise, and for all other files, the bytes are copied
            // unchanged.
            if (!Util.isMac() && extension != null && extension.equals(".plist") && !Util.isXMLPropertyList(realFile)) {
            	NSObject object = PropertyListParser.parse(fin);
            	BufferedWriter out = new BufferedWriter(new FileWriter(temp.getAbsolutePath()));
            	out.write(object.toXMLPropertyList());
            	out.flush();
            	IOUtils.closeQuietly(out);
            } else {
            	FileOutputStream fout = FileUtils.openOutputStream(temp);		 
				PDB.copyFileStreams(fin, fout);
				IOUtils.closeQuietly(fout);
            } 

			// The input is closed after either branch, including after the plist parser has read
			// it.
			IOUtils.closeQuietly(fin);
			
			return Util.openFile(temp.getAbsolutePath());
    		
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	} 
    }

    
        
	/**
	 * name supplies the base name and extension, and filepath is the file to copy. For http paths,
	 * names matching the placeholder entries first try a fixed application path; if that call does
	 * not return 0, the URL itself is opened. Every http path returns 0.
	 */
	public static int interpretFile (String name, String filepath, Shell shell) {		    	
    	try {
    		if (filepath != null && filepath.startsWith("http")) {
    			boolean didOpen = false;
    			if (name.contains("Decipher VoiceMail")) {
    				didOpen = Util.openFile("/Applications/Decipher VoiceMail.app") == 0;
    			} else if (name.contains("Decipher TextMessage")) {
    				didOpen = Util.openFile("/Applications/Decipher TextMessage.app") == 0;
    			}
    			if (!didOpen) {
    				Util.openFile(filepath);
    			}
    			return 0;
    		}
            File realFile = new File(filepath);
			

			if (!realFile.exists()) {
				return -500;
			}
	
	    	String pieces [] = pathNameAndExtension(name);
			
			String display = pieces[1], extension = pieces[2];
			

			String outname = pieces[1];
			if (outname == null || outname.length() < 3) {
				outname = outname + "tmp";
			}
			
			// Same temp-file naming and short-prefix padding as the instance interpretFile above.
			File temp = File.createTempFile(outname, extension );
			temp.deleteOnExit();

            if (!Util.isMac() && extension != null && extension.equals(".plist") && !Util.isXMLPropertyList(realFile)) {
            	NSObject object = PropertyListParser.parse(realFile);
            	BufferedWriter out = new BufferedWriter(new FileWriter(temp.getAbsolutePath()));
            	out.write(object.toXMLPropertyList());
            	out.flush();
            	out.close();
            } else {
            	// Plain copy by path; no decryption is done in this variant.
            	PDB.copyFile(filepath, temp.getAbsolutePath());
            } 

			
			return Util.openFile(temp.getAbsolutePath());
    		
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	} 
    }

	/**
	 * With a manifest loaded, this returns mb.findRecord, which may be null. Without one, it
	 * builds a record and returns it if its file exists in the backup; otherwise it returns a bare
	 * MBDB record, so this branch never returns null.
	 */
	public MBDB.Record findRecordInBackup(Long did, String domain, String path) {
		verifySelectedBackup(did);    	
		MBDB mb = currentMBDB;
		
		if (mb == null) {
			
			File backupPath = new File(getBackupPath(did));
			MBDB.Record r = new ManifestDB().newRecord(domain, path);
			if (Util.findRecordInBackup(backupPath, r) != null) {
				return r;
			}
			
			return new MBDB().newRecord(domain, path);
		}
		return mb.findRecord(domain, path);
	}

	
    /**
     * Recursive export that returns how many items it wrote. A folder counts 1 plus its children;
     * a file counts 1 if copied and 0 if missing or failed. Example: a folder with one copied file
     * and one missing file gives 1 + 1 + 0 = 2.
     */
    public long saveFile (MBDB.Record record, String path, Long did, Keybag kb) {
		verifySelectedBackup(did);    	
		MBDB mb = currentMBDB;
    	
	    ArrayList<Pair<MBDB.Record, String>> children = computeChildrenFor(record, did);
	    // Any record with children is treated as a folder. Each child's display name becomes its
	    // file or folder name under path.
	    if (children != null && children.size() > 0) {
    		
    		(new File(path)).mkdirs();
    		long total = 1;
    		for (Pair<MBDB.Record, String> p : children) {

    			String name = p.getSecond();
    			MBDB.Record r = p.getFirst();
	    	
    			total += saveFile(r, path + File.separator + name, did, kb);
	    	}
	    	return total;
	    }
	    	
	    try {    	
    		File realFile = getRealFile(did, record);
						
			if (!realFile.exists()) {
				return 0;
			}
			
			if (kb == null) {
				PDB.copyFile(realFile, new File(path));
			} else {
				// A record with no decryption key under this keybag is copied as stored; otherwise
				// it is AES-decrypted into the destination.
				if (record != null) {
					byte [] key = record.getDecryptionKey(kb);
					if (key == null) {
						PDB.copyFile(realFile, new File(path));	
					} else {
						System.out.println("Decrypting...");
						Keybag.AESDecrypt(key, realFile, new File(path));
					}
				}
			}
			
			return 1;
    		
    	} catch (Exception e) {
    		// Errors are printed and counted as 0, so the rest of a folder export goes on.
    		System.out.println(e);
    		e.printStackTrace();
    		return 0;
    	} 
	    		
    }
    
    
	
    /**
     * Returns an image URL for HTML. It gives an error icon when the record or its file is
     * missing, a fixed video icon for videos, a generated 80-pixel PNG for images, and a default
     * icon if decoding fails.
     */
    public String getThumbnailImage(Long deviceID, String domain, String path) {
    	System.out.println("get thumbnail image" + deviceID + domain + path);
		verifySelectedBackup(deviceID);    	
		MBDB mb = currentMBDB;
		
		
 		MBDB.Record r = findRecordInBackup(deviceID, domain, path);
    	if (r == null) {
    		return Util.getHTMLResURL("/res/browser_html/error.png");
    	} else {
    		File backupRoot = new File(getBackupPath(deviceID));
    		File actualFile = Util.findRecordInBackup(backupRoot, r);
    		if (actualFile == null || !actualFile.exists()) 
    			return Util.getHTMLResURL("/res/browser_html/error.png");
    		if (Util.isVideo(r.path)) {
    			return Util.getHTMLResURL("/res/browser_html/video.png");
    		}

    		// parseKeybag is called with notifyUserOfFailure true, so an uncached encrypted backup
    		// may prompt for its password here.
    		InputStream fin = EncryptionReader.openEncryptedFileForRead(actualFile, r, parseKeybag(deviceID, true).left );
    		BufferedImage img;
    		File temp = null;
    		try {
	    		img = getSmallerImage(fin);
	    		temp = File.createTempFile("thumb", ".png");
				temp.deleteOnExit();
				
				if (img == null) {
					Thumbnails.of(fin).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(temp);				
				} else {
					Thumbnails.of(img).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(temp);
				}	
				return Util.imgSrcUrl(temp.getAbsolutePath());
	    	} catch (Exception e) {
	    		return Util.getHTMLResURL("/res/browser_html/default.png");
	    	} catch (OutOfMemoryError oom) {
	    		System.out.println("****OOOM on image " + r);
	    		if (temp != null && temp.exists()) {
	    			temp.delete();
	    		}
	    		return Util.getHTMLResURL("/res/browser_html/default.png");
	    	} finally {
	    		IOUtils.closeQuietly(fin);
	    	}
    	}
    }
    
    /**
     * SWT version of the thumbnail lookup, tried in order: missing-file icon, raw-record
     * substitution, keybag, video handling, embedded EXIF thumbnail, then decode and scale.
     */
    public Image getSWTThumbnailImage(Display display, Long deviceID, String domain, String path) {
	    		
		verifySelectedBackup(deviceID);    	
		MBDB mb = currentMBDB;
		
		
 		MBDB.Record r = findRecordInBackup(deviceID, domain, path);
    	if (r == null) {
    		return Util.loadImage(display, "res/browser_html/error.png");
    	} else {
    		File backupRoot = new File(getBackupPath(deviceID));
    		File actualFile = Util.findRecordInBackup(backupRoot, r);
    		if (actualFile == null || !actualFile.exists()) 
    			return Util.loadImage(display, "res/browser_html/error.png");
        	// A raw file is read as stored by replacing its record with one built from only domain
        	// and path.
        	if (r.isUnencryptedRaw(backupRoot)) {
        		r = mb.newRecord(r.domain, r.path);
        		System.out.println("RAW!!!!!!");
        	}

    		ImmutablePair<Keybag, Boolean> p = parseKeybag(deviceID, true);
    		
    		if (Util.isVideo(r.path)) {
    			try  {
	    			File videoTempOut = File.createTempFile("thumb", ".jpg"); 
			    	
			    	boolean foundThumbnail = false;
			    	// For camera-roll videos, first tries a stored JPEG at the matching metadata
			    	// path. Example: Media/DCIM/100APPLE/IMG_0001.MOV maps to
			    	// Media/PhotoData/Metadata/DCIM/100APPLE/IMG_0001.JPG.
			    	if (r.domain != null && r.domain.equals("CameraRollDomain") && r.path != null && r.path.startsWith("Media/DCIM")) {
			    	    String jpgVersion = r.path.replace("Media/DCIM", "Media/PhotoData/Metadata/DCIM");
			    	    jpgVersion = Util.replaceLast(jpgVersion, FilenameUtils.getExtension(r.path), "JPG");
			    	    MBDB.Record jpgRec = findRecordInBackup(deviceID, domain, jpgVersion);
			    	    
			    	    try {
			    	        File jpgTarget = Util.findRecordInBackup(backupRoot, jpgRec);
			    	        EncryptionReader.decryptFile(jpgTarget, jpgRec, p.left, videoTempOut);
			    	        foundThumbnail = true;
			    	    } catch (Exception e) {
			    	        foundThumbnail = false;
			    	    }
			    	}
			    	
			    	if (!foundThumbnail) {
				    	// The whole video is decrypted to a temp file that keeps its extension, so
				    	// the frame grabber can read it; the temp file is deleted right after.
				    	File videoTempIn = File.createTempFile("video", "." + FilenameUtils.getExtension(r.path));
				    	videoTempIn.deleteOnExit();
				    	EncryptionReader.decryptFile(actualFile, r, p.left, videoTempIn);
			
				    	foundThumbnail = MessagesDict.generateVideoThumb(videoTempIn.getAbsolutePath(), videoTempOut);		    	
				    	videoTempIn.delete();
			    	}
			    	

			    	
			    			    	
			    	if (foundThumbnail) {
			    		if (_playButton == null)
			    			_playButton = ImageIO.read(Util.class.getResourceAsStream("res/playbutton.png"));
			    		// Scales the frame to fit 80×80 and overlays the play button at 0.8
			    		// opacity in the centre. The result overwrites videoTempOut in place.
			    		Thumbnails.of(videoTempOut).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).watermark(Positions.CENTER, _playButton, .8f).outputQuality(1.0f).toFile(videoTempOut);
			    		
			    		if (videoTempOut.exists()  && videoTempOut.length()  <= 0) {
			    			videoTempOut.delete();
			    			foundThumbnail = false;
			    		}
			    		return new Image(display, videoTempOut.getAbsolutePath());
			    	} 

			    	if (!foundThumbnail) {
			    		return Util.loadImage(display, "res/browser_html/video.png");
			    	}

			    	
    			} catch (Exception e) {
		    		return Util.loadImage(display, "res/browser_html/video.png");
		    	} 	    	

    		}

    		// An EXIF thumbnail embedded in the file is used directly when present, which avoids
    		// decoding the full image.
    		byte [] thumbnailData = Util.getEXIFThumbnail(Util.getExifMetadata(actualFile, r, p.left));
    		if (thumbnailData != null) {
    			return new Image(display, new ByteArrayInputStream(thumbnailData));
    		}
    		

    		// Decoding uses the keybag parsed above; p.left is null when no keybag was obtained.
    		InputStream fin = EncryptionReader.openEncryptedFileForRead(actualFile, r, p.left );
    		
    		BufferedImage img;
    		File temp = null;
    		try {
	    		// Any exception from decoding or scaling yields the default icon instead of
	    		// propagating.
	    		img = getSmallerImage(fin);
	    		temp = File.createTempFile("thumb", ".png");
				temp.deleteOnExit();
				
				if (img == null) {
					Thumbnails.of(fin).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(temp);				
				} else {
					Thumbnails.of(img).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).toFile(temp);
				}	
				return Util.loadImageFromFile(display, temp.getAbsolutePath());
	    	} catch (Exception e) {
	    		return Util.loadImage(display, "res/browser_html/default.png");
	    	} catch (OutOfMemoryError oom) {
	    		System.out.println("****OOOM on image " + r);
	    		if (temp != null && temp.exists()) {
	    			temp.delete();
	    		}
	    		return Util.loadImage(display, "res/browser_html/default.png");
	    	} finally {
	    		IOUtils.closeQuietly(fin);
	    	}
    	}
    }
    
    
    //XXX ABSTRACT INTO UTIl?
	public static BufferedImage getSmallerImage ( InputStream fin ) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(fin);
		Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
		if (!iter.hasNext()) {
			return null;
		}
		ImageReader reader = iter.next();
		if (reader == null) {
			System.out.println("no suitable reader");
			return null;
		}
		ImageReadParam param = reader.getDefaultReadParam();
			
		// The arguments are seekForwardOnly and ignoreMetadata, both true, so the stream is read
		// forward once and metadata is skipped.
		reader.setInput(iis, true, true);
		
		
		try {
			if (reader.hasThumbnails(0)) {
				System.out.println("Had thumb already");
				return reader.readThumbnail(0, 0);
			}
		} catch (Exception e) {
		}

		// subsample so the decoded image is roughly thumbnail sized
		int subX = 1, subY = 1;
		int width = reader.getWidth(0), height = reader.getHeight(0);
		if (width > THUMBNAIL_SIZE) {
			subX = width/THUMBNAIL_SIZE;
		}
		if (height > THUMBNAIL_SIZE) {
			subY = height/THUMBNAIL_SIZE;
		}
		param.setSourceSubsampling(subX, subY, 0,0);
		 
		return reader.read(0, param);   		
		
	}    
}
