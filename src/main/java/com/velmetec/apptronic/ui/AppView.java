/*
 * A WebView tied to the activity that forwards each finished page load to the activity's
 * onPageFinished and carries a title string set by callers. release clears the activity reference,
 * and finished loads after that are ignored.
 */
package com.velmetec.apptronic.ui;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmetec.apptronic.AppActivity;

/**
 * A web view showing one page of the app; tells the activity when a page has
 * finished loading
 */
public class AppView extends WebView {
	private static final String TAG = "AppView";

	private AppActivity activity;
	private String viewTitle;

	public AppView(AppActivity activity) {
		super(activity);
		this.activity = activity;
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Checked on each callback because release can run while a page is still loading.
				if (AppView.this.activity != null) {
					AppView.this.activity.onPageFinished(view, url);
				}
			}
		});
	}

	public String getViewTitle() {
		return viewTitle;
	}

	public void setViewTitle(String viewTitle) {
		this.viewTitle = viewTitle;
	}

	/**
	 * Detaches the view from the activity, no callbacks reach it any more
	 */
	public void release() {
		Log.d(TAG, "release");
		activity = null;
	}
}
