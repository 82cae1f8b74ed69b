import java.io.File;
import java.io.IOException;

public class DeletedNotesSummary extends ScavengerHTMLSummary {
	public DeletedNotesSummary(MBDB mb, File f) {
	}

	@Override
	public String getTitle() {
		return "Deleted Notes";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "DeletedNotesSummary.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		throw new UnsupportedOperationException("issue 8");
	}
}
