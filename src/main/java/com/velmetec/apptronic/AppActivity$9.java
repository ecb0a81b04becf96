package com.velmetec.apptronic;

/**
 * Initializes the user interface
 *
 */
	class AppActivity$9 implements Runnable {
		final AppActivity activity;

		AppActivity$9(final AppActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// Runs initializeUI on whichever thread executes this Runnable; repeated runs call it
			// again.
			activity.initializeUI();
		}
	}
