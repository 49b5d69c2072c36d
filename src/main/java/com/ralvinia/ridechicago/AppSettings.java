package com.ralvinia.ridechicago;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the address of every server call. Each server's base address is a setting whose default
 * is the public service.
 */
public class AppSettings {
	public static String BusTrackerServer = "http://www.ctabustracker.com/bustime/api/v1";
	public static String TrainTrackerServer = "http://lapi.transitchicago.com/api/1.0";
	public static String AlertServer = "http://www.transitchicago.com/api/1.0";
	public static String PaceServer = "http://tmweb.pacebus.com/TMWebWatch";

	public static String GetBusRouteUrl() {
		return BusTrackerServer + "/getroutes";
	}

	public static String GetBusRouteDirectionUrl(String route) {
		return BusTrackerServer + "/getdirections?rt=" + encode(route);
	}

	public static String GetBusStopUrl(String route, String direction) {
		return BusTrackerServer + "/getstops?rt=" + encode(route) + "&dir=" + encode(direction);
	}

	/** A null route asks for every route at the stop. */
	public static String GetBusPredictionUrl(String route, int stopId) {
		return BusTrackerServer + "/getpredictions?stpid=" + stopId + (route == null ? "" : "&rt=" + encode(route));
	}

	/** Comma lists of routes and stops. */
	public static String GetBusPredictionUrl(String routes, String stopIds) {
		return BusTrackerServer + "/getpredictions?rt=" + encode(routes) + "&stpid=" + encode(stopIds);
	}

	public static String GetBusVehicleUrl(String vehicleIds) {
		return BusTrackerServer + "/getvehicles?vid=" + encode(vehicleIds);
	}

	public static String GetBusServerTimeUrl() {
		return BusTrackerServer + "/gettime";
	}

	/** A null route asks for every line at the station. */
	public static String GetTrainPredictionUrl(String route, int stationId) {
		return GetTrainPredictionUrl(route, stationId, true);
	}

	/** With isStation false the id is a platform's stop id. */
	public static String GetTrainPredictionUrl(String route, int id, boolean isStation) {
		return TrainTrackerServer + "/ttarrivals.aspx?" + (isStation ? "mapid=" : "stpid=") + id
				+ (route == null ? "" : "&rt=" + encode(route));
	}

	public static String GetPaceBusPredictionUrl(int routeId, int stopId, int directionId) {
		return PaceServer + "/LiveADADepartureTimes?r=" + routeId + "&d=" + directionId + "&s=" + stopId;
	}

	/** A null route asks for every alert. */
	public static String GetRouteAlertUrl(String routeId) {
		return AlertServer + "/alerts.aspx" + (routeId == null ? "" : "?routeid=" + encode(routeId));
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
