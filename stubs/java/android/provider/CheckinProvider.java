/*
 * Stand-in for the platform's checkin content provider behind the Checkin URIs, on SQLite.
 * An insert into stats adds its count and sum to the tag's row; a row that comes back to
 * nothing is dropped.
 */
package android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CheckinProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "checkin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tag TEXT NOT NULL, value TEXT, date INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tag TEXT NOT NULL UNIQUE, count INTEGER NOT NULL, sum REAL NOT NULL)");
                db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tag TEXT NOT NULL UNIQUE, value TEXT)");
                db.execSQL("CREATE TABLE crashes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " data TEXT NOT NULL, logs TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names, and for ".../table/#" the row's selection. */
    private static String[] target(Uri uri, String selection) {
        String table = uri.getPathSegments().get(0);
        if (uri.getPathSegments().size() > 1) {
            String row = "_id=" + ContentUris.parseId(uri);
            selection = selection == null ? row : row + " AND (" + selection + ")";
        }
        return new String[] { table, selection };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] t = target(uri, selection);
        return mOpenHelper.getReadableDatabase().query(t[0], projection, t[1], selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = target(uri, null)[0];
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long id;
        if (table.equals("stats")) {
            String[] tag = { values.getAsString("tag") };
            db.execSQL("INSERT OR IGNORE INTO stats (tag, count, sum) VALUES (?, 0, 0)", tag);
            db.execSQL("UPDATE stats SET count = count + ?, sum = sum + ? WHERE tag = ?",
                    new Object[] { values.getAsInteger("count"), values.getAsDouble("sum"),
                            tag[0] });
            db.delete("stats", "tag=? AND count=0 AND sum=0", tag);
            id = 0;
        } else {
            id = db.replace(table, null, values);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, selection);
        int count = mOpenHelper.getWritableDatabase().update(t[0], values, t[1], selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, selection);
        int count = mOpenHelper.getWritableDatabase().delete(t[0], t[1], selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
