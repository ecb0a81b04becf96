/*
 * Binding callbacks for the stream service: on connect the bound StreamService is stored in the
 * activity and the activity becomes its listener, and on disconnect the reference is cleared.
 * HideButtonBarRunnable and ShowButtonBarRunnable reach the activity through this object.
 */
package com.velmetec.apptronic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velmetec.spodtronic.StreamService;

/**
 * Stream Service Connection
 * Registers the activity as the StreamService listener
 */	
	class StreamServiceConnection implements ServiceConnection {
		final AppActivity activity;

		StreamServiceConnection(AppActivity activity) {
			this.activity = activity;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a StreamService.StreamBinder, so this only works with the
			// in-process StreamService.
			activity.streamService = ((StreamService.StreamBinder) service).getService(); 

			// Called after the field is set, so the listener goes on the same service the activity
			// now holds.
			activity.streamService.setListener (activity);				
		}

		public void onServiceDisconnected(ComponentName name) {
			// Code using streamService must expect null after a disconnect.
			activity.streamService = null;			
		}
	}
