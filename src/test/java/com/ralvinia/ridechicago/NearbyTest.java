/*
 * Tests the nearby tab from a fixed location. Before each test the host opens the tab, sets the
 * device location and refreshes, so the list holds the stops nearest that point. The tests check
 * the list's order and kinds, the screens a tapped stop opens, and the map's overlays and
 * balloons. They also check the lookup under a locale that writes decimals with a comma, and the
 * message shown when no location provider is on.
 */
package com.ralvinia.ridechicago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the nearby tab, its list and its map, from the device's location. */
@RunWith(HostRunner.class)
public class NearbyTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void launchAtClarkAndLake() throws Exception {
		host = new Host();
		host.launch();
		host.command("tap Nearby");
		host.command("location 41.8857 -87.6310");
		host.command("tap @button_refresh");
	}

	private ListView list() {
		return (ListView) host.front().findViewById(R.id.list);
	}

	@Test
	public void theNearestBusStopsAndStationsComeFirstMarkedByKind() {
		// Forty stops are listed; the loop checks that each is no nearer than the one before it.
		assertEquals(40, list().getCount());
		BusStop first = (BusStop) list().getItemAtPosition(0);
		assertEquals("Clark & Lake", first.StopName);
		double last = 0;
		boolean bus = false, train = false;
		for (int i = 0; i < list().getCount(); i++) {
			BusStop stop = (BusStop) list().getItemAtPosition(i);
			assertTrue(stop.DistanceFromCurrent >= last);
			last = stop.DistanceFromCurrent;
			String kind = ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.route_type)).getText().toString();
			// Stop ids above 29999 are stations and show T, and the rest are bus stops and show B;
			// both kinds must appear.
			assertEquals(stop.StopId > 29999 ? "T" : "B", kind);
			bus |= kind.equals("B");
			train |= kind.equals("T");
		}
		assertTrue(bus && train);
	}

	@Test
	public void nearbyStopsAreFoundInACommaDecimalLocale() throws Exception {
		java.util.Locale before = java.util.Locale.getDefault();
		// Under the German locale a double is formatted with a comma, and the lookup must still
		// find the nearest stops. The old default is restored in finally so later tests are not
		// affected.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			TrainStopDataSource data = new TrainStopDataSource(context);
			data.open();
			// Station names carry their lines in parentheses, so the name is cut at " (" before
			// comparing.
			assertEquals("Clark/Lake", data.getNearbyTrainStops(41.8857, -87.6310, 1).get(0).StopName.split(" \\(")[0]);
			assertEquals("Clark & Lake", data.getNearbyBusStops(41.8857, -87.6310, 1).get(0).StopName);
			data.close();
		} finally {
			java.util.Locale.setDefault(before);
		}
	}

	@Test
	public void aBusStopOpensItsArrivalsForAllRoutesAndAStationItsTrains() throws Exception {
		host.command("tap Clark & Lake");
		assertEquals(BusScheduleActivity.class, host.front().getClass());
		// A bus stop opened from the nearby list asks for all routes, marked by the route id
		// "All".
		assertEquals("All", host.front().getIntent().getStringExtra("ASSET_ROUTE_ID"));
		int arrivals = list().getCount();
		host.command("tap @button_refresh");
		assertEquals("Clark & Lake", ((TextView) host.find("@text_title")).getText().toString());
		// Refresh reloads the same stop, keeping its title and arrival count.
		assertEquals(arrivals, list().getCount());
		host.command("back");
		host.command("tap Clark/Lake (Blue, Brown, Green, Purple, Pink, Orange Lines)");
		assertEquals(TrainScheduleActivity.class, host.front().getClass());
		assertEquals(40380, host.front().getIntent().getIntExtra("ASSET_STOP_ID", 0));
		host.command("back");
		assertEquals(StopNearbyListActivity.class, host.front().getClass());
	}

	@Test
	public void theMapShowsEachStopAndABalloonOpensItsArrivals() throws Exception {
		host.command("tap Map");
		assertEquals(StopNearbyMapActivity.class, host.front().getClass());
		MapView map = (MapView) host.front().findViewById(R.id.map1);
		assertEquals(4, map.getOverlays().size());
		host.command("tap Washington/Wells");
		assertEquals("Train Stop", ((TextView) host.find("@balloon_title")).getText().toString());
		host.command("tap @balloon_panel");
		assertEquals(TrainScheduleActivity.class, host.front().getClass());
		assertEquals(40730, host.front().getIntent().getIntExtra("ASSET_STOP_ID", 0));
	}

	@Test
	public void withNoLocationProviderItAsksForGps() throws Exception {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers off, refresh shows the enable-GPS toast.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		host.command("tap @button_refresh");
		assertTrue(host.screen().contains("toast: Enable GPS location service on your device"));
	}
}
