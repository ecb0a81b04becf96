/*
 * Draws its AppActivity's ticker bitmap vertically centred at a horizontal offset that each scroll
 * call moves one pixel left; the view must sit in an AppActivity, as getBitmap casts its context.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velmetec.apptronic.AppActivity;

/**
 * Scrolls the activity's ticker bitmap (the stream title) from right to left
 */
public class TickerView extends View {
	private int offset;

	public TickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Bitmap getBitmap() {
		return ((AppActivity) getContext()).getTickerBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, offset,
					(getHeight() - bitmap.getHeight()) / 2, null);
		}
	}

	public void scroll() {
		offset--;
		Bitmap bitmap = getBitmap();
		// Example: a 300 px bitmap in a 480 px view wraps when offset reaches -301 and starts
		// again at 480; with no bitmap it wraps as soon as offset drops below 0.
		if (offset + (bitmap == null ? 0 : bitmap.getWidth()) < 0) {
			offset = getWidth();
		}
		invalidate();
	}

	public void resetScroll() {
		offset = getWidth();
		invalidate();
	}
}
