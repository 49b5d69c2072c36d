/*
 * Reads train and bus stop rows from a SQLite database prepared by TrainDataBaseHelper and turns
 * them into TrainStop, BusStop, TrainStopConnection and direction values. The constructor has the
 * helper create the database. open() must then be called before any query so the shared database
 * field is set, and close() releases it through the helper. Query methods move their cursor to the
 * first row and map rows with a fill helper whose column positions match one of the column arrays
 * below. They close the cursor before returning.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/*
 * This class responsible for managing database and SQL activities
 */
public class TrainStopDataSource 
{
  // Database fields
  private SQLiteDatabase database;
  /**
   * Creates the database file and hands out the SQLiteDatabase handle stored in database by
   * open().
   */
  private TrainDataBaseHelper dbHelper;

  //trains
  public static final String TABLE_TRAIN_STOPS = "train_stops";
  public static final String TABLE_TRAIN_PARENT_STOPS = "train_parent_stops_new";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_LON = "lon";	
  public static final String COLUMN_LAT = "lat";
  public static final String COLUMN_DISPLAYORDER = "display_order";
  public static final String COLUMN_STATIONNAME = "station_name";
  public static final String COLUMN_STATIONNAMEDESC = "station_name_desc";
  
  //parent stops columns
  public static final String COLUMN_PARENTID = "parent_stop_id";
  
  //buses
  public static final String TABLE_BUS_STOPS = "bus_stops";  
  public static final String BUS_COLUMN_STOPID = "stop_id";
  public static final String BUS_COLUMN_STATIONNAME = "stop_name";
  public static final String BUS_COLUMN_STATIONNAMEDESC = "stop_desc";
  public static final String BUS_COLUMN_LAT = "stop_lat";
  public static final String BUS_COLUMN_LON = "stop_lon";
  public static final String BUS_COLUMN_ROUTES = "route_ids";
  
  public static final String TABLE_BUS_DIRECTIONS = "bus_directions";
  
  //columns
  private String[] busAllColumns = { BUS_COLUMN_STOPID, BUS_COLUMN_STATIONNAME, BUS_COLUMN_LON,BUS_COLUMN_LAT};
  /**
   * Adds route_ids at position 4, which fillBusStopWithExtraColumns reads; busAllColumns ends at
   * position 3 for fillBusStop.
   */
  private String[] busAllColumnsWithExtra = { BUS_COLUMN_STOPID, BUS_COLUMN_STATIONNAME, BUS_COLUMN_LON,BUS_COLUMN_LAT,BUS_COLUMN_ROUTES}; 
  
  /**
   * Column order matters: fillTrainStop reads positions 0-3 as id, name, lon, lat, and
   * fillTrainStopConnection reads the ten flags from position 4 in the order red, blue, brn, g, p,
   * pexp, y, pink, org, ada.
   */
  private String[] allColumnsDetailed = { COLUMN_PARENTID,COLUMN_STATIONNAMEDESC,COLUMN_LON,COLUMN_LAT,
		                                  "red","blue","brn","g",
		                                  "p","pexp","y",
		                                  "pink","org","ada"};
  
  /**
   * The same ten flag columns with no leading stop columns, so fillTrainStopConnection reads them
   * from position 0.
   */
  private String[] connectionColumns = { "red","blue","brn","g",
          								 "p","pexp","y",
          								 "pink","org","ada"};
  
  /**
   * Same layout as allColumnsDetailed except position 1 holds station_name instead of
   * station_name_desc.
   */
  private String[] allColumns = { COLUMN_PARENTID,COLUMN_STATIONNAME,COLUMN_LON,COLUMN_LAT,
		  						"red","blue","brn","g",
		  						"p","pexp",	"y",
		  						"pink","org","ada"};
  /*
   * Creates the database helper and its database.
   */
  public TrainStopDataSource(Context context) throws Exception
  {
      dbHelper = new TrainDataBaseHelper(context);
      try 
      {
    	  // An IOException from createDataBase is rethrown unchanged, so construction fails rather
    	  // than returning a source without its database.
    	  dbHelper.createDataBase();
      }
      catch (IOException ioe) 
      {
          throw ioe;
      }
  }
 
  public void open() throws SQLException 
  {
    // Must run before any query method; until then database is null.
    database = dbHelper.getWritableDatabase();
  }

  public void close() 
  {
    dbHelper.close();
  }
  
