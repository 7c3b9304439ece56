/*
 * Adapts the placement layout to Android views and BaseControls: a view's child container comes
 * from the ControlHost on its ViewTag, a group is measured as the bottom-right extent of its
 * visible non-Wallpaper children, and placements and bounds are read from ViewTags or
 * BaseControls. After a control's placement is cleared, its active controller is reset if the
 * control's view holds the focus.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.ControlHost;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import Controls.com.torrazo.ControlContainer;
import Controls.com.torrazo.PlacementLayout;
import Controls.com.torrazo.Placement;
import Controls.com.torrazo.TableLayout;
import com.prirara.java.elemnts.Ref;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.Wallpaper;
import com.torrazo.util.GeneralUtils;
import com.torrazo.view.ActiveController;

public class ControlLayoutHelper extends PlacementLayout {



	public ControlLayoutHelper(View view, Rect bounds, boolean isDslTarget) {
		super(view, bounds, isDslTarget);
	}

	@Override
	protected ControlContainer findPlacement(View view) {
		ControlHost host = getControlHost(view);
		return host != null ? host.getChildren() : null;
	}
	
	@Override
	protected void measureGroup(ViewGroup view, Ref<Integer> width, Ref<Integer> height) { 
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (isVisible(view, child)) {
				if (!(child instanceof Wallpaper)) { // Wallpaper children are not counted
					Rect childDimentions = ViewUtils.getViewBounds(child);
					
					// Extent, not sum: children at left 10 width 50 and left 40 width 30 give
					// max(60, 70) = 70 if width started no higher.
					width.value = Math.max(width.value, childDimentions.left + childDimentions.width());
					height.value = Math.max(height.value, childDimentions.top + childDimentions.height());
				}
			}
		}
	}
	

	
	@Override
	protected TableLayout getTableLayout(TableControl parent) {
		return ViewUtils.getTableLayout(parent);
	}
	
	@Override
	protected boolean isPlaceable(Object view) {
		return isEnabled(view);
	}
	
	@Override
	protected void clearPlacement(Object view) {
		super.clearPlacement(view);
		// The item must be a BaseControl whose tracker is an ActiveControlTracker; the focused
		// view is non-null only for an enabled control whose controller's view is keyed to its
		// model.
		ActiveControlTracker tracker = (ActiveControlTracker)((BaseControl)view).getTracker();
		if (tracker.getFocusedView() != null) {
			ActiveController controller = tracker.getActiveController();
			if (controller != null ) 
				controller.reset();
		}
	}

	@Override
	protected Placement getItemPlacement(Object view) {
		Placement result = null;
		if (view instanceof View) {
			if(((View)view).getTag() != null) {
				result = ((View)view).getTag()!= null ? ((ViewTag)((View)view).getTag()).placement: null;
			}
		} else if (view instanceof BaseControl) {
			result = ((BaseControl)view).placement;
		}
		return result;
	}
	
	@Override
	protected Rect getItemRect(Object item) {
		Rect result = new Rect();
		if (item instanceof View) {
			result = ViewUtils.getViewBounds((View)item);
		} else if (item instanceof BaseControl) {
			result =  super.getItemRect(item);
		} else {
			// Items that are neither a View nor a BaseControl trip the assertion; if it returns,
			// the result stays an empty Rect.
			GeneralUtils.assertTrue(false);
		}
		return result;
	}

	private boolean isVisible(View container, View child) {
		return child.getVisibility() == View.VISIBLE;
	}
	
	// Returns the ControlHost attached to the view's tag, or null if there is none.
	ControlHost getControlHost(View view) {
		// A tag that is not a ViewTag makes this cast throw rather than return null.
		return view.getTag() != null && (((ViewTag)view.getTag()).getAttachedObject() instanceof ControlHost) ?  (ControlHost)((ViewTag)view.getTag()).getAttachedObject() : null;
	}

	boolean isEnabled(Object obj) {		
		View view = obj instanceof View ? (View)obj : null;
		// The child is enabled if it is not a view, or its tag does not ask to keep it
		return view == null || view != null && (!(view.getTag() instanceof ViewTag) || (view.getTag() instanceof ViewTag && !((ViewTag)view.getTag()).keepTag));
	}
}
