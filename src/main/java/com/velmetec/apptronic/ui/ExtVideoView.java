/*
 * Lets code fix the video view's size: once setDimensions has stored a positive width and height,
 * onMeasure reports exactly those pixels whatever the parent allows, and a zero in either falls
 * back to VideoView's own measuring.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video view whose size is set from outside
 */
public class ExtVideoView extends VideoView {
	private int width;
	private int height;

	public ExtVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (width > 0 && height > 0) {
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
