/*
 * Static helpers for favourite and train stops that keep a PreferenceManager cache in front of the
 * database data sources. Reads try the cache first and, on a miss, open a data source, read all
 * rows and cache them. Each write opens the favourite database, changes it, then re-caches the
 * full favourite list so the cache matches. Database errors are mostly swallowed, leaving null or
 * partial results for callers to handle.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class DataSourceManager {

	private final static String TAG = "DataSourceManager";
	
	public static ArrayList<FavouriteStop> getFavouriteStops (Context context) {
		return getFavouriteStops(context, false);
	}
	
	/**
	 * With loadFromDataStore true the cache is bypassed and the database result replaces it;
	 * otherwise the database is read only on a cache miss. A failed read leaves values null, which
	 * is still passed to saveFavouriteStops and returned.
	 */
	public static ArrayList<FavouriteStop> getFavouriteStops (Context context, boolean loadFromDataStore) {
		ArrayList<FavouriteStop> values = null;
		if (!loadFromDataStore)
			values = PreferenceManager.getFavouriteStops(context);
		
		if (values == null) {
			FavouriteStopDataSource datasource = new FavouriteStopDataSource(context);
			datasource.open();
			try { values = datasource.getAllFavouriteStops(); }
			catch (Exception e) {}
			datasource.close();
			
			PreferenceManager.saveFavouriteStops(context, values);
		}
		return values;
	}
	
	/**
	 * Adds one ID per matching favourite row, so a stop saved in three groups yields three IDs.
	 * Route and type are matched exactly and case-sensitively, and an empty list means no match.
	 */
	public static ArrayList<Integer> getFavouriteStopGroupIDs(int stopId, String route, String routeType, Context context, boolean loadFromDataStore) {
		ArrayList<FavouriteStop> values = getFavouriteStops(context, loadFromDataStore);
		ArrayList<Integer> groups = new ArrayList<Integer>();
		if (values != null) {
			for(FavouriteStop s: values) {
				if (s.StopId == stopId && s.RouteNumber.equals(route) && s.RouteType.equals(routeType))
					groups.add(s.GroupID);
			}
		}
		return groups;
	}
	
	public static void deleteFavouriteStops (Context context, int stopId, String route) {
		FavouriteStopDataSource datasource = new FavouriteStopDataSource(context);
		datasource.open();
		try {
			int i = datasource.deleteFavouriteStop(stopId, route);
			// When no row matched the given route, the stop is deleted under route "all" instead,
			// the value isFavouriteStop uses for a null or Loop route.
			if (i < 1) { datasource.deleteFavouriteStop(stopId, "all"); }
			PreferenceManager.saveFavouriteStops(context, datasource.getAllFavouriteStops());
		}
		catch (Exception e) {};
		datasource.close();
	}
	
	public static void deleteFavouriteStops (Context context, int stopId, String route, int directionId) {
		FavouriteStopDataSource datasource = new FavouriteStopDataSource(context);
		datasource.open();
		try {
			datasource.deleteFavouriteStop(stopId, route, directionId);
			PreferenceManager.saveFavouriteStops(context, datasource.getAllFavouriteStops());
		}
		catch (Exception e) {};
		datasource.close();
	}
	
	public static void addFavouriteStop (Context context, FavouriteStop item) {
		FavouriteStopDataSource datasource = new FavouriteStopDataSource(context);
		datasource.open();
		try {
			datasource.createFavouriteStop(item);
			PreferenceManager.saveFavouriteStops(context, datasource.getAllFavouriteStops());
		} catch(Exception e) {};
		datasource.close();
	}
	
	public static void addFavouriteStopToGroups (Context context, FavouriteStop item, ArrayList<Integer> groups) {
		addFavouriteStopToGroups (context, item, groups, null);
	}
	
	/**
	 * A null routeType removes the stop's rows for its route, and "P" removes only the rows for
	 * its direction ID. Any other type removes nothing before the item is added to the groups.
	 */
	public static void addFavouriteStopToGroups (Context context, FavouriteStop item, ArrayList<Integer> groups, String routeType) {
		FavouriteStopDataSource datasource = new FavouriteStopDataSource(context);
		datasource.open();
		try {
			if (routeType == null)
				datasource.deleteFavouriteStop(item.StopId, item.RouteNumber);
			else if (routeType.equalsIgnoreCase("P"))
				datasource.deleteFavouriteStop(item.StopId, item.RouteNumber, item.RouteDirectionID);
			
			datasource.addFavouriteStopToGroups(item, groups);
			PreferenceManager.saveFavouriteStops(context, datasource.getAllFavouriteStops());
		} catch(Exception e) { Log.v(TAG, "Error: " + e.getMessage()); };
		datasource.close();
	}
	
	/**
	 * Matches on stop ID alone, across every route and type, using the cached list when one is
	 * present.
	 */
	public static boolean isFavouriteStop(Context context, int stopId) {
		boolean result = false;
		ArrayList<FavouriteStop> items = getFavouriteStops(context);
		if (items != null) {
			for(int i=0; i<items.size(); i++) {
				if (stopId == items.get(i).StopId) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static boolean isFavouriteStop(Context context, int stopId, String routeId) {
		return isFavouriteStop(context, stopId, routeId, null);
	}
	
	public static boolean isFavouriteStop(Context context, int stopId, String routeId, String routeType) {
		boolean result = false;
		try {
			// Null and "Loop" routes are stored under "all", so both are looked up that way; a
			// null routeType matches any type.
			if (routeId == null || routeId.equalsIgnoreCase("Loop")) routeId = "all";
			ArrayList<FavouriteStop> items = getFavouriteStops(context);
			if (items != null) {
				FavouriteStop item;
				for(int i=0; i<items.size(); i++) {
					item = items.get(i);
					if (stopId == item.StopId && routeId.equalsIgnoreCase(item.RouteNumber)
							&& (routeType == null || routeType.equals(item.RouteType))) {
						result = true;
						break;
					}
				}
			}
		} catch(Exception e) {
			Log.v(TAG, "Error: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Reads the cache first. On a miss it reads every train stop from the database and caches the
	 * result, which is null if the read threw.
	 */
	public static ArrayList<TrainStop> getTrainStops (Context context) {
		
		ArrayList<TrainStop> values = PreferenceManager.getTrainStops(context);
		
		if (values == null) {
			try{
				TrainStopDataSource datasource = new TrainStopDataSource(context);
				datasource.open();
				values = datasource.getAllTrainStops();
				datasource.close();
			} catch (Exception e) {}
			
			PreferenceManager.saveTrainStops(context, values);
		}
		
		return values;
	}
	
	public static ArrayList<TrainStop> getTrainStops (String routeid, Context context) {
		
		// The preference cache holds whichever stops were last listed, not this route's, so the
		// route's stops come from the database and are not cached.
		ArrayList<TrainStop> values = null;
		
		if (values == null) {
			try{
				TrainStopDataSource datasource = new TrainStopDataSource(context);
				datasource.open();
				values = datasource.getTrainStopsByRoute(routeid);
				datasource.close();
			} catch (Exception e) {}
		}
		
		return values;
	}
}
