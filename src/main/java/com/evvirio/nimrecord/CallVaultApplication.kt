package com.evvirio.nimrecord

import android.app.Application
import androidx.work.Configuration
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Starts the file log before any activity, service, receiver or worker of the app process runs,
 * and gives WorkManager its configuration, so that it starts on first use.
 */
class CallVaultApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        AppLogger.i("CV:CallVaultApplication", "Process started")
    }
}
