/*
 * Stores values in one private shared-preferences file, either as plain strings or as
 * Java-serialised objects encoded in Base64. Both saveObject and getObject route through the same
 * file, and a null object is written as a removed key, so it reads back as null.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Java-serialised values in the app's shared preferences. A key that is absent, removed or
 * saved as null reads back as null.
 */
public class PreferenceHelper {
	private static final String PREFERENCES_NAME = "ChicagoTransit";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static Object getObject(String key, Context context) throws IOException, ClassNotFoundException {
		String value = getPreferences(context).getString(key, null);
		// An absent key gives null here without decoding.
		if (value == null) return null;
		byte[] bytes;
		try {
			bytes = Base64.decode(value, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 is rethrown as an IOException, so callers handle stream and
			// decoding failures through the one declared type.
			throw new IOException(e.getMessage());
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			// The stream is closed whether readObject returns, throws ClassNotFoundException or
			// throws IOException.
			in.close();
		}
	}

	public static boolean saveObject(String key, Object value, Context context) throws IOException {
		if (value == null) return saveString(key, null, context);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		// Closing flushes the buffered object data into the byte array before toByteArray reads
		// it; reading first could return incomplete bytes.
		out.close();
		return saveString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT), context);
	}

	/** A null value removes the key. */
	public static boolean saveString(String key, String value, Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (value == null) editor.remove(key);
		else editor.putString(key, value);
		// The commit call writes synchronously and returns false when the write fails, which
		// saveObject passes on to its caller.
		return editor.commit();
	}

	public static void clear(Context context) {
		// This removes every key in this preferences file, and the commit result is discarded.
		getPreferences(context).edit().clear().commit();
	}
}
