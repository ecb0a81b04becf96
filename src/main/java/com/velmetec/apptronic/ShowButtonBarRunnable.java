/*
 * Brings back the button bar and ad view that HideButtonBarRunnable removed, refreshes the button
 * ad zone unless a map page is showing, and then raises the current main view and redraws the root
 * layout.
 */
package com.velmetec.apptronic;

import android.view.View;

import com.velmetec.apptronic.ui.AppView;
import com.velmetec.apptronic.ui.LiquidAd;

/**
 * Shows the button bar and ads and brings the current view to front
 *
 */	
	class ShowButtonBarRunnable implements Runnable {
		/**
		 * Only owner.activity is used.
		 */
		final StreamServiceConnection owner;

		ShowButtonBarRunnable(StreamServiceConnection owner) {
			this.owner = owner;
		}

		public void run() {
			// Reverses HideButtonBarRunnable: the bar is shown again before the ads are restored.
			owner.activity.findViewById(AppActivity.getResourceId("id.ButtonBar_LinearLayout")).setVisibility(View.VISIBLE);

			// Show ads again; they are not refreshed while the map view is shown
			if (AppActivity.getWidespaceView(owner.activity) != null) {
				// The ad view is shown even on the map view; only its refresh is skipped there.
				AppActivity.getWidespaceView(owner.activity).setVisibility(View.VISIBLE);
				
				// Only an AppView whose URL ends in "#mapview" skips the refresh; any other view
				// refreshes the button zone.
				if (AppActivity.getCurrentMainView(owner.activity) instanceof AppView && ((AppView) AppActivity.getCurrentMainView(owner.activity)).getUrl().endsWith("#mapview")) {
					// Do nothing
				} else 
				AppActivity.getWidespaceView(owner.activity).update (LiquidAd.ZoneType.BUTTON);
			}

			// Runs after the ad view is shown again, like the last steps of HideButtonBarRunnable.
			AppActivity.getCurrentMainView(owner.activity).bringToFront();
			AppActivity.getRootLayout(owner.activity).invalidate();

		}
	}
