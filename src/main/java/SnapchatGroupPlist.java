/*
 * Shows the app-group preferences plist as a table of its top-level keys, rendering each value
 * recursively. The constructor scans every manifest record for a matching group domain whose path
 * is Library/Preferences/<group>.plist and whose file exists. Failing that, it searches the raw
 * files under the default group name. getHTMLForSummary parses the plist and writes one row per
 * key, counting every key for the trial footer.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The preferences plist in Snapchat's app-group container (Library/Preferences/<group>.plist),
 * shown key by key.
 */
public class SnapchatGroupPlist extends ScavengerHTMLSummary {
	static final String GROUP_DOMAIN = "AppDomainGroup-group.snapchat.picaboo";

	private MBDB.Record groupPlist;

	public SnapchatGroupPlist(MBDB mb, File f) {
		if (mb != null) {
			// the group may be named group.snapchat.picaboo or after the app's toyopagroup.picaboo id
			for (MBDB.Record r : mb.getRecordList()) {
				// The plist name must equal the domain minus its AppDomainGroup- prefix, so domain
				// AppDomainGroup-g matches only Library/Preferences/g.plist. The first matching
				// record wins.
				if (r.domain != null && r.domain.startsWith("AppDomainGroup-")
						&& (r.domain.equals(GROUP_DOMAIN) || r.domain.contains("toyopagroup.picaboo"))
						&& ("Library/Preferences/" + r.domain.substring("AppDomainGroup-".length()) + ".plist").equals(r.path)
						&& Util.findRecordInBackup(f, r) != null) {
					groupPlist = r;
					break;
				}
			}
		}
		if (groupPlist == null)
			groupPlist = searchRawFiles(f, GROUP_DOMAIN, "Library/Preferences/group.snapchat.picaboo.plist");
		isEnabled = groupPlist != null;
	}

	@Override
	public String getTitle() {
		return "Snapchat Group Settings";
	}

	@Override
	public String getImageName() {
		return "snapchat.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "snapchat_group.html";
	}

	/**
	 * A plist value as HTML: dictionaries and arrays as nested lists, data by its size.
	 */
	private String render(NSObject o) {
		// Recurses into dictionaries and arrays. Data shows only its length, dates are formatted,
		// and every other value is escaped before it goes into the HTML.
		if (o instanceof NSDictionary) {
			StringBuilder b = new StringBuilder("<ul>");
			for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet())
				b.append("<li><b>").append(StringEscapeUtils.escapeHtml4(e.getKey())).append("</b>: ").append(render(e.getValue())).append("</li>");
			return b.append("</ul>").toString();
		}
		if (o instanceof NSArray) {
			StringBuilder b = new StringBuilder("<ol>");
			for (NSObject e : ((NSArray) o).getArray())
				b.append("<li>").append(render(e)).append("</li>");
			return b.append("</ol>").toString();
		}
		if (o instanceof NSData)
			return ((NSData) o).length() + " bytes of data";
		if (o instanceof NSDate)
			return getShortDateFormatter().format(((NSDate) o).getDate());
		return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		try {
			final int max = 3;
			int count = 0;
			File temp = File.createTempFile("snapchat_group", ".html");
			temp.deleteOnExit();
			BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Snapchat Group Settings");
			// This needs groupPlist, which is non-null only when the summary is enabled.
			w.write("<h3>" + StringEscapeUtils.escapeHtml4(groupPlist.domain) + "</h3>");

			NSObject parsed = EncryptionReader.parsePlist(kb, backupDir, groupPlist);
			// A root that is not a dictionary gives this message, and count stays 0, so no footer
			// is written.
			if (parsed instanceof NSDictionary) {
				w.write("<table class=\"table\">");
				for (Map.Entry<String, NSObject> e : ((NSDictionary) parsed).entrySet()) {
					++count;
					if (isTrial && count > max)
						continue;
					w.write("<tr><td><b>" + StringEscapeUtils.escapeHtml4(e.getKey()) + "</b></td><td>" + render(e.getValue()) + "</td></tr>");
				}
				w.write("</table>");
			} else {
				w.write("<p>The Snapchat group plist could not be read.</p>");
			}
			writeTrialFooter(w, max, "settings", count, udid, isTrial);
			closeBootstrapHeadersAndWriter(w);
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
