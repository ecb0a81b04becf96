// Plain stand-in for the display ad SDK (com.widespace) so the project's code can run;
// no ad is ever fetched or shown.
package com.widespace;

/**
 * Facts about the ad an ad space holds (all 0 when there is no ad).
 */
public class AdInfo {

	public enum AdType {
		BANNER, SPLASH
	}

	private final int updateFrequency;
	private final int adLayoutWidth;
	private final int adLayoutHeight;

	public AdInfo(int updateFrequency, int adLayoutWidth, int adLayoutHeight) {
		this.updateFrequency = updateFrequency;
		this.adLayoutWidth = adLayoutWidth;
		this.adLayoutHeight = adLayoutHeight;
	}

	public int getUpdateFrequency() {
		return updateFrequency;
	}

	public int getAdLayoutWidth() {
		return adLayoutWidth;
	}

	public int getAdLayoutHeight() {
		return adLayoutHeight;
	}
}
