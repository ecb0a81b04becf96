// Plain stand-in for the preroll ad SDK (com.ois.android) so the project's code can run;
// no ad is ever fetched or shown.
package com.ois.android;

import android.content.Context;
import android.view.ViewGroup;

import com.ois.android.controller.OISinstreamController;

/**
 * Entry point of the preroll ad SDK: hands out the instream controller for a video container.
 */
public class OIS {

	public OIS(Context context) {
	}

	public OISinstreamController instreamController(ViewGroup container) {
		return new OISinstreamController();
	}
}
