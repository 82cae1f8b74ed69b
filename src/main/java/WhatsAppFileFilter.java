/*
 * Finds WhatsApp chat databases in a backup and turns them into summaries: one recovery summary
 * per chat store, one WhatsAppSummary per chat session, and a backup path summary. The app's own
 * domain and its shared group domain are scanned in turn by the same routine, each with its own
 * chat storage and contacts file names. Each session's thumbnail comes from group or profile
 * picture tables, with the contacts database as a fallback. The thumbnail is then located in the
 * backup and decrypted when needed. The chat storage connection stays open after scanning and is
 * handed to every WhatsAppSummary.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class WhatsAppFileFilter extends ScavengerFileFilter {
	public static final String WA_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
	public static final String WA_CHAT_STORAGE = "Documents/ChatStorage.sqlite";
	public static final String WA_CONTACTS = "Documents/Contacts.sqlite";
	public static final String WA_SHARED_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
	public static final String WA_SHARED_CHAT_STORAGE = "ChatStorage.sqlite";
	public static final String WA_SHARED_CONTACTS = "Contacts.sqlite";
	public static final String WA_SHARED_CONTACTS_V2 = "ContactsV2.sqlite";

	@Override
	public ArrayList<ScavengerSummary> generateSummaries(final MBDB mbdb, final File backupDir) {
		
		// Summaries from the app domain come first, then those from the shared group domain, and
		// the backup path summary is always last.
		ArrayList<ScavengerSummary> summaries = generateSummaries(mbdb, backupDir, WA_DOMAIN,WA_CHAT_STORAGE,WA_CONTACTS);
		summaries.addAll(generateSummaries(mbdb, backupDir, WA_SHARED_DOMAIN,WA_SHARED_CHAT_STORAGE,WA_SHARED_CONTACTS));
		summaries.add(new BackupPathSummaryWA(mbdb, backupDir));
		
		
		return summaries;
	}

	public ArrayList<ScavengerSummary> generateSummaries(final MBDB mbdb, final File backupDir, final String domain, final String chatStorage, final String contacts) {
		// A missing backup index gives an empty list, not an exception.
		if (mbdb==null)
			return new ArrayList<ScavengerSummary>();
		final ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();

		//DB record
		final MBDB.Record chatStorageRecord = mbdb.findRecord(domain, chatStorage);
		if (chatStorageRecord == null) {
			System.out.println("No chat storage file found");
			return summaries;
		}

		//Contacts record
		final MBDB.Record contactsRecord = mbdb.findRecord(domain, contacts);

		// MBDB holding only the WhatsApp records of the backup
		final MBDB whatsAppMbdb = new MBDB();
		final ArrayList<MBDB.Record> recordList = whatsAppMbdb.getRecordList();
		for(final MBDB.Record r : mbdb.getRecordList()){
			if(r.domain==null)
				continue;
			// Records from both WhatsApp domains are taken whichever domain is being scanned, so
			// getThumbnail can find pictures stored under either one.
			if(WA_SHARED_DOMAIN.equals(r.domain) || WA_DOMAIN.equals(r.domain)){
				recordList.add(r);
			}
		}

		final ImmutablePair<Keybag,Boolean> keyBagPair = parseKeybag(currentDID, true);
		final Keybag k = keyBagPair.left;
		// Scanning stops only when the keybag parse reports true, no keybag was obtained and the
		// chat store is encrypted. An unencrypted store is still read without a keybag.
		final boolean goNoFurther = keyBagPair.right && (k == null && chatStorageRecord.hasEncryptionKey());

		if (goNoFurther) {
			//the chat storage is encrypted but no key is available
			System.out.println("encrypted file but no decrypt key for "+backupDir);
			return summaries;
		}


		//Summary
		WhatsAppRecoverySummary recoverFileSummary = new WhatsAppRecoverySummary(mbdb, backupDir, chatStorageRecord);
		// The recovery summary is added before any database work, so it is returned even if the
		// queries below fail.
		summaries.add(recoverFileSummary);

		try {
			Connection conn=null;
			Connection contactConn=null;

			if(contactsRecord!=null){
			// The contacts database is optional. Without it, contactConn stays null and the
			// status-picture fallback in getThumbnail is skipped.
			contactConn = SqliteJDBC.connectToDB(contactsRecord, null, backupDir, k);
			}
			conn = SqliteJDBC.connectToDB(chatStorageRecord, null, backupDir, k);

			
			Statement stmt = conn.createStatement();
			// Sessions are read newest last message first, which sets the order of the per-chat
			// summaries in the result. The four columns are then read by position.
			final ResultSet rs = stmt.executeQuery("SELECT ZCONTACTJID, ZPARTNERNAME, Z_PK, ZGROUPINFO from ZWACHATSESSION ORDER BY ZLASTMESSAGE DESC");

			try {
				while (rs.next()) {
					final String whatsappID = SqliteJDBC.getEmojiSafeString(rs, 1);
					final String contactName = SqliteJDBC.getEmojiSafeString(rs,2);
					final long thumbGroupId = rs.getLong(3);
					final long groupInfo=rs.getLong(4);

					System.out.println(contactName);

					if (whatsappID == null) {
						System.out.println("foo");
						// A session without a JID aborts the loop. The exception is caught below,
						// the finally block closes the result set, the statement and the contacts
						// connection, and the summaries already gathered are kept.
						throw new RuntimeException("no cid");
					}
			
			
					final String thumbImagePath=getThumbnail(backupDir, whatsAppMbdb, k, groupInfo, whatsappID, conn, contactConn);

					WhatsAppSummary messageDataSummary = new WhatsAppSummary(mbdb, backupDir, 
							conn, contactsRecord, whatsAppMbdb, contactName, whatsappID, thumbGroupId, thumbImagePath);

					summaries.add(messageDataSummary);

					System.out.println("<-------");
				}
			} finally {
				// Only the contacts connection is closed here. conn stays open for the
				// WhatsAppSummary objects that hold it.
				rs.close();
				stmt.close();
				if (contactConn != null) {
					contactConn.close();
				}
			}
			System.out.println("all is ok");
		} catch (final Exception e) {
			// Any failure, including a null connection returned by connectToDB, is printed and the
			// partial list is returned.
			e.printStackTrace();
		}
		System.out.println("Summaries["+summaries.size()+"]: "+summaries);
		return summaries;
	}

	/**
	 * Returns a readable thumbnail path for one chat, or null whenever a step finds nothing or
	 * throws.
	 */
	private String getThumbnail(File backupDir, MBDB mbdb, Keybag k, long groupInfo, String whatsappID,
			Connection mainConn,Connection contactConn) {
		try{
			String thumbPartialPath = null;
			// A positive ZGROUPINFO key selects the ZWAGROUPINFO row with that primary key.
			// Otherwise the profile picture table is searched by JID.
			if(groupInfo>0){
				final Statement thumbSt = mainConn.createStatement();
				final ResultSet thumbRs = thumbSt.executeQuery("SELECT ZPICTUREPATH FROM ZWAGROUPINFO WHERE Z_PK="+groupInfo);

				if(thumbRs.next()){
					thumbPartialPath = thumbRs.getString(1);
					System.out.println("Icon partial path is: "+thumbPartialPath);
				}


				thumbRs.close();
				thumbSt.close();
			}else{
				// Failures of this query are ignored, so the contacts fallback below still runs.
				try{
					final PreparedStatement thumbSt = mainConn.prepareStatement("SELECT ZPATH FROM ZWAPROFILEPICTUREITEM where ZJID=?");
					thumbSt.setString(1, whatsappID);
					final ResultSet thumbRs = thumbSt.executeQuery();
					if(thumbRs.next()){
						thumbPartialPath = thumbRs.getString(1);
					}
					thumbRs.close();
					thumbSt.close();
				}catch(Throwable t){
					//Nothing to be done. This is just a tentative to get the thumbnail
				}
				
				if(thumbPartialPath==null && contactConn!=null){
					int index=whatsappID.indexOf("@");
					// The status table is searched by the part of the JID before "@": for
					// "abc@xyz" the lookup uses "abc". A JID with no "@", or one that starts with
					// "@", skips the lookup.
					if(index>0){
						String id=whatsappID.substring(0,index);
						
						if(id==null || id.length()==0){
							return null;
						}
						
						final PreparedStatement thumbSt = contactConn.prepareStatement("SELECT ZPICTUREPATH FROM ZWASTATUS WHERE ZWHATSAPPID=?");
						thumbSt.setString(1, id);
						final ResultSet thumbRs = thumbSt.executeQuery();
						if(thumbRs.next()){
							thumbPartialPath = thumbRs.getString(1);
						}
						thumbRs.close();
						thumbSt.close();
					}
				}
			}
			if(thumbPartialPath==null){
				return null;
			}
			
			// The stored path is relative. It is first tried in the app domain under "Library/"
			// with ".thumb" appended, so "p/x" becomes "Library/p/x.thumb". If that fails, it is
			// tried as "p/x.thumb" in the shared domain.
			MBDB.Record thumbRecord = mbdb.findRecord(WA_DOMAIN, "Library/"+thumbPartialPath+".thumb");
			if(thumbRecord==null){
				thumbRecord = mbdb.findRecord(WA_SHARED_DOMAIN, thumbPartialPath+".thumb");
			}
			if(thumbRecord==null){
				return null;
			}

			// The record names a file inside the backup directory. A missing file gives null
			// rather than an error.
			File thumbFile = new File(backupDir, thumbRecord.backupLocation());
			System.out.println("Thumb is: "+thumbFile);

			if (!thumbFile.exists()) {
				return null;
			}

			if (thumbRecord.hasEncryptionKey()) {
				// Encrypted thumbnails are decrypted into a temporary .jpg that is removed on
				// exit. Unencrypted ones are returned at their backup location without copying.
				File thumbFileDecrypted = File.createTempFile("tmp", ".jpg");
				thumbFileDecrypted.deleteOnExit();
				EncryptionReader.decryptFile(thumbFile, thumbRecord, k , thumbFileDecrypted);
				return thumbFileDecrypted.getAbsolutePath();
			} else {
				return thumbFile.getAbsolutePath();
			}
		}catch(Exception t){
			t.printStackTrace();
			return null;
		}
	}
}
