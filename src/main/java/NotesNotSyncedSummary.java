import java.io.File;
import java.io.IOException;

public class NotesNotSyncedSummary extends ScavengerHTMLSummary {
	public NotesNotSyncedSummary(MBDB mb, File f, boolean flag) {
	}

	@Override
	public String getTitle() {
		return "Notes Not Synced";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "NotesNotSyncedSummary.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		throw new UnsupportedOperationException("issue 8");
	}
}
