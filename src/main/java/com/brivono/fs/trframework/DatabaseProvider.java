package com.brivono.fs.trframework;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds the framework's encrypted store (registered with support.DeviceRegistry.setProvider): opens it with the key
 * TRFramework.openDatabase derives and creates the tables the framework itself keeps.
 */
public final class DatabaseProvider {
    public static final String DATABASE_NAME = "TRFramework.db";

    public SQLiteDatabase database;

    public DatabaseProvider() { }

    // Opens (or creates) the store; a key other than the one it was created with is refused with an exception.
    public final SQLiteDatabase open(Context context, String key) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), key, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS client_metadata (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS debug_log (id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER, origin TEXT, event TEXT, device_id INTEGER, owner_id INTEGER, details TEXT, extra TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS beacon_log (id INTEGER PRIMARY KEY AUTOINCREMENT, serial_number INTEGER, system_code INTEGER, rssi INTEGER, time INTEGER)");
        database = db;
        return db;
    }

    public final void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    // Removes the store's file (reset); the next open starts an empty store
    public static boolean delete(Context context) {
        return context.deleteDatabase(DATABASE_NAME);
    }
}
