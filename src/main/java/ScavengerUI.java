/*
 * Builds and drives an SWT window for browsing device backups, with a device list, a summary list
 * and a third pane that switches between an embedded browser, a virtual file tree and a Nebula
 * photo gallery. Picking a device opens its backup through the shared fileFilter on a worker
 * thread and fills the summary list; picking a summary starts another worker that parses the
 * keybag and builds HTML, tree roots or photo data, then hands the result back to the UI thread
 * with asyncExec. The shared saveIt listener exports whatever the current pane shows, choosing the
 * path by the selected summary's type and by browserFile. updateWithDeviceInfo must run first,
 * since every later path reads fileFilter.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.sqlite.SQLiteException;

/**
 * Relies on inherited state such as myWindow, myBackupsList, res, deviceInfoTable and
 * sortedDevices, and fills the hooks the superclass calls: setupToolbar, setupForm,
 * showStartScreen, refreshAllFromPDB, unselectEverything and updateWithDeviceInfo.
 */
public class ScavengerUI extends Splitter {
	
	private static final String loadingSpinner = "http://images.example/spinner.gif";

	/**
	 * mySummaryList is a virtual table whose rows index into fileFilter.getSummaryItemsForDid for
	 * the selected device. The three views below share the form's third slot, and at most one of
	 * them is non-null at a time, because each initialize method calls tearDownFormMembers before
	 * creating its own view.
	 */
	private Table mySummaryList;
	private Tree myFileTree;
	private Browser mySpecialBrowser;
	private Gallery myGallery;
	
	/**
	 * Assigned only in updateWithDeviceInfo; every other method here reads it and expects that
	 * call to have run.
	 */
	private ScavengerFileFilter fileFilter;
	private SashForm theForm;
	/**
	 * Created disabled, then switched on and off by the selection handlers as the current pane
	 * gains or loses something that can be saved.
	 */
	private ToolItem saveButton;
	
	/**
	 * The HTML file now shown in the browser. The save handler copies it when a summary's
	 * doCustomSave declines, and a null value sends the handler down the file tree or photo path,
	 * which is why showing the tree resets it.
	 */
	private File browserFile = null;

	/**
	 * Paths are relative within a backup, written as a domain name followed by the path inside
	 * that domain.
	 */
	public static final String ADDRESS_BOOK_ROOT = "HomeDomain/Library/AddressBook/AddressBook.sqlitedb";
	public static final String CALL_HISTORY_ROOT = "WirelessDomain/Library/CallHistory/call_history.db";
	public static final String SNAPCHAT_USER_ROOT = "AppDomain-com.toyopagroup.picaboo/Documents/user.plist";
	public static final String NOTES_ROOT = "Home/Library/Notes";
	public static final String CAMERA_ROLL_ROOT = "CameraRollDomain/Media/DCIM";
	public static final String CAMERA_FILES_ROOT = "CameraRollDomain/";

	/**
	 * One listener serves three triggers: the toolbar Save button, an "export" link in the
	 * browser, and the gallery's Save All button. The browser passes a null event, so the handler
	 * never reads its argument.
	 */
	Listener saveIt;