  /**
   * Returns every parent stop sorted by its descriptive name, with line flags filled from position
   * 4 onward.
   */
  public ArrayList<TrainStop> getAllTrainStops()
  { 
	ArrayList<TrainStop> items = new ArrayList<TrainStop>();
	    
	//get detailed parent stops list
	Cursor cursor = database.query(TABLE_TRAIN_PARENT_STOPS, allColumnsDetailed, null, 
	                               null, null, null, COLUMN_STATIONNAMEDESC);
	    
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) 
	{
	    TrainStop item = fillTrainStop(cursor,true);
	    items.add(item);
	    cursor.moveToNext();
	}
	cursor.close();
	    
	return items;  
  }
  
  /*
   * Returns all train stops associated with given route.
   */
  public ArrayList<TrainStop> getTrainStopsByRoute(String routeName)
  {
	ArrayList<TrainStop> items = new ArrayList<TrainStop>();
	// Uses the route code as a column name, e.g. "Red" gives red>0, so only stops with a positive
	// flag in that line's column match.
	String query = routeName.toLowerCase() + ">0";
	
	//PURPLE ROUTE IS SPECIAL CASE: It could be purple express
	if(routeName.toLowerCase().equals("p"))
		query = routeName.toLowerCase()+">0 or pexp>0";
	
	// The order-by argument is the raw routeName, so rows sort by the value in that line's flag
	// column.
	Cursor cursor = database.query(TABLE_TRAIN_PARENT_STOPS, allColumns, query, 
            					   null, null, null, routeName);
	    
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) 
	{
	    TrainStop item = fillTrainStop(cursor,true);
	    items.add(item);
	    cursor.moveToNext();
	}
	cursor.close();
	    
	return items;
  }
  
  public TrainStop getTrainStopByStopId(int parentStopId)
  {
	TrainStop item = new TrainStop();
	String query = "parent_stop_id="+parentStopId;
	    
	Cursor cursor = database.query(TABLE_TRAIN_PARENT_STOPS, allColumns, query, 
            					   null, null, null, null);
	    
	cursor.moveToFirst();
	// Only the first matching row is read, and the no-details fill leaves connection unset.
	item = fillTrainStop(cursor);
	cursor.close();
	    
	return item; 
  }
  
  public BusStop getBusStopByStopId(int StopId)
  {
	BusStop item = new BusStop();
	String query = "stop_id="+StopId;
	    
	Cursor cursor = database.query(TABLE_BUS_STOPS, busAllColumns, query, 
            					   null, null, null, null);
	    
	cursor.moveToFirst();
	// route_ids is not queried here, so Routes is not filled.
	item = fillBusStop(cursor);
	cursor.close();
	    
	return item; 
  }
  
  public ArrayList<BusStop> getNearbyBusStops(double lat,double lon,int numberLimit)
  {
	ArrayList<BusStop> items = new ArrayList<BusStop>();
		    
	// Orders by squared difference in degrees, which keeps the sort inside SQLite. Locale.US
	// forces a dot decimal separator; e.g. lat 41.88, lon -87.63 gives
	// ((41.880000-stop_lat)*(41.880000-stop_lat)+(-87.630000-stop_lon)*(-87.630000-stop_lon)).
	String orderby = String.format(Locale.US, "((%1$f-stop_lat)*(%1$f-stop_lat)+(%2$f-stop_lon)*(%2$f-stop_lon))", lat, lon);
	    
	Cursor cursor = database.query(TABLE_BUS_STOPS, busAllColumnsWithExtra, null, 
	        					   null, null, null, orderby);
	    
	cursor.moveToFirst();
	// numberLimit counts down once per row, so at most numberLimit stops are returned; zero or a
	// negative limit returns an empty list.
	while (!cursor.isAfterLast() && numberLimit > 0 ) 
	{
		BusStop item = fillBusStopWithExtraColumns(cursor);
		items.add(item);
		cursor.moveToNext();
		numberLimit--;
	}
	cursor.close();
	
	return items;
  }
  
  public ArrayList<TrainStop> getNearbyTrainStops(double lat,double lon,int numberLimit)
  {
	ArrayList<TrainStop> items = new ArrayList<TrainStop>();
	    
	String orderBy = String.format(Locale.US, "((%1$f-lat)*(%1$f-lat)+(%2$f-lon)*(%2$f-lon))", lat, lon);
	String where = "g>-1 or red>-1";
	    	    
	Cursor cursor = database.query(TABLE_TRAIN_PARENT_STOPS, 
								   allColumnsDetailed, where, null, null, null, orderBy);
	    
	cursor.moveToFirst();
	while (!cursor.isAfterLast() && numberLimit>0) 
	{
		// Uses the no-details fill, so connection stays unset even though the flag columns are
		// selected; position 1 is the descriptive name.
		TrainStop item = fillTrainStop(cursor);
	    items.add(item);
		cursor.moveToNext();
		numberLimit--;
	}
	cursor.close();
	    
	return items;  
  }
  
  /*
   * Returns all direction values associated with bus route
   */
  public ArrayList<String> getBusDirections(String routeName)
  {
	ArrayList<String> items = new ArrayList<String>();
	// The route name is bound as a ? argument instead of being joined into the clause.
	String query = "route_id=?";
	    
	Cursor cursor = database.query(TABLE_BUS_DIRECTIONS, 
			                        new String[]{"direction"}, query, 
	            					   new String[]{routeName}, null, null, null);
	    
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) 
	{
	    items.add(cursor.getString(0));
	    cursor.moveToNext();
	}
	cursor.close();
	    
	return items;
  }
  
  public int getBusDirection(String routeName)
  {
	String query = "route_id=?";
	    
	Cursor cursor = database.query(TABLE_BUS_DIRECTIONS, 
			                        new String[]{"direction"}, query, 
	            					   new String[]{routeName}, null, null, null);
	    
	cursor.moveToFirst();
	// Reads direction as an integer from the first matching row only, while getBusDirections
	// returns the same column as strings for every row.
	int direction = cursor.getInt(0);  
	    
	cursor.close();   
	return direction;
  }

  private TrainStop fillTrainStop(Cursor cursor)
  {
	  return fillTrainStop(cursor,false);
  }
  
  private TrainStop fillTrainStop(Cursor cursor,boolean filldetails)
  {
      TrainStop item = new TrainStop();
      // Positions 0-3 must be id, name, lon, lat, as in allColumns and allColumnsDetailed.
      item.ParentStopId = cursor.getInt((0));
      item.StopName = cursor.getString(1);
      item.Lon = cursor.getFloat(2);      
      item.Lat = cursor.getFloat(3);
      
      // Line flags start right after the four stop columns, at position 4.
      if(filldetails)
    	  item.connection = fillTrainStopConnection(cursor,4);
      
      return item;		  
  }
  
  private BusStop fillBusStop(Cursor cursor)
  {
      BusStop item = new BusStop();
      item.StopId = cursor.getInt((0));
      item.StopName = cursor.getString(1);
      item.Lon = cursor.getFloat(2);      
      item.Lat = cursor.getFloat(3);      
      
      return item;		  
  }
  
  private BusStop fillBusStopWithExtraColumns(Cursor cursor)
  {
      BusStop item = new BusStop();
      item.StopId = cursor.getInt((0));
      item.StopName = cursor.getString(1);
      item.Lon = cursor.getFloat(2);      
      item.Lat = cursor.getFloat(3);
      item.Routes = cursor.getString(4);
      
      return item;		  
  }
  
  //gets given stop connections
  public TrainStopConnection getTrainStopConnections(int ParentStopId)
  {
	  TrainStopConnection item = new TrainStopConnection();
	  String query = "parent_stop_id="+ParentStopId;
	  Cursor cursor = database.query(TABLE_TRAIN_PARENT_STOPS, 
			                         connectionColumns, query, null, null, null, null);
			  
	  cursor.moveToFirst();
	  // When no row matches, the empty TrainStopConnection created above is returned.
	  if (!cursor.isAfterLast()) 
	  {
		  item = fillTrainStopConnection(cursor);
	  }
	  cursor.close();
			  
	  return item;
  }
  
  private TrainStopConnection fillTrainStopConnection(Cursor cursor)
  {
	  return fillTrainStopConnection(cursor,0);
  }
  
  private TrainStopConnection fillTrainStopConnection(Cursor cursor,int startId)
  {
	  TrainStopConnection item = new TrainStopConnection();
	  // Each flag is read as a short and narrowed to byte, so only values within byte range
	  // survive unchanged, e.g. 1 stays 1 while 300 would become 44.
	  item.IsRed = (byte)cursor.getShort(startId+0);
      item.IsBlue = (byte)cursor.getShort(startId+1);
	  item.IsBrown = (byte)cursor.getShort(startId+2);
	  item.IsGreen = (byte)cursor.getShort(startId+3);
	  item.IsPurple = (byte)cursor.getShort(startId+4);
	  item.IsPurpleExpress = (byte)cursor.getShort(startId+5);
	  item.IsYellow = (byte)cursor.getShort(startId+6);
	  item.IsPink = (byte)cursor.getShort(startId+7); 
	  item.IsOrange = (byte)cursor.getShort(startId+8); 
	  item.IsWheelChar = (byte)cursor.getShort(startId+9); 
	  return item;
  } 
}
