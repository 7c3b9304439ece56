/*
 * Handler for a view that holds child controls: it owns the ControlContainer that the layout
 * engine fills and a ControlLayoutHelper for the view, and keeps an append-only list of the
 * children that are LayoutDrawables, which the host draws itself. That list is brought up to date
 * lazily, each time getDrawables is called. The public ActiveController tracks which child is
 * being edited.
 */
package com.torrazo.controls;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.torrazo.unipaas.gui.low.ControlHandler;
import com.torrazo.unipaas.gui.low.ControlLayoutHelper;
import com.torrazo.view.ActiveController;
import com.torrazo.view.ViewWrapper;

import Controls.com.torrazo.ControlContainer;
import Controls.com.torrazo.LayoutDrawable;

import java.util.ArrayList;

/**
 * Handler of a view that hosts child controls (a form, a subform, a group box, a tab page). It
 * holds the container the layout engine places the children in, the children that the host view
 * draws by hand, and the controller of the child that is being edited. Creating it attaches it to
 * the view's tag.
 */
public class ControlHost extends ControlHandler {

	/** the child view currently being edited in this host */
	public final ActiveController controller = new ActiveController();

	private final ControlContainer children;
	private final ControlLayoutHelper layout;
	private final ArrayList<LayoutDrawable> drawables = new ArrayList<LayoutDrawable>();
	/** number of children already taken into the drawables list */
	private int syncedChildren;

	public ControlHost(View view) {
		super(view);
		children = new ControlContainer(view);
		layout = new ControlLayoutHelper(view, new Rect(), false);
	}

	/**
	 * @return the container the layout engine places the hosted controls in
	 */
	public ControlContainer getChildren() {
		return children;
	}

	/**
	 * @return the layout engine of the host view
	 */
	public ControlLayoutHelper getLayout() {
		return layout;
	}

	/**
	 * The hosted controls that the host view draws itself (lines and frames), in the order they
	 * were added to the container. Clearing the returned list releases them for good: the host
	 * draws no control again that was in the container when it was cleared.
	 */
	public ArrayList<LayoutDrawable> getDrawables() {
		ArrayList<?> placed = children.getChildren();
		if (placed != null) {
			// Only children past syncedChildren are scanned, so each child is looked at once; with
			// 3 already synced and 5 placed, only indexes 3 and 4 are checked and the counter
			// becomes 5.
			for (int i = syncedChildren; i < placed.size(); i++) {
				Object child = placed.get(i);
				if (child instanceof LayoutDrawable)
					drawables.add((LayoutDrawable) child);
			}
			// The counter moves to the container's size whether or not the list was cleared, so
			// clearing the list never brings back children that were already scanned.
			syncedChildren = placed.size();
		}
		return drawables;
	}

	/**
	 * @return how far the hosted controls are shifted from their placed positions (the offset
	 *         the container applies to its children when it scrolls them)
	 */
	public Point getScrollOffset() {
		// A new Point is built from the offset, so a caller changing the result leaves the
		// container's offset as it is.
		return new Point(children.getOffset());
	}

	/**
	 * A host shows no record rows, so it holds no record wrapper.
	 */
	@Override
	public ViewWrapper getRecordHandler() {
		return null;
	}
}
