/*
 * Base for an SWT window whose only content is an embedded browser. The constructor builds and
 * sizes the shell, installs a process-wide crash handler, registers the subclass as location and
 * progress listener, exposes a proxySetup JavaScript function and loads the subclass's initial
 * URL. Background threads push changes into the page through mainThreadBrowserExec, which hands
 * JavaScript to the display thread. populateDeviceList uses it to stream device entries and a
 * progress bar. Static helpers read typed plist values with fallbacks.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class BrowserUI implements LocationListener, ProgressListener {
	protected final Browser myBrowser;
	protected final Shell myShell;

	protected int getDesiredHeight() {
		return 752;
	}

	protected int getDesiredWidth() {
		return 1052;
	}

	/**
	 * When true, the constructor tries the desired size even if the default shell is already at
	 * least that large.
	 */
	protected boolean shouldForceSize() {
		return false;
	}

	public BrowserUI(Display display) {
		this(display, true);
	}

	/**
	 * The overridable getDesiredWidth, getDesiredHeight, shouldForceSize and getInitialURL are
	 * called here, before subclass field initialisers run, so overrides must not depend on
	 * subclass state.
	 */
	public BrowserUI(final Display display, final boolean exitOnClose) {
		// Replaces the JVM-wide default handler, so an uncaught exception on any thread without
		// its own handler reaches the crash reporter; each new BrowserUI installs it again.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("uncaught handler");
				Main.runCrashReporter(display, e, true);
			}
		});
		this.myShell = new Shell(display);
		final int desiredWidth = getDesiredWidth();
		final int desiredHeight = getDesiredHeight();
		// Resizing is attempted only when forced or when the default shell is smaller than desired
		// in either dimension.
		if (shouldForceSize() || myShell.getSize().x < desiredWidth || myShell.getSize().y < desiredHeight) {
			Rectangle bounds = Util.calculateWindowLocation(null, display, desiredWidth, desiredHeight);
			// The size is applied only if the computed bounds keep exactly the desired size; the
			// computed position is not applied here.
			if (bounds.width == desiredWidth && bounds.height == desiredHeight) {
				myShell.setSize(desiredWidth, desiredHeight);
			}
		}
		// With exitOnClose, closing this window saves preferences and ends the whole process, not
		// just this window.
		if (exitOnClose) {
			myShell.addListener(SWT.Close, new Listener() {
				@Override
				public void handleEvent(Event e) {
					Preferences.savePreferencesInfo();
					System.exit(0);
				}
			});
		}

		myShell.setImages(Main.icons);

		myShell.setText(Util.getMajorVersionString());

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		myShell.setLayout(gridLayout);

		myBrowser = Splitter.getBrowser(myShell);
		myBrowser.addLocationListener(this);
		myBrowser.addProgressListener(this);

		// Registers a global proxySetup function in the page; the object is not stored because the
		// browser keeps it registered.
		new ProxyFunction(myBrowser, "proxySetup");

		// Suppress the browser's context menu.
		myBrowser.addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				event.doit = false;
			}
		});

		String indexURL = getInitialURL();
		myBrowser.setUrl(indexURL);

		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		myBrowser.setLayoutData(gridData);

		myShell.layout();
	}

	public Shell getShell() {
		return myShell;
	}

	public abstract String getInitialURL();
	
	private static final boolean DEBUG_BROWSER_EXEC = false;
	/**
	 * syncExec blocks the caller until the runnable has run on the UI thread. The script is
	 * wrapped in a 10 ms setTimeout, so it runs later and no result comes back. A null or disposed
	 * browser drops the script and prints a console line.
	 */
	public void mainThreadBrowserExec(final CharSequence completion) {
		myShell.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (myBrowser == null || myBrowser.isDisposed()) {
					System.out.println("myBrowser: " + myBrowser);
					return;
				}
				String finalToEvaluate = "setTimeout(function(){ " + completion.toString() + "}, 10);";
				myBrowser.execute(finalToEvaluate);
			}
		});
	}

	/**
	 * Runs toRun synchronously on the UI thread and skips it entirely if any listed composite is
	 * null or disposed; with no composites it always runs.
	 */
	protected void inMainThread2(final Runnable toRun, final Composite... toCheck) {
		myShell.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				for (int i=0;i<toCheck.length;i++) {
					if (toCheck[i] == null || toCheck[i].isDisposed())
						return;
				}
				toRun.run();
			}
		});
	}
	protected static final String UNKNOWN_NAME = "Unknown Device Name";
	protected static final String UNKNOWN_IOS = "Unknown iOS Version";
	protected static final String UNKNOWN_MODEL = "iOS Device";

	/**
	 * Works on a new thread. The bar goes to 0%, then to 50% after the UDID query, then to 50 +
	 * i*50/n after each device, and finally to 100%. With 4 devices the integer division gives 50,
	 * 62, 75 and 87 before the final 100.
	 */
	protected void populateDeviceList() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mainThreadBrowserExec("$('#loading_bar').css('width', '0%');");
				String[] udids2 = DeviceBattery.getDeviceUDIDs();
				mainThreadBrowserExec("$('#loading_bar').css('width', '50%');");
				// If the UDID query returns null, the bar stays at 50% and the loading info is
				// never hidden.
				if (udids2 != null) {
					// Drops null and repeated UDIDs while keeping the first-seen order.
					ArrayList<String> onlyUnique = new ArrayList<String>();
					for (int i=0;i<udids2.length;i++) {
						String uid = udids2[i];
						if (uid != null && !onlyUnique.contains(uid)) {
							onlyUnique.add(uid);
						}
					}
					String[] udids = onlyUnique.toArray(new String[]{});
					for (int i=0;i<udids.length;i++) {
						StringBuilder builder = new StringBuilder(500);
						int progress = 50 + i * 50/udids.length;
						String uid = udids[i];
						// An empty UDID adds no entry, but its progress update is still sent.
						if (uid != null && uid.length() > 0) {
							String name = UNKNOWN_NAME;
							String model = UNKNOWN_MODEL;
							String iOS = UNKNOWN_IOS;
							// If fetching, parsing or casting fails, fields already read are kept
							// and the rest stay at the Unknown defaults.
							try {
								String parse = DeviceBattery.getDeviceInfo(uid);
								System.out.println(parse);
								NSDictionary dict = (NSDictionary) PropertyListParser.parse(parse.getBytes("UTF-8"));
								name = getStringOrDefault(dict, "DeviceName", UNKNOWN_NAME);
								String prodType = getStringOrDefault(dict, "ProductType", null);
								model = Splitter.mapTypeToName(prodType);
								iOS = getStringOrDefault(dict, "ProductVersion", UNKNOWN_IOS);
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}

							// The entry is a double-quoted JavaScript string passed to jQuery
							// append, which is why its HTML uses single-quoted attributes.
							builder.append("$('#device_list').append(\"");
							
							builder.append("<a class='list-group-item' href='dvselect://");
							// Each part is URL-encoded, so a '/' inside a name cannot split the
							// three-part dvselect path.
							builder.append(URLEncoder.encode(name));
							builder.append("/");
							builder.append(URLEncoder.encode(uid));
							builder.append("/");
							builder.append(URLEncoder.encode(model));
							builder.append("'>");
							builder.append("<div class='media'>");
							builder.append("<img class='media-item pull-left' src='iphone_plain.png' />");
							// Device-supplied values are escaped for HTML and for the enclosing script string.
							builder.append("<h4 class='list-group-item-heading'>" + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(name)) + "</h4>");
							builder.append("<p class='list-group-item-text'>" + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(model)) + "</p>");
							builder.append("<p class='list-group-item-text'>iOS " + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(iOS)) + "</p>");
							builder.append("<p class='list-group-item-text'>Device Identifier: " + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(uid)) + "</p>");
							builder.append("\");");
						}
						builder.append("$('#loading_bar').css('width', '" + progress + "%');");
						mainThreadBrowserExec(builder);
					}
					mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
				}
			}
		});
		t.start();
	}
	/**
	 * Returns the value only when it is an NSString with non-empty text; a null dictionary, a
	 * missing key, another type or an empty string all yield deflt.
	 */
	public static String getStringOrDefault(NSDictionary root, String key, String deflt) {
		String rv = deflt;
		if (root != null) {
			NSObject maybe = root.get(key);
			if (maybe != null && (maybe instanceof NSString)) {
				String n = maybe.toString();
				if (n.length() != 0) {
					rv = n;
				}
			}
		}
		return rv;
	}
	/**
	 * Only an NSNumber is used; a numeric string or any other type yields deflt.
	 */
	public static int getIntOrDefault(NSDictionary root, String key, int deflt) {
		int rv = deflt;
		if (root != null) {
			NSObject maybe = root.get(key);
			if (maybe != null && (maybe instanceof NSNumber)) {
				rv = ((NSNumber)maybe).intValue();
			}
		}
		return rv;
	}
	/**
	 * Long counterpart of getIntOrDefault, with the same fallbacks.
	 */
	public static long getLongOrDefault(NSDictionary root, String key, long deflt) {
		long rv = deflt;
		if (root != null) {
			NSObject maybe = root.get(key);
			if (maybe != null && (maybe instanceof NSNumber)) {
				rv = ((NSNumber)maybe).longValue();
			}
		}
		return rv;
	}
	protected void ensureJavascript() {
		myBrowser.setJavascriptEnabled(true);
	}
	/**
	 * Runs the registration check off the calling thread and shows the element with this id only
	 * when isLatestVersionUnregistered returns false.
	 */
	public void fillInWelcome(final String id) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!Registration.isLatestVersionUnregistered()) {
					mainThreadBrowserExec("$('#" + id + "').show();");
				}
			}
		});
		t.start();
	}
	/**
	 * An inner class so it can reach myShell; the JavaScript arguments are ignored and null is
	 * returned to the page.
	 */
	class ProxyFunction extends BrowserFunction {
		ProxyFunction(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			Registration.setupProxy(myShell);
			return null;
		}
	}

}
