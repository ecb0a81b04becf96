/*
 * Passes a fixed layout to executeViewTransition; ShowActivatedViewRunnable reaches the activity
 * through this object's activity field.
 */
package com.velmetec.apptronic;

import android.widget.RelativeLayout;

/**
 * Executes the view transition to the activated view
 */		
	class ViewTransitionRunnable implements Runnable {
		final AppActivity activity;
		private final RelativeLayout activatedView;

		ViewTransitionRunnable(AppActivity activity, final RelativeLayout activatedView) {
			this.activity = activity;
			this.activatedView = activatedView;
		}

		@Override
		public void run() {
			// The activated layout is captured at construction, so every run transitions to that
			// same layout.
			activity.executeViewTransition(activatedView);
		}
	}
