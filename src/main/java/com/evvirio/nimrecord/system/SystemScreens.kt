package com.evvirio.nimrecord.system

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** This app's page in the system settings. */
fun openAppSettings(context: Context) =
    start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))

/** "About phone", where tapping the build number seven times turns on Developer options. */
fun openDeviceInfoSettings(context: Context) = start(context, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))

/**
 * The Wireless debugging page of Developer options (a hidden page, reached through the settings
 * fragment it is registered under), else Developer options themselves.
 */
fun openWirelessDebugging(context: Context) {
    val wireless = Intent(Intent.ACTION_MAIN)
        .setComponent(ComponentName("com.android.settings", "com.android.settings.SubSettings"))
        .putExtra(":settings:show_fragment", "com.android.settings.development.WirelessDebuggingFragment")
    if (!start(context, wireless)) start(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
}

/** Keeps read and write access to a folder the user picked, across restarts. */
fun takePersistableFolderPermission(context: Context, uri: Uri) {
    context.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
}

private fun start(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}
