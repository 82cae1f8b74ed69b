/*
 * Builds a free-text message search panel: an optional warning label, a search box with a clear
 * control, and an Enter handler that calls doSearch. doSearch runs MessagesDict.textSearch on the
 * box contents. When filterByThisDevice is set, it keeps only results whose message device matches
 * the first selected backup. The splitter then renders the results into the stored browser.
 * Searches do nothing until makeSearchControl has created the box and
 * addSearchControlSelectionListener has stored the browser.
 */
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

class SplitterTextSearchDef implements Splitter.SearchUIDef {

	final Splitter splitter;
	final String warningLabel;
	final Display parent;
	private boolean textSearchNeedsRefresh;
	Text text;
	final String initialSearch;
	final boolean filterByThisDevice;
	private Browser resultsTable;

	SplitterTextSearchDef(Splitter splitter, String warningLabel, Display parent, String initialSearch, boolean filterByThisDevice) {
		this.splitter=splitter;
		this.warningLabel=warningLabel;
		this.parent=parent;
		this.initialSearch=initialSearch;
		this.filterByThisDevice=filterByThisDevice;
		textSearchNeedsRefresh=false;
	}

	@Override
	public boolean shouldAddIdeaButton() {
		// The idea button appears only when a warning label was given.
		return warningLabel!=null;
	}

	@Override
	public boolean getNeedsRefresh() {
		return textSearchNeedsRefresh;
	}

	@Override
	public void setNeedsRefresh(boolean needsRefresh) {
		this.textSearchNeedsRefresh=needsRefresh;
	}

	@Override
	public Widget makeSearchControl(Shell composite) {
		 if (warningLabel!=null) {
		     Label l = new Label(composite, SWT.LEFT|SWT.WRAP);
		     l.setText(warningLabel);
		     GridData bData = new GridData();
		     bData.grabExcessHorizontalSpace = true;
		     bData.horizontalAlignment = GridData.FILL;
		     l.setLayoutData(bData);	
	     }
	    text = new  Text(composite, SWT.SEARCH |   SWT.ICON_CANCEL );
        // If the platform drops the ICON_CANCEL style, a flat toolbar button with the system error
        // icon is added beside the box; pressing it only clears the text.
        if ((text.getStyle() & SWT.ICON_CANCEL)==0) {
        // some platforms do not support icon cancel.
		Image cancelIcon = parent.getSystemImage(SWT.ICON_ERROR);
		
	    ToolBar cancelBar = new ToolBar( composite, SWT.FLAT);
	    ToolItem cancelItem = new ToolItem(cancelBar,SWT.PUSH );
	    cancelItem.setImage(cancelIcon);
	    cancelItem.addSelectionListener(new SplitterTextSearchClearListener(this));
        }
	    text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	   	     // The default prompt is real text, not a hint, so pressing Enter without editing
	   	     // searches for that prompt sentence.
	   	     if (initialSearch==null)
	   	    	 text.setText("Type your search text and press enter");
	   	     else
	   	    	 text.setText(initialSearch);
			 // This layout data replaces the FILL_HORIZONTAL data set a few lines above.
			 GridData bData2 = new GridData();
		     bData2.grabExcessHorizontalSpace = true;
		     bData2.horizontalAlignment = GridData.FILL;
		     text.setLayoutData(bData2);	
		     return text;
	}

	@Override
	public void addSearchControlSelectionListener(
			Widget searchTextWidget, Browser resultsTable) {
		Text t = (Text) searchTextWidget;
		this.resultsTable=resultsTable;
		t.addSelectionListener(new SplitterTextSearchEnterListener(this));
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
		Text t = text;
		if (t==null)
			return;
		if (resultsTable==null)
			return;
		String searchText = t.getText();


 	   if (searchText==null)
		   return;


 	  ArrayList<MessagesDict.SearchResult> results = MessagesDict.textSearch(
    		  searchText
    		  );

 	  
 	 if (filterByThisDevice) {
		TableItem[] backups = splitter.myBackupsList.getSelection();
		// With no backup selected the filter is skipped and all results are shown. When filtering
		// does happen, results whose message has no device are dropped.
		if (backups.length>0) {
			String device = (String) backups[0].getData();
			 ArrayList<MessagesDict.SearchResult> deviceResults = new ArrayList<MessagesDict.SearchResult>();
			 for (MessagesDict.SearchResult r: results) {
				 if (r.m.device ==null)
					 continue;
				 if (r.m.device.equals(device))
					 deviceResults.add(r);
				}
			 results=deviceResults;
		}
	}
 	   
    	splitter.populateSearchResultsWithTextMessages(results, this, resultsTable);     

	}
}
