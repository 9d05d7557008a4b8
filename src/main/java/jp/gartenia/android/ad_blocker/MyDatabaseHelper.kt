package jp.gartenia.android.ad_blocker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Blocked hosts, one row a host; int3 counts how many times the host was blocked.
 */
class MyDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "block.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE block (host TEXT PRIMARY KEY, int3 INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // The main screen makes a helper for each read and leaves it, so these two close the database.

    /** The sum of int3 over every host: 0 when nothing was blocked. */
    val totalInt3: Int
        get() = readableDatabase.use { db ->
            db.rawQuery("SELECT IFNULL(SUM(int3), 0) FROM block", null).use {
                it.moveToFirst()
                it.getInt(0)
            }
        }

    fun clearData() {
        writableDatabase.use { it.delete("block", null, null) }
    }

    /** Records one block of the host. */
    fun addBlock(host: String) {
        val db = writableDatabase
        val updated = db.compileStatement("UPDATE block SET int3 = int3 + 1 WHERE host = ?").use {
            it.bindString(1, host)
            it.executeUpdateDelete()
        }
        if (updated == 0) {
            val values = ContentValues()
            values.put("host", host)
            values.put("int3", 1)
            db.insert("block", null, values)
        }
    }
}
