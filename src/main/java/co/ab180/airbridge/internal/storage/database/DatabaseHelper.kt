/*
 * Creates the SQLite schema on the first open: three separate tables with no keys linking them.
 * Event and log rows are keyed by a text uuid, so inserting the same uuid twice conflicts.
 * Category_record rows get an autoincremented id and keep a count per category and device uuid.
 */
package co.ab180.airbridge.internal.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's database: queued events, the count of sent events per category and session state, and
 * kept error-log entries.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE event (uuid TEXT PRIMARY KEY, created_at INTEGER NOT NULL, type INTEGER NOT NULL, body TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE category_record (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id TEXT NOT NULL, " +
                "device_uuid TEXT NOT NULL, count INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE log (uuid TEXT PRIMARY KEY, level INTEGER NOT NULL, data TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val NAME = "co.ab180.airbridge.db"
        /**
         * The schema version. onCreate runs only when the database file does not exist yet.
         */
        private const val VERSION = 1
    }
}
