import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;

/**
 * Listens to both location and progress events of its browser widget. Location events handle
 * clicks and progress events handle finished page loads. Most work runs on threads started here
 * and reports back only through script strings, so the instance fields below are the only channel
 * between one step and the next.
 */
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener { 

	private static final boolean SUPPORTS_BETA_STEP_DOWN = false;
	
	private static final boolean WEIRD_KELLY_USBMUX_SIM = false;
	
	/**
	 * Public and mutable. When true, linkAllExistingFiles merges the records and files of a
	 * sibling folder named ACTIVITY, beside the original backup, into the manifest being built.
	 * That merge needs the password for that folder and throws if the prompt is cancelled.
	 */
	public static boolean MERGE_IN_ACTIVITY = false;

    
    public CleanerBrowser(Display myDisplay) {
        super(myDisplay);
        
    }

    /**
     * Only REPAIR mode gets the repair welcome page. CLEANER and any other mode fall into the
     * shared branch and load the cleaner welcome page.
     */
    public String getInitialURL() {
    	switch (Kind.softwareKind) {
    	case REPAIR:
    		return Util.getHTMLResURL("res/cleaner/repair_welcome.html");
    	case CLEANER:
    	default: 
    		return Util.getHTMLResURL("res/cleaner/welcome.html");
    	}
    
    }

    /**
     * The folder the user picked through a bkselect-style link. Analysis reads it, cleaning copies
     * from it, and advanced repair edits it in place.
     */
    protected File workingBackup;
    protected String workingDeviceName; //the device name used in the backup selection label
    protected String workingDeviceUDID; // should correspond to the same working backup
    /**
     * A temporary file listing the records that validateBackupForRestore removed. The dbrhelp
     * handler reads it. It stays null until validation runs, and becomes null again if the file
     * could not be created.
     */
    protected File repairHistoryFile;

    /**
     * Formats the SHORT date-and-time strings used for the backup list and for the prefix of every
     * repair log line.
     */
    protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    
    /**
     * The rule for every recognised scheme is to set e.doit to false so the embedded browser does
     * not navigate, then load the real next page with setUrl. Locations that match no branch, such
     * as the bundled res pages, are left alone and load normally. Any exception here is rethrown
     * unchecked on the UI thread.
     */
    public void changing(LocationEvent e) {
        if (e.location == null) {
            return; // no new location, don't care
        }

        try {
            if (e.location.startsWith("bkselect://") || 
            	e.location.startsWith("bkadvrpr://") ||
            	e.location.startsWith("bkios9sd://")
            ) {
                // format: bkselect://deviceName/udid/backupPath
                String str = e.location.substring("bkselect://".length());
                int firstSlash = str.indexOf("/");
                int secondSlash = str.indexOf("/", firstSlash+1);

                // The name and UDID use the one-argument decode, which uses the platform default
                // charset. The path is decoded as UTF-8. This mirrors how populateBackupList
                // encodes the three parts.
                String deviceName = URLDecoder.decode(str.substring(0, firstSlash));
                String workingDeviceUDID = URLDecoder.decode(str.substring(firstSlash+1, secondSlash));
                String backupPath = URLDecoder.decode(str.substring(secondSlash+1), "UTF-8");
                
                workingBackup = new File(backupPath); 
                workingDeviceName = deviceName;
                this.workingDeviceUDID = workingDeviceUDID;
                
                // Navigation is cancelled before the next page is chosen. The setUrl calls below
                // load that page, and its load completion then runs completed().
                e.doit = false;

                // A folder without the mark file goes to the analysis page for the current mode. A
                // folder with the mark file was produced by this code: checkCleaned also loads its
                // recorded savings, and cleaningBackup is pointed at the folder itself because it
                // already is the repaired copy. The bkadvrpr prefix then opens advanced repair;
                // bkselect and bkios9sd take the default branch to restore or activation.
                if (!checkCleaned(workingBackup)) {
                	switch (Kind.softwareKind) {
                	case REPAIR:
                		myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_analyze.html"));
                		break;
                	case CLEANER:
                	default:
                		myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/analyze.html"));
                	}
                } else {
                	if (e.location.startsWith("bkadvrpr")) {
                		cleaningBackup = workingBackup;
                		myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_advanced.html"));
                	} else {  // default behavior
                		cleaningBackup = workingBackup;
                    	moveToRestoreActivate();
                	}
                }
            } else if (e.location.startsWith("bkdelete://")) {
                e.doit = false;
                // The whole remainder is one URL-encoded path. isBackupFolderEntry limits deletion
                // to folders directly inside the backup root; any other path returns silently with
                // navigation already cancelled.
                String str = URLDecoder.decode(e.location.substring("bkdelete://".length()), "UTF-8");
                if (!isBackupFolderEntry(new File(str))) {
                    return;
                }
                // The modal is shown with a static backdrop and with the keyboard disabled, so the
                // user cannot dismiss it while files are being removed.
                mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});" +
                							"$('#delete-modal').modal('show');");
                // Deletion runs off the UI thread. Children are removed one at a time so the bar
                // can advance; then deleteDirectory removes whatever is left, including the folder
                // itself.
                new Thread( 
                		new Runnable() {
                			public void run() {
                				try {
                					File f = new File(str);
                					
                					File targets[] = f.listFiles();
                					int numFiles = targets != null ? targets.length : 0;
                					double lastProgress = 0;
                					if (targets != null) {
                						for (int i=0; i < numFiles; i++) {
                							double progress = ((double) i/numFiles)*100;
                							FileUtils.forceDelete(targets[i]);
                							// The bar updates when progress has grown by more than
                							// half a point, or while lastProgress is still 0. With
                							// 400 files each file adds 0.25 points: files 0 and 1
                							// update because lastProgress is still 0, and after
                							// that roughly every third file updates (1.0, 1.75,
                							// 2.5 and so on).
                							if (progress - lastProgress > 0.5 || lastProgress == 0) {
                								mainThreadBrowserExec("$('#deleting_bar').css('width', '" + progress + "%');");
                								lastProgress = progress;
                							}
                						}
                					}
                					FileUtils.deleteDirectory(f);
                					// The select page for the current mode is reloaded on the UI
                					// thread. Its load completion rebuilds the list, which no
                					// longer includes the deleted folder.
                					inMainThread2(new Runnable() {
                						public void run() {
                							switch (Kind.softwareKind) {
                							case REPAIR:
                								myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
                								break;
                							case CLEANER:
                							default:
                								myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/backup_select.html"));
                							}
                						}
                					}, myBrowser);
                				} catch (Exception iox) { 
                					// A failure is rethrown on this worker thread only. The modal
                					// then stays open and the list page is not reloaded.
                					throw new RuntimeException(iox); 
                				}
                			}
                		}
                ).start();
            } else if (e.location.startsWith("openBackups://")) {
                e.doit = false;
                Util.openFolderInFinderExplorer(BackupLoader.getBackupPath());
            } else if (e.location.startsWith("restore://")) {
            	e.doit = false;
            	moveToRestoreActivate();
            } else if (e.location.startsWith("bksubmit://")) {
                // The default text is already URL-encoded, so the decode below turns it into "not
                // given". Because the test requires more than prefix+1 characters, a one-character
                // comment is also replaced by the default.
                String cmt = "not%20given";
                if (e.location.length() > "bksubmit://".length() + 1) {
                    cmt = e.location.substring("bksubmit://".length());
                }
                
                cmt = URLDecoder.decode(cmt, "UTF-8");
                e.doit = false;
                
                new Thread(new Runnable() { 
                  public void run() { 
                  }
                }).start();
            } else if (e.location.startsWith("dbrhelp://")) {
            	// Collects the repair history written by validateBackupForRestore, if there is
            	// any. Read errors are ignored and leave the text empty.
            	String error = "";
            	if (repairHistoryFile != null) {
            		try {
            			error = FileUtils.readFileToString(repairHistoryFile);
            			// substring(0, 10000-1) keeps 9,999 characters; for example, a history of
            			// 12,000 characters is cut to 9,999 before being encoded.
            			if (error.length() > 10000) {
            				// too long!
            				error = error.substring(0, 10000-1);
            			}
            		} catch (Exception exc) { }
            	}
            	// The one-argument encode is used here. The encoded history follows the licence
            	// code and a fixed separator line in the support-page URL, which opens in the
            	// external browser.
            	String fURLPart = URLEncoder.encode(error);
            	Util.openURLInBrowser("http://vendor.example/support.html?dbr=%0A%0A%3D%3DWRITE%20MESSAGE%20ABOVE%20HERE%3D%3D%0A" + Registration.getLicenseCode() + "%0A" + fURLPart, true);
                e.doit = false;
            } else if (e.location.endsWith("res/cleaner/register.html")) {
               // Opens registration for the current UDID and device name. On success, reload()
               // runs; from the activation page it moves on to restore or activation again.
               if (Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this)) {
            	   reload();
               }
               e.doit = false; 
            } else if (e.location.contains("licmgmt.html")) {
            	Registration.openLicenseManagement();
            	e.doit = false;
            } else if (e.location.contains("youtube")) {
            	e.doit = true;
            } else if (e.location.startsWith("http://") || e.location.startsWith("https://")) {
            	e.doit = false;
            	// Every other web link opens in the system browser, and the embedded page stays
            	// where it is.
            	Util.openURLInBrowser(e.location, true);
            }

        } catch (Exception ex) { 
            throw new RuntimeException(ex);
        }

    }

    public void changed(LocationEvent e) {
    }

    /**
     * Accepts a path only if its name is not empty, "." or "..", and its immediate parent, made
     * canonical, equals the canonical backup root. With the root at /bk: /bk/abc passes,
     * /bk/abc/def fails because its parent is /bk/abc, /bk/.. fails on its name, and /bk/x/../abc
     * passes because its parent resolves to /bk. An IOException from canonicalisation reaches
     * changing() and is rethrown there.
     */
    private static boolean isBackupFolderEntry(File candidate) throws IOException {
        File target = candidate.getAbsoluteFile();
        File parent = target.getParentFile();
        String name = target.getName();
        if (parent == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        File base = new File(BackupLoader.getBackupPath()).getCanonicalFile();
        return parent.getCanonicalFile().equals(base);
    }

    public void changed(ProgressEvent arg0) {
    }

    /**
     * Runs ensureJavascript before any page work, then starts the worker that matches the URL
     * suffix of the page that just loaded. Reloading a page starts its worker again. Pages with no
     * matching suffix need no work.
     */
    public void completed(ProgressEvent arg0) {
        if (myBrowser == null) {
            System.out.println("browser is null, aborting");
            return;
        }

        ensureJavascript();
        String loc = myBrowser.getUrl();
        if (loc == null) {
            System.out.println("how did we get a null location???");
            return;
        }

        if (loc.endsWith("res/cleaner/backup_select.html") ||
        	loc.endsWith("res/cleaner/repair_backup_select.html")) {
            populateBackupList();
        } else if (loc.endsWith("res/cleaner/analyze.html") ||
        		   loc.endsWith("res/cleaner/repair_analyze.html")) {
            analyzeBackup();
        } else if (loc.endsWith("res/cleaner/clean.html")) {
            cleanBackup();
        } else if (loc.endsWith("res/cleaner/activate.html")) {
            formatActivationScreen();
        } else if (loc.endsWith("res/cleaner/restore.html")) {
            validateBackupForRestore();
        } else if (loc.endsWith("res/cleaner/finished.html") ||
        		   loc.endsWith("res/cleaner/repair_finished.html")) {
        	fillInFinished();
        } else if (loc.endsWith("res/cleaner/repair_welcome.html")) {
        	fillInWelcome();
        } else if (loc.endsWith("res/cleaner/repair_advanced.html")) {
        	doAdvancedRepairs();
        }
    }

    /**
     * Only two pages may trigger a reload. On the activation page it moves on to restore or
     * activation again; on the restore page it does nothing. Any other location throws, so callers
     * must trigger reload only from those two pages.
     */
    public void reload() {
        System.out.println("Reload?");

        String loc = myBrowser.getUrl();

        if (loc.endsWith("res/cleaner/activate.html")) {
            moveToRestoreActivate();
        } else {
            if (!loc.contains("res/cleaner/restore.html")) {
                throw new RuntimeException("Browser reload on location" + loc);
            }
        }
    }

    /**
     * Basically one big asynchronous web call... if anything breaks horribly this can throw an exception to a new thread
     *
     */
    private void populateBackupList() {
        // The worker scans only the configured backup root. The array form lets the overload
        // accept several roots, but it reads only element 0.
        new Thread(
                new Runnable() {
                    public void run() {
                        String backupPath = BackupLoader.getBackupPath();
                        
                        final String[] backupPaths = 
                        	new String[] {backupPath };
                        
                        populateBackupList(backupPaths);
                    }
                }).start();
    }

    /**
     * Chosen once, when the class loads, from the mode, so a folder marked in one mode is not
     * treated as "ours" in the other. The file holds a single long: -1 while a build is in
     * progress (setupCopy), and the savings byte count once finishedCleaning runs.
     */
    protected static final String CLEAN_MARK_FILENAME = Kind.softwareKind == Kind.SoftwareKind.REPAIR ? "dpc.dpc" : "cleaner.dpc";
    /**
     * When true, the list replaces every device name with fixed generic labels, and folders
     * without Info.plist count as named so that no manifest lookup for a name happens.
     */
    private static boolean DONT_USE_DEVICE_NAMES = false;

    /**
     * Works in three phases: gather one HashMap per folder, sort the maps, then render them all as
     * a single script. Writer and reader share string keys, so a new field must be added under the
     * same key in both loops.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void populateBackupList(String[] backupPaths) {
    	
        String aBackupPath = backupPaths[0];

        File[] directories;

        // listFiles returns null for a missing or unreadable root. An empty array keeps the rest
        // of the method working, so the page still reaches its loaded state with no entries.
        directories = new File(aBackupPath).listFiles();
        if (directories == null) {
            directories = new File[0];
        }

        float numDirs = (float) directories.length;

        ArrayList<HashMap> backupEntries = new ArrayList();


        for (int i=0; i < directories.length; i++) {
            File dir = directories[i];
            boolean ours = false;
            boolean unfinished = false;

            try {
                File markFile = new File(dir, CLEAN_MARK_FILENAME);

                // A folder is "ours" when the mark file exists. It is unfinished when the mark's
                // first line is negative, or when neither Manifest.mbdb nor Manifest.db exists, or
                // when Manifest.plist is missing. An unreadable mark, such as an empty file where
                // parseLong receives null, prints a stack trace and drops the folder from the list
                // entirely.
                if (markFile.exists()) {
                    ours = true;
                    BufferedReader in = new BufferedReader(new FileReader(markFile));
                    long savings = Long.parseLong(in.readLine());
                    if (savings < 0) {
                        unfinished = true;
                    }
                    in.close();

                    File mbdb = new File(dir, "Manifest.mbdb"), db = new File(dir, "Manifest.db");
                    File mpl = new File(dir, "Manifest.plist");
                    if ((!mbdb.exists() && !db.exists()) || !mpl.exists()) {
                        unfinished = true;
                    }
                }
                
            } catch (Exception ex) { 
            	ex.printStackTrace();
            	continue;
            }
            
            String actualDeviceName = null;
            String deviceUDID = null;
            
            String deviceName = "Unknown Device Name";
            // The folder's modification time is the default date. A date taken from Info.plist or
            // Manifest.plist replaces it later.
            String backupDate = globalShortFormatter.format(new Date(dir.lastModified())); // no big deal if this is slightly after or before
			
            boolean gotInfoPlist = false;
            File infoPlist = new File(dir, "Info.plist");
            // The folder has no Info.plist and no mark. Plain files are skipped. Directories are
            // kept and labelled as a possibly corrupt folder with their name. gotInfoPlist stays
            // false while names are in use, so a name from the Manifest.plist Lockdown section can
            // still replace that label.
            if (!infoPlist.exists() && !ours) {
            	// invalid folder, just delete it if the user wants to
            	File hashed2 = new File(dir, "12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
            	File hashed3 = new File(dir, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");

            	if (!dir.isDirectory()) {
            		continue;
            	}
            	
            	deviceName =  DONT_USE_DEVICE_NAMES ? "Possible corrupt backup"  : "Possible Corrupt Backup Folder with folder name: " + dir.getName();
            	gotInfoPlist = DONT_USE_DEVICE_NAMES;
            } 
        
			// May be null or point to a file that does not exist; both cases are checked before
			// parsing. showMissingMetaInfo shows the result can sit in a Snapshot subfolder.
			File mPlistFile = EncryptionReader.getManifestPlist(dir);
            // Starts as true and is cleared only when a plist date lies within the last hour. A
            // folder whose plists give no date therefore always counts as too old.
            boolean seemsTooOld = true;
            Date lastBackupDate = null;

            actualDeviceName = deviceName;
            String productVersion = "8.0.0";

            try {
                if (infoPlist.exists()) {
                    // Reads Display Name (the list label, which also sets gotInfoPlist), Device
                    // Name (the name used in links, falling back to the label), Unique Identifier
                    // (upper-cased), Last Backup Date and Product Version. A key holding another
                    // plist type throws ClassCastException, which the outer catch absorbs.
                    NSDictionary parsed = (NSDictionary) PropertyListParser.parse(infoPlist);

                    NSString displayName = (NSString) parsed.objectForKey("Display Name");
                    if (displayName != null) {
                        deviceName = displayName.toString();
                        gotInfoPlist = true;
                    }
                    
                	NSString newDeviceName = (NSString) parsed.objectForKey("Device Name"); 
                	if (newDeviceName != null) {
                		actualDeviceName = newDeviceName.toString();
                	} else {
                		actualDeviceName = deviceName;
                	}
                	
                    NSString udid = (NSString) parsed.objectForKey("Unique Identifier");
                    if (udid != null) {
                    	deviceUDID = udid.toString().toUpperCase();
                    }

                    NSDate lastBackupDay = (NSDate) parsed.objectForKey("Last Backup Date");
                    if (lastBackupDay != null) {
                        lastBackupDate = lastBackupDay.getDate();
                        backupDate = globalShortFormatter.format(lastBackupDate);

                        // One hour is 60*60*1000 = 3,600,000 ms. A backup dated 59 minutes ago is
                        // recent and one dated 61 minutes ago is too old. A date in the future
                        // gives a negative difference and also counts as recent.
                        if (((new Date()).getTime() - lastBackupDate.getTime()) < 60 * 60 * 1000) { // within the last hour
                            seemsTooOld = false;
                        }
                    }


                    NSString verString = (NSString) parsed.objectForKey("Product Version");
                    if (verString != null) {
                        productVersion = verString.toString();
                    }
                    parsed = null; // no longer needed 
                    System.gc();
                }

                // Manifest.plist is opened only when the date, the UDID or a name is still
                // missing. Its Date fills in only when Info.plist gave none, and its Lockdown
                // UniqueDeviceID and DeviceName fill the other gaps.
                boolean needUpdateParsedData = lastBackupDate == null || deviceUDID == null || !gotInfoPlist;

                if (needUpdateParsedData && mPlistFile != null && mPlistFile.exists()) {
                	 NSDictionary parsed = (NSDictionary) PropertyListParser.parse(mPlistFile);
                	 if (parsed != null) {
             			NSDate lastBackupDay = (NSDate) parsed.objectForKey("Date");
             			if (lastBackupDay != null && lastBackupDate == null) {
             				lastBackupDate = lastBackupDay.getDate();
                            backupDate = globalShortFormatter.format(lastBackupDate);

                            if (((new Date()).getTime() - lastBackupDate.getTime()) < 60 * 60 * 1000) {
                                seemsTooOld = false;
                            }
             			}
             			
             			if (deviceUDID == null || !gotInfoPlist) {
	             			NSDictionary lockdown = (NSDictionary) parsed.objectForKey("Lockdown");
	             			if (lockdown != null) {
	             				if (deviceUDID == null) {
			             			NSString idUDID = (NSString) lockdown.objectForKey("UniqueDeviceID");
			             			if (idUDID != null) {
			             				deviceUDID = idUDID.toString().toUpperCase();
			             			}
	             				}
	             				if (!gotInfoPlist) {
		             				NSString nsDeviceName = (NSString) lockdown.objectForKey("DeviceName");
		             				if (nsDeviceName != null) {
		             					deviceName = nsDeviceName.toString();
		                                actualDeviceName = deviceName;
		             				}
	             				}
	             			}
             			}
                	 }
                }

                // The last source for a UDID is the file with this fixed hashed name inside the
                // folder, read through its additionalInfo dictionary and its udid key. Errors
                // there are only printed.
                if (deviceUDID == null) {
                	File hashed = new File(dir, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
                	try {
	                	if (hashed.exists()) {
		                	NSDictionary parsed = (NSDictionary) PropertyListParser.parse(hashed);
		                	if (parsed != null) {
		                		NSDictionary additionalInfo = (NSDictionary) parsed.objectForKey("additionalInfo");
		                		if (additionalInfo != null) {
		                			NSString uid = (NSString) additionalInfo.objectForKey("udid");
		                			if (uid != null) {
		                				deviceUDID = uid.toString().toUpperCase();
		                			}
		                		}
		                	}
	                	}
                	} catch (Exception exc) {
                		exc.printStackTrace();
                	}
                }
                
                // Placeholder values so that each link gets three parts. They are applied only if
                // nothing above threw first; the render loop repeats the UDID default for that
                // reason.
                if (deviceUDID == null) {
                	deviceUDID = "missing_udid";
                }
                if (actualDeviceName == null) {
                	actualDeviceName = "iOS Device";
                }

                
            } catch (Exception ex) { 
            }

            // Exceptions from plist parsing are swallowed just above, so a folder still gets an
            // entry with whatever fields were set before the failure. Unfinished folders get a
            // prefix on their label that names the current mode's operation.
            if (unfinished) {
            	switch (Kind.softwareKind) {
            	case REPAIR:
            		deviceName = "UNFINISHED REPAIR: " + deviceName;
            		break;
            	case CLEANER:
            	default: 
            		deviceName = "UNFINISHED CLEANING: " + deviceName;
            		break;
            	}
            }

            // actualBackupDate is stored only when a plist supplied a date. The comparator below
            // relies on the key being absent for undated entries.
            HashMap entry = new HashMap();
            entry.put("deviceName", deviceName);
            entry.put("actualDeviceName", actualDeviceName);
            entry.put("deviceUDID", deviceUDID);
            entry.put("backupDate", backupDate);
            entry.put("productVersion", productVersion);
            entry.put("unfinished", unfinished);
            entry.put("tooOld", seemsTooOld);
            entry.put("ours", ours);
            entry.put("parentAbsPath", dir.getAbsolutePath());

            if (lastBackupDate != null) {
                entry.put("actualBackupDate", lastBackupDate);
            }
            backupEntries.add(entry);
            // The percentage counts finished folders. With 4 folders the bar reads 25, 50, 75 and
            // then 100 percent.
            double proportionComplete = (((double) i+1)*100.0)/numDirs;

            mainThreadBrowserExec("$('#loading_bar').css('width', '" + proportionComplete + "%');");


        } 

        // Undated entries sort first, because compare returns -1 when only this side lacks a date.
        // Dated entries follow, newest first, by negating compareTo. For example, dates of the
        // 5th, none and the 9th come out as none, the 9th, the 5th.
        Collections.sort(backupEntries, 
                new Comparator<HashMap>() 
        {
            public int compare(HashMap aThis, HashMap aThat){
            	Date thisDate = (Date) aThis.get("actualBackupDate");
            	Date thatDate = (Date) aThat.get("actualBackupDate");

            	if (thisDate == null && thatDate == null) return 0;
            	else if (thisDate == null) return -1;
            	else if (thatDate == null) return 1;
            	else return -thisDate.compareTo(thatDate); // - means reverse order
            }


            public boolean equals(HashMap aThis,HashMap aThat){
            	Date thisDate = (Date) aThis.get("actualBackupDate");
            	Date thatDate = (Date) aThat.get("actualBackupDate");
            	if (thisDate == null || thatDate == null) {
            		return thisDate == thatDate;
            	}
            	else return (thisDate.equals(thatDate));
            }

        }
           ); // end Collections.sort 

           // The capacity is only a sizing guess of about 300 characters per entry plus 500.
           StringBuilder updateBackupSelectDiv = new StringBuilder(backupEntries.size()*300+500); 

           // The whole list goes out as one .html("...") call. The markup lives inside a
           // double-quoted script string, so attributes use single quotes. Text is HTML-escaped
           // first and then ECMAScript-escaped, in that order.
           updateBackupSelectDiv.append("$('#backup_list').html(\"");

           for (HashMap i : backupEntries) {
               boolean unfinished = (Boolean) i.get("unfinished");
               boolean seemsTooOld = (Boolean) i.get("tooOld");
               boolean ours  = (Boolean) i.get("ours");

               String backupDate = (String) i.get("backupDate");
               String deviceName = (String) i.get("deviceName");
               String deviceUDID = (String) i.get("deviceUDID");
               String parentAbsPath = (String) i.get("parentAbsPath");
               String actualDeviceName = (String) i.get("actualDeviceName");
               String productVersion = (String) i.get("productVersion");

               // The UDID can still be null when plist parsing threw before the defaults were set.
               // It is defaulted again here so the link always has three parts.
               if (deviceUDID == null) {
            	   deviceUDID = "missing_udid";
               }
               if (DONT_USE_DEVICE_NAMES) {
                   deviceName = "Backup"; 
                   actualDeviceName = "iPhone";
               }
               
               if (actualDeviceName == null) {
               	actualDeviceName = "iOS Device";
               }

               // REPAIR mode never marks a backup as too old. Its case falls through into the
               // empty default.
               switch (Kind.softwareKind) {
               case REPAIR:
            	   seemsTooOld = false;
               case CLEANER:
               default:
               }
         
               if (unfinished) {
                   updateBackupSelectDiv.append("<a class='list-group-item'");
               } else {
                   updateBackupSelectDiv.append("<a class='list-group-item' href='bkselect://");
                   try {
					updateBackupSelectDiv.append(URLEncoder.encode(actualDeviceName)).append("/").append(URLEncoder.encode(deviceUDID)).append("/").append(URLEncoder.encode(parentAbsPath,"UTF-8" ));
                   } catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					throw new RuntimeException(e1);
                   }
               }
               
               updateBackupSelectDiv.append("'>");
               updateBackupSelectDiv.append("<div class='media'>");

               if (ours) {
            	   try {
            		   updateBackupSelectDiv.append("<button onclick=\\\"window.location='bkdelete://")
						    .append(URLEncoder.encode(parentAbsPath,"UTF-8")).append("'; return false;\\\" class='btn pull-right btn-default'>")
							   .append("Delete this backup <span class='glyphicon glyphicon-trash'></span></button>");
            		   // Only finished backups of our own get the advanced-repair button. It is
            		   // disabled in the per-device trial; otherwise it links with bkadvrpr and
            		   // the same three-part payload.
            		   if (!unfinished) {
            			   if (!Registration.isPerDeviceTrial()) {
	            			   updateBackupSelectDiv.append(
	            					   "<button onclick=\\\"window.location='bkadvrpr://")
									    .append(URLEncoder.encode(actualDeviceName)).append("/").append(URLEncoder.encode(deviceUDID)).append("/").append(URLEncoder.encode(parentAbsPath,"UTF-8"))
										   .append("'; return false;\\\" class='btn pull-right btn-success'>")
										   .append("Do Advanced Repairs <span class='glyphicon glyphicon-wrench'></span></button>");
            			   } else {
            				   updateBackupSelectDiv.append("<button class='btn pull-right btn-success' disabled='disabled'>Advanced Repair Not Available in Trial <span class='glyphicon glyphicon-wrench'></button>");
            			   }
            		   }
            	   } catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						throw new RuntimeException(e1);
            	   }
               }


               if (seemsTooOld) {
                   updateBackupSelectDiv.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
               } else {
                   updateBackupSelectDiv.append("<img class='media-item pull-left' src='iphone_plain.png' srcset='iphone_plain-2x.png 2x'/>");
               }

               updateBackupSelectDiv.append("<h4 class='list-group-item-heading'>");
               updateBackupSelectDiv.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));

               // The date is added only for backups not made by this code. Our own backups show
               // the display name that adjustInfoPlist gave them.
               if (!ours) {
                   updateBackupSelectDiv.append(" - ").append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDate)));
               }

               updateBackupSelectDiv.append("</h4>");

               if (unfinished) {
                   updateBackupSelectDiv.append("<p class='list-group-item-text'>This is a backup we were cleaning and didn't get to finish. All you can do with this is erase it.</p>");
               } else {
                   if (ours) {
                       updateBackupSelectDiv.append("<p class='list-group-item-text'>This is a backup created by ").append(Util.getProductName()).append(", you can click on this to continue where we left off, delete this backup, or perform some disk-level repairs on the backup.</p>");
                       updateBackupSelectDiv.append("<p class='text-success'><strong>Select &quot;Advanced Repairs&quot; if the repaired backup failed to restore.</strong></p>");
                   }
                   if (seemsTooOld) {
                       updateBackupSelectDiv.append("<p class='list-group-item-text'>This backup is more than an hour old, we do not recommend using it to clean.</p>");
                   }
               }

               updateBackupSelectDiv.append("<p><small>The folder name for this backup is: ").append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(FilenameUtils.getName(parentAbsPath)))).append("</small></p>"
               );

               updateBackupSelectDiv.append("</div>");

               updateBackupSelectDiv.append("</a>");
           }

           updateBackupSelectDiv.append("\");");

           // Sent after sorting, so the page order matches the sort. The bar then jumps to 100%
           // and the loading panel swaps for the done panel.
           mainThreadBrowserExec(updateBackupSelectDiv);
           mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();"  ); 
    }



    /**
     * Runs the analysis on a new thread so the UI thread stays free to carry out the scripts the
     * analysis sends.
     */
    private void analyzeBackup() {
        new Thread(
                new Runnable() {
                    public void run() {
                        populateAnalyzePage();
                    }
                }).start();
        
    }

    /**
     * Moves the bar to 10% and titles the page with the device name. It then reads the manifest of
     * the chosen folder and runs doRepairAnalyze with removalNote true, so a missing manifest
     * becomes a rebuild notice rather than the missing-meta panel. The result is not used here.
     */
    private void populateAnalyzePage() {
        mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); " +
                "$('#analyze_title').html('Possible issues found in <span class=\\'phone_name\\'>" + 
                StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) +
                "</span>" + "');");

        File f = workingBackup;

        MBDB mbdb = MBDB.readBackupManifest(f);
        doRepairAnalyze(mbdb, f, true);
    }

    /**
     * Static, so every instance shares one rotating index. Calls return "", then the success,
     * warning, info and danger classes, then "" again.
     */
    private static int _colorSwitch = 0;
    private static String[] _colorSwitchColors = new String[] { "", "progress-bar-success", "progress-bar-warning", "progress-bar-info", "progress-bar-danger" };
    static String nextProgressBarColor() { 
        String c = _colorSwitchColors[_colorSwitch];
        _colorSwitch = (_colorSwitch + 1)%_colorSwitchColors.length;
        return c;
    }

    /**
     * Adds up the lengths of all files under f, recursing into subfolders. f and every subfolder
     * must be listable directories, because listFiles returns null otherwise.
     */
    public static long folderSize(File f) {
        long s=0;
        for (File p : f.listFiles()) {
            if (p.isFile()) {
                s += p.length();
            } else {
                s += folderSize(p);
            }
        }
        return s;
    }


    /**
     * In REPAIR mode this is the last step of analysis: it re-enables the Next and Back buttons on
     * the analysis page.
     */
    public void populateDiskInfo(long freeReqd) {
        File backupPath = new File(BackupLoader.getBackupPath());
        backupPath.getUsableSpace();

        StringBuilder javascript = new StringBuilder();

        javascript.append("$('#next_button').removeClass('disabled');");

        javascript.append("$('#back_button').removeClass('disabled');");

        mainThreadBrowserExec(javascript);
    }

    /**
     * Returns true only the first time a non-null key is seen and adds it to the set. This limits
     * each problem list to one line per domain or app, and a null domain is never reported.
     */
    private boolean shouldReportAndAdd(String domain, Set<String> dupSet) {
        if (domain == null || dupSet.contains(domain)) {
            return false;
        } else {
            dupSet.add(domain);
            return true;
        }
    }

    /**
     * Returns true when at least one problem that sets needsWork is found. It returns false when
     * meta information is missing or the manifest is locked. List items are sent as they are
     * found, and one closing script reveals every category that got items. Size mismatches, hash
     * mismatches and apps that are not installed are listed but do not set needsWork.
     */
    protected boolean doRepairAnalyze(MBDB mbdb, File iFile, boolean removalNote)  {
        // With removalNote false, a missing manifest shows the missing-meta panel and the analysis
        // stops. With removalNote true, a rebuild notice appears and a blank manifest made from
        // the folder takes its place, so the scan can go on.
        if (mbdb == null) {
            if (!removalNote) {
                showMissingMetaInfo(iFile);
                return false;
            }
            
            mainThreadBrowserExec("$('#rebuild_mbdb').show();");
            mbdb = MBDB.createBlankManifest(iFile);
        } else if (mbdb instanceof ManifestDBLockedOut) {
        	// The locked case stops the analysis. The plist-exists and plist-says-encrypted fields
        	// together decide whether the .hasplist elements are shown.
        	ManifestDBLockedOut manifestLockedOut = (ManifestDBLockedOut) mbdb;
        	// the show locked manifest allows us to disable the "next page" until 
        	// the user enters in a valid password
        	showLockedManifest(manifestLockedOut._plistExists && manifestLockedOut._plistSaysEncrypted);
        	return false;
        }

        long numRecords = mbdb.getRecordCount();

        // There are about 16 bar updates, five points each, starting at 20%. With 100 records the
        // step is 6 and the bar moves from 20% at index 0 to 100% at index 96. With fewer than 16
        // records the step becomes 1: five records give 20, 25, 30, 35 and 40 percent.
        long step = numRecords / 16; // chunk into 16 updates
        if (step == 0) step = 1;
        double updateMax = 5f;

        long lostSpace = 0;

        boolean hadMissing = false, hadNotAllowed = false, missingEncrypted = false,
                longNames = false;

        TreeSet<String> incorrectLen = new TreeSet<String>(), incorrectSummary = new TreeSet<String>();


        // A CopyCache with no destination folder, used here only to reach the original folder.
        CopyCache copyC = new CopyCache(iFile, null);
        
        boolean isEncrypted = EncryptionReader.isBackupEncrypted(iFile);
        boolean mightBeMissingDatabase = mbdb.hasEncryptedEntries();

        boolean needsWork = false;
        
        if (!mbdb.hasNeededKeyboardDirectories()) {
        	mainThreadBrowserExec("$('#missing_kb_settings').show();");
        }
        
        
        // The manifest has encrypted entries but Manifest.plist holds no keybag, so the notice for
        // a missing manifest in an encrypted backup is shown.
        if (mightBeMissingDatabase) {
	        if  (!EncryptionReader.hasKeybagInManifest(iFile)) {
	        	showMissingManifestForEncrypted();
	        }
        }

        // getBackupApps never returns null and gives an empty dictionary instead, so hasAppDomains
        // is true here. When Manifest.plist has no Applications dictionary, every app or
        // group-domain file record is then listed as not installed.
        NSDictionary existingApps = CleanerBrowser.getBackupApps(copyC.getOriginalBKFolder());
        boolean hasAppDomains = existingApps != null;

        TreeSet<String> missingApps = hasAppDomains ? new TreeSet<String>() : null;

        for (long index=0; index < numRecords; index++) {
            if (index % step == 0) {
                long completed = 20 + (long) ((index/step)*updateMax);
                mainThreadBrowserExec("$('#loading_bar').css('width', '" + completed + "%');");
            }


            MBDB.Record record = mbdb.get((int) index);

            // Empty placeholder records carry nothing to check.
            if (record instanceof ManifestDB.EmptyRecord) {
                continue;
            }

            if (record.isKnownSpuriousSystemFile()) {
            	hadNotAllowed = true;
                needsWork = true;
            }

            if (record.hasInvalidFileProperties()) {
            	mainThreadBrowserExec("$('#invalid_props').show();");
            	needsWork = true;
            }
            
            // Order of checks: an invalid filename counts as a long name. Otherwise, for backed-up
            // files in an encrypted backup, a record without a key counts as missing encryption,
            // and its file is never looked at. Next comes existence on disk, then the length
            // check, and the hash is compared only when the length matches.
            if (!record.hasValidFilename()) {
            	longNames = true;
                needsWork = true;
            } else {
                if (record.isBackedUpFile()) {

                    if (isEncrypted && !record.hasEncryptionKey()) {
                        missingEncrypted = true;
                        needsWork = true;
                    } else {
                        File thisRecord = new File(iFile, record.backupLocation());

                        if (!thisRecord.exists()) {
                            hadMissing = true;
                            needsWork = true;
                            // Adds up the recorded lengths of missing files. In REPAIR mode the
                            // total goes to populateDiskInfo.
                            if (record.length != null) {
                                lostSpace += record.length.longValue();
                            }

                        } else {
                        	if (!record.checkRecordLength(iFile)) {
                        		if (shouldReportAndAdd(record.domain, incorrectLen)) {
	                                StringBuilder liBlock = new StringBuilder("$('#incorrect_size').append('<li class=\"list-group-item\">");
	                                liBlock.append(StringEscapeUtils.escapeEcmaScript(record.domain));
	                                liBlock.append("</li>');");
	                                mainThreadBrowserExec(liBlock);
                        		}
                        		
                        	} else {
	                            // Only records with a non-empty stored hash are hashed again. A
	                            // null digest is not reported, and an IOException while reading
	                            // counts the file as missing.
	                            if (record.dataHash != null && record.dataHash.length != 0) {
	                                try {
	                                    byte[] dataHash = MBDB.Record.shaDigestFile(thisRecord);
	                                    if (dataHash != null && !java.util.Arrays.equals(record.dataHash, dataHash)) {
	                                        if (shouldReportAndAdd(record.domain, incorrectSummary)) {
	                                        	StringBuilder liBlock = new StringBuilder("$('#incorrect_summary').append('<li class=\"list-group-item\">");
	                                        	liBlock.append(StringEscapeUtils.escapeEcmaScript(record.domain));
	                                        	liBlock.append("</li>');");
	                                        	mainThreadBrowserExec(liBlock);
	                                        }
	                                    }
	                                } catch (IOException e1) {
	                                    hadMissing = true;
	                                    needsWork = true;
	                                } 
	                            }
                        	}
                        } 

                        // Reached only by files that passed the encryption test. Each app or group
                        // domain missing from the Applications dictionary is listed once.
                        if (hasAppDomains) {
                            String appName = record.getAppOrGroupDomain();
                            if (appName != null) {
                                if (!existingApps.containsKey(appName)) {
                                    if (shouldReportAndAdd(appName, missingApps)) {
                                    	StringBuilder liBlock = new StringBuilder("$('#not_installed').append('");
                                    	liBlock.append("<li class=\"text-danger list-group-item\">");
                                    	liBlock.append(StringEscapeUtils.escapeEcmaScript(record.domain));
                                    	liBlock.append("</li>");
                                    	liBlock.append("');");
                                    	mainThreadBrowserExec(liBlock);
                                    }
                                }
                            } 
                        }
                    }
                }
            }

        }

        StringBuilder js = new StringBuilder(5000);
        // Both duplicate checks depend on constants derived from MBDB flags and reveal the same
        // element.
        if (CHECK_DUPLICATE_ENTRIES && mbdb.hasDuplicates()) {
            js.append("$('#duplicate_entries').show();");
            needsWork = true;
        }
        
        if (CHECK_DUPLICATE_IDS && mbdb.hasDuplicateIdentifiers()) {
            js.append( "$('#duplicate_entries').show();");
            needsWork = true;
        }
        
        if (hadMissing) {
            js.append( "$('#missing_files').show();");
        }

        if (incorrectSummary.size() > 0) {
            js.append( "$('#incorrect_summary').show();");
        }

        if (missingEncrypted) {
            js.append( "$('#not_encrypted').show();");
        }

        if (longNames) {
            js.append( "$('#long_names').show();");
        }

        if (hadNotAllowed) {
            js.append( "$('#not_allowed').show();");
        }

        if (incorrectLen.size() > 0) {
            js.append("$('#incorrect_size').show(); ");
        }
        
        if (missingApps != null && missingApps.size() > 0) {
            js.append("$('#not_installed').show();");
        }
        
        // Closes the analysis by hiding the loading panel and showing the results. Category
        // headers appear only for the flags set above.
        js.append("$('#loading_info').hide(); $('#analysis_results').show();");

        mainThreadBrowserExec(js);

        switch (Kind.softwareKind) {
        // Only REPAIR mode re-enables the navigation buttons here.
        case REPAIR:
        	populateDiskInfo(lostSpace);
        	break;
        case CLEANER:
        default: ;
        }

        return needsWork;

    }

	/**
	 * Lists whether Info.plist, Manifest.plist (noting a Snapshot location) and either manifest
	 * database exist, then shows the panel. Only Back is re-enabled, so the user cannot go on from
	 * a folder missing this information.
	 */
	private void showMissingMetaInfo(File backup) {
		StringBuilder buf = new StringBuilder();
		buf.append("$('#missing_meta_info').append(\"");
		File infoPlist = new File(backup, "Info.plist");
		File manifestPlist = new File(backup, "Manifest.mbdb");
		
		File manifestPl = EncryptionReader.getManifestPlist(backup);
		
		if (infoPlist.exists()) {
			buf.append("<li class='list-group-item'>Info.plist exists.</li>");
		} else {
			buf.append("<li class='list-group-item '>Info.plist is missing.</li>");
		}
		
		if (manifestPl != null && manifestPl.exists()) {
			if (manifestPl.getParentFile().getName().equals("Snapshot")) {
				buf.append("<li class='list-group-item '>Manifest.plist exists in Snapshot.</li>");
			} else {
				buf.append("<li class='list-group-item '>Manifest.plist exists.</li>");
			}
		} else {
			buf.append("<li class='list-group-item '>Manifest.plist is missing.</li>");
		}

		if (manifestPlist.exists() || (new File(backup, "Manifest.db")).exists()) {
			buf.append("<li class='list-group-item '>Manifest database exists.</li>");
		} else {
			buf.append("<li class='list-group-item '>Manifest database is missing.</li>");
		}
		
		buf.append("\");");
		mainThreadBrowserExec(buf);
		
		mainThreadBrowserExec("$('#missing_meta').show();$('#loading_info').hide(); $('#analysis_results').show();" + 
				" $('#back_button').removeClass('disabled');"
				);
	}

	private void showMissingManifestForEncrypted() {
		mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");
	}
	
	/**
	 * The .hasplist elements appear only when Manifest.plist exists and says it is encrypted. Both
	 * variants disable Next and enable Back.
	 */
	private void showLockedManifest(boolean isPlistEncrypted) {
		
		if (isPlistEncrypted) {
		mainThreadBrowserExec("$('#locked_manifest').show(); $('#next_button').addClass('disabled');" + 
				"$('#loading_info').hide(); $('#analysis_results').show(); " + 
				" $('#back_button').removeClass('disabled'); " + 
				"$('.hasplist').show(); ");
		} else {
			mainThreadBrowserExec("$('#locked_manifest').show(); $('#next_button').addClass('disabled');" + 
					"$('#loading_info').hide(); $('#analysis_results').show(); " + 
					" $('#back_button').removeClass('disabled'); ");
		}
	}

    /**
     * The repaired copy. setupCopy sets it to a new folder; changing() sets it to an
     * already-repaired folder. validateBackupForRestore edits it in place.
     */
    protected File cleaningBackup;

    /**
     * File.length returns 0 when the record's file is missing from the repaired folder.
     */
    private long computeNewBackupFileSize(MBDB.Record record) {
        return  (new File(cleaningBackup + File.separator + record.backupLocation())).length();
    }

    /**
     * Gives a printable domain for log lines: "Null Domain" when the domain is null, "CameraDCIM"
     * for raw camera-roll records, and otherwise the escaped domain.
     */
    public static String escapeEcmaTranslateDomain(MBDB.Record record) {
        if (record.domain == null) {
            return "Null Domain";
        } else if (record.isRawCameraRoll()) {
            return "CameraDCIM";
        } else {
            return StringEscapeUtils.escapeEcmaScript(record.domain);
        }
    }

    /**
     * Binary units with two decimals. 1,572,864 gives "1.50 MB", 1,024 gives "1.00 KB" and 1,023
     * gives "1023 bytes". String.format uses the default locale, so the decimal mark can differ.
     */
    public static String byteCountToDisplaySize(long filesize) {
        double gb = filesize / 1073741824d;
        if (gb >= 1) {
            return String.format("%.2f GB", gb);
        }
        
        double mb = filesize / 1048576d;
        if ( mb >= 1) {
            return String.format("%.2f MB", mb);
        } 

        double kb = filesize / 1024d;
        if (kb >= 1) { 
            return String.format("%.2f KB", kb);
        }
        return filesize + " bytes";
    }

    /**
     * Decimal units. 1,500,000 gives "1.50 MB", 2,000,000,000 gives "2.00 GB" and 999 gives "999
     * bytes".
     */
    public static String byteCountTo10DisplaySize(long filesize) {
        double gb = filesize / 1000000000d;
        if (gb >= 1) {
            return String.format("%.2f GB", gb);
        }
        
        double mb = filesize / 1000000d;
        if ( mb >= 1) {
            return String.format("%.2f MB", mb);
        } 

        double kb = filesize / 1000d;
        if (kb >= 1) { 
            return String.format("%.2f KB", kb);
        }
        return filesize + " bytes";
    }
 

    public void formatActivationScreen() {

        StringBuilder js = new StringBuilder();
        
        // REPAIR mode hides the savings figure and retitles the page's verbs, headings, back link
        // and purchase link. CLEANER mode fills in the savings figure and the device name.
        switch (Kind.softwareKind) {
        case REPAIR:
        	js.append("$('#savings_div').hide();");
        	js.append("$('#register-text').text('Register Acme Backup Repair');");
            js.append("$('#activate-text').text('Activate Acme Backup Repair');");
            js.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
            js.append("$('.verb').text('repair');");
            js.append("$('#back_button').attr('href', 'repair_backup_select.html');");
            js.append("$('#purchase_code').attr('href', 'https://vendor.example/purchase-backup-repair.html');");
            js.append("$('.devicename').text('").append(StringEscapeUtils.escapeEcmaScript(workingDeviceName) + " Backup").append("');");
            break;
        case CLEANER:
        default: 
        	js.append("$('#savings').text('").append(byteCountToDisplaySize(savings)).append("');");
        	js.append("$('.devicename').text('").append(StringEscapeUtils.escapeEcmaScript(workingDeviceName)).append("');");
        }
        
        
        // A per-device trial shows the code-entry view. Otherwise a trial UDID shows the
        // activation view with its remaining count. When neither applies, moveToRestore is queued,
        // and the script below is still sent to the current page.
        boolean needsRegistration = false;
        
        if (Registration.isPerDeviceTrial()) {
            needsRegistration = true;
            
            js.append("$('#need_code').show();");
            js.append("$('#need_activation').hide();");
            js.append("$('#register_verb').text('Register');");
            
            js.append("$('.titleproduct').text('").append(Util.getProductName()).append("');");
            
        } else {
            if (Registration.isTrialForUDID(workingDeviceUDID)) {
                js.append("$('#need_code').hide();");
                js.append("$('#need_activation').show();");
                js.append("$('#register_verb').text('Activate');");
                js.append("$('.titleproduct').text('").append(Util.getProductName()).append("');");
                long remains = Registration.remainingActivations();
                
                js.append("$('#num_activations').text('").append(Long.toString(remains, 10)).append("');");

                // With no activations left, the activate button is swapped for the refresh button.
                if (remains <= 0) {
                	js.append("$('#activate_button').hide();");
                	js.append("$('#refresh_button').show();");
                }
                
                needsRegistration = true;
            }
        } 

        if (!needsRegistration) { // we aren't registered and this UDID doesn't qualify for a trial
        	moveToRestore();
        } 

        mainThreadBrowserExec(js);
        mainThreadBrowserExec("$('#additional-info').show();");

    }

    protected CopyCache setupCopy() {
        try {

            // The temporary folder is created inside the backup root, so an interrupted build
            // shows up in the backup list.
            cleaningBackup = Util.createTempDirectory(new File(BackupLoader.getBackupPath()));

            CopyCache copyC = new CopyCache(workingBackup, cleaningBackup);

            this.savings = 0;

            StringBuilder js = new StringBuilder();

            js.append("$('#our_folder').text('").append(cleaningBackup.getName()).append("');");

            mainThreadBrowserExec(js);

            // save a mark that we were here, in case user gets bored & kills us
            File savedMark = new File(cleaningBackup, CLEAN_MARK_FILENAME);
            // The mark holds -1 while the copy is being built. populateBackupList reads a negative
            // value as unfinished, and finishedCleaning later overwrites it with the savings.
            PrintStream ps = new PrintStream(savedMark);
            ps.println(-1);
            ps.close();

            return copyC;
        } catch (IOException e) {
            // An IOException is rethrown unchecked and ends the cleaning thread.
            throw new RuntimeException(e);
        }

    }

    private static final boolean CHECK_DECRYPTION = true;

    private static final boolean CHECK_LONG_NAMES= true;
    private static final boolean VERIFY_DOMAIN_ENTRIES = true;

    private static final boolean INSERT_DOMAIN_ENTRIES = false;

    private static final boolean INSERT_PARENT_FOLDERS = true; 
    public static final boolean REBUILD_MBDB = true;
    private static final boolean COPY_BORROWED_BK_FILES = true;

    private static final boolean CHECK_RELATIVE_PATHS = false;


    /**
     * Used by the two-argument updateCleanStatusText to compute the bar fraction. The cleaning and
     * advanced-repair threads reset both fields before counting.
     */
    protected long _numFilesProcessed;
    protected long _numTotalFiles;
    /**
     * The byte count shown as savings. checkCleaned loads it from the mark, finishedCleaning
     * writes it back, and several pages display it.
     */
    protected long savings;
    /**
     * Running totals keyed by page element id, kept by incrementSavingsEntry.
     */
    protected HashMap<String,Long> savingsGroups;

    /**
     * Same as getBackupAppsPlain, except the null returned for a null or non-directory argument
     * becomes an empty dictionary, so callers never receive null.
     */
    public static NSDictionary getBackupApps(File file) {
    	NSDictionary basic = getBackupAppsPlain(file);

    	if (basic == null) {
    		basic = new NSDictionary();
    	}
    	return basic;
    }
    
	/**
	 * Returns null only when file is null or not a directory. It returns an empty dictionary when
	 * Manifest.plist is missing, parses to null, has no Applications dictionary, or fails to
	 * parse. Otherwise it returns the Applications dictionary.
	 */
	public static NSDictionary getBackupAppsPlain(File file) {
        try {
        	
            if (file == null || !file.isDirectory()) {
                return null;
            }

            File fPlist = EncryptionReader.getManifestPlist(file);
                        
            if (fPlist == null || !fPlist.exists()) {
                return new NSDictionary();
            }
            NSDictionary parsed = (NSDictionary) PropertyListParser.parse(fPlist);
            if (parsed == null) {
                return new NSDictionary();
            }

            NSObject apps = parsed.objectForKey("Applications");
            
            if (apps instanceof NSDictionary) {
            	return (NSDictionary) apps;
            } else {
            	return new NSDictionary();
            }
        } catch (Exception exc) {
        	RuntimeException e = new RuntimeException(exc);
        	e.printStackTrace();
        	return new NSDictionary(); // just return an empty dictionary
        }
	}

    /**
     * The bar fraction is processed over total. For example, 250 of 1,000 gives 0.25, shown as
     * "25.0%".
     */
    private void updateCleanStatusText(String stage, boolean isSubtext) {
        updateCleanStatusText(stage, isSubtext, ( (double) _numFilesProcessed/ (double) _numTotalFiles));
    }

    /**
     * A negative percent changes only the text. Zero or more sets the bar width as a percentage.
     * 1.0 or more also removes the bar's active class. The stage text is escaped because it sits
     * inside a single-quoted script string.
     */
    private void updateCleanStatusText(String stage, boolean isSubtext, double percent) {
        String cleaning = StringEscapeUtils.escapeEcmaScript(stage);
        StringBuilder js;
        if (isSubtext) {
            js = new StringBuilder("$('#doing_subtext').text('");
        } else {
            js = new StringBuilder("$('#doing').text('");
        }
        js.append(cleaning).append("');");

        if (percent >= 0) {
            js.append("$('#loading_bar').css('width', '").append(Double.toString(percent*100.0)).append("%');");
        }

        if (percent >= 1.0) {
            js.append("$('#loading_bar_parent').removeClass('active');");
        }

        mainThreadBrowserExec(js);	
    }

    /**
     * The first amount for an id only sets the text; the second and later amounts also show the
     * element with the id plus "-list". For example, 1,024 bytes shows "1.00 KB", and adding 2,048
     * shows "3.00 KB" and reveals the list. The id is inserted into the selector without escaping,
     * so it must be a plain element id.
     */
    private void incrementSavingsEntry(String id, long amount) {
        if (savingsGroups == null) {
            savingsGroups = new HashMap<String, Long>();
        }

        Long amnt = savingsGroups.get(id);
        Long amntNew;
        boolean display = false;
        
        if (amnt == null) {
            amntNew = amount;
        } else { 
            amntNew = amnt + amount;
            display = true;
        }
        
        savingsGroups.put(id, amntNew);
        
        StringBuilder js = new StringBuilder("$('#");
        js.append(id).append("').text('").append(byteCountToDisplaySize(amntNew)).append("');");
        
        if (display) { 
            js.append("$('#").append(id).append("-list').show();");
        }       
         
        mainThreadBrowserExec(js);
    }

    /**
     * A negative savings value is shown as "0 bytes".
     */
    private void updateSavings() {
        StringBuilder js = new StringBuilder("$('#savings').text('");
        if (savings >= 0) {
            js.append(byteCountToDisplaySize(savings));
        } else {
            js.append("0 bytes");
        }

        js.append("');");

        mainThreadBrowserExec(js);
    }


    /**
     * The old file is deleted first. The manifest is then written into cleaningBackup under the
     * file name the manifest type reports.
     */
    private void exportMBDB(MBDB db) { 
        File mbdb = new File(cleaningBackup, db.getProperFilename());
        mbdb.delete();
        db.writeDB(mbdb);
    }

    /**
     * Both are fixed when the class loads, from the MBDB flags.
     */
    private static final boolean CHECK_DUPLICATE_ENTRIES =  MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
    private static final boolean CHECK_DUPLICATE_IDS =  MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
    private static final boolean INSERT_FILES = true;

    /**
     * Static and mutable. cleanBackup sets it before linkAllExistingFiles reads it, so it is true
     * only when the manifest had to be rebuilt from scratch.
     */
    private static boolean BIG_IMAGE_CRAWL = false;

    private static final boolean ENCRYPT_PLAIN_FILES = true;
    private static final boolean LOOK_FOR_PLAIN_FILES = false;
    private static final boolean FIX_ENCRYPTED_MANIFEST = true;
    private static final boolean ADD_LIBRARY_KEYBOARD = true;
    private static final boolean ADD_PURPLEBUDDY = true;
    private static final boolean ADD_ACCOUNT_CACHE = true;
    private static final boolean STRIP_APP_SYMLINKS = false;
    private static final boolean CHECK_OTHER_PASSWORDS = true;
    private static final boolean CHECK_ASSET_UUID_SAME_BACKUP = true;
    private static final boolean CHECK_ASSET_UUID_DIFFERENT_BACKUP = true;
    private static final boolean CHECK_FILE_PROPERTIES = true;
    private static final boolean STRIP_SETTINGS = false;
    private static final boolean STRIP_NON_SMS = false;
    private static final boolean STRIP_NON_SPECIFIC_APPS = false;
    private static final boolean STRIP_TO_MINIMUM = false;
    private static final boolean STRIP_PHOTOS = false;
    private static final boolean COPY_NOT_LINK = false;
    /**
     * Public and mutable. When true, linkAllExistingFiles adds a directory record to the
     * camera-roll domain and forces the final manifest write.
     */
    public static boolean FIX_MANIFEST_BUG = false;
    /**
     * Public and mutable. It controls whether validateBackupForRestore strips internal upload
     * flags from records.
     */
    public static boolean CHECK_UPLOAD_INTERNAL_FLAGS = true;
    private static final boolean ADD_VIBER = false;
    private static final boolean ADD_WHATSAPP_MANIFEST = false;
    
    
    /**
     * Create the repaired copy of the working backup in a separate thread
     *
     */
    private void cleanBackup() {

        // Order matters. setupCopy must run first to create cleaningBackup and write the mark;
        // then the source manifest is read, linked into the copy, and finished. An exception in
        // any step ends the thread before the finished UI appears.
        new Thread( new Runnable() { 
                public void run() {

            CleanerBrowser.this.savings = 0;
            CleanerBrowser.this.savingsGroups = new HashMap<String, Long>();

            CopyCache copyC = setupCopy();

            MBDB mbdb = MBDB.readBackupManifest(workingBackup);
            updateSavings();

            _numFilesProcessed = 0;
            _numTotalFiles = (mbdb == null ? 100 : mbdb.getRecordCount());

            // A missing source manifest is rebuilt from the camera-roll database. The broad photo
            // search is switched on only in that case.
            if (mbdb == null) {
                mbdb = reconstructBackup(copyC);
                BIG_IMAGE_CRAWL = true;
            } else {
            	BIG_IMAGE_CRAWL = false;
            }

            linkAllExistingFiles(mbdb, copyC); 

            finishedCleaning(copyC);

        }

    }).start();

    }

    /**
     * Any existing mark counts as cleaned. A readable value is loaded into the savings field.
     */
    private boolean checkCleaned(File workingBackup2) {
        // see if we cleaned this already!
        File markFile = new File(workingBackup2, CLEAN_MARK_FILENAME);
        if (markFile.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(markFile))) {
                long savings = Long.parseLong(in.readLine());

                this.savings = savings; 

                return true;
            } catch (Exception e) {
                // The local savings ends with the try block, so this assigns the field. A mark
                // that cannot be parsed still counts as cleaned, with zero savings.
                savings = 0;
                return true; 
            }
        } else {
            return false;
        }

    }

    /**
     * Menial tasks after cleaning
     * @param copyC
     */

    private void finishedCleaning(CopyCache copyC) {

        PrintStream logger = copyC.openLoggingWriter();
        writeRepairLog(logger, "finishedCleaning start");

        try { 
            // Replaces the -1 written by setupCopy, so the backup list no longer shows the folder
            // as unfinished.
            File savedMark = new File(cleaningBackup, CLEAN_MARK_FILENAME);
            PrintStream ps = new PrintStream(savedMark);
            ps.println(savings);
            ps.close();

            // Copies Manifest.plist, both manifest database names and Status.plist from the
            // original when needed. Manifest.plist comes from whatever location getManifestPlist
            // finds.
            File manifestPlist = EncryptionReader.getManifestPlist(copyC.getOriginalBKFolder());

            if (manifestPlist != null) {
                File f = copyC.copyForWriteIfNeeded("Manifest.plist", manifestPlist);
            }

            File mbdb = copyC.copyForWriteIfNeeded("Manifest.mbdb");
            File db = copyC.copyForWriteIfNeeded("Manifest.db");
            File fStatusPL = copyC.copyForWriteIfNeeded("Status.plist");
            
        } catch (IOException iox) { 
            throw new RuntimeException(iox);
        }



        boolean disableBackup = Registration.isTrialForUDID(workingDeviceUDID);

        System.gc();

        // Rewrites Info.plist in the new folder.
        adjustInfoPlist(disableBackup, cleaningBackup, copyC, logger);

        String label = "Finished cleaning!";

        String subtext = "Done cleaning -- click apply below to continue!";
                
        // Only REPAIR mode changes the closing label and subtext.
        switch (Kind.softwareKind) {
        case REPAIR:
        	label = "Click Next!";
        	subtext = "Almost finished! Review the initial repair message(s) below, then click next!";
        }
        
    	// Passing 1.0 fills the bar and stops its animation for both the headline and the subtext.
    	updateCleanStatusText(label, false, 1.0);
        updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(subtext), true, 1.0);

    	switch (Kind.softwareKind) {
    	case REPAIR:
            // Both modes reveal the move-on button. CLEANER mode also shows the submit panel.
            mainThreadBrowserExec( "$('#move-to-restore-activate').show(); $('#doing_subtext').removeClass('changing_subtext');");
    		break;
    	case CLEANER:
        default: 
            mainThreadBrowserExec( "$('#move-to-restore-activate').show(); $('#submit_info').show(); ");
        }
        
        writeRepairLog(logger, "finishedCleaning end");
        logger.close();

    }

    /**
     * setUrl must run on the UI thread, so the page switch goes through inMainThread2.
     */
    private void moveToRestore() {
    
        inMainThread2(new Runnable() {
            public void run() {
               String newUrl = Util.getHTMLResURL("res/cleaner/restore.html");
               myBrowser.setUrl(newUrl);
            }
        } , myBrowser);

    }
    /**
     * A UDID with no trial goes straight to restore; a trial UDID first goes to the activation
     * page.
     */
    private void moveToRestoreActivate() {
        if (!Registration.isTrialForUDID(workingDeviceUDID)) {
        	moveToRestore();
        	return;
        }

        inMainThread2(new Runnable() {
            public void run() {
               String newUrl = Util.getHTMLResURL("res/cleaner/activate.html");
               myBrowser.setUrl(newUrl);
            }
        } , myBrowser);

    }

    /**
     * Starts from a blank manifest built from the original folder and adds camera-roll records.
     * The result is written into the new folder before it is returned.
     */
    private MBDB reconstructBackup(CopyCache copyC) {
        PrintStream logWriter = copyC.openLoggingWriter();

        writeRepairLog(logWriter, "reconstructing file manifest");
        MBDB mbdb = MBDB.createBlankManifest(copyC.getOriginalBKFolder());
        writeRepairLog(logWriter, "reconstructed manifest is " + mbdb.getClass());

        // Identifiers already in use. Each addFakeRecord call in this pass gets the same set.
        HashSet<Long> usedIdents = mbdb.getUsedIdents();

        insertRecordsForCameraRoll(mbdb, copyC, usedIdents, logWriter);
        
        mbdb.writeDB(new File(copyC.getNewBKFolder(), mbdb.getProperFilename()));
        
        logWriter.close();

        return mbdb;
    }

    /**
     * Copies the photo database out to a temporary file and adds a record for each asset row whose
     * directory starts with DCIM. For example, "DCIM/100APPLE" with "IMG_0001.JPG" gives
     * "Media/DCIM/100APPLE/IMG_0001.JPG". Any failure is logged and swallowed, so the caller
     * always continues.
     */
    private void insertRecordsForCameraRoll(MBDB mbdb, CopyCache copyC, HashSet<Long> usedIdents, PrintStream logWriter) {
        
        try {
            File tempPhotosDB = File.createTempFile("photos", ".sqlite");
            tempPhotosDB.deleteOnExit();

            MBDB.Record photoDB = mbdb.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");

            // Returns false when the backup has no photo database; then only a log line is
            // written.
            boolean hasDB = copyC.copyToTemp(photoDB, tempPhotosDB);

            if (!hasDB) {
                writeRepairLog(logWriter, "photos db");
            } else {
                writeRepairLog(logWriter, "have photos db");
                Connection photos = SqliteJDBC.connectToDB(tempPhotosDB.getAbsolutePath());
                try {
                    Statement proc = photos.createStatement();

                    ResultSet rs= proc.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
                    while (rs.next()) {
                        String directory = rs.getString(1);
                        String filename= rs.getString(2);

                        boolean haveParts = (directory != null && filename != null);

                        // Rows with a null directory or filename are skipped.
                        if (haveParts && directory.startsWith("DCIM"))  {
                            mbdb.addFakeRecord(mbdb.newRecord("CameraRollDomain", "Media/" + directory + "/" + filename), usedIdents);
                        }
                    }
                    rs.close();

                    proc.close();

                } finally {
                    // The finally block closes the connection even when the query fails.
                    photos.close();
                }
            }
        } catch (Exception e) {
            writeRepairLog(logWriter, "exception in photos db");
            e.printStackTrace();
        }

    }
    
    // slow, only use as last resort
    public boolean searchForPhotosInRoll(String rollName, int startAt, 
    		MBDB originalMbdb, 
    		MBDB newMbdb, CopyCache copyC, HashSet<Long> usedIdents) {
    	
    	// Probes IMG_0000 through IMG_9998 with eight extensions each, which is 79,992 lookups per
    	// roll, for example "Media/DCIM/100APPLE/IMG_0042.JPG". A name already in originalMbdb
    	// counts as found but is not added again. A name absent there whose file exists is added
    	// to newMbdb and reported. The method returns whether any name matched either way.
    	final String cameraRoll = "CameraRollDomain";
    	final String normalPhotoName = "IMG_0000.JPG";
    	final String extensions[] = new String[] { ".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov" };
    	
    	String photoMediaPath = "Media/DCIM/" + rollName + "/";
    	int max = 9999;
    	boolean foundAny = false;
    	
    	for (int i=startAt; i < max; i++) {
    		for (int e=0; e < extensions.length; e++) {
    		
    			StringBuilder fname = new StringBuilder(34);
    			fname.append(photoMediaPath);
    			// Media/DCIM/100APPLE/IMG_0000.JPG
    			
    			String name = "IMG_";
    			// %04d pads the number to four digits, so 42 becomes "0042".
    			fname.append(name).append(String.format("%04d",i)).append(extensions[e]);
    			

    			String fileNameS = fname.toString();
    			int found = originalMbdb.findRecordIndex(cameraRoll, fileNameS);
    			
    			if (found >= 0) {
    				// we already have this photo
    				foundAny = true;
    			} else {
	    			MBDB.Record photoRecord = newMbdb.newRecord(cameraRoll, fileNameS);
	    			
					boolean copySuccess = copyC.fileExists(photoRecord);
					if (copySuccess) {
						// add me to new mbdb, found!
						foundAny = true;
						
						newMbdb.addFakeRecord(photoRecord, usedIdents);
						
						StringBuilder js = new StringBuilder("$('#savings_detail').append('");
						js.append("<li class=\"list-group-item\">");
						js.append("Adding camera-roll photo: " + StringEscapeUtils.escapeEcmaScript(fileNameS)).append("</li>");
						js.append("');");
						
						mainThreadBrowserExec(js);
					}
    			}
    		}
    	}
    	
    	return foundAny;

    }
    
    /**
     * Copies the message database to a temporary file and returns at once if the backup lacks it.
     * Otherwise it adds the database, its WAL file when present, and each attachment found in the
     * original folder. Errors are only printed.
     */
    private void insertRecordsForSMSAttachments(MBDB mbdb, CopyCache copyC, HashSet<Long> usedIdents) {
        // insert sms database and all attachments!
        try {
            File tempSMS = File.createTempFile("smsdb", ".sqlite");
            tempSMS.deleteOnExit();
            
            MBDB.Record smsRecord = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db");

            boolean hasDB = copyC.copyToTemp(smsRecord, tempSMS);
            if (!hasDB) {
                return;
            }

            mbdb.addFakeRecord(smsRecord, usedIdents);
            
            File walFile = new File(tempSMS.getParent(), tempSMS.getName() + "-wal");
            walFile.deleteOnExit();
            
            MBDB.Record smsWAL = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db-wal");
            if (copyC.copyToTemp(smsWAL, walFile)) {
            	mbdb.addFakeRecord(smsWAL, usedIdents);
            }
            
            File originalFolder = copyC.getOriginalBKFolder();
            
            Connection smsDB = SqliteJDBC.connectToDB(tempSMS.getAbsolutePath());
            Statement proc = smsDB.createStatement();

            String cmd = "select filename from attachment";
            ResultSet rs = proc.executeQuery(cmd);

            while (rs.next()) {
                // attachment filename ~ libary/sms
            	String filename = rs.getString(1);
            	if (filename == null) {
            		continue;
            	}
            	// Keeps the path from "Library/SMS" onward in MediaDomain. For example,
            	// "~/Library/SMS/Attachments/ab/x.jpg" becomes "Library/SMS/Attachments/ab/x.jpg".
            	// Paths without that segment are skipped.
            	int smsIdx = filename.indexOf("Library/SMS");
            	if (smsIdx < 0) {
            		continue;
            	}
            	
            	String rest = filename.substring(smsIdx);
              MBDB.Record proposedDB = mbdb.newRecord("MediaDomain", rest);
            	
            	boolean actualExists = Util.findRecordInBackup(originalFolder, proposedDB) != null;
            	
            	if (!actualExists) {
            		continue;
            	}
            	
            	mbdb.addFakeRecord(proposedDB, usedIdents);
            }

            rs.close();
            proc.close();
            smsDB.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the notes database record without checking that the file exists.
     */
    private void insertRecordsForNotes(MBDB mbdb, CopyCache copyC, HashSet<Long> used) {
        MBDB.Record notesRecord = mbdb.newRecord("HomeDomain", "Library/Notes/notes.sqlite");
        mbdb.addFakeRecord(notesRecord, used);
    }
    
    /**
     * Each of the four address-book files is added only if checkExistsAndAddRecord finds it.
     */
    private void insertRecordsForContacts(MBDB mbdb, CopyCache copyC, HashSet<Long> used) {
    	  MBDB.Record abRecord = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
    	  MBDB.Record imagesRecord = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
    	  MBDB.Record abWAL = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
    	  MBDB.Record imagesWAL = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
    	  
    	  checkExistsAndAddRecord(mbdb, copyC, used, abRecord);
    	  checkExistsAndAddRecord(mbdb, copyC, used, imagesRecord);
    	  checkExistsAndAddRecord(mbdb, copyC, used, abWAL);
    	  checkExistsAndAddRecord(mbdb, copyC, used, imagesWAL);
    }
    
    /**
     * Each of the four calendar files is added only when present.
     */
    private void insertRecordsForCalendar(MBDB mbdb, CopyCache copyC, HashSet<Long> used) {
    	MBDB.Record[] calendarDBs = new MBDB.Record[]{
    		mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db"), 
    		mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db-wal"), 
    		mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb"), 
    		mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal")
    	};
    	
    	for (MBDB.Record cal : calendarDBs) {
    		checkExistsAndAddRecord(mbdb, copyC, used, cal);
    	}
    }
    
    /**
     * Adds six fixed records across one app domain and its group container without checking that
     * the files exist.
     */
    private void insertRecordsForViber(MBDB mbdb, CopyCache copyC, HashSet<Long> used) {
    	mbdb.addFakeRecord(mbdb.newRecord("AppDomain-com.viber","Documents/Contacts.data"), used);
    	mbdb.addFakeRecord(mbdb.newRecord("AppDomain-com.viber","Documents/ViberOutWelcomeFlowArchive"), used);
    	mbdb.addFakeRecord(mbdb.newRecord("AppDomain-com.viber","Documents/ackTasks"), used);
    	mbdb.addFakeRecord(mbdb.newRecord("AppDomain-com.viber","Documents/settings"), used);
    	
    	mbdb.addFakeRecord(mbdb.newRecord("AppDomainGroup-group.viber.share.container","Shared.data"), used);
    	mbdb.addFakeRecord(mbdb.newRecord("AppDomainGroup-group.viber.share.container","registered"), used);
    	
    }
    

    /**
     * Restores an app's chat and contact databases and the media they reference, then a fixed list
     * of app and group files. Each database is optional. SQL errors for one database are swallowed
     * so the fixed lists still run, and anything else is printed.
     */
    private void insertRecordsForWhatsApp(MBDB mbdb, CopyCache copyC, HashSet<Long> used) {
        try {
            File whatsAppRoot = copyC.getOriginalBKFolder();

            // chat history and all attachments
            File tempWhatsAppFile = File.createTempFile("ChatStorage", ".sqlite");
            tempWhatsAppFile.deleteOnExit();

            // whatsapp db in shared space
            MBDB.Record whatsDB = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite");
            boolean hasDB = copyC.copyToTemp(whatsDB, tempWhatsAppFile);

            if (hasDB) {
                mbdb.addFakeRecord(whatsDB, used);

                try {
                	
                	Connection whatsAppDB = SqliteJDBC.connectToDB(tempWhatsAppFile.getAbsolutePath());
                	Statement proc = whatsAppDB.createStatement();

                	// Media paths are stored relative to the app's Library folder, so "Library/"
                	// is prefixed. Each path is added only when Util.findRecordInBackup finds the
                	// file.
                	String cmd = "select ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM";

                	ResultSet rs = proc.executeQuery(cmd);

                	while (rs.next()) {
                		String fullMediaPath = rs.getString(1);
                		if (fullMediaPath != null) {
                			MBDB.Record media = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + fullMediaPath);
                			boolean exists = Util.findRecordInBackup(whatsAppRoot, media) != null;

                			if (exists) {
                				mbdb.addFakeRecord(media, used);
                			}
                		}

                		String fullThumbPath = rs.getString(2);
                		if (fullThumbPath != null) {
                			MBDB.Record thumb = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + fullThumbPath);
                			boolean exists = Util.findRecordInBackup(whatsAppRoot, thumb) != null;

                			if (exists) {
                				mbdb.addFakeRecord(thumb, used);
                			}
                		}
                	}

                	rs.close();
                	proc.close();

                	whatsAppDB.close();
                } catch (Throwable t) {
                }

            }


            // insert contact DB and attachments for payments and contacts
            File tempContactFile = File.createTempFile("Contacts", ".sqlite");
            tempContactFile.deleteOnExit();

            // whatsapp db in shared space
            MBDB.Record contactsDB = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "Contacts.sqlite");
            boolean hasContacts = copyC.copyToTemp(contactsDB, tempContactFile);

            if (hasContacts) {
            	mbdb.addFakeRecord(contactsDB, used);
            	
            	try {
            		Connection contactDBConn = SqliteJDBC.connectToDB(tempContactFile.getAbsolutePath());
            		Statement proc = contactDBConn.createStatement();

            		ResultSet rs = proc.executeQuery("select ZPICTUREPATH from ZWASTATUS");
            		while (rs.next()) {
            			String pathToPicture = rs.getString(1);

            			if (pathToPicture != null) {
            				MBDB.Record pathToPic = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared",pathToPicture );
            				boolean exists = Util.findRecordInBackup(whatsAppRoot, pathToPic) != null;

                			if (exists) {
                				mbdb.addFakeRecord(pathToPic, used);
                			}
            			}
            		}

            		rs.close();
            		proc.close();

            		contactDBConn.close();
            	} catch (Throwable t) {
            	}
            }

            // Fixed files in the app's own domain and in its group container. Each is added only
            // when found in the original folder.
            String[] integralPaths = new String[] { 
            		"Documents/StatusMessages.plist",
            		"Documents/SyncHistory.plist",
            		"Documents/wallpaper",
            		"Library/Preferences/net.whatsapp.WhatsApp.plist",
            		"Documents/Colors.plist", 
            		"Documents/blockedcontacts.dat",
            		"Documents/calls.log",
            		"Library/Backup/Uploaded.plist"
            		};

            String[] groupIntegralPaths = new String[] {
            		"ChatSearch.sqlite",
            		"Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist",
            		"pw.dat",
            		"PPDB.plist",
            };

            for (String f : integralPaths) {
                MBDB.Record n = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", f);
                boolean exists = Util.findRecordInBackup(whatsAppRoot, n) != null;

                if (exists) {
                    mbdb.addFakeRecord(n, used);
                }
            }

            for (String f : groupIntegralPaths) {
                MBDB.Record n = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", f);
                boolean exists = Util.findRecordInBackup(whatsAppRoot, n) != null;

                if (exists) {
                    mbdb.addFakeRecord(n, used);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the record only when CopyCache reports a file at its backup location, and returns
     * whether it was added.
     */
    private boolean checkExistsAndAddRecord(MBDB mbdb,
    		CopyCache copyC,
    		HashSet<Long> used, 
    		MBDB.Record record) {
    	if (copyC.fileExists(record.backupLocation())) {
    		mbdb.addFakeRecord(record, used);
    		return true;
    	} else {
    		return false;
    	}
	}

	/**
	 * Builds the repaired copy by walking the source manifest. It fixes encryption and password
	 * leftovers, adds known data records, repairs missing parent folders, then links each usable
	 * file into the new folder. Records it skips or cannot find stay in the manifest;
	 * validateBackupForRestore later removes backed-up-file records whose file is absent. The
	 * manifest is written whenever a phase changes it.
	 */
	private void linkAllExistingFiles(MBDB originalMbdb, CopyCache copyC) 
    {

        try {

            updateCleanStatusText("Repairing issues and creating a new backup from the corrupted backup.", false);
            
            mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");

            PrintStream logWriter = copyC.openLoggingWriter();
            StringBuilder js = new StringBuilder();
            int queuedMessages = 0;

            boolean openedLargeFilesLabel = false;
            boolean deletedNotAllowedFiles = false;
            boolean searchedOtherBackups = false;

            Keybag keybag = null;
            boolean encrypted;
            
            writeRepairLog(logWriter, originalMbdb != null ?  ("" + originalMbdb.getClass() + " " + originalMbdb.isFromSnapshot) : "null mbdb?");

            // With password checks available, the user is asked for the backup password. Otherwise
            // encryption is only detected, and an encrypted backup then shows a notice that it
            // cannot be decrypted.
            boolean canDoPwdChecks = Keybag.canCheckCryptoKeysWithoutSettings();

            if (canDoPwdChecks) {
                File bkFolder =  copyC.getOriginalBKFolder();
                writeRepairLog(logWriter, "folder name: " + bkFolder.getName());
                writeRepairLog(logWriter, copyC.getNewBKFolder().getName());

                String msg = "In order to do some more advanced encryption-key checking, we will need your backup password." +
                							"\nThis is the password you type into iTunes when trying to restore the backup."
								+ "\nThis password remains on your computer and is never transmitted anywhere.";

                String lastLine = "If you prefer to skip this check, please press cancel."; 
                
                final ImmutablePair<Keybag,Boolean> opened = EncryptionReader.getKeybag(bkFolder, msg, lastLine);


                // The left side is null when the prompt is cancelled, which later sends encrypted
                // records down the no-keybag path.
                keybag = opened.left;
                encrypted = opened.right;

                writeRepairLog(logWriter, "encrypted? " + encrypted + " have keybag? " + (keybag != null));
            } else {
                encrypted = EncryptionReader.isBackupEncrypted(copyC.getOriginalBKFolder());

                if (!canDoPwdChecks && encrypted) {
                    mainThreadBrowserExec( "$('#jdk6_mac').show();" );
                    writeRepairLog(logWriter, "unable to decrypt backup jdk6 mac");
                }
            }

            NSDictionary backupApps = getBackupApps(copyC.getOriginalBKFolder());
            boolean hasAppDomains = backupApps != null;

            ArrayList<String> notInstalled = hasAppDomains ? new ArrayList<String>() : null;
            ArrayList<MBDB.Record> missingFiles = new ArrayList<MBDB.Record>();

            boolean originalIsOldBackup = copyC.originalHasSnapshot();

            writeRepairLog(logWriter, "has snapshot? " + originalIsOldBackup);

            // An unencrypted backup whose ManifestDB is still marked encrypted, with no snapshot,
            // is rebuilt into a fresh ManifestDB. Null domains or paths and KeychainDomain are
            // dropped. dbflags 2 becomes a directory record, with the flag argument true when the
            // path is empty, and dbflags 1 becomes a file record. Any other flag value is left
            // out.
            if (!encrypted && originalMbdb instanceof ManifestDB && originalMbdb.isEncryptedManifestDB() && !originalIsOldBackup) {
            	// remove leftover encrypted infomation if you nuke the encryption
            	mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Removing leftover encryption information from unencrypted backup.</li>');");
            	ManifestDB original = (ManifestDB) originalMbdb;
            	originalMbdb = null;
            	ManifestDB originalMbdb0 = new ManifestDB();

            	HashSet<Long> usedIdents = originalMbdb0.getUsedIdents();
            	for (MBDB.Record current : original.getRecordList()) {
            		ManifestDB.Record realRecord = (ManifestDB.Record) current;
            		if (realRecord.domain == null || realRecord.path == null || realRecord.domain.equals("KeychainDomain")) {
            			// skip
            		} else if (realRecord.dbflags == 2) {
            			MBDB.Record r = originalMbdb0.newRecord(	realRecord.domain, realRecord.path, realRecord.path.length() == 0);
            			originalMbdb0.addFakeRecord(r, usedIdents);
            		} else if (realRecord.dbflags == 1) {
            			MBDB.Record r = originalMbdb0.newRecord(	realRecord.domain, realRecord.path);
            			originalMbdb0.addFakeRecord(r, usedIdents);
            		}
            	}
            	originalMbdb = originalMbdb0;
            	originalMbdb0.writeDB(new File(copyC.getNewBKFolder(), originalMbdb0.getProperFilename()));
            }
            
            // For an encrypted ManifestDB with a keybag, the first stored password is checked
            // against the manifest's password hash. If it fails, or none is stored, the previous
            // password is needed to repair the manifest.
            if (encrypted && keybag != null && originalMbdb instanceof ManifestDB) {
            	ManifestDB converted = (ManifestDB) originalMbdb;

            	ArrayList<String> storedPasswords = EncryptionReader.getPasswords(copyC.getOriginalBKFolder().getAbsolutePath(), 
            			null
            			);

            	String knownRecovered = storedPasswords.size() > 0 ? storedPasswords.get(0) : null;

            	boolean makeLastPassword = knownRecovered == null || !converted.verifyPasswordHash(knownRecovered);

            	if (makeLastPassword) {
            		writeRepairLog(logWriter, "prev password fix needed");
            		String appearedCorrect = null;
            		
            		if (workingDeviceUDID != null) {
            			// Stored passwords for this device are tried first; the first one that
            			// matches the hash is used.
            			ArrayList<String> pwds = EncryptionReader.getPasswords(null, workingDeviceUDID);

            			for (String pwd : pwds) {
            				if (converted.verifyPasswordHash(pwd)) {
            					appearedCorrect = pwd;
            					break;
            				}
            			}
            		}

            		if (appearedCorrect == null) {
	            		String message = 
	            				"We've detected a recent password change that didn't change the password completely."
	            				+ "\nIn order to repair the backup, please enter the previous backup password.";

		            	// Prompts until the entered password matches the hash or the user cancels.
		            	// Cancelling leaves appearedCorrect null and skips the fix.
		            	do {
		            		appearedCorrect = EncryptionReader.getPasswordOrNull(message, "Pressing cancel will skip this needed repair.", null);
		            		if (appearedCorrect == null) {
		            			// they don't want to fix, that's okay
		            			break;
		            		}
		            		boolean valid = converted.verifyPasswordHash(appearedCorrect);

		            		if (valid) {
		            			// we can fix this
		            			break;
		            		} else {
		            			// try again!
		            			message = "Incorrect previous password, please try again.";
		            		}
		            	} while (true);
            		}

	            	if (appearedCorrect != null) {
	            		writeRepairLog(logWriter, "performing previous password fix");
	            		mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Correcting bug from encryption password change.</li>');");

	            		// Converts from the verified previous password to the stored one, which
	            		// may be null. A fixed record is then added and the manifest written into
	            		// the new folder.
	            		converted.changePassword(appearedCorrect, knownRecovered);

	            		converted.addFakeRecord(converted.newRecord("HomeDomain", "Library/TruthLicense.plist"), converted.getUsedIdents());
	            		converted.writeDB(new File(copyC.getNewBKFolder(), converted.getProperFilename()));
	            	} else {
	            		writeRepairLog(logWriter, "skipped needed previous password fix");
	            	}
            	}
            }
            
            // Data records are added only for unencrypted backups, and the manifest is written
            // once after all of them.
            if (!encrypted) {
            	HashSet<Long> usedIdents = originalMbdb.getUsedIdents();
            	
	            mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Looking for missing camera-roll photos</li>');");
	            insertRecordsForCameraRoll(originalMbdb, copyC, usedIdents, logWriter);
	            
	            // Runs only after a rebuilt manifest. photoCrawl gathers the camera-roll DCIM
	            // files already listed, so searchForPhotosInRoll treats them as found, while new
	            // finds go into originalMbdb.
	            if (BIG_IMAGE_CRAWL) {
	            	MBDB photoCrawl = MBDB.createBlankManifest(copyC.getOriginalBKFolder());
	            	ArrayList<MBDB.Record> list = photoCrawl.getRecordList();
	            	for (MBDB.Record record : originalMbdb.getRecordList()) {
	            		if (!MBDB.equalOrBothNull(record.domain, "CameraRollDomain")) {
	            			continue;
	            		}
	            		
	            		boolean isFile = record.isBackedUpFile();
	            		if (!isFile) {
	            			continue;
	            		}
	            		
	            		String p = record.path;
	            		if (p == null || !p.startsWith("Media/DCIM")) {
	            			continue;
	            		}
	            		
	            		list.add(record);
	            	}
	            	
	            	int startDir = 100;
	            	int endDir = 140;
	            	int folder = startDir;
	            	
	            	boolean found = false;
	            	// Rolls 100APPLE to 139APPLE are always probed, and the loop runs past 139 as
	            	// long as the last roll found anything. If 139 and 140 have photos but 141
	            	// does not, the loop ends after probing 141.
	            	while (folder < endDir || found) {
	            		String misc = "APPLE";
	            		String dirName = folder + misc;
	            		
	            		mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Searching files for camera roll " + folder + "</li>');");

	            		found = searchForPhotosInRoll(dirName, 0, photoCrawl, originalMbdb, copyC, usedIdents);
	            		folder++;
	            	}
	                
	                // keep checking until we don't find anymore!
	                while (true) {
	                	// Probes at least one more roll after the first loop and stops at the
	                	// first roll with no match.
	                	mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Searching files for camera roll " + folder + "</li>');");
	                	String misc = "APPLE";
	            		String dirName = folder + misc;
	                	
	                	boolean doMore = searchForPhotosInRoll(dirName, 0, photoCrawl, originalMbdb, copyC, usedIdents);
	                	if (!doMore) {
	                		break;
	                	}
	                	
	                	folder++;
	                }
	            }
	            
	    		mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding SMS history</li>');");
	            insertRecordsForSMSAttachments(originalMbdb, copyC, usedIdents);
	            
	            mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Notes database</li>');");
	            insertRecordsForNotes(originalMbdb, copyC, usedIdents);
	            
	            mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding calendars</li>');");
	            insertRecordsForCalendar(originalMbdb, copyC, usedIdents);
	            
	            mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding WhatsApp files, if they exist.</li>');");
	            insertRecordsForWhatsApp(originalMbdb, copyC, usedIdents);
	            
	            originalMbdb.writeDB(new File(copyC.getNewBKFolder(), 
	            		originalMbdb.getProperFilename()
	            		));
            }
            
            // Records from the ACTIVITY folder replace any record with the same domain and path.
            // Each file is decrypted with that folder's keybag into the original folder, then
            // added as a real record.
            if (MERGE_IN_ACTIVITY) {
            	mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MERGING IN ACTIVITY</li>');");
        		HashSet<Long> usedIdents = originalMbdb.getUsedIdents();
            	File activityBackup = new File(copyC.getOriginalBKFolder().getParentFile(), "ACTIVITY");
            	MBDB activityDB = MBDB.readBackupManifest(activityBackup);

            	ImmutablePair<Keybag,Boolean> p = EncryptionReader.getKeybag(activityBackup, "Password for activity backup", "");
            	
            	if (p.left == null) {
            		throw new RuntimeException("must enter password to decrypt activity files");
            	}
            	
            	for (MBDB.Record r : activityDB.getRecordList()) {
            		if (!r.isBackedUpFile()) {
            			continue;
            		}
            		
            		int found= originalMbdb.findRecordIndex(r.domain, r.path);
            		if (found >= 0) {
            			originalMbdb.remove(found);
            		}
            		
            		String fname = r.backupLocation();
            		InputStream eis = EncryptionReader.openEncryptedFileForRead(new File(activityBackup, fname), r, p.left);
            		System.out.println(eis);
            		System.out.println(fname);
            		System.out.println(r);
            		File targetFile = new File(copyC.getOriginalBKFolder(), fname);
            		FileUtils.forceMkdir(targetFile.getParentFile());
            		FileUtils.copyInputStreamToFile(eis, targetFile);
            		// Clears the copied record's encryption key before the record is added to this
            		// manifest.
            		r.encryptionKey = null;
            		originalMbdb.addRealRecord(r, usedIdents);
            	}
            	
            	originalMbdb.writeDB(new File(copyC.getNewBKFolder(), originalMbdb.getProperFilename()));
            	
            }

        	// A record missing a parent folder record is set aside and added back after the walk.
        	// The bar advances every 1,000 records.
        	updateCleanStatusText("Checking backup file-system integrity... This will take a moment.", 
        			true);
        	ArrayList<MBDB.Record> missingParentRecords = new ArrayList<MBDB.Record>();

            TreeMap parentFolders = new TreeMap();
            long rcount=0;
            
            mainThreadBrowserExec("$('#integrity_bar_parent').show();" +
            		"$('#loading_bar_parent').hide(); "
            		);
            
            for (MBDB.Record r : originalMbdb.getRecordList()) {
            	rcount++;
            	if (rcount % 1000 == 0) {
            		double percent = (double) rcount/ (double) _numTotalFiles;
            		
            		StringBuilder buf = new StringBuilder("$('#integrity_bar').css('width', '");
            		buf.append(Double.toString(percent*100.0)).append("%');");
            		mainThreadBrowserExec(buf);
            	}
            	// rcount is stepped back for each set-aside record and stepped forward again when
            	// the record is re-added, so the bar ends at the full count. For example, 5,000
            	// records with 3 set aside reach 4,997, then 5,000.
            	if (!r.hasAllParents(originalMbdb, parentFolders)) {
            		missingParentRecords.add(r);
            		rcount--;
            	}
            }

        	if (FIX_MANIFEST_BUG) {
        		originalMbdb.addFakeRecord(originalMbdb.newRecord("CameraRollDomain", "Media/DCIM/DBRFIX", true), originalMbdb.getUsedIdents());
        	}
            
            if (CHECK_DUPLICATE_ENTRIES && originalMbdb.hasDuplicates()) {
    			mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate entries that will be removed in the final repairs.</li>'); ");
    			writeRepairLog(logWriter, "duplicate entries will be handled in final repairs");
            }
            
            if (CHECK_DUPLICATE_IDS && originalMbdb.hasDuplicateIdentifiers()) {
    			mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate information that will be fixed in the final repairs.</li>'); ");
    			writeRepairLog(logWriter, "duplicate ids will be handled in final repairs");
            }

            if (missingParentRecords.size() > 0) {
            	HashSet<Long> usedIdents = originalMbdb.getUsedIdents();

            	updateCleanStatusText("Repairing backup-filesystem integrity... ", true);
            	
            	for (MBDB.Record r : missingParentRecords) {
            		rcount++;
            		originalMbdb.addRealRecord(r, usedIdents);
            		
            		StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
            		js2.append("<li class=\"list-group-item\">Repairing file-system omissions for file in: ").append(StringEscapeUtils.escapeEcmaScript(r.domain)).append(".</li>'); ");
            		double percent = (double) rcount/ (double) _numTotalFiles;
                	js2.append("$('#integrity_bar').css('width', '").append(Double.toString(percent*100.0)).append("%');");
                	mainThreadBrowserExec(js2.toString());
                	
                	writeRepairLog(logWriter, "file system omission repairs");
            	}
            	
            	originalMbdb.writeDB(new File(copyC.getNewBKFolder(), originalMbdb.getProperFilename()));
            
            }
            
        	mainThreadBrowserExec("$('#integrity_bar_parent').hide(); $('#loading_bar_parent').show();");

            ArrayList<Keybag> otherKbCache = null;
            Set<String> droppedFilesForDomain = new TreeSet<String>();
            
            // Starts as true for snapshot backups or when the manifest fix is on, which forces the
            // final manifest write.
            boolean filesRemoved = originalIsOldBackup || FIX_MANIFEST_BUG; // fix if we're checking snapshot
            
            TreeSet<String> missingDomains = new TreeSet<String>();
            TreeSet<String> skipped = new TreeSet<String>();
            TreeSet<String> assetFixedDomains = new TreeSet<String>();
            TreeSet<String> externalFixedDomains = new TreeSet<String>();
            
            long index=0;
            // Each record is either skipped with `continue`, linked into the new folder, or queued
            // as missing. Skipped records are not linked.
            for (MBDB.Record record : originalMbdb.getRecordList()) {
                
                _numFilesProcessed++;

                // The status line is refreshed every 50 records.
                if (index++ % 50 == 0) {
                    updateCleanStatusText("Examining file: " +
                        record.path + (record.domain != null ? (" in " + record.domain) : ""), true);
                }

                if (record instanceof ManifestDB.EmptyRecord) {
                    continue;
                }

                String oldDomain = record.domain;
                String dom = oldDomain != null ? oldDomain : "";
               
                // Spurious system files, records with invalid properties and records with long
                // names are not linked. Only the spurious-file message is shown once.
                if (record.isKnownSpuriousSystemFile()) {
                	if (!deletedNotAllowedFiles) {
	                	mainThreadBrowserExec("$('#savings_detail').prepend('<li class=\"list-group-item\">Removing unallowed file(s) from backup.</li>'); ");
	                	deletedNotAllowedFiles = true;
                	}
                	writeRepairLog(logWriter, "not allowed file");
                	continue;
                }

                if (record.hasInvalidFileProperties()) {
                    StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
                    js2.append("<li class=\"list-group-item\">Fixing file description errors.</li>'); ");
                    mainThreadBrowserExec(js2.toString());
                    
                    writeRepairLog(logWriter, "file description errors");
                    continue;
                }

                if (CHECK_LONG_NAMES && !record.hasValidFilename()) {
                    StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
                    js2.append("<li class=\"list-group-item\">Removing file with a filename that is too long in domain: ").append(StringEscapeUtils.escapeEcmaScript(record.domain)).append(".</li>'); ");
                    mainThreadBrowserExec(js2.toString());
                    writeRepairLog(logWriter, "filename too long");
                    continue;
                }
                
                // Files of an app or group domain missing from Applications are skipped. The
                // message appears once per app.
                if (hasAppDomains) {
                	String domainName = record.getAppOrGroupDomain();
                	if (domainName != null && !backupApps.containsKey(domainName)) {
                		if (!notInstalled.contains(domainName)) {
                			StringBuilder js2 = new StringBuilder();
                			js2.append("$('#savings_detail').append('<li class=\"list-group-item\">Removing files for app with missing manifest entry: ").append(StringEscapeUtils.escapeEcmaScript(dom)).append(".</li>');");
                			mainThreadBrowserExec(js2);
        					notInstalled.add(domainName);
                			writeRepairLog(logWriter, "missing manifest " + StringEscapeUtils.escapeEcmaScript(dom));
                		}
                		continue;
                	}
                }

                if (encrypted && record.isBackedUpFile()) {
                	
                    // With a keybag, a record whose key fails verification is repaired in this
                    // order: drop it if its file is absent; re-encrypt it if it has no key; reuse
                    // a file in this backup with the same asset UUID; take the asset from another
                    // backup; or re-key it from an older keybag. If all of these fail, it is
                    // skipped.
                    if (keybag != null) {
                    	if (!record.verifyEncryptionKey(keybag)) {
                            byte[] rawKey = record.getRawDecryptionKey();
                            writeRepairLog(logWriter, "raw key length: " + (rawKey == null ? "null" : rawKey.length));
                            File diskFile = Util.findRecordInBackup(copyC.getOriginalBKFolder(), record);

                            if (diskFile == null) {
                                // no file anyways, so it doesn't matter
                                if (record.domain != null && !missingDomains.contains(record.domain)) {
	                            	StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
	                            	js2.append("<li class=\"list-group-item\">Removing references to missing files in ").append(StringEscapeUtils.escapeEcmaScript(record.domain)).append(".</li>'); ");
	                            	mainThreadBrowserExec(js2.toString());
	                            	missingDomains.add(record.domain);
                                }
	                            
                                writeRepairLog(logWriter, "key failure, but file is missing anyhow: " + record.domain);
                                continue;
                            } else {
                                boolean hasEncryptionKey = record.hasEncryptionKey(); 

                                // A record without a key is encrypted again with the current
                                // keybag. Whether this fails or yields nothing, the record is
                                // skipped.
                                if (!hasEncryptionKey) {
                                    try {
                                        // encrypt again
                                        File encFile = record.createKeyAndEncrypt(keybag, diskFile);
                                        
                                        if (encFile != null) {
                                            filesRemoved = true;
                                            
                                            copyC.linkExternal(record.backupLocation(), encFile);
                                            
                                            StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
                                            js2.append("<li class=\"list-group-item\">Fixing an incorrectly-encrypted file in ").append(StringEscapeUtils.escapeEcmaScript(record.domain)).append(".</li>'); ");
                                            mainThreadBrowserExec(js2.toString());
                                            
                                            writeRepairLog(logWriter, "fixing encryption ");
                                            continue;
                                        } 
                                    } catch (Throwable t) { }

                                    writeRepairLog(logWriter, "(missing file?) caused keybag verification failure");
                                    
                                    continue;
                                } else {
                                	// Another record in this backup with the same asset UUID
                                	// supplies both the encryption info and the file.
                                	MBDB.Record bestRecord = originalMbdb.getSameAssetUUID(record, keybag);

                                    if (bestRecord != null) {
                                        writeRepairLog(logWriter, "match " + record.domain  + " with asset uuid in " + bestRecord.domain);
                                        
                                        originalMbdb.copyEncryptionInfo(bestRecord, record);

                                        copyC.linkExternal(record.backupLocation(), copyC.getPathForRead(bestRecord.backupLocation()));
                                        
                                        filesRemoved = true;
                                        
                                        if (dom != null && !assetFixedDomains.contains(dom)) {
                                        	assetFixedDomains.add(dom);
                                            StringBuilder js2 = new StringBuilder("$('#savings_detail').prepend('");
                                            js2.append("<li class=\"list-group-item list-group-item-success\">");
                                            js2.append("Fixing file(s) encrypted with a incorrect/old encryption information in ").append(StringEscapeUtils.escapeEcmaScript(dom));
                                            js2.append(" with a duplicate found in the backup.</li>');");

                                            mainThreadBrowserExec(js2.toString());

                                        }

                                        continue;
                                    } else {
                                    	if (!searchedOtherBackups) {
                                    		mainThreadBrowserExec("$('#savings_detail').prepend('<li class=\"list-group-item list-group-item-danger\">Looking for replacement photos in other backups. You may be prompted for other backup passwords. Press cancel to skip searching in those backups.</li>');");
                                    		searchedOtherBackups = true;
                                    	}
                                    	// A matching asset from another backup is encrypted with
                                    	// the current keybag and linked into the new folder.
                                    	InputStream is = RepairUtil.searchBackupsForAssetUUID(record, copyC.getOriginalBKFolder());
                                    	
                                    	if (is != null) {
                                    		writeRepairLog(logWriter, "match " + record.domain  + " with external asset uuid");
                                    		
                                    		File encFile = record.createKeyAndEncrypt(keybag, is);
                                    		// close the stream
                                    		IOUtils.closeQuietly(is);
                                    		
                                    		filesRemoved = true;
                                    		
                                    		copyC.linkExternal(record.backupLocation(), encFile);
                                    		
                                    		if (dom != null && !externalFixedDomains.contains(dom)) {
                                    			externalFixedDomains.add(dom);
	                                            StringBuilder js2 = new StringBuilder("$('#savings_detail').prepend('");
	                                            js2.append("<li class=\"list-group-item list-group-item-success\">");
	                                            js2.append("Fixing file(s) encrypted with a incorrect/old encryption information in ").append(StringEscapeUtils.escapeEcmaScript(dom));
	                                            js2.append(" with a duplicate found in another backup.</li>');");

	                                            mainThreadBrowserExec(js2.toString());

                                    		}

                                    		continue;
                                    	}
                                    	
                                    	
                                        // The search for other keybags runs once per build; its
                                        // result is cached in otherKbCache.
                                        if (otherKbCache == null) {
                                            writeRepairLog(logWriter, "searching alt keybags");
                                            mainThreadBrowserExec("$('#encrypted_wrong').show();");
                                            otherKbCache = RepairUtil.searchForOtherKeybags(
                                                    new File(BackupLoader.getBackupPath()),
                                                    this.workingDeviceUDID,
                                                    keybag
                                            );
                                            mainThreadBrowserExec("$('#encrypted_wrong').hide(); $('#please_wait_enc').hide();");
                                        }
                                        boolean fixedEnc = false;

                                        // try checking other keys
                                        for (Keybag kb : otherKbCache) {
                                            // A file encrypted with an older keybag is decrypted
                                            // into a temporary file and re-encrypted with the
                                            // current one. The first matching keybag wins.
                                            try {
                                                if (record.verifyEncryptionKey(kb)) {
                                                    // we got a match
                                                    System.out.println("we got a match of old keybag for: " + record);
                                                    File tempForBackup = File.createTempFile("decrypted", null);
                                                    tempForBackup.deleteOnExit();

                                                    EncryptionReader.decryptFile(diskFile, record, kb, tempForBackup);

                                                    File rightEncryptionKey = record.createKeyAndEncrypt(keybag, tempForBackup);
                                                    copyC.linkExternal(record.backupLocation(), rightEncryptionKey);
                                                    
                                                    filesRemoved = true;
                                                    

                                                    StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
                                                    js2.append("<li class=\"list-group-item\">Fixing a file encrypted with an old backup password in ").append(StringEscapeUtils.escapeEcmaScript(record.domain)).append(".</li>'); ");
                                                    mainThreadBrowserExec(js2.toString());


                                                    fixedEnc = true;
                                                    writeRepairLog(logWriter, "fix encryption alt keybag");
                                                } 
                                            } catch (Exception e) {
                                                writeRepairLog(logWriter, "exception during alt keybag: " + e);
                                            }

                                            if (fixedEnc) {
                                                break;
                                            }
                                        }

                                        // The message is added once per domain. The log line is
                                        // written for every record.
                                        if (!fixedEnc) {
                                        	if (dom != null && !skipped.contains(dom)) {
                                        		skipped.add(dom);
	                                            
	                                            js.append("$('#savings_detail').append('");
	                                            js.append("<li class=\"list-group-item\">Skipping file(s) encrypted with a incorrect/old encryption information in ").append(StringEscapeUtils.escapeEcmaScript(dom));
	                                            js.append(".</li>');");
	
	                                            // Messages are batched. The counter test sends the
	                                            // queue on every second message, and the first send
	                                            // also reveals #manyfiles. For example, message 1
	                                            // waits; message 2 sends both and resets the
	                                            // counter.
	                                            if (queuedMessages++ >  0) {
	                                                if (!openedLargeFilesLabel) {
	                                                    openedLargeFilesLabel = true;
	                                                    js.append("$('#manyfiles').show();");
	                                                }
	                                                mainThreadBrowserExec(js.toString());
	                                                js = new StringBuilder();
	                                                queuedMessages = 0;
	                                            }
                                        	}
                                            writeRepairLog(logWriter, "encrypted incorrectly: " + escapeEcmaTranslateDomain(record));
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a keybag, records lacking a key have their metadata cleared and
                        // are skipped. Records that do have a key go on to be linked.
                        if (!record.hasEncryptionKey()) {
                            js.append("$('#savings_detail').append('");
                            js.append("<li class=\"list-group-item\">No password provided, skipping file that needs encryption in domain ").append(StringEscapeUtils.escapeEcmaScript(dom)).append(".</li>');");

                            if (queuedMessages++ >  0) {
                                if (!openedLargeFilesLabel) {
                                    openedLargeFilesLabel = true;
                                    js.append("$('#manyfiles').show();");
                                }
                                mainThreadBrowserExec(js.toString());

                                js = new StringBuilder();
                                queuedMessages = 0;
                            }
                            writeRepairLog(logWriter, "no password, skipping not-encrypted file " + StringEscapeUtils.escapeEcmaScript(dom));

                            // delete any encrypted attributes
                            record.nukeMetadata();

                            continue;
                        }
                    }

                } 
                
                // In an unencrypted backup, a file with a non-empty key is skipped. The message
                // appears once per domain.
                if (!encrypted && record.isBackedUpFile()) {
                	if (record.hasNonEmptyEncryptionKey()) {
	                	if (dom != null && !skipped.contains(dom)) {
	                		skipped.add(dom);
                		
                			StringBuilder js2 = new StringBuilder("$('#savings_detail').append('");
	                    	js2.append("<li class=\"list-group-item\">Removing encrypted file(s) from non-encrypted backup in ").append(StringEscapeUtils.escapeEcmaScript(record.domain)).append(".</li>'); ");
	                    	mainThreadBrowserExec(js2.toString());
	                	}
	                    writeRepairLog(logWriter, "encrypted file " + StringEscapeUtils.escapeEcmaScript(dom));
	                    continue;
                	}
                }

                boolean copied = false;

                // we have the backup
                String oldLocation = record.backupLocation();
                
                // Snapshot backups are linked from the snapshot first, unless the backup is
                // encrypted and the manifest is not itself from the snapshot. The message for that
                // domain is queued without counting toward a batch.
                if (originalIsOldBackup && (!encrypted ||  originalMbdb.isFromSnapshot)) {
                    copied = copyC.linkSnapshot(oldLocation);

                    if (copied) {
                    	writeRepairLog(logWriter, "snapshot copy");
                    	if (!droppedFilesForDomain.contains(dom)) {
                    		js.append("$('#savings_detail').append('");
                    		js.append("<li class=\"list-group-item\">Fixed incomplete backup for files in domain ").append(StringEscapeUtils.escapeEcmaScript(dom)).append(".</li>');");
                    		droppedFilesForDomain.add(dom);
                    	}
                    	continue;
                    }
                }
                
                if (copyC.getPathForRead(oldLocation).exists()) {
                    // A null result from linkIfNeeded counts as a corrupt file.
                    copied = copyC.linkIfNeeded(oldLocation) != null;

                    if (!copied) {
                    	StringBuilder js2 = new StringBuilder();
                    	js2.append("$('#savings_detail').append('");
                    	js2.append("<li class=\"list-group-item\">Removing corrupt file in ").append(StringEscapeUtils.escapeEcmaScript(dom)).append(".</li>'); ");
                    	mainThreadBrowserExec(js2.toString());

                    	writeRepairLog(logWriter, "found copy failure ");
                    }
                }

                
                // Records that are not backed-up files need no file, so they count as copied.
                if (!copied) {
                	if (!record.isBackedUpFile()) {
                		// treat like it's been "copied" so we don't have to search
                		copied = true;
                	}
                }

                if (!copied) {
                	missingFiles.add(record);
                    // Stepped back here because the loop over missing files counts each record
                    // again.
                    _numFilesProcessed--;
                }
            }

            originalMbdb.releaseAssetMap(); 
            RepairUtil.releaseAssetMap();

            HashMap<String,File> found = new HashMap<String,File>();

            // Only unencrypted backups search other backups for missing files. The result maps
            // backup location to a replacement file.
            if (missingFiles.size() > 0 && !encrypted) {
            	updateCleanStatusText("Looking for missing files...", true);
            	found = RepairUtil.findReplacementFileFor(missingFiles);
            }
            
        	for (MBDB.Record r : missingFiles) {
        		
        		_numFilesProcessed++;
        		updateCleanStatusText("Looking for missing file " +
                        (r.domain != null ? (" in " + r.domain) : "in root"), true);
        		
        		boolean handled = false;
        		
        		String domain = r.domain;
        		String dom = domain == null ? "" : domain;
        		
        		if (!handled) {
        			// see if we've found it somewhere else
                    File replaceWith = null;

                    String currentLocation = r.backupLocation();
                    
                    if (currentLocation != null) {
                        replaceWith = found.get(currentLocation);
                    }
                    
                    if (replaceWith != null && replaceWith.exists()) {
                    	// copy over our prefered file
                        boolean copied = copyC.copyExternal(currentLocation, replaceWith);
                        if (copied) {
                            js.append("$('#savings_detail').append('");
                            js.append("<li class=\"list-group-item\">Replaced missing file in ").append(StringEscapeUtils.escapeEcmaScript(dom)).append(" with a copy we found in another backup.</li>');");
                            
                            if (queuedMessages++ >  0) {
                                if (!openedLargeFilesLabel) {
                                    openedLargeFilesLabel = true;
                                    js.append("$('#manyfiles').show();");
                                }
                                mainThreadBrowserExec(js.toString());
                                js = new StringBuilder();
                                queuedMessages = 0;
                            }
                        }
                        
                        writeRepairLog(logWriter, "found alternate copy");
                        handled = copied;
        			}
        		}
        		
        		if (!handled) {

        			// mark that the file was lost!
        			if (dom != null && !missingDomains.contains(dom)) {
        				js.append("$('#savings_detail').append('");
        				js.append("<li class=\"list-group-item\">Removing reference to missing files in ").
        				append(StringEscapeUtils.escapeEcmaScript(dom)).
        				append(" from the backup.</li>');");
        				if (queuedMessages++ >  0) {
        					if (!openedLargeFilesLabel) {
        						openedLargeFilesLabel = true;
        						js.append("$('#manyfiles').show();");
        					}
        					mainThreadBrowserExec(js.toString());
        					js = new StringBuilder();
        					queuedMessages = 0;
        				}
        				missingDomains.add(dom);
        			}
        			writeRepairLog(logWriter, "removed missing file " + escapeEcmaTranslateDomain(r));
        		}
            }
        	
            MBDB.Record purpleBuddy = originalMbdb.findOrMakePurplebuddy();
            // The metadata record is added unless the backup is encrypted and there is no keybag.
            // It is needed only when the new folder lacks that file.
            boolean needsPbfix = encrypted && keybag == null ? false : true;

            boolean toAdd = purpleBuddy != null && !copyC.fileExistsNewBackup(purpleBuddy);
            boolean essential = toAdd && needsPbfix;

            if (!essential) {
                writeRepairLog(logWriter, "not needs pb");
            } else {
                try {
                    writeRepairLog(logWriter, "needs pb");
                    updateCleanStatusText("Adding backup metadata...", true);
                    NSDictionary dic = new NSDictionary();
                    // The content is a binary plist with RestoreChoice set to 1, encrypted with
                    // the keybag when there is one and written as is otherwise. An IOException
                    // cancels adding the record.
                    dic.put("RestoreChoice", 1);
                    byte[] backupVar = BinaryPropertyListWriter.writeToArray(dic);
                    ByteArrayInputStream is = new ByteArrayInputStream(backupVar);

                    essential = true;

                    if (keybag != null) {
                        File keyedByBackup = purpleBuddy.createKeyAndEncrypt(is, keybag);
                        copyC.linkExternal(purpleBuddy.backupLocation(), keyedByBackup);
                    } else {
                        copyC.forceInputStreamNewBackup(purpleBuddy.backupLocation(), is);
                    }
                } catch (IOException iox) {
                    essential = false;
                    needsPbfix = false;
                    writeRepairLog(logWriter, "add pb failed " + iox);
                }

                if (essential) {
                    originalMbdb.addFakeRecord(purpleBuddy, originalMbdb.getUsedIdents());
                    filesRemoved = true;
                }
            } // end if purple buddy present

            MBDB.Record storeAccountCache = originalMbdb.findOrMakeStoreAcctCache();
            boolean acNeedsFix = encrypted && keybag == null ? false : true;
            // Same rules as above, but with empty content.
            toAdd = storeAccountCache != null && !copyC.fileExistsNewBackup(storeAccountCache);
            essential = toAdd && acNeedsFix;

            if (!essential) {
                writeRepairLog(logWriter, "not needs ac");
            } else {
                try {
                    writeRepairLog(logWriter, "needs ac");
                    updateCleanStatusText("Adding backup metadata...", true);
                    byte[] dic = new byte[0];
                    ByteArrayInputStream is = new ByteArrayInputStream(dic);
                    essential = true;
                    if (keybag != null) {
                        File keyedByBackup = storeAccountCache.createKeyAndEncrypt(is, keybag);
                        copyC.linkExternal(storeAccountCache.backupLocation(), keyedByBackup);
                    } else {
                        copyC.forceInputStreamNewBackup(storeAccountCache.backupLocation(), is);
                    }
                } catch (IOException iox) {
                    essential = false;
                    acNeedsFix = false;
                    writeRepairLog(logWriter, "add ac failed " + iox);
                }

                if (essential) {
                    originalMbdb.addFakeRecord(storeAccountCache, originalMbdb.getUsedIdents());
                    filesRemoved = true;
                }
            } // end if storeAccountCache present
            
            
            // The manifest is written only if some repair or addition changed it.
            if (filesRemoved) {
            	updateCleanStatusText("Writing changes... this may take a few minutes for a large iOS 10 backup.", true);
            	originalMbdb.writeDB(new File(copyC.getNewBKFolder(), originalMbdb.getProperFilename()));
            }
            
            // show skipped files after done
            js.append("$('#savings_detail').append('<li class=\"list-group-item\">Incorrect file sizes and summaries, as well as missing decryption keys, will be corrected in the final repair step.</li>');");            js.append("$('#manyfiles').hide();");
            // Sends any messages still queued and hides #manyfiles.
            mainThreadBrowserExec(js.toString());
            
            logWriter.close();
        } catch (Exception e) {
            // Every failure in the build ends up as one unchecked exception on the cleaning
            // thread.
            throw new RuntimeException(e);
        }

    }

/**
 * Advanced repair works on the selected backup in place. It asks for the password until the
 * manifest can be read; cancelling that prompt ends the advanced repair. It then removes records
 * whose files fail verification and adjusts Info.plist.
 */
private void doAdvancedRepairs() {
	
	new Thread(new Runnable() {
		public void run() {
			
			MBDB orig = MBDB.readBackupManifest(workingBackup);
		     // Prompts until the manifest is readable. Cancelling ends the thread with no repair
		     // done.
		     while (orig instanceof ManifestDBLockedOut) {
				String msg = "For encrypted backups made with iOS 10.2+, the backup password is required for advanced repairs." +
		                "\nPlease enter your backup password.";
		
		    	ImmutablePair<Keybag,Boolean> p = EncryptionReader.getKeybag(workingBackup, msg, "");
		    	
		    	if (p.left != null) {
		    		orig = MBDB.readBackupManifest(workingBackup);
		    	} else {
		    		return;
		    	}
			}
			 
			_numFilesProcessed = 0;
            _numTotalFiles = (orig == null ? 100 : orig.getRecordCount());
            // A total of zero is replaced by 100 so the fraction for the status text never divides
            // by zero.
            if (_numTotalFiles == 0) {
            	_numTotalFiles = 100;
            }

            File bkFolder = workingBackup;
			// A second, optional prompt. A cancelled prompt gives a null keybag, which
			// validateEachFile receives unchanged.
			final ImmutablePair<Keybag,Boolean> opened = EncryptionReader.getKeybag(bkFolder, 
                    "In order to do some more advanced encryption-key checking, we will need your backup password." +
                            "\nThis is the password you type into iTunes when trying to restore the backup."
							+ "\nThis password remains on your computer and is never transmitted anywhere."
                    , "If you prefer to skip this check, please press cancel.");
			Keybag kb = opened.left;
			
			// The log goes into the backup being repaired, because advanced repair works in place.
			PrintStream logWriter = CopyCache.openLoggingWriterFromFolder(workingBackup);
			
			validateEachFile(orig, workingBackup, kb, logWriter);
			
	        boolean disableBackup = Registration.isTrialForUDID(workingDeviceUDID);

	        System.gc();

	        File infoPlist = new File(workingBackup, "Info.plist");
			// Info.plist is rewritten in place, its display name prefixed with the advanced-repair
			// adjective.
			adjustInfoPlist(disableBackup, infoPlist, "Acme Advanced-Repaired", logWriter);
			logWriter.close();
			
            mainThreadBrowserExec("$('#move-to-restore-activate').show();");
		}}).start();

}

/**
 * Removes each record whose file fails verifyNotCorrupt, or whose check throws, then writes the
 * manifest back into f. Domains are reported once each on the page.
 */
private void validateEachFile(MBDB mbdb, File f, Keybag kb, PrintStream logWriter) {
	updateCleanStatusText("Verifying integrity of backup files.", false);
	writeRepairLog(logWriter, "advanced repairs");
	writeRepairLog(logWriter, f.getName());
	
	TreeSet<String> known = new  TreeSet<String>();
	
	for (int i=0; i < mbdb.getRecordCount(); i++) {
		MBDB.Record r = mbdb.get(i);
		
		if (r == null) {
			throw new RuntimeException("null record in mbdb");
		}
		
		updateCleanStatusText("Validating file: " + (r.path != null ? (r.path) : "") +
                (r.domain != null ? (" in " + r.domain) : ""), true);
		
		boolean isValidFile = true;
		try {
			isValidFile = r.verifyNotCorrupt(f, kb, logWriter);
		} catch (Exception e) {
			writeRepairLog(logWriter, "adv threw exception " + e.getClass());
			isValidFile = false;
		}
		
		if (!isValidFile) {
			// i is stepped back so the loop checks position i again after the removal.
			mbdb.remove(i);
			i--;
			
			if (r.domain != null && !known.contains(r.domain)) {
				StringBuilder js = new StringBuilder("$('#rep_dets').append('<li class=\"list-group-item\">Removing corrupt file(s) in ").
						append(StringEscapeUtils.escapeEcmaScript(r.domain)).
						append(" from the backup.</li>');");
				mainThreadBrowserExec(js.toString());
				known.add(r.domain);
			}
			
			writeRepairLog(logWriter, "removing corrupt file");
		}
		
		_numFilesProcessed++;
	}
	
	mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");

	updateCleanStatusText("Writing adjusted backup information...", false);
	updateCleanStatusText("", true);
	mbdb.writeDB(new File(f, mbdb.getProperFilename()));
	updateCleanStatusText("Advanced repair scan complete! Press next to continue preparing the backup for restore.", false);
}

    /**
     * Sets the record's length to the copy's size and returns the original size minus the new
     * size. For example, 5,000 and 3,000 bytes give a return of 2,000 and a length of 3,000. A
     * missing record returns 0.
     */
    protected long computeFileSavingsUpdate(MBDB.Record subR) {
        if (subR == null) {
            return 0;
        }
        
        System.out.println("TODO: Correct this!");
        File originalFile = new File(workingBackup + File.separator + subR.backupLocation());

        long fSize = originalFile.length();
        long nFSize = computeNewBackupFileSize(subR);

        subR.length = BigInteger.valueOf(nFSize);

        return fSize - nFSize;
    }
    
	/**
	 * Fills every .savings and .devicename element on the finished page.
	 */
	public void fillInFinished() {
        StringBuilder js = new StringBuilder("$('.savings').text('");
        js.append(byteCountToDisplaySize(savings));
        js.append("');");
        js.append("$('.devicename').text('");
        js.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
        js.append("');");
        mainThreadBrowserExec(js);
	}

	public void fillInWelcome() {
		    // The version check runs on its own thread. The update notice is shown when
		    // isLatestVersionUnregistered returns false.
		    new Thread(new Runnable() {
		    	public void run() {
		    		
		    		if (!Registration.isLatestVersionUnregistered()) {
		    			mainThreadBrowserExec("$('#update_available').show();");
		    		}
		    	}
		    }).start();		
	}

	/**
	 * Validates and normalises the repaired copy before restore. It removes unusable records,
	 * fixes duplicates and identifiers, refreshes hashes and lengths, then writes the manifest,
	 * Manifest.plist and Status.plist. Removed records go to a temporary history file for the
	 * dbrhelp link.
	 */
	public void validateBackupForRestore() {
		
		new Thread(new Runnable() {
			public void run() {
				
				BufferedWriter historyWriter = null;
				 
				try {
					// If the history file cannot be created, both values become null and history
					// is simply not recorded.
					repairHistoryFile = File.createTempFile("dbr", "txt");
					repairHistoryFile.deleteOnExit();
					historyWriter = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
				} catch (Exception e) {
					repairHistoryFile = null;
					historyWriter = null;
				}
				
				PrintStream logger = CopyCache.openLoggingWriterFromFolder(cleaningBackup);
				writeRepairLog(logger, cleaningBackup.getName());
				
				updateProgressBar(0.1);
				MBDB mbdb = MBDB.readBackupManifest(cleaningBackup);
				updateProgressBar(0.3);
				writeRepairLog(logger, "validation starting" + (mbdb == null ? null : mbdb.getRecordCount()));
				// After reading the manifest, the bar runs from 40% to 95% across the records,
				// then jumps to 100%.
				double progressRatio = 0.55;
				
				double lastProgress = 0;
				
				double total = (double) mbdb.getRecordCount();
				boolean isEncrypted = EncryptionReader.isBackupEncrypted(cleaningBackup);
				
				boolean calculateFileHashes = true;

				NSDictionary backupApps = getBackupApps(cleaningBackup);
				boolean hasAppDomains = backupApps != null;

				// add settings if it's missing
				HashSet<Long> used = mbdb.getUsedIdents();
				// A needed keyboard-settings record is added before the walk, so the walk
				// validates it too.
				MBDB.Record settingsPlist = mbdb.computeNeededKeyboardDirectories();
				if (settingsPlist != null) {
					mbdb.addFakeRecord(settingsPlist, used);
					writeRepairLog(logger, "added settings");
				}
				
				boolean firstInternalUploadFlags = false; 
				
				for (int i=0; i < mbdb.getRecordCount(); i++) {
					MBDB.Record r = mbdb.get(i);
					
					
					// Upload flags are stripped before the empty-record test, so empty records are
					// cleaned as well.
					if (CHECK_UPLOAD_INTERNAL_FLAGS && r.hasInternalUploadFlags()) {
						r.stripInternalUploadFlags();
						if (!firstInternalUploadFlags) {
							writeRepairLog(logger, "at least one internal flags");
							firstInternalUploadFlags = true;
						}
					}
					
					if (r instanceof ManifestDB.EmptyRecord) {
						continue;
					}

					
					boolean forceDelete = false;

					// Records with invalid names, spurious system files and app domains missing
					// from Applications are removed. After each removal i is stepped back so the
					// next record is checked at the same index.
					if (!r.hasValidFilename()) {
						// delete if we're lacking the name!
						forceDelete = true;
						mbdb.remove(i);
						i--;
						
						
						writeRepairLog(logger, "remove long");
						continue;
					}

					if (r.isKnownSpuriousSystemFile()) {
						forceDelete = true;
						mbdb.remove(i);
						i--;
						
						
						writeRepairLog(logger, "remove spurious");
						continue;
					}

					// Invalid properties are stripped, but the record is kept.
					if (r.hasInvalidFileProperties()) {
						r.removeProperties();
						writeRepairLog(logger, "file props");
					}

					if (hasAppDomains) {
						String appOrGroupDomain = r.getAppOrGroupDomain();
						if (appOrGroupDomain != null) {
							if (!backupApps.containsKey(appOrGroupDomain)) {
								System.out.println("removing domain check entry: " + r.domain + " -- " + r.path);
								mbdb.remove(i);
								i--;
								forceDelete = true;
								
								writeRepairLog(logger, "remove via manifest");
								continue;
							}
						}
					}
					
					// For a directory, every later duplicate is removed and this record stays. For
					// a file, this record is removed and the later copy remains, to be checked
					// when the loop reaches it.
					if (CHECK_DUPLICATE_ENTRIES) {
						boolean removed = false;
						do {
							// handle duped entries
							int firstAhead = mbdb.findRecordIndexStartingAt(r.domain, r.path, i+1);
							if (firstAhead >= 0) {
								writeRepairLog(logger, "duplicates");
								
								if (r.isFlaggedDirectory()) {
									// don't remove this one, instead, remove the other one!
									System.out.println("For directory, removed duplicate later index: " + firstAhead +  " we are at: " + i);
									
									mbdb.remove(firstAhead);
									// continue handling this object
								} else {
									// file, remove this one
									System.out.println("For file, removed duplicate entry, this one: "  + i + " duplicate is at: " + firstAhead);
									removed = true;
									mbdb.remove(i);
									i--;
									break;
								}
							} else {
								break;
							}
						} while (true);
						
						if (removed) {
							continue; // we removed the first record
						}
					}
					
					if (!forceDelete) {
						if (CHECK_DUPLICATE_IDS) {
							// A record whose identifier reappears later gets an unused one from
							// the shared set.
							if (mbdb.hasDuplicateIdentifiers(r, i+1)) {
								r.setInode(MBDB.getUnusedIdent(used));
								
								writeRepairLog(logger, "idents");
							}
						}
					}

					
					if (r.isBackedUpFile()) {

						File f = new File(cleaningBackup  + File.separator + 
								r.backupLocation()
								);

						// In an encrypted backup, a file with no key is removed and logged with a
						// "ne*" prefix, as location, domain, path. Write errors are swallowed so
						// validation continues.
						if (isEncrypted && !r.hasEncryptionKey()) {
							try {
								historyWriter.write("ne*");
								String location = r.backupLocation();
								historyWriter.write(location);
								if (r.domain != null) {
									historyWriter.write(",");
									historyWriter.write(r.domain);
								}
								if (r.path != null) {
									historyWriter.write(",");
									historyWriter.write(r.path);
								}
								historyWriter.write("\n");
							}
							catch (Throwable t) { 
								
							}
							
							mbdb.remove(i);
							i--;
							forceDelete = true;
							
							writeRepairLog(logger, "missing keys");
							continue;
						}
						// A missing file is removed and logged as location, domain, path.
						if (!f.exists()) {
							writeRepairLog(logger, "not exists " + r.domain);
							mbdb.remove(i);
							i--;
							forceDelete = true;
							
							try {
								if (historyWriter != null) {
									historyWriter.write(r.backupLocation());
									if (r.domain != null) {
										historyWriter.write(",");
										historyWriter.write(r.domain);
									}
									if (r.path != null) {
										historyWriter.write(",");
										historyWriter.write(r.path);
									}
									historyWriter.write("\n");
								}
							} catch (Throwable t) { 
							}
						}

						// For files that remain, the hash is recomputed and the length is set from
						// the file on disk. An IOException while hashing removes the record; any
						// other exception ends the thread.
						if (!forceDelete && calculateFileHashes) {
							boolean needsDataHash = f.exists();
							if (f.exists() && needsDataHash) {
								try {
									r.updateDataHash(cleaningBackup);
								} catch (IOException e) {
									forceDelete = true;
									mbdb.remove(i);
									i--;
									writeRepairLog(logger, "datahash failure");
									continue; // resume loop
								} catch (Exception except) {
									throw new RuntimeException(except);
								}
								r.length = BigInteger.valueOf(f.length());
							}
						}

					}
					
					double currentRatio = (i / total);

					// The bar moves only after more than 1% of the records have passed. For
					// example, a ratio of 0.5 shows 0.40 + 0.5*0.55 = 0.675, drawn as 67.5%.
					if (currentRatio - lastProgress > 0.01) {
						// move to percent and resume!
						lastProgress = currentRatio;
						updateProgressBar(0.40+lastProgress*progressRatio);
					}
				}
				
				if (historyWriter != null) {
					IOUtils.closeQuietly(historyWriter);
				}
				
				// Writing order matters: the manifest comes first, because the Manifest.plist
				// rebuild checks the manifest's type.
				exportMBDB(mbdb);
				
				createManifestPlistIfNeeded(mbdb, logger);

				adjustStatusPlist(cleaningBackup, logger);
				updateProgressBar(1);

				// Turns the restore page into its repaired form, with verbs, image and finished
				// link, and enables the finished button.
				mainThreadBrowserExec("$('.verb-past').text('repaired'); "
						+ "$('.verb-past-cap').text('Repaired'); "
						+ "$('#what-if').hide(); $('#restore-itunes-select').attr('src', 'restore_itunes_select_repair.png'); $('#finished').attr('href', 'repair_finished.html');"
								+ " $('#finished').removeAttr('disabled');");

				mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");
				
				writeRepairLog(logger, "validation finished " + (mbdb == null ? null : mbdb.getRecordCount()));

				logger.close();
				
			}
		}).start();
		
		
	}

	/**
	 * Keeps an existing Manifest.plist that parses to a non-empty dictionary, falling back to the
	 * source's Snapshot copy. Step-down flags may rewrite its two version keys. Otherwise a new
	 * plist is built from fixed values, with version numbers chosen by the manifest type.
	 */
	private void createManifestPlistIfNeeded(MBDB mbdb, PrintStream logger) {
		try {
			File newManifestPlist = new File(cleaningBackup, "Manifest.plist");
	
			if (!newManifestPlist.exists()) {
				writeRepairLog(logger, "cleaned backup missing manifestpl");
				File fSnapshotPlist = new File(workingBackup, "Snapshot/Manifest.plist");
	
				if (fSnapshotPlist.exists()) {
					PDB.copyFile(fSnapshotPlist, newManifestPlist);
					writeRepairLog(logger, "using snapshot manifestpl");
				}
			}
	
			// A plist that fails to parse, or parses empty, falls through to the rebuild below.
			if (newManifestPlist.exists()) {
				try {
					NSDictionary parsed = (NSDictionary) PropertyListParser.parse(newManifestPlist);
					if (parsed != null && parsed.count() > 0) {
						
						writeRepairLog(logger, "manifest sd version: " + parsed.get("SystemDomainsVersion"));
						writeRepairLog(logger, "manifest    version: " + parsed.get("Version"));
						
						boolean dirty = false;
						if (MBDB.iOSBetaStepDown) {
							parsed.put("SystemDomainsVersion", "24.0"); 
							parsed.put("Version", "9.1");
							dirty = true;
						}
						if (MBDB.betaStepDown93to92) {
							parsed.put("SystemDomainsVersion", "24.0"); 
							parsed.put("Version", "9.1");
							dirty = true;
						}
						if (dirty) {
							PropertyListParser.saveAsBinary(parsed, newManifestPlist);
						}
						
						return; // had a plist, good enough!
					}
				} catch (Throwable t) {
				}
			}
	
			writeRepairLog(logger, "reconstruct manifest pl");
	
			NSDictionary firstLayerDict = new NSDictionary();
			
			boolean manifestDB = mbdb instanceof ManifestDB;
			// A ManifestDB gets "10.0" and system domains "24.0"; any other manifest gets "9.1"
			// and "22.0".
			String version = manifestDB ? "10.0" : "9.1";
			firstLayerDict.put("Version", version);
			
			String sysVer = manifestDB ? "24.0" : "22.0";
		
			firstLayerDict.put("SystemDomainsVersion", sysVer); 
			firstLayerDict.put("IsEncrypted", new NSNumber("NO"));
			firstLayerDict.put("Date", new NSDate(new Date())); // good enough for now
			
			firstLayerDict.put("WasPasscodeSet", new NSNumber("NO"));
			
			// this is going to be very long and not very pleasant
			firstLayerDict.put("BackupKeyBag", new NSData("VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));
			
			NSDictionary lockdown = new NSDictionary();

			String CRASH_COPY = "com.apple.MobileDeviceCrashCopy";
			String flashr = "com.apple.TerminalFlashr";

			lockdown.put(CRASH_COPY, new NSDictionary());
			lockdown.put(flashr, new NSDictionary());
			lockdown.put("com.apple.mobile.data_sync", new NSDictionary());
			lockdown.put("com.apple.Accessibility", new NSDictionary());
			lockdown.put("ProductVersion", new NSString("8.0.2"));
			lockdown.put("ProductType", new NSString("iPhone7,1"));
			lockdown.put("BuildVersion", new NSString("12A405"));
			lockdown.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
			
			NSDictionary wirelessLockdown = new NSDictionary();
			wirelessLockdown.put("EnableWifiConnections", new NSNumber("YES"));
			lockdown.put("com.apple.mobile.wireless_lockdown", wirelessLockdown);
			
			// The working UDID is used only when it is exactly 40 characters long; otherwise a
			// fixed identifier fills the key.
			if (workingDeviceUDID != null && workingDeviceUDID.length() == 40) {
				lockdown.put("UniqueDeviceID", workingDeviceUDID);
			} else {
				lockdown.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}
			
			lockdown.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdown.put("DeviceName", "iOS Device");
			
			firstLayerDict.put("Lockdown", lockdown);

			// getBackupApps with null always returns an empty dictionary, so the rebuilt plist
			// lists no applications.
			NSDictionary apps = getBackupApps(null);
			firstLayerDict.put("Applications", apps);

			PropertyListParser.saveAsBinary(firstLayerDict, newManifestPlist);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a fraction, so 0.5 sets the width to "50.0%".
	 */
	private void updateProgressBar(double percent) {
		mainThreadBrowserExec("$('#loading_bar').css('width', '" + percent*100.0 + "%');");
	}

	
	/**
	 * Updates an existing Status.plist in place, setting its snapshot state to finished and its
	 * backup state to new. If the file is missing or cannot be parsed, it writes a new one with
	 * fixed values. Only a failure to write the new plist is thrown.
	 */
	protected static void adjustStatusPlist(File targetBackupFolder, PrintStream logger) {
		File fStatusPL = new File(targetBackupFolder, "Status.plist");

		boolean useExistingPlist = false;

		try {
			if (fStatusPL != null && fStatusPL.exists()) {
				NSDictionary existingRoot = (NSDictionary) PropertyListParser.parse(fStatusPL);
				if (existingRoot != null) {
					writeRepairLog(logger, "updating existing status version: " + existingRoot.get("Version"));
					// just update facts if needed!
					existingRoot.put("SnapshotState", "finished");
					existingRoot.put("BackupState", "new");
					PropertyListParser.saveAsBinary(existingRoot, fStatusPL);
					useExistingPlist = true;
				}
			}
		} catch (Exception t) { }

		if (!useExistingPlist) {
			try {
				writeRepairLog(logger, "rebuilding status");
				NSDictionary firstLayerDict = new NSDictionary();
				firstLayerDict.put("SnapshotState", "finished");
				firstLayerDict.put("Version", "2.4");
				firstLayerDict.put("IsFullBackup", new NSNumber(false));
				firstLayerDict.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
				
				firstLayerDict.put("Date", new NSDate(new Date()));
				firstLayerDict.put("BackupState", "new");
				PropertyListParser.saveAsBinary(firstLayerDict, fStatusPL);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} // end reconstruct status plist

	}
	
	/**
	 * The smallest Info.plist that adjustInfoPlist can work with.
	 */
	private static NSDictionary createNewInfoPlist() {
		NSDictionary infoP = new NSDictionary();
		infoP.put("Device Name", "Backup");
		infoP.put("Product Type", "iPhone");
		infoP.put("Product Version", "1");
		return infoP;
	}
	
	/**
	 * Copies Info.plist into the new folder when needed, or writes a minimal one there, then
	 * adjusts it with the standard repaired adjective.
	 */
	private static void adjustInfoPlist(boolean disableBackup, File targetBackupFolder, CopyCache copier, PrintStream logger) {
		try {
			File fInfoPlist = copier.copyForWriteIfNeeded("Info.plist");

			if (fInfoPlist == null || !fInfoPlist.exists()) {
				writeRepairLog(logger, "reconstructing info");
				NSDictionary infoP = createNewInfoPlist(); 
				fInfoPlist = new File(copier.getNewBKFolder(), "Info.plist");
				PropertyListParser.saveAsXML(infoP, fInfoPlist);
			}

			adjustInfoPlist(disableBackup, fInfoPlist, "Acme Repaired", logger);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets Display Name to the adjective plus the Device Name, or plus "Device" when that is
	 * missing, and sets Last Backup Date to now. It then rewrites Product Version according to the
	 * flags and the build number, and saves the plist as XML. A plist that fails to parse is
	 * replaced by a minimal one.
	 */
	private static void adjustInfoPlist(boolean disableBackup, File fInfoPlist,
			String adjective,
			PrintStream logger) {
		try {
			NSDictionary infoP;
			try {
				infoP = (NSDictionary) PropertyListParser.parse(fInfoPlist);
			} catch (Exception e) {
				infoP = createNewInfoPlist();
			}
		
			String currentName = null;
			
			NSString devName = (NSString) infoP.objectForKey("Device Name");
			if (devName != null) {
				currentName = devName.toString();
			} else {
				currentName = "Device";
			}

			Date d = new Date(); 
			String newName = adjective + " " +  currentName;
			infoP.put("Display Name", new NSString(newName));

			infoP.put("Last Backup Date", new NSDate(d));

			if (MBDB.iOSBetaStepDown) {
				infoP.put("Product Version", "9.1");
			}
			
			if (MBDB.betaStepDown93to92) {
				infoP.put("Product Version", "9.1");
			}

			NSObject version = infoP.get("Product Version");

			if (version != null) {
				writeRepairLog(logger, "version: " + version);
			} else  {
				writeRepairLog(logger, "null version");
			}

			NSString buildVersionObj = (NSString) infoP.get("Build Version");
			if (buildVersionObj != null) {
				writeRepairLog(logger, "build: " + buildVersionObj);
				String ver = buildVersionObj.toString();

				// Later assignments override earlier ones. A listed build sets 10.2 or 10.3, and
				// the flag below then forces 10.3 over any of them.
				final boolean isIOS102Build = 
				
				ver.equals("14D10") || ver.equals("14D15") || ver.equals("14D27") || ver.equals("14D23") ;
				
				if (isIOS102Build) {
					infoP.put("Product Version", "10.2");
				}

				final boolean isIOS103Build = ver.equals("14E304") || ver.equals("14F5065b") 
									|| ver.equals("14F5075a") || ver.equals("14F5080a") ||  ver.equals("14F5086a")
									|| ver.equals("14F5089a") || ver.equals("14F89") || ver.equals("14F90") || ver.equals("14F91")
									|| ver.equals("14G5028a") || ver.equals("14G5037b") || ver.equals("14G5047a") || ver.equals("14G5053a")
									|| ver.equals("14G5057a") || ver.equals("14G57") || ver.equals("14G58") || ver.equals("14G60");

				
				if (isIOS103Build) {
					infoP.put("Product Version", "10.3");
				}
			}
			
			if (MBDB.betaStepDown11to10) {
				infoP.put("Product Version", "10.3");
			}

			PropertyListParser.saveAsXML(infoP, fInfoPlist);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeRepairLog(PrintStream pw, String line) 
	{
		// Each line is prefixed with the short date and time. Any error, including a null stream,
		// is swallowed so logging can never stop a repair.
		try {
		pw.print(globalShortFormatter.format(new Date()));
		pw.print(": ");
		pw.println(line);
		}
		catch (Throwable t) { }
	}
	
	public static final boolean OVERRIDE_SPACE_CHECK = true;
	}
