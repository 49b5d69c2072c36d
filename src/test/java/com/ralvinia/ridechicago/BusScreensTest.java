/*
 * Drives the bus tab through the host's text commands and checks each screen against the answers
 * of the server the host points the app at. It covers the route list and its filter, a route's
 * stops per direction and their caching, a stop's arrivals and alerts, and the stop map, and it
 * calls a few helpers directly. A fresh host is launched before each test, so every test starts on
 * the route list. list() and text() read whatever screen is in front at call time, so they must be
 * called again after each command rather than kept.
 */
package com.ralvinia.ridechicago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 2 to 6: the bus screens as the bus tab starts them, against the stub server. */
@RunWith(HostRunner.class)
public class BusScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void launch() {
		host = new Host();
		host.launch();
	}

	private ListView list() {
		// Looks up R.id.list on the current front screen, so the result changes after any command
		// that opens or closes a screen.
		return (ListView) host.front().findViewById(R.id.list);
	}

	private String text(String id) {
		// Takes an "@id" reference, the same form the host's commands use, and returns that view's
		// text; a view that is not a TextView throws ClassCastException.
		return ((TextView) host.find(id)).getText().toString();
	}

	@Test
	public void routesComeFromTheServerAndTheFilterNarrowsThem() throws Exception {
		assertEquals(4, list().getCount());
		host.command("tap @button_search");
		host.command("type @search_box ash");
		assertEquals(1, list().getCount());
		// The filter matches route names, so "ash" keeps only one of the four routes.
		assertEquals("Ashland", ((BusRoute) list().getItemAtPosition(0)).RouteName);
		host.command("type @search_box 77");
		assertEquals("Belmont", ((BusRoute) list().getItemAtPosition(0)).RouteName);
	}

	@Test
	public void aDirectionsStopsAreListedAndCachedPerDirection() throws Exception {
		host.command("tap 22");
		assertEquals(BusStopActivity.class, host.front().getClass());
		assertEquals("North Bound", text("@button_left"));
		assertEquals("South Bound", text("@button_right"));
		assertEquals("Clark & Harrison", ((BusStop) list().getItemAtPosition(0)).StopName);
		// Only the direction that was shown has been fetched, so North Bound has six cached stops
		// and South Bound has none until its button is tapped.
		assertEquals(6, PreferenceManager.getBusStops(context, "North Bound").size());
		assertEquals(null, PreferenceManager.getBusStops(context, "South Bound"));
		host.command("tap South Bound");
		assertEquals("Clark & North", ((BusStop) list().getItemAtPosition(0)).StopName);
		// Tapping the other direction fetches and caches it too; its first stop has id 1860.
		assertEquals(1860, PreferenceManager.getBusStops(context, "South Bound").get(0).StopId);
		// Back finishes the stop screen and brings back the route list, the previous child in the
		// tab's stack.
		host.command("back");
		assertEquals(BusRouteActivity.class, host.front().getClass());
	}

	@Test
	public void arrivalsForTheRouteAndForAllRoutesAtAStop() throws Exception {
		host.command("tap 22");
		host.command("tap Clark & Chicago");
		assertEquals(BusScheduleActivity.class, host.front().getClass());
		assertTrue(text("@text_last_update").startsWith("Updated at "));
		ArrayList<String> routes = routesListed();
		assertFalse(routes.isEmpty());
		// Copying into a TreeSet collapses duplicates, so a one-element result means every listed
		// arrival is for route 22. All Routes then adds other routes serving the same stop.
		assertEquals(Arrays.asList("22"), new ArrayList<String>(new java.util.TreeSet<String>(routes)));
		host.command("tap All Routes");
		assertTrue(routesListed().containsAll(Arrays.asList("22", "36")));
	}

	@Test
	public void refreshSwitchesToTheOppositeStopAndBackWithItsDirection() throws Exception {
		host.command("tap 22");
		host.command("tap Clark & Chicago");
		ArrayList<String> directions = new ArrayList<String>();
		// Each refresh swaps between the stop and the one opposite it, so three taps read South,
		// North, South; the direction label is read after each tap.
		for (int i = 0; i < 3; i++) {
			host.command("tap @button_refresh");
			directions.add(text("@text_direction"));
		}
		assertEquals(Arrays.asList("South Bound", "North Bound", "South Bound"), directions);
	}

	@Test
	public void anArrivalAnHourAwayCountsSixtyMinutes() {
		// Built on a bare Activity so the adapter's row view can be checked without opening any
		// screen.
		BusScheduleAdapter adapter = new BusScheduleAdapter(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get(), "Clark");
		java.util.Date now = new java.util.Date(1_700_000_000_000L);
		adapter.setResponseTime(now);
		BusSchedule item = new BusSchedule();
		item.RouteNumber = "22";
		item.RouteDirection = "North Bound";
		// 3,610,000 ms is 60 minutes and 10 seconds after the set response time, so the row shows
		// 60. Counting must start from that response time, not from the device clock.
		item.ScheduleTime = new java.util.Date(now.getTime() + 3_610_000L);
		adapter.add(item);
		assertEquals("60", ((TextView) adapter.getView(0, null, null).findViewById(R.id.right_layout_timeaway)).getText().toString());
	}

	private ArrayList<String> routesListed() {
		ArrayList<String> routes = new ArrayList<String>();
		// Collects the route number of every arrival on the front screen's list.
		for (int i = 0; i < list().getCount(); i++) routes.add(((BusSchedule) list().getItemAtPosition(i)).RouteNumber);
		return routes;
	}

	@Test
	public void aStopWithoutArrivalsShowsTheServersMessage() throws Exception {
		Intent intent = new Intent(host.front(), BusScheduleActivity.class);
		intent.putExtra("ASSET_ROUTE_ID", "22");
		intent.putExtra("ASSET_STOP_ID", 9999);
		intent.putExtra("ASSET_STOP_NAME", "Nowhere");
		((TabGroupActivity) host.front().getParent()).startChildActivity("BusScheduleActivity", intent);
		// Lets the background fetch run before the list and its empty view are read.
		host.settle(300);
		assertEquals(0, list().getCount());
		// The server's error text for a stop with no arrivals is shown in the empty view.
		assertEquals("No data found for parameter", text("@empty_list_view"));
	}

	@Test
	public void aRoutesAlertsOpenFromTheArrivalsScreen() throws Exception {
		host.command("tap 22");
		host.command("tap Clark & Lake");
		// Route 22 at this stop has an alert, so the alert button shows and the alerts list holds
		// one row.
		assertEquals(View.VISIBLE, host.find("@button_alert").getVisibility());
		host.command("tap @button_alert");
		assertEquals(RouteAlertActivity.class, host.front().getClass());
		assertEquals(1, list().getCount());
		assertTrue(host.screen().contains("Clark bus reroute"));
		host.command("tap Clark bus reroute");
		// Tapping an alert hands its link to the system as an outside intent, which the host
		// records in outside.
		assertEquals("http://www.transitchicago.com/alerts/1", host.outside.get(0).getData().toString());
	}

	@Test
	public void alertDatesAndMinuteCountsReadEveryShape() {
		java.util.Calendar day = java.util.Calendar.getInstance();
		// Day-first dates with one- or two-digit days, and a packed run of digits, all parse. The
		// month is compared with Calendar.JUNE because Calendar months count from zero.
		day.setTime(Helper.ParseUnknownFormatDate("15/06/2011"));
		assertEquals(Arrays.asList(15, java.util.Calendar.JUNE, 2011),
				Arrays.asList(day.get(java.util.Calendar.DAY_OF_MONTH), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.YEAR)));
		day.setTime(Helper.ParseUnknownFormatDate("5/06/2011"));
		assertEquals(5, day.get(java.util.Calendar.DAY_OF_MONTH));
		day.setTime(Helper.ParseUnknownFormatDate("20110615120500"));
		assertEquals(12, day.get(java.util.Calendar.HOUR_OF_DAY));
		java.util.Date now = new java.util.Date();
		// Two times 90 minutes apart give the string "90"; the current time string must be in
		// 12-hour form with AM or PM.
		assertEquals("90", Helper.GetDifferenceInMinutes(now, new java.util.Date(now.getTime() + 90 * 60_000L)));
		assertTrue(Helper.GetCurrentTimeString().matches("\\d\\d:\\d\\d [AP]M"));
	}

	@Test
	public void offlineTheAlertsAndTheMapSayThereIsNoNetwork() throws Exception {
		host.command("tap 22");
		host.command("tap Clark & Lake");
		// Clearing the active network makes the app see no connection from here on; the arrivals
		// screen was opened while online.
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.command("tap @button_alert");
		assertEquals(0, list().getCount());
		assertEquals("No Network", text("@empty_list_title"));
		host.command("back");
		host.command("tap @button_map");
		// The map shows a toast instead of loading and draws no route marker.
		assertEquals("No Network.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(host.screen().contains("marker: Route 22"));
	}

	@Test
	public void theStopMapShowsTheBusesAndTheStop() throws Exception {
		host.command("tap 22");
		host.command("tap Clark & Lake");
		host.command("tap @button_map");
		assertEquals(StopScheduleMapActivity.class, host.front().getClass());
		MapView map = (MapView) host.find("@map1");
		// At least two overlays are drawn, one for the buses and one for the stop.
		assertTrue(map.getOverlays().size() >= 2);
		assertTrue(host.screen().contains("marker: Route 22"));
		host.command("tap Route 22");
		assertTrue(text("@balloon_title").startsWith("Route 22 ("));
		android.os.Bundle saved = new android.os.Bundle();
		((StopScheduleMapActivity) host.front()).onSaveInstanceState(saved);
		assertEquals(host.front().getIntent().getIntExtra("ASSET_STOP_ID", 0), saved.getInt("ASSET_STOP_ID"));
		assertTrue(saved.getInt("ASSET_STOP_ID") > 0);
	}

	@Test
	public void directionsAreCleanedUpAndReversed() throws Exception {
		// Cleanup is private, so it is reached by reflection on a plain BusStopActivity instance.
		Method cleanup = BusStopActivity.class.getDeclaredMethod("Cleanup", ArrayList.class);
		cleanup.setAccessible(true);
		BusStopActivity activity = new BusStopActivity();
		// Cleanup drops the longer names when the short ones are also present, and drops the
		// Express variants.
		assertEquals(Arrays.asList("North", "South"), cleanup.invoke(activity, new ArrayList<String>(Arrays.asList("Northbound", "North", "Southbound", "South"))));
		assertEquals(Arrays.asList("Northbound", "Southbound"),
				cleanup.invoke(activity, new ArrayList<String>(Arrays.asList("Northbound", "Southbound", "Northbound Express", "Southbound Express"))));
		assertEquals("South Bound", PreferenceManager.GetBusAlternateDirection("North Bound"));
		// Lowercase input is accepted, and the opposite direction comes back in title case.
		assertEquals("West Bound", PreferenceManager.GetBusAlternateDirection("east bound"));
		assertEquals("East Bound", PreferenceManager.GetBusAlternateDirection("Northbound"));
	}
}
