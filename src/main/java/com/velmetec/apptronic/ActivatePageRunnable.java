/*
 * Wraps a single call to activatePage in a Runnable, so a page switch can be handed to another
 * thread or queue.
 */
package com.velmetec.apptronic;

/**
 * Activates the page of the given button
 */		
	class ActivatePageRunnable implements Runnable {
		/**
		 * HideAdRunnable reaches the activity through this field.
		 */
		final AppActivity activity;
		private final int buttonId;

		ActivatePageRunnable(AppActivity activity, int buttonId) {
			this.activity = activity;
			this.buttonId = buttonId;
			}

		public void run() {
			// buttonId is fixed at construction, so every run activates the same page.
			activity.activatePage (buttonId);
			}

	}
