/*
 * Starts the train route screen as this tab group's child, tagged "TrainRouteActivity", when the
 * group is created.
 */
package com.ralvinia.ridechicago;

import android.content.Intent;
import android.os.Bundle;

public class TrainGroupActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = new Intent(this, TrainRouteActivity.class);
		
		startChildActivity("TrainRouteActivity", i);
	}
}
