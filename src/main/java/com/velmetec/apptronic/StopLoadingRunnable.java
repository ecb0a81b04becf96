/*
 * Stops loading in a view that must be an AppView; TickerScrollRunnable reaches the activity
 * through this object's activity field.
 */
package com.velmetec.apptronic;

import android.view.View;

import com.velmetec.apptronic.ui.AppView;

/**
 * Stops loading of the view's content
 */	
	class StopLoadingRunnable implements Runnable {
		/**
		 * Read by TickerScrollRunnable through its owner.
		 */
		final AppActivity activity;
		private final View view;

		StopLoadingRunnable(AppActivity activity, final View view) {
			this.activity = activity;
			this.view = view;
		}

		/**
		 * The view passed in must be an AppView, or this cast throws ClassCastException.
		 */
		public void run() {
			((AppView) view).stopLoading();
		}
	}
