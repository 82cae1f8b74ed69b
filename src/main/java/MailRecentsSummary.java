import java.io.File;
import java.io.IOException;

public class MailRecentsSummary extends ScavengerHTMLSummary {
	public MailRecentsSummary(MBDB mb, File f) {
	}

	@Override
	public String getTitle() {
		return "Mail Recents";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "MailRecentsSummary.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		throw new UnsupportedOperationException("issue 8");
	}
}
