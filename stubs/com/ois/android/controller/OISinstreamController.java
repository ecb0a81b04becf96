// Plain stand-in for the preroll ad SDK (com.ois.android) so the project's code can run;
// no ad is ever fetched or shown.
package com.ois.android.controller;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Controls prerolls before the content. As there is never an ad to show, it hands straight
 * back to the content through {@link ResponseListener#proceedStart()}.
 */
public class OISinstreamController {

	private static final String TAG = "OISinstreamController";

	/**
	 * Callbacks from the controller to the app playing the content.
	 */
	public interface ResponseListener {

		boolean handleClickThru(String url);

		void didFailLoad();

		void willShowAd();

		void proceedStart();

		void proceedEnd();

		void updateProgress(int durationTime, int positionTime, int bufferPercent);

		void showControls();

		void hideControls();

		void pauseContent(boolean pause);

		void midrollIsActive(boolean active);

		void linearPreparedToPlay();

		int[] updateDimensions(int adWidth, int adHeight);
	}

	/**
	 * The controller's settings: close button delay and the preroll addresses.
	 */
	public static class Config {

		private int linearCloseButtonDelay;
		private final List<String> prerolls = new ArrayList<String>();

		public void setLinearCloseButtonDelay(int seconds) {
			linearCloseButtonDelay = seconds;
		}

		public void clearPrerolls() {
			prerolls.clear();
		}

		public void addPreroll(String url) {
			prerolls.add(url);
		}
	}

	private final Config config = new Config();
	private ResponseListener responseListener;

	public Config config() {
		return config;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public void resize() {
	}

	public void onBeforeContent() {
		Log.d(TAG, "no ad for prerolls " + config.prerolls + ", proceeding to content");
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				responseListener.proceedStart();
			}
		});
	}
}
