package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.ControlHost;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import Controls.com.torrazo.support.FocusableControl;
import Controls.com.torrazo.support.StyledControl;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.Size;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.BaseControlLayout;
import com.torrazo.controls.ImageKey;
import com.torrazo.controls.ImageListCache;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.controls.MgPictureBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableControlUnlimitedItems;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.env.MgFont;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiEnums.ButtonStyle;
import com.torrazo.unipaas.gui.GuiEnums.CheckState;
import com.torrazo.unipaas.gui.GuiEnums.ControlDimension;
import com.torrazo.unipaas.gui.GuiEnums.GradientStyle;
import com.torrazo.unipaas.gui.GuiEnums.HorizontalAlignment;
import com.torrazo.unipaas.gui.GuiEnums.ImageStyle;
import com.torrazo.unipaas.gui.GuiEnums.ScreenOrientation;
import com.torrazo.unipaas.gui.GuiEnums.TableRowMode;
import com.torrazo.unipaas.gui.GuiEnums.TableSource;
import com.torrazo.unipaas.gui.GuiEnums.VerticalAlignment;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.util.enums.ItemLimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Contains utility functions, the control part.
 */
public class ControlViewUtils 
{
	public static class AlignmentPair
	{
		public HorizontalAlignment	horizontalAlign;
		public VerticalAlignment	verticalAlign;

		public AlignmentPair(VerticalAlignment vertical, HorizontalAlignment horizontal)
		{
			horizontalAlign = horizontal;
			verticalAlign = vertical;
		}
	};

	public static class AlignmentMap extends Hashtable<ContentAlignment, AlignmentPair> {
	};

	private static ContentAlignment[][]	alignmentGrid;
	private static AlignmentMap			alignmentTable;
	private static Hashtable<Typeface, Point> charSizeCache = new Hashtable<Typeface, Point>();

	protected static Character			lastKeyChar	= null;

	static
	{
		initAlignmentTables();
	}

	
	/**
	 * returns the Char size 
	 */
	public static Point getCharSize(View v, MgFont mgFont) 
	{
		Point charSize = new Point(0, 0);
		Typeface typeface = FontFactory.getInstance().getFont(mgFont).getTypeface();
		return getCharSizeForTypeface(v, typeface);
	}
	
	public static Point getCharSizeForTypeface(View v, Typeface typeface) 
	{
		  // The character size is fixed by the environment mode and does not depend on the view or
		  // the typeface. Mode 'J' gives 7x13 and every other mode gives 5x13.
		  if (ClientContext.getInstance().getEnvironment().getModeChar() != 'J')
		  {
			  return new Point(5, 13);
		  }
		  else
		  {
			  return new Point(7, 13);
		  }
	}

	public static PointF getScreenSize(View v)
	{
		final PointF result = new PointF();
		
		DisplayMetrics metrics = new DisplayMetrics();
		CoreApplication.getInstance().currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		result.x = metrics.widthPixels;
		result.y = metrics.heightPixels;
		
		return result;
	}
	
	/**
	 * Gets the layout {@link Rect} of the view, moved by the negated parent offset.
	 * @param view for which the coordinates are required.
	 * @return the view bounds.
	 */
	public static Rect	getViewBounds(View view)
	{
		final Point offsetToQuery = negatePoint(getParentOffset(view));
		final Rect result = new Rect();
		result.set(getLayoutRect(view));
		result.offset(offsetToQuery.x, offsetToQuery.y);
		return result;
	}
	
	
	/**
	 * Gets the layout rectangle with requested {@link View} dimensions.<br/>
	 * The margins are used as the origin only if the view has {@link ViewGroup.MarginLayoutParams}.
	 * @param view for which the layout dimensions are required.
	 * @return the {@link Rect} of the layout params 
	 */
	public static Rect	getLayoutRect(View view)
	{
		final Rect result = new Rect();
		ViewGroup.LayoutParams currParams = view.getLayoutParams();
		if (currParams instanceof ViewGroup.MarginLayoutParams)
		{
			final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)currParams;
			result.left = marginParams.leftMargin;
			result.top = marginParams.topMargin;
		}
		// The width and height are added to the origin as they stand. A MATCH_PARENT (-1) or
		// WRAP_CONTENT (-2) value would give a rect one or two pixels wide and no real size.
		result.right = result.left + currParams.width;
		result.bottom = result.top + currParams.height;
		
