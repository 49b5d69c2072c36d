/*
 * Starts the Pace route screen as this tab group's child, tagged "PaceRouteActivity", when the
 * group is created.
 */
package com.ralvinia.ridechicago;

import android.content.Intent;
import android.os.Bundle;

public class TabGroup5Activity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, PaceRouteActivity.class);
		startChildActivity("PaceRouteActivity", i);
	}
}
