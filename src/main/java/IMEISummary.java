/*
 * Builds a temporary HTML page of device details read straight from the backup's Info.plist at the
 * backup root, without the MBDB index or the keybag. The plist is parsed into a dictionary and its
 * name, version, build, IMEI, serial number and ICCID entries are written as escaped HTML. A
 * missing or unreadable plist produces a one-line message instead of the details.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public class IMEISummary extends ScavengerHTMLSummary {

	/**
	 * Points at Info.plist at the backup root, outside the MBDB-indexed files.
	 */
	File infoFile;

	/**
	 * False because Info.plist is read directly from disk with no keybag decryption.
	 */
	@Override
	public boolean requiresEncryption() {
		return false;
	}

	public IMEISummary(MBDB mbdb, File backupRoot) {
		this.infoFile = new File(backupRoot, "Info.plist");
		// Always enabled; the missing-file case is handled when the page is built.
		this.isEnabled = true;
	}

	@Override
	public String getTitle() {
		return "Version, IMEI, Serial Number";
	}

	@Override
	public String getImageName() {
		return "search.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Device Information";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Device Info...";
	}

	@Override
	public String getDefaultSaveName() {
		return "imei_serial.html";
	}

	@Override
	public File getHTMLForSummary(Keybag backupKeyBag, boolean isTrial, File backupRoot, String udid) throws IOException {
		try {
			File temp = File.createTempFile("imei_serial", ".html");
			temp.deleteOnExit();
			BufferedWriter writer = makeWriterAndBootstrapHeader(temp, "Decipher Backup Browser Device Summary");

			writer.write("<br/><br/>");

			if (infoFile != null && infoFile.exists()) {
				try {
					// Each entry is cast to NSString, so a root that is not a dictionary or a
					// non-string value throws and lands in the catch below.
					NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(this.infoFile);
					NSString imei = (NSString)rootDict.objectForKey("IMEI");
					NSString serialNumber = (NSString)rootDict.objectForKey("Serial Number");
					NSString iccid = (NSString)rootDict.objectForKey("ICCID");
					NSString iOSVersion = (NSString)rootDict.objectForKey("Product Version");
					NSString buildIdentifier = (NSString)rootDict.objectForKey("Build Version");
					NSString deviceName = (NSString)rootDict.objectForKey("Display Name");
					// "Device Name" is the fallback key when "Display Name" is absent; if both are
					// missing the heading shows "null".
					if(deviceName == null) {
						deviceName = (NSString)rootDict.objectForKey("Device Name");
					}

					writer.write("<p>This information may be helpful if your device is stolen and you need to file a police report.</p><br/>");
					writer.write("<h3>" + escapeHtml(deviceName) + "</h3>");
					if(iOSVersion != null) {
						writer.write("<p>iOS Version: ");
						writer.write(escapeHtml(iOSVersion));
						writer.write("</p>");
					}
					if(buildIdentifier != null) {
						writer.write("<p>Build identifier: ");
						writer.write(escapeHtml(buildIdentifier));
						writer.write("</p>");
					}
					// A missing IMEI prints "Not recorded", while a missing serial number or ICCID
					// prints "null" through escapeHtml.
					writer.write("<p>IMEI: " + (imei == null ? "Not recorded" : escapeHtml(imei)) + "</p>");
					writer.write("<p>Serial Number: " + escapeHtml(serialNumber) + "</p>");
					writer.write("<p>ICCID: " + escapeHtml(iccid) + "</p>");
				} catch(Exception e) {
					writer.write("There was a problem reading this backup's Info.plist file.");
				}
			} else {
				writer.write("No Info.plist file found in this backup, so we cannot show the IMEI number.");
			}

			closeBootstrapHeadersAndWriter(writer);

			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same entity escaping as in the call-history summary; null becomes "null".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
