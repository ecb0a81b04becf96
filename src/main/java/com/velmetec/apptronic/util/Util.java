/*
 * Static helpers for files: fetchFile makes a conditional GET and wraps the answer in an
 * HttpResult, getFilename derives a bundled asset's name, and loadBitmap decodes stored bytes into
 * a drawable. A caller keeps the Last-Modified text of one fetch and passes it into the next, so
 * an unchanged file costs only a 304 answer.
 */
package com.velmetec.apptronic.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class Util {
	private static final String TAG = "Util";

	/**
	 * The answer to a file request: not modified, or the file's content
	 */
	public static class HttpResult {
		private final boolean notModified;
		private final InputStream in;
		private final String lastmodified;

		HttpResult(boolean notModified, InputStream in, String lastmodified) {
			this.notModified = notModified;
			this.in = in;
			this.lastmodified = lastmodified;
		}

		public boolean isNotModified() {
			return notModified;
		}

		public InputStream getIn() {
			return in;
		}

		public String getLastmodified() {
			return lastmodified;
		}
	}

	/**
	 * The asset name of a url's bundled copy: the name plus the url's
	 * extension
	 */
	public static String getFilename(String name, String url) {
		// Example: name logo with a url ending /img/title.png gives logo.png; one ending
		// /img/title, with no dot after the last slash, gives just logo.
		String file = url.substring(url.lastIndexOf('/') + 1);
		int dot = file.lastIndexOf('.');
		return dot >= 0 ? name + file.substring(dot) : name;
	}

	public static BitmapDrawable loadBitmap(Resources resources, byte[] blob) {
		if (blob == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
	}

	/**
	 * Fetches a file, if modified since lastmodified (if given); null if the
	 * file can't be had
	 */
	public static HttpResult fetchFile(String url, String lastmodified) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			if (lastmodified != null) {
				connection.setRequestProperty("If-Modified-Since", lastmodified);
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// A 304 carries no body, so in stays null and the caller's own date is handed
				// back.
				return new HttpResult(true, null, lastmodified);
			}
			if (status == HttpURLConnection.HTTP_OK) {
				// The caller reads the body from this stream; the connection is left open for it.
				return new HttpResult(false, connection.getInputStream(),
						connection.getHeaderField("Last-Modified"));
			}
			// Any other status, such as 404, and any IOException both end in null, so null means
			// only that the file could not be had.
			Log.w(TAG, url + " answered " + status);
		} catch (IOException e) {
			Log.w(TAG, url + " not available", e);
		}
		return null;
	}
}
