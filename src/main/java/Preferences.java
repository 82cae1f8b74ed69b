/*
 * Keeps application preferences as one HashMap, written with Java object serialization to a file
 * in PDB.decipherAppDir whose name includes the product code. The first read or write loads the
 * file into a static cache, and every later call works on that same map. Setters and clear mark
 * the cache dirty, and nothing reaches disk until savePreferencesInfo is called, which writes only
 * when something changed.
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Preferences {

    /**
     * These strings are the keys stored in the saved map, so changing one leaves its old saved
     * value unreachable.
     */
    public static final String MAIN_WINDOW_LOCATION = "mainWindowLocation";
    public static final String MAIN_WINDOW_SIZE = "mainWindowSize";
    public static final String BL_WINDOW_LOCATION = "blWindowLocation";
    public static final String BL_WINDOW_SIZE = "blWindowSize";
    public static final String CONVO_SORT_METHOD = "convoSortMethod";
    public static final String MESSAGE_SORT_METHOD = "messageSortMethod";
    public static final String SKIP_READ_BACKUPS = "skipReadBackups";
	public static final String HIDE_EMPTY_DEVICES = "hideEmptyDevices";
	public static final String BUG_FOR_LICENSE_CODE = "dialogForBuy";
	public static final String HAS_OPENED_FULL = "hasOpenedFull";
	public static final String HAS_SHARED = "hasShared";
	public static final String MESSAGES_PER_PAGE = "messagesPerPage";
	public static final String SAVE_LOCATION = "saveLocation";
	public static final String CUSTOM_BACKUP_CHOICE_START = "cbchoicestart";
	public static final String CUSTOM_BACKUP_LOCATIONS = "cbLocations";
	public static final String MP3_CONVERT = "mp3Convert";
	public static final String TM_DATE_CHANGE_ONLY = "tmDateOnly";
	public static final String TM_DELIVERED_TIME = "tmDeliveredTime";
	public static final String TM_VIEWED_TIME = "tmViewedTime";
	public static final String TM_IMPORT_MAC = "tmImportMac";
	public static final String TM_SHOW_NAME_NUM_ALWAYS = "tmNameAlways";
	public static final String TM_SHOW_NAME_ALL_CONTACTS = "tmAllContacts";
	public static final String TM_USE_OLD_RECOVERY = "tmOldRecovery";
	public static final String TM_FORCE_IE_EDGE = "tmForceIEEdge";
	public static final String SMS_DARK_GREEN = "smsDarkGreen";
	public static final String SMS_BLACK = "smsBlack";
	public static final String PROXY_PASSWORD = "proxyPassword";
	public static final String PROXY_HOST = "proxyHost";
	public static final String PROXY_PORT = "proxyPort";
	public static final String DWA_SAVE_IMAGE_HEIGHT = "dwaSImageHeight";
	

    private static String getPrefsFile()
    {
    	// The product code is cast to a single char placed in the file name.
    	return "dm" + (char)Registration.getProductCode() + "prefs.dat";
    }
    /**
     * Null until the first access; afterwards it is never reset.
     */
    private static HashMap _cachedPrefs = null;
    
    /**
     * Set by every change and cleared only after a successful write.
     */
    private static boolean isDirty = false;
    
    private static HashMap getPreferencesInfo()
    {
        if (_cachedPrefs != null)
            return _cachedPrefs;
        
    	try {
    	    File f = new File(PDB.decipherAppDir + File.separator + getPrefsFile());
    	    // A missing file gives an empty map, which is cached.
    	    if (f.exists()){
    	        try (FileInputStream stream = new FileInputStream(f)) {
        	    ObjectInputStream inStream = new ObjectInputStream(stream);
        	    HashMap p = (HashMap)inStream.readObject();
        	    inStream.close();
        	    
        	    _cachedPrefs = p;
        	    
        	    return p;
    	        }
    	    } else {
    	        _cachedPrefs = new HashMap();
    	        return _cachedPrefs;
    	    }
    	    
    	} catch (EOFException e){
    	    _cachedPrefs = new HashMap();
    	    return _cachedPrefs;
    	} catch (IOException e) {
    	    _cachedPrefs = new HashMap();
    	    return _cachedPrefs;
    	} catch (ClassNotFoundException e) {
    		// A stored class that cannot be loaded is rethrown unchecked rather than falling back
    		// to defaults.
    		throw new RuntimeException(e);
    	}
    }
    
    public static void savePreferencesInfo()
    {
        // Nothing is written if the preferences were never loaded or nothing changed since the
        // last save.
        if (_cachedPrefs == null || !isDirty)
            return;
        
    	try {
    	    File f = new File(PDB.decipherAppDir + File.separator + getPrefsFile());
    	    
    	    try (FileOutputStream stream = new FileOutputStream(f)) {
    	        ObjectOutputStream outStream = new ObjectOutputStream(stream);
    	    
    	        outStream.writeObject(_cachedPrefs);
    	        outStream.close();
            
    	        // Reached only after the write and close succeed; after an IOException the flag
    	        // stays set, so a later call tries the write again.
    	        isDirty = false;
    	    }
    	}
    	catch (IOException e) {
    	}
    }
    
    public static void setPreferenceItem(String item, Object o)
    {
    	HashMap p = getPreferencesInfo();
    	p.put(item, o);
        isDirty = true;
    }
    
    public static void clearPreferenceItem(String item)
    {
    	HashMap p = getPreferencesInfo();
    	p.remove(item);
        isDirty = true;
    }
    
    public static Object getPreferenceItem(String item, Object def)
    {
    	HashMap p = getPreferencesInfo();
    	
    	// A missing key and a stored null both return def.
    	Object o = p.get(item);
    	if (o == null){
    		return def;
    	} else {
    		return o;
    	}
    }
    
    public static boolean getBooleanPreferenceItem(String item, boolean def)
    {
    	HashMap p = getPreferencesInfo();
    	
    	Object o = p.get(item);
    	if (o == null){
    		return def;
    	} else {
    		// The cast expects a Boolean; any other stored type throws ClassCastException.
    		return ((Boolean)o).booleanValue();
    	}
    }

    public static void setBooleanPreferenceItem(String item, boolean val)
    {
    	// The value is autoboxed to Boolean, which is the type getBooleanPreferenceItem casts to.
    	setPreferenceItem(item, val);
    }
    
}
