/*
 * Fits a one-line text to the view's width: when the width or the text changes, fitText measures
 * the text with a copy of the view's paint, starting from the size the layout gave, and lowers it
 * one pixel at a time until it fits or reaches 8 sp.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line title whose text size shrinks until the text fits the width
 */
public class FitTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 8;

	private final float maxTextSize;
	private final float minTextSize;

	public FitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
	}

	private void fitText(CharSequence text, int viewWidth) {
		int available = viewWidth - getPaddingLeft() - getPaddingRight();
		// If this runs from TextView's constructor, maxTextSize is not assigned yet and still
		// reads 0, so the fit waits for onSizeChanged; a view with no room inside its padding is
		// skipped as well.
		if (available <= 0 || maxTextSize == 0) {
			return;
		}
		// Measuring on a copy leaves the view's own paint alone until the single setTextSize
		// below.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		while (size > minTextSize
				&& paint.measureText(text.toString()) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Example: with a minimum of 16.5 px the loop stops at 16 px and Math.max keeps 16.5. Each
		// fit starts again from the largest size, so shorter text grows back.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			fitText(getText(), w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(text, getWidth());
	}
}
