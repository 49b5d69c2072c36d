/*
 * Exercises the app's data readers without any screen. Before each test,
 * Host.pointAppAtStubServer() runs. One test checks the server clock and another the bus
 * directions fetched over HTTP. Two tests open the train-stop and Pace data sources, read from
 * them, and close them before asserting.
 */
package com.ralvinia.ridechicago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The app's own readers against the stub server and the bundled databases. */
@RunWith(HostRunner.class)
public class ServerDataTest {
	/**
	 * The application context is read once per test-class instance, and both database tests pass
	 * it to their data sources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void pointAtStubServer() {
		Host.pointAppAtStubServer();
	}

	@Test
	public void serverTimeIsTheServersClock() {
		Date serverTime = CTAServerTime.getServerTime();
		// Passes when the two clocks differ by under 60000 ms, one minute, either way, because the
		// difference goes through Math.abs.
		assertTrue(Math.abs(serverTime.getTime() - new Date().getTime()) < 60000);
	}

	@Test
	public void routeDirectionsComeFromTheServer() {
		assertEquals(Arrays.asList("North Bound", "South Bound"), new BusDirectionHandler().getRouteDirections("22"));
		// An unknown route must give an empty list: the comparison is with a new empty ArrayList,
		// so null or an exception fails the test.
		assertEquals(new ArrayList<String>(), new BusDirectionHandler().getRouteDirections("999"));
	}

	@Test
	public void trainStopsAndNearbyBusStopsComeFromTheCopiedDatabase() throws Exception {
		TrainStopDataSource data = new TrainStopDataSource(context);
		data.open();
		ArrayList<TrainStop> blue = data.getTrainStopsByRoute("Blue");
		ArrayList<BusStop> nearby = data.getNearbyBusStops(41.8857, -87.6310, 3);
		// Closing before the assertions means a failed assertion cannot leave the data source
		// open.
		data.close();
		// List equality checks order too, so the Blue stops must come back in exactly this
		// sequence.
		assertEquals(Arrays.asList("O'Hare", "Logan Square", "Clark/Lake", "Jackson", "Forest Park"), names(blue));
		assertEquals(3, nearby.size());
		// Only the first nearby result is checked by name and route string, so the order of the
		// results matters at index 0.
		assertEquals("Clark & Lake", nearby.get(0).StopName);
		assertEquals("22", nearby.get(0).Routes);
	}

	@Test
	public void paceRoutesAndStopsPerDirection() throws Exception {
		PaceDataSource data = new PaceDataSource(context);
		data.open();
		ArrayList<PaceRoute> routes = data.getAllPaceRoutes();
		ArrayList<PaceRouteDirection> directions = data.getPaceRouteDirections(208);
		ArrayList<PaceStop> east = data.getAllPaceStopsByRoute(208, 1);
		// Route 208 has no stops in direction 3, and the test expects an empty list for it rather
		// than an error.
		ArrayList<PaceStop> north = data.getAllPaceStopsByRoute(208, 3);
		data.close();
		assertEquals(3, routes.size());
		assertEquals("Golf Road", routes.get(0).RouteName);
		assertEquals(2, directions.size());
		assertEquals("Eastbound", directions.get(0).DirectionName);
		assertEquals(4, east.size());
		assertEquals(0, north.size());
	}

	/**
	 * Keeps the stops' order and duplicates, unlike the TreeSet helper in TrainScreensTest,
	 * because the Blue assertion compares an ordered list.
	 */
	private static ArrayList<String> names(ArrayList<TrainStop> stops) {
		ArrayList<String> names = new ArrayList<String>();
		for (TrainStop stop : stops) names.add(stop.StopName);
		return names;
	}
}
