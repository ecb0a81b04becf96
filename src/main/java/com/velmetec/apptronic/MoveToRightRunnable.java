/*
 * Passes a fixed pair of views to moveToRight; ShowMovedViewRunnable reaches the activity through
 * this object.
 */
package com.velmetec.apptronic;

import android.view.View;

/**
 * Moves the next view in, replacing the current view
 */		
	class MoveToRightRunnable implements Runnable {
		/**
		 * Read by ShowMovedViewRunnable through its owner.
		 */
		final AppActivity activity;
		private final View nextView;
		private final View currentView;

		MoveToRightRunnable(AppActivity activity, final View nextView, final View currentView) {
			this.activity = activity;
			this.nextView = nextView;
			this.currentView = currentView;
		}

		@Override
		public void run() {
			// Argument order matters: the incoming view goes first and the view being replaced
			// second.
			activity.moveToRight(nextView, currentView);
		}
	}
