/*
 * No check of size or unit id, and onAdLoaded is called before loadAd returns; the SDK throws
 * IllegalStateException if either is unset and reports loading later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

// Stand-in for the Google Mobile Ads SDK's AdView: a plain view of its AdSize that draws a solid box with
// the word "Ad"; loadAd reports loaded to its AdListener at once. No network.
public class AdView extends View
{
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
		requestLayout();
	}

	public AdSize getAdSize()
	{
		return adSize;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		Log.d("AdView", "loadAd " + adUnitId + " " + adSize);
		if (adListener != null)
			adListener.onAdLoaded();
	}

	public ResponseInfo getResponseInfo()
	{
		return new ResponseInfo();
	}

	public void destroy()
	{
		// nothing is held
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.width * density);
		int height = (int) (adSize.height * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setColor(0xFFD0D0D0);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(0xFF303030);
		paint.setTextSize(getHeight() / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
