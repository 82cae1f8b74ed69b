import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

class SnapchatSummaryTest {
	static final String UDID = "0123456789abcdef0123456789abcdef01234567";

	@TempDir
	File tmp;

	/** Builds an NSKeyedArchiver plist: each object is added to $objects and referred to by UID. */
	static class Archive {
		final ArrayList<NSObject> objects = new ArrayList<NSObject>();

		Archive() {
			// Index 0 of $objects is the "$null" placeholder, so real objects start at UID 1.
			objects.add(new NSString("$null"));
		}

		UID add(NSObject o) {
			objects.add(o);
			// The UID is the index the object was just given.
			return KeyedArchiveReader.intToUID(objects.size() - 1);
		}

		/** An object of the class with the given keys and values (strings, or UIDs already added). */
		UID object(String className, Object... keysAndValues) {
			NSDictionary c = new NSDictionary();
			c.put("$classname", className);
			c.put("$classes", new NSArray(new NSString(className), new NSString("NSObject")));
			NSDictionary d = new NSDictionary();
			// The class dictionary is added before the object, so it gets the lower index.
			d.put("$class", add(c));
			for (int i = 0; i < keysAndValues.length; i += 2)
				d.put((String) keysAndValues[i], keysAndValues[i + 1] instanceof String ? add(new NSString((String) keysAndValues[i + 1])) : (NSObject) keysAndValues[i + 1]);
			return add(d);
		}

		UID array(UID... elements) {
			// The element UIDs are kept under the NS_OBJECTS key.
			return object("NSArray", KeyedArchiveReader.NS_OBJECTS, new NSArray(elements));
		}

		byte[] write(UID root) throws Exception {
			NSDictionary top = new NSDictionary();
			top.put("root", root);
			NSDictionary archive = new NSDictionary();
			archive.put("$archiver", "NSKeyedArchiver");
			archive.put("$version", 100000);
			archive.put("$top", top);
			archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
			return BinaryPropertyListWriter.writeToArray(archive);
		}
	}

	String page(ScavengerHTMLSummary s, File dir) throws Exception {
		assertTrue(s.isEnabled());
		// Always rendered as the trial.
		return new String(Files.readAllBytes(s.getHTMLForSummary(null, true, dir, UDID).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void userPlistShowsEachChatsLatestMessageAndTheFriends() throws Exception {
		Archive a = new Archive();
		// Only the newer message carries a timestamp.
		UID date = a.object("NSDate", "NS.time", new NSNumber(500000000.0));
		UID older = a.object("ChatMessage", "sender", "bob", "text", "first hello");
		UID newer = a.object("ChatMessage", "sender", "me", "text", "see <you>", "timestamp", date);
		UID chat = a.object("Chat", "recipient", "bob", "messages", a.array(older, newer));
		UID friends = a.array(a.object("Friend", "name", "bob", "display", "Bob B"), a.object("Friend", "name", "amy", "display", "Amy"),
				a.object("Friend", "name", "cy", "display", "Cy"), a.object("Friend", "name", "dee", "display", "Dee"));
		UID root = a.object("User", "username", "me", "chats", a.array(chat), "friends", friends);
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("AppDomain-com.toyopagroup.picaboo", "Documents/user.plist", a.write(root));
		File dir = b.finish();

		String html = page(new SnapchatDefaultChatsSummary(MBDB.readBackupManifest(dir), dir, 1), dir);
		assertTrue(html.contains("Snapchat chats of me"));
		assertTrue(html.contains("<b>me</b>: see &lt;you&gt;"));
		// Only the latest message of each chat is shown.
		assertFalse(html.contains("first hello"));
		assertTrue(html.contains("Bob B") && html.contains("Cy"));
		// Four friends under the trial cap: three are shown by display name and Dee is counted as
		// "1 more friends".
		assertFalse(html.contains("Dee"));
		assertTrue(html.contains("1 more friends"));
	}

	@Test
	void anArchiveWithAnArrayIsWrittenBackAsItWasRead() throws Exception {
		Archive a = new Archive();
		UID root = a.object("User", "username", "me", "chats", a.array(a.object("Chat", "recipient", "bob")));
		// The archive is read, written back and read again. The two reads must match, including
		// the array and the object inside it.
		Object read = KeyedArchiveReader.readArchive(a.write(root));
		KeyedArchiveReader.ArchivedObject user = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(KeyedArchiveReader.writeArchive((KeyedArchiveReader.ArchivedObject) read, null));
		assertEquals(read.toString(), user.toString());
		assertEquals("bob", ((KeyedArchiveReader.ArchivedObject) ((Object[]) user.nestedObjectForKey("chats").objectForKey(KeyedArchiveReader.NS_OBJECTS))[0]).stringForKey("recipient"));
	}

	@Test
	void aUserPlistThatIsNoKeyedArchiveCannotBeRead() throws Exception {
		NSDictionary user = new NSDictionary();
		user.put("username", "me");
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("AppDomain-com.toyopagroup.picaboo", "Documents/user.plist", BinaryPropertyListWriter.writeToArray(user));
		File dir = b.finish();

		// A plain dictionary is no keyed archive, so the page reports the read failure instead of
		// throwing.
		assertTrue(page(new SnapchatDefaultChatsSummary(MBDB.readBackupManifest(dir), dir, 1), dir).contains("The Snapchat user data could not be read."));
	}

	@Test
	void groupPlistIsFoundInAnyPicabooGroupContainer() throws Exception {
		NSDictionary prefs = new NSDictionary();
		prefs.put("conversation-1", "friend <bob>");
		File plist = new File(tmp, "group.plist");
		PropertyListParser.saveAsBinary(prefs, plist);
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("AppDomainGroup-group.com.toyopagroup.picaboo", "Library/Preferences/group.com.toyopagroup.picaboo.plist", plist);
		File dir = b.finish();

		String html = page(new SnapchatGroupPlist(MBDB.readBackupManifest(dir), dir), dir);
		// The key is shown in bold and the value is HTML-escaped.
		assertTrue(html.contains("<b>conversation-1</b></td><td>friend &lt;bob&gt;"));
		// Without a manifest this summary stays disabled.
		assertFalse(new SnapchatGroupPlist(null, dir).isEnabled());
	}
}
