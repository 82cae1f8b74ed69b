import java.io.File;
import java.io.IOException;

public class SnapchatDefaultChatsSummary extends ScavengerHTMLSummary {
	public SnapchatDefaultChatsSummary(MBDB mb, File f, int n) {
	}

	@Override
	public String getTitle() {
		return "Snapchat Chats";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "SnapchatDefaultChatsSummary.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		throw new UnsupportedOperationException("issue 9");
	}
}
