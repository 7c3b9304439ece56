/*
 * Drives ControlSpaceDistributor over a list of stub columns and checks the resulting widths as a
 * space-separated string. A real TableControl is inflated under Robolectric. Each stub column
 * keeps a single width field, so every width getter and setter reads and writes the same value.
 * The first test reuses one distributor across two calls, which lets it remember which column gets
 * the next leftover.
 */
package Controls.com.torrazo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;
import android.view.LayoutInflater;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.controls.Callback;
import com.torrazo.controls.ColumnBase;
import com.torrazo.controls.TableControl;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * Sharing a table's gained or lost width among its visible columns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlSpaceDistributorTest {

	/** A column that only keeps its width and visibility. */
	static class Column implements ColumnBase {
		int width;
		boolean visible = true;
		Column(int width) { this.width = width; }
		public int getCurrentWidth() { return width; }
		public void setCurrentWidth(int w, boolean apply) { width = w; }
		public boolean isVisible() { return visible; }
		public int getPosition() { return 0; }
		public Callback getCallback() { return null; }
		public Callback getHeaderItem() { return null; }
		public int getColumnIndex() { return 0; }
		public int getWidth() { return width; }
		public void setWidth(int w, boolean notify) { width = w; }
		public int getSize() { return width; }
		public int getExtent() { return 0; }
		public int getStartX() { return 0; }
		public int getEndX() { return 0; }
		public boolean isResizable() { return true; }
		public int getOrderIndex() { return 0; }
		public void setOrderIndex(int index) { }
		public boolean isChecked2() { return visible; }
		public void setChecked2(boolean checked) { }
		public String getText() { return null; }
		public void setText(String text) { }
		public void setFont(Font font) { }
		public void setContentAlignment(ContentAlignmentEnum.ContentAlignment alignment) { }
	}

	private static ArrayList<ColumnBase> columns(int... widths) {
		ArrayList<ColumnBase> list = new ArrayList<ColumnBase>();
		for (int w : widths)
			list.add(new Column(w));
		return list;
	}

	private static TableControl table() {
		EmptyWindow window = Robolectric.buildActivity(EmptyWindow.class).get();
		// The theme is set before inflating so that the layout's themed attributes resolve.
		window.setTheme(R.style.AppTheme);
		return (TableControl) LayoutInflater.from(window).inflate(R.layout.customtable, null);
	}

	private static String widths(ArrayList<ColumnBase> cols) {
		StringBuilder sb = new StringBuilder();
		for (ColumnBase c : cols)
			sb.append(c.getCurrentWidth()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void growthIsSharedAndTheLeftoverGoesToOneColumnInTurn() {
		TableControl table = table();
		ArrayList<ColumnBase> cols = columns(10, 10, 10, 10);
		((Column) cols.get(1)).visible = false;
		ControlSpaceDistributor distributor = new ControlSpaceDistributor(cols.size());
		// 11 spread over three visible columns gives 3 each with 2 left over, and both go to the
		// last visible column: 13, 10 (hidden and untouched), 13, 15.
		distributor.distributeSpace(table, cols, 0, 11, new Rect(), false, 0);
		assertEquals("13 10 13 15", widths(cols));
		// the next leftover goes to the next visible column toward the first
		distributor.distributeSpace(table, cols, 0, 1, new Rect(), false, 0);
		// With 1 unit, the even share is 0 and the whole unit lands on index 2, raising 13 to 14.
		assertEquals("13 10 14 15", widths(cols));
		// Only visible columns count: 0 passed in, plus 13 + 14 + 15, gives 42, and the hidden 10
		// is left out.
		assertEquals(42, distributor.sumVisibleSizes(0, cols));
	}

	@Test
	public void shrinkingStopsAtZeroAndCarriesTheRestToOtherColumns() {
		TableControl table = table();
		ArrayList<ColumnBase> cols = columns(2, 10, 10);
		// -9 over three columns is -3 each. The first column can lose only 2, and the unmet 1 is
		// taken from the last column, giving 0, 7, 6.
		new ControlSpaceDistributor(cols.size()).distributeSpace(table, cols, 0, -9, new Rect(), false, 0);
		assertEquals("0 7 6", widths(cols));

		ArrayList<ColumnBase> none = columns(0, 0);
		// Both columns are zero-wide, and the call returns the -1 that was passed in.
		assertEquals(-1, new ControlSpaceDistributor(2).sumVisibleSizes(-1, none));
		// With only zero-wide columns, resolveExtent gives 0.
		assertEquals(0, new ControlSpaceDistributor(2).resolveExtent(-5, none));
		// The columns above now sum to 13, and the -5 comes back unchanged.
		assertEquals(-5, new ControlSpaceDistributor(2).resolveExtent(-5, cols));
	}
}
