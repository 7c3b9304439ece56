/*
 * Checks percentage-based placement at three levels under Robolectric: ControlPlacement inside a
 * ControlContainer with LinkLabelControl owners, the per-axis delta math of PlacementLayout, and
 * ControlLayoutHelper laying out real RelativeLayout children. Each Placement built from Bounds
 * holds x, y, dx and dy: the percentage of the container's width or height growth that is added to
 * left, top, width and height. Child rectangles are read back from their layout params, which is
 * where the helper's results are asserted.
 */
package Controls.com.torrazo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Size;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.low.ControlLayoutHelper;
import com.torrazo.unipaas.gui.low.LinkLabelControl;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Placement of controls in their container and the share of the container's growth each takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacementLayoutTest {

	private static Placement placement(int x, int y, int dx, int dy) {
		return new Placement(new Bounds(x, y, dx, dy));
	}

	private static ControlPlacement place(ControlContainer group, Placement p, int left, int top, int width, int height) {
		LinkLabelControl control = new LinkLabelControl(null, null);
		control.placement = p;
		ControlPlacement target = new ControlPlacement(control, group);
		control.setLayoutTarget(target);
		target.setLeft(left);
		target.setTop(top);
		target.setWidth(width);
		target.setHeight(height);
		return target;
	}

	@Test
	public void placedControlFollowsTheGrowthOfItsGroup() {
		ControlContainer group = new ControlContainer(null);
		ControlPlacement fixed = place(group, placement(0, 0, 0, 0), 10, 20, 100, 50);
		// A zero placement takes no share of growth, so the bounds are exactly the ones set.
		assertEquals(new Bounds(10, 20, 100, 50), fixed.getBounds());

		// grown by 200 x 100: moves by 25% of the width, widens by 50% and grows by 10% of the height
		group.shiftBy(new Point(200, 100));
		// A control added after the group has grown still gets that growth: x is 10 + 25% of 200 =
		// 60, width is 100 + 50% of 200 = 200, and height is 50 + 10% of 100 = 60.
		ControlPlacement moving = place(group, placement(25, 0, 50, 10), 10, 20, 100, 50);
		assertEquals(new Bounds(60, 20, 200, 60), moving.getBounds());
	}

	@Test
	public void groupMeasuresTheVisibleChildrenOnly() {
		ControlContainer group = new ControlContainer(null);
		place(group, placement(0, 0, 0, 0), 10, 20, 100, 50);
		place(group, placement(0, 0, 0, 0), 30, 90, 0, 10);
		ControlPlacement hidden = place(group, placement(0, 0, 0, 0), 300, 300, 10, 10);
		((LinkLabelControl) hidden.owner).setVisible(false);

		// The size is the largest right and bottom edge among visible children: right 110 from the
		// first child and bottom 100 from the zero-width second, while the hidden child at 300,
		// 300 is ignored.
		Size size = group.measureContent();
		assertEquals(110, size.getWidth());
		assertEquals(100, size.getHeight());
	}

	@Test
	public void roundingLossIsCarriedToLaterPasses() {
		PlacementLayout layout = new PlacementLayout(new View(RuntimeEnvironment.getApplication()), new Rect(0, 0, 100, 100), false);
		Placement half = placement(50, 0, 0, 0);
		// 50% of 3 is 1.5. The first pass yields 1 and keeps 0.5 in the Placement, and the second
		// pass yields 1.5 + 0.5 = 2.
		assertEquals(1, layout.computePlacementAxis(half, 3, Placement.PlaceKind.PLACE_X, 0, false));
		assertEquals(2, layout.computePlacementAxis(half, 3, Placement.PlaceKind.PLACE_X, 0, false));
		// After the second pass nothing is carried, so the stored float is back to 0.
		assertEquals(0f, half.getFloat(Placement.PlaceKind.PLACE_X), 0f);

		Placement none = placement(0, 0, 100, 0);
		// 0% of 7 on X yields 0, while 100% on DX yields the whole 7.
		assertEquals(0, layout.computePlacementAxis(none, 7, Placement.PlaceKind.PLACE_X, 0, false));
		assertEquals(7, layout.computePlacementAxis(none, 7, Placement.PlaceKind.PLACE_DX, 0, false));
	}

	@Test
	public void edgeTiedToTheContainerTakesTheWholeDelta() {
		PlacementLayout layout = new PlacementLayout(new View(RuntimeEnvironment.getApplication()), new Rect(0, 0, 100, 100), false);
		Placement tied = placement(20, 0, 80, 0);
		int dLeft = layout.computePlacementAxis(tied, 7, Placement.PlaceKind.PLACE_X, 0, false);
		int dw = layout.computePlacementAxis(tied, 7, Placement.PlaceKind.PLACE_DX, dLeft, false);
		// X and DX sum to 100%, so the right edge is tied to the container. adjustDelta corrects
		// the width change so that the left move plus the width change equals the full 7, whatever
		// rounding gave dw.
		assertEquals(7, dLeft + layout.adjustDelta(dLeft, dw, 7, Placement.Axis.X, tied, false));

		Placement loose = placement(20, 0, 50, 0);
		// 20% + 50% is not 100%, so the width change of 3 comes back as passed.
		assertEquals(3, layout.adjustDelta(1, 3, 7, Placement.Axis.X, loose, false));
	}

	/**
	 * Position is kept in the margins and size in the params, and the ViewTag carries the
	 * Placement that the layout reads.
	 */
	private static View child(RelativeLayout parent, Placement p, int left, int top, int width, int height) {
		View view = new View(parent.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		ViewTag tag = new ViewTag();
		tag.placement = p;
		view.setTag(tag);
		parent.addView(view, params);
		return view;
	}

	@Test
	public void resizedContainerPlacesItsChildrenByTheirPlacement() {
		EmptyWindow window = Robolectric.buildActivity(EmptyWindow.class).get();
		RelativeLayout container = new RelativeLayout(window);
		container.setTag(new ViewTag());
		container.setLayoutParams(new RelativeLayout.LayoutParams(300, 150));
		View fixed = child(container, placement(0, 0, 0, 0), 10, 10, 100, 50);
		View following = child(container, placement(50, 0, 50, 100), 10, 70, 100, 50);

		// laid out last at 200 x 100, now 300 x 150
		new ControlLayoutHelper(container, new Rect(0, 0, 200, 100), false).layout(container, null);

		assertEquals(new Rect(10, 10, 110, 60), rectOf(fixed));
		// Left is 10 + 50% of 100 = 60. Width is 100 + 50% of 100 = 150, so the right edge is 210.
		// Height is 50 + 100% of 50 = 100, so the bottom edge is 170.
		assertEquals(new Rect(60, 70, 210, 170), rectOf(following));
	}

	@Test
	public void shrinkingAutoFitContainerStopsAtTheFreeSpaceOfItsChildren() {
		EmptyWindow window = Robolectric.buildActivity(EmptyWindow.class).get();
		RelativeLayout container = new RelativeLayout(window);
		container.setTag(new ViewTag());
		ViewUtils.setTagAutoFit(container, true);
		container.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
		// 10 px free on the right, widening by half the container growth
		View wide = child(container, placement(0, 0, 50, 0), 10, 10, 180, 50);

		// The child's right edge is at 190 within the former width of 200. Cutting the shrink to
		// 20 makes the child's 50% share -10, exactly its free space, so its width goes from 180
		// to 170 and its right edge to 180.
		new ControlLayoutHelper(container, new Rect(0, 0, 200, 100), false).layout(container, null);

		// the shrink of 100 is cut to 20, of which the child takes half
		assertEquals(new Rect(10, 10, 180, 60), rectOf(wide));
	}

	private static Rect rectOf(View view) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return new Rect(p.leftMargin, p.topMargin, p.leftMargin + p.width, p.topMargin + p.height);
	}
}
