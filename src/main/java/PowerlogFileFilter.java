/*
 * Picks the powerlog database files out of a device backup and merges their battery, app run time
 * and app name rows into a local SQLite database, one row set per device. handleFile records each
 * matching file's backup path against its local path in filesMap, and stores its key, flags,
 * domain and path under the same relative path in decryptParamMap. sync then walks the files map,
 * looks up key info under "shaToKeys", decrypts each file (gunzipping archives) into a temp file
 * and hands it to importNewData. importNewData finds or creates the device row, then mergeInData
 * attaches the temp database and copies rows tagged with that device id. openSetupDB creates the
 * tables when missing and is used for every connection.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class PowerlogFileFilter implements BackupFileFilter {
	
    //path variables
    private static final String POWERLOG_DOMAIN = "SysSharedContainerDomain-systemgroup.com.apple.powerlog";
	
	/**
	 * Every connection this class opens goes to this one file, through getDBConnection.
	 */
	private static String getDatabaseFile()
	{
	    return PDB.decipherAppDir + File.separator + "powerlog.sqlite";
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
	
	// keeps the current powerlog and the gzipped archives, remembering their decryption parameters
	@Override
	public void handleFile(HashMap filesMap, String relativePath, String localPath,
			String domain, byte[] encryptionKey, Short flags, Keybag kb, Map decryptParamMap) {
		// Prints every file offered, whether or not it matches.
		System.out.println(domain + " " + relativePath);
		// Only two kinds of path pass: the live CurrentPowerlog.PLSQL and any .PLSQL.gz directly
		// or deeper under Archives/. For example "Library/BatteryLife/Archives/a.PLSQL.gz" is kept
		// and "Library/BatteryLife/Other.PLSQL" is not. A null domain fails the first test, so no
		// path check runs for it.
		if (domain != null && domain.equals(POWERLOG_DOMAIN) && 
				(relativePath.equals("Library/BatteryLife/CurrentPowerlog.PLSQL") ||
					(relativePath.startsWith("Library/BatteryLife/Archives/") && relativePath.endsWith(".PLSQL.gz")))) {
			
			filesMap.put(relativePath, localPath);
			
			// Key info is recorded only when a keybag and a key longer than 4 bytes are present;
			// for other files sync passes a null key and null flags to makeTempRecord.
			if (decryptParamMap != null && kb != null && encryptionKey != null && encryptionKey.length > 4) {
				// sync later reads only "key" and "flags" from this map.
				TreeMap info = new TreeMap();
				if (encryptionKey != null)
					info.put("key", encryptionKey);
				if (flags != null)
					info.put("flags", flags);
				if (domain != null)
					info.put("domain", domain);
				if (relativePath != null)
					info.put("path", relativePath);
				
				// Keyed by the same relative path as filesMap, so sync can pair the local file
				// with its key info.
				decryptParamMap.put(relativePath, info);
			}
		}
	}
	
	@Override
	public boolean validateAndInfo(MBDB mbdb, Keybag backupKeybag, File backupDirectory, LoadingDialog dlog) {
		return true;
	}
	
	@Override
	public long sync(Map files, Map backupInfo, MBDB mbdb) throws PDBException {
		
		// make sure the tables exist
		try {
			// Opening and closing the database here runs the CREATE TABLE IF NOT EXISTS statements
			// before any import. If that fails, openSetupDB returns null and each import below
			// then returns -1.
			Connection b = openSetupDB();
			if (b != null)
				b.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		// Overwritten by each import, so after the loop it holds the device id (or -1) from the
		// last file imported, and stays -1 if nothing was imported.
		long ret = -1;
		
		if (files == null){
			System.out.println("files map is null");
			return ret;
		}
		
		// A missing "shaToKeys" map is treated as empty, so every file is decrypted with null key
		// info.
		HashMap decryptMap = (HashMap)files.get("shaToKeys");
		if (decryptMap == null)
			decryptMap = new HashMap();
		Keybag kb = (Keybag)backupInfo.get("keybag");
				
		//we'll copy the file here
		Iterator iterator =  files.keySet().iterator();
		System.out.println("decrypt map: "+  decryptMap);
		while (iterator.hasNext()) {
			Object pathObj = iterator.next();
			// Entries whose key or value is not a String are skipped and stay in the caller's map.
			if (!(pathObj instanceof String))
				continue;
			String path = (String)pathObj;
			
			System.out.println("path is: " +path);
			
			if (!(files.get(path) instanceof String))
				continue;
			String realPath = (String)files.get(path);
			// Removing through the iterator keeps the HashMap iteration valid; each String entry
			// leaves the caller's map before decryption, whether or not its import then succeeds.
			iterator.remove();
			if (realPath == null)
				continue;
			Map keyInfo = (Map)decryptMap.get(path);
			File tempFile = null;
				
			try {
				// The record carries the fixed powerlog domain, the path and the optional key and
				// flags that EncryptionReader needs to decrypt this file.
				MBDB.Record record = EncryptionReader.makeTempRecord(POWERLOG_DOMAIN, path, keyInfo == null ? null : (byte[])keyInfo.get("key"), keyInfo == null ? null : (Short)keyInfo.get("flags"), mbdb);
				tempFile = File.createTempFile("powlog", ".sqlite");
				// Archives are decrypted as a stream and gunzipped into the temp file; the current
				// log is decrypted straight into it.
				if (path.endsWith(".PLSQL.gz")) {
					try (InputStream istream = EncryptionReader.openEncryptedFileForRead(new File(realPath), record, kb);
							GzipCompressorInputStream gzin = new GzipCompressorInputStream(istream);
							FileOutputStream fos = new FileOutputStream(tempFile)) {
						byte[] buf = new byte[2048];
						int i = 0;
						// Copies in chunks until read returns -1; a 5000-byte database is written
						// as 2048 + 2048 + 904 bytes.
						while (-1 != (i = gzin.read(buf))) {
							fos.write(buf, 0, i);
						}
					}
				}
				else {
					EncryptionReader.decryptFile(new File(realPath), record, kb, tempFile);
				}
				
				System.out.println("IMPORTING: " +path);
				// Each file is imported on its own connection into the same database, and the
				// device row is checked again for every file.
				ret = importNewData(backupInfo, tempFile);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} finally {
				// The temp file goes also when decrypting or unpacking failed.
				if (tempFile != null)
					tempFile.delete();
			}
		}
		return ret;
	}
		
	@Override
	public void handleBackupLocation(long id, String loc, Map backupInfo, MBDB mbdb) {
	}

	//in this case, the backup info IS the device info as well
	private long importNewData(Map deviceInfo, File powerlogDBFile)
	{
		// The connection is closed also when the merge fails.
		try (Connection p = openSetupDB()) {
			// Null means table creation failed in openSetupDB.
			if (p == null)
				return -1;
			
			// only the device part of the info is used
			long did = insertOrUpdateDevice(p, deviceInfo);
			// A negative id stops the merge and becomes sync's result.
			if (did < 0)
				return did;
			mergeInData(p, powerlogDBFile, did);
			p.close();
			
			return did;
		} catch (SQLException sq){
			// SQL errors from the device update or the merge are printed and reported as -1.
			sq.printStackTrace();
			return -1;
		}

	}
	
	/**
	 * Attaching the decrypted file as schema newPL lets each INSERT ... SELECT copy across both
	 * databases in one statement. If a statement throws, the detach is skipped, but the attachment
	 * belongs to the connection that importNewData closes.
	 */
	private void mergeInData(Connection dmdb, File pldb, long did) throws SQLException {
		PreparedStatement p1 = dmdb.prepareStatement("ATTACH DATABASE ? as newPL");
		p1.setString(1, pldb.getAbsolutePath());
		p1.executeUpdate();
		p1.close();
		
		// INSERT OR IGNORE relies on unique(dmDevice, timestamp): a row whose device and timestamp
		// are already stored, say from an overlapping archive, is dropped, so re-importing the
		// same log adds nothing. The ? in the select list stamps every copied row with the device
		// id.
		PreparedStatement batteryInsert = dmdb.prepareStatement("INSERT OR IGNORE into " +
				"PLBatteryAgent_EventBackward_Battery" +
				"(timestamp, Level, RawLevel, AtCriticalLevel, Voltage, AppleRawBatteryVoltage, " +
				"InstantAmperage, FullAvailableCapacity, CurrentCapacity, AppleRawCurrentCapacity, " +
				"MaxCapacity, AppleRawMaxCapacity, DesignCapacity, CycleCount, ChargeStatus, IsCharging, " +
				"FullyCharged, Amperage, Temperature, AdapterInfo, ExternalConnected, ChemID, " +
				"AbsoluteCapacity, PresentDOD, QmaxCell0, AbsoluteLevel, ChargerAlert, " +
				"ChargerStatus, ChargingCurrent, ChargingVoltage, NominalChargeCapacity, " +
				"NotChargingReason, dmDevice) " +
				"select "+
				"timestamp, Level, RawLevel, AtCriticalLevel, Voltage, AppleRawBatteryVoltage, " +
				"InstantAmperage, FullAvailableCapacity, CurrentCapacity, AppleRawCurrentCapacity, " +
				"MaxCapacity, AppleRawMaxCapacity, DesignCapacity, CycleCount, ChargeStatus, IsCharging, " +
				"FullyCharged, Amperage, Temperature, AdapterInfo, ExternalConnected, ChemID, " +
				"AbsoluteCapacity, PresentDOD, QmaxCell0, AbsoluteLevel, ChargerAlert, " +
				"ChargerStatus, ChargingCurrent, ChargingVoltage, NominalChargeCapacity, " +
				"NotChargingReason, ?" +
				" from newPL.PLBatteryAgent_EventBackward_Battery"
				);
		batteryInsert.setLong(1, did);
		batteryInsert.executeUpdate();
		batteryInsert.close();
		
		// Here duplicates are judged on (dmDevice, timestamp, BundleID).
		PreparedStatement appRunTimes = dmdb.prepareStatement("INSERT OR IGNORE into " +
				"PLAppTimeService_Aggregate_AppRunTime" +
				"(timestamp, timeInterval, BackgroundTime, BundleID, ScreenOnTime, dmDevice) " +
				"select "+
				"timestamp, timeInterval, BackgroundTime, BundleID, ScreenOnTime, ? " +
				"from newPL.PLAppTimeService_Aggregate_AppRunTime");
		 appRunTimes.setLong(1, did);
		 appRunTimes.executeUpdate();
		 appRunTimes.close();
		 
		 // App names are not tagged by device; unique(AppBundleId) keeps the first name seen for a
		 // bundle id and ignores later ones.
		 PreparedStatement appNames = dmdb.prepareStatement("INSERT or IGNORE into " +
				 "BundleIDAppName " +
				 "(AppBundleId, AppName) select AppBundleId, AppName from newPL.PLApplicationAgent_EventNone_AllApps");
		 appNames.executeUpdate();
		 appNames.close();
		
		// Detaching releases the temp file from this connection before sync deletes it.
		Statement s = dmdb.createStatement();
	    s.execute("detach newPL");
	    s.close();
	}
	
	/**
	 * Returns the did after the update/insert
	 * @throws SQLException 
	 */
	//backupInfo here is actually the device info map
	private long insertOrUpdateDevice(Connection c, Map backupInfo) throws SQLException {
		// Upper-casing lets a udid written in a different case match the same devices row.
		String udid = PDB.lookupToString(backupInfo, "udid").toUpperCase();
		long msEpoch = PDB.lookupToLong(backupInfo, "datelong");		
		
		long did = -1;
		PreparedStatement p = c.prepareStatement("select did, modified from devices where udid=?");
	    p.setString(1, udid);
	    ResultSet r = p.executeQuery();
	    boolean shouldUpdate = false;
	    // An existing row is updated only when this backup's "datelong" is later than the stored
	    // modified value: stored 1000 and backup 2000 updates, backup 1000 does not, but the id is
	    // returned either way.
	    if (r.next()){
	        did = r.getLong(1);
	        if (msEpoch > r.getLong(2))
	            shouldUpdate = true;
	    }
	    r.close();
	    if (did >= 0){
	        if (shouldUpdate){
	    	    PreparedStatement p2 = c.prepareStatement("update devices set name=?, version=?, modified=?, type=? where udid=?");
	    	    p2.setString(1, PDB.lookupToString(backupInfo, "name"));
    	    	p2.setString(2, PDB.lookupToString(backupInfo, "version"));
    	    	p2.setLong(3, msEpoch);
    	    	p2.setString(4, PDB.lookupToString(backupInfo, "type"));
    	    	p2.setString(5, udid);
	    	    p2.execute();
    	    	p2.close();	
   	        }
	    } else {
	        //add a new device, update did
	    	PreparedStatement p2 = c.prepareStatement("insert into devices(name,version,modified,type,udid) values(?,?,?,?,?)");
	    	p2.setString(1, PDB.lookupToString(backupInfo, "name"));
	    	p2.setString(2, PDB.lookupToString(backupInfo, "version"));
	    	p2.setLong(3, msEpoch);
	    	p2.setString(4, PDB.lookupToString(backupInfo, "type"));
	    	p2.setString(5, udid);
	    	p2.execute();
	    	p2.close();	
	        p.setString(1, udid);
	        ResultSet r2 = p.executeQuery();
	        if (r2.next())
	            did = r2.getLong(1);
	        else
	            throw new RuntimeException("no entry for device we just inserted?");
	        r2.close();
	    }
	    p.close();
	    return did;
	}

	public Connection getDBConnection() {
		return SqliteJDBC.connectToDB(new File(getDatabaseFile()).getAbsolutePath());
	}

	/**
	 * Returns an open connection that the caller must close, or null after printing the error and
	 * closing it.
	 */
	private Connection openSetupDB()
	{
		Connection p = getDBConnection();
		try {
			Statement s = p.createStatement();
			// The unique constraints in these tables are what the INSERT OR IGNORE statements in
			// mergeInData use to drop duplicates; devices relies on unique(udid) for one row per
			// device.
			s.execute("CREATE TABLE IF NOT EXISTS 'PLBatteryAgent_EventBackward_Battery'" +
					" ('ID' INTEGER PRIMARY KEY AUTOINCREMENT, 'timestamp' REAL, 'Level' REAL, 'RawLevel' REAL, 'AtCriticalLevel' INTEGER, 'Voltage' INTEGER, 'AppleRawBatteryVoltage' INTEGER, 'InstantAmperage' INTEGER, 'FullAvailableCapacity' INTEGER, 'CurrentCapacity' INTEGER, 'AppleRawCurrentCapacity' INTEGER, 'MaxCapacity' INTEGER, 'AppleRawMaxCapacity' INTEGER, 'DesignCapacity' INTEGER, 'CycleCount' INTEGER, 'ChargeStatus' TEXT, 'IsCharging' INTEGER, 'FullyCharged' INTEGER, 'Amperage' INTEGER, 'Temperature' REAL, 'AdapterInfo' INTEGER, 'ExternalConnected' INTEGER, 'ChemID' INTEGER, 'AbsoluteCapacity' INTEGER, 'PresentDOD' INTEGER, 'QmaxCell0' INTEGER, 'AbsoluteLevel' REAL, 'ChargerAlert' INTEGER, 'ChargerStatus' INTEGER, 'ChargingCurrent' INTEGER, 'ChargingVoltage' INTEGER, 'NominalChargeCapacity' INTEGER, 'NotChargingReason' INTEGER, 'dmDevice' INTEGER, unique(dmDevice, timestamp))");
			s.execute("CREATE TABLE IF NOT EXISTS devices(did integer primary key AUTOINCREMENT, udid text,name text,version text,modified integer,type text, unique(udid))");
			s.execute("CREATE TABLE IF NOT EXISTS 'PLAppTimeService_Aggregate_AppRunTime' ('ID' INTEGER PRIMARY KEY AUTOINCREMENT, 'timestamp' REAL, 'timeInterval' REAL, 'BackgroundTime' REAL, 'BundleID' TEXT, 'ScreenOnTime' REAL, 'dmDevice' INTEGER, unique(dmDevice, timestamp, BundleID))");
			s.execute("CREATE TABLE IF NOT EXISTS 'BundleIDAppName' ('AppBundleId' TEXT, 'AppName' TEXT, unique(AppBundleId))");
			s.close();
			return p;
		} catch (SQLException s){
			try {
				s.printStackTrace();
				p.close();
			} catch (SQLException j) { }
			return null;
		} 

	}
}
