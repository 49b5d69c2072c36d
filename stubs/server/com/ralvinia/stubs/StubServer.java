/*
 * Stub server (stubs/), written for this project: a small stand-in for the CTA bus tracker, the
 * CTA train tracker, the CTA alerts feed and the Pace departures page, which cannot be reached
 * here. Every answer is computed from transit-data.txt beside it, the request and the clock.
 */
package com.ralvinia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
	public static final Path DATA = Paths.get("stubs/server/transit-data.txt");

	/** A route or line: its trips leave the first stop every headway minutes in service hours. */
	static class Route {
		String id, name;
		int first, last, headway;
		final Map<String, List<Stop>> directions = new LinkedHashMap<String, List<Stop>>();
	}

	static class Stop {
		int id, minutes, platformAway, platformBack;
		String name;
		double lat, lon;
	}

	final Map<String, Route> buses = new LinkedHashMap<String, Route>();
	final Map<String, Route> trains = new LinkedHashMap<String, Route>();
	final Map<String, Route> paces = new LinkedHashMap<String, Route>();
	final Map<String, String> paceDirections = new HashMap<String, String>();
	final List<String[]> alerts = new ArrayList<String[]>();

	public StubServer(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s*\\|\\s*");
			switch (f[0]) {
			case "bus route": buses.put(f[1], route(f[1], f[2], f[3], f[4], f[5])); break;
			case "bus stop": buses.get(f[1]).directions.computeIfAbsent(f[2], k -> new ArrayList<Stop>()).add(stop(f[3], f[4], f[5], f[6], f[7])); break;
			case "train line": trains.put(f[1], route(f[1], f[1], f[2], f[3], f[4])); break;
			case "station": {
				Stop s = stop(f[2], f[3], f[4], f[5], f[6]);
				s.platformAway = Integer.parseInt(f[7]);
				s.platformBack = Integer.parseInt(f[8]);
				trains.get(f[1]).directions.computeIfAbsent("1", k -> new ArrayList<Stop>()).add(s);
				break;
			}
			case "alert": alerts.add(f); break;
			case "pace direction": paceDirections.put(f[1], f[2]); break;
			case "pace route": paces.put(f[1], route(f[1], f[3], f[4], f[5], f[6])); break;
			case "pace stop": {
				Stop s = new Stop();
				s.id = Integer.parseInt(f[3]);
				s.name = f[4];
				s.minutes = Integer.parseInt(f[5]);
				paces.get(f[1]).directions.computeIfAbsent(f[2], k -> new ArrayList<Stop>()).add(s);
				break;
			}
			default: throw new IOException("unknown line: " + line);
			}
		}
		// Trains of direction 5 run the line the other way.
		for (Route line : trains.values()) {
			List<Stop> away = line.directions.get("1");
			int end = away.get(away.size() - 1).minutes;
			List<Stop> back = new ArrayList<Stop>();
			for (int i = away.size() - 1; i >= 0; i--) {
				Stop a = away.get(i), b = stop("" + a.id, a.name, "" + a.lat, "" + a.lon, "" + (end - a.minutes));
				b.platformAway = a.platformBack;
				b.platformBack = a.platformAway;
				back.add(b);
			}
			line.directions.put("5", back);
		}
	}

	private static Route route(String id, String name, String first, String last, String headway) {
		Route r = new Route();
		r.id = id;
		r.name = name;
		r.first = minutes(first);
		r.last = minutes(last);
		r.headway = Integer.parseInt(headway);
		return r;
	}

	private static Stop stop(String id, String name, String lat, String lon, String minutes) {
		Stop s = new Stop();
		s.id = Integer.parseInt(id);
		s.name = name;
		s.lat = Double.parseDouble(lat);
		s.lon = Double.parseDouble(lon);
		s.minutes = Integer.parseInt(minutes);
		return s;
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** Serves on 127.0.0.1 at a free port and returns the base address. */
	public String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8").toLowerCase(), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		// Any key parameter is parsed into q but never read, so this stub answers with any key or
		// none, unlike the real CTA bus and train trackers, which require an API key.
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		String body;
		String type = "text/xml";
		// Every time in the replies is formatted in the JVM's default time zone. The real CTA
		// services report Chicago local time, so the two agree only when the JVM runs in that
		// zone.
		Date now = new Date();
		switch (call) {
		case "getroutes": body = busRoutes(); break;
		case "getdirections": body = busDirections(q.get("rt")); break;
		case "getstops": body = busStops(q.get("rt"), q.get("dir")); break;
		// Only stpid selects stops here. A request that gives vid instead, which the real Bus
		// Tracker accepts, finds no stops and gets the "No data found for parameter" error.
		case "getpredictions": body = busPredictions(list(q.get("rt")), list(q.get("stpid")), now); break;
		case "getvehicles": body = busVehicles(list(q.get("vid")), now); break;
		case "gettime": body = "<bustime-response><tm>" + format(now, "yyyyMMdd HH:mm:ss") + "</tm></bustime-response>"; break;
		case "ttarrivals.aspx": body = trainArrivals(q.get("mapid"), q.get("stpid"), q.get("rt"), now); break;
		case "alerts.aspx": body = alertsFeed(q.get("routeid"), now); break;
		case "liveadadeparturetimes": body = paceDepartures(q.get("r"), q.get("d"), q.get("s"), now); type = "text/html"; break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = ((type.equals("text/xml") ? "<?xml version=\"1.0\"?>\n" : "") + body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static List<String> list(String commaList) {
		List<String> items = new ArrayList<String>();
		if (commaList != null)
			for (String s : commaList.split(","))
				if (!s.trim().isEmpty()) items.add(s.trim());
		return items;
	}

	static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	// ---- bus -----------------------------------------------------------------------------------

	private String busRoutes() {
		StringBuilder s = new StringBuilder("<bustime-response>");
		for (Route r : buses.values()) s.append("<route>").append(el("rt", r.id)).append(el("rtnm", r.name)).append("</route>");
		return s.append("</bustime-response>").toString();
	}

	private static String error(String message) {
		return "<bustime-response><error>" + el("msg", message) + "</error></bustime-response>";
	}

	private String busDirections(String route) {
		Route r = route == null ? null : buses.get(route);
		if (r == null) return error("Invalid route parameter");
		StringBuilder s = new StringBuilder("<bustime-response>");
		for (String dir : r.directions.keySet()) s.append(el("dir", dir));
		return s.append("</bustime-response>").toString();
	}

	private String busStops(String route, String direction) {
		Route r = route == null ? null : buses.get(route);
		if (r == null) return error("Invalid route parameter");
		List<Stop> stops = direction == null ? null : r.directions.get(direction);
		if (stops == null) return error("Invalid direction parameter");
		StringBuilder s = new StringBuilder("<bustime-response>");
		for (Stop stop : stops)
			s.append("<stop>").append(el("stpid", stop.id)).append(el("stpnm", stop.name)).append(el("lat", stop.lat)).append(el("lon", stop.lon)).append("</stop>");
		return s.append("</bustime-response>").toString();
	}

	/** A trip: its departure from the first stop, the route, direction and index of the day. */
	static class Trip {
		Route route;
		String direction;
		int index;
		long departure;
	}

	/** Trips that reach the stop within the next hour, soonest first. */
	private List<Object[]> nextArrivals(Route r, String direction, Stop stop, Date now, int limit) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Trip trip : trips(r, direction, now)) {
			long at = trip.departure + stop.minutes * 60000L;
			if (at >= now.getTime() - 30000 && at <= now.getTime() + 3600000L) found.add(new Object[] { at, trip });
		}
		found.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
		return found.subList(0, Math.min(limit, found.size()));
	}

	/** The trips of yesterday's, today's and tomorrow's service days. */
	private static List<Trip> trips(Route r, String direction, Date now) {
		List<Trip> trips = new ArrayList<Trip>();
		Calendar day = Calendar.getInstance();
		day.setTime(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, -1);
		for (int d = 0; d < 3; d++) {
			int index = 0;
			for (int m = r.first; m <= r.last; m += r.headway) {
				Trip t = new Trip();
				t.route = r;
				t.direction = direction;
				t.index = index++;
				Calendar c = (Calendar) day.clone();
				c.add(Calendar.MINUTE, m);
				t.departure = c.getTimeInMillis();
				trips.add(t);
			}
			day.add(Calendar.DATE, 1);
		}
		return trips;
	}

	private int vehicleId(Trip trip) {
		int route = new ArrayList<String>(buses.keySet()).indexOf(trip.route.id);
		int direction = new ArrayList<String>(trip.route.directions.keySet()).indexOf(trip.direction);
		return 1000 + route * 400 + direction * 200 + trip.index;
	}

	private String busPredictions(List<String> routes, List<String> stopIds, Date now) {
		StringBuilder s = new StringBuilder("<bustime-response>");
		int count = 0;
		boolean known = false;
		for (String stopId : stopIds) {
			for (Route r : buses.values()) {
				if (!routes.isEmpty() && !routes.contains(r.id)) continue;
				for (Map.Entry<String, List<Stop>> dir : r.directions.entrySet()) {
					for (Stop stop : dir.getValue()) {
						if (!String.valueOf(stop.id).equals(stopId)) continue;
						known = true;
						List<Stop> stops = dir.getValue();
						// Up to four predictions per stop, route and direction. The real Bus
						// Tracker's top parameter, which caps the count, is not read.
						for (Object[] a : nextArrivals(r, dir.getKey(), stop, now, 4)) {
							Trip trip = (Trip) a[1];
							double[] at = position(stops, trip, now);
							s.append("<prd>").append(el("tmstmp", format(now, "yyyyMMdd HH:mm"))).append(el("typ", "A"))
									.append(el("stpnm", stop.name)).append(el("stpid", stop.id)).append(el("vid", vehicleId(trip)))
									.append(el("dstp", (int) feet(at[0], at[1], stop.lat, stop.lon))).append(el("rt", r.id))
									.append(el("rtdir", dir.getKey())).append(el("des", stops.get(stops.size() - 1).name))
									.append(el("prdtm", format(new Date((Long) a[0]), "yyyyMMdd HH:mm"))).append(el("dly", false))
									.append("</prd>");
							count++;
						}
					}
				}
			}
		}
		if (count == 0) return error(known ? "No arrival times" : "No data found for parameter");
		return s.append("</bustime-response>").toString();
	}

	/** Where the trip is now along its stops, interpolated between the two it is between. */
	private static double[] position(List<Stop> stops, Trip trip, Date now) {
		double minutes = (now.getTime() - trip.departure) / 60000.0;
		Stop first = stops.get(0);
		if (minutes <= first.minutes) return new double[] { first.lat, first.lon };
		for (int i = 1; i < stops.size(); i++) {
			Stop a = stops.get(i - 1), b = stops.get(i);
			if (minutes <= b.minutes) {
				double f = (minutes - a.minutes) / Math.max(1, b.minutes - a.minutes);
				return new double[] { a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f };
			}
		}
		Stop last = stops.get(stops.size() - 1);
		return new double[] { last.lat, last.lon };
	}

	static double feet(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 20902231.0 * Math.asin(Math.sqrt(h));
	}

	private String busVehicles(List<String> vehicleIds, Date now) {
		StringBuilder s = new StringBuilder("<bustime-response>");
		int count = 0;
		for (String vid : vehicleIds) {
			int v;
			try {
				v = Integer.parseInt(vid) - 1000;
			} catch (NumberFormatException e) {
				continue;
			}
			List<Route> routes = new ArrayList<Route>(buses.values());
			if (v < 0 || v / 400 >= routes.size()) continue;
			Route r = routes.get(v / 400);
			List<String> dirs = new ArrayList<String>(r.directions.keySet());
			if ((v % 400) / 200 >= dirs.size()) continue;
			String dir = dirs.get((v % 400) / 200);
			Trip running = null;
			for (Trip trip : trips(r, dir, now))
				if (trip.index == v % 200 && (running == null || Math.abs(trip.departure - now.getTime()) < Math.abs(running.departure - now.getTime())))
					running = trip;
			if (running == null) continue;
			double[] at = position(r.directions.get(dir), running, now);
			s.append("<vehicle>").append(el("vid", vid)).append(el("tmstmp", format(now, "yyyyMMdd HH:mm")))
					.append(el("lat", at[0])).append(el("lon", at[1])).append(el("rt", r.id)).append("</vehicle>");
			count++;
		}
		if (count == 0) return error("No data found for parameter");
		return s.append("</bustime-response>").toString();
	}

	// ---- train ---------------------------------------------------------------------------------

	private String trainArrivals(String mapId, String platformId, String line, Date now) {
		StringBuilder s = new StringBuilder("<ctatt>").append(el("tmst", format(now, "yyyyMMdd HH:mm:ss"))).append(el("errCd", 0));
		boolean known = false;
		List<Object[]> etas = new ArrayList<Object[]>();
		for (Route r : trains.values()) {
			if (line != null && !line.equalsIgnoreCase(r.id)) continue;
			for (Map.Entry<String, List<Stop>> dir : r.directions.entrySet()) {
				List<Stop> stops = dir.getValue();
				for (Stop stop : stops) {
					if (mapId != null ? !String.valueOf(stop.id).equals(mapId) : !String.valueOf(stop.platformAway).equals(platformId)) continue;
					known = true;
					if (stop == stops.get(stops.size() - 1)) continue;
					Stop dest = stops.get(stops.size() - 1);
					// Up to three arrivals per station and direction, whatever max parameter is
					// sent; the real Train Tracker uses max to cap the count.
					for (Object[] a : nextArrivals(r, dir.getKey(), stop, now, 3)) {
						Trip trip = (Trip) a[1];
						boolean delayed = trip.index % 5 == 4;
						etas.add(new Object[] { a[0], "<eta>" + el("staId", stop.id) + el("stpId", stop.platformAway) + el("staNm", stop.name)
								+ el("stpDe", "Service toward " + dest.name) + el("rn", 100 + trip.index) + el("rt", r.id) + el("destSt", dest.id)
								+ el("destNm", dest.name) + el("trDr", dir.getKey()) + el("prdt", format(now, "yyyyMMdd HH:mm:ss"))
								+ el("arrT", format(new Date((Long) a[0]), "yyyyMMdd HH:mm:ss")) + el("isApp", (Long) a[0] - now.getTime() < 90000 ? 1 : 0)
								+ el("isSch", false) + el("isDly", delayed) + el("isFlt", false) + el("lat", stop.lat) + el("lon", stop.lon) + "</eta>" });
					}
				}
			}
		}
		if (!known) return "<ctatt>" + el("tmst", format(now, "yyyyMMdd HH:mm:ss")) + el("errCd", 101)
				+ el("errNm", mapId != null ? "Invalid parameter: '" + mapId + "'" : "Invalid parameter: '" + platformId + "'") + "</ctatt>";
		etas.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
		for (Object[] eta : etas) s.append(eta[1]);
		return s.append("</ctatt>").toString();
	}

	// ---- alerts --------------------------------------------------------------------------------

	private String alertsFeed(String routeId, Date now) {
		StringBuilder s = new StringBuilder("<CTAAlerts>").append(el("TimeStamp", format(now, "yyyyMMdd HH:mm"))).append(el("ErrorCode", 0));
		for (String[] a : alerts) {
			List<String> services = Arrays.asList(a[2].split(","));
			if (routeId != null && services.stream().noneMatch(routeId::equalsIgnoreCase)) continue;
			s.append("<Alert>").append(el("AlertId", a[1])).append(el("Headline", a[3])).append(el("ShortDescription", a[4]))
					.append(el("SeverityColor", a[5])).append(el("EventStart", day(now, a[6])))
					.append(el("EventEnd", a[7].equals("TBD") ? "" : day(now, a[7]))).append(el("TBD", a[7].equals("TBD") ? 1 : 0))
					.append(el("AlertURL", a[8])).append("<ImpactedService>");
			for (String service : services) s.append("<Service>").append(el("ServiceId", service)).append("</Service>");
			s.append("</ImpactedService></Alert>");
		}
		return s.append("</CTAAlerts>").toString();
	}

	private static String day(Date now, String daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		c.add(Calendar.DATE, Integer.parseInt(daysFromToday));
		c.set(Calendar.HOUR_OF_DAY, 5);
		c.set(Calendar.MINUTE, 0);
		return format(c.getTime(), "yyyyMMdd HH:mm");
	}

	// ---- pace ----------------------------------------------------------------------------------

	private String paceDepartures(String routeId, String directionId, String stopId, Date now) {
		StringBuilder s = new StringBuilder("<html><body><table>");
		Route r = routeId == null ? null : paces.get(routeId);
		List<Stop> stops = r == null || directionId == null ? null : r.directions.get(directionId);
		int count = 0;
		if (stops != null)
			for (Stop stop : stops)
				if (String.valueOf(stop.id).equals(stopId))
					for (Object[] a : nextArrivals(r, directionId, stop, now, 3)) {
						s.append("<tr><td><a class=\"adatime\">").append(format(new Date((Long) a[0]), "h:mm")).append("</a></td></tr>");
						count++;
					}
		if (count == 0) s.append("<tr><td><a class=\"ada\">No further buses scheduled for this stop</a></td></tr>");
		s.append("<tr><td><a class=\"ada\">Times last updated ").append(format(now, "h:mm:ss a MM/dd/yyyy")).append("</a></td></tr>");
		return s.append("</table></body></html>").toString();
	}
}
