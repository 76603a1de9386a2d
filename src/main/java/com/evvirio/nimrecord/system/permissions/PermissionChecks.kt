package com.evvirio.nimrecord.system.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Runtime-permission checks the data layer makes before reading the phone's providers. */
object PermissionChecks {

    /** Whether contact names may be looked up. */
    fun hasContactsPermission(context: Context): Boolean = granted(context, Manifest.permission.READ_CONTACTS)

    /** Whether the phone state (the voicemail number) may be read. */
    fun hasPhoneStatePermission(context: Context): Boolean = granted(context, Manifest.permission.READ_PHONE_STATE)

    /** Whether the phone hands the app call numbers (its call log may be read). */
    fun hasCallLogPermission(context: Context): Boolean = granted(context, Manifest.permission.READ_CALL_LOG)

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
