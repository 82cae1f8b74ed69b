import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The main window: the list of backups found beside the views of the selected one.
 */
public class Splitter implements SplitterI, Reloadable {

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
	protected Map deviceInfoTable = new HashMap();
	protected List sortedDevices = new ArrayList();
	protected Color WHITE_BACKGROUND_COLOR;
	protected String IN_BUBBLE = "blue.png";

	public Splitter(Display display) {
		throw new UnsupportedOperationException("issue 3");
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

	protected int getRecipientLoadingMax(int messageCount) {
		return messageCount;
	}

	protected String getSavePath(String defaultFileName) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void writeHTMLConvoHeader(Writer out, String device, String name) throws IOException {
	}

	protected boolean writeHTMLMessage(PDB.Message m, Writer out, String saveDirectory, String saveSubpath, DateFormat dateFormat, String[] myRecipients, String me, String contact, HashMap<String, String> replacements) throws IOException {
		return false;
	}

	// Window building blocks

	protected Table addColumn(SashForm form, String header, Listener setData, boolean flag) {
		throw new UnsupportedOperationException("issue 3");
	}

	public static Browser getBrowser(Composite parent) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void addToolbarSpace(ToolBar toolBar, int width) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void addToolbarHelpButton(String textKey, String imageKey, ToolBar toolBar, ResourceBundle res) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void addToolbarUpdateButton(ToolBar toolBar, ResourceBundle res) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected ToolItem addToolbarButtonWithMenu(String text, String imageFile, ToolBar toolBar, boolean flag, MenuItemDesc[] items) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected MenuItemDesc setupProxyMenuItem() {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void mapBackupToTableItem(TableItem item, int index) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void version7BackupsList() {
		throw new UnsupportedOperationException("issue 3");
	}

	protected String getUDID(Long did) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected HashMap<String, Object> getInfoByUDID(String udid) {
		throw new UnsupportedOperationException("issue 3");
	}

	public static void updateProgressBar(ProgressBar bar, int value) {
		throw new UnsupportedOperationException("issue 3");
	}

	public static void setProgressBarMax(ProgressBar bar, int max) {
		throw new UnsupportedOperationException("issue 3");
	}

	public static void incrementProgressBarProgress(ProgressBar bar, int progress) {
		throw new UnsupportedOperationException("issue 3");
	}

	protected void handleUpgrade(String url, Browser browser, Reloadable parent) {
		throw new UnsupportedOperationException("issue 3");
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
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static boolean isGroupConvo(String id) {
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
		throw new UnsupportedOperationException("issue 3");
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
		throw new UnsupportedOperationException("issue 3");
	}
}
