import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class OneNoteSummary extends ScavengerHTMLSummary {	
	/**
	 * A null database returns before isEnabled is set and leaves the list null.
	 */
	public OneNoteSummary (MBDB mbdb, File parentDir) {
		if (mbdb == null)
			return;
		
		for (MBDB.Record r : mbdb.getRecordList()) {
			if (r.domain != null && r.domain.equals ("AppDomainGroup-group.com.microsoft.onenote")) {
				if (r.path != null && r.path.startsWith("RecentNotes/") && r.path.endsWith(".plist")) {
					if (Util.findRecordInBackup(parentDir, r) != null) {
						if (recentNoteFiles == null)
							recentNoteFiles = new ArrayList<MBDB.Record> ();
						recentNoteFiles.add(r);
					}
				}
			}
		}
		
		if (recentNoteFiles != null && recentNoteFiles.size() > 0) {
			isEnabled = true;
		}
		
	}
	
	@Override
	public String getTitle() {
		return "One Note Recent Notes";
	}

	@Override
	public String getImageName() {
		return "notes.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading One Note";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading One Note Recent Notes Data...";
	}

	@Override
	public String getDefaultSaveName() {
		return "onenote.html";
	}
	
	/**
	 * Null until the constructor keeps a first record.
	 */
	private ArrayList<MBDB.Record> recentNoteFiles;
	
	@Override
	public File getHTMLForSummary (Keybag k, boolean isTrial, File backupDirectory, String stripeStatusPath) throws IOException {
		try {
			// In trial mode notes after the third are left out, but count still covers every
			// record, so the footer gets the full total.
			int max = 3;
			int count = 0;
			
			File output = File.createTempFile("onenote", ".html");
			output.deleteOnExit ();
			
			BufferedWriter writer = makeWriterAndBootstrapHeader (output, "Phone Archive Viewer One Note Data");
			
			writer.write("<br/><br/>");
			
			for (MBDB.Record r : recentNoteFiles) {
				++count;
				
				boolean blur = isTrial && count > max;
				
				// In trial mode notes past the first three are skipped.
				if (blur) {
					continue;
				} else {
					NSObject parsed = EncryptionReader.parsePlist (k, backupDirectory, r);
					
					// Output for a note is written only when the plist parses to a dictionary;
					// otherwise nothing appears for it.
					if (parsed != null && parsed instanceof NSDictionary) {
						// Used when the dictionary lacks the snippet key or holds a non-string
						// value under it.
						String description = "Note preview not available, please contact us and let us know about this!";
						NSDictionary dict = (NSDictionary) parsed;
						
						NSObject desc = dict.objectForKey("ONIRecentNotesRecentPagePreviewSnippet");
						
						if (desc != null && desc instanceof NSString) {
							description = desc.toString ();
						}
						
						writer.write ("<div>");
						writer.write (StringEscapeUtils.escapeHtml4(description));
						writer.write ("</div>");
						writer.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
					}
					
				}
			}
			
			
			
			// Receives the count of every record, including those skipped in trial mode.
			writeTrialFooter(writer, max, "notes", count, stripeStatusPath, isTrial);
			// Closes the page markup and the writer before the file is returned.
			closeBootstrapHeadersAndWriter(writer);
			return output;
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
	}
	
	
}
