/*
 * Keeps a per-product license record on disk and talks to a license server through License to
 * activate devices, with SWT dialogs for entering a code and for proxy settings. The record is a
 * raw HashMap serialized to a file in PDB.decipherAppDir. getLicenseInfo loads it once into
 * cachedLicenseInfo, then reconciles it against the server's activation list. Later edits change
 * only the cache and reach disk when saveLicenseInfo runs. The "license" key holds the code, and
 * device entries map lower-cased device ids to server signature bytes that License.verify checks
 * locally.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Registration {

	/**
	 * Reads the timestamp of the same file getLicenseInfo loads; File.lastModified gives 0 when
	 * that file does not exist.
	 */
	public static long getLicenseFileLastModified() {
		return new File(PDB.decipherAppDir + File.separator + getLicenseFile()).lastModified();
	}
	
	/**
	 * With WILL_UPDATE_TO_5 set, the name embeds the product code, so code 'A' gives
	 * "dmAinfo.dat"; otherwise the kind picks a fixed name. Kinds without a case leave the switch
	 * and throw, so any kind that reaches here needs either the flag or a case.
	 */
	private static String getLicenseFile() {
		if (Util.WILL_UPDATE_TO_5) return "dm"+(char)Registration.getProductCode()+"info.dat";

		switch (Kind.softwareKind) {
		case TEXTMESSAGE: case TMATTACH: return "dtminfo.dat";
		case VOICEMAIL: return "dvminfo.dat";
		case SCAVENGER: return "dbbinfo.dat";
		case CLEANER: return "dpcinfo.dat";
		case REPAIR: return "dbrinfo.dat";
		case ACTIVITY: return "datinfo.dat";
		case REFRESH: return "dprinfo.dat";
		}
		
		throw new RuntimeException("Cannot get license file for this program");
	}
		
	/**
	 * Maps the product kind to the one-byte code sent to the server and matched against license
	 * codes. For three kinds the update flags also matter, with WILL_UPDATE_TO_7 tested before
	 * WILL_UPDATE_TO_5, so a build with both set gets the newer code. Several kinds share a letter
	 * ('D' and 'H'), so a code alone does not identify the kind. Kinds without a case throw.
	 */
	public static byte getProductCode() {
		switch (Kind.softwareKind) {
		case TEXTMESSAGE: case TMATTACH:
			if (Util.WILL_UPDATE_TO_7) return 'E';
			else if (Util.WILL_UPDATE_TO_5) return 'A';
			else return 'T';
		case VOICEMAIL: 
			if (Util.WILL_UPDATE_TO_7) return 'F';
			else if (Util.WILL_UPDATE_TO_5) return 'B';
			else return 'V';
		case SCAVENGER: 
			if (Util.WILL_UPDATE_TO_7) return 'G';
			else return 'C';
		case REPAIR: return 'K';
		case ACTIVITY: return 'M';
		case REFRESH: return 'J';
		case ADDRESSBOOK:
			if (Util.WILL_UPDATE_TO_7) return 'H';
			else return 'D';
		case ICLOUD: return 'D';
		case WHATSAPP: return 'L';
		case BATTERY: return 'N';
		case PLTOOL: case SCREEN: return 'H';
		}

		throw new RuntimeException("No valid product code for this product.");
	}

	/**
	 * Only the three text-message codes get a display name and a platform-specific download page;
	 * any other code gives null, and the register dialog then falls back to its plain invalid-code
	 * message.
	 */
	private static String[] infoForProductCode(byte productCode) {
		switch (productCode) {
		case 'A': return new String[] { "Decipher TextMessage 5", Util.isMac() ? "http://vendor.example/trial-mac.html" : "http://vendor.example/trial-win.html" };
		case 'T': return new String[] { "Decipher TextMessage 4", Util.isMac() ? "http://vendor.example/dtm4-mac.html" : "http://vendor.example/dtm4-win.html" };
		case 'E': return new String[] { "Decipher TextMessage 7", Util.isMac() ? "http://vendor.example/trial-mac.html" : "http://vendor.example/trial-win.html" };
		}

		return null;
	}
	
	/**
	 * No record at all, or a record without the "license" entry, both count as having no license
	 * code.
	 */
	public static boolean isPerDeviceTrial() {
		HashMap info = getLicenseInfo();
		if (info==null) return true;
		else return ((String)info.get(LICENSE_CODE_KEY)) == null; 
	}
	
	/**
	 * Answers true (trial) unless the device has a stored signature that License.verify accepts
	 * for the stored code, this product's code and the lower-cased id. The cheap checks come
	 * first: override flag, code presence, then the device entry. A verify exception surfaces as a
	 * RuntimeException instead of a trial answer.
	 */
	public static boolean isTrialForUDID(String udid) {
		if (HACKED_FULL) return false;
		if (isPerDeviceTrial()) return true;
		HashMap info = getLicenseInfo();
		if (info==null) return true;
		
		// registerUDID stores ids lower-cased, so the lookup must use the same case.
		udid = udid.toLowerCase();
		
		// For REPAIR this one id counts as licensed without any stored signature.
		if (Kind.softwareKind == Kind.SoftwareKind.REPAIR && udid.equals("7b870f23a1a24f446b7e2b8a049885133b473ad5")) return false;
		
		// No entry means this device was never activated under the current record.
		byte[] sig = (byte[])info.get(udid);
		if (sig==null) return true;
		
		String licenseCode = (String)info.get(LICENSE_CODE_KEY);
		if (licenseCode==null) return true;
		
		byte productCode = getProductCode();
		try {
			return !License.verify(licenseCode, productCode, udid, sig);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Changes only the cache, creating an empty one when no file was found; callers must run
	 * saveLicenseInfo to persist it. An existing code is replaced, while device signatures already
	 * in the map stay until updateActivations prunes them.
	 */
	public static void setLicenseInfo(String code) {
		HashMap info = getLicenseInfo();
		if (info == null) {
			info = cachedLicenseInfo = new HashMap();
		}
		info.put(LICENSE_CODE_KEY, code);
	}
	
	/**
	 * Queries the server on every call; any failure is logged and reported as 0, so 0 also stands
	 * for an unreachable server.
	 */
	public static int remainingActivations() {
		try {
            System.out.println("calling remaining activations");
			return License.remainingActivations(host, getLicenseCode(), getProductCode());
		} catch (Exception e) {
            System.out.println("remainingActivations:" + e);
            e.printStackTrace();
			return 0;
		}
	}
	
	public static int usedActivations() {
		HashMap info = getLicenseInfo();
		if (info==null) return 0;
		// For example, a map with the code and two device ids gives 2.
		return info.size()-1;	// -1 for the license code entry
	}

	/**
	 * Without a license code it opens the code dialog, passing this device along so the dialog can
	 * activate it afterwards, and returns false. Otherwise it asks the server for a signature,
	 * stores and saves it only if it verifies locally, and reports the outcome. True means the
	 * device is now in the stored record; each failure path shows a message and returns false.
	 */
	public static boolean registerUDID(String udid, String deviceName, Shell parentShell, Reloadable reloadable) {
        System.out.println("registerUDID");
		if (isPerDeviceTrial()) {
			dialogForLicenseCode(parentShell, true, reloadable, udid, deviceName);
			return false;
		}
        System.out.println("registerUDID not per device trial");

		String tag = LICENSE_CODE_KEY;
		HashMap info = getLicenseInfo();
		// isPerDeviceTrial returned false, so the map exists and holds a code here.
		String licenseCode = (String)info.get(tag);
		
		if (deviceName == null) deviceName = "Your device";
		// Lower-casing keeps the stored key matching what isTrialForUDID looks up.
		udid = udid.toLowerCase();
				
		try {
			byte[] code = License.register(host, licenseCode, getProductCode(), udid, deviceName);
			
			// A signature that fails local verification leads to the "Need More Devices" path,
			// which sends the user to license management.
			if (License.verify(licenseCode, getProductCode(), udid, code)) {
				info.put(udid, code);
				// The device entry is on disk before the remaining count is fetched from the
				// server and shown.
				saveLicenseInfo();
                int remaining = remainingActivations();
                Main.dialogIt(deviceName + " is successfully activated. You have " + remaining + " activation" + (remaining == 1 ? " remaining after this one." : "s remaining after this one."),
						"Success!", parentShell.getDisplay(), null, new Main.DialogResponder() {public void okPressed() {
							Util.openURLInBrowser("https://vendor.example/support/knowledge-base/how-do-i-see-what-phones-ive-activated/", true);
						}}, null);
				return true;
			}
			else {
				// The used count comes from the local map, the remaining count from the server.
				int used = usedActivations();
				int remaining = remainingActivations();
				Main.dialogIt("According to our records, you have activated " + used + (used==1 ? " device" : " devices") + " and have " + remaining + " activations remaining. A web browser window will open with your license and activation information now.", 
						"Need More Devices?", parentShell.getDisplay(), new Main.DialogResponder() {public void okPressed() {
							openLicenseManagement();
						}}, null);
			}
		}
		catch (UnknownHostException e) {
			Main.dialogIt("Could not connect to " + host, "Contact us", parentShell.getDisplay(), null);
		}		
		catch (SocketTimeoutException e) {
			Main.dialogIt("Timeout while trying to register with "+host, "Contact us", parentShell.getDisplay(),null);
		} catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();

			Main.dialogIt("Unknown registration error", "Contact us", parentShell.getDisplay(),null);
		}
		
		
		return false;
	}
	
	/**
	 * Brings the cached map in line with the server's activation list: listed devices missing from
	 * the map get a signature from License.register, and device entries the server no longer lists
	 * are dropped. A null list aborts with no change, so an unreachable server leaves the record
	 * intact. Disk is written only when something changed, and any exception is swallowed, leaving
	 * earlier cache changes unsaved.
	 */
	private static void updateActivations() {
		try {
			// When called from getLicenseInfo the cache is already set, so this returns it without
			// rereading the file.
			HashMap info = getLicenseInfo();
			String licenseCode = (String)info.get(LICENSE_CODE_KEY);
			String udid, deviceName;
			boolean modified = false;
			
			ArrayList<String> activated = new ArrayList<String>();
			
			// With no code, activated stays empty and the loop below removes every device entry.
			if (licenseCode != null) {
				ArrayList<String[]> a = License.getActivations(host, licenseCode, getProductCode());
				System.out.println("Activated is: "+a);
				if (a==null) {
					System.out.println("Aborting due to null response from server.");
					return;
				}
				else for (String[] activation : a) {
					udid = activation[0];
					deviceName = activation[1];
					
					activated.add(udid);
					if (!info.containsKey(udid)) {
						byte[] signature = License.register(host, licenseCode, getProductCode(), udid, deviceName);
						info.put(udid, signature);
						modified = true;
					}
				}
			}
			
			// Keys are gathered first because removing from the map while iterating its keySet
			// would throw ConcurrentModificationException.
			ArrayList<String> toRemove = new ArrayList();
			for (Object o : info.keySet()) {
				String s = (String)o;
				if (s.equals(LICENSE_CODE_KEY)) continue;
				if (!activated.contains(s)) toRemove.add(s);
			}

			// now remove those we aren't to activate anymore
			for (String u : toRemove) {
				info.remove(u);
				modified = true;
			}
			
			if (modified) saveLicenseInfo();
		} catch (Exception e) {
			// just eat it
		}
	}
	
	/**
	 * The app directory path serves as the device identity in the whole-machine registration of
	 * registerWithDialog.
	 */
	private static String getDeviceSpecificInfo() {
		return PDB.decipherAppDir;
	}
	
	private static Boolean trial = null;
	
	/**
	 * When set, isTrialForUDID reports every device as licensed without reading the record.
	 */
	public static boolean HACKED_FULL = false;

	/**
	 * Always reports trial, regardless of the stored record.
	 */
	public static boolean isTrial() { return true; }
	
	/**
	 * Gives "none" when no record exists but null when a record has no code; openLicenseManagement
	 * puts the result straight into its query string.
	 */
	public static String getLicenseCode() {
		HashMap info = getLicenseInfo();
		if (info==null) return "none";
		return (String)info.get(LICENSE_CODE_KEY);
	}
	
	/**
	 * usedActivations subtracts one entry for this key when counting devices.
	 */
	private static final String LICENSE_CODE_KEY = "license";
	private static final String SIGNATURE_KEY = "signature";
	public static final String MISSING_UDID = "missing_udid";
	/**
	 * Chosen once at class load from WILL_UPDATE_TO_7.
	 */
	private static final String host = Util.WILL_UPDATE_TO_7 ? "l2.vendor.example" : "license.vendor.example";

	/**
	 * Drops both cache and file, so the next getLicenseInfo returns null and every device reads as
	 * trial.
	 */
	private static void clearLicenseInfo() {
		cachedLicenseInfo = null;
		new File(PDB.decipherAppDir + File.separator + getLicenseFile()).delete();
	}
	
	/**
	 * Process-wide cache shared by all methods here; values are really a code String and signature
	 * byte arrays, reached through raw HashMap casts.
	 */
	private static HashMap<String, String> cachedLicenseInfo;

	/**
	 * Returns the cache, or loads it once from the license file. A missing file or any IOException
	 * gives null without caching, so the next call tries the file again. The stream resolves only
	 * HashMap, String and byte[], so a file holding another type fails with InvalidClassException,
	 * an IOException, and also yields null. A freshly loaded map is reconciled with the server
	 * before it is returned.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap getLicenseInfo() {
		try {
			if (cachedLicenseInfo != null) return cachedLicenseInfo;
			
			File file = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
			if (!file.exists()) return null;
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName()) && !name.equals(byte[].class.getName()))
						throw new InvalidClassException(name, "Unexpected class in license file");
					return super.resolveClass(desc);
				}
			};
			
			cachedLicenseInfo = (HashMap<String, String>)ois.readObject();
			ois.close();
			
			// Runs after the cache is set, so updateActivations edits the same map that is
			// returned.
			updateActivations();
			
			return cachedLicenseInfo;
		} catch (IOException e) {} 
		catch (ClassNotFoundException e) {
			// Unlike the IO cases, this propagates as an unchecked error.
			throw new RuntimeException(e);
		}
		return null;
	}
	
	/**
	 * With no cache this writes nothing, so a call before any load or setLicenseInfo does nothing.
	 */
	public static void saveLicenseInfo() {
		if (cachedLicenseInfo != null) saveLicenseInfo(cachedLicenseInfo);
	}
	
	/**
	 * Overwrites the license file with the given map but leaves cachedLicenseInfo as it was, so a
	 * non-null cache keeps being returned until the process restarts or clearLicenseInfo runs. IO
	 * failure becomes a RuntimeException.
	 */
	public static void saveLicenseInfo(HashMap info) {
		try {
			File file = new File(PDB.decipherAppDir + File.separator + getLicenseFile());
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			
			oos.writeObject(info);
			oos.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Opens the code dialog with no pending device to activate.
	 */
	public static void dialogForLicenseCode(final Shell parentShell, boolean freshRegistration, final Reloadable parent) {
		dialogForLicenseCode(parentShell, freshRegistration, parent, null, (String)null);
	}
	
	/**
	 * Builds a modal two-column window: explanation across both columns, a label and code field,
	 * then a row of three buttons. freshRegistration changes only the explanation text. With udid
	 * given, a valid code leads straight into registerUDID for that device; otherwise the user
	 * gets a summary of the license's activations. The method returns once the window opens, and
	 * all work happens in the listeners.
	 */
	public static void dialogForLicenseCode(final Shell parentShell, boolean freshRegistration, final Reloadable parent, final String udid, final String deviceName) {
		final ResourceBundle res = Resources.getLocalizedStringsBundle();
		final Display theDisplay = parentShell.getDisplay();
		
		final Shell codeWindow = new Shell(theDisplay,SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		codeWindow.setText("Unlock the Full " + Util.getProductName() + "!");
		int columns = 2;
		GridLayout gridLayout = new GridLayout (); gridLayout.numColumns = columns;
		codeWindow.setLayout (gridLayout);
		codeWindow.setImages(Main.icons);
		
		Text explanation = new Text(codeWindow,SWT.WRAP|SWT.READ_ONLY);
		if (freshRegistration) {
			explanation.append("Thank you for registering your copy of " + Util.getProductName());
			explanation.append(". Please enter your license code below.");
			explanation.append(" If you do not have a license code, you can purchase one from our website.");
		}
		else {
			explanation.append("Thank you for using the " + Util.getProductName() + " trial.");
			explanation.append(" We hope you'll consider registering the software.");
			explanation.append(" You can purchase a license code from our website.");
		}
		GridData explanationGridData = new GridData();
		explanationGridData.verticalAlignment = GridData.FILL;
		explanationGridData.grabExcessVerticalSpace = true;
		explanationGridData.horizontalAlignment = GridData.FILL;
		explanationGridData.horizontalSpan = columns;
		explanationGridData.grabExcessHorizontalSpace = true;
		explanation.setLayoutData (explanationGridData);
		explanation.setBackground(theDisplay.getSystemColor (SWT.COLOR_WIDGET_BACKGROUND));
		
		Label enterLicenseCode = new Label(codeWindow, SWT.NONE);
		enterLicenseCode.setText ("License Code:");
		final Text codeText = new Text(codeWindow, SWT.BORDER);
		GridData codeGridData = new GridData();
		codeGridData.horizontalAlignment = GridData.FILL;
		codeGridData.grabExcessHorizontalSpace = true;
		// columns-1 gives the field the column left beside its label.
		codeGridData.horizontalSpan = columns-1;
		codeText.setLayoutData(codeGridData);
		codeText.setText("");
		
		Composite buttonsComp = new Composite (codeWindow, SWT.NONE);
		GridLayout buttonsLayout = new GridLayout ();
		buttonsLayout.numColumns = 3;
		buttonsComp.setLayout (buttonsLayout);
		GridData buttonsCompGridData = new GridData();
		buttonsCompGridData.horizontalAlignment = GridData.FILL;
		buttonsCompGridData.grabExcessHorizontalSpace = true;
		buttonsCompGridData.horizontalSpan = columns;
		buttonsComp.setLayoutData(buttonsCompGridData);
		
		Button register = new Button(buttonsComp, SWT.PUSH);
		register.setText("       "+res.getString("REGISTER")+"       ");
		register.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String code = codeText.getText();
				if (code != null) code = code.trim();
				
				// Only an OK result applies the code; every other result goes to the
				// product-mismatch handling below.
				if (License.check(code, getProductCode()) == License.CodeCheckResult.OK) {
					// Order matters: the code enters the cache and is saved, then
					// updateActivations uses it to fetch this license's devices from the server.
					setLicenseInfo(code);
					saveLicenseInfo();
					updateActivations();
					
					// parent.reload runs in both branches, so parent must not be null here.
					if (udid != null) {
						codeWindow.close();
						registerUDID(udid, deviceName, parentShell, parent);
						parent.reload();
					}
					else {
						StringBuilder message = new StringBuilder();
						message.append("We've applied your license");
						// usedActivations reads the cache, while remainingActivations queries the
						// server on each call; a failed query reads as 0 and drops the seat
						// sentence.
						if (usedActivations() > 0) {
							message.append(" with its ");
							message.append("" + usedActivations());
							message.append(" active devices");
						}
						if (remainingActivations() > 0) {
							message.append(". Your license has ");
							message.append("" + remainingActivations());
							message.append(" unused device seats/activations ready to apply.");
						} else {
							message.append(".");
						}
						Main.dialogIt(message.toString(), "Thank You for Registering!", theDisplay, null, new Main.DialogResponder() {
							public void okPressed() {
								Util.openURLInBrowser("https://vendor.example/support/knowledge-base/how-do-i-see-what-phones-ive-activated/", true);
							}
						}, parentShell);
						parent.reload();
						codeWindow.close();
					}
				}
				else {
					// A code that fails the check may still carry a product byte. If that byte
					// names another product with a known page, the user is pointed there instead
					// of getting the generic error. For example, a code carrying 'T' entered where
					// getProductCode is 'E' offers the page infoForProductCode returns for 'T'.
					Byte productCode = License.getProductCode(code);
					byte byteVal;
					// byteVal is assigned inside the condition so the unboxed value is reused for
					// the lookup.
					if (productCode != null && (byteVal = productCode.byteValue()) != getProductCode()) {
						String[] info = infoForProductCode(byteVal);
						if (info != null) {
							Main.dialogIt("This license code is for "+info[0]+" and this program is "+Util.getMajorVersionString()+". Press OK to download the correct program.", 
									"License is For Another Program", theDisplay, new Main.DialogResponder() {
										public void okPressed() {
											Util.openURLInBrowser(info[1], true);
										}
									}, parentShell);
							codeWindow.close();
							return;
						}
					}
					
					// The code window stays open here so the entry can be corrected.
					Main.dialogIt(
						res.getString("REGISTER_NOT_A_CODE"),
						res.getString("REGISTER_NOT_A_CODE_TITLE"),
						theDisplay, null, codeWindow, false, false, 350, 200);
				}
			}
		});
		GridData registerGridData = new GridData();
		registerGridData.grabExcessHorizontalSpace = true;
		registerGridData.horizontalAlignment = GridData.CENTER;
		register.setLayoutData(registerGridData);
		
		Button purchaseCode = new Button(buttonsComp, SWT.PUSH);
		purchaseCode.setText("    "+res.getString("PURCHASE_CODE")+"    ");
		purchaseCode.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog closes before the store page opens.
				codeWindow.close();
				openPurchasePage();
			}
		});
		GridData purchaseCodeGridData = new GridData();
		purchaseCodeGridData.grabExcessHorizontalSpace = true;
		purchaseCodeGridData.horizontalAlignment = GridData.CENTER;
		purchaseCode.setLayoutData(purchaseCodeGridData);
		
		Button cancel = new Button(buttonsComp, SWT.PUSH);
		cancel.setText("    "+res.getString("CANCEL")+"    ");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { codeWindow.close(); }
		});
		GridData cancelGridData = new GridData();
		cancelGridData.grabExcessHorizontalSpace = true;
		cancelGridData.horizontalAlignment = GridData.CENTER;
		cancel.setLayoutData(cancelGridData);
		
		// Places and sizes the window relative to the parent from a 500 by 150 request.
		Rectangle windowRect = Util.calculateWindowLocation(parentShell, theDisplay, 500, 150);
		codeWindow.setSize(windowRect.width,windowRect.height);
		codeWindow.setLocation (windowRect.x, windowRect.y);
		codeWindow.open ();
	}
	
	/**
	 * Three kinds get their own localized purchase entry; every other kind gets the text-message
	 * entry.
	 */
	private static String getUpgradeLink() {
		ResourceBundle res = Resources.getLocalizedStringsBundle();
		switch (Kind.softwareKind) {
		case VOICEMAIL: return res.getString("PURCHASE_VOICEMAIL");
		case SCAVENGER: return res.getString("PURCHASE_SCAVENGER");
		case ADDRESSBOOK: return res.getString("PURCHASE_ADDRESSBOOK");
		}
		return res.getString("PURCHASE_TEXTMESSAGE");
	}
	
	/**
	 * Opens the store page for the current kind; SCAVENGER and ADDRESSBOOK share one page, and
	 * kinds without a case get the general store page.
	 */
	public static void openPurchasePage() {
		ResourceBundle locales = Resources.getLocalizedStringsBundle();
		String url;

		switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				url = "https://vendor.example/purchase-text-message.html";
				break;
			case VOICEMAIL:
				url = "https://vendor.example/purchase-voicemail.html";
				break;
			case SCAVENGER:
			case ADDRESSBOOK:
				url = "https://vendor.example/purchase-backup-browser.html";
				break;
			case REPAIR:
				url = "https://vendor.example/purchase-backup-repair.html";
				break;
			case WHATSAPP:
				url  = "https://vendor.example/purchase-whatsapp.html";
				break;
			default:
				url  = "https://store.vendor.example/";
				break;
		}

		Util.openURLInBrowser(url, true);
	}
	
	/**
	 * Whole-machine registration: shows an indeterminate progress window and registers the app
	 * directory path as the device through License.registerOLD. On a verified signature it writes
	 * a new map holding only the signature and code, replacing any per-device record in the file,
	 * and its success dialog exits the process on OK. The network call runs on the calling thread.
	 */
	private static void registerWithDialog(final Display theDisplay, String licenseCode) {
		Thread async = null;
		final ResourceBundle res = Resources.getLocalizedStringsBundle();
		try {
			final Shell progressWindow = new Shell(theDisplay,SWT.TITLE | SWT.CLOSE);
			progressWindow.setText(res.getString("REGISTER_WORKING"));
			progressWindow.setImages(Main.icons);
			Rectangle windowRect = Util.calculateWindowLocation(null, theDisplay, 400, 100);
			progressWindow.setSize(windowRect.width,windowRect.height);
			progressWindow.setLocation (windowRect.x, windowRect.y);
			progressWindow.setLayout(new GridLayout());

			ProgressBar prog = new ProgressBar(progressWindow,SWT.HORIZONTAL | SWT.SMOOTH | SWT.INDETERMINATE);
			GridData progGridData = new GridData();
			progGridData.horizontalAlignment = GridData.FILL;
			prog.setLayoutData(progGridData);

			Text message = new Text(progressWindow,SWT.WRAP|SWT.READ_ONLY|SWT.H_SCROLL);
			GridData messageGridData = new GridData();
			messageGridData.verticalAlignment = GridData.FILL;
			messageGridData.grabExcessVerticalSpace = true;
			messageGridData.horizontalAlignment = GridData.FILL;
			messageGridData.grabExcessHorizontalSpace = true;
			message.setLayoutData (messageGridData);
			message.setBackground(theDisplay.getSystemColor (SWT.COLOR_WIDGET_BACKGROUND));
			message.append(res.getString("REGISTER_SENDING"));
			
			progressWindow.pack();
			progressWindow.open();
			
			// The messages start as code-maxed, which stays when the server answers but the
			// signature fails verification.
			String errorMessage = res.getString("REGISTER_CODE_MAXED");
			String errorMessageTitle = res.getString("REGISTER_CODE_MAXED_TITLE");
			byte[] signature = null;
			boolean success = false;
			try {
				signature = License.registerOLD(
					host, licenseCode, getProductCode(), getDeviceSpecificInfo());
				success = License.verify(licenseCode, getProductCode(), getDeviceSpecificInfo(), signature);
			} catch (UnknownHostException e) {
				errorMessage = res.getString("REGISTER_CONN_FAILED");
				errorMessageTitle = res.getString("REGISTER_CONN_FAILED_TITLE");
			} catch (SocketTimeoutException e) {
				errorMessage = res.getString("REGISTER_TIMEOUT");
				errorMessageTitle = res.getString("REGISTER_TIMEOUT_TITLE");
			} catch (IOException e) {
				System.out.println(e);
				errorMessage = res.getString("REGISTER_CONN_UNKNOWN");
				errorMessageTitle = res.getString("REGISTER_CONN_UNKNOWN_TITLE");
			}
			
							
			if (success) {
				HashMap info = new HashMap();
				info.put(SIGNATURE_KEY, signature);
				info.put(LICENSE_CODE_KEY, licenseCode);
				saveLicenseInfo(info);
				Main.dialogIt(
					res.getString("REGISTER_SUCCESS") + " "+
					Util.getProductName() +" "+
						res.getString("REGISTER_SUCCESS_MSG"),
					res.getString("REGISTER_SUCCESS"),
					theDisplay, new Main.DialogResponder() {
						public void okPressed() { System.exit(0); }
					}, null).open();
			}
			else {
				Main.dialogIt(
					errorMessage+" "+res.getString("REGISTER_CONTACT_US"),
					errorMessageTitle, theDisplay, null);
			}
		}
		catch (Exception e) {
			Main.runCrashReporter(theDisplay, e);
		}
	}
	
	/**
	 * Returns null when there is no record, no code, or the lookup throws IOException. A code
	 * failing License.check, or a null lookup answer, counts as invalid: the record is deleted,
	 * the shell disabled, a dialog that exits on OK is shown, and "0.0.0" returned. Otherwise it
	 * returns the trimmed server answer.
	 */
	public static String getLatestVersionNumber(Shell shell) {
		HashMap info = getLicenseInfo();
		if (info==null) { System.out.println("INFO IS NULL"); return null; }
		String licenseCode = (String)info.get(LICENSE_CODE_KEY);
		if (licenseCode==null) return null;
		
		byte productCode = getProductCode();
		String s = null;
		if (License.check(licenseCode, productCode) == License.CodeCheckResult.OK) {
			try {
				s = License.lookup(host, licenseCode, productCode);
			} catch (IOException e) {
				return null;
			}
		}
		if (s == null) {
			ResourceBundle locales = Resources.getLocalizedStringsBundle();
			clearLicenseInfo();
			shell.setEnabled(false);
			Main.dialogIt(locales.getString("LICENSE_NOT_VALID"), locales.getString("REGISTER_CODE_INVALID_TITLE"),
			shell.getDisplay(),
			new Main.DialogResponder() { public void okPressed() { System.exit(0); } }, shell);
			return "0.0.0";
		}
		return s.trim();
	}
	
	public static boolean isLatestVersionUnregistered() {
		try {
			// The page is named after the product code character; the \A delimiter matches only at
			// input start, so next() returns the whole page text.
			String s = new Scanner(new URL("http://vendor.example/updates/"+Character.toString((char)getProductCode())+".html").openStream(), "UTF-8").useDelimiter("\\A").next();
			if (s==null) return true;
			s=s.trim();
			// Returns Util.isAtLeastVersion applied to the trimmed page text.
			return Util.isAtLeastVersion(s);
		}
		catch (Exception e) {
			// Any failure, including no network, answers true.
			return true;
		}
	}
		
	public static void openLicenseManagement() {
		// A byte concatenates as its number, so product code 'E' is sent as 69; with no record the
		// license code part is "none".
		Util.openURLInBrowser("http://vendor.example/license-management/info.php?licensecode="+getLicenseCode()+"&product="+getProductCode(), true);
	}
	
	/**
	 * Modal window with host and port fields prefilled from saved preferences. Save stores only
	 * non-empty fields, so blanking a field keeps its old saved value; Clear removes both. Either
	 * button then pushes preferences into the JVM proxy properties and closes.
	 */
	public static void setupProxy(Shell parentShell) {
		final Shell setupWindow = new Shell(parentShell,SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		setupWindow.setText("Proxy setup");
		setupWindow.setImages(Main.icons); 

		GridLayout gridLayout = new GridLayout (); 
		gridLayout.numColumns = 1;
		setupWindow.setLayout (gridLayout);
				
		Label enterLicenseCode = new Label(setupWindow, SWT.WRAP | SWT.SHADOW_OUT);
		enterLicenseCode.setText ("Enter proxy settings told to you by a network adminstrator.");
		Label disclaimer = new Label(setupWindow, SWT.WRAP | SWT.SHADOW_OUT);
		disclaimer.setText("If you're unsure whether you use a proxy, leave these blank.");
		
		Composite hostComp = new Composite  (setupWindow, SWT.NONE );
		GridLayout hostLayout = new GridLayout (); hostLayout.numColumns = 2;
		hostComp.setLayout (hostLayout);
		GridData hostGridData = new GridData();
		hostGridData.horizontalAlignment = GridData.FILL;
		hostGridData.grabExcessHorizontalSpace = true;
		hostGridData.horizontalSpan = 1;
		hostComp.setLayoutData(hostGridData);		
		
		Label enterProxyHost = new Label(hostComp, SWT.WRAP | SWT.SHADOW_OUT);
		enterProxyHost.setText ("HTTP Proxy host:");
		final Text proxyHost = new Text(hostComp, SWT.BORDER);
		proxyHost.setText((String)Preferences.getPreferenceItem("proxyHost", ""));
		GridData proxyHostGridData = new GridData();
		proxyHostGridData.horizontalAlignment = GridData.FILL;
		proxyHostGridData.grabExcessHorizontalSpace = true;
		proxyHost.setLayoutData(proxyHostGridData);
		
		Composite portComp = new Composite  (setupWindow, SWT.NONE );
		GridLayout portLayout = new GridLayout (); portLayout.numColumns = 2;
		portComp.setLayout (portLayout);
		GridData portGridData = new GridData();
		portGridData.horizontalAlignment = GridData.FILL;
		portGridData.grabExcessHorizontalSpace = true;
		portGridData.horizontalSpan = 1;
		portComp.setLayoutData(portGridData);
		
		Label enterProxyPort = new Label(portComp, SWT.WRAP | SWT.SHADOW_OUT);
		enterProxyPort.setText ("HTTP Proxy port:");
		final Text proxyPort = new Text(portComp, SWT.BORDER);
		proxyPort.setText((String)Preferences.getPreferenceItem("proxyPort", ""));
		GridData portGridData2 = new GridData();
		portGridData2.horizontalAlignment = GridData.FILL;
		portGridData2.grabExcessHorizontalSpace = true;
		proxyPort.setLayoutData(portGridData2);
		
		Composite doneComp = new Composite  (setupWindow, SWT.NONE );
		GridLayout doneLayout = new GridLayout (); doneLayout.numColumns = 2;
		doneComp.setLayout (doneLayout);
		GridData doneGridData = new GridData();
		doneGridData.horizontalAlignment = GridData.FILL;
		doneGridData.grabExcessHorizontalSpace = true;
		doneGridData.horizontalSpan = 1;
		doneComp.setLayoutData(doneGridData);
				
		Button clear = new Button(doneComp, SWT.PUSH);
		clear.setText("Clear Proxy Settings and Close");
		Button apply = new Button(doneComp, SWT.PUSH);
		apply.setText("Save Proxy Settings and Close");
		apply.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// This local host hides the static license host inside the listener.
				String host = proxyHost.getText().trim(), port = proxyPort.getText().trim();
				if (host.length() > 0) Preferences.setPreferenceItem("proxyHost", host);
				if (port.length() > 0) Preferences.setPreferenceItem("proxyPort", port);
				
				setupProxyFromPreferences();
				
				setupWindow.close();
			}
		});
		clear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Preferences.clearPreferenceItem("proxyHost");
				Preferences.clearPreferenceItem("proxyPort");
				
				setupProxyFromPreferences();
				
				setupWindow.close();
			}
		});
		
		setupWindow.pack();
				
		// The packed size is measured first so the parent-relative placement uses the real window
		// size.
		Point pt = setupWindow.getSize();
		Rectangle parentLocation = Util.calculateWindowLocation(parentShell, parentShell.getDisplay(), pt.x, pt.y);
		
		setupWindow.setLocation (new Point(parentLocation.x, parentLocation.y));
		setupWindow.open ();
	}
	
	/**
	 * A null or empty value clears the property, so no stale proxy host or port remains set.
	 */
	private static void setClearProperty(String prop, String val) {
		if (val != null && val.length()>0) System.setProperty(prop, val);
		else System.clearProperty(prop);
	}
	
	/**
	 * Reads both preferences afresh; saved settings affect HTTP connections only after this runs.
	 */
	public static void setupProxyFromPreferences() {
		
		setClearProperty("http.proxyHost", (String)Preferences.getPreferenceItem("proxyHost", null));
		setClearProperty("http.proxyPort", (String)Preferences.getPreferenceItem("proxyPort", null));
	}
}
