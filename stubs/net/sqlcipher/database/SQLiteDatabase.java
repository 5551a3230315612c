/* Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (published only as an AAR): hands each call on to
   Android's own android.database.sqlite store, which does not encrypt. It keeps a SHA-256 hash of the key in the file,
   so a store opened with another key is refused as SQLCipher refuses it ("file is not a database"). */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SQLiteDatabase {
  /** SQLCipher's cursor factory type; the stand-in takes only null. */
  public interface CursorFactory {}

  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
    this.db = db;
  }

  /** SQLCipher loads its native library here; Android's store needs nothing. */
  public static void loadLibs(Context context) {}

  public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
    try {
      String hash = hash(password == null ? "" : password);
      // The key check lives in an ordinary table in the file, so it shows up in sqlite_master and
      // in any listing of the schema, unlike SQLCipher, which keeps no such table.
      db.execSQL("CREATE TABLE IF NOT EXISTS stand_in_key_check (hash TEXT NOT NULL)");
      String stored = null;
      try (Cursor c = db.rawQuery("SELECT hash FROM stand_in_key_check LIMIT 1", null)) {
        if (c.moveToFirst()) {
          stored = c.getString(0);
        }
      }
      if (stored == null) {
        db.execSQL("INSERT INTO stand_in_key_check (hash) VALUES (?)", new Object[] {hash});
      } else if (!stored.equals(hash)) {
        // This throws Android's android.database.sqlite.SQLiteException, not SQLCipher's own
        // net.sqlcipher.database.SQLiteException, so code that catches only the SQLCipher type
        // will not catch it.
        throw new SQLiteException("file is not a database");
      }
      return new SQLiteDatabase(db);
    } catch (RuntimeException e) {
      db.close();
      throw e;
    }
  }

  private static String hash(String key) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public void execSQL(String sql) {
    db.execSQL(sql);
  }

  public void execSQL(String sql, Object[] bindArgs) {
    db.execSQL(sql, bindArgs);
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return db.rawQuery(sql, selectionArgs);
  }

  public long insert(String table, String nullColumnHack, ContentValues values) {
    return db.insert(table, nullColumnHack, values);
  }

  public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
    return db.insertOrThrow(table, nullColumnHack, values);
  }

  public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
    return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
  }

  public long replace(String table, String nullColumnHack, ContentValues values) {
    return db.replace(table, nullColumnHack, values);
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    return db.update(table, values, whereClause, whereArgs);
  }

  public int delete(String table, String whereClause, String[] whereArgs) {
    return db.delete(table, whereClause, whereArgs);
  }

  public void beginTransaction() {
    db.beginTransaction();
  }

  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  public void endTransaction() {
    db.endTransaction();
  }

  public boolean inTransaction() {
    return db.inTransaction();
  }

  public boolean isOpen() {
    return db.isOpen();
  }

  public String getPath() {
    return db.getPath();
  }

  public void close() {
    db.close();
  }
}
