// Plain stand-in for the display ad SDK (com.widespace) so the project's code can run;
// no ad is ever fetched or shown.
package com.widespace;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.widespace.interfaces.AdErrorEventListener;
import com.widespace.interfaces.AdEventListener;

/**
 * An ad space for one ad slot (sid). No ad is ever had: running it reports that no ad was received.
 */
public class AdSpace extends View {

	private static final String TAG = "AdSpace";

	public enum PrefetchStatus {
		SUCCESS, FAILED
	}

	private String sid;
	private AdEventListener adEventListener;
	private AdErrorEventListener adErrorEventListener;

	public AdSpace(Context context, String sid, boolean autoUpdate, boolean autoStart) {
		super(context);
		this.sid = sid;
	}

	public void setAdEventListener(AdEventListener adEventListener) {
		this.adEventListener = adEventListener;
	}

	public void setAdErrorEventListener(AdErrorEventListener adErrorEventListener) {
		this.adErrorEventListener = adErrorEventListener;
	}

	public void runAd() {
		Log.d(TAG, "no ad for sid " + sid);
		adEventListener.onNoAdRecieved(this);
	}

	public void closeAd() {
	}

	public void setSID(String sid) {
		this.sid = sid;
	}

	public String getSID() {
		return sid;
	}

	public boolean isPaused() {
		return false;
	}

	public AdInfo getCurrentAdInfo() {
		return new AdInfo(0, 0, 0);
	}
}
