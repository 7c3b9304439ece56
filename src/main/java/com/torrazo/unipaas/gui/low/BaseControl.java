package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.ControlHost;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import Controls.com.torrazo.PlacedControl;
import Controls.com.torrazo.ControlListener;
import Controls.com.torrazo.Placement;
import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.IBackgroundDrawable;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.IMagicControl;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControlUnlimitedItems;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.env.MgFont;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.PropertyCache;
import com.torrazo.view.ViewWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * base class for representing UI controls. this represents a control generically
 */
public abstract class BaseControl extends PlacedControl implements ControlListener, BackgroundAware, IBackgroundDrawable, IMagicControl {

	private int m_colorValue = 0;
	private boolean m_autoSize;

	private int m_position;
	private ContentAlignmentEnum.ContentAlignment m_alignment;
	private boolean m_selected;
	private int m_zOrder = 0;
	private boolean m_visible = true;
	private boolean m_clipped;
	private GuiEnums.ControlDimension m_borderStyle = GuiEnums.ControlDimension.CTRL_DIM_NO_BORDER;
	protected ControlListener m_listener;
	private boolean m_changed;
	public boolean m_transparent = false;

	private BitmapDrawable backgroundBitmap = null;
	private String imageName;
	private GuiEnums.ImageStyle imageMode;
	protected Drawable m_focusedDrawable = null;
	protected Drawable overlayDrawable = null; // set additional drawable state
	protected Drawable background;

	// palette index used to resolve the background and foreground colors
	private int colorIndex;
	// font index used by applyImage
	private int imageRef;
	// value applied to a text box through setPureValue
	protected String pureText;

	private Control m_model;
	protected View view;
	MgColor borderColor;
	MgColor fillColor;
	protected String accessibilityText;

	public Drawable getBackground2() 
	{
		return background;
	}

	public void setBackground(Drawable drawable) 
	{
		background = drawable;
	}

	// the Control model
	public Control getModel() {
		return m_model;
	}

	public BitmapDrawable getBackgroundBitmap() 
	{
		return backgroundBitmap;
	}

	public String getImageName() 
	{
		return imageName;
	}

	public GuiEnums.ImageStyle getImageMode() 
	{
		return imageMode;
	}

	public Drawable getFocusedDrawable() {
		return m_focusedDrawable;
	}

	/**
	 * The constructor runs the setters before propertyCache exists, so onChanged must not rely on
	 * it during construction. Position starts at -1 and text at null.
	 */
	public BaseControl(Control model, View view) {
		m_model = model;
		this.view = view;
		placement = new Placement(new Bounds());
		initAlignment();
		setAutoSize(true);
		setEnabled(true);
		m_text = null;
		setPosition(-1);

		propertyCache = new PropertyCache();
	}

	public int getColorValue() 
	{
		return m_colorValue;
	}

	/**
	 * Each setter in this class records whether the value differs and passes that to onChanged, so
	 * the change notification fires even when nothing changed, with the flag telling it so.
	 */
	public void setColorValue(int value) 
	{
		boolean changed = m_colorValue != value;
		m_colorValue = value;
		onChanged(changed);
	}

	private Font m_font;
	private boolean m_enabled;
	private boolean m_readOnly;
	private String m_text;
	public PropertyCache propertyCache;

	public Font getFont() 
	{
		return m_font;
	}

	public void setFont(Font font) 
	{
		// Fonts are compared by reference, so an equal but distinct Font instance counts as a
		// change.
		boolean changed = m_font != font;
		m_font = font;
		onChanged(changed);
	}

	/**
	 * Inside a table the cell color comes from the table handler and the background is left as 0;
	 * elsewhere both colors come from this control's own fill and color values.
	 */
	public void applyLayout(View view, boolean isCurrent, boolean adjustBounds) 
	{
		int backgroundColor;
		int foregroundColor;

		// check what is the control container, in order to know what kind of
		// control it
		ControlHandler tableHandler = (getContainer() instanceof AbstractTableHandler) ? (AbstractTableHandler) getContainer() : null;
		if (tableHandler != null) 
		{
			foregroundColor = ((AbstractTableHandler) tableHandler).getCellColor(this, isCurrent, view);
			backgroundColor = 0;
		} 
		else 
		{
			backgroundColor = getFillColor(false);
			foregroundColor = ViewUtils.toColor(getColor(), false);
		}

		// onAttach has to run before the view state is applied, because subclasses hook in there.
		onAttach(view);
		applyViewState(view, backgroundColor, foregroundColor);
	}

