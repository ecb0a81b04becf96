package com.velmetec.apptronic;

import java.util.TimerTask;

	/**
	 * Timer tasks run off the UI thread, so the visibility change is posted to it.
	 */
	class AppActivity$38$1 extends TimerTask {
		final AppActivity$38 owner;
		private final boolean closable;

		AppActivity$38$1(AppActivity$38 owner, boolean closable) {
			this.owner = owner;
			this.closable = closable;
		}

		public void run() {
			owner.activity.runOnUiThread(new AppActivity$38$1$1(this, closable));
		}
	}
