/*
 * Reruns the owning calendar search on every date change, wrapping any failure, checked or not, in
 * a RuntimeException.
 */
import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class SplitterCalendarListener implements SWTCalendarListener {
	final SplitterCalendarSearchDef outer;
	SplitterCalendarListener(SplitterCalendarSearchDef splitterCalendarSearchDef) {
		this.outer=splitterCalendarSearchDef;
	}
	public void dateChanged(SWTCalendarEvent event) {
		try {
			outer.doSearch();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		  }
}
