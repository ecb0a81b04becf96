/*
 * Runs one MediaPlayer at a time for the bound activity, which gets the service through
 * StreamBinder and must call setListener before starting or stopping. startPlayer prepares
 * asynchronously and starts a MetadataThread on a second connection to the same url; preparation
 * ends in play, after the video surface is shown for video streams. The volatile player field
 * marks the current player, and every callback gives up once a stop or new start has replaced it.
 */
package com.velmetec.spodtronic;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.Configuration.Stream;
import com.velmetec.apptronic.Configuration.StreamList;

/**
 * Plays the streams with a MediaPlayer, reads the stream's ICY metadata
 * (station name, titles) and reports to the activity
 */
public class StreamService extends Service {
	private static final String TAG = "StreamService";
	private static final String TITLE_START = "StreamTitle='";
	private static final String TITLE_END = "';";

	private final IBinder binder = new StreamBinder();
	private AppActivity listener;
	private StreamList streamlist;
	private Stream stream;
	private volatile MediaPlayer player;
	/**
	 * Set only in play, so pause, resume and redisplay act only on a player that has started.
	 */
	private boolean prepared = false;
	private MetadataThread metadataThread;

	public class StreamBinder extends Binder {
		public StreamService getService() {
			return StreamService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setListener(AppActivity listener) {
		this.listener = listener;
	}

	public void setStreamlist(StreamList streamlist) {
		this.streamlist = streamlist;
	}

	public void startPlayer(final Stream stream) {
		if (player != null) {
			// This ends the old metadata thread, releases the old player and reports STOPPED
			// before the new PREPARING.
			stopPlayer();
		}
		this.stream = stream;

		final MediaPlayer mp = new MediaPlayer();
		// Assigned before preparing so the callbacks below can tell whether mp is still the
		// current player.
		player = mp;
		prepared = false;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer preparedPlayer) {
				if (isVideo()) {
					// the video surface is waited for off the main thread
					new Thread() {
						@Override
						public void run() {
							// When showVideo fails, because no surface came or the player was
							// stopped or replaced, playback is not started.
							if (showVideo(mp)) {
								play(mp);
							}
						}
					}.start();
				} else {
					play(mp);
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer errorPlayer, int what, int extra) {
				listener.handleStreamError(new Exception("media player error "
						+ what + "/" + extra));
				// Returning true marks the error handled, so MediaPlayer does not go on to call an
				// OnCompletionListener.
				return true;
			}
		});
		try {
			mp.setDataSource(stream.getUrl());
			mp.prepareAsync();
		} catch (Exception e) {
			listener.handleStreamError(new StreamStartException(
					"stream " + stream.getUrl() + " not opened", e));
			return;
		}
		listener.setPlayerState(AppActivity.PLAYER_STATE_PREPARING);
		metadataThread = new MetadataThread(stream.getUrl());
		metadataThread.start();
	}

	public void stopPlayer() {
		if (metadataThread != null) {
			metadataThread.end();
			metadataThread = null;
		}
		if (player != null) {
			MediaPlayer mp = player;
			// Cleared before release so a prepare or video thread still running finds a different
			// player and does nothing.
			player = null;
			prepared = false;
			mp.release();
		}
		listener.setPlayerState(AppActivity.PLAYER_STATE_STOPPED);
	}

	public void fadeVolume() {
		if (player != null) {
			player.setVolume(0.1f, 0.1f);
		}
	}

	public void raiseVolume() {
		if (player != null) {
			player.setVolume(1.0f, 1.0f);
		}
	}

	public void pauseStreaming() {
		if (player != null && prepared) {
			player.pause();
		}
	}

	public void resumeStreaming() {
		if (player != null && prepared) {
			player.start();
		}
	}

	/**
	 * Shows a playing video again on the activity's video surface
	 */
	public void redisplay() {
		final MediaPlayer mp = player;
		if (mp != null && prepared && isVideo()) {
			new Thread() {
				@Override
				public void run() {
					showVideo(mp);
				}
			}.start();
		}
	}

