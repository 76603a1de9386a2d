package com.evvirio.nimrecord.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.integrations.adb.AdbShell

/** What the onboarding screen still has to obtain. */
object OnboardingStatus {

    data class Status(
        val notificationsGranted: Boolean,
        val contactsGranted: Boolean,
        val phoneStateGranted: Boolean,
        val callLogGranted: Boolean,
        val batteryExempted: Boolean,
        val adbConnected: Boolean,
        val recordingFolderUri: Uri?,
    ) {
        /** Everything onboarding can obtain; the recording folder is chosen later, in the wizard. */
        fun isComplete(): Boolean =
            notificationsGranted && adbConnected && contactsGranted && phoneStateGranted && callLogGranted && batteryExempted
    }

    /**
     * Reads the status from the device. In Shizuku mode the recorder needs no ADB connection,
     * so that step counts as done.
     */
    fun check(context: Context): Status {
        val prefs = AppPreferences(context)
        fun granted(permission: String) =
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        val power = context.getSystemService(PowerManager::class.java)
        return Status(
            notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(Manifest.permission.POST_NOTIFICATIONS),
            contactsGranted = granted(Manifest.permission.READ_CONTACTS),
            phoneStateGranted = granted(Manifest.permission.READ_PHONE_STATE),
            callLogGranted = granted(Manifest.permission.READ_CALL_LOG),
            batteryExempted = power?.isIgnoringBatteryOptimizations(context.packageName) == true,
            adbConnected = prefs.privilegedMode == PrivilegedMode.SHIZUKU || AdbShell.isConnected(),
            recordingFolderUri = prefs.recordingFolderUri,
        )
    }
}
