/*
 * Runs fetchCurrentConfiguration for the current configuration's id on a background thread, and
 * cancel interrupts it.
 */
package com.velmetec.apptronic;

/**
 * Fetches the current configuration in a separate thread
 *
 */	
	class ConfigurationThread extends Thread {
		final AppActivity activity;

		ConfigurationThread(AppActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// AppActivity.configuration must be set before this thread starts, or getId throws.
			activity.fetchCurrentConfiguration(AppActivity.configuration.getId());
		}

		/**
		 * Only sets the interrupt flag; the fetch stops early only if it checks that flag or
		 * blocks interruptibly.
		 */
		void cancel() {
			interrupt();
		}
	}
