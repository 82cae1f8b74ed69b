/*
 * Static helpers shared by the program, set up once per product kind: the static block reads
 * Kind.softwareKind and Registration.getProductCode to fix the version, update URL parts and
 * installer extension, and later calls read them back. Images are loaded through two path-keyed
 * caches that drop entries once they are found disposed. The update flow runs doUpdateCheck, then
 * updateAvailable and dialogForUpdate, then downloadWithDialog, which fetches the installer,
 * launches it through the OS and exits the process. Other helpers open files, folders and URLs
 * with platform commands, format sizes and CSV, and read EXIF GPS data and thumbnails through the
 * com.drew metadata library.
 */
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.ImageFileNameProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Every member is static and none is synchronized, so the caches, masks, lastRun and the intern
 * map are shared process-wide by all callers.
 */
public class Util {
	
	/**
	 * The prefixes are joined with updateBaseURL and the version in downloadWithDialog to form the
	 * installer URL; the static block sets them from the product code character, or to fixed
	 * strings on the pre-5 path.
	 */
	private static String PRODUCT_NAME_PREFIX_WIN;
	private static String PRODUCT_NAME_PREFIX_MAC;
	private static String PRODUCT_INSTALLER_EXTENSION_WIN;
	/**
	 * File name appended to updateBaseURL by oldUpdateAvailable; kinds that do not set it leave it
	 * null.
	 */
	private static String TM_INFO;
	/**
	 * Dotted version compared part by part by compareVersionStrings in update checks and
	 * isAtLeastVersion, and sent as a query parameter in the welcome URL.
	 */
	public static String currentVersion;
	private static String updateBaseURL;

	private static boolean USES_CIPHER_UPDATE = false;

	/**
	 * The static block reads these flags once, at class initialization, so changing them later
	 * does not recompute currentVersion; canSkipBackups and downloadWithDialog read
	 * WILL_UPDATE_TO_5 again at each call.
	 */
	public static boolean WILL_UPDATE_TO_5 = true;
	public static boolean WILL_UPDATE_TO_7 = true;