	/**
	 * Installs a process-wide handler for uncaught exceptions. The worker threads in this class
	 * rethrow failures as RuntimeException, so they end up here and reach the crash reporter.
	 * myWindow is read when a crash happens, not when the handler is created.
	 */
	public ScavengerUI(Display display) {
		super(display);

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread t, Throwable ex) {
				System.out.println("uncaught handler");
				Main.runCrashReporter(myWindow.getDisplay(), ex, true);
			}
		});
	}
	
	/**
	 * Posts r to the UI thread and runs it only if every listed composite still exists and is not
	 * disposed when the post executes. A null entry also cancels the run, and an empty array lets
	 * r run unconditionally. This keeps late results from touching a dialog or list that was
	 * closed in the meantime.
	 */
	private void inMainThreadAsync(final Runnable r, final Composite[] cs) {
		myWindow.getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				for (int i = 0; i < cs.length; i++) {
					if (cs[i] == null || cs[i].isDisposed())
						return;
				}

				r.run();
			}
		});
	}

	/**
	 * Builds the toolbar: the Save button wired to saveIt, a spacer, help and update buttons, and
	 * a preferences menu built by makePrefs.
	 */
	@Override protected void setupToolbar(Shell shell, ToolBar toolBar) {

		saveIt = new Listener() {

			@Override
			public void handleEvent(Event event) {

				// getSelectedUDID returns -1 after showing its own "no backup selected" dialog, so
				// the handler only has to stop here.
				Long selectedDid = getSelectedUDID();
				if (selectedDid < 0)
					return;
				// Trial devices cannot save. The button is also disabled so the refusal is not
				// offered a second time.
				if (Registration.isTrialForUDID(getUDID(selectedDid))) {
					Main.dialogIt("You cannot save files in the trial. Please upgrade to the full version of " + Util.getProductName() + "!",
							"Not Allowed in Trial", myWindow.getDisplay(), myWindow);
					saveButton.setEnabled(false);
				}
				else {
					TableItem[] selectedItems = mySummaryList.getSelection();
					// The HTML branch at the bottom runs only when a browser file is loaded and
					// the first selected summary is an HTML summary. Anything else falls into this
					// block, which handles file tree and photo summaries.
					if (browserFile == null ||
							selectedItems.length <= 0 || !(selectedItems[0].getData() instanceof ScavengerHTMLSummary)) {
						if (selectedItems[0].getData() instanceof ScavengerFileTreeSummary) { // File tree 
							// Save files that are selected in the file tree, to a location on disk
							
							TableItem[] bitems = myBackupsList.getSelection();
							// Saving from the tree needs exactly one backup selected, because the
							// device id is read from that row.
							if (bitems.length != 1) return;
							final Long did = (Long) bitems[0].getData();
							
							int countItems = 0;
							
							TreeItem[] treeItems = myFileTree.getSelection();
							// The records and destinations are gathered on the UI thread, since
							// tree items cannot be read from the worker. getSavePath opens one
							// save dialog per selected tree item, named after that item's text.
							final Object[] data = new Object[treeItems.length];
							
							for (int i = 0; i < treeItems.length; i++) {
								final MBDB.Record r = (MBDB.Record) treeItems[i].getData();
								final String savePath = getSavePath(treeItems[i].getText());
								
								// Each entry is stored as an untyped Object and cast back to the
								// pair type in the worker; a null destination means the user
								// canceled that item's dialog.
								data[i] = new ImmutablePair<MBDB.Record, String>(r, savePath);
							}

							new Thread(new Runnable() {
								@SuppressWarnings("unchecked")
								@Override public void run() {
									// Copy out the data for each pair
									ImmutablePair<Keybag, Boolean> keyPair = fileFilter.parseKeybag(did, true);
									if (keyPair == null) {
										throw new RuntimeException("Null keybag pair");
									}
									Keybag kb = keyPair.left;
									if (keyPair.right && kb == null) {
										System.out.println("Canceled");
										inMainThreadAsync(new Runnable() {
											@Override public void run() {
												Main.dialogIt("Canceled copying files.", "No Backup Password Provided",
														myWindow.getDisplay(), myWindow);
											}
										}, new Composite[]{});
										return;
									}
									
									// Adds up the values fileFilter.saveFile returns, skipping
									// items whose save dialog was canceled. The final dialog
									// reports the total as a count of files and folders.
									long countBytes = 0;
									for (int i = 0; i < data.length; i++) {
										ImmutablePair<MBDB.Record, String> pair = (ImmutablePair<MBDB.Record, String>) data[i];
										MBDB.Record r = pair.left;
										String savePath = pair.right;
										if (savePath != null) {
											countBytes += fileFilter.saveFile(r, savePath, did, kb);
										}
									}

									final long countBytesFinal = countBytes;
									inMainThreadAsync(new Runnable() {
										@Override public void run() {
											Main.dialogIt("Completing copying " + countBytesFinal + " files and folders.",
													"File Save Complete", myWindow.getDisplay(), myWindow);
										}
									}, new Composite[]{});
								}
							}).start();
						}
						else if (selectedItems[0].getData() instanceof ScavengerPhotoSummary) {
							// Photo export is handed entirely to the summary's doCustomSave, which
							// also gets the selected gallery positions and a progress callback.
							final ScavengerPhotoSummary summary = (ScavengerPhotoSummary) selectedItems[0].getData();
							final Long did = getSelectedUDID();
							if (did != null && did >= 0) {
								final String destination = getSavePath(summary.getDefaultSaveName());
								if (destination == null)
									return;

								final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), null, null, myWindow, true, false);
								final ProgressBar pb = Main.fetchPBFromLoading(loading);
								// The loading dialog for photos is made with a progress bar, and
								// the bar starts at zero before any work is queued.
								updateProgressBar(pb, 0);
								
								final File dbFile = new File(fileFilter.getBackupPath(did));
								final String udid = getUDID(did);
								final boolean isTrial = Registration.isTrialForUDID(udid);

								// Records each selected photo's index among its parent group's
								// children, read on the UI thread before the worker starts. The
								// array is as long as the selection, so an empty selection yields
								// an empty array.
								GalleryItem[] selectedObjects = myGallery.getSelection();
								final int[] indices = new int[selectedObjects.length];
								for (int i = 0; i < selectedObjects.length; i++) {
									GalleryItem item = selectedObjects[i];
									if (item.getParentItem() != null) {
										indices[i] = item.getParentItem().indexOf(item);
									}
								}
								
								// Adapts the loading dialog's progress bar to the callback
								// interface the summary calls while it writes files.
								final ProgressCallback pcb = new ProgressCallback() {
									@Override public void setMax(int max) {
										setProgressBarMax(pb, max);
									}
									
									@Override public void incrementProgress(int progress) {
										incrementProgressBarProgress(pb, progress);
									}

									@Override public void resetProgress() {
										updateProgressBar(pb, 0);
									}
								};

								Thread t = new Thread(new Runnable() {

									@Override
									public void run() {
										
										try {
											if (!summary.isEnabled) {
												System.out.println("Disabled");
											} else {
												System.out.println("parsing keybag");
												ImmutablePair<Keybag, Boolean> keyPair = fileFilter.parseKeybag(did, true);
												Keybag kb = keyPair == null ? null : keyPair.left;
												// A null pair only prints a trace, so no export
												// happens, but the loading dialog is still closed
												// below.
												if (keyPair == null) {
													new Exception("aah").printStackTrace();
												} else if (keyPair.right && kb == null) {
													System.out.println("Canceled");
												} else {
													// Photo summaries have no fallback copy as HTML
													// summaries do, so a false return is treated as an
													// error.
													if (!summary.doCustomSave(destination, kb, isTrial, dbFile, udid, indices, pcb)) {
														throw new RuntimeException("Photo summary must custom save");
													}
													myWindow.getDisplay().asyncExec(new Runnable() {
														public void run() {
															try {
																Main.dialogIt(summary.getCustomSaveMessage(destination), "Success!", myWindow.getDisplay(), myWindow);
																// Opens the result afterwards except for a .vcf file
																// off macOS. For example, "contacts.vcf" is opened
																// on a Mac but not on Windows, while "photos.zip" is
																// opened on both.
																if (!destination.endsWith(".vcf") || Util.isMac())
																	Util.openFile(summary.getCustomSaveOpenLocation(destination));
															} catch (Exception e) { throw new RuntimeException(e); }
														}
													});
												}
											}

											// Queued after the success dialog, and also reached on
											// the disabled and canceled paths, so the loading
											// dialog closes in each case that does not throw.
											myWindow.getDisplay().asyncExec(new Runnable() {
												public void run() {
													try {
														loading.close();
														loading.dispose();
													} catch (Exception e) { throw new RuntimeException(e); }
												}
											});
										} catch (Exception e) {
											throw new RuntimeException(e);
										}
									}

								});
								t.start();
							}
						}
					}	else { // HTML summaries
						// HTML export also runs on a worker thread; the loading dialog is created
						// first on the UI thread and closed from the worker through asyncExec.
						final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) selectedItems[0].getData();
						final Long did = getSelectedUDID();
						if (did != null && did >= 0) {

							final String destinationPath = getSavePath(summary.getDefaultSaveName());
							if (destinationPath == null)
								return;

							final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), null, null, myWindow, true, true);
							
							final File tempFile = new File(fileFilter.getBackupPath(did));
							final String udid = getUDID(did);
							final boolean isTrial = Registration.isTrialForUDID(udid);
							
							Thread t = new Thread(new Runnable() {
								@Override public void run() {
									try {
										boolean didRead = false;
										if (!summary.isEnabled) {
											System.out.println("Disabled");
										} else {
											Keybag kb = null;
											boolean didProceed = true;
											
											// The keybag is parsed, and the password possibly
											// requested, only for summaries that say they need
											// encryption; otherwise kb stays null.
											if (summary.requiresEncryption()) {
												ImmutablePair<Keybag, Boolean> keyPair = fileFilter.parseKeybag(did, true);
												kb = keyPair == null ? null : keyPair.left;
												if (keyPair == null) {
													new Exception("aah").printStackTrace();
												} else if (keyPair.right && kb == null) {
													System.out.println("Canceled");
													didProceed = false;
												}
											}
											
											if (didProceed) {
												try {
													// When the summary does not write the file itself,
													// the already generated browserFile is copied byte
													// for byte to the chosen path.
													if (!summary.doCustomSave(destinationPath, kb, isTrial, tempFile, udid)) {
														PDB.copyFile(browserFile.getAbsolutePath(), destinationPath);
													}
												} catch (IOException e) {
													System.out.println("ioe exception" + e);
													throw new RuntimeException(e);
												}

												// Set only after a save attempt finished without
												// throwing, so the disabled and canceled paths show
												// no success dialog.
												didRead = true;
											}
										}
										
										if (didRead) {
											myWindow.getDisplay().asyncExec(new Runnable() {
												@Override public void run() {
													try {
														Main.dialogIt(summary.getCustomSaveMessage(destinationPath), "Success!", myWindow.getDisplay(), myWindow);
														if (!destinationPath.endsWith(".vcf") || Util.isMac())
															Util.openFile(summary.getCustomSaveOpenLocation(destinationPath));
													} catch (Exception e) { throw new RuntimeException(e); }
												}
											});
										}
										
										myWindow.getDisplay().asyncExec(new Runnable() {
											public void run() {
												try {
													loading.close();
													loading.dispose();
												} catch (Exception e) { throw new RuntimeException(e); }
											}
										});
									} catch (Exception e) { throw new RuntimeException(e); }
								}
							});
							t.start();
						}
					}
				}
			}
			
		};

		// The button stays disabled until a selection handler finds something savable.
		saveButton = new ToolItem(toolBar, SWT.PUSH);
		saveButton.setText("Save...");
		saveButton.setImage(Util.loadImage(toolBar.getDisplay(), "res/" + res.getString("TOOLBAR_SAVE_IMAGE")));
		saveButton.addListener(SWT.Selection, saveIt);
		saveButton.setEnabled(false);

		addToolbarSpace(toolBar, 5);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", toolBar, res);
		addToolbarUpdateButton(toolBar, res);
		// The preference entries are built as MenuItemDesc values and turned into an array for the
		// menu button.
		ArrayList<MenuItemDesc> prefsList = makePrefs();
		addToolbarButtonWithMenu(res.getString("TOOLBAR_PREFERENCES_TEXT"), res.getString("TOOLBAR_PREFERENCES_IMAGE"), toolBar, false, prefsList.toArray(new MenuItemDesc[prefsList.size()]));
	}
	
	/**
	 * Builds the preferences menu: add a backup folder, clear the added folders, a separator, then
	 * the proxy entry.
	 */
	protected ArrayList<MenuItemDesc> makePrefs() {
		ArrayList<MenuItemDesc> prefsList = new ArrayList<MenuItemDesc>();
		
		SelectionAdapter listener = new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// "cbchoicestart" remembers where the folder dialog was last opened and falls back
				// to the user's home directory.
				String startDir = (String) Preferences.getPreferenceItem("cbchoicestart", System.getProperty("user.home"));
				DirectoryDialog fileDialog = new DirectoryDialog(myWindow);
				fileDialog.setFilterPath(startDir);
				fileDialog.setMessage(res.getString("CHOOSE_BACKUP_LOCATION"));
				String newBackupLocation = fileDialog.open();
				// A canceled dialog returns null and leaves both preferences unchanged.
				if (newBackupLocation == null)
					return;

				Preferences.setPreferenceItem("cbchoicestart", fileDialog.getFilterPath());

				// The chosen folder is added to the stored list without a duplicate check, so
				// choosing the same folder twice stores it twice.
				ArrayList<String> locations = (ArrayList<String>) Preferences.getPreferenceItem("cbLocations", new ArrayList<String>());
				locations.add(newBackupLocation);
				Preferences.setPreferenceItem("cbLocations", locations);

				Main.dialogIt(res.getString("BACKUP_LOCATION_CHOSEN"), res.getString("BACKUP_LOCATION_CHOSEN_TITLE"), myWindow.getDisplay(), myWindow);
			}
		};
		prefsList.add(new MenuItemDesc(res.getString("CHOOSE_BACKUP_LOCATION_MENU"), listener, null));

		SelectionAdapter clearListener = new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// Replaces the stored list with an empty one. The dialog below says only the
				// default location is searched on later launches.
				Preferences.setPreferenceItem("cbLocations", new ArrayList<String>());
				Main.dialogIt("You custom backup locations have been cleared! Future launches of the program will " +
						"search only the default iTunes backup location.",
						"Cleared", myWindow.getDisplay(), myWindow);
			}
		};
		prefsList.add(new MenuItemDesc("Clear Custom Backup Locations", clearListener, null));
		
		prefsList.add(new MenuItemSeparator());
		
		prefsList.add(setupProxyMenuItem());
		
		return prefsList;
	}

	/**
	 * Queued with asyncExec, so it runs on the UI thread after the current event. The welcome
	 * address depends on how many devices were found, and displayUrlInBrowser creates the browser
	 * pane if it does not exist yet.
	 */
	@Override
	protected void showStartScreen() {
		myWindow.getDisplay().asyncExec(new Runnable() {
			@Override public void run() {
				String welcomeURL = Util.getWelcomeURL(deviceInfoTable.size());
				displayUrlInBrowser(welcomeURL, false);
			}
		});
	}

	@Override protected void setupForm(SashForm theForm) {
		// Both columns are virtual: SWT asks for each row through the SetData listener, and the
		// row's position is mapped to a device or summary only when it becomes visible.
		myBackupsList = addColumn(theForm, res.getString("DEVICE_COLUMN_HEADER"), new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = myBackupsList.indexOf(item);
				mapBackupToTableItem(item, index);
			} }, false);
		myBackupsList.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// The row's data is the device id as a Long; a null item clears the summary list
				// without opening a backup.
				if (e.item != null)
					updateWithChosenDevice(((Long) e.item.getData()));
				else
					updateWithChosenDevice((Long) null);
			}});
		version7BackupsList();

		// Summary rows depend on which device is selected, so a row request with no device
		// selected is ignored.
		mySummaryList = addColumn(theForm, null, new Listener() {
			public void handleEvent(Event event) {
				TableItem[] items = myBackupsList.getSelection();
				if (items != null && items.length > 0) {
					TableItem item = (TableItem) event.item;
					int index = mySummaryList.indexOf(item);
					// GTK also asks for rows while it removes them; those are no longer in the list.
					if (index >= 0)
						mapSummaryToTableItem(item, index, (Long) items[0].getData());
				}
			} }, false);
		mySummaryList.addSelectionListener(new SummaryListener());
		
		// Weights for the two starting columns; resetWeights adds the third when a view is
		// created.
		theForm.setWeights(new int[]{ 30, 30 });
		this.theForm = theForm;
	}
	
	/**
	 * Disposes every third-pane view and nulls its field, so the next initialize method starts
	 * from an empty slot. The gallery and Save All button sit inside nebulaContainer, so they are
	 * released together with it.
	 */
	private void tearDownFormMembers() {
		// Dispose of the other views
		if (mySpecialBrowser != null) {
			mySpecialBrowser.dispose();
			mySpecialBrowser = null;
		}
		if (myFileTree != null) {
			myFileTree.dispose();
			myFileTree = null;
		}
		if (nebulaContainer != null) {
			if (myGallery != null) {
				myGallery.dispose();
				myGallery = null;
			}
			nebulaContainer.dispose();
			nebulaContainer = null;
			if (saveGalleryButton != null) {
				saveGalleryButton.dispose();
				saveGalleryButton = null;
			}
		}
	}

	/**
	 * Takes weights read before teardown. Three weights mean a third pane existed, and its sash
	 * positions are kept. For example, the first view created sees [30, 30], has two entries, and
	 * gets the default [30, 30, 40].
	 */
	private void resetWeights(int[] oldWeights) {
		if (oldWeights.length == 3) // If the 3rd sash had been moved
			theForm.setWeights(oldWeights);
		else
			theForm.setWeights(new int[]{ 30, 30, 40 });
	}

	/**
	 * Replaces the third pane with a browser. The weights are read before teardown, because
	 * disposing a pane changes what getWeights returns.
	 */
	private void initializeBrowser(final SashForm theForm) {
		int[] oldWeights = theForm.getWeights();
		tearDownFormMembers();

		mySpecialBrowser = getBrowser(theForm);
		resetWeights(oldWeights);
		
		mySpecialBrowser.setJavascriptEnabled(true);

		// Intercepts navigation: custom schemes are handled in Java and canceled with doit=false
		// so the page stays loaded, and http links are sorted below.
		mySpecialBrowser.addLocationListener(new LocationAdapter() {
			public void changing(LocationEvent event) {
				if (event.location.startsWith("upgrade")) {
					event.doit=false;
					handleUpgrade(event.location, mySpecialBrowser, ScavengerUI.this);
				}
				else if (event.location.startsWith("export")) {
					event.doit = false;
					saveIt.handleEvent(null);
				}
				else if ((event.location.startsWith("vmemo") || event.location.startsWith("galry"))) {
					event.doit = false;
					try {
								
						TableItem[] bitems = myBackupsList.getSelection();
						if (bitems.length != 1) return;
						final Long did = (Long) bitems[0].getData();
						
						final String path = event.location.substring("vmemo://".length());
						int index = path.indexOf("/");
						// Without a "/" there is no domain and file pair, so the link can only
						// show the trial message that applies.
						if (index < 0 || path.length() == index) { // No file path: only trial messages
							if (Registration.isPerDeviceTrial()) {
								Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of " +
										Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
							} else if (Registration.isTrialForUDID(getUDID(did))) {
								Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate " +
										fileFilter.getDeviceName((Long) bitems[0].getData()) + " from the left column!",
										"Not Allowed in Trial", myWindow.getDisplay(), myWindow);
							}
							
							return;
						}
	
						// The part before the first "/" is the domain and the rest is the file
						// path, each URL-decoded. For example,
						// "CameraRollDomain/Media%2FDCIM%2Fx.jpg" gives domain "CameraRollDomain"
						// and file "Media/DCIM/x.jpg".
						final String domain = URLDecoder.decode(path.substring(0, index));
						final String file = URLDecoder.decode(path.substring(index+1));
	
						// If the backup has no matching record, the link does nothing.
						final MBDB.Record r = fileFilter.findRecordInBackup(did, domain, file);
						if (r != null) {
							// Opening a file may need the keybag and then an external program, so
							// it runs off the UI thread, and getKeybagAndInterpretFile posts its
							// dialogs back to the UI thread.
							new Thread(new Runnable() {
								@Override public void run() {
									getKeybagAndInterpretFile(did, r);
								}
							}).start();
						}
					} catch (Exception e) { throw new RuntimeException(e); }
				}
				else if (event.location.startsWith("display")) {
					event.doit = false;
					event.location = event.location.replaceFirst("display", "file");
					// Open file
					System.out.println("open " + event.location);
					try {
						// Uses the "open" command on macOS and the rundll32 file handler
						// everywhere else.
						if (Util.isMac())
							Runtime.getRuntime().exec(new String[] { "open", event.location });
						else // Windows
							Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", event.location });
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				else if (event.location.startsWith("http")) {
					// Welcome pages and the one fixed widget prefix load inside the pane. Other
					// http links are blocked when they contain "doubleclick", are allowed in place
					// for the file tree error page, and otherwise open in the external browser.
					if (!event.location.startsWith(Util.getWelcomeURLPrefix())
							&& !event.location.startsWith("http://platform.twitter.com/widgets/tweet_button")) { // If the user clicks a link in the HTML file
							
							if (event.location.contains("doubleclick")) {
								event.doit = false;
								return;
							}
							
							if (event.location.endsWith("dbb_filetree_error.html")) {
								event.doit = true;
							} else {
								event.doit = false;
								Util.openURLInBrowser(event.location, true);
							}
					} else {
						event.doit = true;
					}
				}
			}
		});
		
		mySpecialBrowser.addProgressListener(new ProgressAdapter() {
			
			// Once a page finishes loading, its fixed footer is shown and the unveil call runs on
			// elements with class "genthumb". Both rely on the page having loaded jQuery.
			@Override public void completed(ProgressEvent arg0) {
				showFloatingFooter();
				mySpecialBrowser.execute("$(\".genthumb\").unveil();");
			}
			
		});
		

		// Exposes bbGenerateThumbnail to the page's JavaScript; see CustomFunction.
		new CustomFunction(mySpecialBrowser,"bbGenerateThumbnail");
	}

	/**
	 * Replaces the third pane with a virtual multi-select tree that has a name column and a size
	 * column. It starts empty, and fileTreeSelectedWithRoot later gives it roots and an item
	 * count.
	 */
	private void initializeTree(SashForm theForm) {
		int[] oldWeights = theForm.getWeights();
		tearDownFormMembers();
		myFileTree = new Tree(theForm, SWT.VIRTUAL | SWT.BORDER | SWT.MULTI);
		resetWeights(oldWeights);
		
		TreeColumn column1 = new TreeColumn(myFileTree, SWT.LEFT);
		TreeColumn column2 = new TreeColumn(myFileTree, SWT.TRAIL);
		// One FileTreeListener fills rows on SetData and handles selection and double-click.
		FileTreeListener listener = new FileTreeListener();
		myFileTree.addListener(SWT.SetData, listener);
		myFileTree.addSelectionListener(listener);
		myFileTree.setItemCount(0);
		column1.pack();
		column2.pack();
	}
	
	/**
	 * The gallery's container, which holds the gallery plus any info labels and buttons stacked
	 * below it in a one-column grid.
	 */
	Composite nebulaContainer = null;
	Button saveGalleryButton;

	/**
	 * Replaces the third pane with a Nebula gallery inside a one-column container; the gallery
	 * takes all spare space. Virtual groups mean items are created through SetData after
	 * setItemCount is called.
	 */
	private void initializeNebulaGallery(SashForm theForm) {
		int[] oldWeights = theForm.getWeights();
		tearDownFormMembers();
		
		nebulaContainer = new Composite(theForm, SWT.NONE);
		nebulaContainer.setBackground(WHITE_BACKGROUND_COLOR);
		GridLayout grid = new GridLayout();
		grid.numColumns = 1;
		
		nebulaContainer.setLayout(grid);
		
		int options = SWT.V_SCROLL | SWT.MULTI | SWT.VIRTUAL;
		myGallery = new Gallery(nebulaContainer, options);
		
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		myGallery.setLayoutData(gridData);
		
		resetWeights(oldWeights);
	    NoGroupRenderer groupRenderer = new NoGroupRenderer(); 
	    DefaultGalleryItemRenderer ir = new DefaultGalleryItemRenderer();
	    ir.setShowLabels(true);
	    
	    myGallery.setGroupRenderer(groupRenderer);
	    myGallery.setItemRenderer(ir);
	    myGallery.setVirtualGroups(true);
	    
	}
	
	/**
	 * Adds a full-width button to the gallery container. With moveAfter set it is moved above the
	 * reference; every caller here passes false, so controls appear below the gallery in the order
	 * they are added.
	 */
	private Button addButtonToGallery(String text, Listener listener, Composite moveReference, boolean moveAfter) {
		Button button = new Button(nebulaContainer, SWT.WRAP);
		button.setBackground(WHITE_BACKGROUND_COLOR);
		button.setText(text);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		button.setLayoutData(gridData);
		if (moveAfter)
			button.moveAbove(moveReference);
		button.addListener(SWT.Selection, listener);
		return button;
	}
	
	/**
	 * Same placement rules as addButtonToGallery, for a plain wrapped label.
	 */
	private void addLabelToGallery(String label, Composite moveReference, boolean moveAfter) {
		Label labelGadget = new Label(nebulaContainer, SWT.WRAP);
		labelGadget.setBackground(WHITE_BACKGROUND_COLOR);
		labelGadget.setText(label);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		labelGadget.setLayoutData(gridData);
		if (moveAfter)
			labelGadget.moveAbove(moveReference);
	}

	/**
	 * Resetting the virtual count makes SWT ask for device rows again.
	 */
	@Override public void refreshAllFromPDB() {
		myBackupsList.setItemCount(sortedDevices.size());
	}

	/**
	 * Clears the summary list and the third pane at once, then opens the backup on a worker
	 * thread. The summary count is set only if both the list and the loading dialog still exist
	 * when the result arrives.
	 */
	private void updateWithChosenDevice(final Long did) {
		// Early update (clear existing list)
		mySummaryList.setItemCount(0);
		
		nothingSelected();
		
		// With no device the filter is told to close or forget the current backup, synchronously
		// and without a dialog.
		if (did != null) {
			final Shell loading = Main.dialogIt("Reading and formatting backup contents...", "Loading Backup", null, null, myWindow, true, true);
			
			new Thread(new Runnable() {
				public void run() {
					fileFilter.openBackupDID(did);
					inMainThreadAsync(new Runnable() {
						@Override public void run() {
							mySummaryList.setItemCount(fileFilter.getSummaryItemsForDid(did).size());
							loading.close();
							loading.dispose();
						}
					}, new Composite[]{mySummaryList, loading});
				}
			}).start();
			
		}
		else
			fileFilter.openBackupDID(null);
	}

	/**
	 * Serves the virtual file tree: handleEvent fills a row when SWT asks for it, widgetSelected
	 * decides whether Save is allowed, and widgetDefaultSelected opens the file.
	 */
	private class FileTreeListener implements Listener, TreeListener, SelectionListener {

		@SuppressWarnings("unchecked")
		@Override public void handleEvent(Event event) {
			TreeItem item = (TreeItem) event.item;
			TreeItem parentItem = item.getParentItem();
			int childIndex = 0;
			
			// Uses the first selected backup; a tree exists only after a backup was picked.
			Long did = (Long) myBackupsList.getSelection()[0].getData();
			ArrayList<Pair<MBDB.Record, String>> parentChildren = null;
			// Top-level rows come from the list stored on the tree itself. Deeper rows are
			// recomputed from the parent record on each request, and the row's position picks its
			// entry.
			if (parentItem == null) {
				childIndex = item.getParent().indexOf(item);
				parentChildren = (ArrayList<Pair<MBDB.Record, String>>) myFileTree.getData();
			} else {
				childIndex = parentItem.indexOf(item);
				parentChildren = fileFilter.computeChildrenFor((MBDB.Record) parentItem.getData(), did);
			}
			
			MBDB.Record mBDBrecord = parentChildren.get(childIndex).getFirst();
			String s = parentChildren.get(childIndex).getSecond();
			item.setText(0, s);
			
			item.setData(mBDBrecord);
			// Child count is computed when the row is filled, so SWT shows an expander only for
			// records with children.
			ArrayList<Pair<MBDB.Record, String>> children = fileFilter.computeChildrenFor((MBDB.Record) item.getData(), did);
			int childCount = children.size();
			item.setItemCount(childCount);
			
			File temporaryFile = fileFilter.getRealFile(did, mBDBrecord);
			// Size is shown only for leaf records backed by a real file.
			if (childCount == 0 && temporaryFile != null) { // A file
				// An encrypted file is stored padded; the manifest holds its real size
				String sizeFormatted = Util.formatAsSize(mBDBrecord.hasNonEmptyEncryptionKey() ? mBDBrecord.length.longValue() : temporaryFile.length());
				// On Mac, the size is prefixed with a tab
				if (Util.isMac())
					item.setText(1, "\t" + sizeFormatted);
				else
					item.setText(1, sizeFormatted);
			}

			// Icon rules are checked in order: special labels, the notes and recordings folders,
			// any node with children, existing files by extension, and finally a missing-file icon
			// with an empty size.
			String lowercase = s.toLowerCase(Locale.US);

			if (s.indexOf("Decipher TextMessage") >= 0) {
				Image icon = Util.loadImage(myWindow.getDisplay(), "res/icon16.png");
				item.setImage(icon);
			} else if (s.indexOf("Decipher VoiceMail") >= 0) {
				Image icon = Util.loadImage(myWindow.getDisplay(), "res/vm_icon16.png");
				item.setImage(icon);
			} else if (mBDBrecord.domain.equals("HomeDomain") && mBDBrecord.path.equals("Library/Notes")) {
				Image icon = Util.loadImage(myWindow.getDisplay(), "res/notes16.png");
				item.setImage(icon);
			} else if (mBDBrecord.domain.equals("MediaDomain") && mBDBrecord.path.equals("Recordings")) {
				Image icon = Util.loadImage(myWindow.getDisplay(), "res/mic16.png");
				item.setImage(icon);
			} else if (children.size() > 0) {
				Image icon = Util.loadImage(myWindow.getDisplay(), "res/appdata16.png");
				item.setImage(icon);
			} else if (temporaryFile != null && temporaryFile.exists()) { // A file
				if (lowercase.endsWith(".plist")) {
					Image icon = Util.loadImage(myWindow.getDisplay(), "res/plist16.png");
					item.setImage(icon);
				} else if (lowercase.endsWith(".sqlite") || lowercase.endsWith(".db") || lowercase.endsWith(".sqlitedb")) {
					Image icon = Util.loadImage(myWindow.getDisplay(), "res/db16.png");
					item.setImage(icon);
				} else if (Util.isImage(lowercase)) {
					Image icon = Util.loadImage(myWindow.getDisplay(), "res/img16.png");
					item.setImage(icon);
				} else {
					Image icon = Util.loadImage(myWindow.getDisplay(), "res/file16.png");
					item.setImage(icon);
				}
			} else {
				Image icon = Util.loadImage(myWindow.getDisplay(), "res/filemissing16.png");
				item.setImage(icon);
				item.setText(1, "");
			}
			
			// Column packing is queued so it runs after the current SetData pass has set every
			// text.
			myWindow.getDisplay().asyncExec(new Runnable() {
				@Override public void run() {
					if (item.isDisposed())
						return;
					final TreeColumn[] cs = item.getParent().getColumns();
					for (TreeColumn c : cs)
						c.pack();
				}
			});
		}

		// Collapsed a node
		public void treeCollapsed(TreeEvent e) {
			// Collapsing needs no work beyond logging.
			System.out.println("Tree collapse");
		}

		// Expanded a node
		public void treeExpanded(TreeEvent e) {
			// Repacks columns after an expand, so newly shown names and sizes fit.
			System.out.println("Tree expand");
			final TreeItem item = (TreeItem) e.item;
			myWindow.getDisplay().asyncExec(new Runnable() {
				public void run() {
					TreeColumn[] cs = item.getParent().getColumns();
					for (TreeColumn c : cs)
						c.pack();
				}
			});
		}

		// User double-clicked on an item in the tree
		public void widgetDefaultSelected(SelectionEvent e) {
			// Double-click opens the file. Folders and records without a real file do nothing, and
			// two fixed label entries open a fixed page through interpretFile instead.
			System.out.println("widget default selected");
			if (e.item != null) {
				String s = null;
				String url = null;
				MBDB.Record mBDBrecord = null;

				TableItem[] bitems = myBackupsList.getSelection();
				if (bitems.length <= 0) return;
				final Long did = (Long) bitems[0].getData();

				if (!(e.item instanceof Item)) {
					return;
				}

				Item item = (Item) e.item;
				s = item.getText();
				if (s != null && (s.equals("Decipher TextMessage") || s.equals("Decipher VoiceMail"))) {
					url = "http://vendor.example";
				} else {
					mBDBrecord = (MBDB.Record) e.item.getData();
					// Records that are not backed-up files are folders and are ignored.
					if (!mBDBrecord.isBackedUpFile()) {
						return; // isFolder
					}
					if (fileFilter.getRealFile((Long) bitems[0].getData(), mBDBrecord) == null) {
						return;
					}
				}

				// Trial checks come before opening, so in trial mode neither files nor the fixed
				// pages open.
				if (Registration.isPerDeviceTrial()) {
					Main.dialogIt("You cannot open files in the trial. Please upgrade to the full version of " +
							Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				} else if (Registration.isTrialForUDID(getUDID(did))) {
					Main.dialogIt("You cannot open files for non-activated devices. Please right-click and activate " +
							fileFilter.getDeviceName((Long) bitems[0].getData()) + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
				} else if (mBDBrecord != null) {
					final MBDB.Record finalR = mBDBrecord;
					new Thread(new Runnable() {
						@Override public void run() {
							getKeybagAndInterpretFile(did, finalR);
						}
					}).start();
				} else if (url != null) {
					ScavengerFileFilter.interpretFile(s, url, myWindow);
				}
			}
		}
		
		/**
		 * Save is enabled for any node with children, and for a leaf only when its real file
		 * exists. No backup selected, or an item without a record, disables it.
		 */
		@Override public void widgetSelected(SelectionEvent e) {
			TableItem[] bitems = myBackupsList.getSelection();
			if (bitems != null && bitems.length <= 0) {
				saveButton.setEnabled(false);
				return;
			}
			if (e.item == null || e.item.getData() == null) {
				saveButton.setEnabled(false);
				return;
			}

			if (((TreeItem) e.item).getItemCount() > 0) {
				saveButton.setEnabled(true);
				return;
			}

			Long did = (Long) bitems[0].getData();
			MBDB.Record mBDBrecord = (MBDB.Record) e.item.getData();
			
			File f = fileFilter.getRealFile(did, mBDBrecord);
			if (f != null)
				saveButton.setEnabled(f.exists());
			else
				saveButton.setEnabled(false);
		}
		
	}
	
	/**
	 * Decrypts and opens one record, then reports the result code. It returns early when the
	 * password prompt is canceled, and shows a dedicated dialog when ManifestDB.stackTraceHasiOS10
	 * recognizes the failure.
	 */
	public void getKeybagAndInterpretFile(Long did, MBDB.Record r) {
		System.out.println("parsing keybag");
		
		// The keybag pair holds the parsed keybag and whether a password was asked for
		Keybag kb;
		ImmutablePair<Keybag, Boolean> keyPair = null;
		// Only records with an encryption key need the keybag; others get a pair with a null
		// keybag and a false flag.
		if (r.hasEncryptionKey()) {
			keyPair = fileFilter.parseKeybag(did, true);
			if (keyPair == null) {
				throw new RuntimeException("null keybag");
			}
			kb = keyPair.left;
			if (keyPair.right && kb == null) {
				System.out.println("Canceled");
				return;
			}
		} else {
			keyPair = new ImmutablePair<Keybag, Boolean>(null, false);
			kb = null;
		}
		
		int iRet = 0;

		try {
			iRet = fileFilter.interpretFile(r, did, kb, myWindow);
		} catch (Exception e) {
			if (ManifestDB.stackTraceHasiOS10(e)) {
				myWindow.getDisplay().asyncExec(new Runnable() {
					public void run() {
						Main.dialogIt(Util.getProductName() + " does not support encrypted iOS 10 backups yet. It will as soon as possible!",
								"iOS 10 Encrypted Backup", myWindow.getDisplay(), myWindow);
					}
				});
				return;
			} else
				throw new RuntimeException(e);
		}
		final int finalI = iRet;
		// Codes: 0 means success and shows nothing, -500 means no file in the backup, positive
		// means launching failed, any other negative means it was opened as text.
		if (iRet != 0) {
			// The dialog is skipped if the main window was disposed in the meantime.
			inMainThreadAsync(new Runnable() {
				@Override public void run() {
					Shell shell = ScavengerUI.this.myWindow;
					if (finalI == -500) {
						Main.dialogIt("There is no actual file in the backup!",
								"Oh no!", shell.getDisplay(), shell);
					} else if (finalI > 0)
						Main.dialogIt("Unable to open the file. Try using Save to save the file and then open it manually.", "Unable to launch file", shell.getDisplay(), shell);
					else if (finalI < 0)
						Main.dialogIt(Util.getProductName() + " could not find a program to open this file. You can Save it to use the program of your choice.\n",
								"Opened as Text File", shell.getDisplay(), shell);
				}
			}, new Composite[]{ScavengerUI.this.myWindow});
		}
	}

	/**
	 * Accepts only a ScavengerFileFilter and throws for any other filter. It copies the device map
	 * and sorted device list from it, then shows the start page.
	 */
	@Override
	public void updateWithDeviceInfo(BackupFileFilter filter) {
		if (filter instanceof ScavengerFileFilter) {
			ScavengerFileFilter scavFilter = (ScavengerFileFilter) filter;
			deviceInfoTable = scavFilter.getDeviceInfoMap();
			sortedDevices = scavFilter.getDevices();
		} else {
			throw new RuntimeException("Scavenger run without file filter");
		}

		this.fileFilter = (ScavengerFileFilter) filter;
		showStartScreen();
	}

	/**
	 * Fills summary row i for device did. The icon comes from the resource folder unless the
	 * summary supplies a file path, and disabled summaries are titled with a "Disabled " prefix.
	 */
	private void mapSummaryToTableItem(TableItem item, int i, Long did) {
		ScavengerSummary o = fileFilter.getSummaryItemsForDid(did).get(i);
		item.setText(o.getTitle());
		item.setData(o);
		Image image;
		String nonResourceImage = o.getNonResourceImage();
		if (nonResourceImage == null)
			image = Util.loadImage(item.getDisplay(), "res/" + o.getImageName());
		else
			image = Util.loadImageFromFile(item.getDisplay(), nonResourceImage);
		item.setImage(image);
		if (!o.isEnabled) {
			item.setText("Disabled " + o.getTitle());
		}
	}

	/**
	 * Clears both selections, empties the summary list and blanks the third pane.
	 */
	@Override
	protected void unselectEverything() {
		nothingSelected();
		myBackupsList.deselectAll();
		mySummaryList.deselectAll();
		mySummaryList.setItemCount(0);
	}

	/**
	 * Blanks whatever third-pane view exists without disposing the view itself. The gallery
	 * container's children are disposed, which includes the gallery and its buttons, while the
	 * container stays in place.
	 */
	private void nothingSelected() {
		if (mySpecialBrowser != null)
			mySpecialBrowser.setUrl("about:blank");
		if (myFileTree != null) {
			myFileTree.setData(null);
			myFileTree.deselectAll();
			myFileTree.setItemCount(0);
		}
		if (nebulaContainer != null) {
			for (Control c : nebulaContainer.getChildren())
				c.dispose();
		}
		saveButton.setEnabled(false);
	}

	/**
	 * Returns the first selected device id, or -1 after showing a dialog when nothing is selected.
	 * Callers test for a negative value.
	 */
	private Long getSelectedUDID() {
		TableItem[] items = myBackupsList.getSelection();
		if (items.length <= 0) {
			Main.dialogIt("Please ensure that you have a backup selected in the left-hand column.", "No Backup Selected!",
					myBackupsList.getDisplay(), null);
			return new Long(-1);
		}
		return (Long) items[0].getData();
	}

	/**
	 * Creates the browser pane on demand, which tears down a tree or gallery, then loads the URL
	 * and sets Save.
	 */
	private void displayUrlInBrowser(String url, boolean saveEnabled) {
		if (mySpecialBrowser == null)
			initializeBrowser(theForm);
		mySpecialBrowser.setUrl(url);
		saveButton.setEnabled(saveEnabled);
	}

	/**
	 * Reacts to a summary being picked. Disabled summaries veto the selection, and any exception
	 * goes to the crash reporter instead of propagating from the SWT event.
	 */
	private class SummaryListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				if (e.item == null)
					return;
				ScavengerSummary s = (ScavengerSummary) e.item.getData();
				System.out.println("Selected summary" + s);
				if (s == null)
					nothingSelected();
				else if (s.isEnabled()) {
					nothingSelected();
					fileTreeSelectedWithRoot(s);
				} else
					e.doit = false;
			} catch (Exception exc) {
				System.out.println("Caught at widget selected");
				Main.runCrashReporter(myWindow.getDisplay(), exc, false);
			}
		}
		
		/**
		 * Remembers the file as browserFile so a later save can copy it, then shows it with Save
		 * enabled.
		 */
		private void displayFileInBrowser(File f) throws MalformedURLException {
			if (f == null)
				return;
			String urlString = f.toURI().toURL().toString();		   
			ScavengerUI.this.browserFile = f;
			displayUrlInBrowser(urlString, true);
		}
		
		/**
		 * Clears an existing browser while new content is built; it does not create one.
		 */
		private void displayLoadingInBrowser() throws MalformedURLException {
			if (mySpecialBrowser != null)
				mySpecialBrowser.setUrl("about:blank");
		}
		
		/**
		 * Dispatches on summary type. HTML summaries render a file into the browser, file tree
		 * summaries fill the tree, and photo summaries fill the gallery, each on its own worker
		 * with a loading dialog.
		 */
		private void fileTreeSelectedWithRoot(final ScavengerSummary s) {
			nothingSelected();
			final Long did = getSelectedUDID();
			if (did != null && did >= 0) {
				try {
					displayLoadingInBrowser();
					
					final String udid = getUDID(did);
					final boolean isTrial = Registration.isTrialForUDID(udid);
					
					if (s instanceof ScavengerHTMLSummary) { // HTML summaries
						final ScavengerHTMLSummary summary = (ScavengerHTMLSummary) s;
						
						// Only summaries that support a loading bar get a dialog with a bar and a
						// matching callback; the others pass a null callback.
						boolean framed = summary.supportsLoadingBar();
						
						final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(),
								null, null, myWindow, true, !framed);
						
						final ProgressCallback pcb;
						if (framed) {
							final ProgressBar pb = Main.fetchPBFromLoading(loading);
							updateProgressBar(pb, 0);
							pcb = new ProgressCallback() {
								@Override public void setMax(int max) {
									setProgressBarMax(pb, max);
								}
								
								@Override public void incrementProgress(int progress) {
									incrementProgressBarProgress(pb, progress);
								}

								@Override public void resetProgress() {
									updateProgressBar(pb, 0);
								}
							};
						} else
							pcb = null;

						new Thread(new Runnable() {
							@Override public void run() {
								try {
									final File tempFile = new File(fileFilter.getBackupPath(did));
									if (summary.isEnabled) {
										Keybag kb;
										boolean didProceed = true;
										if (summary.requiresEncryption()) {
											ImmutablePair<Keybag, Boolean> keyPair = fileFilter.parseKeybag(did, true);
											kb = keyPair == null ? null : keyPair.left;
											if (keyPair == null) {
												new Exception("aah").printStackTrace();
											} else if (keyPair.right && kb == null) {
												didProceed = false;
											}
										} else
											kb = null;
										
										if (didProceed) {
											try {
												// The generated HTML file is displayed from the UI
												// thread. Save is then enabled unless the device is
												// in trial.
												final File htmlTempFile = summary.getHTMLForSummary(kb, isTrial, tempFile, udid, pcb);
												
												myWindow.getDisplay().asyncExec(new Runnable() {
													@Override public void run() {
														try {
															displayFileInBrowser(htmlTempFile);
															saveButton.setEnabled(!isTrial);
														} catch (Exception e) { throw new RuntimeException(e); }
													}
												});
											} catch (Throwable exc) {
												// Look for a SQLite failure anywhere in the cause chain
												SQLiteException sce = null;
												Throwable root = exc;
												while (root != null) {
													if (root instanceof SQLiteException) {
														sce = (SQLiteException) root;
														break;
													}
													root = root.getCause();
												}
												if (sce != null) {
													int resultCode = sce.getResultCode().code;
													myWindow.getDisplay().asyncExec(new Runnable() {
														@Override public void run() {
															Main.dialogIt(
																	Util.getProductName() + " was unable to read this file. " +
																			"Most likely it is encrypted and we don't have the correct decryption key.", "Broken Database File",
																			myWindow.getDisplay(), myWindow);
														}
													});
												} else {
													if (exc instanceof RuntimeException)
														throw (RuntimeException) exc;
													else
														throw new RuntimeException(exc);
												}
											}
										}
									}
								} catch (Exception exc) {
									// Failures that ManifestDB.stackTraceHasiOS10 recognizes get a
									// dialog; everything else is rethrown to the uncaught handler.
									if (ManifestDB.stackTraceHasiOS10(exc)) {
										myWindow.getDisplay().asyncExec(new Runnable() {
											public void run() {
												Main.dialogIt(Util.getProductName() + " does not support encrypted iOS 10 backups yet. It will as soon as possible!",
														"iOS 10 Encrypted Backup", myWindow.getDisplay(), myWindow);
											}
										});
									} else
										throw new RuntimeException(exc);
								} finally {
									// Posted from finally, so the loading dialog closes on
									// success, cancel and failure. The isDisposed check covers a
									// dialog that is already gone.
									myWindow.getDisplay().asyncExec(new Runnable() {
										@Override public void run() {
											try {
												if (loading != null && !loading.isDisposed()) {
													loading.close();
													loading.dispose();
												}
											} catch (Exception e) { throw new RuntimeException(e); }
										}
									});
								}
							}
						}).start();
						
					}
					else if (s instanceof ScavengerFileTreeSummary) {
						final ScavengerFileTreeSummary summary = (ScavengerFileTreeSummary) s;
						final Shell loading = Main.dialogIt(summary.getLoadingMessage(), summary.getLoadingTitle(), null, null, myWindow, true, true);
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									// Roots are computed off the UI thread. A null result shows
									// the tree error page in the browser instead of a tree.
									final ArrayList<Pair<MBDB.Record, String>> roots = fileFilter.computeChildrenFor(summary.getRoot(), did);
									myWindow.getDisplay().asyncExec(new Runnable() {
										@Override public void run() {
											try {
												if (roots != null) {
													if (myFileTree == null)
														initializeTree(theForm);
													myFileTree.setData(roots);
													myFileTree.setItemCount(roots.size());
													
													myFileTree.layout(true);
													theForm.layout(true);
		
													// Clearing browserFile routes the next save to the
													// file tree branch of saveIt.
													browserFile = null;
													saveButton.setEnabled(!isTrial);
												} else {
													displayUrlInBrowser("http://vendor.example/dbb_filetree_error.html", false);
												}
												loading.close();
												loading.dispose();
											} catch (Exception e) { throw new RuntimeException(e); }
										}
									});
								} catch (Exception e) { throw new RuntimeException(e); }
							}
						});
						thread.start();
					}
					else if (s instanceof ScavengerPhotoSummary) {
						final ScavengerPhotoSummary summary = (ScavengerPhotoSummary) s;
						// The photo loading dialog gets a progress bar and, further down, a Cancel
						// button added before the worker starts.
						final Shell loading = Main.dialogIt(s.getLoadingMessage(), s.getLoadingTitle(), null, null, myWindow, true, false);
						final ProgressBar pb = Main.fetchPBFromLoading(loading);
						updateProgressBar(pb, 0);
						final ProgressCallback pcb = new ProgressCallback() {
							@Override public void setMax(int max) {
								setProgressBarMax(pb, max);
							}
							
							@Override public void incrementProgress(int progress) {
								incrementProgressBarProgress(pb, progress);
							}

							@Override public void resetProgress() {
								updateProgressBar(pb, 0);
							}
						};

						final Thread setupThread = new Thread(new Runnable() {
							@Override public void run() {
								try {
									ImmutablePair<Keybag, Boolean> keyPair = fileFilter.parseKeybag(did, true);
									File tempFile = new File(fileFilter.getBackupPath(did));

									// Loads, filters and sorts the photo list with progress
									// reporting; a false result ends the setup.
									if (!summary.filterSortAndPrepare(keyPair == null ? null : keyPair.left, tempFile, pcb))
										return;

									final ImmutablePair<String, String>[] infoLabels = summary.getInfoLabels();
									
									// Interrupted by the Cancel button; Thread.interrupted also
									// clears the flag.
									if (Thread.interrupted())
										return;
									
									myWindow.getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											try {
												initializeNebulaGallery(theForm);
												final Display d = myWindow.getDisplay();
												final Gallery g = myGallery;
												
												// Info entries without a URL become plain labels,
												// and those with one become buttons that open it
												// externally.
												for (final ImmutablePair<String, String> info : infoLabels) {
													if (info.right == null)
														addLabelToGallery(info.left, g, false);
													else
														addButtonToGallery(info.left, new Listener() {
															@Override public void handleEvent(Event event) {
																Util.openURLInBrowser(info.right, true);
															}
														}, g, false);
												}
												
												// Trial devices get a button to register or to
												// activate the device instead of Save All. Its text
												// falls back to a generic label when the device has
												// no name.
												if (isTrial) {
													final HashMap<String,Object> devInfo = getInfoByUDID(udid);
													final String name = (String) devInfo.get("name");
													final String label;
													if (Registration.isPerDeviceTrial())
														label = "Register Decipher Backup Browser";
													else if (name == null)
														label = "Activate License for Device";
													else
														label = "Activate License for " + name;
													
													addButtonToGallery(label, new Listener() {
														@Override public void handleEvent(Event arg0) {
															if (Registration.isPerDeviceTrial()) {
																Registration.dialogForLicenseCode(myWindow, true, ScavengerUI.this);
															} else {
																String deviceLabel;
																if (name == null)
																	deviceLabel = "No Device Name";
																else
																	deviceLabel = name;
																deviceLabel += " " + devInfo.get("type");
																if (Registration.registerUDID(udid, deviceLabel,
																		myWindow, ScavengerUI.this)) {
																	reload();
																}
															}
														}
													}, g, false);
												} else {
													saveGalleryButton = addButtonToGallery("Save All", saveIt, g, false);
													
													if (isTrial)
														saveGalleryButton.setEnabled(false);
												}
												
												nebulaContainer.layout(false);

												// SetData pushes items onto the front and the loader
												// polls from the front, so the most recently
												// requested, usually visible, items get thumbnails
												// first.
												final LinkedBlockingDeque<ImmutablePair<MBDB.Record,GalleryItem>> workQueue = new LinkedBlockingDeque<ImmutablePair<MBDB.Record,GalleryItem>>();
												
												// Loads thumbnails for the queued gallery items
												new Thread(new Runnable() {
													@Override public void run() {
														try {
															// The loader thread runs until the display or this
															// gallery is disposed.
															while (!d.isDisposed() && g != null && !g.isDisposed()) {
																final ImmutablePair<MBDB.Record,GalleryItem> pair = workQueue.pollFirst(1, java.util.concurrent.TimeUnit.SECONDS); // Waits a second at most, so the loop sees the gallery disposed
																if (pair == null)
																	continue;
																final MBDB.Record r = pair.left;
																final GalleryItem item = pair.right;
																
																inMainThreadAsync(new Runnable() {
																	@Override public void run() {
																		if (g.isDisposed() || item.isDisposed())
																			return;
																		
																		// The thumbnail is built and attached on the UI
																		// thread. Each image is disposed together with its
																		// item, since SWT images hold native resources.
																		final Image itemImage = fileFilter.getSWTThumbnailImage(d, did, r.domain, r.path);
																		item.addDisposeListener(new DisposeListener() {
																			public void widgetDisposed(DisposeEvent e) {
																				itemImage.dispose();
																			}
																		});
																		
																		item.setImage(itemImage);
																	}
																}, new Composite[]{myWindow});
															}
														} catch (Exception e) { throw new RuntimeException(e); }
													}
												}).start();
												
												
												// Gallery children get a placeholder image and the
												// file's base name, then are queued for thumbnail
												// loading. The single top-level group is given one
												// child per photo.
												myGallery.addListener(SWT.SetData, new Listener() {
													@Override public void handleEvent(Event event) {
														GalleryItem item = (GalleryItem) event.item;
														int index;
														if (item.getParentItem() != null) {
															index = item.getParentItem().indexOf(item);
															item.setItemCount(0);
															item.setText("Item " + index);
															
															item.setImage(Util.loadImage(myWindow.getDisplay(), "res/browser_html/loading.png"));
															
															MBDB.Record r = summary.photoFiles.get(index);
															if (r.path != null) {
																// For example, "Media/DCIM/100APPLE/IMG_0001.JPG" is
																// labelled "IMG_0001".
																String baseName = FilenameUtils.getBaseName(r.path);
																item.setText(baseName);
															}
 
															try {
																workQueue.putFirst(new ImmutablePair<MBDB.Record,GalleryItem>(r, item));
															} catch (InterruptedException e) { throw new RuntimeException(e); }
														} else {
															index = myGallery.indexOf(item);
															item.setItemCount(summary.photoFiles.size());
															item.setText("Gallery " + index);
														}
														
														System.out.println("setData index " + index);
													}
												});
												
												
												// Removes all items when the gallery is disposed.
												myGallery.addDisposeListener(new DisposeListener() {
													public void widgetDisposed(DisposeEvent e) {
														((Gallery) e.getSource()).removeAll();
													}
												});
												
												myGallery.addSelectionListener(new SelectionAdapter() {

													@Override
													public void widgetDefaultSelected(SelectionEvent e) {
														// Double-clicking a photo opens it full size. Trial
														// devices are limited to indices 0 to 2.
														GalleryItem gi = (GalleryItem) e.item;
														if (gi.getParentItem() != null) {
															int indexI = gi.getParentItem().indexOf(gi);
															if (indexI >= 3 && isTrial) {
																Main.dialogIt("You can only open the first three full-size photos in the trial. Please upgrade to the full version of " +
																		Util.getProductName() + "!", "Not Allowed in Trial", myWindow.getDisplay(), myWindow);
															} else {
																final MBDB.Record r = summary.photoFiles.get(indexI);
																getKeybagAndInterpretFile(did, r);
															}
														}
													}
													
													@Override
													public void widgetSelected(SelectionEvent e) {
														if (saveGalleryButton != null) {
															int count = myGallery.getSelectionCount();
															if (count == 0)
																saveGalleryButton.setText("Save All");
															else if (count == 1)
																saveGalleryButton.setText("Save " + count + " Item");
															else
																saveGalleryButton.setText("Save " + count + " Items");
														}
													}
	
												});
												
												// One top-level group; SWT then asks for it, and its
												// children, through SetData.
												myGallery.setItemCount(1);
												
												saveButton.setEnabled(!isTrial);
											} catch (Exception e) { throw new RuntimeException(e); }
											
											if (Thread.interrupted())
												return;
											
											if (!loading.isDisposed()) {
												loading.close();
												loading.dispose();
											}
										}
									});
								} catch (Exception e) {
									System.out.println("Filter sort try: " + e);
									throw new RuntimeException(e);
								}
							}
						});
						

						// Cancel interrupts the setup worker, which checks the flag after
						// preparation, and closes the dialog.
						Button cancelButton = new Button(loading, SWT.PUSH);
						cancelButton.setText("Cancel");
						cancelButton.addSelectionListener(new SelectionAdapter() {
							@Override public void widgetSelected(SelectionEvent e) {
								setupThread.interrupt();
								loading.close();
							}
						});
						
						GridData gd2 = new GridData();
						gd2.horizontalSpan = 2;
						gd2.horizontalAlignment = SWT.CENTER;
						cancelButton.setLayoutData(gd2);
						// Repacks the dialog so the added button fits before the worker starts.
						loading.pack();
						
						setupThread.start();
					}
				} catch (Exception e) {
					System.out.println("Caught at file tree selected");
					throw new RuntimeException(e);
				}
			}
		}
	
	}

	/**
	 * Shows a save dialog that asks before overwriting. It starts in the last folder used and adds
	 * a vCard filter for .vcf names. The folder is stored even on cancel, and null is returned on
	 * cancel.
	 */
	protected String getSavePath(String defaultFileName) {
		String startDir = (String) Preferences.getPreferenceItem("saveLocation", System.getProperty("user.home"));
		FileDialog savePlace = new FileDialog(myWindow, SWT.SAVE);
		savePlace.setOverwrite(true);
		savePlace.setFilterPath(startDir);
		savePlace.setFileName(defaultFileName);
		if (defaultFileName != null && defaultFileName.endsWith(".vcf")) {
			savePlace.setFilterNames(new String[] {"VCard File (*.vcf)"});
			savePlace.setFilterExtensions(new String []{"*.vcf"});
		}
		String fileToSave = savePlace.open();
		Preferences.setPreferenceItem("saveLocation", savePlace.getFilterPath());
		return fileToSave;
	}

	/**
	 * Writes everything from the doctype to the opened page and content divs. The caller must
	 * close them with "</div></div></body></html>", as getTrialOnly does.
	 */
	private void writeHTMLHeaders(BufferedWriter bWriter, boolean jQuery) throws Exception {
		writeHTMLDocHeader(bWriter);
		
		// jQuery Mobile
		if (jQuery)
			bWriter.write("<link rel=\"stylesheet\" href=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.css\" />");
		bWriter.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js\"></script>\n");
		if (jQuery)
			bWriter.write("<script src=\"https://ajax.aspnetcdn.com/ajax/jquery.mobile/1.1.0/jquery.mobile-1.1.0.min.js\"></script>");

		writeFloatingFooterHeader(bWriter);
		
		// After the document is ready, each image's delayedsrc attribute is copied into src, so
		// images load only after the page renders.
		bWriter.write("<script>$(document).ready(function() { $('img[delayedsrc]').each(function(){$(this).attr('src', $(this).attr('delayedsrc')); }); })</script>");
		bWriter.write("<style type=\"text/css\">  <!-- /* Credits: BitRepository.com */   /* Pagination DIV */ #pg { margin:0;  background-color: #FFFFFF;  text-align: center; font-size: 10px;  margin-bottom: 5px; border-radius:0; -webkit-border-radius:0; -moz-border-radius:0; padding: 10px; }  /* Pagination Link */  #pg a { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #dddddd; padding: 3px; -webkit-border-radius: 3px; display:inline;  width:auto;  }  #pg a:hover { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #A7A7A7; background-color: white; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Current Page */  #pg a.current { font-size: 10px; text-decoration: none; color: #000000; border: 1px solid #336699; background-color: #F5F7FA; padding: 3px; -webkit-border-radius: 3px; }  /* Pagination Disabled Page */  #pg span.disabled { font-size: 10px; text-decoration: none; color: #C6C7C7; border: 1px solid #C6C7C7; background-color: white; padding: 3px; -webkit-border-radius: 3px; // Rounds the corners; Works for Mozilla only } --> </style>");
		
		bWriter.write("<style type=\"text/css\"> body {font-family:arial, sans-serif;} </style>");
		
		bWriter.write("</head><body>");
		bWriter.write("<div data-role=\"page\" data-theme=\"d\" data-ajax=\"false\"><div data-role=\"content\" class=\"ui-content\" role=\"main\">");

		
	}

	/**
	 * Declares UTF-8 to match the writer the callers open.
	 */
	private void writeHTMLDocHeader(BufferedWriter bWriter) throws IOException {
		bWriter.write("<!DOCTYPE html><head>");
		bWriter.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
	}

	/**
	 * The footer starts hidden (display:none); showFloatingFooter reveals it once loading
	 * completes.
	 */
	private void writeFloatingFooterHeader(BufferedWriter bWriter) throws IOException {
		bWriter.write("<style type=\"text/css\">#footer { position:fixed;left:0px;bottom:0px;width:100%;background:#ededed;border-top-style: solid;border-top-color: darkgray;border-top-width: 1px;font-size: small; display:none;}/* IE 6 */* html #footer {position:absolute;top:expression((0-(footer.offsetHeight)+(document.documentElement.clientHeight ? document.documentElement.clientHeight : document.body.clientHeight)+(ignoreMe = document.documentElement.scrollTop ? document.documentElement.scrollTop : document.body.scrollTop))+'px');}</style>");
	}
	
	private void showFloatingFooter() {
		mySpecialBrowser.execute("$('#footer').show();");
	}
	
	/**
	 * Writes a trial notice page to a temporary file that is deleted when the JVM exits.
	 */
	private File getTrialOnly() throws Exception {
		File tempFile2 = File.createTempFile("trial", ".html");
		tempFile2.deleteOnExit();
		BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile2),Charset.forName("UTF-8")));
		
		writeHTMLHeaders(bWriter, true);

		bWriter.write("This feature is available in the full version of Decipher BackupBrowser only. Please register by pressing Register the button above!");
		
		bWriter.write("</div></div></body></html>");
		bWriter.close();
		return tempFile2;
	}

	/**
	 * Returns null as "", email addresses unchanged, otherwise the digits read from the end. Once
	 * six are collected and any character remains, a "%" is prefixed. For example, "555-123456"
	 * gives "%123456", while "123456" returns "123456" without the prefix.
	 */
	public static String getPhoneSuffix(String number) {
		if (number == null)
			return "";
		
		if (number.indexOf('@') >= 0) // Email address, let it through
			return number;
		
		String result = "";
		for (int i = number.length() -1; i >= 0; i--) {
			if (result.length() == 6) {
				result = "%" + result;
				break;
			}
			char c = number.charAt(i);
			if (Character.isDigit(c))
				result = c + result;
		}
		return result;
	}

	/**
	 * Null and the empty string both count as missing.
	 */
	public static boolean isUsefulString(String firstName) {
		return firstName != null && firstName.length() > 0;
	}

	/**
	 * Joins first and middle with spaces and puts last in parentheses after them. For example,
	 * "Ann","B","Cole" gives "Ann B (Cole)", and only "Cole" gives "Cole". With no usable part,
	 * alt is returned as is.
	 */
	private String formatDisplayName(String first, String middle, String last, String alt) {
		String result = "";
		boolean hasParts = false;
		
		if (isUsefulString(first)) {
			result = first;
			hasParts = true;
		}
		if (isUsefulString(middle)) {
			if (hasParts) result += " ";
			result += middle;
			hasParts = true;
		}
		if (isUsefulString(last)) {
			if (hasParts)
				result += " (" + last + ")";
			else
				result += last;
			hasParts = true;
		}
		
		if (!hasParts)
			result = alt;
		
		return result;
	}

	/**
	 * Registered under a name so page JavaScript can call it with (domain, path) and receive
	 * fileFilter's thumbnail for the selected device. With no device selected, getSelectedUDID
	 * shows its dialog and passes -1.
	 */
	class CustomFunction extends BrowserFunction {

		CustomFunction(Browser browser, String name) {
			super(browser, name);
		}

		public Object function(Object[] arguments) {
			String domain = (String) arguments[0];
			String path = (String) arguments[1];

			Long did = getSelectedUDID();
			return fileFilter.getThumbnailImage(did, domain, path);
		}
	}
	
}
