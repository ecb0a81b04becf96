/*
 * Shows a given error string as a long Toast on the activity; AdCloseTimerTask also reaches the
 * activity through this object.
 */
package com.velmetec.apptronic;

import android.widget.Toast;

/**
 * Displays error message (Toast)
 */	

	class ErrorToastRunnable implements Runnable {
		/**
		 * Read by AdCloseTimerTask and its runnable through owner.activity.
		 */
		final AppActivity activity;
		private final String error;

		ErrorToastRunnable(AppActivity activity, String error) {
			this.activity = activity;
			this.error = error;
		}

		public void run() {
			// Needs a Looper thread such as the UI thread; LENGTH_LONG keeps the error visible
			// longer.
			Toast.makeText (
				activity,
				error,
				Toast.LENGTH_LONG ).show();
		}
	}
