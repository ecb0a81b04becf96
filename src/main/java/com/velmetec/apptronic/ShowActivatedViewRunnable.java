/*
 * Acts on whatever getCurrentMainView returns at run time, not on a view passed in; the
 * ViewTransitionRunnable owner only supplies the activity.
 */
package com.velmetec.apptronic;

import android.view.View;

/**
 * Visually activates view after transition
 */	
	class ShowActivatedViewRunnable implements Runnable {
		final ViewTransitionRunnable owner;

		ShowActivatedViewRunnable(final ViewTransitionRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Shows the activated view first, then raises it above its sibling views.
			AppActivity.getCurrentMainView(owner.activity).setVisibility(View.VISIBLE);
			AppActivity.getCurrentMainView(owner.activity).bringToFront();
		}
	}
