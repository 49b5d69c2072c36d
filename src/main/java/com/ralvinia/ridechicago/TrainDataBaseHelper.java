package com.ralvinia.ridechicago;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt train stop database. It is copied from assets into the app's databases folder
 * rather than built by SQL, which is why onCreate is empty.
 */
public class TrainDataBaseHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/com.ralvinia.ridechicago/databases/";

	private static String DB_NAME = "trainstops.db";

	private SQLiteDatabase myDataBase;

	private final Context myContext;

	// IMPORTANT Change data model increase below version
	private static final int DATABASE_VERSION = 10;
	/**
	 * Set after a delete so createDataBase skips making an empty database before copying over the
	 * asset.
	 */
	private boolean isJustDeleted = false;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public TrainDataBaseHelper(Context context) {

		super(context, DB_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {
			if (!isJustDeleted) {
				// By calling this method and empty database will be created
				// into
				// the default system path
				// of your application so we are gonna be able to overwrite that
				// database with our database.
				this.getReadableDatabase();
			}

			try {

				copyDataBase();
				isJustDeleted = false;

			} catch (IOException e) {

				throw e;

			}
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;
		// Stays -1 when the file cannot be opened, which means no usable database exists.
		int version = -1;
		try {
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			version = checkDB.getVersion();

		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}

		boolean result = false;
		// A copy older than DATABASE_VERSION is deleted and reported missing, so the caller copies
		// in the asset again. If the delete fails, the old file is reported present and kept.
		if (version != -1 && version < DATABASE_VERSION) {
			boolean resultDelete = deleteDatabase();
			if (resultDelete)
				result = false;
			else if (checkDB != null) // db exists && delete didnt work
				result = true;
			else
				// db opened && delete didnt work
				result = false;
		} else if (checkDB != null) // db exists
			result = true;
		else
			// db doesn't exist
			result = false;
		return result;

	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read reports no more bytes. The target file is overwritten.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Opened read-only, so any write through myDataBase fails.
	 */
	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);

	}

	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Empty method (called only when there is no database)
	}

	/**
	 * Version bumps replace the whole file with the asset copy instead of migrating it. Failures
	 * are only logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TrainDataBaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		try {
			deleteDatabase();
			createDataBase();
		} catch (IOException e) {
			Log.v(TrainDataBaseHelper.class.getName(), "Error: " + e.getMessage());
		} catch (Exception e) {
			Log.v(TrainDataBaseHelper.class.getName(), "Error: " + e.getMessage());
		}
	}

	/**
	 * Returns true only when the context actually removed the file. Any exception gives false.
	 */
	public boolean deleteDatabase() {
		// Delete Database
		boolean result = true;
		try {
			if (myContext.deleteDatabase(DB_NAME)) {
				result = true;
				Log.d(TrainDataBaseHelper.class.getName(),
						DB_NAME + " database deleted.");
				isJustDeleted = true;
			} else {
				result = false;
				Log.d(TrainDataBaseHelper.class.getName(),
						DB_NAME + " database *NOT* deleted.");
			}

		} catch (Exception ex) {
			result = false;
		}
		return result;
	}
}
