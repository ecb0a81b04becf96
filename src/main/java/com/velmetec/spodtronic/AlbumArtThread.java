/*
 * Polls covers on its own thread: setMetadata and end change the shared fields under lock and
 * notify, while run wakes on that or after 10 seconds, copies id and metadata under the lock and
 * fetches outside it, so callers never wait on the network. The last Last-Modified is kept between
 * rounds and cleared on each stream change, so a new stream's cover is always fetched in full.
 */
package com.velmetec.spodtronic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.Configuration.StreamMetaData;
import com.velmetec.apptronic.util.Util;
import com.velmetec.apptronic.util.Util.HttpResult;

/**
 * Fetches the cover of the playing stream's current title when the stream
 * changes and every 10 seconds after, and hands new covers to the activity
 */
public class AlbumArtThread extends Thread {
	private static final long INTERVAL = 10000;

	private final AppActivity activity;
	private final Object lock = new Object();
	private int streamId = 0;
	private StreamMetaData metadata = null;
	private boolean changed = false;
	private boolean ended = false;

	public AlbumArtThread(AppActivity activity) {
		this.activity = activity;
	}

	/**
	 * The stream whose cover is fetched; 0 and null for none
	 */
	public void setMetadata(int streamId, StreamMetaData metadata) {
		synchronized (lock) {
			// Metadata is compared by reference, so only a different object counts as a change.
			if (streamId == this.streamId && metadata == this.metadata) {
				return;
			}
			this.streamId = streamId;
			this.metadata = metadata;
			changed = true;
			lock.notify();
		}
	}

	public void end() {
		synchronized (lock) {
			ended = true;
			lock.notify();
		}
	}

	@Override
	public void run() {
		String lastmodified = null;
		while (true) {
			int id;
			StreamMetaData data;
			synchronized (lock) {
				if (!changed && !ended) {
					try {
						// With no metadata the wait has no timeout; with metadata it returns after
						// 10 s at most, and a timeout leaves changed false so the same stream is
						// polled again.
						lock.wait(metadata == null ? 0 : INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (ended) {
					return;
				}
				if (changed) {
					changed = false;
					lastmodified = null;
				}
				id = streamId;
				data = metadata;
			}
			if (data != null && data.getCover() != null) {
				lastmodified = fetchCover(id, data.getCover(), lastmodified);
			}
		}
	}

	/**
	 * Hands the cover to the activity if it was modified; returns the
	 * lastmodified to ask with next time
	 */
	private String fetchCover(int id, String url, String lastmodified) {
		HttpResult result = Util.fetchFile(url, lastmodified);
		if (result == null || result.isNotModified()) {
			return lastmodified;
		}
		Bitmap cover = BitmapFactory.decodeStream(result.getIn());
		// The id read under the lock goes with the cover, so a fetch that ends after a stream
		// change still names the older stream. A body that doesn't decode is handed over as null.
		activity.setCover(id, cover == null ? null : new BitmapDrawable(
				activity.getResources(), cover));
		return result.getLastmodified();
	}
}
