/*
 * Builds and caches tiled image lists keyed by ImageKey through the WeakCache base. create loads
 * the named image from ImageCache by its lower-case name, picks a tile width, trims the bitmap to
 * a whole number of tiles and splits it into tiles with ImageUtils. An empty name or a missing
 * bitmap gives null instead of a list.
 */
package com.torrazo.controls;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Size;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.WeakCache;

/**
 * Controls ImageList lifetime and caching
 *
 */
public class ImageListCache extends WeakCache<ImageKey, ImageList> 
{	
	private static ImageListCache instance;
	
	private final int maxWidth = 256;
	private final int maxHeight = 256;
	
	private ImageListCache()
	{
		
	}
	
	/**
	 * Creates the single instance on the first call; the second null check inside the lock stops
	 * two threads that both saw null from each creating one.
	 */
	public static ImageListCache getInstance()
	{
		if (instance == null)
		{
			synchronized (ImageListCache.class)
			{
				if (instance == null)
					instance = new ImageListCache();				
			}
		}
		
		return instance;
	}

	@Override
	protected ImageList create(ImageKey key)
	{
		return createImageList(key);
	}

	private ImageList createImageList(ImageKey key)
	{
		ImageList imageList = null;
		
		if(TextUtils.isEmpty(key.name) == false)
		{			
			String lowerImageName = key.name.toLowerCase();
			BitmapDrawable icon = ImageCache.getInstance().getImage(lowerImageName).getDrawable();
			
			if (icon != null && icon.getBitmap() != null)
			{
				int x = 16; // default tile width when no column count is given
				
				// Example: a bitmap 96 pixels wide with columnCount 4 gives tiles 24 pixels wide;
				// a count of 0 or less keeps the 16-pixel default.
				if(key.columnCount > 0)
					x = icon.getBitmap().getWidth() / key.columnCount;

				
				icon = scaleDrawable(icon, x);
				
				imageList = new ImageList();
				imageList.imageSize = new Size(x, icon.getBitmap().getHeight());
				ImageUtils.addTiles(imageList, icon);
			}
		}
		
		return imageList;
	}
	
	private BitmapDrawable scaleDrawable(BitmapDrawable icon, int x)
	{
		Rect r = icon.getBounds();

		// Example: a width of 100 with 16-pixel tiles leaves 4 pixels over, so the image is
		// flattened to 96 pixels wide, six whole tiles.
		if(r.width() % x > 0)
		{
			int newWidth = (r.width() / x) * x; // remove half piece in the end
			icon = ImageUtils.flattenOnWhite(icon, new Size(newWidth, r.height()));
		}
		
		return icon;
	}
}
