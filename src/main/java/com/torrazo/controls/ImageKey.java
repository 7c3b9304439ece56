/*
 * Value key that joins an image name, a column count and a visibility flag, so that equal
 * parameter sets find one cached entry. hashCode and equals both use all three fields, and a null
 * name matches only another null name.
 */
package com.torrazo.controls;

/*
 * Key class that contains ImageList parameters
 */
public class ImageKey
{
	public int columnCount = -1;
	public boolean visible = true;
	public String name;
	
	public ImageKey(String name, int columnCount, boolean visible)
	{
		this.name = name;
		this.columnCount = columnCount;
		this.visible = visible;
	}
	
	@Override
	public int hashCode()
	{
		int h = 23;
		
		h = 37 * h + ((name != null) ? name.hashCode() : 0);
		h = 37 * h + (visible ? 1 : 0); 
		h = 37 * h + columnCount; 
		
		return h;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof ImageKey))
			return false;
		
		ImageKey key = (ImageKey)obj;
		
		if (this == key)
			return true;
		
		if (this.columnCount != key.columnCount || this.visible != key.visible)
			return false;
		
		if (((this.name == null) && (key.name == null)) || (this.name != null && this.name.equals(key.name)))
				return true;
		else
			return false;		
	}
	
}
