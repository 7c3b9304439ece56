package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.ControlHost;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirara.java.elemnts.TextUtils;
import com.prirara.java.elemnts.Size;
import com.torrazo.controls.BaseControlLayout;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgTreeView;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.GuiControl;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.TextWidthUtils;
import Controls.com.torrazo.IControlView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static helpers that build controls and convert between the fixed 96 dpi layout units and device
 * pixels. The dm cache is filled lazily by initPixelsPerInch and is never reset, so a custom dpi
 * change after the first call is not seen.
 */
public class ViewUtils extends ControlViewUtils {
	static float[] dm ;

	public static View createGroupBox(Context context) {	  
	    MgGroupBox groupBox = new MgGroupBox(context);  
	    groupBox.init();
	    new ControlHost(groupBox);
	    ViewRegistry.getInstance().register(groupBox);
	    return groupBox;
	}
	
	/**
	 * A tree control: a click on a node's line asks the runtime to expand or collapse the node.
	 */
	public static View createTree(Context context) {
		MgTreeView tree = new MgTreeView(context);
		tree.setOnToggleListener(new MgTreeView.OnToggleListener() {
			@Override
			public void onToggle(MgTreeView view, int nodeId, boolean expand) {
				Bridge.onTreeNodeToggle(ControlDataStore.getInstance().findInfo(view).getModel(), nodeId, expand);
			}
		});
		return tree;
	}

	/**
	 * Creates a control based on provided type.
	 * 
	 * @param command
	 * @param p
	 * @param control
	 * @return
	 */
	public static Object createControl(GuiEnums.UiCommand command, View p,
			Control control) {
		return createControlWithOptions(command, (command == GuiEnums.UiCommand.CREATE_CHECK_BOX)?control.getCheckBoxMainStyle().getValue():0 , p, control, null, null, 0, false, true, null, 0,
				null, true, GuiEnums.DockMode.NONE);
	}

