/*
 * Starts an SWT desktop tool and runs its whole user interface session from the Main constructor.
 * main settles the WebKit flag, passes a log path to PDB with a flush on shutdown, and prints an
 * environment report. The constructor picks a backup file filter and a main window from
 * Kind.softwareKind, then loads backups on a worker thread. That thread hands window work back to
 * the UI thread through Display.asyncExec while the constructor pumps events until the main shell
 * closes; then preferences are saved and the display disposed. The dialogIt overloads all end in
 * one modal message-dialog builder.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Main {

	Display display;
	SplitterI mainWindow;
	
	/**
	 * Window icons for the current product kind, set once by the constructor and applied by
	 * dialogIt to every dialog, so dialogIt relies on the constructor having run first.
	 */
	static Image[] icons;
	
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_FILE = false;
	
	public static final boolean REMOVALS_FOR_EL_CAP = true;
	
	/**
	 * Not final because check_webkit clears it. print_system_information reads it to decide
	 * whether to print Windows registry version values.
	 */
	public static boolean USE_WEBKIT = true;
	
	public static final boolean CLEAR_DATA = false;
	
	public static final boolean SYNC_MOTION = false;
	
	/**
	 * Standalone check that an SWT Browser with the WEBKIT style can be created. It opens a shell
	 * on a fixed page and pumps events until that shell closes. If creation throws SWTError, the
	 * message is printed and the display disposed before returning.
	 */
	public static void main2(final String[] args) {
		final Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setText("WebKit");
		Browser browser;
		try {
			browser = new Browser(shell, SWT.WEBKIT);
		} catch (SWTError e) {
			System.out.println("Could not instantiate Browser: " + e.getMessage());
			display.dispose();
			return;
		}
		shell.open();
		browser.setUrl("http://webkit.org");
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
	
	/**
	 * Any argument, whatever its text, turns USE_WEBKIT off; with no arguments the default true
	 * stays. Example: one argument prints "Not using webkit: 1".
	 */
	public static void check_webkit(String[] args) {
		if(args.length > 0)  // Override for WebKit
		{
			System.out.println("Not using webkit: " + args.length);
			USE_WEBKIT = false;
		}
	}
	
	/**
	 * Hands PDB.remapOut the path of log.txt inside the directory from PDB.getDecipherAppDir, then
	 * registers the shutdown flush. main calls this before the environment report is printed.
	 */
	public static void setup_logfiles()
	{
		PDB.remapOut(PDB.getDecipherAppDir() + File.separator + "log.txt");
		flush_log_on_shutdown();
	}
	
	/**
	 * Prints in order: OS, Java runtime, class path, the main thread, the WebKit flag, each
	 * argument on its own line, registry values, JVM memory, the product version, the library path
	 * and the SWT platform and version.
	 */
	public static void print_system_information(String[] args) {
		System.out.println("Running on "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch")+" -- Java version "+System.getProperty("java.version"));
		System.out.println(System.getProperty("java.home"));
		System.out.print("Class path: ");
		System.out.println(System.getProperty("java.class.path"));
		
		Thread thread = Thread.currentThread();
		System.out.println("mainthread: "+thread.getName()+" "+thread.getId()+" "+thread);
		
		System.out.println("Using webkit: " + USE_WEBKIT);
		
		for(String arg : args)
			System.out.println(arg);

		// Print Internet Explorer version information
		if(!Util.isMac() && !USE_WEBKIT) {
			// Registry reads happen only off Mac with WebKit off. The six reads share one try, so
			// the first exception is printed and the remaining reads are skipped.
			try {
				// Find the Internet Explorer version
				String IEVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Internet Explorer", "Version");
				System.out.println("IE Version: " + IEVersion);
				
				// Find the service version of Internet Explorer
				String IESrcVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Internet Explorer", "svcVersion");
				System.out.println("IE srcVersion: " + IESrcVersion);
				
				/*
				 * Apple Safari InstallDir + Version
				 */
				System.out.println(WinRegistry.readString(
		                WinRegistry.HKEY_LOCAL_MACHINE,
		                "SOFTWARE\\Apple Computer, Inc.\\Safari", 
		                "InstallDir"));
				System.out.println(WinRegistry.readString(
		                WinRegistry.HKEY_LOCAL_MACHINE,
		                "SOFTWARE\\Apple Computer, Inc.\\Safari", 
		                "Version"));
				
				/*
				 * Apple Application Support InstallDir + Version -- under Apple Inc. and not Apple Computer, Inc.
				 */
				System.out.println(WinRegistry.readString(
		                WinRegistry.HKEY_LOCAL_MACHINE,
		                "SOFTWARE\\Apple Inc.\\Apple Application Support", 
		                "InstallDir"));
				System.out.println(WinRegistry.readString(
		                WinRegistry.HKEY_LOCAL_MACHINE,
		                "SOFTWARE\\Apple Inc.\\Apple Application Support", 
		                "Version"));
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		
		// Print memory information
		System.out.println("Total JVM memory upon launch: " + Runtime.getRuntime().totalMemory() + "\nMaximum JVM memory: " + Runtime.getRuntime().maxMemory());
		
		// Print the product and version
		System.out.println(Util.getVersionString());
		
		System.out.println("java.library.path: " + System.getProperty("java.library.path"));
		System.out.println("sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
        System.out.println("swt platform: " + SWT.getPlatform());
        System.out.println("swt version: " + SWT.getVersion());
        System.out.println("Ext dirs: " + System.getProperty("java.ext.dirs"));
	}

	/**
	 * The hook thread runs when the JVM shuts down, including through the System.exit calls in
	 * this class. It flushes System.out first and then calls PDB.flushOut.
	 */
	public static void flush_log_on_shutdown ()
	{
		Runtime.getRuntime().addShutdownHook(new Thread() {
		    public void run() {
			System.out.println("Shut down hook");
			System.out.flush();
			PDB.flushOut();
		    } 
		});
		System.out.println("Shutdown hook attached");
	}	
	
	/**
	 * Order matters: the WebKit flag is settled before the report prints it, and the log path is
	 * set before the report. Any Throwable escaping the constructor, which holds the entire UI
	 * session, is printed here instead of leaving main uncaught.
	 */
	public static void main(String[] args) {
		
		check_webkit(args);
		setup_logfiles();
		print_system_information(args);

		try {
			new Main();
		} catch (Throwable t) {
			System.out.println("crash during main construction " + t);
			t.printStackTrace();
		}
	}

	public Main() {
		try {
			// If SWT's native library cannot be linked, the process exits with status 0 before any
			// icon or window exists.
			display = Display.getDefault();
		} catch(UnsatisfiedLinkError e) {
			System.out.println("unsatisfied link error: " + e);
			System.exit(0);
		}

		// Must precede any dialogIt call, including the crash reporter paths below. getIcons
		// throws for kinds without an icon set.
		icons = getIcons(display);
		
		Registration.setupProxyFromPreferences();

		PDB lpdb = null;
		BackupFileFilter filter = null;
		try {
			// VOICEMAIL gets a PDBVM that serves as both filter and database, and the default
			// branch does the same with a plain PDB. The other listed kinds get only a filter, so
			// lpdb stays null and the worker skips updateWithPDB.
			switch(Kind.softwareKind) {
				case VOICEMAIL:
					filter = new PDBVM();
					lpdb=(PDB)filter;
					break;
				
				case TMATTACH:
				case SCAVENGER:
				case ADDRESSBOOK:
					filter = new ScavengerFileFilter();
					break;
					
				case WHATSAPP:
					filter = new WhatsAppFileFilter();
					break;
					
				case PLTOOL:
					filter = new PowerlogFileFilter();
					break;
					
				default:
					lpdb = new PDB();
					filter = lpdb;
					break;
			}
		} catch (Exception e) {
			// async false shows the crash window inline and then exits the process, so a failed
			// filter construction never reaches window setup.
			runCrashReporter(display, e, false);
		}
		
		final PDB pdb = lpdb;
		final BackupFileFilter fileFilter = filter;
		if(fileFilter==null)
			runCrashReporter(display, new Exception("Unexpected null file filter"), false);
		
		try {
			switch(Kind.softwareKind) {
				case VOICEMAIL:
					mainWindow = new SplitterVM(display);
					break;
					
				case TMATTACH:
				case SCAVENGER:
				case ADDRESSBOOK:
				case WHATSAPP:
					mainWindow = new ScavengerUI(display);
					break;
					
				case PLTOOL:
					mainWindow = new BatteryUI(display);
					break;
				
				case TEXTMESSAGE:
					mainWindow = new Splitter(display);
					break;
			}
			
			// The loading dialog is shown before the worker starts. The BackupLoader built from it
			// receives the loading text and progress while backups load.
			final LoadingDialog loadedBackups = new LoadingDialog(display);
			loadedBackups.show();
			final BackupLoader loader = new BackupLoader(loadedBackups);
			
			// Read on the UI thread up front; the event loop below runs until this shell is
			// disposed.
			final Shell shell = mainWindow.getShell();
			setup_osx_listeners(display, mainWindow);
			// Keeps the slow backup load off the UI thread. After loading, the PDB and device info
			// go to the window from this thread, and progress is appended twice by 3. The refresh
			// and show steps are queued with asyncExec, which runs runnables in queue order, so
			// refresh always runs before show.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					boolean  succeeded = false;
					try {
						loader.loadBackups(fileFilter);
						succeeded = true;
						if(pdb!=null) mainWindow.updateWithPDB(pdb);
						mainWindow.updateWithDeviceInfo(fileFilter);
						LoadingDialog.appendProgress(3);
						LoadingDialog.appendProgress(3);
						display.asyncExec(new Runnable() {
							public void run() {
								try {
									// Wrapping lets a checked exception leave the runnable. It
									// then propagates out of readAndDispatch in the event loop
									// below, where the surrounding catch reports it.
									mainWindow.refreshAllFromPDB();
								} catch(Exception e) {
									throw new RuntimeException(e);
								}
							}
						});

						loadedBackups.appendText("Finished importing backups into " + Util.getVersionString() + ".");
						loadedBackups.jumpToDone();

						Main.this.display.asyncExec(new Runnable() {
							public void run() {
								try {
									// Shows the window only after the earlier refresh runnable has
									// run, then starts the update check with the main shell as
									// parent. Any failure goes to the queued crash reporter.
									mainWindow.show();
									Util.doUpdateCheck(false, false, mainWindow.getShell());
								} catch(Throwable e) {
									Main.runCrashReporter(display, e);
								}
							}
						});
					} catch(Throwable e) { 
						// Dropping the window reference before reporting also makes the finally
						// block skip the like box.
						if (e instanceof OutOfMemoryError) {
							mainWindow = null;
						}
						Main.runCrashReporter(display, e); 
					} finally { 
						// The like box is queued whenever loadBackups returned, even if a later
						// step in the try block threw. It is skipped when loading itself failed
						// and after an OutOfMemoryError, which dropped the main window.
						if (succeeded && mainWindow != null) {
							mainWindow.getShell().getDisplay().asyncExec(new Runnable() {
								public void run() {
									try {
										// Checked when the runnable runs, since the main window
										// may have been closed between queueing and execution.
										if(!mainWindow.getShell().isDisposed()) {
											// Show the like box
											Util.doLikeSuggest();
										}
									} catch(Throwable e) {
										Main.runCrashReporter(display, e);
									}
								}
							});
						}
					}
				}
			});
			thread.start();
			
			// Queued runnables from the worker only execute inside this loop, because
			// readAndDispatch runs them on the UI thread.
			while(!shell.isDisposed()) {
				if (! display.readAndDispatch())
					display.sleep();
			}
		} catch(Throwable e) { 
			System.out.println("caught in main loop: "+e); 
			e.printStackTrace();
			
			Main.runCrashReporter(display, e);
		}
		
		/*
		 * Save preferences before exiting
		 */
		try {
			// Reached whether the loop ended normally or through the catch above, so preferences
			// are saved on both paths.
			Preferences.savePreferencesInfo();
		} catch(Throwable e) { 
			System.out.println("caught for main preference save: "+e); 
			e.printStackTrace();
			
			Main.runCrashReporter(display, e);
		}
		
		
		display.dispose();
	}
	/**
	 * Default path: queues the reporter without exiting. This is usable from the worker thread
	 * because only asyncExec touches the display.
	 */
	public static void runCrashReporter(final Display display, final Throwable t) {
		runCrashReporter(display, t, true);			
	}

	/**
	 * With async true, the reporter window runs its own nested event loop inside a queued
	 * runnable. With async false, that nested loop runs on the calling thread, which must be the
	 * UI thread, and the process exits with status 0 once the reporter shell is disposed.
	 */
	public static void runCrashReporter(final Display display, final Throwable t, boolean async) {
		if(async) {
			display.asyncExec(new Runnable() {
				public void run() {
					CrashReporter cr = new CrashReporter(display, t);
					cr.show();
					Shell shell = cr.getShell();
					while(!shell.isDisposed()) {
						if (! display.readAndDispatch())
							display.sleep();
					}
				}					
			});
		} else {
			CrashReporter cr = new CrashReporter(display, t);
			cr.show();
			Shell shell = cr.getShell();
			while(!shell.isDisposed()) {
				if (! display.readAndDispatch())
					display.sleep();
			}
			System.exit(0);			
		}
	}
	
	/**
	 * Mac only: hooks Quit, About and Preferences in the application menu. Quit saves preferences
	 * and exits directly, without the constructor's own save and dispose steps.
	 */
	public static void setup_osx_listeners(final Display display, final SplitterI mainWindow) {

		if(Util.isMac()) {
			Listener quitListener = new Listener() {
				public void handleEvent(Event e) {
					Preferences.savePreferencesInfo();
					
					System.exit(0);
				}
			};
			Listener aboutListener = new Listener() {
				public void handleEvent(Event e) {
					about(display);
				}
			};
			Listener prefListener = new Listener() {
				public void handleEvent(Event e) {
					preferences(display, mainWindow);
				}
			};
			CocoaUIEnhancer cue;
			// VOICEMAIL and SCAVENGER pass fixed application names; every other kind uses
			// Util.getProductName().
			switch(Kind.softwareKind) {
				case VOICEMAIL:
					cue=new CocoaUIEnhancer("Acme VoiceMail");
					break;
				case SCAVENGER:
					cue=new CocoaUIEnhancer("Acme BackupBrowser");
					break;
				case ADDRESSBOOK:
					cue=new CocoaUIEnhancer(Util.getProductName());
					break;
				default:
					cue=new CocoaUIEnhancer(Util.getProductName());
			}
			cue.hookApplicationMenu(display, quitListener, aboutListener, prefListener);
		}
	}
	
    /**
     * System.exit does not return normally, so the return statement is never reached.
     */
    public boolean quit() {
		System.exit(0);
		return true;
    }
	/**
	 * Shows a plain notice when there is no window or when triggerPreferences returns false.
	 */
	public static void preferences(final Display display, final SplitterI splitter) {
		boolean success = false;
		if(splitter!=null) {
			success = splitter.triggerPreferences();
		} 
		if(!success) {
			dialogIt("There are currently no preferences!", "Preferences", display, null);
		}
	}

	/**
	 * Searches only direct children and returns the first ProgressBar, or null. This matches
	 * dialogIt, which places its progress bar straight on the dialog shell.
	 */
	public static ProgressBar fetchPBFromLoading(Shell shell) {
		Control[] children = shell.getChildren();
		for(int i = 0; i<children.length; ++i) {
			if(children[i] instanceof ProgressBar) {
				return (ProgressBar)children[i];
			}
		}
		return null;
	}
	
	/**
	 * Same direct-child search for the first Text. In a dialogIt dialog, that is the read-only
	 * message body.
	 */
	public static Text fetchTextFromLoading(Shell shell) {
		Control[] children = shell.getChildren();
		for(int i = 0; i<children.length; ++i) {
			if(children[i] instanceof Text) {
				return (Text)children[i];
			}
		}
		return null;
	}
	
	/**
	 * Created once, from the first message field's font resized to 14 on Mac or 12 elsewhere, then
	 * reused by every later dialog.
	 */
	private static Font dialogBodyFont;
	/**
	 * The overloads fill in defaults and end in the ten-argument builder: no OK callback, no
	 * progress bar, x and y of 0 meaning computed size, and no help button.
	 */
	public static Shell dialogIt(final String msg, final String title, final Display display, final Shell parent) {
		return dialogIt(msg, title, display, null, parent);
	}

	public static Shell dialogIt(final String msg, final String title, final Display display, DialogResponder dr, final Shell parent) {
		return dialogIt(msg, title, display, dr, parent, false, false);
	}
	
	/**
	 * Callback for the OK button and, in the help overload, for the help button.
	 */
	public static interface DialogResponder {
		public void okPressed();
	}
	
	public static Shell dialogIt(final String msg, final String title, final Display display,
			final DialogResponder dr, final DialogResponder help, final Shell parent)
	{
		return dialogIt(msg, title, display, dr, parent, false, false, 0, 0, help);
	}
	
	public static Shell dialogIt(final String msg, final String title, final Display display, final DialogResponder dr, final Shell parent, final boolean showProgress, final boolean indeterminate) {
		return dialogIt(msg, title, display, dr, parent, showProgress, indeterminate, 0, 0);
	}
	
	public static Shell dialogIt(final String msg, final String title, final Display display, final DialogResponder dr, final Shell parent, final boolean showProgress, final boolean indeterminate, final int x, final int y) {
		return dialogIt(msg, title, display, dr, parent, showProgress, indeterminate, x, y, null);
	}
	
	public static Shell dialogIt(final String msg, final String title, final Display incdisplay, final DialogResponder dr, final Shell parent, 
			final boolean showProgress, final boolean indeterminate, final int x, final int y,
			final DialogResponder help)
	{
		// The display comes from the parent when none is passed. Failing that, a RuntimeException
		// is thrown.
		Display display = incdisplay;
		if(display==null)
			display = parent.getDisplay();
		if(display==null) {
			System.out.println("display is null! "+parent);
			throw new RuntimeException("theDisplay is still null! parent:"+parent);
		}
		
		// Requested size is 450 by 200 on Mac or 450 by 250 elsewhere. The returned bounds give
		// the position always, and the size unless x is nonzero.
		Rectangle bounds = Util.calculateWindowLocation(parent, display, 450, Util.isMac()?200:250);
		
		final Shell dialog;
		if(parent==null) dialog = new Shell(display, SWT.PRIMARY_MODAL | SWT.TITLE | SWT.BORDER);
		else dialog = new Shell(parent, SWT.PRIMARY_MODAL | SWT.TITLE | SWT.BORDER);
		dialog.setText(title);
		dialog.setSize(bounds.width, bounds.height);
		
		// Two-column grid: an empty label spans the top row. The icon sits in column one and the
		// message in column two, each spanning two rows. Below them comes either a full-width
		// progress bar or the button row.
		GridLayout grid = new GridLayout();
		grid.numColumns=2;
		dialog.setLayout(grid);
		dialog.setImages(icons);
		
		Label topRow = new Label(dialog, SWT.NONE);
		GridData gdspans = new GridData();
		gdspans.horizontalSpan=2;
		topRow.setLayoutData(gdspans);
		{
			// This is the icon label
			Label iconLabel = new Label(dialog, SWT.NONE);
			// Kinds without a case get no image, but the icon label still keeps its 100-pixel
			// width hint.
			switch(Kind.softwareKind) {
			case VOICEMAIL:
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_vm.png"));
				break;
			case TMATTACH:
			case TEXTMESSAGE:
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon.png"));
				break;
			case SCAVENGER:
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_bb.png"));
				break;
			case ADDRESSBOOK: 
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_cb.png"));
				break;
			case WHATSAPP: 
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_wa.png"));
				break;
			case REPAIR: 
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_br.png"));
				break;
			case CLEANER: 
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_pr.png"));
				break;
			case ACTIVITY: 
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_at.png"));
				break;
			case REFRESH: 
				iconLabel.setImage(Util.loadImage(display, "res/dialog_icon_pr.png"));
				break;
			}
			GridData gdplus = new GridData();
			gdplus.verticalAlignment = SWT.BEGINNING;
			gdplus.grabExcessVerticalSpace=true;
			gdplus.grabExcessHorizontalSpace=false;
			gdplus.horizontalAlignment = SWT.FILL;
			gdplus.horizontalSpan = 1;
			gdplus.verticalSpan = 2;
			gdplus.widthHint = 100;
			iconLabel.setLayoutData(gdplus);
			
			// Set up a text field for the body message
			Text text = new Text(dialog, SWT.WRAP | SWT.H_SCROLL | SWT.READ_ONLY | SWT.LEFT);
			text.append(msg);
			if(dialogBodyFont==null) {
				if(Util.isMac()) {
					FontData[] fd = text.getFont().getFontData();
					for(int i = 0; i<fd.length; ++i) {
						fd[i].setHeight(14);
					}
					dialogBodyFont = new Font(display, fd);
				} else {
					FontData[] fd = text.getFont().getFontData();
					for(int i = 0; i<fd.length; ++i) {
						fd[i].setHeight(12);
					}
					dialogBodyFont = new Font(display, fd);
				}
			}
			text.setFont(dialogBodyFont);
			GridData gdtext = new GridData();
			gdtext.verticalAlignment = GridData.FILL;
			gdtext.grabExcessVerticalSpace = true;
			
			gdtext.horizontalAlignment = SWT.FILL;
			gdtext.horizontalSpan = 1;
			gdtext.verticalSpan = 2;
			gdtext.grabExcessHorizontalSpace = true;
			
			text.setLayoutData(gdtext);
			
			text.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			text.setEditable(false);
		}
		
		// With showProgress there is no OK button, and the shell style has no CLOSE bit, so the
		// caller must close the dialog. fetchPBFromLoading can find the bar.
		if(showProgress) {
			ProgressBar pb= new ProgressBar(dialog, indeterminate?SWT.INDETERMINATE:SWT.NONE);
			GridData gdpb = new GridData();
			gdpb.grabExcessHorizontalSpace=true;
			gdpb.horizontalAlignment = SWT.FILL;
			gdpb.horizontalSpan = 2;
			pb.setLayoutData(gdpb);
		} else {
			Button okay = new Button(dialog, SWT.PUSH);
			okay.setText("    Ok    ");
			// The dialog is closed before the callback runs, so okPressed can open another dialog
			// without stacking on this one.
			okay.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					dialog.close();
					if(dr!=null) dr.okPressed();
				}
			});
			okay.forceFocus();
			GridData gdok = new GridData();
			gdok.horizontalSpan=1;
			// Without a help button, OK spans both columns and sits at the right end. With one, OK
			// fills column one and the help button takes column two.
			if(help!=null) {
				gdok.horizontalAlignment = SWT.FILL;
			} else {
				gdok.horizontalSpan = 2;
				gdok.horizontalAlignment = SWT.END;
			}
			okay.setLayoutData(gdok);
			
			if(help!=null) {
				Button helpButton = new Button(dialog, SWT.PUSH);
				helpButton.setText("  More about Activations  ");
				helpButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						help.okPressed();
					}
				});
				GridData gdhelp = new GridData();
				gdhelp.horizontalAlignment = GridData.END;
				gdhelp.horizontalSpan = 1;
				helpButton.setLayoutData(gdhelp);
			}
		}
		// pack lays out the children first, then the size is overridden. Example: x=0 keeps the
		// calculated bounds size, while x=600,y=300 forces 600 by 300; y is ignored whenever x is
		// 0.
		dialog.pack();
		if(x==0) dialog.setSize(bounds.width, bounds.height);
		else dialog.setSize(x, y);
		dialog.setLocation(bounds.x, bounds.y);
		// An SWTException from open is only printed, and the dialog is still returned.
		try {
			dialog.open();
		} catch(SWTException s) {
			System.out.println(s);
			s.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Builds the About text with the current calendar year and shows it in a plain dialog with no
	 * parent.
	 */
	public static void about(Display display) {
		StringBuilder sb = new StringBuilder(150);
		sb.append(Util.getProductName());
		sb.append("\nCopyright ");
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		sb.append(""+year);
		sb.append(" Acme Media, LLC.\nhttps://acme-tools.example\ninfo@acme-media.example");
		String buffer = sb.toString();
		Main.dialogIt(buffer, "About", display, null);		
	}

	/**
	 * Acts only for TEXTMESSAGE and only when the database file exists. It copies the file to
	 * db_backup.sqlite, writes the current epoch milliseconds to cleanupdtm.dat, then runs
	 * PDB.nastyDBCleanup40. Any Throwable is swallowed, so a failure at one step silently skips
	 * the steps after it.
	 */
	public void nastyDBCleanup40Runner(LoadingDialog loadingDialog, PDB lpdb) {
		switch(Kind.softwareKind) {
			case TEXTMESSAGE:
				try {
					File clean40 = new File(PDB.decipherAppDir+File.separator+"cleanupdtm.dat");
					File dbfile = PDB.dbFile();
					if(dbfile.exists()) {
						loadingDialog.appendText("Updating database... this will only happen once.");
						PDB.copyFile(dbfile, new File(PDB.decipherAppDir+File.separator+"db_backup.sqlite"));
						loadingDialog.appendText("Wrote db backup file.");
						
						PrintWriter cpw;
						cpw=new PrintWriter(clean40);
						cpw.println(new Date().getTime());
						cpw.close();
						lpdb.nastyDBCleanup40();
					}
				} catch(Throwable t) {
					// ignored
				}
				break;
		}
	}

	/**
	 * Most kinds get three sizes, 16, 32 and 128 pixels; TMATTACH and TEXTMESSAGE get five. REPAIR
	 * and BATTERY load the same files. Kinds without a case throw, which in the constructor
	 * happens before any window exists.
	 */
	public static Image[] getIcons(Display display) {
		switch (Kind.softwareKind) {
		case VOICEMAIL:
			return new Image[] {Util.loadImage(display, "res/vm_icon16.png"), Util.loadImage(display, "res/vm_icon32.png"), Util.loadImage(display, "res/vm_icon128.png") };
		case TMATTACH: 
		case TEXTMESSAGE:  
			return new Image[] {Util.loadImage(display, "res/icon16.png"), Util.loadImage(display, "res/icon24.png"), Util.loadImage(display, "res/icon32.png"), Util.loadImage(display, "res/icon64.png"), Util.loadImage(display, "res/icon128.png") };
		case SCAVENGER:
			return new Image[] {Util.loadImage(display, "res/bb_icon16.png"), Util.loadImage(display, "res/bb_icon32.png"), Util.loadImage(display, "res/bb_icon128.png") };
		case ADDRESSBOOK:
			return new Image[] {Util.loadImage(display, "res/cb_icon16.png"), Util.loadImage(display, "res/cb_icon32.png"), Util.loadImage(display, "res/cb_icon128.png") };
		case WHATSAPP:
			return new Image[] {Util.loadImage(display, "res/wa_icon16.png"), Util.loadImage(display, "res/wa_icon32.png"), Util.loadImage(display, "res/wa_icon128.png") };
		case PLTOOL:
		case SCREEN:
		case ICLOUD:
			return new Image[] {Util.loadImage(display, "res/pv_icon16.png"), Util.loadImage(display, "res/pv_icon32.png"), Util.loadImage(display, "res/pv_icon128.png") };
		case REPAIR:
			return new Image[] {Util.loadImage(display, "res/br_icon16.png"), Util.loadImage(display, "res/br_icon32.png"), Util.loadImage(display, "res/br_icon128.png") };
		case ACTIVITY:
			return new Image[] {Util.loadImage(display, "res/at_icon16.png"), Util.loadImage(display, "res/at_icon32.png"), Util.loadImage(display, "res/at_icon128.png") };
		case REFRESH:
			return new Image[] {Util.loadImage(display, "res/pr_icon16.png"), Util.loadImage(display, "res/pr_icon32.png"), Util.loadImage(display, "res/pr_icon128.png") };
		case BATTERY:
			return new Image[] {Util.loadImage(display, "res/br_icon16.png"), Util.loadImage(display, "res/br_icon32.png"), Util.loadImage(display, "res/br_icon128.png") };
		default:
			throw new RuntimeException("No icons for program!");
		}
	}
	
	/**
	 * Swing counterpart returning the single 32-pixel icon through the class resource lookup.
	 * ICLOUD has no case here and reaches the throwing default, whereas getIcons covers it.
	 */
	public static ImageIcon getProgJIcon()
	{
		switch (Kind.softwareKind) {
		case VOICEMAIL: 
			return new ImageIcon(Main.class.getResource("res/vm_icon32.png"));
		case TMATTACH:
		case TEXTMESSAGE: 
			return new ImageIcon(Main.class.getResource("res/icon32.png"));
		case SCAVENGER: 
			return new ImageIcon(Main.class.getResource("res/bb_icon32.png"));
		case ADDRESSBOOK: 
			return new ImageIcon(Main.class.getResource("res/cb_icon32.png"));
		case WHATSAPP: 
			return new ImageIcon(Main.class.getResource("res/wa_icon32.png"));
		case PLTOOL: 
		case SCREEN: 
			return new ImageIcon(Main.class.getResource("res/pv_icon32.png"));
		case REPAIR: 
			return new ImageIcon(Main.class.getResource("res/br_icon32.png"));
		case ACTIVITY: 
			return new ImageIcon(Main.class.getResource("res/at_icon32.png"));
		case REFRESH: 
			return new ImageIcon(Main.class.getResource("res/pr_icon32.png"));
		case BATTERY: 
			return new ImageIcon(Main.class.getResource("res/br_icon32.png"));
		default:
			throw new RuntimeException("No icon for this program!");
		}
	}
}
