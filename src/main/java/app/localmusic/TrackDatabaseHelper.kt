/*
 * Defines the SQLite store for the track library: a tracks table keyed by file path, a key/value
 * meta table, recent and liked tables keyed by track key, a single-row resume record and its
 * ordered queue. SQLiteOpenHelper calls onConfigure before onCreate or onUpgrade, so write-ahead
 * logging is requested first. onCreate builds all six tables, and onUpgrade adds the four newer
 * ones to databases below version 2.
 */
package app.localmusic

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TrackDatabaseHelper(
    context: Context?,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {

    override fun onConfigure(db: SQLiteDatabase) {
        // Write-ahead logging is best-effort; a failure is ignored.
        try {
            db.enableWriteAheadLogging()
        } catch (e: Throwable) {
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The columns follow Row. Numeric columns default to 0, so an insert that leaves them out
        // still meets NOT NULL. Only uri and mime may hold NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (\n  path TEXT PRIMARY KEY NOT NULL,\n  title TEXT NOT NULL,\n  artist TEXT NOT NULL,\n  album TEXT NOT NULL,\n  duration_ms INTEGER NOT NULL DEFAULT 0,\n  mtime INTEGER NOT NULL DEFAULT 0,\n  size INTEGER NOT NULL DEFAULT 0,\n  uri TEXT,\n  ms_id INTEGER NOT NULL DEFAULT 0,\n  album_id INTEGER NOT NULL DEFAULT 0,\n  mime TEXT\n)")
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (\n  key TEXT PRIMARY KEY NOT NULL,\n  value TEXT NOT NULL\n)")
        db.execSQL("CREATE TABLE IF NOT EXISTS recent (\n  track_key TEXT PRIMARY KEY NOT NULL,\n  played_at INTEGER NOT NULL\n)")
        db.execSQL("CREATE TABLE IF NOT EXISTS liked (\n  track_key TEXT PRIMARY KEY NOT NULL,\n  liked_at INTEGER NOT NULL\n)")
        // CHECK (id = 1) allows at most one row, and an insert with any other id fails. Saving
        // resume state therefore replaces that one row. Every column except path has a NOT NULL
        // default.
        db.execSQL("CREATE TABLE IF NOT EXISTS resume (\n  id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1),\n  track_key TEXT NOT NULL,\n  position_ms INTEGER NOT NULL DEFAULT 0,\n  title TEXT NOT NULL DEFAULT '',\n  artist TEXT NOT NULL DEFAULT '',\n  album TEXT NOT NULL DEFAULT '',\n  duration_ms INTEGER NOT NULL DEFAULT 0,\n  uri TEXT NOT NULL DEFAULT '',\n  path TEXT,\n  ms_id INTEGER NOT NULL DEFAULT 0,\n  album_id INTEGER NOT NULL DEFAULT 0,\n  whole_queue INTEGER NOT NULL DEFAULT 0\n)")
        // sort_ord is the primary key, so each position in the queue holds exactly one track key.
        // Reading rows in sort_ord order rebuilds the saved queue.
        db.execSQL("CREATE TABLE IF NOT EXISTS resume_queue (\n  sort_ord INTEGER PRIMARY KEY NOT NULL,\n  track_key TEXT NOT NULL\n)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases older than version 2 lack the recent / liked / resume tables.
        // Create-if-absent keeps this safe to repeat.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS recent (\n  track_key TEXT PRIMARY KEY NOT NULL,\n  played_at INTEGER NOT NULL\n)")
            db.execSQL("CREATE TABLE IF NOT EXISTS liked (\n  track_key TEXT PRIMARY KEY NOT NULL,\n  liked_at INTEGER NOT NULL\n)")
            db.execSQL("CREATE TABLE IF NOT EXISTS resume (\n  id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1),\n  track_key TEXT NOT NULL,\n  position_ms INTEGER NOT NULL DEFAULT 0,\n  title TEXT NOT NULL DEFAULT '',\n  artist TEXT NOT NULL DEFAULT '',\n  album TEXT NOT NULL DEFAULT '',\n  duration_ms INTEGER NOT NULL DEFAULT 0,\n  uri TEXT NOT NULL DEFAULT '',\n  path TEXT,\n  ms_id INTEGER NOT NULL DEFAULT 0,\n  album_id INTEGER NOT NULL DEFAULT 0,\n  whole_queue INTEGER NOT NULL DEFAULT 0\n)")
            db.execSQL("CREATE TABLE IF NOT EXISTS resume_queue (\n  sort_ord INTEGER PRIMARY KEY NOT NULL,\n  track_key TEXT NOT NULL\n)")
        }
    }
}
