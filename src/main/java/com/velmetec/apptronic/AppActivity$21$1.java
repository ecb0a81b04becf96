package com.velmetec.apptronic;

import android.view.View;

/**
 * Visually activates view after transition
 */	
	class AppActivity$21$1 implements Runnable {
		final AppActivity$21 owner;

		AppActivity$21$1(final AppActivity$21 owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Shows the activated view first, then raises it above its sibling views.
			AppActivity.getCurrentMainView(owner.activity).setVisibility(View.VISIBLE);
			AppActivity.getCurrentMainView(owner.activity).bringToFront();
		}
	}
