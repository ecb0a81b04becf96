/*
 * Calls scroll on the activity's ticker view, reached through its StopLoadingRunnable owner.
 */
package com.velmetec.apptronic;

import android.content.pm.ActivityInfo;

/**
 * Scrolls the ticker when the activity is in portrait orientation
 */	
	class TickerScrollRunnable implements Runnable {
		final StopLoadingRunnable owner;

		TickerScrollRunnable(final StopLoadingRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Scrolls only when portrait was requested; any other requested orientation leaves the
			// ticker alone.
			if (owner.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// getRequestedOrientation gives the orientation that was requested, not the
				// current one, so an unspecified request never scrolls.
				AppActivity.getTickerView(owner.activity).scroll();
			}
		}
	}
