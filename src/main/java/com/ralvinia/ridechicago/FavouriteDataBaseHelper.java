/*
 * Creates and migrates the SQLite database that stores favourite stops and named stop groups. The
 * constructor passes the file name and schema version to SQLiteOpenHelper, which calls onCreate
 * for a new database and onUpgrade when the stored version is older. onCreate builds both tables.
 * onUpgrade migrates versions 5 and 6 in place by renaming the stops table to "_old", recreating
 * it with the current layout, copying rows across and dropping the old copy. Any other old version
 * drops both tables, losing all favourites.
 */
package com.ralvinia.ridechicago;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FavouriteDataBaseHelper  extends SQLiteOpenHelper {

	//DATABASE
	private static final String DATABASE_NAME = "userpref.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version; only old
	 * versions 5 and 6 keep their rows.
	 */
	private static final int DATABASE_VERSION = 7; 
	
	
	//TABLE : FAVOURITE STOPS (DATA)
	public static final String TABLE_FAVOURITE_STOPS = "favourite_stops"; 
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STOPID = "stopid";
	public static final String COLUMN_STOPNAME = "stopname";
	public static final String COLUMN_ROUTEID = "routeid";
	public static final String COLUMN_ROUTENAME = "routename";
	public static final String COLUMN_DIRECTION = "direction";
	public static final String COLUMN_DIRECTION_ID = "directionid";
	public static final String COLUMN_ROUTETYPE = "routetype";	
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LON = "lon";
	public static final String COLUMN_GROUP_ID = "groupid";
	/**
	 * The positional placeholders do not follow column order: the table is laid out as id, stopid,
	 * stopname, routeid, routename, direction, directionid (%12), lat, lon, routetype (%8),
	 * groupid. UNIQUE(stopid, routeid, groupid) lets the same stop on the same route appear once
	 * per group, so inserting the same triple twice fails.
	 */
	private static final String TABLE_FAV_STOP_CREATE = String.format("create table %1$s(" +
																		"%2$s  integer primary key autoincrement," +
																		"%3$s  integer," +
																		"%4$s text," +
																		"%5$s  integer," +  
																		"%6$s text," +
																		"%7$s text," +
																		"%12$s numeric," +
																		"%9$s numeric," +
																		"%10$s numeric," +
																		"%8$s text," +
																		"%11$s numeric," +
																		"UNIQUE(%3$s,%5$s,%11$s)"+
																	")",
																	TABLE_FAVOURITE_STOPS, //1
																	COLUMN_ID,	//2
																	COLUMN_STOPID, //3
																	COLUMN_STOPNAME, //4
																	COLUMN_ROUTEID, //5
																	COLUMN_ROUTENAME, //6
																	COLUMN_DIRECTION,	//7
																	COLUMN_ROUTETYPE, //8
																	COLUMN_LAT, //9
																	COLUMN_LON, //10
																	COLUMN_GROUP_ID, //11
																	COLUMN_DIRECTION_ID //12
																);
	
	
	//TABLE : FAVOURITE STOP GROUP (DATA)
	public static final String TABLE_FAVOURITE_STOP_GROUPS = "favourite_stop_groups";
	public static final String COLUMN_GROUP_NAME = "groupname";
	/**
	 * Group names are unique, so two groups cannot share a name.
	 */
	private static final String TABLE_FAV_STOP_GROUP_CREATE = String.format("create table %1$s(" +
																		"%2$s  integer primary key autoincrement," +
																		"%3$s  text," +
																		"UNIQUE(%3$s)"+
																	")",
																	TABLE_FAVOURITE_STOP_GROUPS, //1
																	COLUMN_GROUP_ID,	//2
																	COLUMN_GROUP_NAME //3
																);
	
	public FavouriteDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_FAV_STOP_CREATE);	
		db.execSQL(TABLE_FAV_STOP_GROUP_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(FavouriteDataBaseHelper.class.getName(),"Upgrading database from version " + oldVersion + " to " + newVersion+ ", which will destroy all old data");
		// Both migration branches rebuild the stops table with the current create statement, so a
		// version 5 database ends up on the latest layout in a single step.
		if(oldVersion==5)
			alterTableForVersionSix(db);
		else if(oldVersion==6)
			alterTableForVersionSeven(db);
		else{
			// Any other old version, for example 4, is wiped and recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE_STOPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE_STOP_GROUPS);			
			onCreate(db);
		}
	}

	
	private void alterTableForVersionSix(SQLiteDatabase db){
		try{
			String sqlAlter = "ALTER TABLE " + TABLE_FAVOURITE_STOPS + " RENAME TO "+TABLE_FAVOURITE_STOPS+"_old";
			db.execSQL(sqlAlter);
			db.execSQL(TABLE_FAV_STOP_CREATE);
			db.execSQL(TABLE_FAV_STOP_GROUP_CREATE);
			
			sqlAlter =  String.format(
										"INSERT INTO %1$s(%2$s,%3$s,%4$s,%5$s,%6$s,%7$s) SELECT %2$s,%3$s,%4$s,%5$s,%6$s,%7$s FROM %1$s",
										TABLE_FAVOURITE_STOPS, //1										
										COLUMN_STOPID, //2
										COLUMN_STOPNAME, //3
										COLUMN_ROUTEID, //4
										COLUMN_ROUTENAME, //5
										COLUMN_DIRECTION,	//6
										COLUMN_ROUTETYPE //7										
									);
			
			// Six columns are copied, so _id is renumbered by autoincrement and lat, lon, groupid
			// and directionid are left NULL on every migrated row.
			sqlAlter += "_old";
			db.execSQL(sqlAlter);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE_STOPS+"_old");
		}
		catch(Exception ex){
			Log.v("BUS_FAV" , ""+ ex.getMessage());
		}
	}
	
	private void alterTableForVersionSeven(SQLiteDatabase db){
		try{
			String sqlAlter = "ALTER TABLE " + TABLE_FAVOURITE_STOPS + " RENAME TO "+TABLE_FAVOURITE_STOPS+"_old";
			db.execSQL(sqlAlter);
			db.execSQL(TABLE_FAV_STOP_CREATE);
						
			// The SELECT list puts a literal 0 where directionid would go (%7), so every row
			// migrated from version 6 gets direction id 0. All other listed columns must already
			// exist in the old table.
			sqlAlter =  String.format(
										"INSERT INTO %1$s(%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s) SELECT %2$s,%3$s,%4$s,%5$s,%6$s,0,%8$s,%9$s,%10$s,%11$s FROM %1$s",
										TABLE_FAVOURITE_STOPS, //1										
										COLUMN_STOPID, //2
										COLUMN_STOPNAME, //3
										COLUMN_ROUTEID, //4
										COLUMN_ROUTENAME, //5
										COLUMN_DIRECTION,	//6
										COLUMN_DIRECTION_ID, //7
										COLUMN_ROUTETYPE, //8		
										COLUMN_LAT, //9		
										COLUMN_LON, //10		
										COLUMN_GROUP_ID //11										
									);
			
			sqlAlter += "_old";
			db.execSQL(sqlAlter);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE_STOPS+"_old");
		}
		catch(Exception ex){
			Log.v("BUS_FAV" , ""+ ex.getMessage());
		}
	}
}
