import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

public class BackupPathSummary extends ScavengerHTMLSummary {
	/**
	 * Both arguments are ignored here; the folder is taken later from the argument passed to
	 * getHTMLForSummary.
	 */
	public BackupPathSummary(MBDB mbdb, File toSummarize) {
		isEnabled = true;
	}

	@Override
	public String getTitle() {
		return "Backup Folder Path";
	}
	
	@Override
	public String getImageName() {
		return "search.png";
	}
	

	@Override
	public String getLoadingTitle() {
		return "Looking up Backup Location";
	}

	@Override
	public String getLoadingMessage() {
		return "Please Wait...";
	}

	@Override
	public String getDefaultSaveName() {
		return "backup_loc.html";
	}

	@Override
	public boolean requiresEncryption() {
		return false;
	}
	@Override
	public File getHTMLForSummary(Keybag unlockKB, boolean combineFiles, File toSummarize, String deviceUDID) throws IOException {
		try {
			File tempOut = File.createTempFile("backup_loc", ".html");
			tempOut.deleteOnExit();
			BufferedWriter writer = makeWriterAndBootstrapHeader(tempOut, "Decipher Backup Browser Backup Location");

			writer.write("<br/><br/>");
			writer.write("This backup is the folder<br/>\"");
			writer.write(StringEscapeUtils.escapeHtml4(toSummarize.getName()));
			writer.write("\"<br/><br/>The full folder location is:<br/>\"");
			writer.write(StringEscapeUtils.escapeHtml4(toSummarize.getAbsolutePath()));
			writer.write("\"<br/><center><a href=\"display://");
			writer.write(StringEscapeUtils.escapeHtml4(toSummarize.getAbsolutePath()));
			writer.write("\" class='btn btn-default'>Open This Folder</a></center>");
			closeBootstrapHeadersAndWriter(writer);
			return tempOut;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
