/*
 * Each run posts an AdCloseVisibilityRunnable with the closable flag to the UI thread of the
 * activity reached through the ErrorToastRunnable owner.
 */
package com.velmetec.apptronic;

import java.util.TimerTask;

	/**
	 * Timer tasks run off the UI thread, so the visibility change is posted to it.
	 */
	class AdCloseTimerTask extends TimerTask {
		/**
		 * Only its activity is used, and AdCloseVisibilityRunnable reads it through this field.
		 */
		final ErrorToastRunnable owner;
		private final boolean closable;

		AdCloseTimerTask(ErrorToastRunnable owner, boolean closable) {
			this.owner = owner;
			this.closable = closable;
		}

		public void run() {
			owner.activity.runOnUiThread(new AdCloseVisibilityRunnable(this, closable));
		}
	}
