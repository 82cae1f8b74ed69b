import java.io.File;

/**
 * The notes kept only on the device: those of the local account, which syncs to no other.
 */
public class NotesNotSyncedSummary extends NotesSummary {
	// As in NotesSummary, the flag chooses the store: true is iOS 9 and later NoteStore.sqlite, false the older notes.sqlite.
	public NotesNotSyncedSummary(MBDB mb, File f, boolean flag) {
		super(mb, f, flag);
		// Set after the parent constructor, so that constructor still sees onlyLocal unset.
		onlyLocal = true;
	}

	@Override
	public String getTitle() {
		return isNoteStore ? "Notes Not Synced" : "Notes Not Synced (iOS 8 and earlier)";
	}

	@Override
	public String getDefaultSaveName() {
		return "notes_not_synced.html";
	}
}
