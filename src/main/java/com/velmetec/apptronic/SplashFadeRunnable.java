/*
 * Each run is one step of the splash fade. The first step, at alpha 256, starts the current stream
 * if it is an audio stream and shows its name. Every step lowers the alpha by 8 and applies it to
 * the splash view. The step that reaches 0 hides the splash, recycles its bitmap, refreshes and
 * shows the ad view and cancels the ConfigurationThread owner.
 */
package com.velmetec.apptronic;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velmetec.apptronic.ui.LiquidAd;

/**
 * Statemachine for processing image fades during transitions.
 * Special processing for starting streams.
 *
 */		
	class SplashFadeRunnable implements Runnable {
		final ConfigurationThread owner;

		SplashFadeRunnable(final ConfigurationThread owner) {
			this.owner = owner;
		}

		/**
		 * Each run lowers splashAlpha by 8, so a fade starting at 256 ends after 32 runs.
		 */
		@Override
		public void run() {			
			// At the start of the fade, starts the selected audio stream
			if (	AppActivity.getSplashAlpha(owner.activity) == 256 &&
					owner.activity.getStreamlist() != null &&
					owner.activity.currentStreamIndex == -1) {
				// Runs only on the first step while no stream is current; the stream index must be
				// valid in getStreams().
				Configuration.Stream stream = owner.activity.getStreamlist().getStreams().get(owner.activity.getCurrentStreamIndex());

				// Only audio streams are started here; other mimetypes just fade.
				if ("audio/stream".equals(stream.getMimetype())) {
					// The name is shown only while the root layout is visible, 115 pixels below
					// the center of the screen.
					if (AppActivity.getRootLayout(owner.activity) != null && AppActivity.getRootLayout(owner.activity).getVisibility() == View.VISIBLE) {
						Toast toast = Toast.makeText (owner.activity, stream.getName(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 115);
						toast.show();
					}
					// Streaming starts whether or not the toast was shown.
					AppActivity.startStreaming (owner.activity, owner.activity.getCurrentStreamIndex(), "streamlist");
				}
			}
			
			// Reaching exactly 0 needs a start that is a multiple of 8, such as 256; negative
			// values match neither branch.
			AppActivity.setSplashAlpha (owner.activity, AppActivity.getSplashAlpha(owner.activity) - 8);
			
			if (AppActivity.getSplashAlpha(owner.activity) > 0) {
				// Minus 1 keeps the value within the 0-255 range of setAlpha: 248 gives 247, and
				// the last step, 8, gives 7.
				AppActivity.getSplashView(owner.activity).setAlpha (AppActivity.getSplashAlpha(owner.activity) - 1);
			} else if (AppActivity.getSplashAlpha(owner.activity) == 0) {
				// Hidden before its bitmap is recycled so the recycled bitmap is not drawn; the
				// drawable must be a BitmapDrawable.
				AppActivity.getSplashView(owner.activity).setVisibility (View.GONE);
				((BitmapDrawable) AppActivity.getSplashView(owner.activity).getDrawable()).getBitmap().recycle();

				// Once the splash is gone, the ad view gets a button-zone refresh and is raised
				// above its siblings.
				if (AppActivity.getWidespaceView(owner.activity) != null) {
					AppActivity.getWidespaceView(owner.activity).update(LiquidAd.ZoneType.BUTTON);
					AppActivity.getWidespaceView(owner.activity).setVisibility(View.VISIBLE);
					AppActivity.getWidespaceView(owner.activity).bringToFront();
				}
				
				// Interrupts the ConfigurationThread owner through its cancel.
				owner.cancel();
			}		
		}
	}
