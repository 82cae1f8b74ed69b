/*
 * The WhatsApp recovery page takes a backup's records in its constructor but keeps none of them,
 * and its summary always returns the base class's disabled page, whatever keybag, trial flag or
 * udid it gets.
 */
import java.io.File;
import java.io.IOException;

/**
 * Deleted WhatsApp chats; this build shows the page as not available.
 */
public class WhatsAppRecoverySummary extends ScavengerHTMLSummary {
	public WhatsAppRecoverySummary(MBDB mb, File backupDir, MBDB.Record chatStorage) {
	}

	@Override
	public String getTitle() {
		return "WhatsApp Recovery";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "WhatsAppRecoverySummary.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		return getHTMLForDisabled();
	}
}
