package com.velmetec.apptronic;

/**
 * Stops and hides the advertising view
 */	
	class AppActivity$28$1 implements Runnable {
		final AppActivity$28 owner;

		AppActivity$28$1(AppActivity$28 owner) {
			this.owner = owner;
		}

		public void run() {
			// Stops the ad view first, then hides its ad.
			AppActivity.getWidespaceView(owner.activity).stop();
			AppActivity.getWidespaceView(owner.activity).hideAd();
		}
	}
