/*
 * Voicemail variant of the Splitter export window: it fills the toolbar and preference menus, and
 * renders each PDBVM.VMMessage as an HTML block with its date, an audio link, its duration and
 * optional transcript text. The MP3 toggle writes the "mp3Convert" preference.
 * PDBVM.willConvertToMP3 reports that preference back, and it sets both the menu's check mark and
 * the loading text. When exporting to a save directory, each audio file is copied beside the HTML
 * and linked by a relative path. Without one, the link points at the source file through
 * Util.internalUrl.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class SplitterVM extends Splitter {

	public SplitterVM(Display display) {
		super(display);
		// The stored preference picks the bubble image, falling back to "blue_v.png", which is
		// also the first image offered in getBubbleOptions.
		IN_BUBBLE = (String) Preferences.getPreferenceItem("IN_BUBBLE", "blue_v.png");
	}

	@Override
	protected void setupToolbar(final Shell shell, final ToolBar toolBar) {
		setupExportButton(toolBar, false);
		addToolbarSortButton(toolBar);
		setupDeleteButton(toolBar);
		setupPrefrencesButton(toolBar);
		addToolbarHelpButton("TOOLBAR_HELP_TEXT", "TOOLBAR_HELP_IMAGE", toolBar, res);
		addToolbarSpace(toolBar, 8);
		addToolbarUpdateButton(toolBar, res);
	}

	@Override
	protected ArrayList<MenuItemDesc> programSpecificPrefs() {
		final MenuItemDesc vmFormatMenu=this.getVMFormatMenu();
		final ArrayList<MenuItemDesc> menus=new ArrayList<MenuItemDesc>();
		menus.add(vmFormatMenu);
		return menus;
	}

	@Override
	protected MenuItemDesc[] getBubbleOptions() {
		// The two arrays are parallel: the label at index i names the image at index i, so "Red"
		// selects "red_v.png". A new colour must be added to both arrays at the same position.
		MenuItemDesc bubbleMenu =adjustBubbleColor("Change Bubble Color",new String[] { "blue_v.png", "gray_v.png", "green_v.png", "orange_v.png", "red_v.png", "purple_v.png", "yellow_v.png", }, new String[] { "Blue", "Gray", "Green", "Orange", "Red", "Purple", "Yellow", },true);
		return new MenuItemDesc[]{bubbleMenu};
	}


	public MenuItemDesc getVMFormatMenu() {

		final SelectionAdapter mp3SelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				//toggle conversion to mp3
				final boolean shouldConvertToMP3=!PDBVM.willConvertToMP3();
				// The new value is the inverse of what PDBVM reports, not of the widget's own
				// state, so the preference decides the value and the check mark is then set to
				// match it.
				Preferences.setPreferenceItem("mp3Convert",  Boolean.valueOf(shouldConvertToMP3));

				final MenuItem item = (MenuItem) e.getSource();
				if ( item != null ) {
					item.setSelection(shouldConvertToMP3);
				}
			}
		};

		// The initial check state is read once, when the menu is built. shouldBeEnabled returns
		// true so the toggle stays available whatever rows are selected.
		MenuItemDesc mp3Menu = new MenuItemDesc("Convert audio to MP3", mp3SelectionListener, null, PDBVM.willConvertToMP3()) {
			@Override
			public boolean shouldBeEnabled(final TableItem items[],final TableItem[] needleCheck) {
				return true;
			}
		};

		return mp3Menu;
	}

	@Override
	protected String getExportContentsString() {
		return "Audio Files";
	}

	@Override
	protected String getExportAttachmentFolder() {
		return "AudioFiles";
	}

	@Override
	protected int trialMessageCount() {
		return 1;
	}

	private DateFormat shortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	@Override
	protected boolean writeHTMLMessage(final PDB.Message m,final Writer out,final String saveDirectory,final String saveSubpath,final DateFormat dateFormat, final String[] myRecipients, final String me, final String contact,final HashMap<String, String> replacements) throws IOException {
		boolean hasError=false;
		final PDBVM.VMMessage vm = (PDBVM.VMMessage) m;
		out.write("<div class='vm'>");
		// resolve a real name for the sender of the message
		String senderName = MessagesDict.lookupNameForContact(m.device, m.name, true);
		// Sender names are written only when the export covers several contacts, meaning the
		// recipient list holds "All Contacts" or more than one entry. A null list or a single
		// recipient hides them.
		final boolean showSenderName=(myRecipients!=null && (ArrayUtils.contains(myRecipients, "All Contacts") || myRecipients.length>1));
		out.write(StringEscapeUtils.escapeHtml4(dateFormat.format(m.date))+"<br/>");
		String path=vm.getAudio(senderName);
		// The link, duration and transcript are written only when the audio file exists on disk.
		// Otherwise only the not-found notice and the duration are written.
		if (path != null && new File(path).exists()) {
			if ( showSenderName ) {
				out.write(StringEscapeUtils.escapeHtml4(senderName));
			}
			if(saveDirectory!=null){
				final File sourceFile=new File(path);
				// File name is sender plus short date and the time with seconds, so two voicemails
				// from one sender in the same minute keep files of their own.
				final String fileName=senderName+shortFormatter.format(m.date);
				// The source file's extension is appended after sanitizing, so sanitizeForFileName
				// never alters it.
				final String sanitizedName=sanitizeForFileName(fileName)+BackupLoader.getExtension(sourceFile);
				final File outFile=new File(saveDirectory+File.separator+sanitizedName);
				try{
					PDB.copyFile(sourceFile, outFile);
				}catch(IOException ex){
					// A failed copy only flags the error for the caller. The link to the expected
					// file is still written below.
					hasError=true;
				}

				// The href is the save subpath plus the file name, so it points at the copy
				// relative to the HTML output rather than at the source file.
				path=saveSubpath+File.separator+sanitizedName;
				out.write("<a href=\""+path+"\" style=\"text-decoration:underline\">");
			}else{
				out.write("<a href=\""+Util.internalUrl(path)+"\" style=\"text-decoration:underline\">");
			}
			out.write("Click to Open</a><br/>");

			// Minutes are truncated to whole minutes and the remainder is padded to two digits.
			// For example, 125 seconds gives 2 minutes, then 125 - 120 = 5, printed as "2 Minutes,
			// 05 Seconds".
			out.write(String.format("%d Minutes, %02d Seconds", TimeUnit.SECONDS.toMinutes(vm.duration), vm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vm.duration))));
			if (vm.message != null && vm.message.length() > 0) {
				out.write("<p class='msg-txt text-left'>");
				out.write(StringEscapeUtils.escapeHtml4(vm.message));
				out.write("</p>");
			}
		}else {
			out.write("Voicemail File Not Found");
			out.write(String.format("%d Minutes, %02d Seconds", TimeUnit.SECONDS.toMinutes(vm.duration), vm.duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(vm.duration))));
		}
		out.write("</div>");
		out.write("<div style=\"clear:both;\"></div>");

		// A true result means the audio copy failed. A missing source file is reported in the
		// HTML, not through this value.
		return hasError;
	}

	protected void writeHTMLConvoHeader(final Writer out,final String device, final String name) throws IOException {
		out.write("<div class='header'> Voicemails from ");
		out.write(StringEscapeUtils.escapeHtml4(name));
		out.write(" ");
		out.write("</div>");
	}

	@Override
	protected String getRecipientLoadingText() {
		// The loading text follows the current MP3 preference.
		if(!PDBVM.willConvertToMP3())
			return "Formatting voicemail log...";
		return "Converting new messages to MP3...";
	}

	protected int getRecipientLoadingMax(final int messageCount) {
		// In trial mode the progress range is capped at 1, the same as trialMessageCount.
		// Otherwise one extra step is added per 500 messages: 1200 messages gives 1200 + 2 = 1202.
		if (Registration.isTrial())
			return 1;
		int max=messageCount;
		max+=messageCount/500;
		return max;
	}
}
