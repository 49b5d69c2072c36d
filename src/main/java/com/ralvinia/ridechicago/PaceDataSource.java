/*
 * Reads routes, stops and route directions from the bundled SQLite database managed by
 * PaceDBConnect. The constructor makes sure a current copy of the database file exists. open must
 * then run before any query, because each query uses the database field that open sets. Each query
 * builds its SQL with String.format and walks a cursor, using a fill method that reads columns by
 * position. The cursor is closed before the filled objects are returned.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;

public class PaceDataSource {
  // Database fields
  private SQLiteDatabase database;
  private PaceDBConnect dbHelper;

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_ROUTEID = "route_id";
  public static final String COLUMN_ROUTENUMBER = "route_number";
  public static final String COLUMN_ROUTENAME = "route_name";
  public static final String COLUMN_STOPID = "stop_id";
  public static final String COLUMN_STOPNAME = "stop_name";
  public static final String COLUMN_DIRECTIONID = "dir_id";
  public static final String COLUMN_DIRECTIONNAME = "dir_name";

  public static final String TABLE_PACE_ROUTES = "pace_routes";
  public static final String TABLE_PACE_STOPS = "pace_stops";
  public static final String TABLE_PACE_ROUTE_DIRECTIONS = "pace_route_directions";
  public static final String TABLE_PACE_ROUTE_STOPS = "pace_route_stops";
  public static final String TABLE_PACE_DIRECTION_TYPES = "pace_direction_types";

  /**
   * createDataBase copies the asset database when no current copy is found. An IOException from
   * that copy reaches the caller.
   */
  public PaceDataSource(Context context) throws Exception {
    dbHelper = new PaceDBConnect(context);
    try {
      dbHelper.createDataBase();
    } catch (IOException ioe) {
      throw ioe;
    }
  }

  public void open() throws SQLException {
    // Every get method queries through this field, so calling one before open fails on a null
    // database.
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  /**
   * checkDataBase deletes a file whose version is below the helper's, so this can return false
   * after removing an outdated copy.
   */
  public boolean isDatabaseExists() {
    return dbHelper.checkDataBase();
  }

  private PaceRoute fillPaceRoute(Cursor cursor) {
    PaceRoute item = new PaceRoute();

    // The indices follow the select order in the route queries: id, number, name.
    item.RouteID = cursor.getInt(0);
    item.RouteNumber = cursor.getInt(1);
    item.RouteName = cursor.getString(2);
    return item;
  }

  private PaceStop fillPaceStop(Cursor cursor) {
    PaceStop item = new PaceStop();
    item.StopId = cursor.getInt(0);
    item.StopName = cursor.getString(1);
    return item;
  }

  private PaceRouteDirection fillPaceRouteDirection(Cursor cursor) {
    PaceRouteDirection item = new PaceRouteDirection();
    item.DirectionId = cursor.getInt(0);
    item.DirectionName = cursor.getString(1);
    return item;
  }

  public ArrayList<PaceRoute> getAllPaceRoutes() {
    ArrayList<PaceRoute> items = new ArrayList<PaceRoute>();

    // Results are sorted by route number. An empty table gives an empty list, because the cursor
    // is already after the last row.
    String szQuery = String.format("select %s,%s,%s from %s order by %s",
        COLUMN_ROUTEID, COLUMN_ROUTENUMBER, COLUMN_ROUTENAME,
        TABLE_PACE_ROUTES, COLUMN_ROUTENUMBER);

    Cursor cursor = database.rawQuery(szQuery, null);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      PaceRoute item = fillPaceRoute(cursor);
      items.add(item);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return items;
  }

  /**
   * Returns the first matching row. With no match, it returns a fresh PaceRoute with zero ids and
   * a null name rather than null.
   */
  public PaceRoute getPaceRouteByNumber(int routeNumber) {
    PaceRoute item = new PaceRoute();

    String szQuery = String.format("select %s,%s,%s from %s where %s=%s",
        COLUMN_ROUTEID, COLUMN_ROUTENUMBER, COLUMN_ROUTENAME,
        TABLE_PACE_ROUTES, COLUMN_ROUTENUMBER,
        Integer.toString(routeNumber));

    Cursor cursor = database.rawQuery(szQuery, null);

    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      item = fillPaceRoute(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return item;
  }

  public ArrayList<PaceStop> getAllPaceStopsByRoute(int intRouteId, int intDirectionId) {
    ArrayList<PaceStop> items = new ArrayList<PaceStop>();

    // Joins stops to route_stops on stop_id and filters by route and direction, ordering by stop
    // name. For example, route 5 and direction 2 give a where clause of route_id=5 and dir_id=2.
    String szQuery = String.format("select s.%s,s.%s from %s s,%s r where %s=%d and %s=%d and s.%s=r.%s order by %s",
        COLUMN_STOPID, COLUMN_STOPNAME,
        TABLE_PACE_STOPS,
        TABLE_PACE_ROUTE_STOPS,
        COLUMN_ROUTEID, intRouteId,
        COLUMN_DIRECTIONID, intDirectionId,
        COLUMN_STOPID, COLUMN_STOPID,
        COLUMN_STOPNAME
        );

    Cursor cursor = database.rawQuery(szQuery, null);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      PaceStop item = fillPaceStop(cursor);
      items.add(item);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return items;
  }

  public ArrayList<PaceRouteDirection> getPaceRouteDirections(int intRouteId) {
    ArrayList<PaceRouteDirection> items = new ArrayList<PaceRouteDirection>();

    // Joins the route's direction rows to the direction types table so each result carries a
    // direction name as well as its id.
    String szQuery = String.format("select t.%s,t.%s from %s d,%s t where d.%s=%d AND d.%s=t.%s",
        COLUMN_DIRECTIONID, COLUMN_DIRECTIONNAME,
        TABLE_PACE_ROUTE_DIRECTIONS, TABLE_PACE_DIRECTION_TYPES,
        COLUMN_ROUTEID, intRouteId,
        COLUMN_DIRECTIONID, COLUMN_DIRECTIONID
        );
    
    Cursor cursor = database.rawQuery(szQuery, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      PaceRouteDirection paceRouteDirection = fillPaceRouteDirection(cursor);
      items.add(paceRouteDirection);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return items;
  }
}
