/*
 * Builds the main SWT window: a shell with a toolbar on top and a horizontal sash form below,
 * whose contents the overridable hooks supply, most of which do nothing here. It also offers
 * shared building blocks for those hooks: virtual table columns, toolbar buttons, drop-down menus,
 * a browser factory, and progress bar updates that any thread may call. Device details live in
 * deviceInfoTable, keyed by a Long did, and sortedDevices gives the row order that
 * mapBackupToTableItem reads by index. The context menu and upgrade links look devices up there,
 * run the licence activation in Registration, and on success call reload, which clears the
 * selection and shows the start screen.
 */
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The main window: the list of backups found beside the views of the selected one.
 */
public class Splitter implements SplitterI, Reloadable {

	/**
	 * The contract for a search control placed in the window: it builds the widget, ties its
	 * selection to a browser, starts a search and keeps a needs-refresh flag; in this class it
	 * only appears as a parameter of populateSearchResultsWithTextMessages, which does nothing
	 * here.
	 */
	public interface SearchUIDef {
		boolean shouldAddIdeaButton();

		boolean getNeedsRefresh();

		void setNeedsRefresh(boolean needsRefresh);

		Widget makeSearchControl(Shell shell);

		void addSearchControlSelectionListener(Widget control, Browser browser);

		void triggerSearch();
	}

	protected Shell myWindow;
	protected Table myBackupsList;
	protected ResourceBundle res;
	/**
	 * Raw map from a Long did to that device's Map; the keys read in this class are "name",
	 * "datelong", "version", "udid" and "type", and this class never fills it.
	 */
	protected Map deviceInfoTable = new HashMap();
	/**
	 * Long dids in display order; row i of the backup table shows sortedDevices.get(i), so each
	 * entry must also be a key of deviceInfoTable.
	 */
	protected List sortedDevices = new ArrayList();
	protected Color WHITE_BACKGROUND_COLOR;
	protected String IN_BUBBLE = "blue.png";

	/**
	 * Builds the whole window: a toolbar above the columns, both filled in by the subclass hooks.
	 */
	public Splitter(Display display) {
		// SHELL_TRIM gives the window a title bar, the close, minimise and maximise buttons, and a
		// resizable border.
		myWindow = new Shell(display, SWT.SHELL_TRIM);
		myWindow.setImages(Main.icons);
		myWindow.setText(Util.getMajorVersionString());
		myWindow.setLayout(new GridLayout());

		// The hooks below read both
		res = Resources.getLocalizedStringsBundle();
		// A system colour belongs to the display and must not be disposed by this window.
		WHITE_BACKGROUND_COLOR = display.getSystemColor(SWT.COLOR_WHITE);

		ToolBar toolBar = new ToolBar(myWindow, SWT.FLAT | SWT.RIGHT);
		// The toolbar takes the full width but only its own height.
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setupToolbar(myWindow, toolBar);

		SashForm form = new SashForm(myWindow, SWT.HORIZONTAL);
		// The sash form grabs all remaining space in both directions; being created second, it
		// sits below the toolbar in the one-column GridLayout.
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setupForm(form);
	}

	// Hooks of the subclasses

	protected void setupToolbar(Shell shell, ToolBar toolBar) {
	}

	protected void setupForm(SashForm form) {
	}

	protected void showStartScreen() {
	}

	protected void unselectEverything() {
	}

	protected ArrayList<MenuItemDesc> programSpecificPrefs() {
		return new ArrayList<MenuItemDesc>();
	}

	protected MenuItemDesc[] getBubbleOptions() {
		return new MenuItemDesc[0];
	}

	/**
	 * By default the preferences are only the program-specific ones; an override can add shared
	 * entries around them.
	 */
	protected ArrayList<MenuItemDesc> makePrefs() {
		return programSpecificPrefs();
	}

	protected String getExportContentsString() {
		return "Messages";
	}

	protected String getExportAttachmentFolder() {
		return "Attachments";
	}

