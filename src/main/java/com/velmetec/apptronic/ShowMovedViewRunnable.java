/*
 * Same steps as ShowActivatedViewRunnable, but the activity is reached through a
 * MoveToRightRunnable; it always acts on the current main view.
 */
package com.velmetec.apptronic;

import android.view.View;

/**
 * Visually activates view after transition
 */	
	class ShowMovedViewRunnable implements Runnable {
		final MoveToRightRunnable owner;

		ShowMovedViewRunnable(final MoveToRightRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Made visible first, then raised so it is drawn above its siblings.
			AppActivity.getCurrentMainView(owner.activity).setVisibility(View.VISIBLE);
			AppActivity.getCurrentMainView(owner.activity).bringToFront();
		}
	}
