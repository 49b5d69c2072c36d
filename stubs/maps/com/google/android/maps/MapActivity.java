/*
 * Stand-in for the old Google Maps add-on class of the same name, written for this project: the
 * add-on cannot be had here. No tiles, no API key; only the members the app calls.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
