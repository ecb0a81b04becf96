// Plain stand-in for the maps renderer SDK (com.google.android.maps) so the project's code can run;
// no map is ever fetched or shown.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that may hold a {@link MapView}.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
