/*
 * Keeps the last five lines handed to addLine and shows them joined by line breaks. addLine may be
 * called from any thread, because its work is posted to the view's UI thread, the only place the
 * list is touched.
 */
package com.velmetec.apptronic.ui;

import java.util.LinkedList;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view showing the last few lines the log thread hands to it.
 */
public class LogView extends TextView {

	private static final int MAX_LINES = 5;

	private final LinkedList<String> lines = new LinkedList<String>();

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLine(final String line) {
		post(new Runnable() {

			@Override
			public void run() {
				lines.add(line);
				if (lines.size() > MAX_LINES) {
					lines.removeFirst();
				}
				setText(TextUtils.join("\n", lines));
			}
		});
	}
}
