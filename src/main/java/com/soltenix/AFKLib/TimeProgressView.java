/*
 * Draws a rounded progress bar: a translucent background, a yellow fill sized by a progress
 * fraction, and a dark one-pixel outline over both. The fill grows from the left when the view is
 * wider than tall, and from the bottom otherwise. Setting progress stores the value and triggers a
 * redraw, and progress starts full at 1.0.
 */
package com.soltenix.AFKLib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TimeProgressView extends View {
	private Paint paint;
	/**
	 * Fraction of the track to fill. For example, 0.5 on a 200-pixel-wide view fills 100 pixels.
	 */
	private float progress;

	public TimeProgressView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progress = 1.0f;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		RectF backRect = new RectF(0, 0, getWidth() - 1, getHeight() - 1);
		paint.setColor(0x333333ff);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(backRect, 5, 5, paint);	
	
		if (getWidth() > getHeight()) {
			float maxWidth = getWidth() - 0;
			float progWidth = maxWidth * progress;
			float progOffset = 0;
			RectF progRect = new RectF(
					progOffset,
					0,
					progOffset + progWidth,
					getHeight() - 1);
			paint.setColor(0xffffcc00);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(progRect, 5, 5, paint);			
		} else {
			float maxHeight = getHeight() - 0;
			float progHeight = maxHeight * progress;
			// Offsetting the top by the unfilled height anchors the fill to the bottom. A height
			// of 100 with progress 0.3 gives a rect from y 70 to 99.
			float progOffset = getHeight() - progHeight;
			RectF progRect = new RectF(
					0,
					progOffset,
					getWidth() - 1,
					progOffset + progHeight - 1);
			paint.setColor(0xffffcc00);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(progRect, 5, 5, paint);			
		}

		paint.setColor(0xff333333);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Stroked last so the outline sits above both fills.
		canvas.drawRoundRect(backRect, 5, 5, paint);	
	}
	
	public void setProgress(float value) {
		progress = value;
		invalidate();
	}

	public TimeProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progress = 1.0f;
	}
}
