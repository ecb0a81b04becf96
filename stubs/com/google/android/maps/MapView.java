// Plain stand-in for the maps renderer SDK (com.google.android.maps) so the project's code can run;
// no map is ever fetched or shown.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

/**
 * A map area that draws only a plain background colour and keeps the display settings it is given.
 */
public class MapView extends ViewGroup {

	public enum ReticleDrawMode {
		DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
	}

	private boolean traffic;
	private boolean satellite;
	private boolean streetView;
	private boolean builtInZoomControls;
	private ReticleDrawMode reticleDrawMode;

	/**
	 * The API key is ignored and only a light grey background is drawn, unlike the Google Maps
	 * add-on's MapView, which fetches and draws map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
	}

	public void setStreetView(boolean streetView) {
		this.streetView = streetView;
	}

	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	public void setReticleDrawMode(ReticleDrawMode reticleDrawMode) {
		this.reticleDrawMode = reticleDrawMode;
	}
}
