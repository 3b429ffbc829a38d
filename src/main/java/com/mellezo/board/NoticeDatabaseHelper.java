/*
 * Opens the SQLite notices database, which holds one table, noticesTable, at schema version 10.
 * getInstance lazily creates one shared helper. It probes it by opening a writable database, and
 * builds a new helper if that probe throws. Any version change handled by onUpgrade drops the
 * table and recreates it empty, so stored notices are lost.
 */
package com.mellezo.board;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NoticeDatabaseHelper extends SQLiteOpenHelper {

    /**
     * A single helper shared by all getInstance callers; it keeps the Context passed by the caller
     * that created it.
     */
    private static NoticeDatabaseHelper instance = null;

    public NoticeDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory){
        // Raising this version number makes the next open run onUpgrade, which wipes the table.
        super(context, name, factory, 10);
    }

    public static NoticeDatabaseHelper getInstance(Context context){
        if(instance == null){
            instance = new NoticeDatabaseHelper(context, "Notice Board DB", null);
        }
        else {
            try {
                // Opening a writable database checks that the cached helper still works. If the
                // call throws, the helper is replaced with one built from the current caller's
                // context.
                instance.getWritableDatabase();
            }
            catch (Exception e){
                e.printStackTrace();
                instance = new NoticeDatabaseHelper(context, "Notice Board DB", null);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is filled automatically. title, pushId, channel and senderName are NOT NULL with no
        // default, so an insert without any of them fails. allowQuestions, ring and alarmAsked are
        // NOT NULL but fall back to 0.
        String query = "CREATE TABLE noticesTable ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "body TEXT, " +
                "pushId TEXT NOT NULL, " +
                "channel TEXT NOT NULL, " +
                "urls TEXT, " +
                "imageLocalLocations TEXT, " +
                "allowQuestions INTEGER NOT NULL DEFAULT 0, " +
                "startDateTime TEXT, " +
                "endDateTime TEXT, " +
                "readLimit INTEGER DEFAULT -1, " +
                "reads INTEGER, " +
                "peopleRead INTEGER DEFAULT -1, " +
                "impressionLimit INTEGER DEFAULT -1, " +
                "impressions INTEGER DEFAULT 0, " +
                "campaignLastDate TEXT, " +
                "rank INTEGER DEFAULT 1, " +
                "ring INTEGER NOT NULL DEFAULT 0 , " +
                "alarmAsked INTEGER NOT NULL DEFAULT 0 , " +
                "datePriority INTEGER, " +
                "fullContents INTEGER, " +
                "sendingDateTime TEXT, " +
                "sendingDate TEXT, " +
                "sharingLink TEXT, " +
                "senderName TEXT NOT NULL, " +
                "venue TEXT, " +
                "n_id INTEGER DEFAULT 99," +
                "senderUid TEXT, " +
                "starred INTEGER DEFAULT 0, " +
                "senderDesignation TEXT" +
                ");";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table, so every upgrade starts from an empty table with the
        // current schema.
        db.execSQL("DROP TABLE IF EXISTS noticesTable");
        onCreate(db);
    }
}
