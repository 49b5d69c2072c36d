/*
 * Checks app start-up and the saved-data store end to end. One test launches the host and inspects
 * the tab screen. One fills the cache and clears it through the About screen's confirm dialog. One
 * saves a stop list under one direction name and reads it back under other spellings of that name.
 */
package com.ralvinia.ridechicago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(HostRunner.class)
public class AppStartTest {
	@Test
	public void splashOpensTheTabsWithTheBusRoutesFirst() {
		Host host = new Host();
		host.launch();
		MainActivity main = host.main();
		assertTrue(main != null);
		// Six tabs are shown, with the first tab's group as the current child and the bus route
		// list as the front screen.
		assertEquals(6, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(TabGroup1Activity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(BusRouteActivity.class, host.front().getClass());
	}

	@Test
	public void clearCacheEmptiesWhatWasSaved() throws Exception {
		Host host = new Host();
		host.launch();
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<BusRoute> routes = PreferenceManager.getBusRoutes(context);
		// Launching loads four routes into the saved store, so the later null shows that Clear
		// Cache removed them, not that none were saved.
		assertEquals(4, routes.size());
		java.io.File cached = new java.io.File(context.getCacheDir(), "page.html");
		// A file placed in the cache directory checks that the clear deletes files as well as
		// saved preferences.
		assertTrue(cached.createNewFile());
		host.command("tap About");
		host.command("tap Clear Cache");
		assertTrue(host.screen().contains("Are you sure want to clear app cache?"));
		host.command("tap YES");
		assertNull(PreferenceManager.getBusRoutes(context));
		assertFalse(cached.exists());
	}

	@Test
	public void savedListsReadBackAndClearedKeysReadAsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<BusStop> stops = new ArrayList<BusStop>();
		BusStop stop = new BusStop();
		stop.StopId = 1852;
		stop.StopName = "Clark & Lake";
		stops.add(stop);
		assertTrue(PreferenceManager.saveBusStops(context, stops, "North Bound"));
		// The list is saved under "North Bound" but read as "Northbound", so the assertion relies
		// on the store treating both spellings as one key; the lowercase "north" passed to
		// clearBusStops likewise clears it.
		assertEquals("Clark & Lake", PreferenceManager.getBusStops(context, "Northbound").get(0).StopName);
		assertNull(PreferenceManager.getBusStops(context, "South Bound"));
		ArrayList<String> directions = new ArrayList<String>();
		directions.add("north");
		PreferenceManager.clearBusStops(context, directions);
		assertNull(PreferenceManager.getBusStops(context, "North Bound"));
	}
}
