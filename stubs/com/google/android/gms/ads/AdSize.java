package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for the Google Mobile Ads SDK's AdSize: a banner's width and height in dp; a width of -1 means
// the full width the layout gives. AdView sizes itself by it.
public class AdSize
{
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	public AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	// An anchored adaptive banner: the given width, 50 dp high.
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width)
	{
		// A fixed 50 dp with the context ignored, where the real SDK picks the height for the
		// device.
		return new AdSize(width, 50);
	}

	@Override
	public String toString()
	{
		return (width < 0 ? "FULL_WIDTH" : String.valueOf(width)) + "x" + height;
	}
}
