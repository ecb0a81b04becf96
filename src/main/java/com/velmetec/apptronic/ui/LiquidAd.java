/*
 * Maps the older ad calls onto AdSpace: the constructor passes the sid and both auto flags
 * straight on, update ignores its zone type because runAd takes none, and hideAd uses GONE so the
 * view also gives up its layout space.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.view.View;

import com.widespace.AdSpace;

/**
 * Plain stand-in for the older ad view that the older runnables
 * (SplashFadeRunnable, HideAdRunnable, ...) drive: an AdSpace under the older
 * names. update runs an ad, stop closes it, hideAd hides the view.
 */
public class LiquidAd extends AdSpace {

	public enum ZoneType {
		BUTTON
	}

	public LiquidAd(Context context, String sid, boolean autoUpdate,
			boolean autoStart) {
		super(context, sid, autoUpdate, autoStart);
	}

	public void update(ZoneType zoneType) {
		runAd();
	}

	public void stop() {
		closeAd();
	}

	public void hideAd() {
		setVisibility(View.GONE);
	}
}
