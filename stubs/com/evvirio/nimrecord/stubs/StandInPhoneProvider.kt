/*
 * STAND-IN for the phone's call log and contacts providers (CallLog.Calls, authority call_log, and
 * ContactsContract's phone lookup, authority com.android.contacts), which Robolectric doesn't have.
 * Calls and phone numbers are rows of an in-memory SQLite database: inserting into Calls.CONTENT_URI
 * adds a call (number, date, duration, type); inserting into Phone.CONTENT_URI adds a contact's number
 * (display_name, data1). Queries of Calls run the caller's selection and sort in SQLite; a
 * PhoneLookup.CONTENT_FILTER_URI query matches numbers with PhoneNumberUtils.compare, as the phone does.
 * Register one instance per authority.
 */
package com.evvirio.nimrecord.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

class StandInPhoneProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)")
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)")
        return true
    }

    private fun tableOf(uri: Uri): String = when (uri.authority) {
        CallLog.AUTHORITY -> "calls"
        ContactsContract.AUTHORITY -> "phones"
        else -> throw IllegalArgumentException("Unknown uri $uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        if (uri.authority == ContactsContract.AUTHORITY && uri.pathSegments.firstOrNull() == "phone_lookup") {
            val number = uri.lastPathSegment.orEmpty()
            val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER)
            val out = MatrixCursor(columns)
            db.rawQuery("SELECT _id, display_name, data1 FROM phones ORDER BY _id", null).use { c ->
                while (c.moveToNext()) {
                    if (!PhoneNumberUtils.compare(number, c.getString(2))) continue
                    out.addRow(columns.map { col -> when (col) {
                        ContactsContract.PhoneLookup.DISPLAY_NAME -> c.getString(1)
                        ContactsContract.PhoneLookup.NUMBER -> c.getString(2)
                        else -> c.getLong(0)
                    } })
                }
            }
            return out
        }
        return db.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(tableOf(uri), null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(tableOf(uri), selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(tableOf(uri), values, selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
