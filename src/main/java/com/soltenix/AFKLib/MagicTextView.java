/*
 * Draws the text twice in one onDraw when a stroke width is set: first with a stroked paint in the
 * outline colour, then normally with the fill colours saved beforehand. The paint is put back to
 * FILL style between the passes, so the second pass is not outlined.
 */
package com.soltenix.AFKLib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * TextView with outlined text: the outline is drawn first in the stroke colour, then the text
 * itself over it.
 */
public class MagicTextView extends TextView {
	private float strokeWidth = 0;
	private int strokeColor = 0;
	private boolean frozen = false;

	public MagicTextView(Context context) {
		super(context);
	}

	/**
	 * A width of 0 (the initial value) draws plain text.
	 */
	public void setStroke(float width, int color) {
		strokeWidth = width;
		strokeColor = color;
		invalidate();
	}

	@Override
	public void invalidate() {
		// The colour swaps in onDraw would otherwise ask for another draw each time.
		if (frozen) return;
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth > 0) {
			frozen = true;
			// Saved before setTextColor replaces them, so the fill colours, state list included,
			// can be put back.
			ColorStateList fillColors = getTextColors();
			Paint paint = getPaint();

			setTextColor(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(strokeWidth);
			super.onDraw(canvas);

			setTextColor(fillColors);
			paint.setStyle(Paint.Style.FILL);
			frozen = false;
		}
		// Runs in both cases: the plain text alone, or the fill over the outline.
		super.onDraw(canvas);
	}
}
