package com.evvirio.nimrecord

import android.app.Application
import com.evvirio.nimrecord.utils.AppLogger

/** Starts the file log before any activity, service, receiver or worker of the app process runs. */
class CallVaultApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        AppLogger.i("CV:CallVaultApplication", "Process started")
    }
}
