/*
 * Holds a control's left, top, width and height, and rebuilds its bounds whenever one of them is
 * set. Creating an instance adds the owner to the group's children. updateBounds either runs the
 * owner's own layout, when the owner is a ControlHost, or builds a Bounds from the four values
 * plus amounts from resolvePlacement. resolvePlacement scales the group offset by the owner's
 * percentage placement values.
 */
package Controls.com.torrazo;

import android.view.View;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.ControlHost;

/**
 * Container to prescribe a control's group and placement within the group.
 */
public class ControlPlacement implements LayoutTarget {
	// Owner Control instance.
	public PlacedControl owner;
	// Unified placement values.
	private int width, height, left, top;
	// Dirty flag.
	private boolean dirty;
	// Group that this Control belongs to.
	final protected ControlContainer group;
	// View of group.
	protected final View view;
	// Rectangle populated after layout.
	private Bounds rect;

	public ControlPlacement (PlacedControl control, ControlContainer   g) {
		owner = control;
		group = g;
		view = g.view;
		// Each new placement adds one child to the group's list.
		g.addChild(control);
	}

	//
	// LayoutTarget implementation.
	//
	@Override public int getLeft()             { return left; }
	@Override public int getTop()              { return top; }
	@Override public int getWidth()            { return width; }
	@Override public int getHeight()           { return height; }
	/**
	 * onChanged is told whether the value really changed, but the bounds are rebuilt either way.
	 */
	@Override public void setLeft(int x)       { boolean b = left != x; left = x; onChanged(b); updateBounds(); }
	@Override public void setTop(int x)        { boolean b = top != x; top = x; onChanged(b); updateBounds(); }
	@Override public void setWidth(int x)      { boolean b = width != x; width = x; onChanged(b); updateBounds(); }
	@Override public void setHeight(int x)     { boolean b = height != x; height = x; onChanged(b); updateBounds(); }
	public void setBounds(Bounds r) { rect = r; }
	@Override public Bounds getBounds()        { return rect; }
	@Override public void setDirty(boolean b)  { dirty = b; }
	@Override public void onChanged(boolean b) {}
	
	/**
	 * Resolve placement to group content.
	 */
	@Override
	public int resolvePlacement(Placement.PlaceKind place) {
		int sz = 0;
		switch (place) {
		case PLACE_X:
			// Example: offset x 200, owner X placement 25, originX 10 gives 200*25/100-10 = 40;
			// the integer division drops any fraction.
			sz = group.getOffset().x * owner.placement.getPlacement(place, false) / 100 - group.originX; // PLACE_X is shifted by the group's origin.
			break;
		case PLACE_DX:
			sz = group.getOffset().x * owner.placement.getPlacement(place, false) / 100;
			break;
		case PLACE_Y:
		case PLACE_DY:
			// Y and height both scale by the offset's y, with no origin subtracted.
			sz = group.getOffset().y * owner.placement.getPlacement(place, false) / 100;
			break;
		default:
			break;
		}
		return sz;
	}

	/**
	 * Update the owner's rect.
	 */
	public void updateBounds() {
		// Going through Object lets the ControlHost check compile; in that branch rect is left
		// unchanged.
		if (((Object) owner) instanceof ControlHost) {
			((ControlHost) (Object) owner).getLayout().performLayout();
		} else {
			// rect reflects the group offset at the time of the last setter call; a later shiftBy
			// does not rebuild it.
			Bounds r = new Bounds(left, top, width, height);
			r.setX(r.getX() + resolvePlacement(Placement.PlaceKind.PLACE_X));
			r.setY(r.getY() + resolvePlacement(Placement.PlaceKind.PLACE_Y));
			r.setHeight(r.getHeight() + resolvePlacement(Placement.PlaceKind.PLACE_DY));
			r.setWidth(r.getWidth() + resolvePlacement(Placement.PlaceKind.PLACE_DX));
			rect = r;
		}
	}
}
