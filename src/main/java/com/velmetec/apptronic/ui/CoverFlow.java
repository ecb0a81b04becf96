/*
 * A Gallery with a getVisible helper; only VISIBLE counts, so INVISIBLE and GONE both give false.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The wheel of stream icons
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getVisible() {
		return getVisibility() == VISIBLE;
	}
}