	static {
		// The product code is cast to a single char, so a code of 116 gives the prefix
		// "t_windows"; kinds on the pre-5 path overwrite these prefixes further down.
		if (WILL_UPDATE_TO_5) {
			PRODUCT_NAME_PREFIX_WIN = (char) (Registration.getProductCode()) + "_windows";
			PRODUCT_NAME_PREFIX_MAC = (char) (Registration.getProductCode()) + "_mac";	
		}
		// Each case sets currentVersion and updateBaseURL and most set the Windows installer
		// extension. An unlisted kind throws here, which makes class initialization fail, so Util
		// cannot be used at all for that kind.
		switch (Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			// With both flags at their default of true this takes the first branch, giving
			// "11.0.10".
			if (WILL_UPDATE_TO_7) {
				currentVersion = "11.0.10";
			} else if (WILL_UPDATE_TO_5) {
				currentVersion = "5.5.25";
			} else {
				currentVersion = "4.4.3";
			}
			if (WILL_UPDATE_TO_5) {
				// isLeopardOrSnow only reads system properties and calls compareVersionStrings, so
				// it can run here before any field in this switch has been set.
				if (isLeopardOrSnow())
					updateBaseURL = "http://vendor.example/updates/leopards";
				else 
					updateBaseURL = "http://vendor.example/updates";
			} else {
				updateBaseURL = "http://vendor.example/dtmu";
				// The pre-5 path replaces the product-code prefixes with fixed per-kind names and
				// uses a separate update base URL.
				PRODUCT_NAME_PREFIX_WIN = "tm_windows";
				PRODUCT_NAME_PREFIX_MAC = "tm_mac";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "tm_info";
			break;
		case VOICEMAIL:
			if (WILL_UPDATE_TO_7) {
				currentVersion = "11.0.0";
			} else if (WILL_UPDATE_TO_5) {
				currentVersion = "5.2.3";
			} else {
				currentVersion = "4.3.0";	
			}

			if (WILL_UPDATE_TO_5) {
				if (isLeopardOrSnow())
					updateBaseURL = "http://vendor.example/updates/leopards";
				else 
					updateBaseURL = "http://vendor.example/updates";
			} else {
				updateBaseURL = "http://vendor.example/dvmu";
				PRODUCT_NAME_PREFIX_WIN = "vm_windows";
				PRODUCT_NAME_PREFIX_MAC = "vm_mac";					
			}
			// This kind's Windows installer is an .exe rather than an .msi, which changes both the
			// download URL suffix and the temp file's extension.
			PRODUCT_INSTALLER_EXTENSION_WIN = ".exe";
			TM_INFO = "vm_info";
			break;
		case SCAVENGER:
			if (WILL_UPDATE_TO_7) {
				currentVersion = "11.0.2";
			} else {
				currentVersion = "5.0.27";
			}
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "bb_info";
			break;
		case ADDRESSBOOK:
			currentVersion = "5.0.4";
			updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = null;
			break;
		// From here on the cases leave TM_INFO and the prefixes as set above and do not read
		// WILL_UPDATE_TO_7.
		case CLEANER:
			currentVersion = "8.0.1";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case REPAIR:
			currentVersion = "11.0.12";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
			
		case WHATSAPP:
			currentVersion = "11.0.3";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
			
		case BATTERY:
			currentVersion = "7.0.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
			
		case ACTIVITY:
			currentVersion = "11.0.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
			
		case REFRESH:
			currentVersion = "11.0.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		
		// Two kinds share one version and settings; the same pairing recurs in getBackupTag and
		// getProductName.
		case PLTOOL:
		case SCREEN:
			currentVersion = "1.0.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case ICLOUD:
			currentVersion = "1.0.0";
			if (isLeopardOrSnow())
				updateBaseURL = "http://vendor.example/updates/leopards";
			else 
				updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		default:
			throw new RuntimeException("Need to fill in product version");
		}
	}
	
	public static String getVersionString() {
		// For example, the VOICEMAIL kind with both flags true gives "Decipher VoiceMail 11.0.0".
		return getProductName() + " " + currentVersion;
	}
	
	public static String getMajorVersionString() {
		// Keeps only the text before the first dot, so "11.0.10" becomes "11"; with no dot, or a
		// dot at index 0, the whole version string is used.
		String version = currentVersion;
		int firstDot = version.indexOf(".");
		if (firstDot > 0) {
			version = version.substring(0, firstDot);
		}
		return getProductName() + " " + version;
	}
	
	/**
	 * Kinds not listed fall back to the default tag rather than throwing.
	 */
	public static String getBackupTag() {
		switch (Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case WHATSAPP:
			return "DecipherBB.Tag.SafeToErase";
		case TEXTMESSAGE:
			return "DecipherTM10.Mark.SafeToErase";
		case VOICEMAIL:
			return "DecipherVM10.Mark.SafeToErase";
		case PLTOOL:
		case SCREEN:
			return "Decipher.PV.SafeToErase";
		default:
			return "PleaseEraseMe.Decipher";
		}
	}
	
	public static String getProductName() {
		// Names every kind the static block accepts, so for any kind that got past class
		// initialization this switch returns and never reaches the throw.
		switch (Kind.softwareKind) {
		case TMATTACH:
			return "BETA: DTM Attachment Recovery";
		case TEXTMESSAGE:
			return "Decipher TextMessage";
		case VOICEMAIL:
			return "Decipher VoiceMail";		
		case SCAVENGER:
			return "Decipher Backup Browser";
		case ADDRESSBOOK:
			return "Decipher Contact Browser";
		case CLEANER:
			return "Decipher Phone Cleaner";
		case REPAIR:
			return "Decipher Backup Repair";
		case WHATSAPP:
			return "Decipher WhatsApp";
		case BATTERY:
			return "Decipher Battery Status";
		case ACTIVITY:
			return "Decipher Activity Transfer";
		case REFRESH:
			return "Decipher Phone Refresh";
		case PLTOOL:
		case SCREEN:
			return "Decipher Parent View";			
		case ICLOUD:
			return "Decipher iCloud Backup Downloader";
		default:
			throw new RuntimeException("Add product name");
		}
	}
	
	public static String getWelcomeURLPrefix() {
		// Only six kinds have a welcome page; any other kind throws here and in getWelcomeURL.
		switch (Kind.softwareKind) {
		case TMATTACH:
			return "http://vendor.example/welcome/tma-welcome.html";
		case TEXTMESSAGE:
			return "http://vendor.example/welcome/tm-welcome.html";
		case VOICEMAIL:
			return "http://vendor.example/welcome/vm-welcome.html";
		case SCAVENGER:
		case PLTOOL:
			return "http://vendor.example/welcome/bb-welcome.html";
		case ADDRESSBOOK:
			return "http://vendor.example/welcome/cb-welcome.html";
		case WHATSAPP:
			return "about:none";			
		default:
			throw new RuntimeException("Put in a welcome url");
		}		
	}
	
	public static String getWelcomeURL(long devices) {
		// Builds the query on the prefix, e.g. a licensed install on 11.0.0 with 2 devices gives
		// prefix + "?lc=" + code + "&devices=2&version=11.0.0"; trials send trial=yes instead of
		// the license code. The prefix "about:none" gets the same query.
		String rv = getWelcomeURLPrefix();
		if (Registration.isPerDeviceTrial()) {
			rv += "?trial=yes";
		} else {
			rv += "?lc=" + Registration.getLicenseCode();
		}
		rv += "&devices=" + devices;
		rv += "&version=" + currentVersion;
		return rv;
	}
	
	public static String getBackupLabel() {
		switch (Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case WHATSAPP:
			return "Backup Date: ";
		default:
			return "Last Backup: ";
		}
	}
	
	/**
	 * The listed kinds never skip backups; all others follow WILL_UPDATE_TO_5 as read at call
	 * time.
	 */
	public static boolean canSkipBackups() {
		switch (Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case CLEANER:
		case WHATSAPP:
			return false;
		default:
			return WILL_UPDATE_TO_5;
		}		
	}
	
	/**
	 * Caches that own the images they hold: resourcePathToImage serves loadImage and
	 * filePathToImage serves loadImageFromFile. Entries leave only through the two dispose
	 * helpers, or lazily when a lookup finds the image disposed.
	 */
	private static HashMap<String, Image> filePathToImage = new HashMap<String, Image>();
	private static HashMap<String, Image> resourcePathToImage = new HashMap<String, Image>();
	/**
	 * Minus one means the last-run file has not yet been read successfully; getLastRunMillis
	 * replaces it.
	 */
	private static long lastRun = -1;
	
	/**
	 * Tries, in order, the cache, a classpath-backed multi-zoom image, a file-backed multi-zoom
	 * image, and a plain classpath stream; only paths starting with "res/" get the two multi-zoom
	 * attempts, and whichever image is built is cached under imgPath.
	 */
	public static Image loadImage(final Device display, final String imgPath) {
		// See if its already cached
		Image rv = resourcePathToImage.get(imgPath);
		
		// Drop cached images that were disposed elsewhere
		if (rv != null && rv.isDisposed()) {
			rv = null;
			resourcePathToImage.remove(imgPath);
		}
		
		if (rv == null) {
			// Try and use the scaled versions for high-DPI displays
			if (imgPath.startsWith("res/")) {
				try {
					rv = null;
					ImageDataProvider provider = new ImageDataProvider() {
						private ImageData getImageDataFor(String path, String dirReplacement) {
							try {
								String fileName = path.substring(4);		
								// The scaled resource name is resolved the same way as imgPath
								// itself, and a missing file yields null.
								InputStream stream = Util.class.getResourceAsStream(dirReplacement + fileName);
								if (stream == null) {
									return null;
								}
								return new ImageData(stream);
							} catch (Exception e) {
								return null;
							}
						}
						// SWT asks for image data per zoom level; returning null for 150 or 200
						// lets SWT scale the 100% data instead. At 100 a missing resource makes
						// ImageData throw, so the Image constructor fails and the catch below
						// moves on to the file-based provider.
						public ImageData getImageData(int zoom) {
							switch (zoom) {
							case 100:
								return new ImageData(Util.class.getResourceAsStream(imgPath));
							case 150:
								return getImageDataFor(imgPath, "res1_5x/");
							case 200:
								return getImageDataFor(imgPath, "res2_0x/");
							}
							return null;
						}
					};
					rv = new Image(display, provider);
					if (rv != null) {
						resourcePathToImage.put(imgPath, rv);
						return rv;
					}
				} catch (Exception e) {
					rv = null;
				}
				
				// File-based fallback: paths resolve against the working directory, and the scaled
				// variants are offered only if those files exist on disk.
				if (rv == null) {
					try {
						ImageFileNameProvider filenameProvider = new ImageFileNameProvider() {
							public String getImagePath(int zoom) {
								String fileName = imgPath.substring(4);
								switch (zoom) {
								case 100:
									// The 100% path is returned without an existence check, so a
									// missing file makes the Image constructor throw into the
									// catch below.
									return imgPath;
								case 150:
									String maybe1_5 = "res1_5x/" + fileName;
									if (new File(maybe1_5).exists()) {
										return maybe1_5;
									}
									return null;
								case 200:
									String maybe2 = "res2_0x/" + fileName;
									if (new File(maybe2).exists()) {
										return maybe2;
									}
									return null;
								}
								return null;
							}
						};
						rv = new Image(display, filenameProvider);
						if (rv != null) {
							resourcePathToImage.put(imgPath, rv);
							return rv;
						}
					} catch (Exception e) {
						rv = null;
					}
				}
			}
		}
		
		// Reached on a cache miss for a path not starting with "res/", or after both providers
		// failed; SWT rejects a null stream, so a missing resource makes this throw to the caller,
		// and nothing is cached.
		if (rv == null) {
			InputStream stream = Util.class.getResourceAsStream(imgPath);
			rv = new Image(display, stream);
			resourcePathToImage.put(imgPath, rv);
		}
		
		return rv;
	}
	
	public static void disposeImage(Image i, String imgPath) {
		// The path must be the one the image was loaded under; otherwise the real entry stays
		// until a later lookup sees it disposed.
		resourcePathToImage.remove(imgPath);
		i.dispose();
	}
	
	public static void disposeImageFromFile(Image i, String imgPath) {
		filePathToImage.remove(imgPath);
		i.dispose();
	}
	
	/**
	 * Same caching rule as loadImage, but the path is handed straight to SWT as a file path with
	 * no scaled variants; a failed load throws from the constructor before anything is cached.
	 */
	public static Image loadImageFromFile(final Device display, final String imgPath) {
		// See if its already cached
		Image rv = filePathToImage.get(imgPath);
		
		// Drop cached images that were disposed elsewhere
		if (rv != null && rv.isDisposed()) {
			rv = null;
			filePathToImage.remove(imgPath);
		}
		
		if (rv == null) {
			rv = new Image(display, imgPath);
			filePathToImage.put(imgPath, rv);
		}
		return rv;
	}
	
	public static boolean isValidImage(String fName) {
		// Takes the text after the last dot, case-insensitively: "photo.JPG" is valid, "photo."
		// and "noext" are not, and "a.tar.gz" checks only "gz".
		int lastDot = fName.lastIndexOf('.');
		if (lastDot < 0 || lastDot == fName.length() - 1) {
			return false;
		}
		
		String ext = fName.substring(lastDot + 1);
		return ext.equalsIgnoreCase("jpg") ||
			ext.equalsIgnoreCase("jpeg") ||
			ext.equalsIgnoreCase("png") ||
			ext.equalsIgnoreCase("gif") ||
			ext.equalsIgnoreCase("pluginPayloadAttachment");
	}
	
	public static Image resizeImage(Image orig, int toWidth, int toHeight, Display display) {
		// Stretches the whole source into the target size without keeping the aspect ratio, so
		// 200x100 drawn into 50x50 is squashed; the caller owns and must dispose the new image,
		// and orig is left untouched.
		Image temp = new Image(display, toWidth, toHeight);
		GC gc = new GC(temp);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(orig, 0, 0, orig.getBounds().width, orig.getBounds().height, 0, 0, toWidth, toHeight);
		gc.dispose();
		return temp;
	}
	
	public static String imgSrcUrl(final String filename) {
		if (isMac()) {
			return fileUrl(filename);
		} else {
			return "file:///" + filename;
		}
	}
	 
	public static String getResURL(String resource) {
		// The resource must exist, since getResource returns null for a missing one and getPath
		// would then throw.
		return fileUrl(Util.class.getResource(resource).getPath());
	}
	
	public static String getHTMLResURL(final String relativePath) {
		if (isMac()) {
			return fileUrl(System.getProperty("user.dir") + File.separator + relativePath);
		} else {
			return imgSrcUrl(System.getProperty("user.dir") + File.separator + relativePath);		
		}
	}
	
	public static String fileUrl(final String path) {
		// Off Mac the path is HTML-escaped, so "&" becomes "&amp;", for embedding in HTML. On Mac
		// the URI constructor percent-encodes characters not allowed in a URI, a space becoming
		// %20, and any failure falls back to the escaped form.
		try {
			if (!isMac()) {
				return "file://" + StringEscapeUtils.escapeHtml4(path);
			}
			return new URI("file", "//" + path, null).toURL().toString();
		} catch (Exception e) {
			return "file://" + StringEscapeUtils.escapeHtml4(path);
		}
	}
	
	public static String internalUrl(final String path) {
		try {
			// When no URL handler is registered for the "display" scheme, toURL throws and the
			// catch builds the string by hand instead.
			return new URI("display", "//" + path, null).toURL().toString();
		} catch (Exception e) {
			return "display:///" + StringEscapeUtils.escapeHtml4(path);
		}
	}

	private static int[] getVersionNumbers(String version) {
		// Splits on dots and parses each part: "10.7.0" gives [10, 7, 0], a non-numeric part
		// becomes 0 ("1.2b" gives [1, 0]), and an empty string gives an empty array.
		StringTokenizer st = new StringTokenizer(version, ".");
		int size = st.countTokens();
		int[] rv = new int[size];
		for (int i = 0; i < size; i++) {
			if (!st.hasMoreTokens()) {
				break;
			}
			String ns = st.nextToken();
			try {
				rv[i] = Integer.parseInt(ns);
			} catch (NumberFormatException e) {
				rv[i] = 0;
			}
		}
		return rv;
	}
	
	public static long getLastRunMillis() {
		// Runs until a value is read: the stored time from the previous run is loaded, then the
		// current time is written for the next run. When the file is missing, lastRun stays -1, so
		// every call re-enters and rewrites the file; a parse error skips the write and is
		// swallowed.
		if (lastRun < 0) {
			File tf = new File(PDB.decipherAppDir + File.separator + "lastrun" + Registration.getProductCode() + ".dat");
			Date d = new Date();
			try {
				if (tf.exists()) {
					BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(tf)));
					String t = r.readLine();
					r.close();
					lastRun = Long.parseLong(t);
				}
				PrintWriter writer = new PrintWriter(tf);			
				writer.println(d.getTime());
				writer.close();		
			} catch (Exception e) {}
		}
		return lastRun;
	}

	public static void doUpdateCheck(boolean startup, boolean showIfNoUpdate, Shell parent) {
		// A null result means no newer version; the dialog is then shown only when showIfNoUpdate
		// asks for it.
		String update = updateAvailable(parent);
		if (update == null) {
			if (showIfNoUpdate) {
				dialogForUpdate(parent, update);
			}
			return;
		}
		
		dialogForUpdate(parent, update);
	}
	
	public static boolean isLeopardOrSnow() {
		if (!isMac()) return false;

		// Compares os.version with "10.7.0": "10.6.8" gives -1 and true, "10.15.7" gives 1 at the
		// second part and false. A bare "10" compares equal over the shared part, giving false.
		String osVersion = System.getProperty("os.version");
		if (osVersion == null) {
			return false;
		}
		int comparison = compareVersionStrings(osVersion, "10.7.0");
		return (comparison < 0); // Leopard or snow
	}
	
	public static boolean isMac() {
		String osName = System.getProperty("os.name");
		if (osName == null) {
			return false;
		}
		// Substring match on os.name, so a value such as "Mac OS X" counts.
		return (osName.contains("Mac") || osName.contains("mac"));
	}
	
	/** Guts of 'atLeastVersion', but useful for checking other versions, too. */
	public static int compareVersionStrings(String first, String against) {
		// Compares part by part as numbers up to the shorter length, so "11.0.10" is greater than
		// "11.0.9", and extra parts are ignored: "5.0" against "5.0.3" gives 0.
		int[] firstNums = getVersionNumbers(first);
		int[] againstNums = getVersionNumbers(against);

		for (int i = 0; i < firstNums.length; i++) {
			if (i >= againstNums.length) {
				break;
			}
			if (firstNums[i] < againstNums[i]) {
				return -1;
			}
			if (firstNums[i] > againstNums[i]) {
				return 1;
			}
		}
		return 0;
	}
	
	public static boolean isAtLeastVersion(String version) {
		// True when currentVersion is at or above the given version; kinds at "1.0.0" are below
		// "5.0.0", so callers gated on 5.0.0 skip their work for them.
		return compareVersionStrings(currentVersion, version) >= 0;
	}
	
	private static String updateAvailable(Shell parent) {
		// Returns the remote version only when it is strictly newer: with current "11.0.10",
		// "11.0.3" gives 1 and null, while "11.1.0" is returned.
		String info = Registration.getLatestVersionNumber(parent);
		System.out.println("New version is: " + info);
		if (info == null) {
			return null;
		}
		if (compareVersionStrings(currentVersion, info) < 0) {
			return info;
		}
		return null;
	}
	
	public static void addListenerToSaveLoc(final Shell theWindow, final String locationKey, final String sizeKey) {
		// Kinds whose currentVersion is below 5.0.0, such as those at 1.0.0, never record window
		// position or size.
		if (!isAtLeastVersion("5.0.0")) {
			return;
		}
		theWindow.addControlListener(new ControlAdapter() {

			@Override
			public void controlMoved(ControlEvent e) {
				Preferences.setPreferenceItem(locationKey, theWindow.getLocation());
			}

			@Override
			public void controlResized(ControlEvent e) {
				Preferences.setPreferenceItem(sizeKey, theWindow.getSize());
			}
		});
	}
	
	public static Rectangle calculateWindowLocation(Shell relativeShell, Display display, int width, int height, 
		String persistentLocationKey, String persistentSizeKey) {
		
		// The saved location is used only when it lies inside the display's bounds; a saved size
		// replaces width and height before the base overload clamps them to the monitor, and the
		// saved location then replaces the centered position.
		if (display == null && relativeShell != null) {
			display = relativeShell.getDisplay();
		}
		
		Point location = null;
		Point size = null;
		
		if (persistentLocationKey != null) {
			Point rv = (Point)Preferences.getPreferenceItem(persistentLocationKey, null); 
			if (rv != null && display.getBounds().contains(rv)) {
				location = rv;
			}
		}
		
		if (persistentSizeKey != null) {
			Point sv = (Point)Preferences.getPreferenceItem(persistentSizeKey, null);
			if (sv != null) {
				size = sv;
				width = size.x;
				height = size.y;
			}
		}
		
		Rectangle rv = calculateWindowLocation(relativeShell, display, width, height);
		
		if (location != null) {
			rv.x = location.x;
			rv.y = location.y;
		}
		
		return rv;
	}
	
	public static Rectangle calculateWindowLocation(Shell relativeShell, Display display, int width, int height) {
		// The monitor is the relative shell's monitor client area, or else the primary monitor's
		// bounds. Width and height are clamped to it, then the window is centered on the shell or
		// on the monitor: a parent at (100,100) sized 800x600 and a 300x150 window give x =
		// 100+400-150 = 350, y = 100+300-75 = 325. The result is not clamped to stay on screen.
		Rectangle monitor = null;
		if (relativeShell != null) {
			monitor = relativeShell.getMonitor().getClientArea();
		} else if (display != null) {
			monitor = display.getPrimaryMonitor().getBounds();
		}
		
		if (monitor == null) {
			throw new RuntimeException("Cannot calculate window location with no monitor information.");
		}
		
		if (width > monitor.width) {
			width = monitor.width;
		}
		if (height > monitor.height) {
			height = monitor.height;
		}
		
		Rectangle rv = null;
		if (relativeShell != null) {
			// Roughly centered over relative shell...
			Rectangle rs = relativeShell.getBounds();
			
			rv = new Rectangle(rs.x + rs.width / 2 - width / 2, rs.y + rs.height / 2 - height / 2,
					width, height);
		} else {
			rv = new Rectangle(monitor.x + monitor.width / 2 - width / 2,
					monitor.y + monitor.height / 2 - height / 2, width, height);
		}
		
		return rv;
	}

	private static void dialogForUpdate(final Shell parent, final String updateVersion) {
		ResourceBundle strings = Resources.getLocalizedStringsBundle();
		Display display = parent.getDisplay();
		// With no update, a plain message dialog is shown and the method returns, so everything
		// below runs only with a version string.
		if (updateVersion == null) {
			Main.dialogIt("There are no updates currently available!\n\nCheck back soon for future updates to " + getProductName() + "!", strings.getString("NO_UPDATE_TITLE"), display, parent);
			return;
		}

		// The shell has a title and border but no close button, so it is dismissed through the
		// buttons.
		final Shell myWindow = new Shell(parent, SWT.TITLE | SWT.BORDER);
		
		// A null display makes the base overload use the parent's monitor client area; pack()
		// below recomputes the size from the contents, leaving only the location from this step.
		Rectangle sizing = Util.calculateWindowLocation(parent, null, 300, 150);
		myWindow.setSize(sizing.width, sizing.height);
		myWindow.setLocation(sizing.x, sizing.y);
		GridLayout layout = new GridLayout();

		// Two columns: the text spans both, and the Yes and No buttons take one cell each.
		layout.numColumns = 2;
		myWindow.setLayout(layout);

		myWindow.setImages(Main.icons);
		
		Text t = new Text(myWindow, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL);
		if (updateVersion != null) {
			myWindow.setText(strings.getString("UPDATE_TITLE"));
			t.append(strings.getString("UPDATE_AVAILABLE"));
		} else {
			myWindow.setText(strings.getString("NO_UPDATE_TITLE"));
			t.append(strings.getString("NO_UPDATE_AVAILABLE"));
		}
		GridData data = new GridData();
		data.verticalAlignment = SWT.FILL;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		t.setLayoutData(data);
		t.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		if (updateVersion != null) {
			Button yes = new Button(myWindow, SWT.PUSH);
			yes.setText("    " + strings.getString("UPDATE_YES") + "    ");
			yes.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Closing first removes the prompt before downloadWithDialog builds its own
					// progress shell on the same parent.
					myWindow.close();
					downloadWithDialog(parent, updateVersion);
				}
			});
			GridData gd0 = new GridData();
			gd0.horizontalAlignment = GridData.CENTER;
			gd0.horizontalSpan = 1;
			gd0.grabExcessHorizontalSpace = true;
			yes.setLayoutData(gd0);
		}
		
		Button no = new Button(myWindow, SWT.PUSH);
		if (updateVersion != null) {
			no.setText("     " + strings.getString("UPDATE_NO") + "    ");
			GridData gd0 = new GridData();
			gd0.horizontalAlignment = GridData.CENTER;
			gd0.horizontalSpan = 1;
			gd0.grabExcessHorizontalSpace = true;
			no.setLayoutData(gd0);
		} else {
			no.setText("     " + strings.getString("NO_UPDATE_OK") + "    ");
			GridData gd0 = new GridData();
			gd0.horizontalAlignment = GridData.CENTER;
			gd0.horizontalSpan = 2;
			no.setLayoutData(gd0);
		}
		no.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				myWindow.close();
			}
		});
		
		myWindow.pack();
		myWindow.open();
	}
	
	private static void downloadWithDialog(Shell parent, String updateVersion) {
		// With Registration.HACKED_FULL set, the version part of the URL is empty.
		if (Registration.HACKED_FULL) {
			updateVersion = "";
		}
		
		try {
			String urlString;
			String ext;
			if (isMac()) {
				// URL is base, "/", prefix and version, e.g. updateBaseURL + "/" + prefix +
				// "11.0.12", plus ".dmg" on Mac or the kind's Windows extension.
				urlString = updateBaseURL + "/" + PRODUCT_NAME_PREFIX_MAC + updateVersion;
				ext = ".dmg";
			} else {
				urlString = updateBaseURL + "/" + PRODUCT_NAME_PREFIX_WIN + updateVersion;
				ext = PRODUCT_INSTALLER_EXTENSION_WIN;
			}
			
			// The extension is appended only on the 5+ path; the pre-5 URL ends with the version.
			if (WILL_UPDATE_TO_5) {
				urlString += ext;
			}
			
			URL url = null;
			
			url = new URL(urlString);
			System.out.println("Url is: " + url);
			URLConnection connection = url.openConnection();
			if (isMac()) {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			} else {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; U; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			}
			// When the server sends no length this is -1, so the bar's maximum is -1, the ratio
			// below is negative and the bar never advances.
			int totalProgressSize = connection.getContentLength();
			
			Shell progress = new Shell(parent, SWT.TITLE | SWT.CLOSE);
			final Display display = parent.getDisplay();
			ResourceBundle strings = Resources.getLocalizedStringsBundle();
			progress.setText(strings.getString("UPDATE_DOWNLOADING"));
			progress.setImages(Main.icons);
			Rectangle sizing = Util.calculateWindowLocation(parent, parent.getDisplay(), 400, 100);
			progress.setSize(sizing.width, sizing.height);
			progress.setLocation(sizing.x, sizing.y);				
			progress.setLayout(new GridLayout());
			
			ProgressBar bar = new ProgressBar(progress, SWT.HORIZONTAL | SWT.SMOOTH);
			bar.setMinimum(0);
			bar.setMaximum(totalProgressSize);
			bar.setSelection(0);
			GridData data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			bar.setLayoutData(data);
			
			Text t = new Text(progress, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL);
			GridData data0 = new GridData();
			data0.verticalAlignment = SWT.FILL;
			data0.grabExcessVerticalSpace = true;
			data0.horizontalAlignment = SWT.FILL;
			data0.grabExcessHorizontalSpace = true;
			t.setLayoutData(data0);
			t.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			t.append(strings.getString("UPDATE_DOWNLOADING"));						
			progress.open();
			
			// Bytes are streamed in 4 KB reads to a temp file whose suffix matches the installer
			// type so the OS can open it by extension.
			InputStream in = connection.getInputStream();
			File toTemp = File.createTempFile("decipher_update", ext);
			OutputStream f = new FileOutputStream(toTemp);						

			int downloaded = 0;
			int lastEventDownloaded = 0;
			byte[] buf = new byte[4096];
			int read = 0;
			while ((read = in.read(buf)) >= 0) {
				f.write(buf, 0, read);
				downloaded += read;
				// Only advance the bar once at least 1% more has arrived
				if (((double)(downloaded - lastEventDownloaded)) / totalProgressSize > 0.01) {
					bar.setSelection(bar.getSelection() + (downloaded - lastEventDownloaded));
					lastEventDownloaded = downloaded;
				}
			}
			f.close();
			
			// On Mac the open command gets the file URL and is waited for; on Windows the URL is
			// handed to FileProtocolHandler without waiting, after which the process exits.
			String toTempPath = fileUrl(toTemp.getAbsolutePath());
			if (isMac()) {
				Process p = Runtime.getRuntime().exec("open " + toTempPath);
				p.waitFor();
			} else {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + toTempPath);
			}
			
			// deleteOnExit is honoured during the normal shutdown that System.exit(0) starts.
			new File(PDB.decipherAppDir + File.separator + "share.dat").deleteOnExit();
			
			System.exit(0);
			return;
		} catch (SocketException e) {
			e.printStackTrace();
			openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + currentVersion + "&product=" + (char)Registration.getProductCode(), true);			
			return;
		} catch (Exception e) {
			e.printStackTrace();

			openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + currentVersion + "&product=" + (char)Registration.getProductCode(), true);
		}
	}
	
	public static void doLikeSuggest() {
		// Trials never see this. The first full-license call only records hasOpenedFull, the
		// second sets hasShared and opens the share page, and later calls do nothing.
		if (Registration.isPerDeviceTrial()) {
			return;
		}
		Boolean hasOpenedYet = (Boolean)Preferences.getPreferenceItem("hasOpenedFull", null);
		if (hasOpenedYet == null || !hasOpenedYet) {
			Preferences.setPreferenceItem("hasOpenedFull", true);
			return;
		}
				
		Boolean hasShared = (Boolean)Preferences.getPreferenceItem("hasShared", null);
		if (hasShared == null || !hasShared) {			
			Preferences.setPreferenceItem("hasShared", true);
			if (Util.isAtLeastVersion("5.0.0")) {
				ResourceBundle strings = Resources.getLocalizedStringsBundle();
				openURLInBrowser("http://" + strings.getString("SHARE_LINK"), true);
			} else {
				openURLInBrowser("http://vendor.example/dtm5-new-mac.html", "http://vendor.example/dtm5-new-win.html", true);								
			}
		}
	}
	
	private static String oldUpdateAvailable() {
		// Reads only the first line of updateBaseURL + "/" + TM_INFO and trims it; an empty
		// response or any error gives null.
		try {
			String toOpen = updateBaseURL + "/" + TM_INFO;
			URL url = new URL(toOpen);
			InputStream is = url.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			if (line == null) {
				return null;
			}
			String info = line.trim();
			return info;
		} catch (Exception e) {
			return null;
		}			
	}
	
	/** @return return code */
	public static int openFile(String path) {
		// On Mac, .m4a and SQLite-style files first try a specific application, then plain "open";
		// exit 0 returns 0, success with "open -e" returns -1, and a total failure returns 1. On
		// Windows the commands are not waited for, so 0 is returned whenever they start.
		// Exceptions are rethrown wrapped in RuntimeException.
		try {
			String lowerCase = path.toLowerCase(Locale.US);
			String osName = System.getProperty("os.name");
			if (osName.contains("Mac") || osName.contains("mac")) {
				if (lowerCase.endsWith(".m4a")) {
					String[] f = new String[4];
					f[0] = "open";
					f[1] = "-a";
					f[2] = "/Applications/QuickTime Player.app";
					f[3] = path;
					Process p = Runtime.getRuntime().exec(f);
					if (p.waitFor() == 0) {
						return 0;
					}
				}
				if (lowerCase.endsWith(".sqlite") || lowerCase.endsWith(".db") || lowerCase.endsWith(".sqlitedb")) {
					String[] f = new String[4];
					f[0] = "open";
					f[1] = "-a";
					f[2] = "/Applications/SQLite Database Browser 2.0 b1.app";
					f[3] = path;
					Process p = Runtime.getRuntime().exec(f);
					if (p.waitFor() == 0) {
						return 0;
					}
				}
				
				String[] f = new String[2];
				f[0] = "open";
				f[1] = path;
				Process p = Runtime.getRuntime().exec(f);
				int i = p.waitFor();
				if (i == 0) {
					return 0;
				}
				String[] ff = new String[3];
				ff[0] = "open";
				ff[1] = "-e";
				ff[2] = path;
				p = Runtime.getRuntime().exec(ff);
				i = p.waitFor();
				if (i == 0) {
					return -1; // edit it
				}
				return 1;
			} else {			
				// The .exe check uses the original case while the image check uses lower case, so
				// "SETUP.EXE" takes the OpenAs branch.
				if (path.endsWith(".exe")) {
					String[] f = new String[3];
					f[0] = "cmd";
					f[1] = "/c";
					f[2] = "start " + path;
					Runtime.getRuntime().exec(f);
				} else if (isImage(lowerCase)) {
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + path);
				} else {					
					Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + path);
				}
			}
			return 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Matches the whole name ending in a dot plus a listed extension; only all-lower or all-upper
	 * spellings are listed, so ".Jpg" matches only after lower-casing, as openFile does.
	 */
	private static final Pattern imagePattern = Pattern.compile(".*[.](?:jpg|jpeg|JPG|JPEG|gif|GIF|giff|GIFF|tif|TIF|tiff|TIFF|png|PNG|altPath)$");
	
	public static boolean isImage(String file) {
		if (file == null) return false;
		return imagePattern.matcher(file).matches();
	}
	
	/**
	 * Same rule as imagePattern for video extensions; a null name is reported as not a video.
	 */
	private static final Pattern videoPattern = Pattern.compile(".*[.](?:mov|MOV|avi|AVI|qt|QT|wmv|WMV|mp4|MP4|m4p|M4P|m4v|M4V|mpg|MPG|mpeg|MPEG|m4v|M4V|3gp|3GP|3g2|3G2)$");

	public static boolean isVideo(String file) {
		if (file == null) return false;
		return videoPattern.matcher(file).matches();
	}
	
	public static boolean isXMLPropertyList(File file) {
		try {
			// Reads up to 8 bytes and checks for the "<?xml" prefix; a shorter file leaves zero
			// bytes at the end, and a read error or a missing file gives false.
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[8];
			fis.read(buf);
			String str = new String(buf);
			fis.close();
			return str.startsWith("<?xml");
		} catch (Exception e) {}
		return false;
	}
	
	public static void openURLInBrowser(String url, boolean useSystemBrowser) {
		// On Mac the URL goes to "open" as one exec string, which is split on whitespace, so the
		// URL must not contain spaces.
		try {
			if (isMac()) {
				Process p = Runtime.getRuntime().exec("open " + url);
				return;
			}
			
			// When this preference is set, only the browser whose registry command is found under
			// either value name is tried; if none is found the method returns without opening
			// anything.
			if (Preferences.getBooleanPreferenceItem("tmForceIEEdge", false)) {
				
				String iePath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "");
				
				if (iePath == null) {
					iePath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "(Default)");
				}
				if (iePath != null) {
					// cmd treats & as a command separator, so "^&" keeps the whole query:
					// "a?x=1&y=2" becomes "a?x=1^&y=2".
					url = url.replace("&", "^&");
					Runtime.getRuntime().exec("cmd /c start iexplore " + url);
				}
				
				return;
			}
			
			// Unless the system browser is requested, three browser registry keys are checked in a
			// fixed order and the first one found is launched.
			if (!useSystemBrowser) {
				String chromePath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "(Default)");
				
				if (chromePath == null) {
					chromePath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "");
				}
				if (chromePath != null) {
					url = url.replace("&", "^&");
					// With /s, cmd strips the outer quotes and runs the quoted start command as
					// written.
					Runtime.getRuntime().exec("cmd /s /c \"start chrome " + url + "\"");
					return;
				}
				
				String foxPath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\FirefoxHTML\\shell\\open\\command", "");
				if (foxPath != null) {
					url = url.replace("&", "^&");
					Runtime.getRuntime().exec("cmd /c start firefox " + url);
					return;
				}
				
				String iePath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "");
				
				if (iePath == null) {
					iePath = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, 
						"SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "(Default)");
				}
				if (iePath != null) {
					url = url.replace("&", "^&");
					Runtime.getRuntime().exec("cmd /c start iexplore " + url);
					return;
				}
			}
			
			// Default: the quoted URL is handed to the Windows URL protocol handler.
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + url + "\"");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static void openURLInBrowser(String url_mac, String url_win, boolean useSystemBrowser) {
		try {
			if (isMac()) {
				openURLInBrowser(url_mac, useSystemBrowser);
			} else {
				openURLInBrowser(url_win, useSystemBrowser);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static void openFolderInFinderExplorer(String folder) {
		try {
			if (isMac()) {
				// The array form passes the folder as one argument, so spaces in the path survive
				// on Mac; on Windows the path is quoted in the command string.
				Runtime.getRuntime().exec(new String[] { "open", folder });
			} else {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + folder + "\"");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decimal thousand, so formatAsSize uses 1000-based units while byteCountToDisplaySize uses
	 * 1024.
	 */
	private static final long ONE_K = 1000;
	
	public static String formatAsSize(long size) {
		// 999 gives "999 B", 1500 gives "1.50 KB" and 2,500,000 gives "2.50 MB"; negative sizes
		// fall into the bytes branch, and String.format uses the default locale's decimal
		// separator.
		if (size < ONE_K) {
			return "" + size + " B";
		} else if (size < 1000*ONE_K) {
			double v = size / (double) ONE_K;
			return String.format("%1$.2f KB", v);
		} else {
			return String.format("%1$.2f MB", size/(1000.0 * ONE_K));
		}
	}
	
	private static final int PHONE_SUFFIX_MATCH_LENGTH = 6;
	
	public static String getShortPhone(String phone) { 
		// Keeps the last six characters, so "+15551234567" becomes "234567"; the value is returned
		// unchanged when null, six characters or shorter, containing "@", or containing "|" after
		// the first character.
		if (phone == null || phone.length() <= PHONE_SUFFIX_MATCH_LENGTH || phone.indexOf("@") >= 0 || phone.indexOf("|") > 0) {
			return phone;
		}
		return phone.substring(phone.length() - PHONE_SUFFIX_MATCH_LENGTH, phone.length());
	}
	
	private static Pattern csvChars = null;
	private static Pattern csvQuoter = null;
	
	public static String escapeCSV(String value) {
		// Both patterns are compiled together on first use.
		if (csvChars == null) {
			csvChars = Pattern.compile("[,\"\r\n]");
			csvQuoter = Pattern.compile("\"");
		}
		// A value containing a comma, quote, CR or LF is wrapped in quotes with inner quotes
		// doubled: He said "hi", ok becomes "He said ""hi"", ok". The value must be non-null.
		Matcher m = csvChars.matcher(value);
		if (m.find()) {
			m = csvQuoter.matcher(value);
			return "\"" + m.replaceAll("\"\"") + "\"";
		}
		return value;
	}
	
	/**
	 * Thumbnails are 50x50 at 100% zoom and 100x100 at 200%.
	 */
	private static final int THUMB_DIM = 50;

	public static Image getDefaultImage(Display display) {
		ResourceBundle strings = Resources.getLocalizedStringsBundle();
		// The icon file name comes from the localized bundle, so the locale decides which file is
		// loaded; the image is shared through loadImage's cache.
		return loadImage(display, "res/" + strings.getString("CONTACT_DEFAULT_ICON"));
	}

	public static Image getGroupImage(Display display) {
		ResourceBundle strings = Resources.getLocalizedStringsBundle();
		return loadImage(display, "res/group.png");
	}

	/**
	 * Frame images drawn over every contact thumbnail, loaded once on first use and shared by all
	 * thumbnails.
	 */
	private static Image mask = null;
	private static Image mask2x = null;
	
	private static Image addBox(Image image, Image mask) {
		// Draws the mask at the origin over the image in place and returns the same image.
		GC gc = new GC(image);
		gc.drawImage(mask, 0, 0);
		gc.dispose();
		return image;
	}
	
	public static Image makeContactThumb(final byte[] ex, final Display display) {
		// Bytes that SWT cannot decode raise SWTException and give null, as does a null array.
		if (ex == null) {
			return null;
		}
		try {
			InputStream is = new ByteArrayInputStream(ex);
			final Image originalThumb = new Image(display, is);
			ImageDataProvider myImageData = new ImageDataProvider() {
				// Each zoom builds a resized copy, draws the frame on it, copies out the image
				// data and disposes the copy; 150% returns null so SWT scales the 100% data.
				public ImageData getImageData(int zoom) {
					switch (zoom) {
					case 100:
						if (mask == null) {
							mask = loadImage(display, "res/frame.png");
						}
						Image thumb = Util.resizeImage(originalThumb, THUMB_DIM, THUMB_DIM, display);
						thumb = addBox(thumb, mask);
						ImageData tmp = thumb.getImageData();
						thumb.dispose();
						return tmp;
					case 200:
						try {
							if (mask2x == null) {
								// This path does not start with "res/", so loadImage goes straight
								// to the plain classpath stream.
								mask2x = loadImage(display, "res2_0x/frame.png");
							}
							Image thumb2 = Util.resizeImage(originalThumb, THUMB_DIM*2, THUMB_DIM*2, display);
							thumb2 = addBox(thumb2, mask2x);
							ImageData tmp2 = thumb2.getImageData();
							thumb2.dispose();
							return tmp2;							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						return null;
					}
					return null;
				}
			};
			
			Image rv = new Image(display, myImageData);
			originalThumb.dispose();
			return rv;
		} catch (SWTException e) {
			return null;
		}
	}
	
	public static String getUniqueFilename(String nameBase, String extension, String dir) {
		// Tries "name.ext", then "name-1.ext", "name-2.ext" and so on, and returns just the first
		// free file name, not the path.
		int i = 1;
		File f = new File(dir, nameBase + "." + extension);
		while (f.exists()) {
			f = new File(dir, nameBase + "-" + i + "." + extension);
			i++;
		}
		return f.getName();
	}
	
	public static File createTempDirectory(File parentDir) throws IOException {
	    final File temp;
	    // createTempFile makes a uniquely named file with the product name as prefix and " Safe to
	    // Erase" as suffix; deleting it and creating a directory with the same name turns that
	    // unique name into a directory.
	    temp = File.createTempFile(getProductName(), " Safe to Erase", parentDir);
	    if(!(temp.delete())) {
	        throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
	    }
	    if(!(temp.mkdir())) {
	        throw new IOException("Could not create temp directory: " + temp.getAbsolutePath() + "." +
	        		" This is typically caused by a temporary outage on a network mapped drive." +
	        		" We recommend checking your connection to your network drive and " +
	        		"trying again shortly!");
	    }
	    return temp;
	}
	
	
	/*
	 * encodeURIComponent<br>
	 * Helper static utility method to help us encode out parameters properly to
	 * the URL.<br>
	 * 
	 * @param value
	 *            String that needs to be encoded.
	 */
	public static String encodeURIComponent(String value) {
		// URLEncoder produces form encoding; the replacements give encodeURIComponent output
		// instead, so "a b!" becomes "a+b%21" and then "a%20b!". UTF-8 is always supported, so the
		// catch is not reached.
		try {
			value = URLEncoder.encode(value, "UTF-8")
					.replaceAll("\\+", "%20").replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'").replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException ex) {
		}
		return value;
	}
	
	public static void pingURL(String urlString) {
		try {
			// The "\A" delimiter makes next() read the entire response body, which is then
			// discarded; any error is ignored.
			Scanner s = new Scanner(new URL(urlString).openStream(), "UTF-8").useDelimiter("\\A");
			String val = s.next();
		} catch (Exception e) {}
	}
	
	public static String byteCountToDisplaySize(long bytes) {
		// Binary units with three decimals: 1536 gives "1.500 KB", 1023 gives "1023 bytes", and 3
		// * 1024^3 gives "3.000 GB".
		double gigs = bytes / (double)(1024*1024*1024);
		if (gigs >= 1) {
			return String.format("%.3f GB", gigs);
		} else {
			double megs = bytes / (double)(1024 * 1024);
			if (megs >= 1) {
				return String.format("%.3f MB", megs);
			} else {
				double kbs = bytes / (double)(1024);
				if (kbs >= 1) {
					return String.format("%.3f KB", kbs);
				} else {
					return bytes + " bytes";
				}
			}				
		}
	}
	
	public static String getGPSURL(double[] gpsDouble) {
		if (gpsDouble == null) {
			return null;
		}
		// Latitude then longitude, e.g. [51.5, -0.12] gives "...?q=51.5,-0.12"; a null array gives
		// null.
		return "https://maps.google.com/maps?q=" + gpsDouble[0] + "," + gpsDouble[1];
	}
	
	public static double[] getGPS(File f, MBDB.Record r, Keybag bag) {
		double[] rv = null;
		try {
			// The stream comes from EncryptionReader.openEncryptedFileForRead; any failure,
			// including a read or close error, gives null.
			InputStream is = EncryptionReader.openEncryptedFileForRead(f, r, bag);
			rv = getGPS(is);
			is.close();
		} catch (Exception e) {}
		return rv;
	}
	
	public static double[] getGPS(File f) {
		double[] rv = null;
		try {
			InputStream is = new FileInputStream(f);
			rv = getGPS(is);
			is.close();
		} catch (Exception e) {}
		return rv;
	}
	
	public static double[] getGPS(InputStream is) {
		try {
			// Metadata that cannot be read is treated as having no GPS position.
			Metadata metadata = getExifMetadata(is);
			return getGPS(metadata);
		} catch (Exception e) {}
		return null;
	}

	public static double[] getGPS(Metadata metadata) {
		try {
			if (metadata == null) {
				return null;
			}
			GpsDirectory directoryGPS = metadata.getFirstDirectoryOfType(GpsDirectory.class);
			if (directoryGPS == null) {
				return null;
			}
			
			// Each coordinate must be three rationals (degrees, minutes, seconds) and both
			// hemisphere references must be present, or the result is null.
			Rational[] lat = directoryGPS.getRationalArray(GpsDirectory.TAG_LATITUDE);
			Rational[] lon = directoryGPS.getRationalArray(GpsDirectory.TAG_LONGITUDE);
			String latRef = directoryGPS.getString(GpsDirectory.TAG_LATITUDE_REF);
			String lonRef = directoryGPS.getString(GpsDirectory.TAG_LONGITUDE_REF);
			
			if (lat == null || lat.length != 3 || lon == null || lon.length != 3 || latRef == null || lonRef == null) {
				return null;
			}

			// Degrees, minutes and seconds to decimal degrees
			double latDouble = lat[0].doubleValue() + lat[1].doubleValue() / 60 + lat[2].doubleValue() / 3600;
			// 40 deg 26 min 46 sec gives 40 + 26/60 + 46/3600 = 40.4461; a reference of "S" or "W"
			// makes the value negative.
			double lonDouble = lon[0].doubleValue() + lon[1].doubleValue() / 60 + lon[2].doubleValue() / 3600;
			if (latRef.equalsIgnoreCase("S")) {
				latDouble *= -1;
			}
			if (lonRef.equalsIgnoreCase("W")) {
				lonDouble *= -1;
			}
			return new double[] { latDouble, lonDouble };
		} catch (Exception e) {}
		return null;
	}
	
	public static Metadata getExifMetadata(File f, MBDB.Record r, Keybag bag) {
		Metadata metadata = null;
		try {
			InputStream is = EncryptionReader.openEncryptedFileForRead(f, r, bag);
			metadata = getExifMetadata(is);
			is.close();
		} catch (Exception e) {}
		return metadata;
	}
	
	public static Metadata getExifMetadata(InputStream is) throws ImageProcessingException, IOException {
		// The library detects the file format from the stream and throws for formats it cannot
		// parse.
		return ImageMetadataReader.readMetadata(is);
	}
	
	public static byte[] getEXIFThumbnail(InputStream is) {
		try {
			Metadata metadata = getExifMetadata(is);
			if (metadata == null) {
				return null;
			}
			return getEXIFThumbnail(metadata);
		} catch (Exception e) {}
		return null;
	}
	
	public static byte[] getEXIFThumbnail(Metadata metadata) {
		if (metadata == null) {
			return null;
		}
		// Null when the metadata has no EXIF thumbnail directory.
		ExifThumbnailDirectory thumbNail = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
		if (thumbNail == null) {
			return null;
		}
		return thumbNail.getThumbnailData();
	}
	
	public static byte[] getEXIFThumbnail(File f, MBDB.Record r, Keybag bag) {
		byte[] rv = null;
		try {
			InputStream is = EncryptionReader.openEncryptedFileForRead(f, r, bag);
			rv = getEXIFThumbnail(is);
			is.close();
		} catch (Exception e) {}
		return rv;
	}
	
	public static File findRecordInBackup(File base, MBDB.Record toRetrieve) {
		// Checks the record's location directly under base, then under a "Snapshot" subfolder, and
		// returns null if neither exists.
		File rv = new File(base, toRetrieve.backupLocation());
		if (rv.exists()) {
			System.out.println("exists: " + rv);
			return rv;
		}
		rv = new File(base, "Snapshot" + File.separator + toRetrieve.backupLocation());
		if (rv.exists()) {
			return rv;
		}
		return null;
	}
	
	/**
	 * Canonical instances for boxIntern; entries are added but never removed here, so the map
	 * grows with every distinct string.
	 */
	private static final HashMap<String,String> GLOBAL_INTERN_BOX = new HashMap<String,String>();
	
	public static String boxIntern(String s) {
		return boxIntern(s, GLOBAL_INTERN_BOX);
	}
	
	public static String boxIntern(String s, HashMap<String,String> b) {
		// The first instance seen becomes the canonical one and later equal strings return it, so
		// equal values share one object; a null map returns s unchanged.
		if (b == null) {
			return s;
		}
		String rv = b.get(s);
		if (rv == null) {
			rv = s;
			b.put(s, s);
		}
		return rv;
	}
	
	public static String replaceLast(String s, String target, String replacement) {
		// Replaces only the final literal occurrence, not a regex: ("a.b.c", ".", "-") gives
		// "a.b-c"; an empty target matches at the end, so the replacement is appended.
		int lastIndex = s.lastIndexOf(target);
		if (lastIndex > -1) {
			StringBuilder sb = new StringBuilder(s);
			sb.replace(lastIndex, lastIndex + target.length(), replacement);
			s = sb.toString();
		}
		return s;
	}

	public static final boolean GPS_EXPLORE_DEBUG = false;
	
	
}
