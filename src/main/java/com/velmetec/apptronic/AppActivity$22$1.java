package com.velmetec.apptronic;

import android.view.View;

/**
 * Visually activates view after transition
 */	
	class AppActivity$22$1 implements Runnable {
		final AppActivity$22 owner;

		AppActivity$22$1(final AppActivity$22 owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Made visible first, then raised so it is drawn above its siblings.
			AppActivity.getCurrentMainView(owner.activity).setVisibility(View.VISIBLE);
			AppActivity.getCurrentMainView(owner.activity).bringToFront();
		}
	}
