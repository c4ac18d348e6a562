/*
 * Owns the single SQLite file at version 1 and hands out its writable database, creating the
 * tables on first open.
 */
package com.neusoft.neuchild.series.sgyy.datacontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. One helper is shared per application, so all threads use one
 * connection.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper sHelper;
    private static Context sContext;

    private DatabaseHelper(Context context) {
        super(context, "sgyy.db", null, 1);
    }

    /**
     * Synchronized so concurrent first calls build one helper; a different application context
     * replaces the helper, otherwise the same helper and its open database are returned.
     */
    static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext();
        if (sHelper == null || sContext != app) {
            sHelper = new DatabaseHelper(app);
            sContext = app;
        }
        return sHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Book and gallery rows keep the whole object as JSON, with only the columns queried or
        // sorted on copied out.
        db.execSQL("CREATE TABLE book (id INTEGER PRIMARY KEY, sort_order INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE gallery (id INTEGER PRIMARY KEY, book_id INTEGER, default_img INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE goods (id INTEGER PRIMARY KEY, publisher_id INTEGER, series_id INTEGER)");
        // AUTOINCREMENT keeps ids rising and never reused, which the queue relies on to treat
        // higher ids as newer rows.
        db.execSQL("CREATE TABLE download_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER,"
                + " state INTEGER, type INTEGER, complete_percent INTEGER)");
        db.execSQL("CREATE TABLE login_user (id INTEGER PRIMARY KEY, user_id INTEGER, name TEXT)");
        // The composite key lets each user own a book once; repeated purchases are ignored by the
        // insert.
        db.execSQL("CREATE TABLE bought (user_id INTEGER, book_id INTEGER, PRIMARY KEY (user_id, book_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
