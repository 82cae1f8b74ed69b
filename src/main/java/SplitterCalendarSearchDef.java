/*
 * Builds a date-picker search panel. makeSearchControl creates an optional warning label and a
 * calendar. addSearchControlSelectionListener stores the results browser and reruns doSearch on
 * each date change. doSearch runs a photo search for the device of the first selected backup from
 * the picked date, then hands the results to the splitter to render. A search does nothing until
 * both the calendar and the browser exist.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.vafada.swtcalendar.SWTCalendar;

class SplitterCalendarSearchDef implements Splitter.SearchUIDef {

	final Splitter splitter;
	final String warningLabel;
	private boolean imageSearchNeedsRefresh;
	private SWTCalendar calStart;
	private Browser resultsTable;

	SplitterCalendarSearchDef(Splitter splitter, String warningLabel) {
		this.splitter=splitter;
		this.warningLabel=warningLabel;
		imageSearchNeedsRefresh=false;
	}

	@Override
	public boolean shouldAddIdeaButton() {
		return false;
	}

	@Override
	public boolean getNeedsRefresh() {
		return imageSearchNeedsRefresh;
	}

	@Override
	public void setNeedsRefresh(boolean needsRefresh) {
		this.imageSearchNeedsRefresh=needsRefresh;
	}

	@Override
	public Widget makeSearchControl(Shell composite) {
		 if (warningLabel!=null) {
		     Label l = new Label(composite, SWT.LEFT|SWT.WRAP);
		     l.setText(warningLabel);
		     GridData bData = new GridData();
		     bData.grabExcessHorizontalSpace = true;
		     bData.horizontalAlignment = GridData.CENTER;
		     l.setLayoutData(bData);	
	     }
  
	    calStart = new SWTCalendar(composite);
	    Calendar c = Calendar.getInstance();
	    // Starts the picker one week back; opened on the 10th of a month, it shows the 3rd.
	    c.add(Calendar.DAY_OF_MONTH, -7);
	    calStart.setCalendar(c);
    
		 GridData bData2 = new GridData();
	     bData2.grabExcessHorizontalSpace = true;
	     bData2.horizontalAlignment = GridData.CENTER;
	     calStart.setLayoutData(bData2);	
	     
	     return calStart;
	}

	@Override
	public void addSearchControlSelectionListener(
			Widget searchTextWidget, Browser resultsTable) {
		SWTCalendar t = (SWTCalendar)searchTextWidget;
		this.resultsTable=resultsTable;
		t.addSWTCalendarListener(new SplitterCalendarListener(this));
	}

	@Override
	public void triggerSearch() {
		try {
			doSearch();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	final void doSearch() throws IOException {

		TableItem[] backups = splitter.myBackupsList.getSelection();
		// The rest of the search sits inside this check, so with no backup selected nothing runs.
		if (backups.length>0) {
			// The row's data holds the device id string; a row without one ends the search
			// quietly.
			String device = (String) backups[0].getData();

			if (device==null)
				return;
		
		if (calStart==null)
			return;
 	   
 	   if (resultsTable==null)
 		   return;

		Calendar c1 = calStart.getCalendar();
		if (c1==null)
			return;

 	  // The calendar is passed as picked; how it bounds the results is left to MessagesDict.
 	  ArrayList<MessagesDict.SearchResult> photoResults = MessagesDict.getPhotoSearch(
    		  device, c1); 

    	splitter.populateSearchResultsWithTextMessages(photoResults, this, resultsTable);    
		}
	}
}
