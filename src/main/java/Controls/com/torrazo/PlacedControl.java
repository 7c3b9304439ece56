/*
 * Lets a control read its geometry from the layout target bound to it: every getter asks that
 * target and gives zero or null while none is bound. setLayoutTarget binds the target, and
 * getControlPlacement and the public listener field give the same object.
 */
package Controls.com.torrazo;

import com.prirara.java.elemnts.Bounds;

/**
 * A control that the layout engine places inside a {@link ControlContainer}: it carries its
 * placement (the percentages of the container's growth it follows) and the layout target that
 * works its bounds out (a {@link ControlPlacement} on a form, a {@link PlacementItem} in a table
 * row).
 */
public abstract class PlacedControl implements LayoutDrawable, IControlView {

	/**
	 * Placement percentages of the control.
	 */
	public Placement placement;

	/**
	 * Layout target that places the control and is told of its changes.
	 */
	public LayoutTarget listener;

	@Override
	public LayoutTarget getControlPlacement() {
		return listener;
	}

	@Override
	public void setLayoutTarget(LayoutTarget target) {
		listener = target;
	}

	/**
	 * Bounds given by the last layout; before the first layout, the bounds the layout target
	 * holds (its placed position and size). Null while no layout target places the control.
	 */
	public Bounds getBounds() {
		// Before the first layout a new Bounds is built from the target's getters on each call, so
		// writing into it does not move the target; with the defaults of LayoutTarget it holds
		// zeros.
		if (listener == null)
			return null;
		Bounds bounds = listener.getBounds();
		return bounds != null ? bounds
				: new Bounds(listener.getLeft(), listener.getTop(), listener.getWidth(), listener.getHeight());
	}

	/**
	 * Each getter hands on to the target and gives 0 while none is bound.
	 */
	public int getLeft() {
		return listener != null ? listener.getLeft() : 0;
	}

	public int getTop() {
		return listener != null ? listener.getTop() : 0;
	}

	public int getWidth() {
		return listener != null ? listener.getWidth() : 0;
	}

	public int getHeight() {
		return listener != null ? listener.getHeight() : 0;
	}

	/**
	 * Row of the table that the control stands on.
	 */
	public abstract int getRowValue();
}
