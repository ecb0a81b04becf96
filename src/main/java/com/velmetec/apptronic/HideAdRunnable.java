/*
 * Stops the ad view returned by getWidespaceView and hides its ad; the ActivatePageRunnable owner
 * only supplies the activity.
 */
package com.velmetec.apptronic;

/**
 * Stops and hides the advertising view
 */	
	class HideAdRunnable implements Runnable {
		final ActivatePageRunnable owner;

		HideAdRunnable(ActivatePageRunnable owner) {
			this.owner = owner;
		}

		public void run() {
			// Stops the ad view first, then hides its ad.
			AppActivity.getWidespaceView(owner.activity).stop();
			// getWidespaceView must return a view here, since there is no null check.
			AppActivity.getWidespaceView(owner.activity).hideAd();
		}
	}
