/*
 * Shows a row of tab titles inside a sideways scroll view and keeps it in step with a ViewPager.
 * Tabs are rebuilt whenever the pager or the titles change: one text view per page, whose title
 * and icon come from the tab control's page labels and image list. While the pager scrolls, the
 * inner strip moves and redraws the indicator and the outer view scrolls to keep the tab in sight.
 * When a page is selected and the tab control has tabs enabled, the index is set and reported as a
 * press, using the last touch on a tab if one was kept.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;

import java.util.ArrayList;

/**
 * The tab strip of a tab control: one title (and icon) per tab page, side by side, scrolling
 * sideways when they do not fit. The selected tab is underlined with the indicator colour and the
 * tabs are parted by thin dividers; a {@link TabColorizer} can give both colours. Tapping a tab
 * shows its page in the view pager and reports the selection of the tab control.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the colours of the indicator under the selected tab and of the dividers between tabs.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	/**
	 * Default colours, used when no colorizer is set: an opaque indicator and a faint, mostly
	 * transparent divider.
	 */
	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
	private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
	private static final int INDICATOR_THICKNESS_DP = 3;
	private static final int DIVIDER_THICKNESS_DP = 1;
	private static final int TAB_PADDING_DP = 12;
	private static final int TAB_TEXT_SIZE_SP = 14;

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private MgTabControl tabControl;
	private TabColorizer colorizer;
	private String[] titles = new String[0];
	/**
	 * Null means tabs keep the TextView's default text colour.
	 */
	private Integer foregroundColor;
	/**
	 * A copy of the last ACTION_UP on a tab, which onTabSelected hands on with the selection and
	 * then drops.
	 */
	private MotionEvent lastTouch;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		// The strip matches this view's width, and fillViewport stretches it when the tabs are
		// narrower than the view.
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setMgTabControl(MgTabControl tabControl) {
		this.tabControl = tabControl;
	}

	/**
	 * Binds the strip to the pager: a page change moves the indicator and selects the tab.
	 */
	public void setViewPager(ViewPager pager) {
		this.viewPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// position and positionOffset describe a point between tabs; offset 0.5 means
					// halfway from position to position + 1.
					tabStrip.onPageScrolled(position, positionOffset);
					scrollToTab(position, positionOffset);
				}

				@Override
				public void onPageSelected(int position) {
					tabStrip.onPageScrolled(position, 0f);
					scrollToTab(position, 0f);
					// The selected state is set before the selection is reported, so the tab
					// control sees the strip already updated.
					updateSelection(position);
					onTabSelected(position);
				}
			});
		}
		// Tabs are rebuilt every time, because the page count comes from the new pager's adapter.
		populateTabs();
	}

	/**
	 * Shows the given titles, one per tab, in the order of the pages.
	 */
	public void setTabTitles(String[] titles) {
		// Null is turned into an empty array, so populateTabs can always read titles.length.
		this.titles = titles != null ? titles : new String[0];
		populateTabs();
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		tabStrip.invalidate();
	}

	/**
	 * Sets the colour of the tab titles.
	 */
	public void setTabsForegroundColor(int color) {
		this.foregroundColor = color;
		// Every child of the strip is a TextView made by createTabView, so the cast holds.
		for (int i = 0; i < tabStrip.getChildCount(); i++)
			((TextView) tabStrip.getChildAt(i)).setTextColor(color);
	}

	private int dp(int value) {
		// Density-independent units are converted to pixels and truncated: at density 2, 12 dp
		// gives 24 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * Builds one tab view for each page the pager shows.
	 */
	private void populateTabs() {
		tabStrip.removeAllViews();
		// There is one tab per page the adapter reports, or per title if there are more titles: 3
		// pages and 5 titles give 5 tabs.
		int count = viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : titles.length;
		count = Math.max(count, titles.length);
		for (int i = 0; i < count; i++) {
			TextView tab = createTabView(i);
			final int position = i;
			tab.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						// The framework reuses the event after dispatch, so a copy is kept and the
						// previous copy is recycled.
						if (lastTouch != null)
							lastTouch.recycle();
						lastTouch = MotionEvent.obtain(event);
					}
					// Returning false lets the click still be handled by the OnClickListener
					// below.
					return false;
				}
			});
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing while the tab control has tabs disabled; otherwise
					// setCurrentItem leads to onPageSelected, which reports the selection.
					if (viewPager != null && tabControl != null && tabControl.tabsEnabled)
						viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		if (viewPager != null)
			updateSelection(viewPager.getCurrentItem());
		tabStrip.invalidate();
	}

	private TextView createTabView(int position) {
		TextView tab = new TextView(getContext());
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		tab.setAllCaps(false);
		int padding = dp(TAB_PADDING_DP);
		tab.setPadding(padding, padding, padding, padding);
		// The title and icon are looked up by the page the position maps to, not by the position
		// itself.
		int page = pageOf(position);
		tab.setText(page < titles.length && titles[page] != null ? titles[page] : "");
		if (foregroundColor != null)
			tab.setTextColor(foregroundColor);
		Drawable icon = getTabIcon(page);
		if (icon != null) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			tab.setCompoundDrawables(icon, null, null, null);
			tab.setCompoundDrawablePadding(dp(4));
		}
		return tab;
	}

	/**
	 * @return the page (0 based) the pager shows at the given position: the tab control's labels
	 *         are the 1-based page numbers in the order of the positions
	 */
	private int pageOf(int position) {
		if (tabControl == null || tabControl.getTabPageAdapter() == null)
			return position;
		ArrayList<String> labels = tabControl.getTabPageAdapter().getTabLabels();
		if (position >= labels.size())
			return position;
		try {
			// A label of "3" gives page 2; "0" is clamped to page 0. A label that is not a number
			// falls back to the position.
			return Math.max(0, Integer.parseInt(labels.get(position).trim()) - 1);
		} catch (NumberFormatException e) {
			return position;
		}
	}

	/**
	 * @return the icon the tab control's image list gives the page, or null
	 */
	private Drawable getTabIcon(int position) {
		if (tabControl == null)
			return null;
		ImageList images = tabControl.getImageList();
		int[] indexes = tabControl.getImageListIndexes();
		// A missing list, a missing index array or a page past the end of the indexes gives no
		// icon; a negative index in the array means none too.
		if (images == null || indexes == null || position >= indexes.length)
			return null;
		int index = indexes[position];
		if (index < 0 || index >= images.size())
			return null;
		Drawable icon = images.get(index);
		if (icon == null)
			return null;
		// each tab gets its own copy, so setting its bounds leaves the list's image alone
		Drawable.ConstantState state = icon.getConstantState();
		// Without a constant state the shared image itself is returned, so setting its bounds then
		// changes the list's drawable.
		return state != null ? state.newDrawable().mutate() : icon;
	}

	private void updateSelection(int position) {
		// The selected flag drives any state-dependent styling of the tab views.
		for (int i = 0; i < tabStrip.getChildCount(); i++)
			tabStrip.getChildAt(i).setSelected(i == position);
	}

	/**
	 * A page the user chose is the tab control's new selection; it is reported as a press on the
	 * tab control. Selections made by the program (tabsEnabled off) are not reported.
	 */
	private void onTabSelected(int position) {
		if (tabControl == null || !tabControl.tabsEnabled)
			return;
		// The index is set before the event is sent, so handlers of the press read the new
		// selection.
		tabControl.setMagicSelectedIndex(position);
		MotionEvent event = lastTouch;
		if (event == null) {
			// When the page changed without a kept tap, a swipe for example, an ACTION_UP at 0,0
			// with the current time stands in for the touch.
			long now = SystemClock.uptimeMillis();
			event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
		}
		// Cleared so that a later selection made by swiping does not reuse an old tap.
		lastTouch = null;
		ControlEventHandler2.dispatchEvent(ControlEventHandler2.EventType.MOUSE_DOWN, tabControl, event);
	}

	/**
	 * Scrolls the strip so that the tab (plus the part of the way to the next one) is in view.
	 */
	private void scrollToTab(int position, float offset) {
		View tab = tabStrip.getChildAt(position);
		// There is nothing to scroll to before the tabs are built or past the last tab.
		if (tab == null)
			return;
		// Moves partway towards the next tab, then keeps 24 dp of the previous tab in view for
		// every tab but the first. At density 2, left 300, width 200 and offset 0.5 give 400 - 48
		// = 352.
		int target = tab.getLeft() + (int) (offset * tab.getWidth());
		if (position > 0 || offset > 0)
			target -= dp(24);
		// Clamped so the view never scrolls to a negative position.
		scrollTo(Math.max(0, target), 0);
	}

	/**
	 * The row of tab views; it draws the indicator and the dividers.
	 */
	private class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		/**
		 * The pager position and fraction last reported; onDraw places the indicator from them.
		 */
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			// A LinearLayout skips onDraw by default; without this line neither the indicator nor
			// the dividers would be drawn.
			setWillNotDraw(false);
		}

		void onPageScrolled(int position, float offset) {
			selectedPosition = position;
			selectionOffset = offset;
			invalidate();
		}

		private int indicatorColor(int position) {
			return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
		}

		private int dividerColor(int position) {
			return colorizer != null ? colorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int height = getHeight();
			int count = getChildCount();
			if (count == 0)
				return;

			// the indicator follows the pager between two tabs
			View selected = getChildAt(Math.min(selectedPosition, count - 1));
			int left = selected.getLeft();
			int right = selected.getRight();
			int color = indicatorColor(selectedPosition);
			if (selectionOffset > 0f && selectedPosition < count - 1) {
				View next = getChildAt(selectedPosition + 1);
				// Linear interpolation between the two tabs: offset 0.25, a left edge of 0 and a
				// next left edge of 100 give 25. The colour moves from one to the other the same
				// way.
				left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
				color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			// The indicator is INDICATOR_THICKNESS_DP tall along the bottom edge of the strip.
			canvas.drawRect(left, height - dp(INDICATOR_THICKNESS_DP), right, height, paint);

			// Dividers are half the strip's height and centred: a height of 48 gives dividers 24
			// tall starting at 12.
			int dividerHeight = height / 2;
			int top = (height - dividerHeight) / 2;
			// There is one divider after each tab except the last, drawn at that tab's right edge.
			for (int i = 0; i < count - 1; i++) {
				View child = getChildAt(i);
				paint.setColor(dividerColor(i));
				canvas.drawRect(child.getRight(), top, child.getRight() + dp(DIVIDER_THICKNESS_DP), top + dividerHeight, paint);
			}
		}

		private int blend(int color1, int color2, float ratio) {
			float inverse = 1f - ratio;
			// Weighted mix with color1 at ratio; ratio 0.25 blends red 200 and red 0 into 50.
			// Alpha is dropped, so the result is always opaque.
			return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
					(int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
					(int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
		}
	}
}
