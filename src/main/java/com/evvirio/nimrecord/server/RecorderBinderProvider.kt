package com.evvirio.nimrecord.server

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import com.evvirio.nimrecord.utils.AppLogger

/** Takes the recorder's binder when the recorder process, started over ADB, reports in. */
class RecorderBinderProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != METHOD_ATTACH) return null
        val uid = Binder.getCallingUid()
        if (uid != SHELL_UID && uid != ROOT_UID && uid != Process.myUid()) {
            AppLogger.w(TAG, "Refused a recorder binder from uid $uid")
            return null
        }
        val binder = extras?.getBinder(KEY_BINDER) ?: return null
        RecorderConnection.service = IRecorderService.Stub.asInterface(binder)
        runCatching {
            binder.linkToDeath({ if (RecorderConnection.service?.asBinder() === binder) RecorderConnection.service = null }, 0)
        }
        AppLogger.i(TAG, "Recorder connected (uid $uid)")
        return Bundle()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val METHOD_ATTACH = "attach"
        const val KEY_BINDER = "binder"
        private const val TAG = "CV:RecorderConn"
        private const val SHELL_UID = 2000
        private const val ROOT_UID = 0

        fun authorityOf(packageName: String): String = "$packageName.recorder"
    }
}