	/**
	 * Refresh view - relayout of the view by the data model
	 * 
	 * @param isCurrent
	 *            is boolean value specifies current line or not
	 */
	public void refreshView(View view, boolean isCurrent) 
	{
		// Clears the dirty mark before relayout, so a change raised during applyLayout marks it
		// dirty again.
		listener.setDirty(false);

		applyLayout(view, isCurrent, true);
	}

	public boolean isEnabled() 
	{
		return m_enabled;
	}

	public void setEnabled(boolean value) 
	{
		boolean changed = m_enabled != value;
		m_enabled = value;
		onChanged(changed);
	}

	public boolean isEnabledValue() 
	{
		return m_enabled;
	}

	private boolean m_checked = false;

	public boolean isChecked() {
		return m_checked;
	}

	public void setChecked(boolean value) 
	{
		boolean changed = m_checked != value;
		m_checked = value;
		onChanged(changed);
	}

	public boolean isReadOnly() 
	{
		return m_readOnly;
	}

	public void setReadOnly(boolean value) 
	{
		boolean changed = m_readOnly != value;
		m_readOnly = value;
		onChanged(changed);
	}

	public void setAutoSize(boolean value) 
	{
		boolean changed = m_autoSize != value;
		m_autoSize = value;
		onChanged(changed);
	}

	public ContentAlignmentEnum.ContentAlignment getAlignment() 
	{
		return m_alignment;
	}

	public void setAlignment(ContentAlignmentEnum.ContentAlignment value) 
	{
		boolean changed = m_alignment != value;
		m_alignment = value;
		onChanged(changed);
	}

	public String getText() 
	{
		return m_text;
	}