	/**
	 * Creates a control based on provided type, allows options to be set such
	 * as: style, text, flags, alignment, accessible, isFocusable, additionalParams(varies based on type),
	 * omitting specific parameter will result passing default value
	 * 
	 */
	public static Object createControlWithOptions(GuiEnums.UiCommand command, int style, View p, Control ctrl,
			ArrayList<String> text, ArrayList<Control> alignment, int flags, boolean reCreate,  
			boolean isFocusable, Type additional, int imageIndex, Object accessible, boolean isWrap,  GuiEnums.DockMode dock ) {
		
		boolean hasControl = false;
		boolean isSetTag = true;
		Object box = null; 
		// Line-type controls that are not focusable take a separate path: BaseControl.create
		// attaches them at position 0,0, and their tag is not initialised here.
		if(isLineType(ctrl) && !isFocusable){
			if(p instanceof MgTabControl)
			{
				// Tab page numbers are 1-based. Missing pages are appended until the list reaches
				// that number, so page 3 on a control with one page adds two pages and then uses
				// index 2.
				int index = ((GuiControl) ctrl).getTabPageNumber();
				while (((MgTabControl)p).getTabPages().size() < index)
					((MgTabControl)p).getTabPages().add(new TabPage(p.getContext(), (MgTabControl)p));
			
				box = BaseControl.create(command, ctrl, ((MgTabControl)p).getTabPages().get(index -1), 0, 0);
			}
			else
				box = BaseControl.create(command, ctrl, p, 0, 0);
			isSetTag = false;
		}
		else
		{
		switch (command) {
			case CREATE_LABEL:
				box = createLabel(p.getContext());
				break;
			case CREATE_TABLE:
				box = createTableControl(ctrl, alignment, flags, style, accessible);
				((ViewTag) findParentForm(p).getTag()).getTables().add((TableControl) box);
				isSetTag = false;
				break;
			case CREATE_CHECK_BOX:
				// Any other checkbox style matches no case and leaves box null. The flag then
				// records that no control was created.
				switch(GuiEnums.CheckBoxStyle.fromValue(style)){
				case CHECKBOX_MAIN_STYLE_BOX:
				case CHECKBOX_MAIN_STYLE_BUTTON:
				box = createCheckBox(p.getContext());
				break;
				case CHECKBOX_MAIN_STYLE_SWITCH:
				box = createCheckBoxVariant(p.getContext());
				break;
				case CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON:
					box = createTwoStateButton(p.getContext());
					break;				
				}
				break;
			case CREATE_COLUMN:
				// Column numbers are 1-based, while createColumn expects a 0-based position.
				box = getTableTag((TableControl)p).createCell(ctrl, ctrl.getColumnNumber() -1);
				isSetTag = false;
				break;
			case CREATE_EDIT:
				box = createTextBox( isWrap, dock, p.getContext(), ctrl.getEditStyle());
				break;
			case CREATE_COMBO_BOX:
				box = createComboBox(p.getContext());
				break;
			case CREATE_BUTTON:
				isSetTag = false;
				try {
					// The button caption is read from property 51. If that fails, the stack trace
					// is printed and box stays null rather than the exception reaching the caller.
					Property proptyTitle = ((FormControl) ctrl).getProperty(51);
					box = createButton( ctrl.getButtonStyle(), p.getContext(), proptyTitle.getIntValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case CREATE_IMAGE:
				box = createPictureBox(p.getContext());
				break;
			case CREATE_BROWSER:
				box = createWebBrowser(p.getContext());
				break;
			case CREATE_GROUP:
				box = createGroupBox(p.getContext());
				isSetTag = false;
				break;
			case CREATE_SUB_FORM:
				box = createSubformFlagged(p, reCreate);
				isSetTag = false;
				break;	
			case CREATE_TAB:
				box = createTabControl(p.getContext());
				break;
			case CREATE_TREE:
				box = createTree(p.getContext());
				break;
			case CREATE_RADIO_CONTAINER:
				box = createRadioPanel(p.getContext(), ((FormControl)ctrl).hasProperty(676));
				break;
		}
	}
		//In any case of error
		if (box != null)
			hasControl = true;
		// The flag records whether this call produced a control, and it is set even when box is
		// null.
		GeneralUtils.assertTrue(hasControl);
		if(isSetTag)
			initTag((View) box);
		
		// Every created view, including a line control already placed by BaseControl.create, is
		// also added here to its tab page or layout parent. Parents of any other type do not
		// receive the view from this method.
		if(p instanceof MgTabControl && box instanceof View)
		{
			int index = ((GuiControl) ctrl).getTabPageNumber();
			while (((MgTabControl)p).getTabPages().size() < index)
				((MgTabControl)p).getTabPages().add(new TabPage(p.getContext(), (MgTabControl)p));
			((MgTabControl)p).getTabPages().get(index -1).addView((View)box);
			
		}
		else if((p instanceof BaseControlLayout || p instanceof MgGroupBox) && box instanceof View)
			((ViewGroup) p).addView((View) box);		


		return box;
	}

	/**
	 * Returns the form of the current activity, or null when it is not an EmptyWindow
	 * 
	 * @return Form
	 */
	public static MyForm initAlignmentTables() {
		MyForm parentForm = null;
		if (CoreApplication.getInstance().currentActivity instanceof EmptyWindow)
			parentForm = ((EmptyWindow) CoreApplication.getInstance().currentActivity)
					.getForm();
		return parentForm;
	}

	/**
	 * This method measures the text given using the paint of the provided TextView.
	 * 
	 * @param font
	 * @param text
	 * @param view
	 * @return
	 */
	public static Size measureText(Typeface font, String text, View view) {
		// With a null text, a null view or a view that is not a TextView, the result is an empty
		// Size. The font argument is not used; the paint is copied from the view.
		Size retSize = new Size();
		if (view != null && text != null && view instanceof TextView) {

			TextView tempView = (TextView) view;
			Paint paint = new Paint(tempView.getPaint());

			Rect rect = new Rect();
			// getTextBounds gives the tight ink bounds, which are usually smaller than the line
			// height or advance width.
			paint.getTextBounds(text, 0, text.length(), rect);

			retSize.setWidth(rect.width());
			retSize.setHeight(rect.height());
		}
		return retSize;
	}

	/**
	 * Select the new tab without executing the selection change events
	 * 
	 * @param controlId
	 */
	public static void selectTabPage(int controlId, MgTabControl tabControl) {
		// Do not execute selected change event
		tabControl.tabsEnabled = false;
		tabControl.setMagicSelectedIndex(controlId);
		tabControl.tabsEnabled = true;
		if (tabControl.getViewPager().getCurrentItem() != controlId) {
			// Do not execute selected change event
			tabControl.tabsEnabled = false;
			tabControl.getViewPager().setCurrentItem(controlId);
			tabControl.tabsEnabled = true;
		}
	}

	public static BitmapDrawable decodeBitmapDrawable(byte[] iconData) {
		BitmapDrawable d = null;
		// A null or empty array, or any decoding exception, gives null.
		if (iconData != null &&  iconData.length > 0) {
			try{
				d = ImageUtils.decodeStream(new ByteArrayInputStream(iconData));
			} catch (Exception e) {
				Log.logException(e);
			}

		}

		return d;
	}

	/**
	 * Return the device theme background color in MgColor format
	 * 
	 * @param context
	 * @return
	 */
	public static MgColor getBackgroundMgColor(Context context) {
		int backgroundColor = getBackgroundColor(context);

		MgColor backColor = new MgColor();
		// Alpha is not copied into the MgColor.
		backColor.setRed(Color.red(backgroundColor));
		backColor.setBlue(Color.blue(backgroundColor));
		backColor.setGreen(Color.green(backgroundColor));

		return backColor;
	}

	/**
	 * return the device theme background color in int format
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getBackgroundColor(Context mContext) {
		// The fallback is used only when the theme does not resolve colorBackground.
		int color = 0xff00ff; // default color
		TypedArray a = mContext.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.colorBackground });
		color = a.getColor(0, color);

		return color;
	}
	
	/**
	 * Convert a const 96 dpi value to device specific dpi value
	 * @param val
	 * @param isX is the value being converted is x coordinate
	 * @return
	 */
	public static int scaleToDevice(int val, boolean isX) {
		// 96 units are one inch. On a 480 dpi screen, val 10 gives 10*480/96 = 50 pixels, and the
		// result is truncated toward zero.
		return (isX) ? (int) (val * getPixelsPerInchX() / (float) 96) : (int) (val
				* getPixelsPerInchY() / (float) 96);
	}
	
	/**
	 * Convert a device dpi value to a 96 const dpi value
	 * @param val
	 * @param isX is the value being converted is x coordinate
	 * @return
	 */
	public static int scaleFromDevice(int val, boolean isX) {
		// This is the inverse of scaleToDevice. Both truncate, so 50 pixels at 480 dpi gives 10,
		// but 49 gives 9.
		return (isX)? (int) (val * 96 / getPixelsPerInchX()) : (int) (val * 96 / getPixelsPerInchY());
	}
	
	/**
	 * set the control visibility
	 * @param v
	 * @param visible
	 */
	public static void setAlphaVisible(View v, boolean visible) {
	    // A zero-length animation with fill-after keeps the alpha at 0 or 1. The view's visibility
	    // and layout space stay unchanged, so a hidden view still takes up space.
	    float alpha = (visible) ? 1 : 0;
	    AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	    animation.setDuration(0);
	    animation.setFillAfter(true);
	    v.startAnimation(animation);	   
	}
	
	/**
	 * Gets the device natural screen orientation
	 * @param activity
	 * @return android.content.res.Configuration.ORIENTATION_PORTRAIT or
	 * android.content.res.Configuration.ORIENTATION_LANDSCAPE
	 */
	public static int getScreenOrientation(Activity activity){
		WindowManager windowManager =  (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		Configuration configuration = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means
		// the device is naturally landscape. Every other combination counts as portrait.
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
				configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
				configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}
	
	/**
	 * Save the values of the text boxes in the current row of each table
	 * @param contentLayout
	 */
	public static void saveTableEditValues(BaseControlLayout contentLayout) {
		// For the selected row of each direct table child, the text typed into each bordered text
		// box is copied into its edit value. Subforms are handed to saveSubformEditValues.
		if(contentLayout != null && contentLayout.hasTable()) {
			for (int i = 0; i < contentLayout.getChildCount(); i++) {
				View child = contentLayout.getChildAt(i);
				if(child instanceof Subform)
				{
					saveSubformEditValues((Subform) child);					
				}
				else if(child instanceof TableControl) {
					TableControl tableControl = (TableControl) child;
					
					AbstractTableHandler tag = getTableTag(tableControl);
					int selectedIndex = tag.getCurrentIndex();
					TableRowList rowControlList = (TableRowList) tableControl.getListView().getAdapter().getItem(selectedIndex);
					IControlView iControlView;
					for (Iterator<IControlView> iterator =  rowControlList.iterator(); iterator.hasNext();) {
						iControlView = iterator.next();

						if (iControlView instanceof BorderFocusTextBox
								&& ((BorderFocusTextBox) iControlView).getTextBox() != null) {
							BorderFocusTextBox textControl = ((BorderFocusTextBox) iControlView);
							textControl.setEditValue(((MgTextBox)textControl.getTextBox()).getText().toString());
						}
					}
				}
			}
		}
	}
		
	public static void hideKeyboard(View view) {
		if(view != null) {
			Context context = view.getContext();
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public static void showKeyboard(final View view) {
		// The toggle is posted so that it runs after the current message, once the view can
		// receive input. This Handler binds to the calling thread's looper. The view argument is
		// not used.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				final InputMethodManager mgr = (InputMethodManager) CoreApplication
						.getInstance().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});	  
		
	}	
	
	public static View getCurrentView() {
		// The cast assumes the current activity is an EmptyWindow; any other activity throws
		// ClassCastException.
		EmptyWindow emptyWindow = (EmptyWindow)CoreApplication.getInstance().currentActivity;
		if(emptyWindow.getForm().getTag() != null)
		return ((ViewTag)emptyWindow.getForm().getTag()).getActiveView();
		else return null;
	}
	
	private static void initPixelsPerInch() {
		DisplayMetrics metrics = new DisplayMetrics();

		Display display = CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		
		float customDeviceDpi = CoreApplication.getInstance().MainAct.getCustomDeviceDpi();
		
		// A custom dpi of -1 means none is set. Any other value replaces both axes.
		if(customDeviceDpi != -1)
			dm = new float[] { customDeviceDpi, customDeviceDpi };
		else {
			float dpix = metrics.xdpi;
			float dpiy = metrics.ydpi;
			int densityDpi = metrics.densityDpi;
			
			// When both axes report 72 dpi, the values are treated as unreliable and the density
			// bucket is used instead.
			if(dpix == 72f && dpiy == 72f)
				dm = new float[] { densityDpi, densityDpi };
			else
				dm = new float[] { metrics.xdpi, metrics.ydpi };	
		}
		
		Logger.getInstance().d("GuiUtils::getDisplayPixelsPerInch  device dpi: [%f,%f], custom dpi: %f", metrics.xdpi, metrics.ydpi, customDeviceDpi);
		
	}
	
	public static float getPixelsPerInchX() {		
		if (dm == null)
			initPixelsPerInch();

		return dm[0];
	}
	

	/**
	 * return device dots per inch (y)
	 * 
	 * @return
	 */
	public static float getPixelsPerInchY() {
		
		if (dm == null)
			initPixelsPerInch();

		return dm[1];
	}
	
	/**
	 * An image path takes precedence over a stored drawable. When neither gives a drawable, the
	 * background is left as it is.
	 */
	public static void updateBackground(View view, boolean loadFromFile, int actualWidth, int actualHeight) {
		ViewTag viewTag = ((ViewTag)view.getTag());
		GuiEnums.ImageStyle imageDisplayMode = viewTag.getImageStyle();
		BitmapDrawable backgroundDrawable = null;
		if(viewTag.getImagePath() != null) {
			backgroundDrawable = ViewUtils.loadBitmapDrawable(viewTag.getImagePath(), actualWidth, actualHeight, imageDisplayMode, true);
		} else {
			backgroundDrawable = viewTag.getBackgroundDrawable();
		}

		if (backgroundDrawable != null) {
			setImageAndPath(backgroundDrawable, viewTag.getImagePath(), loadFromFile, view, imageDisplayMode);
		}
	}
	

	public static FrameLayout getContentFrame(View v) {
     Activity activity = (Activity) (v.getContext());
     return (FrameLayout) activity.findViewById(android.R.id.content);
	}

	
	/**
	 * Calculate image bitmap width and height
	 * @param imagePath
	 * @return
	 */
	public static Size getImageSize(String imagePath) {
		Size imageSize = new Size();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so no bitmap is allocated. For a missing or undecodable
		// file, the out fields keep their defaults.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		imageSize.setWidth(options.outWidth);
		imageSize.setHeight(options.outHeight);
		return imageSize;
	}
	
	public static boolean isLightTheme() {
		TypedValue tv = new TypedValue();

		CoreApplication.getInstance().currentActivity.getTheme().resolveAttribute(R.attr.isLightTheme, tv, true);
		return tv.data != 0;		
	}

	/**
	 * Turns the filter off and, when it was on before, turns it on again
	 * 
	 * @return true if the filter was turned on again
	 */
	public static boolean toggleFilter(){
		// The filter is always disabled here. It is re-enabled with a delay only if it was enabled
		// before and is not suppressed.
		boolean isFilter = CoreApplication.getInstance().getFilter().isEnabled();
		CoreApplication.getInstance().getFilter().setEnabled(false);
		if (!CoreApplication.getInstance().getFilter().isSuppressed() && isFilter) {
			CoreApplication.getInstance().getFilter().setEnabledDelayed(true, 0);
			return true;
		}
		return false;
	}
	
	 public static void applyTextInputFlags(MgTextBox textBox) {
		 // This applies only to the text class. The visible-password variation, together with no
		 // suggestions, turns off prediction, and the default typeface is set explicitly.
		 if ((textBox.getStoredInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			 textBox.setInputType(textBox.getStoredInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			 textBox.setTypeface(Typeface.DEFAULT);
		 }
	}

	
	 /**
	  * Unrecognised values leave the input type unchanged.
	  */
	 public static void setKeyboardType(MgTextBox textBox, String value) {
		if(value.equalsIgnoreCase("numeric")){
			textBox.setInputType(InputType.TYPE_CLASS_NUMBER);			
		}			
		else if(value.equalsIgnoreCase("url")){
			textBox.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
		}
		else if (value.equalsIgnoreCase("numberpad")) {
			textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if (value.equalsIgnoreCase("phonepad")){
			textBox.setInputType(InputType.TYPE_CLASS_PHONE);
		}			
		else if (value.equalsIgnoreCase("namephonepad")){
			textBox.setInputType(InputType.TYPE_CLASS_TEXT);
		}		
		else if (value.equalsIgnoreCase("email")){
			textBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		}

		if(TextWidthUtils.isImeEnabled()) {
			// The case-sensitive "ime_force_off" applies only while no keyboard type has been set
			// yet. Any value other than "default" then marks the type as set, so later force-off
			// requests are ignored.
			if(value.equals("ime_force_off") 
					&& !textBox.getIsKeyboardTypeSet()) {
					textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);	
			}
			
			if(!value.equalsIgnoreCase("default"))
				textBox.setIsKeyboardTypeSet(true);
		}
	}

	
	public static void setImeAction(MgTextBox textBox, String value) {
		if(value.equalsIgnoreCase("go")){
			textBox.setImeOptions(EditorInfo.IME_ACTION_GO);

		}
		else if(value.equalsIgnoreCase("next")){
			textBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		else if(value.equalsIgnoreCase("previous")){
			textBox.setImeOptions(EditorInfo.IME_ACTION_PREVIOUS);
		}
		else if(value.equalsIgnoreCase("search")){
			textBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		else if(value.equalsIgnoreCase("done")){
			textBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		// The flag is set even when the value matches no action.
		textBox.setIsReturnKeySet(true);
	}
	
	
	public static void setAccessibilityDescription(String accessible, View v) {
		if (!TextUtils.isEmpty(accessible))  {
			v.setContentDescription(accessible);
			}
	}
	
	/**
	 * Wrapper method for setting background
	 * @param view
	 * @param background
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable background) {
		// Reapplying an equal drawable is skipped.
		if(view.getBackground() != null && view.getBackground().equals(background))
			return;
		
         // setBackground exists only from API 16, so older versions use the deprecated setter.
         if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
               view.setBackgroundDrawable(background);
         }
         else
               view.setBackground(background);
	}
	
	public static void setViewFlag(View view, boolean flag ) {
	}

	public static void setObjectFlag(Object obj, boolean flag ) {		
	}

	// --- colors ---

	/**
	 * Whether colors of the object are resolved for a light theme.
	 */
	public static boolean isLightTheme(Object obj) {
		return isLightTheme();
	}

	/**
	 * Packed color of an MgColor (0 for none); the same as toColorInt.
	 */
	public static int toColor(MgColor color, boolean lightTheme) {
		return color == null ? 0 : toColorInt(color, lightTheme);
	}

	/**
	 * Packed color of a drawable: its fill color, or 0 when it has none.
	 */
	public static int toColorInt(Drawable drawable, boolean lightTheme) {
		return getDrawableColor(drawable, lightTheme);
	}

	public static int getDrawableColor(Drawable drawable, boolean lightTheme) {
		if (drawable instanceof android.graphics.drawable.ColorDrawable)
			return ((android.graphics.drawable.ColorDrawable) drawable).getColor();
		if (drawable instanceof com.torrazo.controls.CustomBackgroundDrawable)
			return ((com.torrazo.controls.CustomBackgroundDrawable) drawable).getFillColor();
		return 0;
	}

	// --- views and handlers ---

	/**
	 * The view that shows a model control (its first stored view), or the object itself when it
	 * is a view.
	 */
	public static Object getView(Object model) {
		if (model instanceof View)
			return model;
		return model != null ? ControlDataStore.getInstance().getFirstValue(model) : null;
	}

	/**
	 * The view that has the focus in the current window, or null.
	 */
	public static View getFocusedView() {
		android.app.Activity activity = CoreApplication.getInstance().currentActivity;
		return activity != null ? activity.getCurrentFocus() : null;
	}

	/**
	 * The form that holds the view (the view itself for a form).
	 */
	public static View getHostView(View view) {
		View form = findParentForm(view);
		return form != null ? form : view;
	}

	public static View getContainerOf(View view) {
		return getHostView(view);
	}

	/**
	 * The form view that holds a table.
	 */
	public static View getTableView(TableControl table) {
		return getHostView(table);
	}

	public static AbstractTableHandler getTableHandler(TableControl table) {
		return getTableTag(table);
	}

	public static AbstractTableHandler getControlManager(TableControl table) {
		return getTableTag(table);
	}

	public static Controls.com.torrazo.TableLayout getTableLayout(TableControl table) {
		return getTableTag(table);
	}

	/**
	 * Bounds of a form: the bounds its tag was given, else its laid out bounds; a form that is not
	 * in its window yet has neither, and its width and height are -1 (the window's size).
	 */
	public static Rect getFormRect(View form) {
		Rect rect = getTagRect(form);
		if (rect != null)
			return new Rect(rect);
		if (form.getLayoutParams() == null)
			return new Rect(0, 0, -1, -1);
		return getViewBounds(form);
	}

	/**
	 * Records the control that has the focus on a form, and its view as the form's active view.
	 */
	public static void setFocusedKey(ViewGroup form, ControlKey key) {
		if (form == null || !(form.getTag() instanceof ViewTag))
			return;
		ViewTag tag = (ViewTag) form.getTag();
		tag.setFocusKey(key);
		Object view = key != null && key.getModel() != null
				? ControlDataStore.getInstance().getValue(key.getModel(), key.getIndex()) : null;
		tag.setActiveView(view instanceof View ? (View) view : null);
	}

	/**
	 * Moves the focus to the view of the control key inside the container.
	 */
	public static void requestFocus(View container, ControlKey key) {
		Object view = key != null && key.getModel() != null
				? ControlDataStore.getInstance().getValue(key.getModel(), key.getIndex()) : null;
		if (view instanceof View)
			requestFocusSafe((View) view);
		else if (container != null)
			requestFocusSafe(container);
	}

	/**
	 * Gives a view that hosts menus (a navigation drawer) its tag.
	 */
	public static void prepareView(View view) {
		if (view.getTag() == null)
			initTag(view);
	}

	public static void invalidate(Object uiObject) {
		if (uiObject instanceof View)
			((View) uiObject).invalidate();
		else if (uiObject instanceof BaseControl)
			((BaseControl) uiObject).refresh(true);
	}

	public static void invalidateView(View view) {
		if (view != null)
			view.invalidate();
	}

	public static void setPressedState(View view, boolean pressed) {
		if (view != null)
			view.setPressed(pressed);
	}

	/**
	 * A touch went down on a button: it is handed to the control as a touch at its position.
	 */
	public static void onMouseDown(ControlKey key, View view, android.view.MotionEvent event) {
		if (key == null || event == null)
			return;
		Control model = key.getModel();
		if (model == null || !model.isInputBlocked())
			dispatchTouch(key, view, event);
	}

	// --- values ---

	/**
	 * Selected index of a selection view: the item of a combo box, the option of a radio panel,
	 * the page of a tab control, 1 or 0 for a checked or unchecked button; else the index kept in
	 * the view's tag.
	 */
	public static int getSelectedIndex(Object uiObject) {
		if (uiObject instanceof com.torrazo.controls.MgComboBox)
			return ((com.torrazo.controls.MgComboBox) uiObject).getSelectedItemPosition();
		if (uiObject instanceof MgRadioPanel)
			return ((MgRadioPanel) uiObject).getSelectedSegmentIndex();
		if (uiObject instanceof MgTabControl)
			return ((MgTabControl) uiObject).getViewPager().getCurrentItem();
		if (uiObject instanceof android.widget.CompoundButton)
			return ((android.widget.CompoundButton) uiObject).isChecked() ? 1 : 0;
		if (uiObject instanceof View && ((View) uiObject).getTag() instanceof ViewTag)
			return ((ViewTag) ((View) uiObject).getTag()).getSelectedIndex();
		return -1;
	}

	public static int getSelectedIndex(View view) {
		return getSelectedIndex((Object) view);
	}

	/**
	 * Keeps the selected index in the view's tag and shows it in the view.
	 */
	public static void setSelectedIndex(View view, int index) {
		if (view instanceof com.torrazo.controls.MgComboBox)
			setSelectedIndex((com.torrazo.controls.MgComboBox) view, index);
		else if (view instanceof MgRadioPanel)
			((MgRadioPanel) view).setSelectedSegmentIndex(index);
		if (view != null && view.getTag() instanceof ViewTag)
			((ViewTag) view.getTag()).setSelectedIndex(index);
	}

	public static void setSelection(com.torrazo.controls.MgComboBox comboBox, int index) {
		setSelectedIndex(comboBox, index);
	}

	public static void setItems(View view, String[] items) {
		if (view instanceof MgRadioPanel)
			((MgRadioPanel) view).setItems(items);
		else
			setItems2(view, items);
	}

	/**
	 * Keeps the value of a radio panel as its selection value.
	 */
	public static void setValue(MgRadioPanel panel, String value) {
		if (panel.getTag() instanceof ViewTag)
			((ViewTag) panel.getTag()).setSelectionValue(value);
	}

	public static void setText(View view, String text) {
		try {
			setText2(view, text);
		} catch (Exception e) {
			GeneralUtils.printException(e, System.err);
		}
	}

	/**
	 * Puts back the text of a text box without raising its change events.
	 */
	public static void restoreText(MgTextBox textBox, String text) {
		if (textBox == null)
			return;
		ViewTag tag = textBox.getTag() instanceof ViewTag ? (ViewTag) textBox.getTag() : null;
		boolean flag = tag != null && tag.inputFlag;
		if (tag != null)
			tag.inputFlag = true;
		textBox.setText(text);
		if (tag != null)
			tag.inputFlag = flag;
	}

	public static void setAccessibilityText(String text, View view) {
		if (view != null)
			setAccessibilityDescription(text, view);
	}

	/**
	 * Marks a text box whose text is cut off (clipped) in its tag.
	 */
	public static void setClippedFlag(MgTextBox textBox, boolean clipped) {
		if (textBox.getTag() instanceof ViewTag)
			((ViewTag) textBox.getTag()).setClipped(clipped);
	}

	// --- tables ---

	/**
	 * The table's rows are built: its tag is marked initialized.
	 */
	public static void setTableFlag(TableControl table, boolean initialized) {
		if (table.getTag() instanceof ViewTag)
			((ViewTag) table.getTag()).initialized = initialized;
	}

	/**
	 * Switches the table's row-per-record option (alignment flag 0x20).
	 */
	public static void setTableOption(TableControl table, boolean option) {
		if (table.getTag() instanceof ViewTag)
			((ViewTag) table.getTag()).setTableOption(option);
	}

	/**
	 * Saves the values being edited in the tables of a subform, and of the subforms inside it.
	 */
	public static void saveSubformEditValues(Subform subform) {
		View container = subform.getContainerView();
		if (container instanceof BaseControlLayout)
			saveTableEditValues((BaseControlLayout) container);
		else if (subform instanceof BaseControlLayout)
			saveTableEditValues((BaseControlLayout) subform);
	}

	// --- backgrounds and images ---

	public static void setBackground(View view, Drawable background) {
		setBackgroundCompat(view, background);
	}

	public static void setButtonBackground(View button, Drawable background) {
		setBackgroundCompat(button, background);
	}

	/**
	 * Shows an image as the background of a view, scaled by the image style, and keeps it and its
	 * path in the view's tag. The image is no image list.
	 */
	public static void setBackgroundImage(View view, BitmapDrawable image, String imagePath, GuiEnums.ImageStyle style) {
		setImageData(view, image, imagePath, style);
		if (image != null || imagePath != null)
			updateBackground(view, false, view.getWidth(), view.getHeight());
	}

	public static BitmapDrawable loadImage(String imagePath, int width, int height, GuiEnums.ImageStyle style, boolean isImageList) {
		return loadBitmapDrawable(imagePath, width, height, style, isImageList);
	}

	public static float pixelsPerLogicalInchX() {
		return getPixelsPerInchX();
	}

	public static float pixelsPerLogicalInchY() {
		return getPixelsPerInchY();
	}

	public static Size getImageSize(Drawable drawable, GuiEnums.ImageStyle style, Size current) {
		return computeImageSize(drawable, style, current);
	}

	/**
	 * Opens the context menu of a view in the current window.
	 */
	public static void openContextMenu(View view) {
		if (view == null)
			return;
		android.app.Activity activity = CoreApplication.getInstance().currentActivity;
		if (activity != null)
			activity.openContextMenu(view);
		else
			view.showContextMenu();
	}

	/**
	 * Keeps the selection of a text box in its tag: the selected index is where the selection
	 * starts, the last index where it ends.
	 */
	public static void updateSelection(Control model, MgTextBox textBox, int selectedIndex) {
		if (!(textBox.getTag() instanceof ViewTag))
			return;
		ViewTag tag = (ViewTag) textBox.getTag();
		tag.setSelectedIndex(Math.max(selectedIndex, textBox.getSelectionStart()));
		tag.setLastIndex(textBox.getSelectionEnd());
	}

	/**
	 * Text of a menu item as a menu list shows it: without its mnemonic marks.
	 */
	public static String formatMenuText(String text) {
		return text != null ? stripAmpersand(text) : "";
	}

	/**
	 * Sets the placement of a view or of a drawn control: the percentages of its container's
	 * growth that move it (x, y) and that size it (dx, dy).
	 */
	public static void setPlacement(Object uiObject, int x, int y, int dx, int dy) {
		Controls.com.torrazo.Placement placement = new Controls.com.torrazo.Placement(
				new com.prirara.java.elemnts.Bounds(x, y, dx, dy));
		if (uiObject instanceof BaseControl)
			((BaseControl) uiObject).placement = placement;
		else if (uiObject instanceof View && ((View) uiObject).getTag() instanceof ViewTag)
			((ViewTag) ((View) uiObject).getTag()).placement = placement;
	}

	/**
	 * Sets the bounds of a drawn control through the layout target that places it.
	 */
	public static void setControlBounds(BaseControl control, Rect rect) {
		Controls.com.torrazo.LayoutTarget target = control.getControlPlacement();
		if (target == null || rect == null)
			return;
		target.setLeft(rect.left);
		target.setTop(rect.top);
		target.setWidth(rect.width());
		target.setHeight(rect.height());
	}
}
