import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Recovers the text of deleted notes from the free space of the older notes store
 * (notes.sqlite), through the native free-space scan.
 */
public class DeletedNotesSummary extends ScavengerHTMLSummary {
	private MBDB.Record notesDB;
	// Filled by lostNoteCB while PDB.genericRecovery runs; a set, as a note's text is kept in more than one row.
	private LinkedHashSet<String> _recoveredNotes;

	public DeletedNotesSummary(MBDB mb, File f) {
		if (mb != null)
			notesDB = mb.findRecord("HomeDomain", "Library/Notes/notes.sqlite");
		// Without a manifest record the raw files are searched instead.
		if (notesDB == null)
			notesDB = searchRawFiles(f, "HomeDomain", "Library/Notes/notes.sqlite");
		// Enabled only when a notes.sqlite record exists and its file is also present in the
		// backup folder.
		isEnabled = notesDB != null && Util.findRecordInBackup(f, notesDB) != null;
	}

	@Override
	public String getTitle() {
		return "Deleted Notes (alpha)";
	}

	@Override
	public String getImageName() {
		return "notes.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Recovering Notes";
	}

	@Override
	public String getLoadingMessage() {
		return "Scanning for Deleted Notes...";
	}

	@Override
	public String getDefaultSaveName() {
		return "recovered_notes.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		try {
			final int TEST_VERSION_LIMIT = 3;

			File temp = File.createTempFile("recovered_notes", ".html");
			temp.deleteOnExit();
			BufferedWriter w = makeWriterAndBootstrapHeader(temp, Util.getProductName() + " Notes Recovery");
			w.write("<br/><br/>");

			File dbFile = Util.findRecordInBackup(backupDir, notesDB);
			// An encrypted store is decrypted into a temp file first, so recovery always reads a plain database.
			if (notesDB.hasEncryptionKey()) {
				File plain = File.createTempFile("tmp", "sqlite");
				plain.deleteOnExit();
				EncryptionReader.decryptFile(dbFile, notesDB, kb, plain);
				dbFile = plain;
			}

			_recoveredNotes = new LinkedHashSet<>();
			// The name and byte-array-to-void signature must match lostNoteCB.
			PDB.genericRecovery(this, dbFile.getAbsolutePath(), "lostNoteCB", "([B)V");

			int numberSoFar = 0;
			w.write("<ul class=\"list-group\">");
			for (String note : _recoveredNotes) {
				++numberSoFar;
				// In trial mode notes past the third are still counted, so the footer gets the
				// full total, but they are not written.
				if (isTrial && numberSoFar > TEST_VERSION_LIMIT)
					continue;
				// Escaped first and then newlines turned into <br/>, so the inserted tags
				// themselves are not escaped.
				w.write("<li class=\"list-group-item\">" + StringEscapeUtils.escapeHtml4(note).replace("\n", "<br/>") + "</li>");
			}
			w.write("</ul>");
			if (numberSoFar == 0)
				w.write("<p>No deleted notes were found.</p>");
			// Dropped after writing, so lostNoteCB fails if it is called outside a recovery run.
			_recoveredNotes = null;

			writeTrialFooter(w, TEST_VERSION_LIMIT, "notes", numberSoFar, udid, isTrial);
			closeBootstrapHeadersAndWriter(w);
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called once per free-space fragment: keeps each run of readable text longer than five
	 * characters, with the HTML of note bodies taken out.
	 */
	public void lostNoteCB(byte[] bytes) {
		// Undecodable bytes become U+FFFD and, like control bytes, end a run.
		String s = new String(bytes, StandardCharsets.UTF_8);
		// Tab, line feed and carriage return are not in the class, so they stay inside a run and
		// multi-line notes keep their lines.
		for (String run : s.split("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\uFFFD]+")) {
			String text = NotesSummary.htmlToText(run);
			if (text.length() > 5)
				_recoveredNotes.add(text);
		}
	}
}
