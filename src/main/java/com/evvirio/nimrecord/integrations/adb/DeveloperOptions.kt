package com.evvirio.nimrecord.integrations.adb

import android.content.Context
import android.provider.Settings

/** Whether the phone's Developer options are on (wireless debugging lives there). */
object DeveloperOptions {

    /** [known] is false when the setting can't be read. */
    data class State(val enabled: Boolean, val known: Boolean) {
        /** Only a setting that reads "off" proves that the user has to tap the build number first. */
        val shouldOfferBuildNumberStep: Boolean get() = known && !enabled
    }

    fun state(context: Context): State = try {
        val value = Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
        State(enabled = value == 1, known = true)
    } catch (_: Settings.SettingNotFoundException) {
        State(enabled = false, known = false)
    } catch (_: SecurityException) {
        State(enabled = false, known = false)
    }

    fun isEnabled(context: Context): Boolean = state(context).enabled
}