	/**
	 * Sets the text for the control, and immediate sets the value to a linked
	 * view (if exists)
	 * 
	 * @param text
	 */
	public void setText(String text) 
	{
		boolean handled = false;
		// Strings are compared by reference, so equal text in a new String instance still counts
		// as changed.
		boolean changed = m_text != text;
		m_text = text;

		// When a visible list row shows this text, it is written straight to that view, and
		// onChanged is skipped so the row is not redrawn a second time.
		if (m_model.isText()) 
		{
			View listItemView = getListItemView();

			// update the text on the view
			if ((listItemView instanceof TextView)) 
			{
				try {
					ControlViewUtils.setText2(listItemView, m_text);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handled = true;
			}
		}
		if (!handled) 
		{
			onChanged(changed);
		}
	}

	/**
	 * Stores the text without writing it to a view and without raising onChanged.
	 */
	public void setTextRaw(String text) 
	{
		m_text = text;
	}

	public void setPosition(int value) 
	{
		m_position = value;
	}

	public boolean isSelected() 
	{
		return m_selected;
	}

	public void setSelected(boolean value) 
	{
		boolean changed = m_selected != value;
		m_selected = value;
		onChanged(changed);
	}

	public GuiEnums.ControlDimension getBorderStyle() 
	{
		return m_borderStyle;
	}

	public void setBorderStyle(GuiEnums.ControlDimension value) 
	{
		boolean changed = m_borderStyle != value;

		m_borderStyle = value;

		onChanged(changed);
	}

	public boolean isClipped() 
	{
		return m_clipped;
	}

	public void setClipped(boolean value) 
	{
		boolean changed = m_clipped != value;
		m_clipped = value;
		onChanged(changed);
	}

	public boolean isVisible() 
	{
		return m_visible;
	}

	public void setVisible(boolean value) 
	{
		boolean changed = m_visible != value;
		m_visible = value;

		onChanged(changed);
	}

	public boolean isChanged() 
	{
		return m_changed;
	}

	/**
	 * A full refresh invalidates the whole view; a partial one invalidates only this control's
	 * bounds, shifted by the container's scroll offset.
	 */
	public void refresh(boolean fullRefresh) 
	{
		if (getContainer() instanceof ControlHost) 
		{
			ControlHost container = (ControlHost) getContainer();
			if (container != null) 
			{
				if (fullRefresh) 
				{
					view.invalidate();
				}
				// partial drawing, better performance
				else 
				{
					Point scroll = container.getScrollOffset();
					Bounds bounds = getBounds();

					if (bounds != null) 
					{
						// offset modifies the bounds object that getBounds returned.
						bounds.offset(scroll.x, scroll.y);
						Rect rect = new Rect();
						rect.left = bounds.getX();
						rect.top = bounds.getY();
						rect.right = bounds.getX() + bounds.getWidth();
						rect.bottom = bounds.getY() + bounds.getHeight();

						view.invalidate(rect);
					}
				}
			}
		}
		else if (getContainer() instanceof AbstractTableHandler) 
		{
			view.invalidate(getBounds().toRect());
		}
	}

	public void draw(Canvas canvas) 
	{
		drawFill(canvas, getBounds(), getFillColor(true), ViewUtils.toColor(getColor(), false), true);
	}

	/**
	 * A transparent line-type control paints a fully transparent background; in every other case
	 * both the background and the non-background request return the color value.
	 */
	public int getFillColor(boolean background) {
		if (background) 
		{
			if (m_transparent && ControlViewUtils.isLineType(m_model)) 
			{
				return Color.argb(0, 0, 0, 0);
			}
			return getColorValue();
		}
		return getColorValue();
	}

	public String getViewText() 
	{
		View listItemView = getListItemView();
		if (listItemView != null) 
		{
			return ControlViewUtils.getText(listItemView);
		}
		return getTextValue();
	}

	public String getTextValue() 
	{
		return getText();
	}

	public void drawFill(Canvas canvas, Bounds bounds, int color, int borderColor, boolean background) 
	{		
		Paint bgPaint = new Paint();
		bgPaint.setColor(color);

		Rect rect = null;

		if (bounds != null) 
		{
			rect = new Rect(bounds.getX(), bounds.getY(), bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
		} 
		else 
		{
			// With no bounds, the rectangle is built from the control's left and top together with
			// its height and width.
			rect = new Rect();
			rect.left = getLeft();
			rect.top = getTop();
			rect.right = getLeft() + getHeight();
			rect.bottom = getTop() + getWidth();

		}

		fillRect(canvas, rect, color, borderColor, background);
		drawBorder(canvas, rect, borderColor);
	}

	/**
	 * fills the control area, painting a styled background for button-like
	 * models
	 * 
	 * @param canvas
	 * @param rect
	 * @param borderColor
	 */
	public void fillRect(Canvas canvas, Rect rect, int color, int borderColor, boolean background) 
	{
		if (m_model.isButtonLike() && background) 
		{

			ControlViewUtils.paintBackground(canvas, rect, color, borderColor, getBorderStyle(), true, false, 0, 0, GuiEnums.GradientStyle.NONE);

		} 
		else 
		{
			Paint bgPaint = new Paint();
			bgPaint.setColor(color);
			// The fill is limited to this rectangle, and the earlier clip is restored afterwards.
			canvas.save();
			canvas.clipRect(rect);
			// implicitly fill the background
			canvas.drawRect(rect, bgPaint);
			canvas.restore();
		}
	}

	/**
	 * draws the control text, if there is one
	 * 
	 * @param canvas
	 * @param rect
	 * @param borderColor
	 */
	public void drawBorder(Canvas canvas, Rect rect, int borderColor) 
	{
		// draw text
		if (!TextUtils.isNullOrEmpty(getText())) 
		{
			Paint fontPaint = new Paint();
			if (m_font != null) 
			{
				fontPaint.setTypeface(m_font.getTypeface());
			}

			fontPaint.setColor(borderColor);

			drawText(canvas, rect, borderColor, getText());
		}
	}

	public ControlHandler getContainer() 
	{
		return ControlViewUtils.getControlHandler(view);
	}

	/**
	 * Returns the child view of the visible list row that belongs to this control's model. It
	 * returns null outside a table, when there is no list view, when the row is off screen, or
	 * when no child carries a matching tag.
	 */
	public View getListItemView() 
	{
		// if there is a list (not simple fields)

		if (m_listener != null && getContainer() instanceof PagedTableScroller) 
		{
			// get the table by fetching the handler from the view's host
			// and getting the embedded table.
			
			ListView listView = ((TableControlUnlimitedItems) ((PagedTableScroller) getContainer()).tableControl)
					.getListView();
			if (listView == null) 
			{
				return null;
			}

			// make sure view is visible.
			int itemIndex = getItemIndex();
			// One row past the last visible position is still accepted, in which case getChildAt
			// may return null and the adapter builds the row view.
			if (itemIndex > (listView.getLastVisiblePosition() + 1) || 
				itemIndex < listView.getFirstVisiblePosition()) 
			{
				return null;
			}

			View ret = listView.getChildAt((itemIndex - listView.getFirstVisiblePosition()));
			if (ret == null) 
			{
				// force generation
				ret = listView.getAdapter().getView(getItemIndex(), ret, null);
			}
			if (ret instanceof RelativeLayout) 
			{
				RelativeLayout layout = (RelativeLayout) ret;

				boolean controlFound = false;
				int i = 0;
				while (i < layout.getChildCount() && !controlFound) 
				{
					// Every child of the row is expected to carry a ViewTag; a tag of any other
					// type raises ClassCastException.
					ViewTag tag = (ViewTag) (layout.getChildAt(i)).getTag();
					if (tag != null && tag.getControlKey() != null && tag.getControlKey().getModel() == m_model) 
					{
						controlFound = true;
					}
					if (controlFound)
					{
						break;
					}

					i++;
				}
				// only if the control was found return a view
				if (controlFound) 
				{
					return layout.getChildAt(i);
				} 
				else 
				{
					return null;
				}
			} 
			else 
			{
				return null;
			}

		} 
		else 
		{
			return null;
		}
	}

	protected void initAlignment() 
	{
		setAlignment(ContentAlignmentEnum.ContentAlignment.MiddleLeft);
	}

	/**
	 * Renders the text on the canvas
	 * 
	 * @param canvas
	 *            the canvas to draw on
	 * @param rectangle
	 *            the area of the control (bounding box)
	 * @param borderColor
	 *            color used for the text
	 * @param text
	 *            actual text
	 */
	public void drawText(Canvas canvas, Rect rectangle, int borderColor, String text) 
	{
		// When no font has been set, the default typeface is used.
		ControlViewUtils.drawText(canvas, rectangle, borderColor, getFont() != null ? getFont().getTypeface() : Typeface.DEFAULT, text, isChecked(),
				getAlignment(), false, false, true, false, false);
	}

	/**
	 * this method checks if this control is the current item
	 * 
	 * @return
	 */
	public boolean isCurrentItem() 
	{
		// The top view's tag must be a ViewTag; the control counts as current only when the data
		// store's entry for the wrapped view has the same model and item index.
		ViewWrapper wrapper = ((ViewTag) (ControlViewUtils.getTopView(view).getTag())).wrapper;

		if (wrapper != null && wrapper instanceof ViewWrapper) 
		{
			View dataView = wrapper.getView();

			if (dataView != null && !ControlViewUtils.isDisposed(dataView)) 
			{
				ControlKey current = ControlDataStore.getInstance().findInfo(dataView);
				if (current != null && m_model == current.getModel() && getItemIndex() == current.getIndex()) 
				{
					return true;
				}
			}
		}
		return false;
	}

	protected void applyTextBox(MgTextBox control, String text) 
	{
		if (control == null) 
		{
			return;
		}
		// Single-line mode is the inverse of the checked flag, so it is updated only when the two
		// are out of step.
		if (control.isSingleLineMode() != !isChecked()) 
		{
			ControlViewUtils.setSingleLineMode(control, isChecked());
		}

		if (((ViewTag) control.getTag()).readOnly != m_readOnly) 
		{
			ControlViewUtils.setTagInputFlag(control, isReadOnly());
		}
		((ViewTag) control.getTag()).setChanged(isChanged());
		// A null text leaves the box untouched; equal text is skipped so the box does not raise
		// text-change events.
		if (text != null && !control.getText().toString().equals(text)) 
		{
			try {
				ControlViewUtils.setText2(control, text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * apply the view's state with the current control properties
	 * 
	 * @param control
	 * @param backgroundColor
	 * @param foreGroundColor
	 */
	public void applyViewState(View control, int backgroundColor, int foreGroundColor) {
		if (control == null) 
		{
			return;
		}

		// The enabled state is set again if either the view or its tag disagrees with this
		// control.
		if (control.isEnabled() != m_enabled || 
			((ViewTag) control.getTag()).isEnabled() != m_enabled) 
		{
			ControlViewUtils.setEnabledState(control, isEnabled());
		}
		
		boolean b = false;

		AbstractTableHandler tableHandler = (getContainer() instanceof AbstractTableHandler) ?
										    (AbstractTableHandler) getContainer() : null;
		// outside a table there is no column to take into account
		TableColumn column = (tableHandler != null) ? tableHandler.getCellAt(((FieldRef) getListener()).getColumnIndex()) : null;
		if (isDisplayed() && (column == null || column.isChecked2())) 
		{
			b = true;
		}
		if (control.getVisibility() != (b ? View.VISIBLE : View.INVISIBLE)) 
		{
			ControlViewUtils.setVisibleState(control, b);
		}
				
		Typeface controlFont = null;
		// checking if control is textview for later Font comparison
		if (control instanceof TextView) 
		{
			controlFont = ((TextView) control).getTypeface();
		}
		// A null font is always applied, and so is any font that differs from the view's current
		// typeface.
		if ((getFont() == null || !getFont().equals(controlFont))) 
		{
			ControlViewUtils.applyFont(control, getFont());
		}

		// apply colors
		applyColor(control, foreGroundColor);
	}

	/**
	 * updates the view with the designated foreground color and the background
	 * 
	 * @param control
	 * @param foreGroundColor
	 */
	protected void applyColor(View control, int foreGroundColor) 
	{
		if (control instanceof IBackgroundDrawable) 
		{
			MgColor fillColor = new MgColor();
			fillColor.setBlue(Color.blue(foreGroundColor));
			fillColor.setGreen(Color.green(foreGroundColor));
			fillColor.setRed(Color.red(foreGroundColor));
			// A foreground value of -2 marks the color as custom instead of a real RGB value.
			if (foreGroundColor == -2) 
			{
				fillColor.setCustom(true);
			}
			((IBackgroundDrawable) control).setColor(fillColor);
		}

		boolean isImageButton = (this instanceof BorderedControl) ? ((BorderedControl) this).getModel().isImageButton() : false;

		// if there is a border color that is not custom, apply the control background
		if (getBorderColor() != null && !getBorderColor().isCustom() && !isImageButton) 
		{
			ViewUtils.setBackgroundCompat(control, getBackground2());
		} 
		else 
		{
			// if not then apply the internal background of the view
			if (control instanceof BackgroundAware && !(control instanceof MgButton)) 
			{
				ViewUtils.setBackgroundCompat(control, ((BackgroundAware) control).getOverlayDrawable());
			}
		}

		if (control instanceof MgTextBox) 
		{
			// Text boxes always get a fixed vertical padding of 3 px, while their horizontal
			// padding is kept.
			control.setPadding(control.getPaddingLeft(), 3, control.getPaddingRight(), 3);
		}
	}

	/**
	 * called before the view state is applied
	 */
	public void onAttach(View view) {
	}

	public void onDetach() {
	}

	public void applyToTextBox(MgTextBox control) 
	{
		if (control == null) 
		{
			return;
		}
		control.setGravity(getAlignment().getGravity());
		// apply properties from base class
		applyTextBox(control, getText());

		if (pureText != null) 
		{
			control.setPureValue(pureText);
		}
		ViewUtils.setObjectFlag((Object) control, isSelected());
	}

	/* begin control a factory */

	public static BaseControl create(GuiEnums.UiCommand command, Control model, View view, int row, int columnIndex) {
		// createControl returns null for commands it does not handle, so setPosition would then
		// throw a NullPointerException.
		BaseControl result = createControl(command, model, view);

		result.setPosition(row);

		// associate a listener for the appropriate event
		ControlHandler hostHandler = ControlViewUtils.getControlHandler(view);
		// check for table control
		if (hostHandler instanceof AbstractTableHandler) 
		{
			// table listener is a field reference for the column index and
			// table
			result.m_listener = result.listener = new FieldRef((AbstractTableHandler) hostHandler, result, columnIndex);
		} 
		else if (view instanceof ViewGroup || hostHandler instanceof ControlHost) 
		{
			result.m_listener = result.listener = new ActiveControlTracker(result);
		} 
		else 
		{
			GeneralUtils.assertTrue(false);
		}

		return result;
	}

	private static BaseControl createControl(GuiEnums.UiCommand command, Control model, View view) 
	{
		switch (command) 
		{
		case CREATE_LABEL:
			return new BorderedDrawableControl(model, view);
		case CREATE_EDIT:
			return new BorderFocusTextBox(model, view);
		case CREATE_LINE:
			return new DashedLineControl(model, view);
		case CREATE_IMAGE:
			return new ImageBackground(model, view);
		case CREATE_CHECK_BOX:
		case CREATE_BUTTON:
			// the check takes place here because create button might be a
			// hypertext button
			if (model.isHypertextButton()) 
			{
				return new LinkLabelControl(model, view);
			} 
			else 
			{
				return new BorderedControl(model, view);
			}
		case CREATE_COMBO_BOX:
			return new ComboBoxBorder(model, view);
		default:
			GeneralUtils.assertTrue(false);
			return null;
		}
	}

	public void applyClip(View control) 
	{
		MgTextBox tb = (control instanceof MgTextBox) ? (MgTextBox) control : null;

		if (tb != null) 
		{
			ControlViewUtils.setPasswordMode(tb, isClipped());
		}
	}

	/**
	 * removes the entry of this control from the data store
	 */
	public void register() {
		ControlDataStore.getInstance().removeValue(m_model, getItemIndex());
	}

	public MgColor getBorderColor() {
		return borderColor;
	}

	/**
	 * Method sets border color for the control after getting color info
	 * 
	 */
	@Override
	public void setBorderColor(MgColor borderColor) 
	{
		// A null color is ignored, so the previous border color stays in place.
		if (borderColor != null) 
		{
			this.borderColor = borderColor;
			refreshColors();
		}
	}

	/**
	 * refresh the control with color information. before calling this method
	 * setBorderColor needs to be called with a non-null color
	 */
	@Override
	public void refreshColors() 
	{
		if (getBorderColor() != null) 
		{
			onChanged(true);
		}
	}

	/**
	 * get the drawable that represents the current state, obtained while the
	 * border color is temporarily marked as stale
	 */
	public Drawable getStateDrawable() 
	{
		if (getBorderColor() != null) 
		{
			// keep the stale flag so it can be restored afterwards
			boolean temp = getBorderColor().isStale();
			getBorderColor().setStale(true);

			refreshColors();

			// obtain the border drawable
			Drawable border = getBackground2();

			// set back and refresh again
			getBorderColor().setStale(temp);
			refreshColors();

			return border;
		} 
		else 
		{
			return null;
		}
	}

	@Override
	public MgColor getColor() {
		return fillColor;
	}

	@Override
	public void setColor(MgColor fillColor) {
		boolean changed = this.fillColor != fillColor;
		this.fillColor = fillColor;
		onChanged(changed);
	}

	@Override
	public Drawable getOverlayDrawable() {
		return overlayDrawable;
	}

	@Override
	public void setAccessibilityText(String accessibilityText) {
		this.accessibilityText = accessibilityText;
	}

	public String getAccessibilityText() {
		return accessibilityText;
	}

	public void setPureText(String pureText) {
		this.pureText = pureText;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public int getImageRef() {
		return imageRef;
	}

	public void setImageRef(int imageRef) {
		this.imageRef = imageRef;
	}

	public void setImage(String imageName, BitmapDrawable bitmap, GuiEnums.ImageStyle imageMode) 
	{
		// The bitmap is stored only when there is no image name; a named image keeps whatever
		// bitmap was there before.
		if (imageName == null) 
		{
			this.backgroundBitmap = bitmap;
		}
		this.imageName = imageName;
		this.imageMode = imageMode;
		onChanged(true);
	}

	/**
	 * Applies the colors referenced by the palette index of the control. If
	 * applyToView is true, the foreground color is also applied to the list
	 * item view.<br>
	 * 
	 * @param applyToView
	 */
	public void applyColors(boolean applyToView) 
	{
		// Palette index 0 means no palette color, and nothing is applied. The border gets the
		// background color and the fill color gets the foreground color.
		if (getColorIndex() != 0) 
		{
			setColorValue(resolveColor(colorIndex, true));
			int macroColor = resolveColor(colorIndex, false);

			// set the colors
			setBorderColor(new MgColor(Color.alpha(getColorValue()), Color.red(getColorValue()), Color.green(getColorValue()), 
					  Color.blue(getColorValue()), MgColor.SystemColor.UNDEFINED, false));
			setColor(new MgColor(Color.alpha(macroColor), Color.red(macroColor), Color.green(macroColor), 
					  Color.blue(macroColor), MgColor.SystemColor.UNDEFINED, false));

			if (applyToView) 
			{
				View listView = getListItemView();
				if (listView != null) {applyColor(listView, macroColor);}
			}
		}
	}

	public void applyImage() {
		// Reference 0 means no font; otherwise the font is taken from the environment's font
		// table.
		if (getImageRef() != 0) {
			MgFont mgFont = ClientManager.getEnvironment().getFont(imageRef);
			setFont(FontFactory.getInstance().createFont(mgFont));
			
			View listView = getListItemView();
			if (listView != null) 
			{
				ControlViewUtils.applyFont(listView, getFont());
			}
		}
	}

	// --- change notification (ControlListener) ---

	/** set while the view must take the control's state again */
	protected final AtomicBoolean dirtyFlag = new AtomicBoolean();
	private boolean m_activated;
	private boolean m_editing;

	/**
	 * Hands a change of a value on to the layout target that places the control, which draws it
	 * again.
	 */
	@Override
	public void onChanged(boolean changed) {
		if (m_listener != null && m_listener != this)
			m_listener.onChanged(changed);
	}

	/**
	 * A change that the control raises by itself (its line helper moved): the control is drawn
	 * again.
	 */
	public void onChanged() {
		onChanged(true);
	}

	@Override
	public void setDirty(boolean dirty) {
		dirtyFlag.set(dirty);
	}

	public boolean isDirty() {
		return dirtyFlag.get();
	}

	// --- placement ---

	/**
	 * Row of the table the control stands on; 0 outside a table. The factory sets it from the
	 * row it builds the control for.
	 */
	@Override
	public int getRowValue() {
		return m_position;
	}

	public int getRow() {
		return m_position;
	}

	public int getLine() {
		return m_position;
	}

	/**
	 * Position of the control's row in the list of its table.
	 */
	public int getItemIndex() {
		return m_position;
	}

	/**
	 * The layout target that places the control: a FieldRef in a table, an ActiveControlTracker
	 * on a form.
	 */
	public ControlListener getListener() {
		return m_listener;
	}

	public ControlListener getTracker() {
		return m_listener;
	}

	public ControlListener getLayoutItem() {
		return m_listener;
	}

	public FieldRef getFieldRef() {
		return m_listener instanceof FieldRef ? (FieldRef) m_listener : null;
	}

	/**
	 * Key the control's views are stored under in the data store: its model.
	 */
	public Object getKey() {
		return m_model;
	}

	public Object getStoreKey() {
		return getKey();
	}

	public boolean isShown() {
		return isDisplayed();
	}

	public boolean isInTable() {
		return getContainer() instanceof AbstractTableHandler;
	}

	/**
	 * True when the control is visible and its model is not hidden.
	 */
	public boolean isDisplayed() {
		return isVisible() && (m_model == null || !ControlViewUtils.isHidden(m_model));
	}

	/**
	 * Visibility of the control in its container (the checked state of a column); only shown
	 * controls are measured and drawn.
	 */
	public boolean isChecked2() {
		return isVisible();
	}

	public void setChecked2(boolean value) {
		setVisible(value);
	}

	/**
	 * Shows the control as part of the current (activated) row or not.
	 */
	@Override
	public void setActivated(boolean activated) {
		boolean changed = m_activated != activated;
		m_activated = activated;
		View listItemView = getListItemView();
		if (listItemView != null)
			listItemView.setActivated(activated);
		onChanged(changed);
	}

	public boolean isActivated() {
		return m_activated;
	}

	public boolean isEditing() {
		return m_editing;
	}

	public void setEditing(boolean editing) {
		m_editing = editing;
	}

	public View getView() {
		return view;
	}

	public Control getControl() {
		return m_model;
	}

	// --- binding to a view ---

	/**
	 * Binds the control to the view that shows it (an editor placed in its cell) and applies the
	 * control's state to it. inPlace is true when the view stands in the control's own cell.
	 */
	public void bindView(View boundView, boolean isCurrent, boolean inPlace) {
		if (boundView == null)
			return;
		m_editing = inPlace;
		applyLayout(boundView, isCurrent, true);
		if (boundView instanceof MgTextBox)
			applyToTextBox((MgTextBox) boundView);
	}

	/**
	 * Handler of the table the control stands in, or null outside a table.
	 */
	public AbstractTableHandler getControlsManager() {
		ControlHandler container = getContainer();
		return container instanceof AbstractTableHandler ? (AbstractTableHandler) container : null;
	}

	/**
	 * Applies the control's properties (state, font, colors) to the view that shows it.
	 */
	public void applyProperties(View boundView) {
		applyLayout(boundView, m_activated, false);
	}

	/**
	 * Shows the view as part of the highlighted row or not.
	 */
	public void applySelection(View boundView, boolean highlighted) {
		if (boundView == null)
			return;
		boundView.setActivated(highlighted);
		m_activated = highlighted;
	}

	/**
	 * Prepares a view created for the control: clip (password) mode and font.
	 */
	public void initView(View newView) {
		applyClip(newView);
		if (getFont() != null)
			ControlViewUtils.applyFont(newView, getFont());
	}

	public void setContentAlignment(ContentAlignmentEnum.ContentAlignment alignment) {
		setAlignment(alignment);
	}

	/**
	 * Sets the control's defaults; the constructor does it for the base values.
	 */
	protected void applyDefaults() {
		initAlignment();
	}

	/**
	 * Text that the control draws.
	 */
	public String getDisplayText() {
		return getText();
	}

	// --- colors ---

	/**
	 * In a control the border color holds the background color and the fill color the foreground
	 * color (see applyColors).
	 */
	@Override
	public MgColor getBackgroundColor() {
		return getBorderColor();
	}

	public MgColor getBackColor() {
		return getBackgroundColor();
	}

	public MgColor getForegroundColor() {
		return getColor();
	}

	public MgColor getForeground() {
		return getForegroundColor();
	}

	@Override
	public Drawable getBackgroundDrawable() {
		return getBackground2();
	}

	public Drawable getBackground() {
		return background;
	}

	/**
	 * The gradient or border of the control changed: the background is built again.
	 */
	@Override
	public void onBackgroundChanged() {
		notifyBackgroundChanged(true);
	}

	/**
	 * The background drawable must be built again; invalidate also draws the control again.
	 */
	public void notifyBackgroundChanged(boolean invalidate) {
		onChanged(true);
		if (invalidate)
			refresh(false);
	}

	// --- drawing ---

	/**
	 * Draws the control on the canvas of the view that hosts it.
	 */
	public void drawControl(Canvas canvas) {
		if (isDisplayed())
			draw(canvas);
	}

	/**
	 * Fills rect with the background color and draws the text in the foreground color.
	 */
	public void drawBackground(Canvas canvas, Rect rect, int color, int borderColor, boolean background) {
		fillRect(canvas, rect, color, borderColor, background);
		drawBorder(canvas, rect, borderColor);
	}

	protected int resolveColor(int nPaletteEntry, boolean isBackground) {
		return ControlViewUtils.toColorInt(isBackground ? ClientManager.getApplTable().getBackgroundColor(nPaletteEntry): 
									       ClientManager.getApplTable().getForegroundColor(nPaletteEntry), false);
	}
	
	

}
