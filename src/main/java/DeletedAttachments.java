/*
 * Finds SMS attachment files that are still stored in device backups but no longer referenced by
 * the message database, and writes them into an HTML page as a JavaScript array.
 * filterBackupsForUDID picks the backup folders that hold the message database and belong to one
 * device. addDeletedAttachmentsFor opens the database of one backup and, through doV6Recovery,
 * collects the orphaned attachment records. The page is written by calling writePageStart, then
 * writeAllRecoveredImages, then writePageEnd, and these share the static counter _numImages for
 * comma placement and the final count.
 */
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class DeletedAttachments {
	
	
	/**
	 * Scans each direct subfolder of every search folder, skipping search folders that are missing
	 * or empty. A folder is kept when it holds the marker file checked below and its Info.plist is
	 * absent, has no Unique Identifier, or has one that matches UDID ignoring case. Each kept
	 * folder becomes a map with "file" (the folder), "name" (the Display Name, or "Unknown
	 * Device") and, only when Last Backup Date is an NSDate, "date".
	 */
	public static ArrayList<HashMap> filterBackupsForUDID(ArrayList<String> searchFolders, String UDID) throws Exception {
        ArrayList<HashMap> backupsList = new ArrayList<HashMap>(); 
		for(String searchPath : searchFolders) {
		       File searchFolderBase = new File(searchPath);
		       if (!searchFolderBase.exists()) continue;
		       File[] searchFolderList = searchFolderBase.listFiles();
		       if(searchFolderList == null || searchFolderList.length == 0) continue;
		       for(File backupFolder : searchFolderList) {
		           if(backupFolder.exists() && backupFolder.isDirectory()) {
		               //check to see if this backup has SMS
		               if(new File(backupFolder,"3d0d7e5fb2ce288813306e4d4636395e047a3d28").exists()) {
		                   //go to /Info.plist;
		                   String productName="Unknown Device";
		                   Date backupDate=null;
		                   
		                   File infoPlist = new File(backupFolder,"Info.plist");
		                   boolean skipIt=false;
		                   if(infoPlist.exists()) {
		                       NSDictionary pl = (NSDictionary)PropertyListParser.parse(infoPlist);
		                       if(pl!=null) {
		                           //get UDID
		                           NSString b=(NSString)pl.objectForKey("Unique Identifier");
		                           if(b!=null) {
		                               String udid=b.toString();
		                               if(udid!=null && !UDID.equalsIgnoreCase(udid)) {
		                                   skipIt=true;
		                               }
		                           }
		                           NSString p=(NSString)pl.objectForKey("Display Name");
		                           if(p!=null) productName = p.toString();
		                           NSObject backupDateObj=pl.objectForKey("Last Backup Date");
		                           if(backupDateObj != null && backupDateObj instanceof NSDate) {
		                               backupDate = ((NSDate)backupDateObj).getDate();
		                           }
		                       }
		                   }
		                   //put it in the list of backups
		                   //because we surely have sms.db
		                   if(!skipIt) {
		                       HashMap<String,Object> map = new HashMap<String,Object>();
		                       map.put("file", backupFolder);
		                       map.put("name", productName);
		                       if(backupDate != null) {
		                    	   map.put("date", backupDate);
		                       }
		                       backupsList.add(map);
		                   }
		               }
		           }
		       }
		}
		return backupsList;
	}
	
    public static class BackupRecord {
        public File inBackup;
        public MBDB.Record mbdbRecord;
    }

	/**
	 * Returns the attachment records of one backup folder that are not yet in alreadyFoundFiles,
	 * and adds their locations to that set. A backup with no manifest or no sms.db record yields
	 * an empty list. The backup's files are changed on disk while this runs: the WAL is moved next
	 * to sms.db, checkpointed into it, and then restored.
	 */
	public static ArrayList<BackupRecord> addDeletedAttachmentsFor(File inFile, final Set<String> alreadyFoundFiles) throws Exception {
        MBDB mbdb = MBDB.readBackupManifest(inFile);
        if(mbdb==null) return new ArrayList<>();
        
        MBDB.Record smsRecord= mbdb.findRecord("HomeDomain", "Library/SMS/sms.db");
        MBDB.Record walRecord = mbdb.findRecord("HomeDomain","Library/SMS/sms.db-wal");
        if(smsRecord!=null) {
            boolean moved=false;
            if(walRecord!=null) {
                moved=true;
                // SQLite looks for the WAL at the database path plus "-wal". The backup's WAL,
                // stored under its own backup location, is therefore moved beside sms.db before
                // the connection opens, so that the pages it holds are seen by the query.
                FileUtils.moveFile(new File(inFile,walRecord.backupLocation()),new File(inFile,smsRecord.backupLocation()+"-wal"));
            }
            

            Connection db = SqliteJDBC.connectToDB(new File(inFile,smsRecord.backupLocation()).getAbsolutePath());
            ArrayList<BackupRecord> alist = null;
            if(hasAttachmentsTable(db)) {
                alist = doV6Recovery(db,mbdb,inFile,alreadyFoundFiles);
            } else {
                alist = new ArrayList<BackupRecord>();
            }

            // The checkpoint writes the WAL contents into sms.db. A nonzero first result column
            // means the checkpoint was blocked, and that is fatal here because the WAL is deleted
            // next. An SQLException is swallowed, and the connection is still closed.
            if(db!=null){
                try {
                    Statement s=db.createStatement();
                    ResultSet rs=s.executeQuery("PRAGMA wal_checkpoint;");
                    rs.next();
                    if(rs.getInt(1)!=0) {
                        throw new RuntimeException("Checkpoint failed during attachment recovery!");
                    }
                    rs.close();
                    s.close();
                    File walfile=new File(inFile,smsRecord.backupLocation()+"-wal");                    
                    if(walfile.exists())
                        walfile.delete();
                } catch (SQLException ex) {
                }
                db.close();
            }

            // A non-empty WAL left after closing is moved back to the record's backup location,
            // and one that appears when none was moved in raises an error. If a WAL was moved in
            // and none remains, an empty file is created at the record's location so that location
            // still exists in the backup.
            File wf=new File(inFile,smsRecord.backupLocation()+"-wal");
            
            if(wf.exists() && wf.length()>0) {
                if(!moved) {
                    throw new RuntimeException("We introduced a WAL");
                }
                FileUtils.moveFile(wf, new File(inFile,walRecord.backupLocation()));
            } else {
                if(moved) {
                    (new File(inFile,walRecord.backupLocation())).createNewFile();
                }               
            }
            return alist;
        }
		return new ArrayList<>();
	}
	
	private static boolean hasAttachmentsTable(Connection db) throws Exception {
        try {
            Statement s=db.createStatement();
            // Only databases with an attachment table go through recovery, and a query error
            // counts as no table.
            ResultSet res = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='attachment'");
            boolean hasAttachments=res.next();
            res.close();
            s.close();
            return hasAttachments;
        }
        catch (SQLException e) {
            return false;
        }
	}
	
	/**
	 * An attachment record counts as deleted when no attachment row's filename contains the
	 * record's folder. Because matching is by folder, a single remaining row keeps every file in
	 * that folder out of the list.
	 */
	private static ArrayList<BackupRecord> doV6Recovery(Connection db, MBDB mbdb, File inFile,Set<String> alreadyFoundFiles) throws Exception {
		PreparedStatement sths = db.prepareStatement( "select ROWID from attachment WHERE filename LIKE ?" );
        
        ArrayList<BackupRecord> list = new ArrayList<BackupRecord>();
        ArrayList<MBDB.Record> recordList=mbdb.getRecordList();
        for(int i=0;i<recordList.size();i++) {
            MBDB.Record record = recordList.get(i);
            if(!record.isDirectory())
            {
                if(record.domain!=null && record.path!=null)
                {
                    if(record.domain.equals("MediaDomain") && record.path.startsWith("Library/SMS") ) {
                        //path is inside the SMS folder
                        int idx = record.path.indexOf("SMS/");
                        // Example: for Library/SMS/Attachments/ab/12/IMG.jpg, idx is 8 and the
                        // text after "SMS/" is Attachments/ab/12/IMG.jpg. Cutting at the last
                        // slash leaves Attachments/ab/12, and the query uses LIKE
                        // '%Attachments/ab/12%'.
                        String path = record.path;
                        // A path that ends right after "SMS/", or has no further slash, is skipped
                        // because it gives no folder to match.
                        if(idx>=0 && path.length()>idx+4)
                        {
                            path = path.substring(idx+4);
                            int idx2 = path.lastIndexOf("/");
                            if(idx2>=0)
                            {
                                path = path.substring(0,idx2);

                                sths.clearParameters();
                                sths.setString(1,"%"+path+"%");
                                ResultSet rs = sths.executeQuery();

                                boolean deletedFound=!rs.next();
                                rs.close();
                                rs=null;

                                String mbdbLocation = record.backupLocation();
                                
                                // The shared set is checked and updated here, so a location
                                // already reported from an earlier backup, or earlier in this
                                // manifest, is listed only once.
                                if(deletedFound && !alreadyFoundFiles.contains(mbdbLocation)) {
                                    alreadyFoundFiles.add(mbdbLocation);
                                    BackupRecord re=new BackupRecord();
                                    re.inBackup=inFile;
                                    re.mbdbRecord=record;
                                    list.add(re);
                                }
                            }
                        }
                    }
                }
            }
        }   
        return list;
	}
	
	public static void writeAllRecoveredImages(ArrayList<BackupRecord> records, BufferedWriter writer, boolean expire, boolean activated) throws Exception {
	    //sort it by date, newest first
	    Collections.sort(records,new Comparator<BackupRecord>() {
	        @Override
	        public int compare(BackupRecord x, BackupRecord y) {
	            MBDB.Record x1=x.mbdbRecord;
	            MBDB.Record y1=y.mbdbRecord;
	            
	            return (x1.time3 > y1.time3 ? -1 : (x1.time3 == y1.time3 ? 0 : 1));
	        }
	        
	        public boolean equals(BackupRecord x1, BackupRecord y1) {
	            MBDB.Record x = x1.mbdbRecord;
	            MBDB.Record y = y1.mbdbRecord;
	            
	            return x.time1==y.time1;
	        }
	    });
	    
	    for(BackupRecord record : records) {
	        writeRecoveredImage(record.mbdbRecord, record.inBackup, writer,activated);
	    }
	}
	/**
	 * Counts the entries written since the last writePageStart. It decides whether a comma comes
	 * before the next entry and supplies the total that writePageEnd shows. Being static, it is
	 * shared by all callers.
	 */
	private static int _numImages=0;
	
	private static void writeRecoveredImage(MBDB.Record mbdbRecord, File inBackup, BufferedWriter writer,boolean activated) throws Exception {

        String orgPath = new File(inBackup,mbdbRecord.backupLocation()).getAbsolutePath();
       
        if(_numImages != 0)
            writer.write(",");
        _numImages++;
        //add to writer
        writer.write("{");
        
        // When not activated every entry gets a path. When activated, only the first two entries
        // get one (_numImages is 1 or 2 here), and later entries have no path key.
        if(!activated || _numImages<3) {
            writer.write("path:");
            writer.write("\"");
            writer.write(StringEscapeUtils.escapeEcmaScript(orgPath));
            writer.write("\",");
        }

        String name = FilenameUtils.getName(mbdbRecord.path);
        writer.write("name: \"");
        writer.write(StringEscapeUtils.escapeEcmaScript(name));
        writer.write("\", isImage: ");
        // isImage is true for names that Util.isImage accepts or that end in "preview"; date is
        // the raw time3 value.
        writer.write(""+(Util.isImage(name) || name.endsWith("preview")));
        writer.write(", date:");
        writer.write(""+mbdbRecord.time3);
        writer.write("}");
    }
    
    public static void writePageStart(BufferedWriter writer,boolean expire,boolean activated) throws Exception {
        // The template is copied as US-ASCII before the script block opens; the array literal
        // opened at the end is closed by writePageEnd.
        try (InputStream template = Util.class.getResourceAsStream("res/recover_images.html")) {
            IOUtils.copy(template, writer, Charset.forName("US-ASCII"));
        }
        writer.write("<script>");
        // Expiry takes precedence over activation, and an activated page that has not expired gets
        // an Open button with an empty link.
        if(expire) {
            writer.write("var upgradeButtonText='Upgrade!';\n");
            writer.write("var upgradeButtonLink='http://vendor.example/product.html';\n");
        }
        else if(!activated) {
            writer.write("var upgradeButtonText='Activate!';\n");
            writer.write("var upgradeButtonLink='https://vendor.example/support/knowledge-base/activated-phones/';\n");
        }
        else { 
            writer.write("var upgradeButtonText='Open';\n");
            writer.write("var upgradeButtonLink='';\n");
        }
        writer.write("var allImages=[");
        // Resetting here makes the first entry written afterwards start without a comma.
        _numImages=0;
    }
    public static void writePageEnd(BufferedWriter writer,boolean expire, boolean activated) throws Exception {
        writer.write("];\n");
        
        
        writer.write("var clippyURI=encodeURI('");
        writer.write(Util.getResURL("res/default_preview.png"));
        writer.write("');");
        
        writer.write("addPagination();");
        writer.write("render();");
        // The count is the number of entries written since writePageStart, so it is only correct
        // if no other page started in between.
        writer.write("$('#num_recovered').text('"+  _numImages+"');");
        // The not-activated notice is shown only on pages that are neither expired nor activated.
        if(!expire && !activated) {
            writer.write("$('#notActivated').show();");
        }
        writer.write("</script>");
        writer.write("</body></html>");
    }

}
