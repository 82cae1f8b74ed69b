/*
 * Runs the owning text search when Enter is pressed in the box, skips events whose detail marks
 * the cancel icon, and wraps any failure in a RuntimeException.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SplitterTextSearchEnterListener extends SelectionAdapter {
	final SplitterTextSearchDef outerParent;
	SplitterTextSearchEnterListener(SplitterTextSearchDef def) {
		this.outerParent=def;
	}
	public void widgetDefaultSelected(SelectionEvent event) {
		try {
			if (event.detail!=SWT.ICON_CANCEL)
				outerParent.doSearch();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
}
