import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class GalleryTest {
	@Test
	void virtualItemsAreFilledShownAndSelected() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(330, 300);
		Gallery g = new Gallery(shell, SWT.V_SCROLL | SWT.MULTI | SWT.VIRTUAL);
		DefaultGalleryItemRenderer ir = new DefaultGalleryItemRenderer();
		ir.setShowLabels(true);
		g.setItemRenderer(ir);
		g.setVirtualGroups(true);
		Image image = new Image(display, 40, 30);
		ArrayList<String> filled = new ArrayList<String>();
		ArrayList<GalleryItem> opened = new ArrayList<GalleryItem>();
		// the two-level model of ScavengerUI: one group, whose SetData gives it its children
		g.addListener(SWT.SetData, e -> {
			GalleryItem item = (GalleryItem) e.item;
			if (item.getParentItem() == null) {
				item.setItemCount(50);
				filled.add("group " + g.indexOf(item));
			} else {
				int index = item.getParentItem().indexOf(item);
				item.setText("IMG_" + index);
				item.setImage(image);
				filled.add("" + index);
			}
		});
		g.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetDefaultSelected(SelectionEvent e) {
				opened.add((GalleryItem) e.item);
			}
		});
		g.setItemCount(1);
		shell.open();
		for (int i = 0; i < 50; i++)
			while (display.readAndDispatch());

		// only the group and the visible children (3 columns, 2 or 3 rows) were asked for
		assertEquals("group 0", filled.get(0));
		assertTrue(filled.contains("5") && !filled.contains("20"), filled.toString());

		click(g, SWT.MouseDown, 150, 50, 0);
		GalleryItem second = g.getSelection()[0];
		assertEquals("IMG_1", second.getText());
		assertEquals(0, g.indexOf(second.getParentItem()));
		assertNull(second.getParentItem().getParentItem());
		click(g, SWT.MouseDown, 50, 150, SWT.MOD2);
		assertEquals(3, g.getSelectionCount()); // shift: items 1 to 3
		click(g, SWT.MouseDown, 150, 150, SWT.MOD1);
		click(g, SWT.MouseDown, 150, 50, SWT.MOD1);
		assertEquals(3, g.getSelectionCount()); // ctrl: 4 added, 1 removed
		click(g, SWT.MouseDoubleClick, 250, 150, 0);
		assertEquals(5, second.getParentItem().indexOf(opened.get(0)));

		g.removeAll();
		assertEquals(0, g.getSelectionCount());
		assertTrue(second.isDisposed());
		shell.dispose();
		image.dispose();
	}

	private static void click(Gallery g, int type, int x, int y, int stateMask) {
		Event e = new Event();
		e.button = 1;
		e.x = x;
		e.y = y;
		e.stateMask = stateMask;
		g.notifyListeners(type, e);
	}
}
