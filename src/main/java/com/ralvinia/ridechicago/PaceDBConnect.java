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
 * Uses pace.db shipped in the assets, copied into the app's database folder. A stored copy whose
 * version is below DATABASE_VERSION is deleted and copied again.
 */
public class PaceDBConnect extends SQLiteOpenHelper {

  // The Android's default system path of PaceDBConnect Routes database.
  private static String DB_PATH = "/data/data/com.ralvinia.ridechicago/databases/";
  private static String DB_NAME = "pace.db";

  private final Context myContext;

  private SQLiteDatabase myDataBase;

  /**
   * Raising this makes existing installs discard their stored copy and copy the asset again on the
   * next createDataBase.
   */
  private static final int DATABASE_VERSION = 14;
  
  /**
   * Set by deleteDatabase, so that createDataBase skips opening an empty database before the copy.
   */
  private boolean isJustDeleted = false;

  public PaceDBConnect(Context context) {
    super(context, DB_NAME, null, DATABASE_VERSION);
    this.myContext = context;
    DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
  }

  public void createDataBase() throws IOException {
    boolean dbExist = checkDataBase();

    if (!dbExist) {
      if (!isJustDeleted) {
        //By calling this method an empty database will be created into the default system path
        //of your application so we are gonna be able to overwrite that database with our database.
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
   * Check if the database already exists to avoid re-copying the file each time you open the application.
   * An outdated database is deleted.
   *
   * @return true if it exists, false if it doesn't
   */
  public boolean checkDataBase() {
    SQLiteDatabase checkDB = null;
    boolean IsNeedUpdateDB = false;
    int dbExistVer = -1;
    try {
      String myPath = DB_PATH + DB_NAME;
      // Opened read-only only to read its version. If opening fails, dbExistVer stays -1 and the
      // file counts as missing.
      checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      dbExistVer = checkDB.getVersion();
    } catch (SQLiteException e) {
    }
    if (checkDB != null) {
      checkDB.close();
    }
    // A version of -1 means missing or unreadable, so only a readable older copy is deleted.
    // Example: stored version 13 against 14 deletes the file and returns false, so the caller
    // copies again.
    if (dbExistVer != -1 && dbExistVer < DATABASE_VERSION) {
      IsNeedUpdateDB = deleteDatabase();
    }
    // Returns false after a deletion. Otherwise it returns true only when the file could be
    // opened.
    return (IsNeedUpdateDB ? false : (checkDB != null ? true : false));
  }

  /**
   * Copies your database from your local assets-folder to the just created empty database in the
   * system folder, from where it can be accessed and handled.
   * This is done by transferring byte stream.
   *
   * */
  private void copyDataBase() throws IOException {
    //Open your local db as the input stream
    InputStream myInput = myContext.getAssets().open(DB_NAME);
    // Path to the just created empty db
    String outFileName = DB_PATH + DB_NAME;
    //Open the empty db as the output stream
    OutputStream myOutput = new FileOutputStream(outFileName);
    //transfer bytes from the inputfile to the outputfile
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 at end of stream. A return of 0 also ends the loop.
    while ((length = myInput.read(buffer)) > 0) {
      myOutput.write(buffer, 0, length);
    }
    //Close the streams
    myOutput.flush();
    myOutput.close();
    myInput.close();
  }

  public void openDataBase() throws SQLException {
    //Open the database
    String myPath = DB_PATH + DB_NAME;
    myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
  }

  @Override
  public synchronized void close() {
    if (myDataBase != null)
      myDataBase.close();
    super.close();
  }

  // Method is called during creation of the database
  @Override
  public void onCreate(SQLiteDatabase database) {
  }

  // Method is called during an upgrade of the database,
  // e.g. if you increase the database version
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Errors are only logged and not rethrown, so the upgrade never fails the open.
    try {
      Log.w(PaceDBConnect.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
      deleteDatabase();
      createDataBase();
    } catch (IOException ioe) {
      Log.v(PaceDBConnect.class.getName(), "Error: " + ioe.getMessage());
    } catch (Exception e) {
      Log.v(PaceDBConnect.class.getName(), "Error: " + e.getMessage());
    }
  }

  public boolean deleteDatabase() {
    boolean bRes = false;
    try {
      // A successful delete also clears the Pace routes and stops kept through PreferenceManager.
      if (myContext.deleteDatabase(DB_NAME)) {
        Log.d(PaceDBConnect.class.getName(), DB_NAME + " database deleted.");
        bRes = true;
        isJustDeleted = true;
        PreferenceManager.clearPaceRoutes(myContext);
        PreferenceManager.clearPaceStops(myContext);
      } else {
        Log.d(PaceDBConnect.class.getName(), DB_NAME + " database *NOT* deleted.");
      }
    } catch (Exception e) {
      bRes = false;
    }
    return bRes;
  }
}
