/*
 * Tests the favourites tab and its data layer. Stops are saved into groups through
 * DataSourceManager before the host launches. Host commands then drive the tab's group list, the
 * add-group form, moving and deleting stops, and a group's combined arrivals. Other tests call the
 * data source, the alert cache and the first-run flag directly, and rebuild older database layouts
 * to check that they still open. Group 0 is the default group that exists without being added;
 * other group ids are the row ids returned by addGroup.
 */
package com.ralvinia.ridechicago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;

import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 9 and 10: the favourites tab, its groups and a group's arrivals. */
@RunWith(HostRunner.class)
public class FavouritesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Host host;

	/**
	 * Sets only the fields the tests check; the route number doubles as the route name, and
	 * RouteDirectionID keeps its default unless set after.
	 */
	private static FavouriteStop stop(int stopId, String name, String route, String type, String direction, int group) {
		FavouriteStop s = new FavouriteStop();
		s.StopId = stopId;
		s.StopName = name;
		s.RouteNumber = route;
		s.RouteName = route;
		s.RouteType = type;
		s.RouteDirection = direction;
		s.GroupID = group;
		return s;
	}

	/**
	 * Opens the data source, inserts one named group and closes it, returning the new row id that
	 * later serves as a stop's GroupID.
	 */
	private long addGroup(String name) {
		FavouriteStopDataSource data = new FavouriteStopDataSource(context);
		data.open();
		FavouriteStopGroup group = new FavouriteStopGroup();
		group.GroupName = name;
		long id = data.createFavouriteStopGroup(group);
		data.close();
		return id;
	}

	/** Saves a bus and a train stop in the default group and a Pace stop in "Work", and opens the tab. */
	private void openWithStops() throws Exception {
		// The Work group must exist before a stop can carry its id, so it is added first.
		int work = (int) addGroup("Work");
		DataSourceManager.addFavouriteStopToGroups(context, stop(1853, "Clark & Chicago", "22", "B", "North Bound", 0), new ArrayList<Integer>(Arrays.asList(0)));
		DataSourceManager.addFavouriteStopToGroups(context, stop(40380, "Clark/Lake", "Blue", "T", "", 0), new ArrayList<Integer>(Arrays.asList(0)));
		FavouriteStop pace = stop(20802, "Golf & Greenwood", "208", "P", "Eastbound", 0);
		pace.RouteDirectionID = 1;
		// The Pace stop is saved through the overload that also takes the route type "P", with a
		// direction id set.
		DataSourceManager.addFavouriteStopToGroups(context, pace, new ArrayList<Integer>(Arrays.asList(work)), "P");
		host = new Host();
		host.launch();
		host.command("tap Favourites");
	}

	private ExpandableListView list() {
		return (ExpandableListView) host.front().findViewById(R.id.list);
	}

	@Test
	public void theFirstVisitThanksOnceAndTheGroupsListTheirStops() throws Exception {
		openWithStops();
		// The thank-you dialog shows on the first visit. After OK, the default group holds the bus
		// and train stops and Work holds the Pace stop.
		assertTrue(host.screen().contains("Thanks a Million!"));
		host.command("tap OK");
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());
		assertEquals("Default Group", ((FavouriteStopGroup) list().getExpandableListAdapter().getGroup(0)).GroupName);
		assertEquals(2, list().getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Work", ((FavouriteStopGroup) list().getExpandableListAdapter().getGroup(1)).GroupName);
		assertEquals(1, list().getExpandableListAdapter().getChildrenCount(1));
		// Toggling the groups makes their stop rows available to tap by name.
		host.command("tap @button_togglelistgroups");
		host.command("tap Golf & Greenwood");
		assertEquals(PaceScheduleActivity.class, host.front().getClass());
		host.command("back");
		// Leaving for the Bus tab and coming back must not show the dialog again, since the first
		// visit has been recorded.
		host.command("tap Bus");
		host.command("tap Favourites");
		assertFalse(host.screen().contains("Thanks a Million!"));
	}

	@Test
	public void addingAGroupRefusesAnEmptyOrTakenName() throws Exception {
		openWithStops();
		host.command("tap OK");
		host.command("tap @button_show_addgroup");
		// Blank text counts as no name. The name check ignores case, so "WORK" and "default group"
		// both clash with existing groups.
		host.command("type @text_groupname  ");
		host.command("tap Add");
		assertTrue(host.screen().contains("toast: Group name required"));
		host.command("type @text_groupname WORK");
		host.command("tap Add");
		assertTrue(host.screen().contains("toast: Group already exists"));
		host.command("type @text_groupname default group");
		host.command("tap Add");
		assertTrue(host.screen().contains("toast: Group already exists"));
		host.command("type @text_groupname Home");
		host.command("tap Add");
		// Only "Home" is added, giving three groups.
		assertEquals(3, list().getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aStopIsDeletedAfterTheConfirmAndMovedToAnotherGroup() throws Exception {
		openWithStops();
		host.command("tap OK");
		host.command("tap @button_togglelistgroups");
		// Holding a stop offers the groups to move it to, and choosing Work moves it out of the
		// default group.
		host.command("hold Clark & Chicago");
		host.command("tap Work");
		assertEquals(1, list().getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, list().getExpandableListAdapter().getChildrenCount(1));
		// The delete button lives in the child row, so the row is built from the adapter and
		// clicked directly; the stop goes only after YES.
		list().getExpandableListAdapter().getChildView(1, 0, false, null, list()).findViewById(R.id.button_delete).performClick();
		assertTrue(host.screen().contains("Are you sure you want to delete?"));
		host.command("tap YES");
		assertEquals(1, list().getExpandableListAdapter().getChildrenCount(1));
		// Two of the three saved stops remain.
		assertEquals(2, DataSourceManager.getFavouriteStops(context).size());
	}

	@Test
	public void aGroupsArrivalsByStopAndByTime() throws Exception {
		openWithStops();
		host.command("tap OK");
		host.command("tap @button_schedule");
		assertEquals(GroupScheduleExpandableActivity.class, host.front().getClass());
		// Each of the three stops forms its own group of arrivals. By Time merges them all into
		// one group, so its child count equals the sum.
		assertEquals(3, list().getExpandableListAdapter().getGroupCount());
		assertTrue(host.screen().contains("1. Clark & Chicago\n"));
		assertTrue(host.screen().contains("Clark/Lake-O'Hare\n"));
		int arrivals = list().getExpandableListAdapter().getChildrenCount(0) + list().getExpandableListAdapter().getChildrenCount(1)
				+ list().getExpandableListAdapter().getChildrenCount(2);
		host.command("tap By Time");
		assertEquals(1, list().getExpandableListAdapter().getGroupCount());
		assertEquals(arrivals, list().getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void theOlderListsArrivalsStayWithTheirStopWhenARowIsReused() throws Exception {
		host = new Host();
		host.launch();
		// Two bus stops share one adapter so a single row view can be reused between them.
		FavouriteStopAsyncAdapter adapter = new FavouriteStopAsyncAdapter(host.front(), new ArrayList<FavouriteStop>(Arrays.asList(
				stop(1853, "Clark & Chicago", "22", "B", "North Bound", 0), stop(1860, "Clark & North", "22", "B", "South Bound", 0))));
		android.view.View row = adapter.getView(0, null, null);
		row.findViewById(R.id.button_getschedules).performClick();
		// The row is rebound to the second stop while the first stop's fetch is still running.
		// After the fetch ends, the row must stay blank with its button showing, because the
		// result belonged to the first stop.
		adapter.getView(1, row, null);
		host.settle(1500);
		assertEquals("", ((android.widget.TextView) row.findViewById(R.id.text_schedules)).getText().toString());
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.button_getschedules).getVisibility());
		// Binding the row back to the first stop and fetching again fills it with minutes.
		adapter.getView(0, row, null).findViewById(R.id.button_getschedules).performClick();
		host.settle(1500);
		assertTrue(((android.widget.TextView) row.findViewById(R.id.text_schedules)).getText().toString().contains("min"));
	}

	@Test
	public void aGroupArrivalAnHourAwayCountsSixtyMinutes() throws Exception {
		host = new Host();
		host.launch();
		GroupScheduleExpandableAdapter adapter = new GroupScheduleExpandableAdapter(host.front(), new ExpandableListView(context));
		java.util.Date now = new java.util.Date(1_700_000_000_000L);
		adapter.setResponseTime(now);
		GroupSchedule item = new GroupSchedule();
		item.StopId = 1853;
		item.RouteType = "B";
		item.RouteNumber = "22";
		// 3,610,000 ms is 60 minutes and 10 seconds after the response time, so the grouped row
		// also shows 60.
		item.ScheduleTime = new java.util.Date(now.getTime() + 3_610_000L);
		adapter.add(1, "Clark & Chicago", item);
		// The arrival is the adapter's only entry, so it is read back as group 0, child 0.
		android.view.View row = adapter.getChildView(0, 0, true, null, null);
		assertEquals("60", ((android.widget.TextView) row.findViewById(R.id.right_layout_timeaway)).getText().toString());
	}

	@Test
	public void theFirstRunFlagKeepsApartFromTheCachedAlerts() {
		// The alerts come from the server, so the app must point at it before the data source
		// fetches.
		Host.pointAppAtStubServer();
		RouteAlertDataSource alerts = new RouteAlertDataSource();
		// The alert cache and the first-run flag are stored apart, so recording the first run must
		// leave route 22's alerts readable.
		assertEquals(4, alerts.getAllRouteAlerts(context, true).size());
		assertTrue(PreferenceManager.isFirstRun(context));
		PreferenceManager.setFirstRun(context);
		assertFalse(PreferenceManager.isFirstRun(context));
		assertTrue(alerts.hasAlerts(context, "bus", "22"));
	}

	@Test
	public void favouriteLookupsGoByStopRouteAndType() {
		DataSourceManager.addFavouriteStop(context, stop(1853, "Clark & Chicago", "22", "B", "North Bound", 0));
		// The one-argument lookup matches the stop id on any route. The three-argument one also
		// needs the route number and type to match.
		assertTrue(DataSourceManager.isFavouriteStop(context, 1853));
		assertTrue(DataSourceManager.isFavouriteStop(context, 1853, "22", "B"));
		assertFalse(DataSourceManager.isFavouriteStop(context, 1853, "36", "B"));
		assertFalse(DataSourceManager.isFavouriteStop(context, 1853, "22", "T"));
		DataSourceManager.deleteFavouriteStops(context, 1853, "22");
		assertFalse(DataSourceManager.isFavouriteStop(context, 1853));
	}

	@Test
	public void aStopAndRouteIsSavedOnceInEachGroup() {
		long work = addGroup("Work");
		FavouriteStopDataSource data = new FavouriteStopDataSource(context);
		data.open();
		FavouriteStop s = stop(1853, "Clark & Chicago", "22", "B", "North Bound", 0);
		// createFavouriteStop returns the new row id, or -1 when the same stop, route and group is
		// saved again. The same stop in another group is a new row.
		assertTrue(data.createFavouriteStop(s) > 0);
		assertEquals(-1, data.createFavouriteStop(s));
		s.GroupID = (int) work;
		assertTrue(data.createFavouriteStop(s) > 0);
		assertEquals(2, data.getAllFavouriteStops().size());
		data.close();
	}

	@Test
	public void favouritesOfVersionsFiveAndSixSurviveTheUpgrade() {
		// Builds a version 5 database by hand, with no groups table, before anything else opens
		// it. Reading through DataSourceManager upgrades it and puts the stop in group 0.
		SQLiteDatabase v5 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("userpref.db"), null);
		v5.execSQL("create table favourite_stops(_id integer primary key autoincrement, stopid integer, stopname text, routeid integer, routename text, direction text, routetype text)");
		v5.execSQL("insert into favourite_stops(stopid, stopname, routeid, routename, direction, routetype) values (1853, 'Clark & Chicago', 22, 'Clark', 'North Bound', 'B')");
		v5.setVersion(5);
		v5.close();
		ArrayList<FavouriteStop> stops = DataSourceManager.getFavouriteStops(context, true);
		assertEquals(1, stops.size());
		assertEquals("Clark & Chicago", stops.get(0).StopName);
		assertEquals(0, stops.get(0).GroupID);
		// The file is deleted so the version 6 layout starts from an empty database.
		context.deleteDatabase("userpref.db");

		SQLiteDatabase v6 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("userpref.db"), null);
		// Version 6 has groups but no direction id column, so the upgrade keeps group 1 and gives
		// the direction id 0.
		v6.execSQL("create table favourite_stops(_id integer primary key autoincrement, stopid integer, stopname text, routeid integer, routename text, direction text, lat numeric, lon numeric, routetype text, groupid numeric, UNIQUE(stopid, routeid, groupid))");
		v6.execSQL("create table favourite_stop_groups(groupid integer primary key autoincrement, groupname text, UNIQUE(groupname))");
		v6.execSQL("insert into favourite_stop_groups(groupname) values ('Work')");
		v6.execSQL("insert into favourite_stops(stopid, stopname, routeid, routename, direction, lat, lon, routetype, groupid) values (40380, 'Clark/Lake', 'Blue', 'Blue Line', '', 41.88, -87.63, 'T', 1)");
		v6.setVersion(6);
		v6.close();
		stops = DataSourceManager.getFavouriteStops(context, true);
		assertEquals(1, stops.size());
		assertEquals(1, stops.get(0).GroupID);
		assertEquals(0, stops.get(0).RouteDirectionID);
	}
}
