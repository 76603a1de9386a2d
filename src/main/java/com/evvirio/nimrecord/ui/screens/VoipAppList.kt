package com.evvirio.nimrecord.ui.screens

import android.content.Context
import android.content.Intent
import android.telecom.ConnectionService

/** An installed app that places calls of its own: its package and its name. */
data class CallingApp(val packageName: String, val label: String)

/** The installed calling apps: those with a ConnectionService of their own (self-managed calls). */
object VoipAppList {
    fun installedCallingApps(context: Context): List<CallingApp> {
        val pm = context.packageManager
        return pm.queryIntentServices(Intent(ConnectionService.SERVICE_INTERFACE), 0)
            .map { it.serviceInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { CallingApp(it.packageName, pm.getApplicationLabel(it).toString()) }
            .sortedBy { it.label.lowercase() }
    }
}
