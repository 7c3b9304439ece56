/*
 * Gives placed targets their geometry through default methods: the getters read the bounds of the
 * last layout and give zero when there are none, and the setters write into those bounds and
 * report each write through onChanged. Only a target that is also a Sizeable answers placement
 * kinds.
 */
package Controls.com.torrazo;

import com.prirara.java.elemnts.Bounds;

/**
 * Something that the layout engine places: it yields its bounds after layout and the share of
 * the container's growth that each placement kind gives it.
 */
public interface LayoutTarget extends ControlListener {

	/**
	 * Bounds after the last layout, or null when none was worked out yet.
	 */
	Bounds getBounds();

	/**
	 * Pixels that the given placement kind adds to the target.
	 */
	default int getPlacement(Placement.PlaceKind place) {
		// The default hands straight on to resolvePlacement, so an override of that method decides
		// both.
		return resolvePlacement(place);
	}

	/**
	 * Works the placement kind out against the target's container; an item of a table row takes
	 * it from the column that holds it, and a target with no placement gets none.
	 */
	default int resolvePlacement(Placement.PlaceKind place) {
		// A Sizeable item takes the value from its column; any other target gets 0 for every kind.
		return this instanceof Sizeable ? ((Sizeable) this).getPlacementValue(place) : 0;
	}

	default int getLeft() {
		Bounds b = getBounds();
		return b != null ? b.getX() : 0;
	}

	default int getTop() {
		Bounds b = getBounds();
		return b != null ? b.getY() : 0;
	}

	default int getWidth() {
		Bounds b = getBounds();
		return b != null ? b.getWidth() : 0;
	}

	default int getHeight() {
		Bounds b = getBounds();
		return b != null ? b.getHeight() : 0;
	}

	/**
	 * Setters of the placed geometry; a target that keeps no geometry of its own moves its
	 * bounds, when it has them.
	 */
	default void setLeft(int x) {
		// Nothing happens while there are no bounds; otherwise onChanged runs on every call, with
		// false when the value stays, e.g. x 10 set to 10 gives onChanged(false).
		Bounds b = getBounds();
		if (b != null) {
			boolean changed = b.getX() != x;
			b.setX(x);
			onChanged(changed);
		}
	}

	default void setTop(int y) {
		Bounds b = getBounds();
		if (b != null) {
			boolean changed = b.getY() != y;
			b.setY(y);
			onChanged(changed);
		}
	}

	default void setWidth(int width) {
		Bounds b = getBounds();
		if (b != null) {
			boolean changed = b.getWidth() != width;
			b.setWidth(width);
			onChanged(changed);
		}
	}

	default void setHeight(int height) {
		Bounds b = getBounds();
		if (b != null) {
			boolean changed = b.getHeight() != height;
			b.setHeight(height);
			onChanged(changed);
		}
	}
}
