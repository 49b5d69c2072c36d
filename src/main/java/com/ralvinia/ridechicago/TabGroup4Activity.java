/*
 * Starts the nearby stops list as this tab group's child, tagged "StopNearbyListActivity", when
 * the group is created.
 */
package com.ralvinia.ridechicago;

import android.content.Intent;
import android.os.Bundle;

public class TabGroup4Activity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, StopNearbyListActivity.class);
		startChildActivity("StopNearbyListActivity", i);
	}
}
