/*
 * Starts the bus route screen as this tab group's child, tagged "BusRouteActivity", when the group
 * is created.
 */
package com.ralvinia.ridechicago;

import android.content.Intent;
import android.os.Bundle;

public class TabGroup1Activity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, BusRouteActivity.class);
		startChildActivity("BusRouteActivity", i);
	}
}
