/*
 * Holds UI flags that several threads read and write, as volatile fields. The progress display
 * shows while any of splash waiting, page loading or stream opening is set, and the three setters
 * ask the activity to update it only when that combined answer flips.
 */
package com.velmetec.apptronic.ui;

import com.velmetec.apptronic.AppActivity;

/**
 * The state of the user interface: whether the app is initialized, the splash
 * screen is closed, and whether the progress display has to be shown
 */
public class UIState {
	private final AppActivity activity;

	private volatile boolean initialized;
	private volatile boolean splashClosed;
	private volatile boolean splashWaiting;
	private volatile boolean pageLoading;
	private volatile boolean streamOpening;

	public UIState(AppActivity activity) {
		this.activity = activity;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isSplashClosed() {
		return splashClosed;
	}

	public void setSplashClosed(boolean splashClosed) {
		this.splashClosed = splashClosed;
	}

	public void setSplashWaiting(boolean splashWaiting) {
		// The answer before the change is taken first so progressChanged can compare. Example:
		// with streamOpening already true, setting pageLoading true keeps the answer true and
		// calls nothing; the display goes only once both are cleared.
		boolean visibility = getProgressVisibility();
		this.splashWaiting = splashWaiting;
		progressChanged(visibility);
	}

	public boolean isPageLoading() {
		return pageLoading;
	}

	public void setPageLoading(boolean pageLoading) {
		boolean visibility = getProgressVisibility();
		this.pageLoading = pageLoading;
		progressChanged(visibility);
	}

	public void setStreamOpening(boolean streamOpening) {
		boolean visibility = getProgressVisibility();
		this.streamOpening = streamOpening;
		progressChanged(visibility);
	}

	public boolean getProgressVisibility() {
		return splashWaiting || pageLoading || streamOpening;
	}

	private void progressChanged(boolean oldVisibility) {
		if (oldVisibility != getProgressVisibility()) {
			activity.updateProgressDisplay();
		}
	}
}
