/*
 * Wraps one SQLite database of version 1 with three tables, opened writable once in the
 * constructor and reused by every call. Settings are name/value text pairs; blobs hold raw bytes
 * under a name, and objects are Java-serialized into the same blobs table, so one size bound and
 * one delete cover both. Reads return null when the name is absent.
 */
package com.velmetec.apptronic.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: settings, cached files (blobs) and serialized objects
 */
public class DBUtil extends SQLiteOpenHelper {
	private static final String DB_NAME = "apptronic.db";

	private final SQLiteDatabase db;

	public DBUtil(Context context) {
		super(context, DB_NAME, null, 1);
		// Opening here runs onCreate on the very first run, so the tables exist before any other
		// call.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE settings(NAME TEXT PRIMARY KEY, VALUE TEXT)");
		db.execSQL("CREATE TABLE blobs(NAME TEXT PRIMARY KEY, DATA BLOB)");
		db.execSQL("CREATE TABLE prerolls(ID INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, FILEPATH TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public String getSetting(String name) {
		Cursor cursor = db.rawQuery("SELECT VALUE FROM settings WHERE NAME=?",
				new String[] { name });
		try {
			// Null both for a missing name and for a stored null value.
			return cursor.moveToNext() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void setSetting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("NAME", name);
		values.put("VALUE", value);
		// replace inserts, or overwrites the row with the same primary key NAME, so each setting
		// holds at most one value.
		db.replace("settings", null, values);
	}

	/**
	 * Stores the stream's content under the name; maxSize -1 sets no bound
	 */
	public void writeDBBlob(String name, InputStream in, long maxSize)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			// The bound is checked after each read of up to 8192 bytes; on failure nothing is
			// written and any earlier blob under the name stays. Example: maxSize 10000 passes the
			// first full read of 8192 and throws once a second full read brings the total to
			// 16384. maxSize 0 accepts only an empty stream.
			if (maxSize >= 0 && out.size() > maxSize) {
				throw new IOException(name + " is larger than " + maxSize
						+ " bytes");
			}
		}
		ContentValues values = new ContentValues();
		values.put("NAME", name);
		values.put("DATA", out.toByteArray());
		db.replace("blobs", null, values);
	}

	public byte[] readDBBlob(String name) {
		Cursor cursor = db.rawQuery("SELECT DATA FROM blobs WHERE NAME=?",
				new String[] { name });
		try {
			return cursor.moveToNext() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes the named blob, or all blobs and objects for null
	 */
	public void deleteDBBlob(String name) {
		if (name == null) {
			db.delete("blobs", null, null);
		} else {
			db.delete("blobs", "NAME=?", new String[] { name });
		}
	}

	public void writeDBObject(String name, Object object, long maxSize)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The size bound then applies to the serialized bytes, which include the stream header and
		// class descriptions, not only the object's fields.
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(object);
		objectOut.close();
		writeDBBlob(name, new ByteArrayInputStream(out.toByteArray()), maxSize);
	}

	public Object readDBObject(String name) throws IOException,
			ClassNotFoundException {
		byte[] data = readDBBlob(name);
		if (data == null) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