	private boolean isVideo() {
		return "video/stream".equals(stream.getMimetype());
	}

	/**
	 * Waits for the video surface and shows the player's video on it; false
	 * if the player was stopped meanwhile
	 */
	private boolean showVideo(MediaPlayer mp) {
		SurfaceHolder holder = listener.getVideoSurface();
		if (holder == null || mp != player) {
			return false;
		}
		try {
			mp.setDisplay(holder);
			listener.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
			return true;
		} catch (IllegalStateException e) {
			Log.d(TAG, "player stopped while showing the video", e);
			return false;
		}
	}

	private void play(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		prepared = true;
		mp.start();
		listener.setPlayerState(AppActivity.PLAYER_STATE_PLAYING);
	}

	/**
	 * Reads an ICY stream: metaint audio bytes, a length byte L, L*16 bytes
	 * of metadata, and so on; reports changed titles to the listener
	 */
	void readMetadata(InputStream in, int metaint) throws IOException {
		// Example: metaint 16000 and a length byte 2 read 16000 audio bytes, which are dropped,
		// then 32 metadata bytes; a length byte 0 means no metadata this round, so at most 4080
		// bytes come per block. The interrupt flag is checked only between rounds, so end also
		// disconnects, making a blocked read throw to run.
		DataInputStream data = new DataInputStream(in);
		byte[] audio = new byte[metaint];
		String lastTitle = null;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				data.readFully(audio);
				byte[] block = new byte[data.readUnsignedByte() * 16];
				data.readFully(block);
				if (block.length > 0) {
					String title = parseStreamTitle(block);
					// Only a title different from the last one reaches the listener, so repeated
					// blocks don't repeat it.
					if (title != null && !title.equals(lastTitle)) {
						lastTitle = title;
						listener.handleNewTitle(title);
					}
				}
			}
		} catch (EOFException e) {
			Log.d(TAG, "end of stream");
		}
	}

	/**
	 * The title in a metadata block (StreamTitle='...';), null if none
	 */
	static String parseStreamTitle(byte[] block) {
		// Example: StreamTitle='Artist - Song';StreamUrl=''; gives Artist - Song; the title ends
		// at the first "';" after its start.
		String text = new String(block, StandardCharsets.UTF_8);
		int start = text.indexOf(TITLE_START);
		if (start < 0) {
			return null;
		}
		start += TITLE_START.length();
		int end = text.indexOf(TITLE_END, start);
		if (end < 0) {
			return null;
		}
		return text.substring(start, end);
	}

	/**
	 * Reads the station name and the titles of a stream over its own
	 * connection
	 */
	private class MetadataThread extends Thread {
		private final String url;
		private HttpURLConnection connection;
		private boolean ended = false;

		MetadataThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url)
						.openConnection();
				// Icy-MetaData 1 asks the server to interleave metadata and send icy-metaint;
				// without that header only the station name is read.
				c.setRequestProperty("Icy-MetaData", "1");
				c.setRequestProperty("User-Agent", AppActivity.streamUserAgent);
				// Published under the lock end holds, so either end sees the connection and
				// disconnects it, or run sees ended and returns; openConnection alone doesn't
				// connect, the first getHeaderField does.
				synchronized (this) {
					if (ended) {
						return;
					}
					connection = c;
				}
				try {
					String name = c.getHeaderField("icy-name");
					if (name != null) {
						listener.handleStationName(name);
					}
					String metaint = c.getHeaderField("icy-metaint");
					if (metaint != null) {
						readMetadata(c.getInputStream(),
								Integer.parseInt(metaint.trim()));
					}
				} finally {
					c.disconnect();
				}
			} catch (Exception e) {
				// After end, the disconnect makes reads fail, and that expected exception is not
				// logged.
				if (!ended) {
					Log.w(TAG, "metadata of " + url + " not read", e);
				}
			}
		}

		synchronized void end() {
			ended = true;
			interrupt();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
