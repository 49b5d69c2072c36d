/*
 * Tests the Pace tab and its bundled data. It covers the route list and filter read from the
 * installed Pace database, a route's stops per direction and the favourite star, and a stop's
 * departures with the paid limit. It also covers recovery from a failed download, the About
 * screen, and a fresh copy over an older database. The scraper tests serve a built HTML page from
 * a local HttpServer, point AppSettings.PaceServer at it and parse the departure times.
 */
package com.ralvinia.ridechicago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvinia.host.HostRunner;
import com.ralvinia.host.Start.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

/** Job 12 and the Pace part of job 13: Pace routes, stops and departures, and the Pace data. */
@RunWith(HostRunner.class)
public class PaceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Host host;

	private void openPace() throws Exception {
		host = new Host();
		host.launch();
		host.command("tap Pace");
	}

	private ListView list() {
		return (ListView) host.front().findViewById(R.id.list);
	}

	@Test
	public void theRoutesOfPaceDbNarrowedByTheFilter() throws Exception {
		openPace();
		// The installed database holds three routes; the filter then matches "golf" in a name and
		// "290" for Touhy Avenue.
		assertEquals(3, list().getCount());
		host.command("tap @button_search");
		host.command("type @search_box golf");
		assertEquals(1, list().getCount());
		host.command("type @search_box 290");
		assertEquals("Touhy Avenue", ((PaceRoute) list().getItemAtPosition(0)).RouteName);
	}

	@Test
	public void aRoutesStopsPerDirectionWithTheStar() throws Exception {
		openPace();
		host.command("tap 208");
		assertEquals(PaceStopActivity.class, host.front().getClass());
		assertEquals("Eastbound", ((TextView) host.find("@button_left")).getText().toString());
		assertEquals(4, list().getCount());
		assertTrue(host.screen().contains("Golf Mill Shopping Center"));
		host.command("tap Westbound");
		assertEquals(4, list().getCount());
		host.command("tap @button_search");
		host.command("type @search_box Waukegan");
		assertEquals(1, list().getCount());
		// The star adds the shown stop to favourites, and a second tap removes it.
		host.command("tap @button_fav");
		assertTrue(DataSourceManager.isFavouriteStop(context, 20812));
		host.command("tap @button_fav");
		assertFalse(DataSourceManager.isFavouriteStop(context, 20812));
	}

	@Test
	public void aStopsDeparturesAndTheProLimit() throws Exception {
		openPace();
		host.command("tap 352");
		host.command("tap Halsted & 127th");
		assertEquals(PaceScheduleActivity.class, host.front().getClass());
		assertTrue(list().getCount() > 0);
		assertTrue(((TextView) host.find("@text_last_update")).getText().toString().startsWith("Updated at "));
		host.command("tap Departure");
		// Tapping Departure offers the paid version, and View sends a market: intent outside the
		// app.
		assertTrue(host.screen().contains("Go Pro, It's Just $1"));
		host.command("tap View");
		assertEquals("market", host.outside.get(0).getData().getScheme());
	}

	@Test
	public void aFailedDownloadNeitherBlocksTheNextNorLeavesADialogOpen() throws Exception {
		openPace();
		host.command("tap 352");
		host.command("tap Halsted & 127th");
		String server = AppSettings.PaceServer;
		// A closed local port makes the next fetch fail, leaving the list empty.
		AppSettings.PaceServer = "http://127.0.0.1:1";
		host.command("tap @button_refresh");
		assertEquals(0, list().getCount());
		AppSettings.PaceServer = server;
		// Two quick refreshes after restoring the server check that the failed fetch does not
		// block later ones and that no dialog is left showing.
		host.find("@button_refresh").performClick();
		host.find("@button_refresh").performClick();
		host.settle(1500);
		assertTrue(list().getCount() > 0);
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void theAboutScreenShowsThePaceDataInstalled() throws Exception {
		host = new Host();
		host.launch();
		host.command("tap About");
		assertEquals("Pace Data Installed", ((TextView) host.find("@button_pace_database")).getText().toString());
		assertTrue(context.getDatabasePath("pace.db").exists());
	}

	@Test
	public void anOlderPaceDbIsCopiedAgain() throws Exception {
		context.getDatabasePath("pace.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pace.db"), null);
		// A Pace database at version 13 counts as older, so opening the data source copies the
		// bundled one over it and three routes read back.
		old.setVersion(13);
		old.close();
		PaceDataSource data = new PaceDataSource(context);
		data.open();
		assertEquals(3, data.getAllPaceRoutes().size());
		data.close();
	}

	/** Serves one page as the Pace departures page and reads it with the app's scraper. */
	private ArrayList<Date> scrape(String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AppSettings.PaceServer = "http://127.0.0.1:" + server.getAddress().getPort();
			return new PaceScheduleHandler().getPaceSchedules(352, 35203, 3);
		} finally {
			server.stop(0);
		}
	}

	private static String page(String stamp, String... times) {
		StringBuilder s = new StringBuilder("<html><body><table>");
		// Each time goes in an "adatime" link and the stamp in a trailing "ada" link.
		for (String t : times) s.append("<tr><td><a class=\"adatime\">").append(t).append("</a></td></tr>");
		return s.append("<tr><td><a class=\"ada\">").append(stamp).append("</a></td></tr></table></body></html>").toString();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void scrapedTimesReadAsMorningOrAfternoonFromTheStamp() throws Exception {
		// The stamp's AM or PM sets the first time, and a later time with a smaller hour rolls
		// forward. After 10:15 AM, 10:30 gives hour 10 and 1:05 gives 13; after 11:50 PM, 11:55
		// gives 23 and 12:10 gives 0, later than the first.
		ArrayList<Date> morning = scrape(page("Times last updated 10:15:00 AM 12/17/2026", "10:30", "1:05"));
		assertEquals(10, morning.get(0).getHours());
		assertEquals(13, morning.get(1).getHours());
		ArrayList<Date> evening = scrape(page("Times last updated 11:50:00 PM 12/17/2026", "11:55", "12:10"));
		assertEquals(23, evening.get(0).getHours());
		assertEquals(0, evening.get(1).getHours());
		assertTrue(evening.get(1).after(evening.get(0)));
		// A stamp with no times gives no dates, a stamp without a clock time leaves 10:30 as hour
		// 10, and a page without the links gives an empty list.
		assertEquals(0, scrape(page("No further buses scheduled for this stop")).size());
		assertEquals(10, scrape(page("Times last updated shortly", "10:30")).get(0).getHours());
		assertEquals(0, scrape("<html><body><p>No departures</p></body></html>").size());
	}
}
