/*
 * Sets the ad close view visible or invisible, reaching the activity through its AdCloseTimerTask
 * owner and that task's own owner.
 */
package com.velmetec.apptronic;

import android.view.View;

/**
 * Visually indicates close button on ad holder
 */	
	class AdCloseVisibilityRunnable implements Runnable {
		final AdCloseTimerTask owner;
		/**
		 * True shows the close view and false hides it.
		 */
		private final boolean closable;

		AdCloseVisibilityRunnable(AdCloseTimerTask owner, boolean closable) {
			this.owner = owner;
			this.closable = closable;
		}

		public void run() {
			// INVISIBLE rather than GONE keeps the close button's space, so the layout does not
			// shift.
			AppActivity.getAdCloseView(owner.owner.activity).setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
		}
	}
