/*
 * Starts the about screen as this tab group's child, tagged "AboutMainActivity", when the group is
 * created.
 */
package com.ralvinia.ridechicago;

import android.content.Intent;
import android.os.Bundle;

public class TabGroupAboutActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, AboutMainActivity.class);
		startChildActivity("AboutMainActivity", i);
	}
}
