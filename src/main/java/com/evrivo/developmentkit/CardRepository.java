/*
 * Keeps the virtual-card table in one SQLite database, "cards.db" at schema version 1, in which
 * every column is TEXT and id is the primary key. getInstance shares a single helper built on the
 * application context. handleVisitorJob marks the cards of one conf name as revoked by setting
 * their state column to STATE_REVOKED.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The card table: one row per virtual card (Vcard), keyed by its conf name. */
public final class CardRepository extends SQLiteOpenHelper {
    public static final String TABLE = "cards";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_CONF_NAME = "conf_name";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_OPTIONS = "options";
    public static final String COLUMN_SITE_CODE = "site_code";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_HEADER = "header";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_STATE = "state";
    /** State value of a card whose visitor access was revoked. */
    public static final String STATE_REVOKED = "00";

    private static CardRepository instance;

    private CardRepository(Context context) {
        super(context, "cards.db", null, 1);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a helper; the application
     * context keeps the singleton from holding on to the caller's context.
     */
    public static synchronized CardRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CardRepository(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; conf_name has no unique constraint,
        // so several rows may share one.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_UUID + " TEXT, "
                + COLUMN_CONF_NAME + " TEXT, " + COLUMN_NAME + " TEXT, " + COLUMN_DATA + " TEXT, " + COLUMN_OPTIONS
                + " TEXT, " + COLUMN_SITE_CODE + " TEXT, " + COLUMN_TYPE + " TEXT, " + COLUMN_HEADER + " TEXT, "
                + COLUMN_BODY + " TEXT, " + COLUMN_STATE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The visitor job for one card: its visitor time ended, so the card is marked revoked. */
    public void handleVisitorJob(String confName) {
        // A null conf name returns at once without opening the database.
        if (confName == null) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(COLUMN_STATE, STATE_REVOKED);
        // Updates every row whose conf_name matches; when none match, nothing changes and no error
        // is raised. The first getWritableDatabase call may create the file, which runs onCreate.
        getWritableDatabase().update(TABLE, values, COLUMN_CONF_NAME + " = ?", new String[] {confName});
    }
}
