/*
 * Renders the chats and friend list kept in the app's user archive as one HTML page. The
 * constructor splits ScavengerUI.SNAPCHAT_USER_ROOT into a domain and a path, prefers the manifest
 * record when its file exists and otherwise searches the raw files. getHTMLForSummary decodes the
 * archive with KeyedArchiveReader and writes each chat with its newest messagesPerChat messages,
 * then each friend. Each of the two lists has its own trial count and footer.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The chats and friends that Snapchat keeps in its default user plist, Documents/user.plist, a
 * keyed archive whose root holds "username", "chats" (each with "recipient" and "messages" of
 * "sender", "text" and "timestamp") and "friends" (each with "name" and "display").
 */
public class SnapchatDefaultChatsSummary extends ScavengerHTMLSummary {
	/**
	 * The domain is the part of SNAPCHAT_USER_ROOT before the first slash and PATH is the rest.
	 * For a root such as "D/Documents/user.plist", the domain is "D" and the path is
	 * "Documents/user.plist".
	 */
	static final String DOMAIN = ScavengerUI.SNAPCHAT_USER_ROOT.substring(0, ScavengerUI.SNAPCHAT_USER_ROOT.indexOf('/'));
	static final String PATH = ScavengerUI.SNAPCHAT_USER_ROOT.substring(ScavengerUI.SNAPCHAT_USER_ROOT.indexOf('/') + 1);

	private MBDB.Record userPlist;
	// how many of the newest messages each chat shows
	private int messagesPerChat;

	public SnapchatDefaultChatsSummary(MBDB mb, File f, int n) {
		messagesPerChat = n;
		userPlist = (mb == null) ? null : mb.findRecord(DOMAIN, PATH);
		if (userPlist == null || Util.findRecordInBackup(f, userPlist) == null)
			userPlist = searchRawFiles(f, DOMAIN, PATH);
		isEnabled = userPlist != null;
	}

	@Override
	public String getTitle() {
		return "Snapchat Chats";
	}

	@Override
	public String getImageName() {
		return "snapchat.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "snapchat_chats.html";
	}

	/**
	 * The elements of an archived array, or none when there is no array.
	 */
	private static Object[] elements(Object array) {
		// Archived arrays are read through their NS_OBJECTS entry. Anything else, including null,
		// gives an empty array, so the loops simply write nothing.
		if (array instanceof KeyedArchiveReader.ArchivedObject) {
			Object objects = ((KeyedArchiveReader.ArchivedObject) array).objectForKey(KeyedArchiveReader.NS_OBJECTS);
			if (objects instanceof Object[])
				return (Object[]) objects;
		}
		return new Object[0];
	}

	private static String escape(String s) {
		return s == null ? "" : StringEscapeUtils.escapeHtml4(s);
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		try {
			final int max = 3;
			File temp = File.createTempFile("snapchat_chats", ".html");
			temp.deleteOnExit();
			BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Snapchat Chats");

			Object root;
			try {
				root = KeyedArchiveReader.readArchive(userPlist, backupDir, kb);
			} catch (Exception e) {
				// not a keyed archive, such as a plain property list
				root = null;
			}
			// A failed read, or a root that is not an archived object, gives a page with only this
			// message and no footers.
			if (!(root instanceof KeyedArchiveReader.ArchivedObject)) {
				w.write("<p>The Snapchat user data could not be read.</p>");
				closeBootstrapHeadersAndWriter(w);
				return temp;
			}
			KeyedArchiveReader.ArchivedObject user = (KeyedArchiveReader.ArchivedObject) root;
			w.write("<h3>Snapchat chats of " + escape(user.stringForKey("username")) + "</h3>");

			int count = 0;
			for (Object o : elements(user.objectForKey("chats"))) {
				if (!(o instanceof KeyedArchiveReader.ArchivedObject))
					continue;
				// Every chat is counted before the trial check, so the footer reports all the
				// chats that were not shown.
				++count;
				if (isTrial && count > max)
					continue;
				KeyedArchiveReader.ArchivedObject chat = (KeyedArchiveReader.ArchivedObject) o;
				w.write("<div><h4>" + escape(chat.stringForKey("recipient")) + "</h4>");
				// The loop below starts at max(0, length - messagesPerChat). With 10 messages and
				// messagesPerChat 3 it writes indices 7 to 9, and with fewer messages than that it
				// writes them all.
				Object[] messages = elements(chat.objectForKey("messages"));
				// messages are kept oldest first
				for (int i = Math.max(0, messages.length - messagesPerChat); i < messages.length; i++) {
					if (!(messages[i] instanceof KeyedArchiveReader.ArchivedObject))
						continue;
					KeyedArchiveReader.ArchivedObject m = (KeyedArchiveReader.ArchivedObject) messages[i];
					Date sent = m.nsdateForKey("timestamp");
					w.write("<div><b>" + escape(m.stringForKey("sender")) + "</b>: " + escape(m.stringForKey("text")));
					// A missing timestamp leaves the time off that message's line.
					if (sent != null)
						w.write(" <span style=\"color:#888\">" + getShortDateFormatter().format(sent) + "</span>");
					w.write("</div>");
				}
				w.write("</div><hr/>");
			}
			writeTrialFooter(w, max, "chats", count, udid, isTrial);

			w.write("<h3>Friends</h3>");
			// The count is reset, so friends get their own trial limit and footer, separate from
			// the chats.
			count = 0;
			for (Object o : elements(user.objectForKey("friends"))) {
				if (!(o instanceof KeyedArchiveReader.ArchivedObject))
					continue;
				++count;
				if (isTrial && count > max)
					continue;
				KeyedArchiveReader.ArchivedObject friend = (KeyedArchiveReader.ArchivedObject) o;
				// The display name is shown in bold, followed by the name.
				w.write("<div><b>" + escape(friend.stringForKey("display")) + "</b> " + escape(friend.stringForKey("name")) + "</div>");
			}
			writeTrialFooter(w, max, "friends", count, udid, isTrial);

			closeBootstrapHeadersAndWriter(w);
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
