package com.evvirio.nimrecord.evvirio

import android.content.Context
import java.util.UUID

/** The linked Evvirio instance, kept apart from the exported settings because it holds the device key. */
class InstanceSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** The linked instance, or null when none is linked. */
    fun read(): InstanceConnection? {
        val origin = prefs.getString(KEY_ORIGIN, null) ?: return null
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val generation = prefs.getString(KEY_GENERATION, null) ?: return null
        return InstanceConnection(origin, token, generation)
    }

    /** Links [origin] with the device key [token] under a new generation, so uploads queued for an earlier link are dropped. */
    fun save(origin: String, token: String) {
        prefs.edit()
            .putString(KEY_ORIGIN, origin)
            .putString(KEY_TOKEN, token)
            .putString(KEY_GENERATION, UUID.randomUUID().toString())
            .commit()
    }

    /** Forgets the linked instance. */
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val FILE_NAME = "evvirio_instance"
        const val KEY_ORIGIN = "origin"
        const val KEY_TOKEN = "token"
        const val KEY_GENERATION = "generation"
    }
}
