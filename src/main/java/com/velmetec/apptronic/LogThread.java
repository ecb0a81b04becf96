/*
 * Queues usage events as rows of a SQLite log table, and a background loop uploads them one by one
 * as HTTP GET requests. Button and stream events can be stored and later given a new duration
 * under the same id, while ad events carry their own target address with [uid] replaced. run sends
 * all pending rows and then waits up to the send interval unless trigger or end wakes it. A row is
 * deleted only after the server answers 200, and only if its duration has not changed meanwhile;
 * the first failure ends the round and leaves the remaining rows for the next one.
 */
package com.velmetec.apptronic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velmetec.apptronic.ui.LogView;

/**
 * Keeps button, stream and ad events in the database and sends them to the
 * app's server, every minute and whenever triggered.
 */
public class LogThread extends Thread {

	private static final String TAG = "LogThread";

	/**
	 * Milliseconds, handed to wait between rounds.
	 */
	private static final long SEND_INTERVAL = 60000;

	private static final String TYPE_BUTTON = "button";
	private static final String TYPE_STREAM = "stream";
	private static final String TYPE_AD = "ad";

	private final AppActivity activity;
	private final LogView logView;
	/**
	 * volatile so the loop condition sees a call to end from another thread without holding the
	 * lock.
	 */
	private volatile boolean running = true;
	/**
	 * Guarded by this object's monitor; it keeps a trigger that comes during sendEvents from being
	 * lost.
	 */
	private boolean triggered = false;
	/**
	 * Filled once by getUid, which is synchronized.
	 */
	private String uid = null;

	public LogThread(AppActivity activity, LogView logView) {
		super("LogThread");
		this.activity = activity;
		this.logView = logView;
		// Created in the constructor so store can be used before the thread starts.
		getDb().execSQL("CREATE TABLE IF NOT EXISTS log(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " TYPE TEXT, ITEM INTEGER, DURATION INTEGER, ACTION TEXT, URI TEXT, TIMESTAMP INTEGER)");
	}

	/**
	 * Returns the row id; passing that id back as logId later updates the same row's duration
	 * instead of adding a row.
	 */
	public int addButtonClick(int logId, int buttonId, long seconds) {
		return store(logId, TYPE_BUTTON, buttonId, seconds, null, null);
	}

	public int addStreamEntry(int eventId, int streamId, int seconds, String action) {
		return store(eventId, TYPE_STREAM, streamId, seconds, action, null);
	}

	/**
	 * Always stores a new row with no item or duration; uri must not be null.
	 */
	public void insertAdEvent(String event, URI uri) {
		store(0, TYPE_AD, 0, 0, event, uri.toString().replace("[uid]", getUid()));
	}

	/**
	 * Read from the settings once, or generated and saved there, so later lookups return the same
	 * id.
	 */
	public synchronized String getUid() {
		if (uid == null) {
			uid = activity.getDBUtil().getSetting("uid");
			if (uid == null) {
				uid = UUID.randomUUID().toString();
				activity.getDBUtil().setSetting("uid", uid);
			}
		}
		return uid;
	}

	public synchronized void trigger() {
		triggered = true;
		// Wakes run if it is waiting; the lock is held here, as wait and notify require.
		notify();
	}

	public synchronized void end() {
		running = false;
		notify();
	}

	@Override
	public void run() {
		while (running) {
			sendEvents();
			synchronized (this) {
				// A trigger or an end that came during sendEvents skips the wait, so the next
				// round starts at once or the loop exits.
				if (running && !triggered) {
					try {
						wait(SEND_INTERVAL);
					} catch (InterruptedException e) {
					}
				}
				// Cleared after the wait, so each trigger leads to one extra round at most.
				triggered = false;
			}
		}
	}

	private SQLiteDatabase getDb() {
		return activity.getDBUtil().getDb();
	}

	/** Sets the duration of event id, or stores a new event (again under id if that was sent already). */
	private int store(int id, String type, int item, long duration, String action, String uri) {
		ContentValues values = new ContentValues();
		values.put("DURATION", duration);
		// Id 0 means a new row; any other id tries the duration update first.
		if (id != 0) {
			// Only DURATION changes, e.g. addButtonClick(12, 3, 40) on an existing row 12 sets 40
			// and returns 12.
			if (getDb().update("log", values, "ID=?", new String[] { String.valueOf(id) }) > 0) {
				return id;
			}
			// Row 12 was already sent and deleted, so it is inserted again under the same id and
			// the server receives that id with the new duration.
			values.put("ID", id);
		}
		values.put("TYPE", type);
		values.put("ITEM", item);
		values.put("ACTION", action);
		values.put("URI", uri);
		values.put("TIMESTAMP", System.currentTimeMillis());
		// insert returns -1 on failure, and the cast passes that on to the caller.
		return (int) getDb().insert("log", null, values);
	}

	private void sendEvents() {
		List<String> lines = new ArrayList<String>();
		// Rows are walked by ascending id with one query per row, so rows added during the round
		// are picked up too and no cursor stays open across a request.
		int id = 0;
		while (true) {
			Cursor c = getDb().rawQuery(
					"SELECT ID,TYPE,ITEM,DURATION,ACTION,URI,TIMESTAMP FROM log WHERE ID>? ORDER BY ID LIMIT 1",
					new String[] { String.valueOf(id) });
			try {
				if (!c.moveToNext()) {
					break;
				}
				id = c.getInt(0);
				// A non-200 answer ends the round; this row and all later ones stay queued.
				if (!get(buildUrl(c))) {
					break;
				}
				// a duration set meanwhile keeps the row for the next round
				getDb().delete("log", "ID=? AND DURATION=?",
						new String[] { String.valueOf(id), c.getString(3) });
				// Lines are collected here and only shown after the loop.
				lines.add("sent " + c.getString(1) + " "
						+ (TYPE_AD.equals(c.getString(1)) ? c.getString(4) : c.getInt(2) + " " + c.getLong(3) + "s"));
			} catch (IOException e) {
				Log.d(TAG, "sending log event failed: " + e);
				break;
			} finally {
				c.close();
			}
		}
		// With no LogView the sent events are not shown anywhere.
		if (logView != null) {
			for (String line : lines) {
				logView.addLine(line);
			}
		}
	}

	/** The address a stored row (ID,TYPE,ITEM,DURATION,ACTION,URI,TIMESTAMP) is sent to. */
	private String buildUrl(Cursor c) throws IOException {
		String type = c.getString(1);
		// Ad rows are sent to their stored address unchanged.
		if (TYPE_AD.equals(type)) {
			return c.getString(5);
		}
		// E.g. a button row with id 7, item 3 and duration 40 gives the server address plus
		// /logging/button.php?event=click&uid=…&id=7&button=3&duration=40, then the timestamp.
		String url = activity.getServer() + "/logging/" + type + ".php?event="
				+ (TYPE_BUTTON.equals(type) ? "click" : "play") + "&uid=" + getUid() + "&id=" + c.getInt(0)
				+ "&" + type + "=" + c.getInt(2) + "&duration=" + c.getLong(3);
		if (TYPE_STREAM.equals(type)) {
			// Only the action text is URL-encoded, and a null action is sent as empty.
			url += "&action=" + URLEncoder.encode(c.isNull(4) ? "" : c.getString(4), "utf-8");
		}
		return url + "&timestamp=" + c.getLong(6);
	}

	private boolean get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status but 200 counts as a failure; connection errors throw IOException, which
			// sendEvents catches.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			// Done in finally, so the connection is released also when getResponseCode throws.
			conn.disconnect();
		}
	}
}
