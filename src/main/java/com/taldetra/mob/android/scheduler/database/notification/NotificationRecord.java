/*
 * Maps rows of the notification table to objects and provides static helpers to load, insert and
 * delete them. Intents are stored in the intent BLOB column as Parcel bytes, converted by
 * intentToBytes and bytesToIntent. loadAll selects columns in a fixed order that fromCursor reads
 * by index, so the two must change together. Deletions take a cutoff based on the newest stored
 * created value rather than the current time.
 */
package com.taldetra.mob.android.scheduler.database.notification;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;

public class NotificationRecord {
	/**
	 * Set only by fromCursor; save returns the new row id without storing it here.
	 */
	private long rowId;
	private String title;
	private String text;
	/**
	 * Bytes produced by intentToBytes; bytesToIntent turns them back into an Intent.
	 */
	private byte[] intent;
	private String notificationType;
	private long created;
	private String bgColor;
	private String mainIconPath;
	private String smallIconPath;
	private long groupId;
	
	/**
	 * A limit of -1 keeps everything and deletes nothing. The cutoff counts back from the newest
	 * row, not from now. Example: newest created 1,000,000,000 ms and limit 2 gives 1,000,000,000
	 * − 172,800,000 = 827,200,000.
	 */
	public static int deleteOlderThanDays(final SQLiteDatabase db, int limit) {
		if(limit == -1) {
			return 0;
		}
	    final long lastCreated = getLastCreatedTime(db);
        final long createdBefore = lastCreated- (86400000 * limit);
		return deleteCreatedBefore(db, createdBefore);
	}

    static public int deleteCreatedBefore(final SQLiteDatabase db, final long createdBefore) {
        
        Log.d("taldetra-scheduler", "Deleting notifications older than["+ (createdBefore) + "]");
        final int result;
        try {
            // The comparison is strict, so a row created exactly at the cutoff is kept. The cutoff
            // is concatenated into the where clause as a number.
            result = db.delete("notification", "created < " + createdBefore, null);
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error deleting notifications older than", e);
            // Errors are logged and reported as zero rows deleted.
            return 0;
        }
	    return result;
	}
	
	public static byte[] intentToBytes(final Intent intent) {
		final Parcel parcel = Parcel.obtain();
		// writeValue stores a type tag before the intent, which is what lets readValue in
		// bytesToIntent rebuild it.
		parcel.writeValue(intent);
		final byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	
	public static int deleteById(final SQLiteDatabase db, final long rowId) {
        int result = 0;
        try {
            result = db.delete("notification", "_id = "+rowId, null);
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error deleting single notification", e);
        }
		return result;
	}

	public static Intent bytesToIntent(final byte[] bytes) {
		final Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end of the data, so it must be reset before
		// reading.
		parcel.setDataPosition(0);
		final Intent intent = (Intent) parcel.readValue(Intent.class.getClassLoader());
		parcel.recycle();
		return intent;
	}

	/**
	 * Returns a list of all notifications in the db, newest first.
	 */

	public static ArrayList<NotificationRecord> loadAll(SQLiteDatabase db) {
    	Cursor c = null;
    	ArrayList<NotificationRecord> result = new ArrayList<NotificationRecord>();
        try {
            // A closed database yields an empty list instead of an exception.
            if(! db.isOpen()  ) {
                Log.e("taldetra-scheduler", "db is not open?!");
                return result;
            }
            // Column order here is the index order fromCursor reads, from 0 for _id through 9 for
            // group_id.
            c = db.rawQuery("SELECT _id, title, text, intent, notification_type, bg_color, main_icon_path, small_icon_path, created, group_id FROM notification ORDER BY created DESC", null);
            Log.e("taldetra-scheduler", "SELECT _id, title, text, intent, notification_type, bg_color, main_icon_path, small_icon_path, created, group_id FROM notification ORDER BY created DESC -> count = "+c.getCount());
            if (c.getCount() > 0) {
            	c.moveToFirst();
            	do {
            		NotificationRecord notification = new NotificationRecord().fromCursor(c);
            		result.add(notification);
            	} while (c.moveToNext());
            }
        } catch (Throwable e) {
            // Any failure mid-read returns the rows collected so far.
            Log.e("notification-app","Error trying to load all items", e);
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
        return result;
    }

    /**
     * Returns 0 when the query throws; deleteOlderThanDays uses the result as its reference time.
     */
    static public long getLastCreatedTime(final SQLiteDatabase db) {
        Cursor cursor = null;
        long result = 0;
        try {
            cursor = db.rawQuery("SELECT max(created) FROM notification", null);
            cursor.moveToFirst();
            result = cursor.getLong(0);
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error getLastCreatedTime", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    static public int deleteAll(SQLiteDatabase db) {
    	int result = 0;
		try {
			result = db.delete("notification", null, null);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error deleting all notifications", e);
		}
		return result;
	}

    private long insertRow(SQLiteDatabase db) {
        ContentValues values = toContentValues();
        long newRowId = 0;
        try {
        	// toContentValues has no _id entry, so SQLite assigns the next row id. Only constraint
        	// violations are caught; other SQL errors propagate to the caller.
        	newRowId = db.insertOrThrow("notification", "_id", values);
        } catch (SQLiteConstraintException e) {
        	// -1 signals a constraint violation, the same value insertOrThrow never returns on
        	// success.
        	newRowId = -1;
        	Log.w("taldetra-scheduler", "already inserted", e);
        }
        return newRowId;
    }
    
	private ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("title", title);
        values.put("created", created);
        values.put("intent", intent);
        values.put("bg_color", bgColor);
        values.put("main_icon_path", mainIconPath);
        values.put("small_icon_path", smallIconPath);
        values.put("notification_type", getNotificationType());
        values.put("group_id", getGroupId());
		return values;
	}

    public long getRowId() {
        return this.rowId;
    }

    public long save(final SQLiteDatabase db) {
		return insertRow(db);
	}

	/**
	 * Fills this instance from the cursor's current row and returns it, so a new record can be
	 * built and filled in one expression.
	 */
	public NotificationRecord fromCursor(Cursor cursor) {
        rowId = cursor.getLong(0);
        setTitle(cursor.getString(1));
        setText(cursor.getString(2));
        setIntent(cursor.getBlob(3));
        setNotificationType(cursor.getString(4));
        setBgColor(cursor.getString(5));
        setMainIconPath(cursor.getString(6));
        setSmallIconPath(cursor.getString(7));
        setCreated(cursor.getLong(8));
        setGroupId(cursor.getLong(9));
        return this;
    }

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIntent(byte[] intent) {
		this.intent = intent;
	}

	public String getText() {
		return text;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setMainIconPath(String mainIconPath) {
		this.mainIconPath = mainIconPath;
	}

	public byte[] getIntent() {
		return this.intent;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setSmallIconPath(String smallIconPath) {
		this.smallIconPath = smallIconPath;
	}

	public long getCreated() {
		return created;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getMainIconPath() {
		return mainIconPath;
	}

	public String getSmallIconPath() {
		return smallIconPath;
	}

	public String getNotificationType() {
		return notificationType;
	}
	
	
	
	
}
