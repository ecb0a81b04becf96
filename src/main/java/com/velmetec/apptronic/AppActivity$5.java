package com.velmetec.apptronic;

/**
 * Fetches the current configuration in a separate thread
 *
 */	
	class AppActivity$5 extends Thread {
		final AppActivity activity;

		AppActivity$5(AppActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// AppActivity.configuration must be set before this thread starts, or getId throws.
			activity.fetchCurrentConfiguration(AppActivity.configuration.getId());
		}

		void cancel() {
			interrupt();
		}
	}
