/*
 * Empties the owning search's text box when its fallback cancel button is pressed; it does not
 * rerun the search itself.
 */
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SplitterTextSearchClearListener extends SelectionAdapter {
	final SplitterTextSearchDef outerParent;
	SplitterTextSearchClearListener(SplitterTextSearchDef def) {
		outerParent=def;
	}
	@Override
	public void widgetSelected(SelectionEvent e) {
		outerParent.text.setText("");
	}
}
