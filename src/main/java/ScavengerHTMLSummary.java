import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A summary shown as an HTML page in the window's browser.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {
	ProgressCallback _pcb;

	public abstract File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException;

	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid, ProgressCallback pcb) throws IOException {
		// The callback is kept only for subclasses that support the loading bar. Otherwise _pcb is
		// null, so any use must check it.
		_pcb = supportsLoadingBar() ? pcb : null;
		return getHTMLForSummary(kb, isTrial, backupDir, udid);
	}

	public abstract String getDefaultSaveName();

	/**
	 * True when the page needs the backup's keybag, so the password is asked for first.
	 */
	public boolean requiresEncryption() {
		return true;
	}

	public boolean supportsLoadingBar() {
		return false;
	}

	/**
	 * False means the window saves a copy of the shown page to path.
	 */
	public boolean doCustomSave(String path, Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		return false;
	}

	public String getCustomSaveMessage(String path) {
		return "Saved to " + path + " You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}

	public String getCustomSaveOpenLocation(String path) {
		return path;
	}

	DateFormat getShortDateFormatter() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	BufferedWriter makeWriterAndBootstrapHeader(File out, String title) throws IOException {
		// UTF-8 here must match the meta charset written on the next line.
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8));
		w.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>");
		w.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>");
		// The title is escaped, because summary titles may contain '&' or '<'.
		w.write("<title>" + StringEscapeUtils.escapeHtml4(title) + "</title>");
		w.write("<link rel=\"stylesheet\" href=\"" + Util.getHTMLResURL("res/browser_html/bootstrap.min.css") + "\"/>");
		w.write("</head><body><div class=\"container\">");
		return w;
	}

	void closeBootstrapHeadersAndWriter(BufferedWriter w) throws IOException {
		w.write("</div>");
		w.write("<script src=\"" + Util.getHTMLResURL("res/browser_html/jquery.min.js") + "\"></script>");
		w.write("<script src=\"" + Util.getHTMLResURL("res/browser_html/bootstrap.min.js") + "\"></script>");
		w.write("</body></html>");
		// Closing flushes the buffer; the file is complete only after this call.
		w.close();
	}

	/**
	 * In the trial only itemsAllowed items are written; this tells how many more there are, with
	 * a link that the window hands to its upgrade handling.
	 */
	public void writeTrialFooter(BufferedWriter w, int itemsAllowed, String itemName, int actualCount, String udid, boolean isTrial) throws IOException {
		// Nothing is written outside the trial or when everything fit. With 5 counted and 3
		// allowed, the footer says 2 more.
		if (!isTrial || actualCount <= itemsAllowed)
			return;
		int more = actualCount - itemsAllowed;
		w.write("<div class=\"alert alert-info\" id=\"trialfooter\">The trial shows the first " + itemsAllowed + " " + itemName + ". "
				+ more + " more " + itemName + " are in this backup. <a class=\"btn btn-primary\" href=\"upgrade://" + udid + "\">Upgrade to see them all</a></div>");
	}

	File getHTMLForDisabled() throws IOException {
		File temp = File.createTempFile("disabled", ".html");
		temp.deleteOnExit();
		BufferedWriter w = makeWriterAndBootstrapHeader(temp, getTitle());
		w.write("<div class=\"alert alert-warning\">" + StringEscapeUtils.escapeHtml4(getTitle()) + " is not available in this backup.</div>");
		closeBootstrapHeadersAndWriter(w);
		return temp;
	}

	/**
	 * A record for a file that the manifest does not list, or null when the backup folder does
	 * not hold it under either naming scheme.
	 */
	MBDB.Record searchRawFiles(File backupDir, String domain, String path) {
		// The ManifestDB naming is tried before the MBDB naming, and the first that the folder
		// holds wins.
		MBDB.Record r = new ManifestDB().newRecord(domain, path);
		if (Util.findRecordInBackup(backupDir, r) != null)
			return r;
		r = new MBDB().newRecord(domain, path);
		if (Util.findRecordInBackup(backupDir, r) != null)
			return r;
		return null;
	}
}
