/*
 * Builds the app's main tab screen, where each tab hosts a separate activity launched through an
 * Intent and shows a custom indicator with a title and an icon. The onCreate method adds the tabs
 * in a fixed order, and that order sets the index that openPaceTab relies on.
 */
package com.ralvinia.ridechicago;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The main screen: one tab for each tab group, bus first.
 */
public class MainActivity extends TabActivity {
	/**
	 * Tab indexes follow the order of the addTab calls in onCreate, so Pace, the fifth tab added,
	 * is index 4; reordering those calls changes which tab openPaceTab selects.
	 */
	private static final int PACE_TAB = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		addTab("Bus", R.drawable.tab_icbus_selector, TabGroup1Activity.class);
		addTab("Favourites", R.drawable.tab_icfav_selector, TabGroup2Activity.class);
		addTab("Train", R.drawable.tab_ictrain_selector, TrainGroupActivity.class);
		addTab("Nearby", R.drawable.tab_icbaloon_selector, TabGroup4Activity.class);
		addTab("Pace", R.drawable.tab_icbus_selector, TabGroup5Activity.class);
		addTab("About", R.drawable.tab_icfav_selector, TabGroupAboutActivity.class);
	}

	private void addTab(String title, int icon, Class<?> tabGroup) {
		TabHost tabHost = getTabHost();
		// Passing the tab widget as parent with attachToRoot false gives the indicator the
		// widget's layout parameters without adding it twice, since addTab places it.
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.title)).setText(title);
		((ImageView) indicator.findViewById(R.id.icon)).setImageResource(icon);
		// The title doubles as the tab's tag.
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(indicator)
				.setContent(new Intent(this, tabGroup)));
	}

	public void openPaceTab() {
		getTabHost().setCurrentTab(PACE_TAB);
	}
}
