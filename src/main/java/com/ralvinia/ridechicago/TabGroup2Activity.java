/*
 * Hides the window title, then starts the favourite stops screen as this tab group's child, tagged
 * "FavouriteStopGroupActivity".
 */
package com.ralvinia.ridechicago;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class TabGroup2Activity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		Intent myIntent =  new Intent(this, FavouriteStopGroupActivity.class);
		
		startChildActivity("FavouriteStopGroupActivity", myIntent);
	}
}