	protected int trialMessageCount() {
		return 3;
	}

	protected String getRecipientLoadingText() {
		return "Loading...";
	}

	/**
	 * By default the progress maximum is the message count, so the bar advances one step per
	 * message.
	 */
	protected int getRecipientLoadingMax(int messageCount) {
		return messageCount;
	}

	protected String getSavePath(String defaultFileName) {
		FileDialog savePlace = new FileDialog(myWindow, SWT.SAVE);
		savePlace.setFileName(defaultFileName);
		// FileDialog.open returns null when the user cancels, so callers must handle a null path.
		return savePlace.open();
	}

	protected void writeHTMLConvoHeader(Writer out, String device, String name) throws IOException {
	}

	protected boolean writeHTMLMessage(PDB.Message m, Writer out, String saveDirectory, String saveSubpath, DateFormat dateFormat, String[] myRecipients, String me, String contact, HashMap<String, String> replacements) throws IOException {
		return false;
	}

	// Window building blocks

	/**
	 * A virtual table as one more column of the form, filled row by row through setData.
	 */
	protected Table addColumn(SashForm form, String header, Listener setData, boolean flag) {
		// VIRTUAL creates rows lazily: SWT fires SetData for each row as it comes into view, and
		// the caller must set the item count; SINGLE and FULL_SELECTION allow one selected row,
		// highlighted across its width.
		Table table = new Table(form, SWT.VIRTUAL | SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		// With a null header the table has no header and no explicit column.
		if (header != null) {
			table.setHeaderVisible(true);
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(header);
			column.setWidth(300);
		}
		table.addListener(SWT.SetData, setData);
		return table;
	}

	public static Browser getBrowser(Composite parent) {
		try {
			// Asks for WebKit when Main.USE_WEBKIT is set; if that engine cannot be created,
			// SWTError is caught and the platform default browser is tried instead, which may
			// itself throw.
			return new Browser(parent, Main.USE_WEBKIT ? SWT.WEBKIT : SWT.NONE);
		} catch (SWTError e) {
			System.out.println("Could not instantiate Browser: " + e.getMessage());
			return new Browser(parent, SWT.NONE);
		}
	}

	protected void addToolbarSpace(ToolBar toolBar, int width) {
		// A separator item given a width acts as a fixed gap between buttons.
		new ToolItem(toolBar, SWT.SEPARATOR).setWidth(width);
	}

	protected void addToolbarHelpButton(String textKey, String imageKey, ToolBar toolBar, ResourceBundle res) {
		ToolItem help = new ToolItem(toolBar, SWT.PUSH);
		help.setText(res.getString(textKey));
		// Image files are resolved under res/, and the bundle supplies the file name.
		help.setImage(Util.loadImage(toolBar.getDisplay(), "res/" + res.getString(imageKey)));
		help.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				Util.openURLInBrowser("https://vendor.example/support.html", true);
			}
		});
	}

	protected void addToolbarUpdateButton(ToolBar toolBar, ResourceBundle res) {
		ToolItem update = new ToolItem(toolBar, SWT.PUSH);
		update.setText(res.getString("TOOLBAR_UPDATE_TEXT"));
		update.setImage(Util.loadImage(toolBar.getDisplay(), "res/" + res.getString("TOOLBAR_UPDATE_IMAGE")));
		update.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				Util.doUpdateCheck(false, true, myWindow);
			}
		});
	}

	/**
	 * A drop-down toolbar button whose menu holds the given entries; pressing any part of the
	 * button opens the menu below it.
	 */
	protected ToolItem addToolbarButtonWithMenu(String text, String imageFile, ToolBar toolBar, boolean flag, MenuItemDesc[] items) {
		// DROP_DOWN draws an arrow beside the button; its popup menu is built below and shown by
		// the Selection listener.
		final ToolItem button = new ToolItem(toolBar, SWT.DROP_DOWN);
		button.setText(text);
		button.setImage(Util.loadImage(toolBar.getDisplay(), "res/" + imageFile));

		// The menu belongs to the toolbar's shell, so it is disposed with the window.
		final Menu menu = new Menu(toolBar.getShell(), SWT.POP_UP);
		for (MenuItemDesc desc : items) {
			// A separator entry becomes a divider line, and its other fields are ignored.
			if (desc instanceof MenuItemSeparator) {
				new MenuItem(menu, SWT.SEPARATOR);
				continue;
			}
			// A non-null checked value makes a check item starting in that state; null makes a
			// plain push item.
			MenuItem menuItem = new MenuItem(menu, desc.checked != null ? SWT.CHECK : SWT.PUSH);
			if (desc.checked != null)
				menuItem.setSelection(desc.checked);
			menuItem.setText(desc.text);
			// The entry's data rides on the item, so a shared listener can tell the items apart
			// through getData.
			menuItem.setData(desc.data);
			if (desc.listener != null)
				menuItem.addSelectionListener(desc.listener);
		}

		// The handler does not look at event.detail, so clicking either the arrow or the body
		// opens the menu.
		button.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event event) {
				Rectangle bounds = button.getBounds();
				// Bounds are relative to the toolbar, so toDisplay converts them; a button at x
				// 40, y 0 and height 24 puts the menu's corner at toolbar point (40, 24), just
				// under the button.
				menu.setLocation(button.getParent().toDisplay(new Point(bounds.x, bounds.y + bounds.height)));
				menu.setVisible(true);
			}
		});
		return button;
	}

	protected MenuItemDesc setupProxyMenuItem() {
		return new MenuItemDesc("Proxy Settings...", new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				Registration.setupProxy(myWindow);
			}
		}, null);
	}

	/**
	 * Fills a row of the backup list: it holds the device's did and shows the device name, backup
	 * date and iOS version.
	 */
	protected void mapBackupToTableItem(TableItem item, int index) {
		// The index comes from the SetData event; storing the did as item data lets the context
		// menu find the device again from the selected row.
		Long did = (Long) sortedDevices.get(index);
		Map info = (Map) deviceInfoTable.get(did);
		item.setData(did);

		String text = (String) info.get("name");
		Long date = (Long) info.get("datelong");
		// The date is added only when "datelong" is present, as milliseconds for Date; without it
		// a row reads, for example, "Test Phone (iOS 9.3.5)".
		if (date != null)
			text += ": " + DateFormat.getDateInstance().format(new Date(date));
		text += " (iOS " + info.get("version") + ")";
		item.setText(text);
		item.setImage(Util.loadImage(item.getDisplay(), "res/phone.png"));
	}

	/**
	 * The backup list's right-click menu, which activates the selected device's licence.
	 */
	protected void version7BackupsList() {
		// A menu set on the table appears when the user right-clicks it.
		Menu menu = new Menu(myBackupsList);
		MenuItem activate = new MenuItem(menu, SWT.PUSH);
		activate.setText("Activate This Device...");
		activate.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				TableItem[] items = myBackupsList.getSelection();
				// The table allows single selection only, so this skips the click when no row is
				// selected.
				if (items.length != 1)
					return;
				Long did = (Long) items[0].getData();
				Map info = (Map) deviceInfoTable.get(did);
				// The dialog is labelled with the device name and type joined by a space, and this
				// window is passed as the Reloadable.
				if (Registration.registerUDID(getUDID(did), info.get("name") + " " + info.get("type"), myWindow, Splitter.this))
					reload();
			}
		});
		myBackupsList.setMenu(menu);
	}

	protected String getUDID(Long did) {
		Map info = (Map) deviceInfoTable.get(did);
		// An unknown did gives null rather than throwing.
		if (info == null)
			return null;
		return (String) info.get("udid");
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> getInfoByUDID(String udid) {
		// A linear scan that returns the first device whose udid matches, ignoring case, or null
		// when none does; udid itself must not be null.
		for (Object info : deviceInfoTable.values()) {
			if (udid.equalsIgnoreCase((String) ((Map) info).get("udid")))
				return (HashMap<String, Object>) info;
		}
		return null;
	}

	// The progress bar helpers may be called from any thread

	public static void updateProgressBar(final ProgressBar bar, final int value) {
		// Checked before getDisplay, which throws on a disposed widget; it is checked again inside
		// run because the bar may be disposed before the UI thread gets to the queued task.
		if (bar.isDisposed())
			return;
		// asyncExec queues the change on the UI thread and returns at once, so worker threads
		// never touch the widget directly.
		bar.getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				if (!bar.isDisposed())
					bar.setSelection(value);
			}
		});
	}

	public static void setProgressBarMax(final ProgressBar bar, final int max) {
		if (bar.isDisposed())
			return;
		bar.getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				if (!bar.isDisposed())
					bar.setMaximum(max);
			}
		});
	}

	public static void incrementProgressBarProgress(final ProgressBar bar, final int progress) {
		if (bar.isDisposed())
			return;
		bar.getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				if (!bar.isDisposed())
					bar.setSelection(bar.getSelection() + progress);
			}
		});
	}

	/**
	 * An "upgrade://<udid>" link of a trial page: the licence dialogs that activate that device.
	 */
	protected void handleUpgrade(String url, Browser browser, Reloadable parent) {
		// Without a licence code this asks for one first, then activates the device
		String udid = url.substring("upgrade://".length()).replace("/", "");
		HashMap<String, Object> info = getInfoByUDID(udid);
		// The dialog gets the caller's Reloadable, and that same object is reloaded when
		// activation succeeds.
		if (Registration.registerUDID(udid, info.get("name") + " " + info.get("type"), myWindow, parent))
			parent.reload();
	}

	// Other kinds' building blocks

	protected void setupExportButton(ToolBar toolBar, boolean flag) {
	}

	protected void addToolbarSortButton(ToolBar toolBar) {
	}

	protected void setupDeleteButton(ToolBar toolBar) {
	}

	protected void setupPrefrencesButton(ToolBar toolBar) {
	}

	protected MenuItemDesc adjustBubbleColor(String text, String[] images, String[] names, boolean flag) {
		return new MenuItemDesc(text, null, null);
	}

	protected void populateSearchResultsWithTextMessages(ArrayList<MessagesDict.SearchResult> results, SearchUIDef def, Browser browser) {
	}

	public static String sanitizeForFileName(String name) {
		// Each of \ / : * ? " < > | becomes an underscore, so "a/b:c" turns into "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static boolean isGroupConvo(String id) {
		// An id containing "|" counts as a group conversation; a null id does not.
		return id != null && id.contains("|");
	}

	public static String mapTypeToName(String productType) {
		return productType;
	}

	// SplitterI and Reloadable

	@Override
	public Shell getShell() {
		return myWindow;
	}

	@Override
	public void show() {
		// A default size of 1100 by 700 goes in along with the preference keys that hold the saved
		// location and size.
		Rectangle bounds = Util.calculateWindowLocation(null, myWindow.getDisplay(), 1100, 700,
				Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myWindow.setBounds(bounds);
		// The listener is added before open, so moves and resizes from the first one on are
		// covered.
		Util.addListenerToSaveLoc(myWindow, Preferences.MAIN_WINDOW_LOCATION, Preferences.MAIN_WINDOW_SIZE);
		myWindow.open();
	}

	@Override
	public void updateWithPDB(PDB pdb) {
	}

	@Override
	public void updateWithDeviceInfo(BackupFileFilter filter) {
	}

	@Override
	public void refreshAllFromPDB() {
	}

	@Override
	public boolean triggerPreferences() {
		return false;
	}

	@Override
	public void reload() {
		// Trial limits are read when a backup is chosen, so start over from the welcome page
		unselectEverything();
		// The selection is cleared first, so the start screen does not show alongside a backup
		// that is still selected.
		showStartScreen();
	}
}
