/*
 * Gives the current main view the screen: the button bar goes to GONE, the ad view, when there is
 * one, is stopped, set to GONE and its ad hidden, and then the main view is raised.
 * ShowButtonBarRunnable undoes these steps, and both change views, so they belong on the UI
 * thread.
 */
package com.velmetec.apptronic;

import android.view.View;

/**
 * Hides the button bar and ads and brings the current view to front
 *
 */	
	class HideButtonBarRunnable implements Runnable {
		/**
		 * Only owner.activity is used.
		 */
		final StreamServiceConnection owner;

		HideButtonBarRunnable(StreamServiceConnection owner) {
			this.owner = owner;
		}

		public void run() {
			// The bar is looked up by resource name through getResourceId.
			owner.activity.findViewById(AppActivity.getResourceId("id.ButtonBar_LinearLayout")).setVisibility(View.GONE);

			// Stop and hide ads
			if (AppActivity.getWidespaceView(owner.activity) != null) {
				// The null check covers layouts without an ad view; the view is looked up again
				// for each call.
				AppActivity.getWidespaceView(owner.activity).stop ();
				AppActivity.getWidespaceView(owner.activity).setVisibility(View.GONE);
				AppActivity.getWidespaceView(owner.activity).hideAd();
			}
			
			// After the bar and ads are hidden, the current view is raised and the root layout
			// redrawn.
			AppActivity.getCurrentMainView(owner.activity).bringToFront();
			AppActivity.getRootLayout(owner.activity).invalidate();

		}
	}
