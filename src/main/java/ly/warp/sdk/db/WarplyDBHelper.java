package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's local database: the user's tags, and the client and auth values used to refresh
 * tokens. One instance is kept for the application context.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "warply.db";
    /**
     * Raising the version runs onUpgrade, which drops every table, losing the tags and the client
     * and auth values.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_TAGS = "tags";
    private static final String TABLE_CLIENT = "client";
    private static final String TABLE_AUTH = "auth";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TAG = "tag";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    private static WarplyDBHelper sInstance;

    private final Context mContext;

    private WarplyDBHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = applicationContext;
    }

    /**
     * @param context any context of the application
     * @return the helper of the context's application; a new one when the application context
     * differs from the one the kept helper was made for
     */
    public static synchronized WarplyDBHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Compared by identity. A helper made for another application context is closed before it
        // is replaced, so only one helper stays open.
        if (sInstance == null || sInstance.mContext != applicationContext) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new WarplyDBHelper(applicationContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TAGS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TAG + " TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE " + TABLE_CLIENT + " ("
                + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " ("
                + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: all stored data is discarded and the tables are made empty again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTH);
        onCreate(db);
    }

    /**
     * Adds tags to the local list. Tags already in the list and null elements are skipped.
     *
     * @param tags the tags to add
     */
    public void saveTags(String[] tags) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction: all tags are committed together, and an exception rolls them all back.
        db.beginTransaction();
        try {
            // A null array throws; only its null elements are skipped.
            for (String tag : tags) {
                if (tag == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_TAG, tag);
                db.insertWithOnConflict(TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes tags from the local list. Tags not in the list and null elements are skipped.
     *
     * @param tags the tags to remove
     */
    public void removeTags(String[] tags) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String tag : tags) {
                if (tag == null) {
                    continue;
                }
                db.delete(TABLE_TAGS, COLUMN_TAG + " = ?", new String[]{tag});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the local list of tags.
     */
    public void removeAllTags() {
        getWritableDatabase().delete(TABLE_TAGS, null, null);
    }

    /**
     * @return the local tags in the order they were first added, or null when there are none
     */
    public String[] getTags() {
        Cursor cursor = getReadableDatabase().query(TABLE_TAGS, new String[]{COLUMN_TAG},
                null, null, null, null, COLUMN_ID + " ASC");
        try {
            if (cursor.getCount() == 0) {
                // Null rather than an empty array.
                return null;
            }
            String[] tags = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                tags[i++] = cursor.getString(0);
            }
            return tags;
        } finally {
            cursor.close();
        }
    }

    /**
     * @param key the key, e.g. "client_id"
     * @return the stored client value, or null when none is stored
     */
    public String getClientValue(String key) {
        return getValue(TABLE_CLIENT, key);
    }

    /**
     * @param key the key, e.g. "refresh_token"
     * @return the stored auth value, or null when none is stored
     */
    public String getAuthValue(String key) {
        return getValue(TABLE_AUTH, key);
    }

    private String getValue(String table, String key) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_VALUE},
                COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
        try {
            // The key is the primary key, so there is at most one row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
