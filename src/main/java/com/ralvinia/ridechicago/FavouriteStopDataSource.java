/*
 * Persists favourite transit stops and named stop groups in two SQLite tables, favourite_stops and
 * favourite_stop_groups, through the helper's writable database. open() must run before any other
 * call, because it is what sets the database field; close() releases it through the helper. Stops
 * link to groups by groupid, and a stop with groupid 0 is treated as belonging to no named group.
 * Reads turn each cursor row into a FavouriteStop or FavouriteStopGroup by column position, and
 * getAllFavouriteGroupsWithChildItems joins the two lists in memory, adding a synthetic "Default
 * Group" for ungrouped stops.
 */
package com.ralvinia.ridechicago;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FavouriteStopDataSource
{
	private SQLiteDatabase database;
	private FavouriteDataBaseHelper dbHelper;

	/**
	 * fillFavouriteStop reads these columns by index 0 to 10, so the order here must match the
	 * order used there.
	 */
	private String[] allColumns = new String[] { "_id", "stopid", "stopname",
			"routeid", "routename", "direction", "directionid","routetype", "lat","lon","groupid" };

	/**
	 * fillFavouriteStopGroup reads groupid at index 0 and groupname at index 1.
	 */
	private String[] allGroupColumns = new String[] { "groupid", "groupname"};
	
	public FavouriteStopDataSource(Context context)
	{
		dbHelper = new FavouriteDataBaseHelper(context);
	}
	
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	public long createFavouriteStop(FavouriteStop item)
	{	
		// A train stop whose route is "Loop" is stored with route "All"; the delete methods match
		// either value, so such rows can still be removed.
		if ((item.RouteType.equals("T") && item.RouteNumber.equalsIgnoreCase("Loop")))
			item.RouteNumber = "All";
		
		ContentValues values = new ContentValues();
		values.put("stopid", item.StopId);
		values.put("stopname", escapeString(item.StopName));
		values.put("routeid", item.RouteNumber);
		values.put("routename", escapeString(item.RouteName));
		values.put("direction", item.RouteDirection);
		values.put("directionid", item.RouteDirectionID);
		values.put("groupid", item.GroupID);
		values.put("routetype", item.RouteType);
		values.put("lat", item.Lat);
		values.put("lon", item.Lon);
		values.put("groupid", item.GroupID);
		
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long insertId = database.insert("favourite_stops", null, values);
		
		return insertId;
	}
	
	public void updateFavouriteStopGeo(int stopId, String route, float lat,float lon)
	{		
		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lon", lon);

		// The stop id is joined in as an integer and the route is passed as a bound argument; a
		// null route, or the text "null", selects rows whose routeid is NULL.
		String whereClause = "stopid = " + Integer.toString(stopId);
		String[] whereArgs = null;
		if (route != null && !route.equals("null"))
		{
			whereClause += " AND routeid = ?";
			whereArgs = new String[] { route };
		}
		else
			whereClause += " AND routeid IS NULL";

		long updated = database.update("favourite_stops", values, whereClause, whereArgs);
		
	}
	
	public void deleteFavouriteStop(int primaryKey)
	{
		database.delete("favourite_stops", "_id = " + primaryKey, null);
	}
	
	public int deleteFavouriteStop(int stopId, String route)
	{
		String whereClause = "stopid = " + Integer.toString(stopId);
		String[] whereArgs = null;
		if (route != null && !route.equals("null"))
		{
			// "Loop" and "All" are stored interchangeably for train stops
			if (route.equalsIgnoreCase("Loop") || route.equalsIgnoreCase("All"))
				whereClause += " AND routeid IN ('Loop','All')";
			else
			{
				whereClause += " AND routeid = ?";
				whereArgs = new String[] { route };
			}
		}
		else
			whereClause += " AND routeid IS NULL";
		
		// This overload only deletes rows whose routetype is B or T.
		whereClause+= " AND routetype IN('B','T')";
				
		// Returns the number of rows deleted, which is 0 when nothing matched.
		return database.delete("favourite_stops", whereClause , whereArgs);
	}
	
	public int deleteFavouriteStop(int stopId, String route, int directionId)
	{
		String whereClause = "stopid = " + Integer.toString(stopId);
		String[] whereArgs = null;
		if (route != null && !route.equals("null"))
		{
			// "Loop" and "All" are stored interchangeably for train stops
			if (route.equalsIgnoreCase("Loop") || route.equalsIgnoreCase("All"))
				whereClause += " AND routeid IN ('Loop','All')";
			else
			{
				whereClause += " AND routeid = ?";
				whereArgs = new String[] { route };
			}
		}
		else
			whereClause += " AND routeid IS NULL";
		
		// Unlike the two-argument overload, this one also matches the direction and does not
		// restrict routetype.
		whereClause+= " AND directionid=" + Integer.toString(directionId);
		
		return database.delete("favourite_stops", whereClause, whereArgs);
	}
	
	public ArrayList<FavouriteStop> getAllFavouriteStops()
	{
		 ArrayList<FavouriteStop> items = new ArrayList<FavouriteStop>();

		Cursor cursor = database.query("favourite_stops", allColumns, null, null, null, null,null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			FavouriteStop item = fillFavouriteStop(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return items;
	}
	
	public long createFavouriteStopGroup(FavouriteStopGroup item)
	{
		ContentValues values = new ContentValues();
		values.put("groupname", item.GroupName.replace("'", "'"));
		long insertId = database.insert("favourite_stop_groups", null, values);
		return insertId;
	}	
	
	public long updateFavouriteStopGroup(FavouriteStopGroup item)
	{
		ContentValues values = new ContentValues();
		values.put("groupname", escapeString(item.GroupName));
		
		String whereClause = "groupid = " + Integer.toString(item.GroupID);
		long insertId = database.update("favourite_stop_groups", values,whereClause, null);
		
		return insertId;
	}
	
	
	public void deleteFavouriteStopGroup(int groupID) 
	{
		// The group's stops are deleted before the group row, so no stop is left referring to a
		// removed groupid.
		database.delete("favourite_stops", "groupid = " + groupID, null);
		database.delete("favourite_stop_groups", "groupid = " + groupID, null);
	}
	
	public boolean isGroupExists(String groupName)
	{
		return isGroupExists(-1,groupName);
	}
	
	public boolean isGroupExists(int groupId, String groupName)
	{
		// "Default Group" is reserved for the synthetic group built in
		// getAllFavouriteGroupsWithChildItems, so it is reported as taken in any letter case.
		if (groupName.equalsIgnoreCase("Default Group"))
			return true;
		else
			return checkGroupExists(groupId, groupName);
	}
	
	private String escapeString(String value)
	{
		if (value == null)
			return null;
		else
			return value.replace("'", "'");
	}
	
	private boolean checkGroupExists(int groupId, String groupName)
	{
		boolean retVal = false;
		// Both sides are lower-cased, so "Work" and "work" clash; single quotes are doubled to
		// keep the name a valid SQL literal, e.g. O'Hare becomes o''hare.
		String lowerCaseGroupName = String.format("lower(%s)", "groupname");
		String statement =	String.format("select 1 from %s where %s='%s'",
				"favourite_stop_groups",
				lowerCaseGroupName,
				groupName.toLowerCase().replace("'", "''"));
		// A real groupId leaves out that group's own row, so renaming a group to its current name
		// does not count as a clash; -1 checks every group.
		if (groupId != -1)
			statement += " AND " + "groupid" + "<>" + groupId;
		
		Cursor checkCursor = database.rawQuery(statement, null);
		retVal = checkCursor.getCount() > 0;
		checkCursor.close();
		return retVal;
	}
	
	public void moveFavoriteStop(int uniqueKey, int newGroupId)
	{
		ContentValues values = new ContentValues();		
		values.put("groupid", newGroupId);

		String whereClause = "_id = " + Integer.toString(uniqueKey);

		long updated = database.update("favourite_stops", values, whereClause, null);
	}
	
	public void moveFavoriteStops(int oldGroupId, int newGroupId)
	{		
		ContentValues values = new ContentValues();		
		values.put("groupid", newGroupId);

		String whereClause = "groupid = " + Integer.toString(oldGroupId);

		long updated = database.update("favourite_stops", values, whereClause, null);		
	}
	
	public ArrayList<FavouriteStopGroup> getAllFavouriteGroups()
	{
	
		ArrayList<FavouriteStopGroup> items = new ArrayList<FavouriteStopGroup>();

		// Groups come back sorted by groupname.
		Cursor cursor = database.query("favourite_stop_groups", allGroupColumns, null, null, null, null, "groupname" );

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			FavouriteStopGroup item = fillFavouriteStopGroup(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return items;
	
	}
	
	public ArrayList<FavouriteStopGroup> getAllFavouriteGroupsWithChildItems()
	{
		ArrayList<FavouriteStopGroup> groups = getAllFavouriteGroups();
				
		FavouriteStopGroup defaultGroup = new FavouriteStopGroup();
		defaultGroup.StopList = new ArrayList<FavouriteStop>();
		defaultGroup.GroupName = "Default Group";
		
		// i counts finished groups, so stops with GroupID 0 are collected only during the first
		// group's pass and appear once in the default group. Example: with groups A and B, a
		// GroupID 0 stop is added while scanning for A and skipped while scanning for B.
		int i = 0;
		ArrayList<FavouriteStop> items = getAllFavouriteStops();
		// With no groups the loop below never runs, so every stop goes into the default group
		// whatever its GroupID.
		if (groups.size() == 0)
			defaultGroup.StopList.addAll(items);
				
		for(FavouriteStopGroup g : groups)
		{
			g.StopList = new ArrayList<FavouriteStop>();
			for(FavouriteStop item : items)
			{
				if (item.GroupID == g.GroupID)
					g.StopList.add(item);
				else if (item.GroupID == 0 && i == 0)
					defaultGroup.StopList.add(item);
			}
			
			i++;
		}
		
		// The default group goes after the sorted named groups, and only when it holds at least
		// one stop.
		if (defaultGroup.StopList.size() > 0)
			groups.add(defaultGroup);
		
		return groups;
	}
	
	public void addFavouriteStopToGroups(FavouriteStop item, ArrayList<Integer> groupIds)
	{
		for(Integer groupId : groupIds)
		{
			// The same item object is reused, so one row is inserted per id and item.GroupID ends
			// up as the last id; an empty list inserts nothing.
			item.GroupID = groupId;
			createFavouriteStop(item);
		}
	}
	
	private FavouriteStop fillFavouriteStop(Cursor cursor)
	{
		FavouriteStop item = new FavouriteStop();
		
		// When the cursor has no rows, an empty FavouriteStop with default field values is
		// returned.
		if (cursor.getCount() > 0)
		{
			item.UniqueKey = cursor.getInt(0);
			item.StopId = cursor.getInt(1);
			item.StopName = cursor.getString(2);
			item.RouteNumber = cursor.getString(3);
			item.RouteName = cursor.getString(4);
			item.RouteDirection = cursor.getString(5);
			item.RouteDirectionID = cursor.getInt(6);
			item.RouteType = cursor.getString(7);
			item.Lat = cursor.getFloat(8);
			item.Lon = cursor.getFloat(9);
			item.GroupID = cursor.getInt(10);
		}
		
		return item;
	}
	
	private FavouriteStopGroup fillFavouriteStopGroup(Cursor cursor)
	{
		FavouriteStopGroup item = new FavouriteStopGroup();
				
		item.GroupID = cursor.getInt(0);
		item.GroupName = cursor.getString(1);
		
		return item;
	}
	


}
