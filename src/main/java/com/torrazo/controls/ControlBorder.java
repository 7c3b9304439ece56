package com.torrazo.controls;

import android.graphics.Rect;
import android.util.SparseArray;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ActiveControlTracker;

import Controls.com.torrazo.LayoutTarget;
import Controls.com.torrazo.Placement.PlaceKind;

/**
 * 
 * Calculates the border rectangle of a {@link LayoutTarget} control
 *
 */
public class ControlBorder 
{	
	public enum Side
	{		
		LEFT(0),
		RIGHT(1),
		TOP(2),
		BOTTOM(3);
 
		private int code;
 
	    /**
	     * Code-to-side table filled by each constant's constructor; it is created lazily because
	     * the constructors run before static initialisers.
	     */
	    private static SparseArray<Side> lookup;
 
	    private static SparseArray<Side> byCode()
	    {
	        if (lookup == null)
	        {
	        	synchronized (Side.class)
	        	{
	        		if(lookup == null)
	        		{
	        			lookup = new SparseArray<Side>();
	        		}
	        	}
	        }
	            
	        return lookup;
	    }
	            
	    private Side(int code)
	    {
	    	this.code = code;
	        byCode().put(code, this);
	    }
		     
	    
	}
	
	LayoutTarget placeable;
	private GuiEnums.ControlDimension dimension;
	private int lineWidth = 1;
	private GuiEnums.LineStyle lineStyle = GuiEnums.LineStyle.DASH;
	private int leftPos;
	private int rightPos;
	private int topPos;
	private int bottomPos;
	
	boolean reversed;

	public ControlBorder.ChangeCallback listener;

	/**
	 * Picks the side for the smaller of the two horizontal positions, so a border set
	 * right-to-left still yields ordered edges.
	 */
	public int computeLeft() {
		final Side retval = (leftPos <= rightPos) ? Side.LEFT : Side.RIGHT;
		return edgeCoordinate(retval, leftPos);
	}

	public void setLeft(int pos) {
		if (leftPos != pos) {
			this.leftPos = pos;
			notifyChanged();
		}
	}

	public int computeRight() {
		final Side retval = (leftPos > rightPos) ? Side.LEFT : Side.RIGHT;
		return edgeCoordinate(retval, rightPos);
	}

	public void setRight(int pos) {
		if (rightPos != pos) {
			this.rightPos = pos;
			notifyChanged();
		}
	}

	public int computeTop() {
		final Side retval = (topPos <= bottomPos) ? Side.TOP : Side.BOTTOM;
		return edgeCoordinate(retval, topPos);
	}

	public void setTop(int pos) {
		if (topPos != pos) {
			this.topPos = pos;
			notifyChanged();
		}
	}

	public int computeBottom() {
		final Side retval = (topPos > bottomPos) ? Side.TOP : Side.BOTTOM;
		return edgeCoordinate(retval, bottomPos);
	}

	public void setBottom(int pos) {
		if (bottomPos != pos) {
			this.bottomPos = pos;
			notifyChanged();
		}
	}

	public ControlBorder(LayoutTarget placeable, boolean reversed)
	{
		this.placeable = placeable;
		this.reversed = reversed;
	}

	public GuiEnums.ControlDimension getDimension() {
		return dimension;
	}

	public void setDimension(GuiEnums.ControlDimension dimension) {
		this.dimension = dimension;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int value)	{
		// Recomputes the rect so the placeable's tracked bounds follow the new width before
		// listeners are notified.
		lineWidth = value;
		computeRect();
		notifyChanged();
	}

	public GuiEnums.LineStyle getLineStyle() {
		return lineStyle;
	}

	
	 
	/**
	 * 
	 * side - which side of the control where the border line is considered to be<br>
	 * pos -  center of the border line<br>
	 * return the part of the border in that side
	 */
	public int edgeCoordinate(Side side, int pos)
    {
		return pos + sideCoordinate(side);
    }
	
	public Rect computeRect()
	{
		Rect rect = computeBounds();
		// A flat rect is thickened to the line width centred on it, e.g. top 10 with width 4 gives
		// 8..12; 3D borders of width 1 or less get a thickness of 2.
		if (getDimension() == GuiEnums.ControlDimension.CTRL_DIM_3D || getDimension() == GuiEnums.ControlDimension.CTRL_DIM_3D_SUNKEN)
		{
			int w = getLineWidth();
			if (w>1)
			{
				if (rect.top == rect.bottom)// in some case the width / height come out to be zero, 
					//so for that case we fixed the value to not be smaller then the border width.  
				{
					rect.top -= (w/2);
					rect.bottom = rect.top + w;
				}
				
				if (rect.left == rect.right)
				{
					rect.left -= (w/2);
					rect.right = rect.left + w;
				}
			}
			else {// A 3D border is given a thickness of 2 regardless of the border width. 
				if (rect.top == rect.bottom)
					rect.bottom = rect.top + 2;
				if (rect.left == rect.right)
					rect.right = rect.left + 2;
			}
		}
		else
		{
			int halfLineWidth = getLineWidth();
			if (rect.top == rect.bottom)
			{
				rect.top-= halfLineWidth/2; //forms the top edge
				rect.bottom=rect.top+ halfLineWidth; // forms the bottom edge
			}
			if (rect.left == rect.right)
			{
				rect.left-=halfLineWidth/2; // forms the left edge
				rect.right = rect.left+ halfLineWidth; // forms the right edge
			}
		}
		
		//to avoid rect to be inverted 
		if (rect.width()<0)
		{
			int width =rect.width();
			rect.left +=width;
			rect.right = rect.left-width;
		}

		if (rect.height()<0)
		{
			int height = rect.height(); ;
			rect.top +=height;
			rect.bottom = rect.top-height;
		}	

		// Active control trackers are given the final bounds on every computation.
		if (this.placeable instanceof ActiveControlTracker)
			((ActiveControlTracker)this.placeable).setBounds(new Bounds(rect));
		
		return rect;
	}

	/**
	 * The border rectangle, thickened to the line width (see computeRect).
	 */
	public Rect getBounds()
	{
		return computeRect();
	}

	private Rect computeBounds()
	{
		Rect rect = new Rect();

		rect.left = Math.min(computeLeft(), computeRight());
		rect.top =  Math.min(computeTop(), computeBottom());
		rect.bottom = rect.top + Math.abs(computeTop() - computeBottom());
		rect.right =  rect.left+ Math.abs(computeLeft()-computeRight());

		return rect;
	}
	
	/**
	 * With reversed set, PLACE_X is the right edge, so LEFT subtracts the width and RIGHT uses X
	 * as is.
	 */
	int sideCoordinate(Side side)
	{
		int retval = 0;
		switch (side)
		{
		case LEFT:
			retval = placeable.getPlacement(PlaceKind.PLACE_X);
			if (reversed)
			    retval -= placeable.getPlacement(PlaceKind.PLACE_DX);
			break;
		case RIGHT:
			retval = placeable.getPlacement(PlaceKind.PLACE_X);
			if (!reversed)
			    retval += placeable.getPlacement(PlaceKind.PLACE_DX);
			break;
		case TOP:
			retval = placeable.getPlacement(PlaceKind.PLACE_Y);
			break;
		case BOTTOM:
			retval = placeable.getPlacement(PlaceKind.PLACE_Y) + placeable.getPlacement(PlaceKind.PLACE_DY);
			break;
		}

		return retval;
	}
	
	public void notifyChanged() {
		if (listener != null) {
			listener.onChanged();
		}
	}

	public interface ChangeCallback {

		void onChanged();
	}
}
