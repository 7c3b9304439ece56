package com.torrazo.controls;

import Controls.com.torrazo.support.FocusableControl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlLayoutHelper;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.TabFocusHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.util.DefaultColors;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tab control. Each tab in this implementation is a Fragment, controlled in a Fragment pager
 */

public class MgTabControl extends LinearLayout implements FocusableControl {

  /**
   * Tab labels are Magic page numbers kept as strings, for example "1", "2", "3". Fragments look
   * up their TabPage through these labels.
   */
  public static class TabPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> tabLabels = new ArrayList<String>();

    public ArrayList<String> getTabLabels() {
      return tabLabels;
    }

    public void setTabLabels(String[] tabLabelsAnts) {
      this.tabLabels = new ArrayList<String>(Arrays.asList(tabLabelsAnts));
    }

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment frag = new TabPageFragment();
      Bundle args = new Bundle();
      args.putInt("TAB_INDEX", position);
      frag.setArguments(args);
      return frag;
    }

    @Override
    public int getCount() {
      // Show all tab pages
      return tabLabels.size();
    }

    @Override
    public int getItemPosition(Object object) {
      // Returning POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so
      // a new label order takes effect.
      return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // No text for tab titles
      return "";
    }

  }

  public static class TabPageFragment extends Fragment {

    private int pageIndex;
    private int tabIndex;
    MgTabControl tabControl;

    public int getPageIndex() {
      return pageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

      // Assumes the container is the ViewPager placed directly inside an MgTabControl.
      tabControl = (MgTabControl) container.getParent();
      Bundle args = getArguments();
      tabIndex = args.getInt("TAB_INDEX");
      // The label is a 1-based Magic page number, for example label "3" gives idx 2. A label that
      // is not a number throws NumberFormatException.
      pageIndex = Integer.valueOf(tabControl.getTabPageAdapter()
          .getTabLabels().get(tabIndex));
      int idx = pageIndex - 1;

      // Create any tab pages that do not exist yet up to the requested one
      while (tabControl.getTabPages().size() < (idx + 1)) {
        TabPage tabPage = new TabPage(tabControl.getContext(), tabControl);
        tabControl.getTabPages().add(tabPage);
        ((ViewTag) tabPage.getTag())
            .setLayoutHelper(new ControlLayoutHelper(tabPage, new Rect(), false));
      }
      // This paragraph creates a new FrameLayout on the fly that is
      // the parent of the TabPage for this fragment and then returns it
      FrameLayout frameLayout = new FrameLayout(tabControl.getContext());
      // The TabPage view is reused across fragments, so onDestroy has to detach it from this frame
      // before another fragment can add it.
      frameLayout.addView(tabControl.getTabPages().get(idx)
          .getContainerView());
      return frameLayout;
    }

    @Override
    public void onDestroy() {

      // Runs after onCreateView, which set tabControl and pageIndex.
      FrameLayout parent = (FrameLayout) (tabControl.getTabPages()
          .get(getPageIndex() - 1).getContainerView()).getParent();
      parent.removeView(tabControl.getTabPages()
          .get(getPageIndex() - 1).getContainerView());
      // detach the frame's parent from its views
      if (parent.getParent() != null) {
        ((ViewGroup) parent.getParent()).removeAllViews();
      }

      // Dropping the reference lets the destroyed fragment be collected without holding the
      // control.
      tabControl = null;

      super.onDestroy();
    }

  }

  final EmptyWindow window;
  private TabPagerAdapter pageAdapter;
  private ViewPager pager;
  private int iconSize = 30;

  boolean tabsVisible = false;
  public boolean tabsEnabled = true;
  MgColor backgroundColor; // Background color of the tab strip
  MgColor tabTextColor; // Color of tab texts

  SlidingTabLayout slidingTabs = null;
  /**
   * List of tab pages.
   */
  ArrayList<TabPage> tabPages = new ArrayList<TabPage>();

  private ImageList imageList = null;
  /** The currently selected index of the tab page. This is the Magic index */
  private int selectedIndex = -1;
  private int[] imageIndexes = null;

  String[] tabPageOrder = {};
  boolean focusLost = false;

  public MgTabControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusable(true);
    setFocusableInTouchMode(true);
    window = (EmptyWindow) context;
  }

  public SlidingTabLayout getSlidingTabLayout() {
    return slidingTabs;
  }

  public TabPagerAdapter getTabPageAdapter() {
    return pageAdapter;
  }

  public ViewPager getViewPager() {
    return pager;
  }

  public ArrayList<TabPage> getTabPages() {
    return tabPages;
  }

  public ImageList getImageList() {
    return imageList;
  }

  /*
   * Return the magic index of the currently selected tab page
   */
  public int getMagicSelectedIndex() {
    return selectedIndex;
  }

  public void setMagicSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  /**
   * Set the image list for this tab control
   */
  public void setImageList(ImageList imageList) {
    this.imageList = imageList;
    final int tabIconSize = ImageUtils.dpToPx(iconSize);
    // Every image is replaced in the list itself by a copy scaled to 30dp square. Each entry must
    // be a BitmapDrawable or the cast fails.
    for (int i = 0; i < this.imageList.size(); i++) {
      BitmapDrawable orgDrawable = (BitmapDrawable) this.imageList.get(i);
      // Scale the icon to the tab icon size
      BitmapDrawable draw = new BitmapDrawable(Bitmap.createScaledBitmap(
          orgDrawable.getBitmap(), tabIconSize, tabIconSize, false));
      draw.setTargetDensity(draw.getBitmap().getDensity());
      this.imageList.set(i, draw);
    }
    // Re-applied so that the tab titles pick up the rescaled icons.
    setTabPageOrder(tabPageOrder);
  }

  /*
   * Returns the image list indexes which relate to the tab pages. Note that the returned indexes
   * are not checked, so they might not be valid values!
   */
  public int[] getImageListIndexes() {
    return imageIndexes;
  }

  public void setImageListIndexes(int[] indexes) {
    this.imageIndexes = indexes;

    // Reset the tab page order too, because
    // images may already be set
    if (getImageList() != null)
      setTabPageOrder(tabPageOrder);
  }

  /**
   * Returns whether to show tab names/icons
   */
  public boolean shouldShowTabs() {
    // The strip is shown when any tab name is non-empty or the tag has an image list.
    return !areAllTabNamesEmpty()
           || ((ViewTag) this.getTag()).getImageList() != null;
  }

  public boolean areAllTabNamesEmpty() {
    boolean allEmpty = true;

    for (int i = 0; i < tabPageOrder.length; i++) {
      // A null entry in tabPageOrder throws here.
      if (!tabPageOrder[i].equals("")) {
        allEmpty = false;
        break;
      }
    }

    return allEmpty;
  }

  @Override
  public void setFocused(boolean isFocused) {
    // Focus reported lost earlier means a pending requestFocus is coming back, so the handler is
    // skipped only for that one call.
    if (isFocused == true) {
      if (focusLost == false)
        TabFocusHandler.getInstance().handleFocus(this, null);
      focusLost = false;
    } else {
      focusLost = true;
      // Blocking descendants for a moment makes the pager itself take focus instead of a child
      // inside the page.
      setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
      pager.requestFocus();
      this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }
  }

  /**
   * Set the layer order for the tab control and redraw the control.
   */
  public void setLayerOrder(String[] label) {
    // An empty order resets the labels to "1".."n", one for each existing TabPage.
    if (label.length == 0) {
      getTabPageAdapter().getTabLabels().clear();

      // reset the labels to 1...n
      for (int i = 0; i < getTabPages().size(); i++)
        getTabPageAdapter().getTabLabels().add(String.valueOf(i + 1));
      getTabPageAdapter().notifyDataSetChanged();

      if (tabPageOrder.length > 0)
        slidingTabs.setTabTitles(tabPageOrder);

    } else {
      getTabPageAdapter().setTabLabels(label);
      getTabPageAdapter().notifyDataSetChanged();

      if (tabPageOrder.length > 0)
        slidingTabs.setTabTitles(tabPageOrder);
      // re-set focus on the currently focused view
      if (ViewUtils.getFocusedView() != null)
        ViewUtils.getFocusedView().requestFocus();
    }

  }

  /**
   * Requires onFinishInflate to have run, because slidingTabs and the adapter are used without a
   * null check.
   */
  public void setTabPageOrder(String[] order) {

    this.tabPageOrder = order;

    // Decide whether to show the tab text and/or icon
    if (!shouldShowTabs())
      slidingTabs.setVisibility(GONE);
    else
      slidingTabs.setVisibility(VISIBLE);

    // Add all tab pages at once if they do not exist yet.
    while (getTabPages().size() < order.length) {
      TabPage tabPage = new TabPage(getContext(), this);
      getTabPages().add(tabPage);
      ((ViewTag) tabPage.getTag())
          .setLayoutHelper(new ControlLayoutHelper(tabPage, new Rect(), false));
    }

    // A label is added for each page that has none, also for the pages that the controls on them
    // created before. The pager is told at once: a layout pass before a posted refresh would find
    // the count changed behind its back.
    if (getTabPageAdapter().getTabLabels().size() < getTabPages().size()) {
      while (getTabPageAdapter().getTabLabels().size() < getTabPages().size())
        getTabPageAdapter().getTabLabels().add(String.valueOf(getTabPageAdapter().getTabLabels().size() + 1));
      notifyPagerChanged();
    }

    slidingTabs.setTabTitles(tabPageOrder);
  }

  private void notifyPagerChanged() {
    getTabPageAdapter().notifyDataSetChanged();
  }

  @Override
  protected void onFinishInflate() {

    super.onFinishInflate();

    pageAdapter = new TabPagerAdapter(window.getSupportFragmentManager());
    slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
    slidingTabs.setMgTabControl(this);
    // Create adapter for the view pager
    pager = (ViewPager) findViewById(R.id.viewpager);
    pager.setAdapter(getTabPageAdapter());
    // Bind the sliding tabs control to the view pager
    slidingTabs.setViewPager(pager);

    ViewUtils.setBackgroundCompat(slidingTabs,
        new ColorDrawable(DefaultColors.TAB_STRIP_COLOR));
  }

  // Each page takes the size of the tab control under its tab strip (a page measures itself at its
  // layout size), after the layout pass that sized the tab control and its strip.
  @Override
  protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    post(new Runnable() {
      public void run() {
        for (TabPage page : tabPages)
          page.setLayoutParams(new FrameLayout.LayoutParams(w, h - slidingTabs.getHeight()));
      }
    });
  }

  // The tab control background color is used to control the color of the main TabStrip.
  public MgColor getTabBackgroundColor() {
    return backgroundColor;
  }

  // The tab control background color is used to control the color of the main TabStrip.
  public void setTabBackgroundColor(MgColor value) {
    if (value != null) {
      // Default or transparent colours show the window background instead, and backgroundColor
      // keeps its last custom value.
      if (value.isDefaultColor() || value.isTransparent())
        ViewUtils.setBackgroundCompat(slidingTabs, getDefaultTabBackground());

      else {
        backgroundColor = value;
        applyTabBackgroundColor();
      }
    }
  }

  // The tab control background color is used to control the color of the main TabStrip.
  public void applyTabBackgroundColor() {
    if (getTabBackgroundColor() != null)
      ViewUtils.setBackgroundCompat(slidingTabs, new ColorDrawable(
          Color.argb(backgroundColor.getAlpha(), backgroundColor.getRed(),
              backgroundColor.getGreen(), backgroundColor.getBlue())));
  }

  // The tab control background color (the color of the tab strip), the same as getTabBackgroundColor.
  public MgColor getBackgroundColor() {
    return getTabBackgroundColor();
  }

  /**
   * Paints the tab strip with the given color without making it the tab control's own color; a
   * null, default or transparent color shows the default strip background.
   */
  public void applyBackgroundColor(MgColor color) {
    if (color == null || color.isDefaultColor() || color.isTransparent())
      ViewUtils.setBackgroundCompat(slidingTabs, getDefaultTabBackground());
    else
      ViewUtils.setBackgroundCompat(slidingTabs, new ColorDrawable(
          Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue())));
  }

  public Drawable getDefaultTabBackground() {
    final MgColor bg = ((EmptyWindow) this.getContext()).getWindowBackgroundColor();
    if (bg == null || bg.isDefaultColor())
      return new ColorDrawable(DefaultColors.TAB_STRIP_COLOR);
    else
      return new ColorDrawable(Color.argb(bg.getAlpha(), bg.getRed(),
          bg.getGreen(), bg.getBlue()));

  }

  // The highlighted tab text color
  public MgColor getTabTextColor() {
    return tabTextColor;
  }

  // Set the highlighted tab text color
  public void setTabTextColor(MgColor value) {
    tabTextColor = value;
    applyTabTextColor(value);
  }

  // Show the tab texts and the indicator in the given color, without making it the tab control's
  // own tab text color
  public void applyTabTextColor(MgColor value) {
    // A null or default colour falls back to the window foreground colour, or black when there is
    // none.
    int color = 0;
    if (value == null || value.isDefaultColor()) {
      color = getDefaultTextColors().getDefaultColor();
    } else {
      color = Color.argb(value.getAlpha(), value.getRed(), value.getGreen(),
          value.getBlue());
    }

    TypedValue value1 = new TypedValue();
    getContext().getTheme().resolveAttribute(android.R.attr.colorForeground,
        value1, true);
    final int b = value1.data;
    final int a = color;
    // Customize tab colors
    slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
      @Override
      public int getIndicatorColor(int position) {
        return a;
      }

      @Override
      public int getDividerColor(int position) {
        // Alpha 38 of 255 gives the divider about 15% of the theme foreground colour.
        return Color.argb(38, Color.red(b), Color.green(b), Color.blue(b));
      }
    });
    slidingTabs.setTabsForegroundColor(color);
  }

  public ColorStateList getDefaultTextColors() {
    MgColor color = ((EmptyWindow) this.getContext()).getWindowForegroundColor();

    // Every state gets the same colour, so the tab text does not change between enabled, disabled,
    // unchecked and pressed.
    int[][] states = new int[][] { new int[] { android.R.attr.state_enabled },
                                  // enabled
                                  new int[] { -android.R.attr.state_enabled },
                                  // disabled
                                  new int[] { -android.R.attr.state_checked },
                                  // unchecked
                                  new int[] { android.R.attr.state_pressed }
                                  // pressed
    };

    int normal = Color.BLACK;
    if (color != null)
      normal = Color.argb(color.getAlpha(), color.getRed(), color.getGreen(),
          color.getBlue());

    int pressed = normal;
    int disabled = normal;
    int checked = normal;
    int[] colors = new int[] { normal, disabled, checked, pressed };

    return new ColorStateList(states, colors);
  }

  public void setSelectedNavigationItem(int position) {
  }

}
