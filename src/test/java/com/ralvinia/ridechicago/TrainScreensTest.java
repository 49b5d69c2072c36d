/*
 * Drives the train tab through the Host helper. Before each test a new Host launches the app and
 * taps Train. Tests then issue text commands such as "tap Blue Line" or "tap @button_map", read
 * the list of whichever activity is in front, and wait with settle. Some tests start a child
 * activity directly through the parent TabGroupActivity with intent extras, and two read the
 * train-stop database themselves to compare with what the screen shows. The last test builds a
 * TrainScheduleAdapter on its own with a fixed response time to check the countdown text.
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

import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

/** Jobs 7 and 8: the train screens as the train tab starts them, against the stub server. */
@RunWith(HostRunner.class)
public class TrainScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void launch() throws Exception {
		host = new Host();
		host.launch();
		host.command("tap Train");
	}

	/**
	 * The lookup runs on each call against the activity in front at that moment, so after a tap it
	 * reads the new screen's list.
	 */
	private ListView list() {
		return (ListView) host.front().findViewById(R.id.list);
	}

	/**
	 * Collects each row's RouteNumber into a sorted set, so duplicates and order are ignored; the
	 * cast assumes every item is a TrainSchedule.
	 */
	private TreeSet<String> linesListed() {
		TreeSet<String> lines = new TreeSet<String>();
		for (int i = 0; i < list().getCount(); i++) lines.add(((TrainSchedule) list().getItemAtPosition(i)).RouteNumber);
		return lines;
	}

	@Test
	public void aLinesStationsShowTheOtherLinesThatStopThere() throws Exception {
		host.command("tap Blue Line");
		assertEquals(TrainStopActivity.class, host.front().getClass());
		assertEquals(5, list().getCount());
		// Passing a null convertView makes the adapter build a fresh row for position 2, even if
		// that row is not on screen.
		View clarkLake = list().getAdapter().getView(2, null, list());
		assertEquals("Clark/Lake", ((TextView) clarkLake.findViewById(R.id.title)).getText().toString());
		// At Clark/Lake all five connection icons and the wheelchair icon must be visible.
		for (int id : new int[] { R.id.image_con1, R.id.image_con2, R.id.image_con3, R.id.image_con4, R.id.image_con5, R.id.image_wheelchair })
			assertEquals(View.VISIBLE, clarkLake.findViewById(id).getVisibility());
		View ohare = list().getAdapter().getView(0, null, list());
		// The O'Hare row must hide its fifth connection icon with GONE; INVISIBLE would fail.
		assertEquals(View.GONE, ohare.findViewById(R.id.image_con5).getVisibility());
	}

	@Test
	public void aStationsArrivalsForItsLineForAllLinesAndForAPlatform() throws Exception {
		host.command("tap Blue Line");
		host.command("tap Clark/Lake");
		assertEquals(TrainScheduleActivity.class, host.front().getClass());
		// Tapping the station first lists only Blue arrivals, and All Lines then widens the set to
		// these six line codes.
		assertEquals(new TreeSet<String>(Arrays.asList("Blue")), linesListed());
		host.command("tap All Lines");
		assertEquals(new TreeSet<String>(Arrays.asList("Blue", "Brn", "G", "Org", "P", "Pink")), linesListed());
		host.command("tap Blue Line");
		// Tapping Blue Line and then O'Hare narrows the list to one platform, so every remaining
		// arrival must be bound for O'Hare.
		host.command("tap O'Hare");
		assertTrue(list().getCount() > 0);
		for (int i = 0; i < list().getCount(); i++)
			assertEquals("O'Hare", ((TrainSchedule) list().getItemAtPosition(i)).DestinationStopName);
	}

	@Test
	public void theMapAddressUsesDecimalPointsInAnyLocale() throws Exception {
		java.util.Locale before = java.util.Locale.getDefault();
		// The German locale writes a comma as the decimal separator, so a coordinate formatted by
		// locale would not match the geo: pattern. The finally block restores the previous default
		// for later tests.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			host.command("tap Blue Line");
			host.command("tap Clark/Lake");
			host.command("tap @button_map");
			// The first entry of host.outside must carry a data URI of the form geo:41.x,-87.x
			// with dots, as the regex demands.
			assertTrue(host.outside.get(0).getData().toString().matches("geo:41\\.\\d+,-87\\.\\d+"));
		} finally {
			java.util.Locale.setDefault(before);
		}
	}

	@Test
	public void aSecondRefreshDuringADownloadLeavesNoDialogOpen() throws Exception {
		host.command("tap Blue Line");
		host.command("tap Clark/Lake");
		// Two clicks with no settle between them, so the second refresh starts while the first
		// download is still under way.
		host.find("@button_refresh").performClick();
		host.find("@button_refresh").performClick();
		host.settle(1500);
		assertTrue(list().getCount() > 0);
		// Robolectric's list holds every dialog shown during the test, so each must be dismissed
		// by the time the downloads have settled.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void theAllRouteFromAnotherScreensIntentListsEveryStation() throws Exception {
		Intent intent = new Intent(host.front(), TrainStopActivity.class);
		// new String makes a distinct String object, so the screen passes only if it compares the
		// route id by equals, not by ==.
		intent.putExtra("ASSET_ROUTE_ID", new String("All"));
		intent.putExtra("ASSET_ROUTE_NAME", "All");
		((TabGroupActivity) host.front().getParent()).startChildActivity("TrainStopActivity", intent);
		host.settle(300);
		assertEquals("All Stops", ((TextView) host.front().findViewById(R.id.text_title)).getText().toString());
		TrainStopDataSource data = new TrainStopDataSource(context);
		data.open();
		// The expected count comes from the database itself, so the test does not hard-code the
		// number of stations.
		assertEquals(data.getAllTrainStops().size(), list().getCount());
		data.close();
	}

	@Test
	public void anUnknownStationShowsTheServersError() throws Exception {
		Intent intent = new Intent(host.front(), TrainScheduleActivity.class);
		intent.putExtra("ASSET_ROUTE_ID", "Blue");
		// The stop id goes in as an int extra. 49999 is expected to be unknown to the server.
		intent.putExtra("ASSET_STOP_ID", 49999);
		intent.putExtra("ASSET_STOP_NAME", "Nowhere");
		((TabGroupActivity) host.front().getParent()).startChildActivity("TrainScheduleActivity", intent);
		host.settle(300);
		assertEquals(0, list().getCount());
		// This is the errNm that StubServer.trainArrivals builds when no station matches the
		// mapid, and the screen is expected to show it in the empty-list view.
		assertEquals("Invalid parameter: '49999'", ((TextView) host.front().findViewById(R.id.empty_list_view)).getText().toString());
	}

	@Test
	public void purpleAndLoopStationsAndTheNearbyOrder() throws Exception {
		TrainStopDataSource data = new TrainStopDataSource(context);
		data.open();
		ArrayList<TrainStop> purple = data.getTrainStopsByRoute("P");
		ArrayList<TrainStop> loop = data.getTrainStopsByRoute("Loop");
		ArrayList<TrainStop> nearby = data.getNearbyTrainStops(41.8850, -87.6279, 3);
		data.close();
		assertEquals(6, purple.size());
		// Loop stops are saved to preferences before P is read through DataSourceManager. The next
		// assertion still expects six, so the saved Loop list must not replace P's stops.
		PreferenceManager.saveTrainStops(context, loop);
		assertEquals(6, DataSourceManager.getTrainStops("P", context).size());
		// A TreeSet comparison, so the order of the Loop stations does not matter here, only which
		// four names appear.
		assertEquals(new TreeSet<String>(Arrays.asList("Clark/Lake", "State/Lake", "Washington/Wells", "Harold Washington Library")), names(loop));
		// Each name is cut before its first " (", so a parenthesised suffix is ignored. The three
		// names must then come in this exact order.
		assertEquals(Arrays.asList("Lake", "State/Lake", "Clark/Lake"), new ArrayList<String>(Arrays.asList(nearby.get(0).StopName.split(" \\(")[0],
				nearby.get(1).StopName.split(" \\(")[0], nearby.get(2).StopName.split(" \\(")[0])));
	}

	/**
	 * Sorted and deduplicated, unlike the ordered helper in ServerDataTest, for comparisons where
	 * order is irrelevant.
	 */
	private static TreeSet<String> names(ArrayList<TrainStop> stops) {
		TreeSet<String> names = new TreeSet<String>();
		for (TrainStop stop : stops) names.add(stop.StopName);
		return names;
	}

	@Test
	public void countdownsRoundAndSayApproachingUnderTwoMinutes() {
		TrainScheduleAdapter adapter = new TrainScheduleAdapter(Robolectric.buildActivity(android.app.Activity.class).get());
		// A fixed instant (1.7e12 ms), so the countdowns depend only on the offsets below and not
		// on the clock.
		Date now = new Date(1_700_000_000_000L);
		adapter.setResponseTime(now);
		long[] seconds = { 155, 80, 20, 3620, -10 };
		for (long s : seconds) {
			TrainSchedule item = new TrainSchedule();
			item.RouteNumber = "Red";
			item.ScheduleTime = new Date(now.getTime() + s * 1000);
			adapter.add(item);
		}
		// 155 s is 2.58 min and is expected as "3" with "min", so the adapter rounds rather than
		// truncates. 80 s and 20 s are under two minutes and both show "1" with "Approaching", so
		// 20 s does not show 0. 3620 s shows "60". -10 s, already past, shows an empty time.
		String[][] expected = { { "3", "min" }, { "1", "Approaching" }, { "1", "Approaching" }, { "60", null }, { "", null } };
		for (int i = 0; i < expected.length; i++) {
			View row = adapter.getView(i, null, null);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.text_time)).getText().toString());
			// Only the "Approaching" label is asserted; the "min" and null entries are not
			// checked.
			if ("Approaching".equals(expected[i][1]))
				assertEquals("Approaching", ((TextView) row.findViewById(R.id.text_arrival_time)).getText().toString());
		}
	}
}
