/*
 * Runs activity.initializeUI from a Runnable; VolumeSeekBarRunnable reaches the activity through
 * its activity field.
 */
package com.velmetec.apptronic;

/**
 * Initializes the user interface
 *
 */
	class InitializeUIRunnable implements Runnable {
		final AppActivity activity;

		InitializeUIRunnable(final AppActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// Runs initializeUI on whichever thread executes this Runnable; repeated runs call it
			// again.
			activity.initializeUI();
		}
	}
