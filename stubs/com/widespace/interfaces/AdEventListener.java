// Plain stand-in for the display ad SDK (com.widespace) so the project's code can run;
// no ad is ever fetched or shown.
package com.widespace.interfaces;

import com.widespace.AdInfo.AdType;
import com.widespace.AdSpace;

/**
 * Ad life cycle callbacks of an ad space.
 */
public interface AdEventListener {

	void onAdClosed(AdSpace adSpace, AdType adType);

	void onAdClosing(AdSpace adSpace, AdType adType);

	void onAdLoaded(AdSpace adSpace, AdType adType);

	void onAdLoading(AdSpace adSpace);

	void onNoAdRecieved(AdSpace adSpace);

	void onPrefetchAd(AdSpace adSpace, AdSpace.PrefetchStatus prefetchStatus);
}
