import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Lists the voice memos under MediaDomain Media/Recordings with their dates, lengths and names,
 * from Recordings.db where the backup has it, else from the audio files. Each links to
 * vmemo://domain/path, which the window opens; trial links carry no path and only bring up the
 * trial notice.
 */
public class VoiceMemoData extends ScavengerHTMLSummary {
	private static final String DOMAIN = "MediaDomain";
	private static final String FOLDER = "Media/Recordings/";

	private MBDB.Record recordingsDB;
	private ArrayList<MBDB.Record> audioFiles = new ArrayList<>();

	public VoiceMemoData(MBDB mb, File f, ScavengerFileFilter filter) {
		if (mb != null) {
			recordingsDB = mb.findRecord(DOMAIN, FOLDER + "Recordings.db");
			for (MBDB.Record r : mb.getRecordList()) {
				// Only .m4a files under Media/Recordings whose file is present in the backup are
				// listed.
				if (DOMAIN.equals(r.domain) && r.path != null && r.path.startsWith(FOLDER) && r.path.endsWith(".m4a")
						&& Util.findRecordInBackup(f, r) != null)
					audioFiles.add(r);
			}
		}
		// Without a manifest entry, the raw backup files are searched for the database.
		if (recordingsDB == null)
			recordingsDB = searchRawFiles(f, DOMAIN, FOLDER + "Recordings.db");
		// A database record without its file counts as absent, so the list falls back to the audio
		// files.
		if (recordingsDB != null && Util.findRecordInBackup(f, recordingsDB) == null)
			recordingsDB = null;
		isEnabled = recordingsDB != null || audioFiles.size() > 0;
	}

	@Override
	public String getTitle() {
		return "Voice Memos";
	}

	@Override
	public String getImageName() {
		return "mic.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Voice Memos";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Voice Memos...";
	}

	@Override
	public String getDefaultSaveName() {
		return "voice_memos.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		try {
			final int TEST_VERSION_LIMIT = 3;

			File temp = File.createTempFile("voice_memos", ".html");
			temp.deleteOnExit();
			BufferedWriter w = makeWriterAndBootstrapHeader(temp, Util.getProductName() + " Voice Memos");

			// name, date, length, path in the backup
			ArrayList<Object[]> memos = new ArrayList<>();
			if (recordingsDB != null) {
				Connection c = SqliteJDBC.connectToDB(recordingsDB, backupDir, kb);
				PreparedStatement query = c.prepareStatement("SELECT ZCUSTOMLABEL, ZDATE, ZDURATION, ZPATH FROM ZRECORDING ORDER BY ZDATE DESC");
				ResultSet rs = query.executeQuery();
				while (rs.next()) {
					// ZPATH is the file's path on the device; the backup keeps it under the same name in Media/Recordings
					String path = rs.getString(4);
					// "/x/Media/Recordings/a.m4a" becomes "Media/Recordings/a.m4a"; a path with no
					// '/' is kept whole.
					path = FOLDER + path.substring(path.lastIndexOf('/') + 1);
					String name = SqliteJDBC.getEmojiSafeString(rs, 1);
					memos.add(new Object[] {name != null ? name : path.substring(FOLDER.length()),
							new Date(PDB.normalizedTimestamp(rs.getLong(2)) * 1000L),
							CallHistorySummary.convertSecondsToWords(Math.round(rs.getDouble(3))), path});
				}
				rs.close();
				query.close();
				c.close();
			} else {
				// Without the database the files give their name, modification time and size
				audioFiles.sort((a, b) -> Long.compare(b.time1, a.time1));
				for (MBDB.Record r : audioFiles)
					memos.add(new Object[] {r.path.substring(FOLDER.length()), new Date(r.time1 * 1000L),
							FileUtils.byteCountToDisplaySize(r.length), r.path});
			}

			int numberSoFar = 0;
			DateFormat shortiOSFormat = getShortDateFormatter();
			w.write("<ul class=\"list-group\">");
			for (Object[] m : memos) {
				++numberSoFar;
				// Skipped memos are still counted, so the trial footer gets the full total.
				if (isTrial && numberSoFar > TEST_VERSION_LIMIT)
					continue;
				String link = "vmemo://" + URLEncoder.encode(DOMAIN, "UTF-8");
				if (!isTrial)
					link += "/" + URLEncoder.encode((String) m[3], "UTF-8");
				w.write("<li class=\"list-group-item\"><h4><a href=\"" + link + "\">" + StringEscapeUtils.escapeHtml4((String) m[0]) + "</a></h4>");
				w.write(shortiOSFormat.format((Date) m[1]) + " &middot; " + m[2] + "</li>");
			}
			w.write("</ul>");

			writeTrialFooter(w, TEST_VERSION_LIMIT, "voice memos", numberSoFar, udid, isTrial);
			closeBootstrapHeadersAndWriter(w);
			return temp;
		} catch (Exception e) {
			// Every failure, including an IOException, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
