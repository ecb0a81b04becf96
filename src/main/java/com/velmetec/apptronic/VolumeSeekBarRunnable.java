/*
 * Reads the music stream's maximum and current volume from AudioManager and puts them on the
 * activity's volume seek bar; the InitializeUIRunnable owner supplies the activity.
 */
package com.velmetec.apptronic;

import android.content.Context;
import android.media.AudioManager;

/**
 * Initializes volume slider position and range
 *
 */
	class VolumeSeekBarRunnable implements Runnable { 
		final InitializeUIRunnable owner;

		VolumeSeekBarRunnable(final InitializeUIRunnable owner) { 
			this.owner = owner;
		}

		public void run() {
			// The slider uses the music stream's own scale, for example 0 to 15 when its maximum
			// is 15.
			AudioManager audioManager = (AudioManager) owner.activity.getSystemService (Context.AUDIO_SERVICE); 
			int maxVolume = audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
			// The current level already lies within 0 and maxVolume.
			int setVolume = audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
			
			// Max is set before progress so setProgress is not clamped against an older, smaller
			// max.
			AppActivity.getVolumeSeekBar(owner.activity).setMax (maxVolume);
			AppActivity.getVolumeSeekBar(owner.activity).setProgress (setVolume);
		}
	}
