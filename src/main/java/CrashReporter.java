/*
 * Builds an always-on-top SWT window that shows a crash report: a localized intro, environment and
 * version details, memory figures, and the message and stack trace of each throwable in the cause
 * chain. The constructor lays out the widgets, fills the report through setupWithError, then
 * packs, sizes and positions the shell, and show opens it. One button hands the report to the
 * system mail handler as a mailto URI, the other puts it on the clipboard, and closing the window
 * exits the process.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CrashReporter {
	private Shell myWindow;
	private final Text myTextArea;
	private ResourceBundle res;

	public CrashReporter(Display display, Throwable error) {
		myWindow = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.ON_TOP);
		res = Resources.getLocalizedStringsBundle();

		myWindow.setText(res.getString("CRASH_REPORTER_TITLE"));
		myWindow.setImages(Main.icons);
		myWindow.setLayout(new GridLayout());
		
		// Closing the report window ends the whole JVM, so nothing keeps running after the user
		// dismisses it.
		myWindow.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				System.exit(0);
			}
		});

		Text myTextLabel = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);
		myTextLabel.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		myTextLabel.append(res.getString("CRASH_REPORTER_INTRO"));
		
		// Only the report area gets fill-and-grab layout data, so on resize it takes all extra
		// space while the label and buttons keep their packed sizes.
		myTextArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL
				| SWT.V_SCROLL);
		GridData myData = new GridData();
		myData.verticalAlignment = SWT.FILL;
		myData.grabExcessVerticalSpace = true;
		myData.horizontalAlignment = SWT.FILL;
		myData.grabExcessHorizontalSpace = true;

		myTextArea.setLayoutData(myData);
		
		final Button email = new Button(myWindow, SWT.PUSH);
		email.setText(res.getString("CRASH_REPORTER_SUBMIT_BUTTON"));

		email.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The subject and body prefix come from the bundle already encoded, and only
					// the report text is encoded here. URLEncoder turns spaces into '+', so they
					// are rewritten to %20; for example "Out of memory" becomes
					// "Out%20of%20memory".
					String uriStr = "mailto:" + res.getString("CRASH_REPORTER_EMAIL_DEST") +
							"?subject=" + res.getString("CRASH_REPORTER_EMAIL_SUBJECT_ENCODED") +
							"&body=" + res.getString("CRASH_REPORTER_EMAIL_TEXT_ENCODED") +
							URLEncoder.encode(myTextArea.getText(), "UTF-8").replace("+", "%20");

					String OS = System.getProperty("os.name");
					
					// An os.name containing "Mac" or "mac" uses the open command, and every other
					// system goes to the rundll32 URL handler.
					if (OS.contains("Mac") || OS.contains("mac")) 
						Runtime.getRuntime().exec("open " + uriStr);
					else
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + uriStr);
				} catch (Exception e1) {
					// If building the URI or launching the handler throws, the button is disabled
					// and only the copy button remains.
					email.setEnabled(false);			
				}
			}

		});
		
		final Button copyButton = new Button(myWindow, SWT.PUSH);
		copyButton.setText(res.getString("CRASH_REPORTER_COPY_BUTTON"));
		
		copyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The clipboard is created per click and disposed right after its contents are
				// set, since an SWT Clipboard holds native resources.
				Clipboard clipboard = new Clipboard(myWindow.getDisplay());
		        String textData = myTextArea.getText();
		        TextTransfer textTransfer = TextTransfer.getInstance();
		        Transfer[] transfers = new Transfer[]{textTransfer};
		        Object[] data = new Object[]{textData};
		        clipboard.setContents(data, transfers);
		        clipboard.dispose();
			}
		});
		
		// The report must be filled in before pack so that the packed size reflects its text.
		setupWithError(error);

		myWindow.pack();
		
	    Point size = myWindow.getSize();
	    
	    int max_height = 600;
	    
	    int height = size.y;
	    
	    // Height is capped at 600 pixels while width keeps its packed value, so a packed 700x1100
	    // window becomes 700x600 and the report scrolls.
	    if(size.y > max_height)
	    	height = max_height;

	    Rectangle rect = 
	    		Util.calculateWindowLocation(null, display, size.x, height);
	    
	    myWindow.setSize(rect.width, rect.height);
	    myWindow.setLocation(rect.x, rect.y);
	}

	private void setupWithError(Throwable error) {
		myTextArea.append(res.getString("CRASH_REPORTER_EMAIL_INTRO") + " "
				+ res.getString("CRASH_REPORTER_EMAIL_DEST") + "\n\n");

		try
		{
			// A failure while gathering these details is swallowed, so the error trace below still
			// reaches the report.
			myTextArea.append(System.getProperty("os.name") +
					" " + System.getProperty("os.version") +
					" " + System.getProperty("os.arch") +
					" -- " + System.getProperty("java.home") +
					" -- " + System.getProperty("java.version") + "\n\n");
			
			myTextArea.append(Util.getVersionString());
			myTextArea.append(Registration.isPerDeviceTrial() ?
					" Trial version\n\n" :
					" Full version " + Registration.getLicenseCode() + "\n\n");
			myTextArea.append( Main.USE_WEBKIT ? "Using webkit\n\n" : "Using IE\n\n");
			
			myTextArea.append("Free memory (bytes): " + Runtime.getRuntime().freeMemory() + "\n");
			
			long maxMemory = Runtime.getRuntime().maxMemory();
			// Runtime.maxMemory returns Long.MAX_VALUE when the VM has no limit, which is shown as
			// "no limit".
			myTextArea.append("Maximum memory (bytes): " +
					(maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory) + "\n");

			myTextArea.append("Total memory (bytes): " +
					Runtime.getRuntime().totalMemory() + "\n");
		}
		catch (Throwable t)
		{
			// no errors here
		}
		
		// Walks the cause chain: each throwable adds its message, or a placeholder when it is
		// null, and its full stack trace, with a blank line between links.
		while(error != null)
		{
			String message = error.getMessage();
			if (message == null)
				message = "No message from Java VM";
				
			myTextArea.append(message + "\n\n");
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        		
			error.printStackTrace(pw);
			myTextArea.append(sw.toString());
			error = error.getCause();
			if (error != null)
				myTextArea.append("\n\n");
		}
	}

	public boolean isDisposed() {
		return myWindow.isDisposed();
	}

	public void show() {
		myWindow.open();
	}

	public Shell getShell() {
		return myWindow;
	}
}
