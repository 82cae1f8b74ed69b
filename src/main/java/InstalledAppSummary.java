/*
 * Builds a temporary HTML page that lists the apps installed on a backed-up device. It reads the
 * bundle-id array under "Installed Applications" from an Info.plist, looks up each id over HTTPS,
 * and writes one heading and description block per app while a progress callback advances. The
 * summary is enabled only when one of two Info.plist locations exists under the backup root, and
 * those same locations are tried in order when the page is built. When a lookup fails, the page
 * shows the raw bundle id instead.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

/*
 Builds an HTML page listing the installed apps, with icons and
 descriptions looked up on the App Store.
*/
public class InstalledAppSummary extends ScavengerHTMLSummary
{    
	/**
	 * Enables the summary only if getFilesToUse finds at least one Info.plist; otherwise isEnabled
	 * is left as the superclass set it.
	 */
	public InstalledAppSummary(MBDB mbdb,File backupRoot)
	{
		super();
		if (getFilesToUse(backupRoot).size() > 0)
			isEnabled = true;  
	}
	
	public String getTitle()
	{
		return "Installed App Information";
	}

	public boolean requiresEncryption()
	{
		return false;
	}
	
	public String getDefaultSaveName()
	{
		return "appsummary.html";
	}
	
	public String getLoadingMessage()
	{
		return "Looking up App Descriptions on App Store";
	}
	
	public String getImageName()
	{
		return "search.png";
	}
	
	public boolean supportsLoadingBar()
	{
		return true;
	}
	
	/*
	Looks up name, artwork URL and description of an app by its bundle id
	using the iTunes lookup API.
	Returns null if the lookup gave no usable result.
	*/
	private static String[] getAppInfo(String bundleId) {
        try {
        	// The bundle id is URL-encoded so characters such as spaces or ampersands cannot break
        	// the query string.
        	URL api_endpoint = new URL("https://itunes.apple.com/lookup?bundleId=" + URLEncoder.encode(bundleId, "UTF-8")); 
			// The lookup answers in UTF-8; closing the reader closes the connection's stream.
			try (JsonReader jsonReader = new JsonReader(new InputStreamReader(api_endpoint.openStream(), StandardCharsets.UTF_8))) {
				Gson gson = new GsonBuilder().create();
				if (jsonReader.hasNext()) {
					// The body is read as a map with Object values, so Gson turns the JSON array
					// under "results" into an ArrayList and each result into a map; only the first
					// result is used.
					Map<String, Object> data = gson.fromJson(jsonReader, new TypeToken<TreeMap<String, Object>>(){}.getType());
					if (data == null) {
						return null;
					}
					Object obj = data.get("results");
					if (obj == null || ! (obj instanceof ArrayList)) {
						return null;
					}
					ArrayList<Object> results_gson = (ArrayList<Object>) obj;
					if (results_gson.size() <= 0) {
						return null;
					}
					obj = results_gson.get(0);
					Map<String, String> result_gson = (Map<String, String>) obj;
					// If trackName, artworkUrl60 or description holds a non-string value, the
					// String assignment throws ClassCastException and the catch returns the
					// bundle-id fallback.
					String name = result_gson.get("trackName");
					String image = result_gson.get("artworkUrl60");
					String desc = result_gson.get("description");
					// A result without a name counts as no usable result, but artwork and
					// description may still be null in a returned array.
					if (name == null) {
						return null;
					}
					return new String[] { name, image, desc };
				}
			}
    	} catch (Exception e) {
    		// Network and parse failures still yield an array with the bundle id as the name, so
    		// the caller shows the id rather than skipping the app.
    		e.printStackTrace();
    		return new String[] { bundleId, null, null };
    	}
    	return new String[] { bundleId, null, null };
	}
	
	/**
	 * Writes one block per bundle id into a temp file that is deleted when the JVM exits, and
	 * advances _pcb once per app; for 3 ids the maximum is 3 and progress ends at 3.
	 */
	public File getHTMLFromBundleIds(NSArray bundleArray,boolean isTrial)
	{
		try
		{
			_pcb.resetProgress();
			final File f = File.createTempFile("apps",".html");
			f.deleteOnExit();
			final BufferedWriter writer = makeWriterAndBootstrapHeader(f,"Decipher Backup Browser Installed App Summary");
			writer.write("<br/><br/>");
			int max = bundleArray.count();
			_pcb.setMax(max);
			_pcb.resetProgress();
			for (int a = 0 ; a < bundleArray.count() ; a++)
			{
				final String bundleId = bundleArray.objectAtIndex(a).toString();
				String[] result = getAppInfo(bundleId);
				// A null lookup becomes three nulls, so the heading falls back to the bundle id
				// and no image or description is written.
				if (result == null) {
					result = new String[] { null, null, null }; 
				}
				writer.write("<div>");
				writer.write("<h4 class=\"list-group-item-heading\">");
				if (result[1] != null) {
					writer.write("<img src='");
					// escapeHtml4 leaves apostrophes alone, so they are turned into &#39; by hand
					// because the src attribute is single-quoted.
					writer.write(StringEscapeUtils.escapeHtml4(result[1]).replace("'", "&#39;"));
					writer.write("' class='img-rounded' width='32' height='32'/>&nbsp;");
				}
				if (result[0] != null) {
					writer.write(StringEscapeUtils.escapeHtml4(result[0]));
				} else {
					writer.write(StringEscapeUtils.escapeHtml4(bundleId));
				}
				writer.write("</h4>");
				writer.write("<div class='well'>");
				if (result[2] != null) {
					// Escaping runs before newlines become <br>, so the inserted tags are not
					// themselves escaped.
					String desc = StringEscapeUtils.escapeHtml4(result[2]).replaceAll("\n", "<br>");
					System.out.println(desc);
					writer.write(desc);
				}
				writer.write("</div>");
				writer.write("</div>");
				_pcb.incrementProgress(1);
 			}
 			closeBootstrapHeadersAndWriter(writer);
			return f;
		}
		catch (Exception ex)
		{
			// Any failure while creating or writing the page is rethrown unchecked, and the partly
			// written file is not returned.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Returns the page for the first candidate Info.plist that parses and whose "Installed
	 * Applications" array builds a page. A file that fails anywhere in parsing or page building is
	 * logged and the next is tried; if none succeeds, the disabled page is returned.
	 */
	public File getHTMLForSummary(Keybag newBackupKeybag,boolean isTrial,File backupRoot,String udid)
	throws IOException
	{
		final ArrayList<File> infoToUse = getFilesToUse(backupRoot);
		for (File f : infoToUse)
		{
			try
			{					
				NSDictionary propertyList = (NSDictionary) PropertyListParser.parse(f);
				final NSArray bundleIds = (NSArray) propertyList.objectForKey("Installed Applications");
				return getHTMLFromBundleIds(bundleIds,isTrial);
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}			
		return getHTMLForDisabled();
	}

	/**
	 * Lists the Info.plist files that exist, with Snapshot/Info.plist before the top-level one, so
	 * the snapshot copy is preferred when both are present.
	 */
	private static ArrayList<File> getFilesToUse(File backupRoot)
	{
		final ArrayList<File> filesToUse = new ArrayList<File>();
		
		final File snapshot = new File(backupRoot,"Snapshot");
		final File snapshotplist = new File(snapshot,"Info.plist");
		if (snapshotplist.exists())
			filesToUse.add(snapshotplist);
		final File topinfoplist = new File(backupRoot,"Info.plist");
		if (topinfoplist.exists())
			filesToUse.add(topinfoplist);				
		return filesToUse;
	}
}