		return result;
	}
	

	/**
	 * Reverses the specified Point as a vertex within the Cartesian grid.
	 * @param point to negate
	 * @return new negate point
	 */
	public static Point	negatePoint(Point point)
	{
		return new Point(-point.x, -point.y);
	}
	
	
	/**
	 * Gets the view offset of parent that this View is added to.
	 * Currently this is always a zero offset.
	 * @param view for which the parent offset is searched.
	 * @return the Point representing the relative offset between child and its parent.
	 */
	public static Point	getParentOffset(View view)
	{
		Point result = new Point();
		return result;
	}

	/**
	 * Converts the position held in #ref, given relative to #view, to a position relative to #mainView,
	 * and puts it back in #ref.
	 * @param ref holds the position to convert, receives the converted position
	 * @param view the position is relative to
	 * @param mainView the view the result is relative to
	 */
	public static void toRelativePosition(Ref<Bounds> ref, View view, View mainView)
	{
		int[] v1Offset = new int[2];
		int[] v2Offset = new int[2];
		Bounds ptRef = ref.value;
		Point mRes = new Point(ptRef.getX(), ptRef.getY());
		// get view absolute coordinates 
		view.getLocationInWindow(v1Offset);
		mainView.getLocationInWindow(v2Offset);
		
		// The difference of the two window locations moves the point from the frame of view into
		// the frame of mainView. Only x and y are kept, and the width and height of the result are
		// always 0.
		Point finResult = new Point(
				v1Offset[0] - v2Offset[0] + mRes.x,
				v1Offset[1] - v2Offset[1] + mRes.y
				);
		
		ref.value = new Bounds(finResult.x, finResult.y, 0, 0);
	}

	
	public static Rect getTagRect (final View view)
	{
		return ((ViewTag) view.getTag()).getBounds();
	}
	
	
	public static void setTagText(View view, String textValue)
	{
		((ViewTag) view.getTag()).text = textValue;
	}
	
	
	public static void setTagFlag(View v1, boolean bValue) 
	{
		((ViewTag) v1.getTag()).textOverride = bValue;
	}
	
	
	/**
	 * Determines the control value, as we know it, generally used for 'this.valueString'
	 * @param valueControl reference to control being checked
	 * @return the string value
	 */
	public static String getControlValue(Object valueControl) 
	{
	  String value = "";

	  if (valueControl != null)
	  {
		    final int NEGATIVE_INDEX_CALL = -999999; // control value, if no item is selected
		    boolean isComboBox = (valueControl instanceof MgComboBox);
		    int valueControlIdx;

		    if (isComboBox)
		    {
		        valueControlIdx = ((MgComboBox)valueControl).getSelectedItemPosition();
		        // A combo box with no selection reports -999999 instead of a negative position.
		        value = Integer.toString((valueControlIdx < 0 ? NEGATIVE_INDEX_CALL : valueControlIdx));
		    }
		    else if( valueControl instanceof MgCheckBox || valueControl instanceof SwitchControl || valueControl instanceof MgTwoStateButton)
		    {
		        value = boolToString(((CompoundButton) valueControl).isChecked());
		    }
		    else if(valueControl instanceof MgButton)
		    {
		        MgButton btn = (MgButton) valueControl;
		        // Image buttons report their image path.
		        if(((ViewTag)btn.getTag()).buttonStyle == ButtonStyle.CTRL_BUTTON_IMAGE){
		            value = ((ViewTag)btn.getTag()).getImagePath();
		        }else{
		            value = btn.getText().toString();
		        }
		    }
		    else if (valueControl instanceof MgLabel || (valueControl instanceof MgTextBox) || valueControl instanceof  MgLinkLabel)
		    {
		        value = ((TextView) valueControl).getText().toString();
		    }
		    else if (valueControl instanceof MgRadioPanel)
		    {
		    	value = String.format("%d", -1); // default value
		    	MgRadioPanel  radioPanel = (MgRadioPanel)valueControl;
		    	ViewTag panelTag = (ViewTag)radioPanel.getTag(); 
		    	// An explicit selection value wins. Otherwise the selected segment index is used,
		    	// and -1 is reported when no segment is selected.
		    	if (panelTag.hasSelectionValue())
		        {
		    		value = panelTag.getSelectionValue();
		        }
		    	else if	(radioPanel.getSelectedSegmentIndex() >= 0)
		    	{
		    		value = new StringBuilder(Integer.valueOf(radioPanel.getSelectedSegmentIndex()).toString()).toString();
		    		
		    	}
		    }
		    else if (valueControl instanceof MgTabControl) {
		        ViewTag valueControlTag = (ViewTag)((View)valueControl).getTag();
		        value = valueControlTag.textOverride ? valueControlTag.text : String.valueOf(((MgTabControl)valueControl).getMagicSelectedIndex());
		    }
		    else if (valueControl instanceof MgWebBrowser)
		    {
		    	MgWebBrowser browser = (MgWebBrowser)valueControl;
		        if (browser.getUrl() != null)
		        {
		            value = browser.getUrl();
		        }
		    }
			else if (valueControl instanceof ViewGroup) 
			{
				ViewTag valueControlTag = (ViewTag)((View)valueControl).getTag();
				if (valueControlTag.textOverride)
				{
					value = valueControlTag.text;
				} else {
		            // Without an override and without a selected item, -999999 is returned as the control value. 
		            valueControlIdx = isComboBox ? ((MgComboBox)valueControl).getSelectedItemPosition() : NEGATIVE_INDEX_CALL;
		            
		            value = Integer.toString((valueControlIdx < 0 ? NEGATIVE_INDEX_CALL :valueControlIdx));
				}
		    }					
		                
		    else if (valueControl instanceof MgGroupBox)
		        value = ((MgGroupBox) valueControl).getTitle();
		    else if (valueControl instanceof BaseControl) {
		    	value = ((BaseControl)valueControl).getViewText();
		    }
		  
		    else if(valueControl instanceof View)
		    {
				// Before calling func, the control had to be inifialized.
				ViewTag valueControlTag = (ViewTag)((View)valueControl).getTag();
				if (!valueControlTag.initialized)
		    		GeneralUtils.assertTrue(false);
		    }
		    else
		    {
		    	GeneralUtils.assertTrue(false);
		    }
	  }
	  return value;
	}
	
	
	
	/**
	 * Find parent form of a view 
	 * @param v the view to start from
	 * @return the parent form, or null if none is found
	 */
	public static View findParentForm(View v) {
		// A tab page is followed to its tab control first, so the climb continues from the control
		// rather than from the page. The loop ends at the first MyForm, or returns null when the
		// top of the hierarchy is reached.
		while ((v != null) && !(v instanceof MyForm)) {
			if (v instanceof TabPage) {
				v = ((TabPage)v).getTabControl();
			}
			
			if (v.getParent() != null) {
				v = (View)v.getParent();
			} else {
				v = (View)v.getParent();
			}
		}
		return v;
	}
	
	/**
	 * get form from control.
	 * @param control
	 * @return the control as a view if it is a form, otherwise null
	 */
	public static View asForm(Object control) {
		View v = null;
		if (control instanceof MyForm) {
			v = (View)control;
		}
		return v; 
	}
	
	/**
	 * Sets a new {@link ViewTag} to a view which has no tag yet.
	 * @param v
	 */
	public static void initTag(View v) {
		if (v != null) {
			if (v.getTag() == null)
			  v.setTag(new ViewTag());
			else
			  GeneralUtils.assertTrue(false);
		}
	}
	
	/**
	 * @return return the mgLabelView
	 */
	public static View createLabel(Context activity) {
		View v = null;
		MgLabel label = new MgLabel(activity);
		GuiLinkLabelHandler.getInstance().attachTouchListeners(label);
		label.setSingleLine(true);
		label.setFocusable(true);
		v = label;
	
		return v;
	}

	/**
	 * Creates the text box view; the input type depends on the field type.
	 * @param autoHeight
	 *            height is automatic
	 * @param scroll
	 *            lines scroll
	 * @return the textbox control view
	 */
	public static View createTextBox(boolean autoHeight, GuiEnums.DockMode scroll, Context ctx, FieldType fieldType)  {
		View v = null;		
		int left,bottom,right = 0;
		// right is the only variable initialized here; left and bottom are assigned from the
		// padding below before they are used.
		LayoutInflater controlFactory = LayoutInflater.from(ctx); 
		MgTextBox ec = (MgTextBox)controlFactory.inflate(R.layout.mgtextbox,null);
		MgTextBox mgTextBoxView = ec; 

		mgTextBoxView.setSingleLineMode(true);
		switch (fieldType) {
			case ALPHA:
			case BOOLEAN:
				mgTextBoxView.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case UNICODE:
				mgTextBoxView.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case NUMERIC:
				mgTextBoxView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case BLOB:
				if (TextWidthUtils.isBlobAllowed()) {
					mgTextBoxView.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				break;
			case DATE:
			case TIME:
				mgTextBoxView.setInputType(InputType.TYPE_NULL);
				break;
			default:
				break;
		}
		
		TextBoxHandler.getInstance().attachListeners(mgTextBoxView);
		left = mgTextBoxView.getPaddingLeft();
		right = mgTextBoxView.getPaddingRight();
		bottom = mgTextBoxView.getPaddingBottom();

		// The original bottom padding is saved for multi-line use before the single-line padding
		// of 3 px on top and bottom replaces it.
		mgTextBoxView.setMultiLinePaddingBottom(bottom);
		mgTextBoxView.setPadding(left,3,right,3);

		v = mgTextBoxView;
		return v;
	}

	/**
	 * @return returns either a MgButton or, for hypertext buttons, a MgLinkLabel
	 */
	public static View createButton(final ButtonStyle ctrlStyle, Context ctx, int controlColor)
	{
	  View v = null;

	  if (ctrlStyle == ButtonStyle.CTRL_BUTTON_HYPERTEXT) {
		  v = createLinkLabel(ctx);
		  ((MgLinkLabel) v).setSingleLine(true);
	  }
	  else {
		 MgColor color = ClientManager.getEnvironmentEntry(TableSource.APPL_TBL).getColor(controlColor);
		 
		 MgButton mgButtonView = new MgButton(ctx, color.isCustom());
		 mgButtonView.setSingleLine(true);
		   
		 ButtonHandler.getInstance().attachListeners(mgButtonView);
		 
		 mgButtonView.setGravity(Gravity.CENTER);

		 if (ctrlStyle == ButtonStyle.CTRL_BUTTON_IMAGE) {
		   mgButtonView.setTextVisible(false);
		 }
		 
		 initTag(mgButtonView);

		 ((MgButton) mgButtonView).setSingleLine(true);
		 v = mgButtonView;
	  }

	  ((ViewTag) v.getTag()).buttonStyle = ctrlStyle;
	  
	  return v;
	}

	/**
	 * @return a check box with the button listeners attached
	 */
	public static View createCheckBox(Context ctx)
	{
		MgCheckBox cb = new MgCheckBox(ctx);
		cb.setSingleLine(true);
		ButtonHandler.getInstance().attachListeners(cb);
		return cb;
	}
	
	/**
	 * @return a switch control with the button listeners attached
	 */
	public static View createCheckBoxVariant(Context ctx) {
		SwitchControl sc = new SwitchControl(ctx);
		sc.setSingleLine(true);
		ButtonHandler.getInstance().attachListeners(sc);
		return sc;
	}

	/**
	 * @return View
	 */
	public static View createTwoStateButton(Context ctx)
	{
		MgTwoStateButton sb = new MgTwoStateButton(ctx);
		sb.setSingleLine(true);
		ButtonHandler.getInstance().attachListeners(sb);
		return sb;
	}

	/**
	 * @return View
	 */
	public static View createPictureBox(Context ctx) 
	{
		MgPictureBox pic = new MgPictureBox(ctx);
		PictureBoxHandler.getInstance().attachListeners(pic);
		return pic;
	}

	/**
	 * @return View
	 */
	public static View createLinkLabel(Context ctx)
	{
	    MgLinkLabel mgLinkLabelView = new MgLinkLabel(ctx);
	    GuiLinkLabelHandler.getInstance().attachTouchListeners(mgLinkLabelView);
	    
	    setContentAlignment(mgLinkLabelView, ContentAlignment.MiddleCenter);
	    initTag(mgLinkLabelView);
	    return mgLinkLabelView;
	}

	/**
	 * @return View
	 */
	public static View createWebBrowser(Context ctx)
	{
		MgWebBrowser wb = new MgWebBrowser(ctx);
		WebBrowserHandler.getInstance().attachListeners(wb);
		return wb;
	}

	/**
	 * @return View
	 */
	public static View createComboBox(Context ctx)
	{
		MgComboBox v = new MgComboBox(CoreApplication.getInstance().currentActivity);				
		ComboBoxHandler.getInstance().attachListeners(v);
		return v;
	}

	/**
	 * Creates the table control; only the unlimited items behaviour creates a table.
	 * @return View
	 */
	public static View createTableControl(Control ctrl, ArrayList<Control> invisibleControls, int columns, int tableRows, Object Placeholder)
	{
		TableControl tableControl = null;
		TableControlUnlimitedItems unlimitedTable = null;
		// Only the UnlimitedItems behaviour creates a table. For any other value, tableControl
		// stays null and the calls below fail.
		if (Placeholder == ItemLimit.UnlimitedItems)
		{
			LayoutInflater inflater = CoreApplication.getInstance().currentActivity.getLayoutInflater();
			unlimitedTable = (TableControlUnlimitedItems)inflater.inflate(R.layout.customtable, null);
			unlimitedTable.initialize(); 
			unlimitedTable.attachAdapter(unlimitedTable, null);
			
			// The scroller is created for its side effects on the table, and the reference to it
			// is not kept.
			new PagedTableScroller(unlimitedTable, ctrl, invisibleControls, columns, tableRows);

			tableControl = unlimitedTable;
		}

	    EventDispatcher.getInstance().onTableAttached(tableControl);
	    tableControl.setEditable(false);
		return tableControl;
	}

	/**
	 * @return View
	 */
	public static View createTabControl(Context ctx) {
		LayoutInflater controlFactory = LayoutInflater.from(ctx);
		MgTabControl ctv = (MgTabControl)controlFactory.inflate(R.layout.mgtabcontrol, null);
		return ctv;
	}

	/**
	 * @param createSegmentedPanel
	 * @return View
	 */
	public static MgRadioPanel createRadioPanel(Context ctx, Boolean createSegmentedPanel)
	{
		return new MgRadioPanel(ctx,createSegmentedPanel);
	}
	
	/**
	 * Sets the displayed text (or title) of the view.
	 * @param v
	 * @param value 
	 */
	public static void setText2(View v, String value) throws Exception 
	{
		// The display text is stored in the tag before the view is updated, so the tag holds the
		// value even when the view type is not supported and an exception is thrown.
		if (v instanceof View) {
			((ViewTag)v.getTag()).displayText = value;
		}
		
		if (v instanceof MyForm)
		{
			MyForm f = (MyForm)v;
			GuiForm gf = (GuiForm)ControlDataStore.getInstance().findInfo(f).getForm();
			// Only a main window or a standalone form sets the activity title.
			if (gf.getFormContext().isMainWindow() || gf.getFormContext().isStandalone())
				((EmptyWindow)f.getContext()).setActivityTitle(value);
		}
		else if (v instanceof MgGroupBox)
		{
			((MgGroupBox)v).setTitle(value);
		}
		else if (v instanceof MgLinkLabel)
		{
			((MgLinkLabel)v).setText(value);
		}
		else if (v instanceof MgLabel)
		{
			((MgLabel)v).setText(value);
		}
		else if (v instanceof MgTextBox)
		{
			// Selection handling is turned off only while the new text is set, and only when the
			// text really changes.
			if (!((MgTextBox)v).getText().toString().equals(value))
			{
				MgTextBox tb = (MgTextBox)v;
				tb.setIgnoreMagicSelectionHandling(true);
				tb.setText(value);
				tb.setIgnoreMagicSelectionHandling(false);
			}
		}
		else if (v instanceof MgButton) 
		{
			// The comparison uses the raw value, but the button shows it with the ampersands
			// removed. A value containing '&' is therefore set again on each call.
			if (!((MgButton)v).getText().toString().equals(value))
				((MgButton)v).setText(ControlViewUtils.stripAmpersand(value));
		}
		else if (v instanceof MgCheckBox || v instanceof SwitchControl)
		{
			if (!((CompoundButton)v).getText().toString().equals(value))
				((CompoundButton)v).setText(value);
		
		}
		else if (v instanceof MgTwoStateButton)
		{
			MgTwoStateButton twoStateButton = ((MgTwoStateButton)v); 
			twoStateButton.setText(value);
			twoStateButton.setTextOn(value);
			twoStateButton.setTextOff(value);
		}
		else
			throw new Exception("in setText()");
	}


	
	public static void applyControlType(Object viewObject, Control ctrl)
	{	
		boolean isTextView = viewObject instanceof TextView;
	}

	public static void checkOverflowAndLog(Control ctrl, TextView view, String newText)
	{
	    String fullText = newText;

	    // Callers must provide a view that carries a ViewTag.
	    ViewTag tag = (ViewTag)view.getTag();

	    if (tag.needsOverflowCheck())
	    {
	        int textWidth = ViewUtils.measureText(view.getTypeface(),fullText,view).getWidth();
	        Rect drawingRect = new Rect();
	        view.getDrawingRect(drawingRect);
	        if (textWidth > drawingRect.width())
	        {
	            Log.logTextOverflow(ctrl);
	        }
	    }
	}

	/**
	 * Applies the specified bounds to the view; tables with row height layout are fitted to whole rows.
	 */
	public static void layoutView(final View v, final Rect rect, boolean isMobile)
	{

		boolean isTable = v instanceof TableControl;

		if(isTable){
			TableControl tableControl = ((TableControl) v);
			if ((getTableTag((TableControl) v).getLayoutMode() == TableRowMode.RowHeight) && tableControl.rowHeight!=0) {
				int header_h = tableControl.getTableHeaderLayout().getLayoutParams().height;
				// The list height is clamped at zero, so a rect shorter than the header gives an
				// empty rows area rather than a negative one.
				int rows_container_h =  Math.max(0,rect.height() - header_h);
				int rows = 0;
				int r_h = 0;
				if (tableControl.fixedRowCount)
				{
					rows = tableControl.getRowCount();
					if (rows > 0) {
						r_h = rows_container_h/rows;
					}
				}
				else
				{
					if (tableControl.rowHeight > 0) {
						rows = rows_container_h / tableControl.rowHeight;
					}
				}

					// The height is trimmed down to the header plus whole rows. For example, a 200
					// px rect with a 30 px header and 25 px rows gives 6 rows, so the bottom
					// becomes top + 180. With fixedRowCount, r_h is computed but never used, and
					// the existing rowHeight is applied.
					rect.bottom = rect.top + header_h + rows*tableControl.rowHeight;
					RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) tableControl.getLayoutParams();
					bodyParams.leftMargin = rect.left;
					bodyParams.topMargin = rect.top;
					bodyParams.width = rect.width();
					bodyParams.height = rect.height();

					if (v.getParent() != null)
					tableControl.setLayoutParams(bodyParams);

				LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams (rect.width(),
						rows_container_h);
				listParams.topMargin = 0;
				listParams.leftMargin = 0;

				tableControl.getRowsView().setLayoutParams(listParams);
			}
		}

		if (!(v instanceof MyForm))
		{
			final Point origin = ControlViewUtils.getParentOffset(v);
			rect.offset(origin.x, origin.y);
			if (v instanceof View)
			{
				if(isTable)
				{
					TableControl tableControl =((TableControl) v);
					Rect listDim = new Rect();
					int h =  tableControl.getTableHeaderLayout().getLayoutParams().height;
					listDim.right = rect.width();
					listDim.bottom = rect.height() - h;
					applyLayoutParams(tableControl.getRowsView(), listDim);

					//Apply layoutparams to the headers object
					Rect headerDim = new Rect();
					headerDim.right = rect.width();
					headerDim.bottom = h;
					applyLayoutParams(tableControl.getTableHeaderLayout(), headerDim);

					tableControl.updateLayout();

				}
				if(v instanceof MgGroupBox)
				{
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

					layoutParams.width = rect.right - rect.left;
					layoutParams.height = rect.bottom - rect.top;
					layoutParams.topMargin = rect.top;
					layoutParams.leftMargin = rect.left;

					MgGroupBox mgg = (MgGroupBox) v;
					mgg.setLayoutParams(layoutParams);
					int w = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY);
					int h = View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY);
					mgg.measure(w, h);
				}
				if (v.getParent() != null)
				  ControlViewUtils.applyLayoutParams(v, rect);
			}
		}
		// Scroll views are left out of the tag bounds update. Their ViewTag keeps whatever bounds
		// it had before.
		if (!(v instanceof ScrollView) && !(v instanceof HorizontalScrollView))
		{
			setTagRect(v, rect);
		}

	}

	public static void applyLayoutParams(View v, final Rect rect)
	{
		ViewGroup.LayoutParams currPar = v.getLayoutParams();
		currPar.width = rect.width();
		currPar.height = rect.height();
		if (currPar instanceof ViewGroup.MarginLayoutParams)
		{
			((ViewGroup.MarginLayoutParams)currPar).leftMargin = rect.left;
			((ViewGroup.MarginLayoutParams)currPar).topMargin = rect.top;
			((ViewGroup.MarginLayoutParams)currPar).rightMargin = 0;
			((ViewGroup.MarginLayoutParams)currPar).bottomMargin = 0;

		}
			
		v.setLayoutParams(currPar);
	}
	
	
	/**
	 * Stores the specified #rect into the #view's {@link ViewTag}.<br/>
	 * @param v whose tag receives the bounds.
	 * @param rect to store.
	 */
	public static void setTagRect(View v, Rect rect)
	{
		final ViewTag tag = (ViewTag)v.getTag();
		tag.setBounds(rect);
	}

	
	/**
	 * Returns View as a TextView object or as the specific list item if it is a list container.
	 * @param uiObject
	 * @return The TextView view, null if cannot convert to text.
	 */

	public static TextView asTextView(Object uiObject)
	{
		TextView result = null;
		if (uiObject instanceof TextView) {
			result = (TextView) uiObject;
		}
		else if (uiObject instanceof BaseControl) {
			result = ((MgTextBox)((BaseControl)uiObject).getListItemView());
		}
		return result;
	}

	/**
	 * Requests focus for the specified control, depending on its type.
	 * Buttons and radio panels request the form focus instead.
	 * @param v
	 */
	public static void requestFocusSafe(View v)
	{
		if (v == null)
			return; // null view.

		if (!(v instanceof BaseControlLayout))
		{
		  if (v instanceof MgTextBox)
		  {
			  v.setFocusable(true);
			  v.setFocusableInTouchMode(true);
			  v.requestFocus();
		  }
		  else if (v instanceof MgButton || v instanceof MgTwoStateButton)
		  {
			  ClientManager.requestFormFocus();
		  }
		  else if (v instanceof MgRadioPanel)
		  {
			  ClientManager.requestFormFocus();
		  }
		  else if (v instanceof FocusableControl)
		  {
			  FocusableControl ctrl = (FocusableControl)v;
			  ctrl.setEditing(false);        
		  }
		  else
		  {
			  v.requestFocus();
		  }
		}
	}
	
	/**
	 * Returns true if the specified {@link View} has equal {@link ControlKey} values, keys which doesn't exist will return false.
	 * @param currView the view which keys are checked.
	 * @param key to check against.
	 * @return true if key values are same.
	 */
	public static boolean hasTagValue(View currView, ControlKey key)
	{
		boolean hasValue = false;
		
		if (currView == null)
			return hasValue;
		
		final ControlKey currKey = ((ViewTag)currView.getTag()).getTagValue();
		if (currKey != null)
		{
			hasValue = currKey.equals(key);
		}
		
		return hasValue;
	}

	/**
	 * Clears the control key kept as the tag value in {@link ViewTag}; the view's own key stays.
	 * @param view which tag store will be cleared.
	 */
	public static void clearTagValue(View view)
	{
		((ViewTag)view.getTag()).setTagValue(null);
	}
	
	/**
	 * Keeps the key as the tag value of the View tag, apart from the view's own key.<br/>
	 * @param view where the value is stored
	 * @param key value
	 */
	public static void setTagValue(View view, ControlKey key)
	{
		((ViewTag)view.getTag()).setTagValue(key);
	}
	
	/**
	 * Converts the {@link MgColor} to color int value for the Android system.
	 * @param mgColor color to convert, by default if null set to transparent
	 * @param alwaysTrue if true a stale color is returned as transparent 
	 * @return transparent for a null color or a stale color when alwaysTrue is set,
	 * '-2' for a custom color, otherwise the equivalent RGB color integer.
	 */
	public static int	toColorInt(MgColor mgColor, boolean alwaysTrue)
	{
		int colorIntValue = 0;
		
		// The alpha is 0 for a null color and for a stale color when alwaysTrue is set. A custom
		// color returns the marker -2, which equals 0xFFFFFFFE as an ARGB int.
		if (mgColor == null)
			colorIntValue = Color.argb(0, 0, 0, 0);
		else if (mgColor.isStale() && alwaysTrue)
			colorIntValue = Color.argb(0, 0, 0, 0);
		else if (mgColor.isCustom())
			colorIntValue = -2;
		else
			colorIntValue = Color.rgb(mgColor.getRed(), mgColor.getGreen(), mgColor.getBlue());
		
		return colorIntValue;
	}
	
	/**
	 * Only defines the colors which are not null in the specified link label.
	 * @param linkText which will obtained the both text and background colors.
	 * @param txtColor the text color for the link.
	 * @param bgColor the background color for the link.
	 */	
	private static void	applyLinkColors(MgLinkLabel linkText, Integer txtColor, Integer bgColor)
	{
		if (txtColor != null)
			linkText.setLinkTextColor(txtColor);
		if (bgColor != null)
			linkText.setBackgroundColor(bgColor);
	}


	/**
	 * Implementation method for {@link #setLinkActive(MgLinkLabel, boolean)} which changes the actual linktext colors.
	 * @param linkText
	 */
	public static void refreshLinkColors(MgLinkLabel linkText)
	{
		ViewTag tag = (ViewTag)linkText.getTag();
		final boolean isActive = tag.active;
		final boolean isHover = tag.hovered;
		
		// A hovered link with incomplete hover colors keeps its current colors and does not fall
		// back to the active or regular ones.
		if (isHover)
		{
			if (tag.hoverTextColor != null && tag.hoverBackgroundColor != null)
			{
				applyLinkColors(linkText, tag.hoverTextColor, tag.hoverBackgroundColor);	
			}
		}
		else if (isActive && tag.activeTextColor != null && tag.activeBackgroundColor != null)
		{
			applyLinkColors(linkText, tag.activeTextColor, tag.activeBackgroundColor);
		}
		else {
			applyLinkColors(linkText, tag.linkTextColor, tag.linkBackgroundColor);
		}
	}
	
	/**
	 * Stores the regular link label text and background colors.
	 * @param link to change state.
	 * @param linkTextColor the color of the link text.
	 * @param linkBackColor the background color of the link.
	 */
	public static void	setLinkColors(MgLinkLabel link, Integer linkTextColor, Integer linkBackColor)
	{
		if (linkTextColor != null)
		{
			((ViewTag)link.getTag()).setLinkTextColor(linkTextColor);
		}
		if (linkBackColor != null)
		{
			((ViewTag)link.getTag()).setLinkBackgroundColor(linkBackColor);
		}
	}

	
	/**
	 * Sets the linktext colors when link is hovered upon.
	 * @param link to change state.
	 * @param linkTextColor the color of the link text.
	 * @param linkBackColor the background color of the link.
	 */
	public static void	setHoverColors(MgLinkLabel link, Integer linkTextColor, Integer linkBackColor)
	{
		if (linkTextColor != null)
		{
			((ViewTag)link.getTag()).setHoverTextColor(linkTextColor);
		}
		if (linkBackColor != null)
		{
			((ViewTag)link.getTag()).setHoverBackgroundColor(linkBackColor);
		}
	}
	
	
	/**
	 * Sets the <em>active</em> state of the link label and refreshes its colors.
	 * @param link to change state.
	 * @param active 
	 */
	public static void	setLinkActive(MgLinkLabel link, boolean active)
	{
		((ViewTag)link.getTag()).setActive(active);
		refreshLinkColors(link);
	}
	
	
	/**
	 * Applies specified font object to supported controls, the font will not be applied
	 * if the font value is null.
	 * @param control which font to set.
	 * @param font to set.
	 */
	public static void	applyFont(View control, Font font)
	{
		if (font != null) {
			if (control instanceof TextView)
			{
				TextView textView = (TextView)control;
				font.applyTo(textView);
			} else if (control instanceof MgGroupBox)
			{
				MgGroupBox box = (MgGroupBox)control;
				box.setFont(font);
			} else if (control instanceof MgComboBox)
			{
				MgComboBox combo=(MgComboBox)control;
				combo.setFont(font);
			}
			else if (control instanceof MgRadioPanel)
			{
				MgRadioPanel panel=(MgRadioPanel)control;
				panel.setFont(font);
			}
		}
	}

	public static void setContentAlignment(Object uiObject, ContentAlignment align)
	{
		if (uiObject instanceof BaseControl)
			((BaseControl) uiObject).setAlignment(align);
		else if (uiObject instanceof MgTextBox)
		{
			MgTextBox textBox = (MgTextBox) uiObject;
			textBox.setGravity(align.getGravity());
			// The alignment is also kept under its own tag key so getContentAlignment can read it
			// back, since gravity alone loses the enum value.
			textBox.setTag(R.id.ContentAlignment, align);
		}
		else if (uiObject instanceof MgLabel) {
			((MgLabel)uiObject).setGravity(align.getGravity());
			((MgLabel)uiObject).setTag(R.id.ContentAlignment, align);
		}
		else if (uiObject instanceof MgButton)
		{
			MgButton buttonView = (MgButton) uiObject;
			buttonView.setGravity(align.getGravity());
			buttonView.setTag(R.id.ContentAlignment, align);
		}
		else if (uiObject instanceof MgCheckBox || uiObject instanceof SwitchControl || uiObject instanceof MgTwoStateButton)
		{
			CompoundButton checkBoxView = (CompoundButton) uiObject;
			checkBoxView.setGravity(align.getGravity());
			checkBoxView.setTag(R.id.ContentAlignment, align);
		}
		else if (uiObject instanceof MgLinkLabel) {
			((MgLinkLabel)uiObject).setGravity(align.getGravity());
			((MgLinkLabel)uiObject).setTag(R.id.ContentAlignment, align);
		}
		else {
			GeneralUtils.assertTrue(false);
		}
	}

	public static ContentAlignment getContentAlignment(Object uiObject)
	{
		ContentAlignment align = ContentAlignment.MiddleCenter;
		if (uiObject instanceof BaseControl)
			align = ((BaseControl) uiObject).getAlignment();
		else if (uiObject instanceof MgTextBox) 
			align = (ContentAlignment) ((MgTextBox) uiObject).getTag(R.id.ContentAlignment);
		else if (uiObject instanceof MgLabel) 
			align = (ContentAlignment) ((MgLabel) uiObject).getTag(R.id.ContentAlignment);
		else if (uiObject instanceof MgRadioPanel)
			align = ((MgRadioPanel)uiObject).getHorizontalContentAlignment();
 		else if (uiObject instanceof View)
 			align = (ContentAlignment) ((View)uiObject).getTag(R.id.ContentAlignment);
 		else
 			GeneralUtils.assertTrue(false);
		// A missing alignment tag falls back to MiddleCenter, so callers never receive null.
		return align != null ? align : ContentAlignment.MiddleCenter;
	}


	/** the imageState index */
	private enum ImageStateIndex
	{
		FOCUS(0), SELECTED(1), DISABLE(2), NORMAL(3), HOTTRACK(4), DEFAULT_BUTTON(5);

		private static SparseArray<ImageStateIndex> indexMap = null;
		private int index;
		
		private static SparseArray<ImageStateIndex> getIndexMap()
		{
		  // The index map is created lazily because enum constants are built before the static
		  // fields of the enum are set. A field initializer would run after the constructors and
		  // replace the map they had filled.
		  if (indexMap == null) {
		    synchronized (ImageStateIndex.class) {
		      if (indexMap == null) {
		        indexMap = new SparseArray<ControlViewUtils.ImageStateIndex>();
		      }
		    }
		  }
		  return indexMap;
		}

		ImageStateIndex(int index){
		  this.index = index;
		  getIndexMap().put(index, this);
		}
		public int getIndex(){
		  return index;
		}
	}

	public static StateListDrawable tintImageList(ImageList imgList, int color)
	{
		BitmapDrawable imgDrawable = null;
		Drawable[] stateImages = new Drawable[imgList.size()];
		
		for(int i = 0; i < imgList.size();++i)
		{
		  // Only the SELECTED, DISABLE and NORMAL slots feed the state list built below. Every
		  // other slot is skipped, and the shared list itself is not changed.
		  if (! (i == ImageStateIndex.SELECTED.getIndex() || i == ImageStateIndex.DISABLE.getIndex() || i == ImageStateIndex.NORMAL.getIndex())){
		    // states without a drawable state entry are left as they are
		    continue;
		  }
		  else {
		    imgDrawable = (BitmapDrawable)imgList.get(i);
		    Bitmap img = imgDrawable.getBitmap();
		    // The tint color is painted first and the image is drawn over it. The tint therefore
		    // shows only where the source bitmap is transparent.
		    Bitmap resultImg = Bitmap.createBitmap(img.getWidth(),img.getHeight(), img.getConfig());
		    Canvas canvas = new Canvas(resultImg);
		    canvas.drawColor(color);
		    canvas.drawBitmap(img,0,0,null);
		    BitmapDrawable tinted = new BitmapDrawable(resultImg);
		    tinted.setTargetDensity(resultImg.getDensity());
		    stateImages[i] = tinted;
		  }
		}

		StateListDrawable listDrawable = new StateListDrawable();
		// Order matters in a StateListDrawable, because the first matching state wins. Pressed
		// must come before enabled, since a pressed button is also enabled.
		listDrawable.addState(new int[] {android.R.attr.state_pressed}, stateImages[ImageStateIndex.SELECTED.getIndex()]);
		listDrawable.addState(new int[] {android.R.attr.state_enabled}, stateImages[ImageStateIndex.NORMAL.getIndex()]);
		listDrawable.addState(new int[] {-android.R.attr.state_enabled}, stateImages[ImageStateIndex.DISABLE.getIndex()]);

		return listDrawable;
	}

	/**
	 * Passes the touch coordinates of a control to the client manager.
	 * 
	 * @param ctrlKey
	 * @param srcView
	 * @param e 	 
	 */
	public static void dispatchTouch(ControlKey ctrlKey, View srcView, MotionEvent e )
	{
		final ControlDataStore cds = ControlDataStore.getInstance();
		Point touchPos = new Point( (int) e.getX(), (int)e.getY() );

		boolean isSubform = false;
		// The offset stays (1, 1) unless the control has no window, is not a subform and is not a
		// tab control. In that case it receives the raw, control-relative touch position.
		Point offset = new Point(1, 1);
		Point pagePixel = new Point( 0, 0 );
		Control ctrl = ctrlKey.getModel();
		ClientControl mgControlView = ctrlKey.getWindow();

		if( ctrl != null && ctrl.isSubform())
			isSubform = true;
		String ctrlName= ctrl == null ? "" : ctrl.getName2();
		if (ctrl != null && !ctrl.isRadio()) {
			Object ctrlView = cds.getValue(ctrl, ctrlKey.getIndex());
			// The touch is re-based only when the stored view of the control differs from the view
			// that received the event. For example, a touch on a child of the control is converted
			// to the control's own coordinates.
			if (ctrlView != srcView && ctrlView instanceof View) {
				Ref<Bounds> ref = new Ref<Bounds>(new Bounds(touchPos.x, touchPos.y, 0, 0));
				toRelativePosition(ref, srcView, (View)ctrlView);
				Bounds mRes = ref.value;
				touchPos.x = mRes.getX();
				touchPos.y = mRes.getY();
			}
		}
		
		if (mgControlView == null && !isSubform)
		{
			ctrl.getParent();
			if (!(srcView instanceof MgTabControl))
			{
				offset.x = touchPos.x;
				offset.y = touchPos.y;
			}
			BaseControlLayout f1 = ViewUtils.findSubformAncestor(srcView);
			// When no subform root encloses the source view, the first stored value of the
			// control's parent is used as the reference container.
			if (f1 == null)
				f1 = (BaseControlLayout)cds.getFirstValue(ctrl.getParent()); // control's parent
			// convert the position to coordinates relative to the parent.
			Ref<Bounds> ref = new Ref<Bounds>(new Bounds(touchPos.x, touchPos.y, 0, 0));
			toRelativePosition(ref, srcView, f1);
			Bounds mRes = ref.value;
			pagePixel.x = mRes.getX();
			pagePixel.y = mRes.getY();
			touchPos = pagePixel;
		}
		else if (isSubform)
		{
			ctrl.getParent();
		}
		ClientManager.setClientProps(ctrlName, offset.x, offset.y, touchPos.x, touchPos.y);		
	}
	
	
	
	public static void drawText(Canvas canvas, Rect rect, int foreColor, Typeface typeface, String text, boolean MultiLine,
			ContentAlignment textAlignment, boolean drawBorder, boolean isMobile, boolean isPassword, boolean paintEmpty, boolean calculateContrast) {
		canvas.save();
		drawTextInternal(canvas, rect, foreColor, typeface, text, MultiLine, textAlignment, drawBorder, isMobile, isPassword, paintEmpty, calculateContrast, false);
		canvas.restore();
	}
	
	
	public static void drawTextInternal(Canvas canvas, Rect rect, int foreColor, Typeface typeface, String text, boolean MultiLine,
			ContentAlignment textAlignment, boolean drawBorder, boolean isMobile, boolean isPassword, boolean paintEmpty, boolean calculateContrast, boolean noPaddings) {
		if (!TextUtils.isEmpty(text)) {
			Paint paint = new Paint();
			paint.setTypeface(typeface);
			paint.setColor(foreColor);
			// The text is limited to rect within the clip the caller set.
			canvas.clipRect(rect);
			// The text area is shrunk by 2 px on the sides and 4 px at the top and bottom. This
			// changes the caller's Rect in place.
			rect.inset(2, 4);
			
			int startX = rect.left;
			int startY = rect.top;

			// The size is fixed at 17, so the passed typeface sets only the face and never the
			// size.
			float fontSize = (float)17;
			paint.setTextSize(fontSize);
			int textHeight = (int)paint.getTextSize();
			int textWidth = (int)paint.measureText(text);
			
			startX = getTextX(textAlignment, rect, text, paint);
			startY = getTextY(textAlignment, rect, paint);
			
			// When wrapping, lines are broken only at spaces, and a single word wider than the
			// rect is drawn unbroken. Drawing stops once the baseline passes rect.bottom.
			if (MultiLine) {
				int width = rect.right - rect.left;
				startY = rect.top + (textHeight/2); 
				if (textWidth >= width) // then divide text into lines
				{
					String[] words = text.split(" ");
					StringBuilder buffer = new StringBuilder("");
					for (int i = 0; i < words.length; i++)
					{
						if ((int)paint.measureText(buffer.toString()) + (int)paint.measureText(words[i]) > width)
						{
					    	if (buffer.toString().endsWith(" ")) // delete last space
					    		buffer.deleteCharAt(buffer.toString().length() - 1);
					    	int lineX = getTextX(textAlignment, rect, buffer.toString(), paint);
							canvas.drawText(buffer.toString(), lineX, startY, paint);
							startY += (int)paint.getFontSpacing();  
							buffer = new StringBuilder("");
						}
						else
							buffer.append(" ");
					    buffer.append(words[i]);
					    if (startY > rect.bottom)
					    	break;
				    }
				    if (buffer.toString().length() > 0 && startY < rect.bottom)
				    {
				    	int lineX = getTextX(textAlignment, rect, buffer.toString(), paint);
				    	canvas.drawText(buffer.toString(), lineX, startY, paint); 
				    }
					return;
				}
				canvas.drawText(text, startX, startY, paint);
			}
			else
				canvas.drawText(text, startX, startY, paint);
		}
	} 
	
	public static int getTextX (ContentAlignment textAlignment, Rect rect, String text, Paint paint){
		int startX = 0;
		if (textAlignment == ContentAlignment.BottomLeft || 
				textAlignment == ContentAlignment.MiddleLeft || 
				textAlignment == ContentAlignment.TopLeft)
			startX = rect.left;
		else if (textAlignment == ContentAlignment.BottomRight || 
				textAlignment == ContentAlignment.MiddleRight || 
				textAlignment == ContentAlignment.TopRight)
			startX = rect.right - (int)paint.measureText(text); //right align
		else if (textAlignment == ContentAlignment.BottomCenter || 
				textAlignment == ContentAlignment.MiddleCenter || 
				textAlignment == ContentAlignment.TopCenter)
			startX = rect.centerX() - (int)paint.measureText(text)/2;//middle align
		return startX;
	}
	
	public static int getTextY (ContentAlignment textAlignment, Rect rect, Paint paint){
		int startY = 0;
		if (textAlignment == ContentAlignment.TopCenter || 
				textAlignment == ContentAlignment.TopLeft || 
				textAlignment == ContentAlignment.TopRight)
			startY = rect.top + (int)paint.getTextSize()/2;
		else if (textAlignment == ContentAlignment.BottomCenter || 
				textAlignment == ContentAlignment.BottomLeft || 
				textAlignment == ContentAlignment.BottomRight)
			startY = rect.bottom - (int)paint.getTextSize()/2;
		else if (textAlignment == ContentAlignment.MiddleLeft || 
				textAlignment == ContentAlignment.MiddleCenter || 
				textAlignment == ContentAlignment.MiddleRight)
			startY = rect.centerY()  + (int)paint.getTextSize()/2;
		return startY;
	}
	

	public static void setTagBackColor(int color, View view)
	{
		((ViewTag)view.getTag()).setBackColor(color);
	}


	/**
	 * Sets the image data and path.
	 * @param imageData The image data.
	 * @param imagePath the image path.
	 * @param imgStyle the image style.
	 * @param uiObject the UI object to set the image data and path to.
	 */
	public static void setImageData(Object uiObject, BitmapDrawable imageData, String imagePath, ImageStyle imgStyle) {
		View view = uiObject instanceof View ? (View)uiObject : null;
		ViewTag tag = (view != null) ? (ViewTag)view.getTag() : null;
		if (tag != null) {
			tag.setDrawable(imageData);
			tag.setImagePath(imagePath);
			tag.setImageStyle(imgStyle);
		}
	}

	/**
	 * Sets the image list of a button, tab control, two-state button or radio panel.
	 * Buttons get a tinted state drawable as background.
	 * 
	 * @param uiViewObject the control to set the images to.
	 * @param imgList the image list.
	 */
	public static void setImageList2(View uiViewObject, ImageList imgList) {
		if (uiViewObject instanceof MgButton) {
			MgButton view = (MgButton) uiViewObject;
			view.imageList = imgList;
			refreshView(view);
			if (imgList != null && imgList.size() > 0) {
				MgColor mColor = view.getBackColor();
				// A button with no back color gets a zero tint, which paints the transparent areas
				// of its images as fully transparent.
				int tintColor = mColor != null ? ViewUtils.toColorInt(mColor, ViewUtils.isAlwaysTrue((Object) uiViewObject)) : 0;
				view.setBackgroundDrawable(tintImageList(imgList, tintColor));
			}
		}
		else if (uiViewObject instanceof MgTabControl) {
			((MgTabControl) uiViewObject).setImageList(imgList);
		}
		else if (uiViewObject instanceof MgTwoStateButton) {
			((MgTwoStateButton) uiViewObject).setImageList(imgList);
		}
	 	else if (uiViewObject instanceof MgRadioPanel) 
	 	{
			MgRadioPanel  imageListPanel = ((MgRadioPanel) uiViewObject);
			imageListPanel.setImageList(imgList);
	 	}
	 	
	}
	
	public static boolean isAlwaysTrue(Object obj) {
		return true;
	}
	
	
	public static void applyBackground(Object uiObject) {
		if (uiObject instanceof BaseControl)
			((BaseControl)uiObject).onAttach(((BaseControl)uiObject).getView());
		else if (uiObject instanceof View) {
			View view = uiObject instanceof View ? (View)uiObject : null;
			Size size = new Size();
			if (view != null) {
				size.setWidth(view.getMeasuredWidth());
				size.setHeight(view.getMeasuredHeight());
				// A view that has not been measured yet reports 0, so the size comes from the
				// layout params instead.
				if (size.getWidth() == 0)  // use layout params if element was not yet measured
					size.setWidth(view.getLayoutParams().width);
				if (size.getHeight() == 0)
					size.setHeight(view.getLayoutParams().height);
			}
			ViewTag tag = (view != null) ? (ViewTag)view.getTag() : null;
			// The tag must be present here; a View without a ViewTag fails on this line.
			ImageStyle mgImageStyle = tag.getImageStyle();
			BitmapDrawable  imgFromList =  tag.getDrawable();
			Drawable drawable = scaleDrawable(imgFromList, mgImageStyle , size);

			if (view instanceof BaseControlLayout) {
				if (view instanceof MyForm)
				{
					MyForm clientForm = (MyForm) view;			//if we have  tabControl instead of form
					// When the form shows a tab control as child 1, the background goes to the tab
					// view pager and the wallpaper is skipped.
					if (clientForm.getChildAt(1) instanceof MgTabControl)
					{
						if (drawable != null)
							applyImageGravity((BitmapDrawable) drawable, mgImageStyle);
						((MgTabControl)clientForm.getChildAt(1)).getViewPager().setBackgroundDrawable(drawable);
						return;
					}
				}
				view = ((BaseControlLayout)view).getWallpaper();
			}
			
			if (drawable != null) {
			    if (view instanceof ImageView) {
				    switch (mgImageStyle) {
				    case CTRL_IMAGE_STYLE_SCALE_FIT:
					  // Keep the aspect ratio and do not crop the image
					  ImageView imageView = (ImageView)view;
					  imageView.setScaleType(ImageView.ScaleType.MATRIX);
					  Matrix matrix = imageView.getImageMatrix();
					  matrix.setRectToRect(new RectF(0, 0,drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new RectF(0,0,size.getWidth(),size.getHeight()), Matrix.ScaleToFit.CENTER);			
					  imageView.setImageMatrix(matrix);
					  break;
					case CTRL_IMAGE_STYLE_DISTORTED:
					  ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
		  			  break;
			    	case CTRL_IMAGE_STYLE_TILED:
		    		  BitmapDrawable tiled = new BitmapDrawable(CoreApplication.getInstance().getResources(), ((BitmapDrawable)drawable).getBitmap());
		    		  drawable = tiled;
		    		  tiled.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		  			  ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
			    	  break;
		    	    case CTRL_IMAGE_STYLE_SCALE_FILL:
		      		  ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);		// Allow stretching to the appropriate scale according to aspect ratio
		  			  break;
					default: 
					  ((ImageView)view).setScaleType(ImageView.ScaleType.MATRIX);
					  break;
					} // end of switch
				}
				setDrawable((Object)view, drawable); 	 
			}
			else {
				if (view instanceof ImageView)
				  ((ImageView)view).setImageDrawable(null);
			}
		}
	}
	
	private static void applyImageGravity(BitmapDrawable imagePath, ImageStyle imgStyle){
		// This switch uses enum ordinals, so reordering the ImageStyle constants changes which
		// gravity is applied.
		int styleIndex = imgStyle.ordinal();
		switch (styleIndex){
	        case 1:
	        	imagePath.setGravity(Gravity.LEFT | Gravity.TOP);
	        	break;
	        case 4:
	        	imagePath.setGravity(Gravity.FILL);
	        	break;
	        case 0:
	        	imagePath.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        	break;
	        default:
	        	break;
		}
	}
	
	/**
	 *  Copies the drawable according to it's image style
	 *  @param  imagePath drawable to copy
	 *  @param  imgStyle image style.
	 *  @param  size size of the target drawable.
	 *  @return  the drawable copy.
	 */
	public static Drawable scaleDrawable(BitmapDrawable imagePath, ImageStyle imgStyle, Size size) {
	  // For SCALE_FILL, the source drawable is never returned as is. If the size is not positive,
	  // the result is null.
	  BitmapDrawable result = (imgStyle == ImageStyle.CTRL_IMAGE_STYLE_SCALE_FILL) ? null : imagePath ; 	
	  if (imagePath != null) {
	    if (size.getWidth() > 0 && size.getHeight() > 0) {
	      switch (imgStyle) {
	        case CTRL_IMAGE_STYLE_SCALE_FIT:
	        case CTRL_IMAGE_STYLE_DISTORTED:
	        case CTRL_IMAGE_STYLE_TILED:
	        case CTRL_IMAGE_STYLE_SCALE_FILL:
	        case CTRL_IMAGE_STYLE_COPIED:
	    	  // create a defensive copy of the image
	    	  result = new BitmapDrawable(imagePath.getBitmap());
	    	  if (imagePath.getBitmap() != null)
	    	    result.setTargetDensity(imagePath.getBitmap().getDensity());
	          break;
	        default:
	     	  GeneralUtils.assertTrue(false);
	      }
	    }		  
	  }
	  return result;
	}
	


	private static void setDrawable(Object uiObject, Drawable drawable)
	{
		if (uiObject instanceof ImageView)
			((ImageView) uiObject).setImageDrawable(drawable);
		else
			if (uiObject instanceof View)
				((View)uiObject).setBackgroundDrawable(drawable);
	}

	
	public static Size computeImageSize(Drawable drawable, ImageStyle imgStyle, Size current)
	{
		Size size = null;
		Size empty = new Size();
		if (current.getWidth() == 0 || current.getHeight() == 0) //container has no dim
			size = empty;
		else
		{
			int widthInPixels = drawable.getIntrinsicWidth();   //Recovering image size
			int heightInPixels = drawable.getIntrinsicHeight();

			// Scale the image size from 96 dpi to the screen density.
			int scaledWidth = (int)(widthInPixels * ViewUtils.getPixelsPerInchX() / 96.0F);
			int scaledHeight = (int)(heightInPixels * ViewUtils.getPixelsPerInchY() / 96.0F);
			
			switch (imgStyle)
			{
				case CTRL_IMAGE_STYLE_SCALE_FIT:
				case CTRL_IMAGE_STYLE_SCALE_FILL:
					{
						float xRatio = current.getWidth() / (float)scaledWidth;
						int imgWidth = scaledWidth;

						float yRatio = current.getHeight() / (float)scaledHeight;
						int imgHeight = scaledHeight;

						// Fit takes the smaller ratio so the whole image shows; fill takes the
						// larger ratio so the container is covered. For example, a 100x50 image in
						// a 200x200 box gives ratios 2 and 4, which yields 200x100 for fit and
						// 400x200 for fill.
						float ratio = ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT == imgStyle ? Math.min(xRatio, yRatio) : Math
								.max(xRatio, yRatio);

						int width = Math.round(ratio * imgWidth);
						int height = Math.round(ratio * imgHeight);

						// A ratio that rounds a side down to 0 produces the empty size instead of
						// a zero-area size.
						if (width == 0 || height == 0)
							size = empty;
						else { // when fitting, do not exceed the container
							if (imgStyle == ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT) {
								height = Math.min(current.getHeight(), height);
								width = Math.min(current.getWidth(), width);
							}
							size = new Size(width,height);
						}
					}
					break;
				case CTRL_IMAGE_STYLE_DISTORTED:
				case CTRL_IMAGE_STYLE_TILED:
					size =  current;
					break;
				case CTRL_IMAGE_STYLE_COPIED:
					size =  new Size(scaledWidth, scaledHeight);
					break;
				default:
					size = empty;
					break;
			}
		}
		return size;
	}
	
	public static BitmapDrawable loadBitmapDrawable(String imagePath, int width, int height, 
			ImageStyle imgStyle, boolean isImageList) 
	{
		BitmapDrawable result = null;
		String imgPath = (imagePath != null) ? imagePath.trim() : null;  
		if (imgPath != null && imgPath.length() > 0) {
			result = ImageUtils.loadCachedDrawable(imgPath, 
					false, width, height, imgStyle, isImageList); 
		}
		return result; 
	}
	
	public static void applyImagePath(Object uiObject, String resPathValue )
	{ 
		if (uiObject instanceof BorderedControl )
			((BorderedControl) uiObject).updateImageList();
		else if (uiObject instanceof MgButton || uiObject instanceof MgTabControl || uiObject instanceof MgTwoStateButton)
		{
			View view = null;
			if (uiObject instanceof View)
				view = (View)uiObject;
			ViewTag tag = (ViewTag)view.getTag();
			ImageList imgList = loadImageList(resPathValue, tag.getTintColor());
			setImageList2(view, imgList);
		}
	}
	
	public static ImageList loadImageList(String imagePath, int tintColor) {
		ImageKey key = new ImageKey(imagePath, tintColor, false);
		ImageList list = ImageListCache.getInstance().getOrCreate(key);
		return list;
	}
	
	/**
	 * Given the control style, dimension and color this function paints
	 * the background for that control: a filled rectangle or a gradient, and the border.
	 *
	 * @param canvas
	 * @param rect
	 * @param fillColor
	 * @param penColor
	 * @param dimension
	 */
	public static Rect paintBackground(Canvas canvas, final Rect rect, int fillColor,
			int penColor, ControlDimension dimension, Boolean transparent,
			boolean drawBorder, int mGradForeColor, int mGradBackColor, GradientStyle mGradientStyle)
	{
		Rect normalizedRect = rect;
		if (mGradientStyle == GradientStyle.NONE)
		{
			Ref<Rect> ref = new Ref<Rect>(rect);
			Ref<Integer> refFillColor = new Ref<Integer>(fillColor);
			
			fillRectColor(canvas, ref, refFillColor, transparent);
			normalizedRect = ref.value;
			fillColor = refFillColor.value;
		}
		else {
		  drawGradient(canvas, rect, fillColor, penColor, dimension, transparent, drawBorder, mGradForeColor, mGradBackColor, mGradientStyle);
		}
		drawBorder(canvas, normalizedRect, penColor, dimension, drawBorder);
		
		return normalizedRect;
	}
	
	public static Bounds drawGradient(Canvas canvas, Rect rect, int fillColor,
			int penColor, ControlDimension dimension, Boolean transparent,
			boolean drawBorder, int mGradForeColor, int mGradBackColor, GradientStyle mGradientStyle)
	{
		if (rect.width() <= 0 || rect.height() <= 0)
			return new Bounds();

		if (mGradientStyle == GradientStyle.NONE)
			GeneralUtils.assertTrue(false);

		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
		switch (mGradientStyle) {
		  case HORIZONTAL_SYMMETRIC:     orientation = GradientDrawable.Orientation.LEFT_RIGHT; break;
		  case VERTICAL_SYMMETRIC:       orientation = GradientDrawable.Orientation.TOP_BOTTOM; break;
		  case DIAGONAL_LEFT_SYMMETRIC:  orientation = GradientDrawable.Orientation.TL_BR; break;
		  case DIAGONAL_RIGHT_SYMMETRIC: orientation = GradientDrawable.Orientation.TR_BL; break;
		  case HORIZONTAL:               orientation = GradientDrawable.Orientation.RIGHT_LEFT; break;
		  case VERTICAL:                 orientation = GradientDrawable.Orientation.BOTTOM_TOP; break;
		  case DIAGONAL_LEFT:            orientation = GradientDrawable.Orientation.BL_TR; break;
		  case DIAGONAL_RIGHT:           orientation = GradientDrawable.Orientation.BR_TL; break;
		  default: break;
		}

		switch(mGradientStyle) {
		    case HORIZONTAL_SYMMETRIC:
		    case VERTICAL_SYMMETRIC:
		    case DIAGONAL_LEFT_SYMMETRIC:
		    case DIAGONAL_RIGHT_SYMMETRIC:
		    case HORIZONTAL:
		    case VERTICAL:
		    case DIAGONAL_LEFT:
		    case DIAGONAL_RIGHT:
		    {
		    	int[] gdColors = new int[] { mGradForeColor, mGradBackColor };
		    	GradientDrawable mgGradientDrawable = new GradientDrawable(orientation, gdColors);
		    	mgGradientDrawable.setBounds(rect);
		  		canvas.clipRect(rect, Region.Op.REPLACE);
		  		mgGradientDrawable.draw(canvas);
		  		break;
		    }
		    default:
		    	break;
		}	
	    return new Bounds();
	}

	public static Rect paintFilledRect(Canvas canvas, final Rect rct, int fillColor,
			int penColor, ControlDimension dimension, Boolean transparent,
			boolean drawBorder)
	{	
		Ref<Rect> rectRef = new Ref<Rect>(rct);
		Ref<Integer> fillColorRef  = new Ref<Integer>(fillColor);
		fillRectColor(canvas, rectRef, fillColorRef, transparent);	
		
		drawBorder(canvas, rct, penColor, dimension, drawBorder);
		
		return rct;
	}
	

	/**
	 * Fills the Rect region with fillColor
	 * @param canvas 
	 * @param ref rectangle to paint within 
	 * @param fillColorRef rect fill color 
	 * @param transparent indicates whether the rect color transparent
	 */
	public static void fillRectColor(Canvas canvas, Ref<Rect> ref, Ref<Integer> fillColorRef, Boolean transparent){
		Paint paint = new Paint();
		Rect rect = ref.value;
		paint.setColor(fillColorRef.value.intValue());
		canvas.save();
		canvas.clipRect(rect);
		canvas.drawRect(rect, paint);
		canvas.restore();
	}
	
	/**
	 * Draws a one line border with the pen color for bordered dimensions.
	 */
	public static void drawBorder(Canvas canvas, Rect rec, int penColor, ControlDimension dimension, boolean drawBorder){
		switch (dimension)
		{ 
			case CTRL_DIM_2D:
			case CTRL_DIM_3D:
			case CTRL_DIM_3D_SUNKEN:
			case CTRL_DIM_WINDOWS:
			case CTRL_DIM_EMBOSS:
			{
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE); 
				paint.setColor(penColor);
				// The clip is widened by 2 px on each side so the stroke is not cut off, and then
				// rec is restored before drawing. The caller's rect ends up unchanged.
				rec.inset(-2, -2);
				canvas.clipRect(rec, Region.Op.REPLACE);
				rec.inset(2, 2);
				canvas.drawRect(rec, paint);
				break;
			}
			default:
				break;
		}
	}

	
	/**
	 * Sets the auto fit state for the specified view.
	 * @param currView the view to set the auto fit property.
	 * @param autoFit the auto fit {@link Boolean} state.
	 */
	public static void	setTagAutoFit(View currView, boolean autoFit)
	{
		((ViewTag)currView.getTag()).autoFit = autoFit;
	}
	
	
	/**
	 * Gets the handler stored in the view's tag.
	 * @param v
	 * @return ControlHandler
	 */
	public static ControlHandler getTagContent(View v) {
		final ViewTag tag = (ViewTag)v.getTag();
		return tag.getHandler();
	}

	
	/**
	 * Sets the Visibility of the control
	 * @param view the view to show or hide
	 */
	public static void setVisibleState(View view, boolean visible)
	{
		ViewTag wrapper = (ViewTag)view.getTag(); 
		if (wrapper != null)
		{
			wrapper.setVisible(visible);
		}
		
		if (view.getVisibility() != (visible ? View.VISIBLE : View.INVISIBLE))
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if(view instanceof Subform)
		{
			((Subform)view).getContainerView().setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}
		refreshView(view);
	}

	
	/**
	 * Updates the specified {@link View} enabled (receive touch input events) state, if the state 
	 * was changed the children are updated as well, otherwise the function returns. 
	 * @param view for update.
	 * @param enabled new state for the view.
	 */
	public static void setEnabledState(View view, boolean enabled)
	{
		// Children are visited only when this view's state actually changes. A child whose state
		// differs from its already matching parent is left as it is.
		if (view.isEnabled() != enabled)
		{
			if (view.getTag() instanceof ViewTag)
			{
				ViewTag tag = (ViewTag)view.getTag();
				if (tag != null)
				{
					tag.setEnabled(enabled);
				}
			}
			view.setEnabled(enabled);
			
			if (view instanceof MgRadioPanel) {
				((MgRadioPanel)view).setEnableRadioButtons(enabled);
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				{
					View childView = ((ViewGroup)view).getChildAt(i);
					setEnabledState(childView, enabled);
				}
			}

			refreshView(view);
			if (view instanceof StyledControl) 
			{
				StyledControl  gmc = (StyledControl)view;
				// Styled controls re-apply their current style so the look follows the new enabled
				// state.
				gmc.setStyle(gmc.getStyle());
			}
		}
	}

	
	/**
	 * Sets the read-only state of the text box.
	 * @param mgTextBoxView
	 */
	public static void setReadOnlyState(MgTextBox mgTextBoxView, boolean readOnly)
	{
		mgTextBoxView.setReadOnly(readOnly); 
	}

	
	public static void setTagInputFlag(MgTextBox control, boolean flag)
	{
		final ViewTag tag = (ViewTag)control.getTag();
		tag.inputFlag = flag;
	}
	
	public static void setPasswordMode(MgTextBox control, boolean bPasswordChar){


    if (bPasswordChar)
    {
		  // The password variation is added to the current input type, and the typeface is reset
		  // to the default so the masked text keeps a regular font.
		  control.setInputType(control.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		  control.setTypeface(Typeface.DEFAULT);
		  control.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    else
    {
	    control.setTransformationMethod(null);
    }
  }

	public static void	setSingleLineMode(View control, boolean singleLine){

	    if (control instanceof MgTextBox){
	    	boolean hasTextAlignment = false;
	    	try{ 
	    		hasTextAlignment = ((ControlBase)ControlDataStore.getInstance().findInfo(control).getControl()).hasTextAlignment();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}

	    	((MgTextBox)control).setSingleLineMode(!singleLine);
	    	// without a text alignment, the text is aligned to the top
	    	if (singleLine && !hasTextAlignment)
	    		((MgTextBox)control).setGravity(Gravity.TOP | (((MgTextBox)control).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK));
	    }
	    
	    if (control instanceof MgLabel)
		  ((MgLabel)control).setSingleLine(!singleLine);
	    
	    if( control instanceof MgButton )
      ((MgButton)control).setSingleLine(!singleLine);
	    
	    if( control instanceof MgCheckBox || control instanceof SwitchControl || control instanceof MgTwoStateButton )
      ((CompoundButton)control).setSingleLine(!singleLine);    

	    if( control instanceof MgTwoStateButton )
      ((MgTwoStateButton)control).setSingleLine(!singleLine);

	    if (control instanceof MgLinkLabel)
      ((MgLinkLabel)control).setSingleLine(!singleLine);
	}


	/**
	 * Returns true if the control is a line
	 * @param ctrl
	 * @return true if the control has the line type 
	 */
	public static boolean isLineType (Control ctrl){
		return ctrl.getCtrlType() ==  GuiEnums.ControlType.CTRL_TYPE_LINE;
	}
	
	
	/**
	 * Initializes the values for the alignment grid and lookup table.
	 */
	private static void	initAlignmentTables()
	{
		// initialize the alignment 3x3 grid
		alignmentGrid = new ContentAlignment[3][3];
		alignmentGrid[0][0] = ContentAlignment.TopLeft;
		alignmentGrid[0][1] = ContentAlignment.TopCenter;
		alignmentGrid[0][2] = ContentAlignment.TopRight;
		alignmentGrid[1][0] = ContentAlignment.MiddleLeft;
		alignmentGrid[1][1] = ContentAlignment.MiddleCenter;
		alignmentGrid[1][2] = ContentAlignment.MiddleRight;
		alignmentGrid[2][0] = ContentAlignment.BottomLeft;
		alignmentGrid[2][1] = ContentAlignment.BottomCenter;
		alignmentGrid[2][2] = ContentAlignment.BottomRight;
	
		alignmentTable = new AlignmentMap();
		alignmentTable.put(ContentAlignment.BottomCenter, new AlignmentPair(VerticalAlignment.BOTTOM, HorizontalAlignment.CENTER));
		alignmentTable.put(ContentAlignment.BottomLeft, new AlignmentPair(VerticalAlignment.BOTTOM, HorizontalAlignment.LEFT));
		alignmentTable.put(ContentAlignment.BottomRight, new AlignmentPair(VerticalAlignment.BOTTOM, HorizontalAlignment.RIGHT));
	
		alignmentTable.put(ContentAlignment.MiddleCenter, new AlignmentPair(VerticalAlignment.CENTER, HorizontalAlignment.CENTER));
		alignmentTable.put(ContentAlignment.MiddleLeft, new AlignmentPair(VerticalAlignment.CENTER, HorizontalAlignment.LEFT));
		alignmentTable.put(ContentAlignment.MiddleRight, new AlignmentPair(VerticalAlignment.CENTER, HorizontalAlignment.RIGHT));
	
		alignmentTable.put(ContentAlignment.TopCenter, new AlignmentPair(VerticalAlignment.TOP, HorizontalAlignment.CENTER));
		alignmentTable.put(ContentAlignment.TopLeft, new AlignmentPair(VerticalAlignment.TOP, HorizontalAlignment.LEFT));
		alignmentTable.put(ContentAlignment.TopRight, new AlignmentPair(VerticalAlignment.TOP, HorizontalAlignment.RIGHT));
	}
	
	public static void setSelectedIndex(MgComboBox view, int iSelectedIndex) {
		// Any index outside the items array clears the selection with -1. The stored tag string
		// then reflects the resulting position.
		if(iSelectedIndex >= 0 && iSelectedIndex < view.items.length) {
			view.selectItem(iSelectedIndex, true, false);
		}else {
			// out of range indexes clear the selection
			view.selectItem(-1, true, false);
		}
		
		setTagString(view, Integer.toString(view.getSelectedItemPosition()));
	}
	
	public static void setTagString(View view, String value) {
		((ViewTag) view.getTag()).setStringValue("" + value);
	}

	public static void setItems2(View view, String[] arrItems)
	{
	  if (view instanceof MgComboBox) {
	    MgComboBox sp = (MgComboBox)view;
	    sp.items = arrItems;
	    sp.setItems(arrItems);
	  }
	  else if (view instanceof MgTabControl) {
	    ((MgTabControl)view).setTabPageOrder(arrItems);
	  }
	  else if (view instanceof MgRadioPanel) {
	    List listItems = Arrays.asList(arrItems);
	    ArrayList<String> tempItems = new ArrayList<String>(arrItems.length);
	    tempItems.addAll(listItems);
	    
	    ((MgRadioPanel)view).setItems(tempItems);
	  }
	}	
	
	public static boolean  isCheckedState(CheckState checkState){
		boolean  isChecked = false;
		switch (checkState){
			case CHECKED:
				isChecked = true;
				break;
			default: 
				break;
		}
		return isChecked;
	} 

	/**
	 * <p>
	 * Sets the check box's checked state <b>SILENTLY<b>. Used in order to control the check state
	 * internally and <b>not</b> via the view's listener as a respond to a user click.
	 * </p>
	 * <p>The listener is removed while the state is changed and then set again.</p>
	 * @param view
	 * @param checkState new check state.
	 */
	public static void setCheckedSilently(CompoundButton view, boolean checkState){
		if (view.isChecked() != checkState) {
			// The listener is removed around setChecked so a change made by the program is not
			// reported as a user click. It is then restored from getCheckListener, which yields
			// null for other button types.
			view.setOnCheckedChangeListener(null);
			view.setChecked(checkState);
			view.setOnCheckedChangeListener(getCheckListener(view));
		}
	}
	
	/**
	 * returns the appropriate listener according to the compound button type.
	 * @param button 
	 * @return registered listener.
	 */
	public static CompoundButton.OnCheckedChangeListener getCheckListener(CompoundButton button){
		CompoundButton.OnCheckedChangeListener listner = null;
		if (button instanceof MgCheckBox || button instanceof SwitchControl)
			listner = ButtonHandler.getInstance().checkedListener;
		else if (button instanceof MgTwoStateButton)
			listner = ButtonHandler.getInstance().uncheckedListener;
		return listner;
	}		

	/**
	 * Returns the content alignment made of the specified vertical alignment and the
	 * horizontal part of the object's current alignment.
	 * @param uiObject for which the alignment is resolved.
	 * @param gravity the vertical alignment.
	 * @return new resolved content alignment. 
	 */
	public static ContentAlignment resolveVerticalAlignment(Object uiObject, VerticalAlignment gravity)
	{
		// Retrieve the control's alignment value.
		ContentAlignment align = getContentAlignment(uiObject);
		// The tag is read back through getContentAlignment, which falls back to MiddleCenter, so
		// the lookup always finds an entry. The grid is indexed by value minus one, so enum values
		// are taken as 1 to 3. For example, a VerticalAlignment of value 3 with a CENTER
		// horizontal of value 2 selects alignmentGrid[2][1], BottomCenter.
		HorizontalAlignment horz = ((AlignmentPair)alignmentTable.get(align)).horizontalAlign;
		final int gVal = gravity.getValue() - 1;
		final ContentAlignment resolvedAlignment = alignmentGrid[gVal][horz.getValue() - 1];
		return resolvedAlignment;
	}



	/**
	 * Sets the border style (dimension) for the current object.<br/>
	 * @param uiObject which border style will be set.
	 * @param colorType new style value.
	 */
	public static void setDisplayStyle(Object uiObject, int colorType) {
		if (uiObject instanceof BaseControl)
		{
		  ((BaseControl) uiObject).setBorderStyle(ControlDimension.fromValue(colorType));
		}
	}
	
	/**	
	 * Similar to resolveVerticalAlignment.
	 * Returns the content alignment made of the specified horizontal alignment and the
	 * vertical part of the object's current alignment.
	 * @param uiObject for which the alignment is resolved.
	 * @param horz the horizontal alignment.
	 * @return new resolved content alignment.
	 */
	public static ContentAlignment resolveHorizontalAlignment(Object uiObject, HorizontalAlignment horz )
	{
		// Retrieve the control's alignment value.
		ContentAlignment align = getContentAlignment(uiObject);
		// This mirrors resolveVerticalAlignment with the roles swapped. The kept vertical part
		// selects the row and the new horizontal value selects the column, both shifted down by
		// one.
		VerticalAlignment vert = ((AlignmentPair)alignmentTable.get(align)).verticalAlign;
		final int gVal = horz.getValue() - 1;
		final ContentAlignment resolvedAlignment = alignmentGrid[vert.getValue() - 1][gVal];
		return resolvedAlignment;
	}
	
	/**
	 * Gets the handler object associated with this tag.
	 * @param groupView the table which handler will be obtained.
	 * @return the table handler, null if the table has no tag <br/>
	 */
	public static AbstractTableHandler	getTableTag(TableControl groupView)
	{
	  final ViewTag tag = (ViewTag)groupView.getTag();
	  if (tag != null)
	  {
	    return (AbstractTableHandler)tag.getHandler();
	  }
	  return null;
	}
	
	
	/**
	 * Returns the table items handler for the given view.
	 * @param view
	 * @return TableItemsHandler
	 */
	public static TableItemsHandler	getTableItemsTag(View view) {
	  GeneralUtils.assertTrue(view instanceof TableControl);

	  final ViewTag viewTag = (ViewTag)view.getTag();
	  ControlHandler tagTmp = viewTag.getHandler();
	  return (TableItemsHandler)tagTmp;
	}

	/**
	 * Creates a subform wrapper and marks it as a subform root.
	 * 
	 * @param subform the view to wrap
	 * @return the wrapper view
	 */
	static View createSubformFlagged(View subform, boolean isSingleTab)
	{
		final View subformLayout = (isSingleTab ? null : createSubformWrapper(subform));
		// With isSingleTab set, the wrapper is null and the tag access fails. Callers must pass
		// false.
		final ViewTag subformLayoutTag = (ViewTag)subformLayout.getTag();
		subformLayoutTag.subformRoot = true;
		return subformLayout;
	}
	
	/**
	 * Creates the subform wrapper of the view and notifies the default event handler.
	 * @param view 
	 * @return the built component.
	 */
	static View createSubformWrapper(final View view) {
	  final View layoutWrapper = createSubform(view, false, true);
	  DefaultEventHandler.getInstance().onViewCreated(layoutWrapper);
	  return layoutWrapper;
	}
	

	/**
	 * @param view
	 */
	public static View createSubform(final View view, final boolean matchParent, boolean noWrapper) {

		GeneralUtils.assertTrue(noWrapper);

		Subform layoutWrapper = new Subform(CoreApplication.getInstance().currentActivity, view);
		layoutWrapper.initialize();
		new ControlHost(layoutWrapper);

		return layoutWrapper;

	 }

	public static void	unselectRows(AbstractTableHandler handler, int[] checkState)
	{
		TableColumn currItem = null;
		for (int i = 0; i < checkState.length; ++i)
		{
			int currCheck = checkState[i];
			// Every column is reset to its check value, and the header follows only when the cell
			// is still checked.
			currItem = handler.getCellAt(i);
			currItem.setColumnValue(currCheck, false);
			if (currItem.isChecked2())
			{
				currItem.getHeaderItem().setValue(currCheck);
			}
		}
	}
	
	public static void	selectRows(AbstractTableHandler handler, int[] checkState)
	{
		TableColumn cbCell = null;
		TableColumn currItem = null;
		for (int i = 0; i < checkState.length; ++i)
		{
			int currCheck = checkState[i];
			currItem = handler.getCellAt(i);
			// Each cell i is swapped with the column named by checkState[i].
			cbCell = (TableColumn)handler.getStyleProvider().getColumn(currCheck);
			handler.swapCells(cbCell, currItem);
		}
	}
	/**
	 * Returns the ids of all the ticked table items
	 */
	public static Integer[] getCheckedIds(AbstractTableHandler handler){
		ArrayList<Integer> checkedRows = new ArrayList<Integer>();
		// Only a checked element will return a value.
		
		for (com.torrazo.controls.ColumnBase cell : handler.getCells()) {
			if (cell.isChecked2())
				checkedRows.add(((TableColumn)cell).getId());
		}
		// Each checked cell adds its column id, the id getColumn takes.
		return checkedRows.toArray(new Integer[0]);
	}
	
	/**
	 * Finds the closest ancestor of the specified view which is
	 * a subform marked as subform root. null if none is found.
	 * @param view the view to find the ancestor of.
	 * @return The found view. null if no such one exists.
	 */
	static BaseControlLayout	findSubformAncestor(View	view)
	{
	  BaseControlLayout resultView = null;
	  while (view != null)
	  {
	    if (view instanceof Subform)
	    {
		  Subform subformInstance = (Subform)view;
		  ViewTag boundTag = (ViewTag)subformInstance.getTag();
		  if (boundTag != null && boundTag.subformRoot)
		  {
		    resultView = subformInstance;
		    break;
		  }
	    }
	    // The climb stops at the first parent that is not a View, such as the view root.
	    view = view.getParent() instanceof View ? (View)view.getParent() : null;
	  }
	  return resultView;
	}

	public static void setImageAndPath(BitmapDrawable imageObject, String imagePath, boolean isImageListControl, 
			Object uiObject, ImageStyle imgStyle)
	{
		if( uiObject instanceof BaseControl )
			((BaseControl)uiObject).setImage(imagePath, imageObject, imgStyle);
		else
			ViewUtils.setImageData(uiObject, imageObject, imagePath, imgStyle);
		if(isImageListControl)
			ViewUtils.applyImagePath(uiObject, imagePath);
		else		 
			ViewUtils.applyBackground(uiObject);	
	}

	/**
	 * Removes single ampersands (mnemonic markers); a double ampersand becomes a single one.
	 */
	public static String stripAmpersand(String s)
	{
	    StringBuilder res = new StringBuilder(s.length());
	    boolean prevIsAmp = false;

	    for (int i = 0; i < s.length(); i++)
	    {
	        char c = s.charAt(i);

	        // This condition reduces to "c is '&' and the previous character was not an
	        // ampersand". For example, "a&&b" becomes "a&b" and "&File" becomes "File".
	        if (c == '&' && ((c != '&') || !prevIsAmp))
	        {
	            prevIsAmp = true;
	        }
	        else
	        {
	            res.append(c);
	            prevIsAmp = false;
	        }
	    }

	    return res.toString();
	}

	
	/**
	 * Sets the form orientation request value to the specified parameter landscape or portrait.
	 * 
	 * @param mgform to set orientation.
	 * @param orientation for the form.
	 */
	public static void	setOrientation(MyForm mgform, ScreenOrientation orientation)
	{
	  switch (orientation)
	  {
	  case PORTRAIT:
	    ((Activity)mgform.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    break;
	  case LANDSCAPE:
	    ((Activity)mgform.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    break;
	  default:
	    ((Activity)mgform.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	    break;
	  }
	}
	
	
	/**
	 * Locks the activity to the orientation it currently has on the screen.
	 */
	public static void	applyRotation(Activity activity) {
		int oriantation = ViewUtils.getScreenOrientation(activity);
		int requestedOri = activity.getRequestedOrientation();
		final int rotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	    
	    int newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    // The natural orientation of the device is inferred from the current orientation and the
	    // rotation. On a naturally portrait device, rotation 90 locks to landscape; on a naturally
	    // landscape device, rotation 90 locks to reverse portrait. The locked value keeps the
	    // current picture orientation.
	    if ((oriantation == Configuration.ORIENTATION_PORTRAIT) == (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {	
	    	switch (rotation) {			    
	    	 case Surface.ROTATION_0: // Portrait Mode	
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
	    		 break;
	    	 case Surface.ROTATION_90: // Rotated 90 degree from Portrait Mode		    		
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; 
	    		break;
	    	 case Surface.ROTATION_180: // Reverse portrait Mode
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    		 break;
	    	 default: // Rotated 270 degree from Portrait Mode		    		 
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    		 break;
	    	}
	    } else {
	    	switch (rotation) {
	    	 case Surface.ROTATION_0: 
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    		 break;
	    	 case Surface.ROTATION_90: 
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    		 break;
	    	 case Surface.ROTATION_180: 
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    		 break;
	    	 default: 
	    		 newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    		 break;
	    	 }
	     }
	     activity.setRequestedOrientation(newOrientation);
	}

	
	/**
	 * Sets the selected index for RadioPanel
	 * @param view Control
	 * @param index index of the segment to be selected
	 */
	public static void setSelectedSegment(MgRadioPanel view, int index){
		view.setSelectedSegmentIndex(index);
	}

	
	public static String boolToString(boolean bool) {
	  String result = "";
	  // The result is always either "1" or "0"; the empty start value is never returned.
	  if (bool) result = "1";
	  else if (!bool) result = "0";
	  return result;
	}
	
	public static View	asView(View view)
	{
		return view;
	}
	
	public static boolean isNullView(View view)
	{
		View nullView = null;
		return view == nullView;
	}
	
	public static void refreshView(View view) {
	}

	/**
	 * Handler of the view or of the nearest view above it that has one (the host of a control).
	 */
	public static ControlHandler getControlHandler(View view) {
		View v = view;
		while (v != null) {
			if (v.getTag() instanceof ViewTag && ((ViewTag) v.getTag()).getHandler() != null)
				return ((ViewTag) v.getTag()).getHandler();
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return null;
	}

	/**
	 * Text shown by a view, or the text kept in its tag.
	 */
	public static String getText(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		if (view != null && view.getTag() instanceof ViewTag)
			return ((ViewTag) view.getTag()).text;
		return null;
	}

	/**
	 * The form that holds the view, or the top of its hierarchy when it stands on no form.
	 */
	public static View getTopView(View view) {
		View form = findParentForm(view);
		if (form != null)
			return form;
		View v = view;
		while (v != null && v.getParent() instanceof View)
			v = (View) v.getParent();
		return v;
	}

	/**
	 * The form that holds the view (a table's form keeps its focus and editor).
	 */
	public static View getParentView(View view) {
		return getTopView(view);
	}

	/**
	 * A disposed view has lost its tag.
	 */
	public static boolean isDisposed(View view) {
		return view == null || !(view.getTag() instanceof ViewTag);
	}

	/**
	 * True when the model control is not shown.
	 */
	public static boolean isHidden(Control ctrl) {
		return ctrl == null || !ctrl.isVisible();
	}

	/**
	 * Loads the image of an image control again, at the size of its view.
	 */
	public static void refreshImage(ImageBackground image) {
		Bounds bounds = image.getBounds();
		View view = image.getView();
		int width = bounds != null ? bounds.getWidth() : (view != null ? view.getWidth() : 0);
		int height = bounds != null ? bounds.getHeight() : (view != null ? view.getHeight() : 0);
		if (image.getImageName() != null)
			image.m_focusedDrawable = ViewUtils.loadImage(image.getImageName(), width, height, image.getImageMode(), false);
		else
			image.m_focusedDrawable = image.getBackgroundBitmap();
		image.refresh(true);
	}
}
