/*
 * Keeps one SQLite file for scheduler notifications and hands out a single shared read-write
 * connection to it. The file's location comes from the "storage.method" preference, resolved by
 * getDatabasePath. createDatabaseIfMissing builds the file, its directory and the notification
 * table when the file is absent, and sets the stored schema version to 0. getInstance lazily opens
 * the file through openDatabase, which compares the stored "db.schema_version" preference with 0
 * and then creates tables or logs an upgrade. The file must exist before getInstance runs, because
 * openDatabase does not pass a create flag.
 */
package com.taldetra.mob.android.scheduler.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class SchedulerDatabase {
   
    
    /**
     * The shared connection. It is volatile so the unlocked null check in getInstance sees a value
     * published by another thread.
     */
    static volatile SQLiteDatabase database = null;
    

    /**
     * Incremented by each getInstance call and read only by that method's log message.
     */
    static int accessCount = 0;
    /**
     * Synchronized on the class object, the same monitor getInstance locks, so the nested call
     * from inside that block re-enters without blocking.
     */
    public static synchronized SQLiteDatabase openDatabase(final Context context, final int mode)
    {
    	final SharedPreferences scp = PreferenceManager.getDefaultSharedPreferences(context);
    	
        final String dbPath = getDatabasePath(context);
        

        // SQLite only creates a missing file when a create flag is passed, so this open depends on
        // the file already existing.
        final SQLiteDatabase result = SQLiteDatabase.openDatabase(dbPath, null, mode);
        int version = scp.getInt("db.schema_version", -1);
        int latest_version = 0;
        // Example: an unset preference gives -1, so the tables are created and 0 is stored. A
        // stored 0, as written by createDatabaseIfMissing, skips this block. A stored 3 only logs
        // "3 to 0" before 0 is stored.
        if (version != latest_version) {
            if (version > 0) {
                logUpgrade(result, version, latest_version);
            } else {
                createTables(result);
            }
            final SharedPreferences.Editor edit = scp.edit();
            edit.putInt("db.schema_version", latest_version);
            // commit writes synchronously, so the next open already reads the new version.
            edit.commit();
        }
        
        return result;
    }

    /**
     * Creates the database file and its tables if the file is missing.
     */
    public static synchronized void createDatabaseIfMissing(Context context) {
    	final SharedPreferences scp = PreferenceManager.getDefaultSharedPreferences(context);
        final String dbPath = getDatabasePath(context);
        final File f = new File(dbPath);
        // An existing file returns at once, so neither tables nor version are touched.
        if(! f.exists()) {
            final SharedPreferences.Editor edit = scp.edit();
            // Storing 0 here lets a later openDatabase treat the new schema as current and skip
            // createTables.
            edit.putInt("db.schema_version", 0);
            edit.commit();
            final File dbFile = new File(dbPath);
            if (dbFile.exists())
                dbFile.delete();
            else {
                // Parent directory from the last slash, e.g. "/sdcard/data/pkg/db/sdk_migrable.db"
                // gives "/sdcard/data/pkg/db". mkdirs also creates any missing ancestors.
                final String dirPath = dbPath.substring(0, dbPath.lastIndexOf("/"));
                final File dirFile = new File(dirPath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            }
        } else {
            return;
        }
        SQLiteDatabase sdb = null;
        try {
            // A separate short-lived connection, closed in finally, so it never becomes the shared
            // instance.
            sdb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            createTables(sdb);
        } catch (Exception e) {
            // Failures are only logged, and the method returns normally to its caller.
            Log.e("taldetra-scheduler", "error creating db", e);
        } finally {
            if(sdb != null) {
                sdb.close();
            }
        }
    }

    public static void createTables(SQLiteDatabase db) {
        createTableIfMissing(db, "notification");
    }
    
    public static void logUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.w("taldetra-scheduler", "Upgrading database from "+oldVersion + " to "+ newVersion);
	}

    /**
     * Looks the table up in sqlite_master and creates it only if absent. The only name it knows is
     * "notification"; any other name does nothing.
     */
    public static void createTableIfMissing(SQLiteDatabase db, String name) {
        final Cursor curs = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { name });
        try {
            if(curs.getCount() == 0) {
                if ("notification".equals(name)) {
                    Log.i("taldetra-scheduler", "Creating notification table");
                    // NOTIFICATION TABLE
                    db.execSQL("CREATE TABLE notification ("
                            + "_id INTEGER PRIMARY KEY, "
                            + "group_id INTEGER, "
                            + "title TEXT, "
                            + "text TEXT, "
                            + "intent BLOB, "
                            + "notification_type TEXT, "
                            + "bg_color TEXT, "
                            + "main_icon_path TEXT, "
                            + "small_icon_path TEXT, "
                            + "created INTEGER"
                    + ");");
                }
            }
        } catch (Throwable e) {
            // SQL errors are logged and swallowed, and the cursor is still closed in finally.
            Log.e("taldetra-scheduler", "error creating taldetra database", e);
        } finally {
            curs.close();
        }
    }

    /**
     * "sdcard" selects the external path and "internal", the default, selects the app database
     * directory. Any other stored value falls back to getDefaultPath, which is also the internal
     * path.
     */
    public static String getDatabasePath(final Context context) {
       
    	
        final SharedPreferences scp = PreferenceManager.getDefaultSharedPreferences(context);
        final String method = scp.getString("storage.method", "internal");
        String result = getDefaultPath(context);
        if("sdcard".equals(method)) {
            result = getSdcardPath(context);
        } else if("internal".equals(method)) {
            result = getInternalPath(context);
        }
        return result;
    }

    
    public static SQLiteDatabase getDatabase(Context context) {
        return getInstance(context);
    }
    
    // Lazily opens the shared database and counts every access.
    public static SQLiteDatabase getInstance(final Context context)
    {
    	// Counted on every call, including the fast path.
    	accessCount++;
		if(database != null) {
			return database;
		}
	
		
		
		// Double-checked locking: the second null test stops two threads that both missed the fast
		// path from opening two connections.
		synchronized (SchedulerDatabase.class) {
			if(database == null) {
				database = openDatabase(context, SQLiteDatabase.OPEN_READWRITE);
			}
		}
		
		
		// Reached only by calls that found the connection null at the first check.
		Log.i("taldetra-db", "Got database count: "+accessCount);
        return database;
	}

    private static String getInternalPath(Context context) {
        return context.getDatabasePath("sdk_migrable.db").getPath();
    }

    static private String getSdcardFolder(Context context) {
        // Fixed folder under /sdcard keyed by package name, e.g. "/sdcard/data/<package>/db/".
        return "/sdcard/data/" + context.getPackageName() + "/db/";
    }
    static private String getSdcardPath(Context context) {
        return (getSdcardFolder(context) + "sdk_migrable.db");
    }

    private static String getDefaultPath(Context context)
    {
        return getInternalPath(context);
    }

    
}
