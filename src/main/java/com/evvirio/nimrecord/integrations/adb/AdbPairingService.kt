package com.evvirio.nimrecord.integrations.adb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.stubs.AdbPairingProtocol
import com.evvirio.nimrecord.utils.AppLogger
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Pairs the app's ADB key with the phone's adbd ("Pair device with pairing code" under Wireless
 * debugging). A notification asks for the six-digit code; the pairing port is found by the
 * service's network discovery (adbd announces it while the pairing dialog is open).
 */
class AdbPairingService : Service() {

    private var discovery: NsdManager.DiscoveryListener? = null
    private val notifications by lazy { getSystemService(NotificationManager::class.java)!! }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(R.string.adb_pairing_enter_code),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        val code = intent?.let { RemoteInput.getResultsFromIntent(it)?.getCharSequence(KEY_CODE) }?.toString()?.trim()
        if (code.isNullOrEmpty()) {
            discoverPairingPort()
        } else {
            thread(name = "adb-pairing") { finishPairing(code) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        discovery?.let { runCatching { getSystemService(NsdManager::class.java)?.stopServiceDiscovery(it) } }
        super.onDestroy()
    }

    private fun finishPairing(code: String) {
        val paired = pair(this, code)
        if (paired) {
            AdbShell.asUserRequest { AdbShell.ensureConnected(this) }
            stopForeground(STOP_FOREGROUND_DETACH)
            notifications.notify(NOTIFICATION_ID, notification(R.string.adb_pairing_done, askForCode = false))
            stopSelf()
        } else {
            notifications.notify(NOTIFICATION_ID, notification(R.string.adb_pairing_failed))
        }
    }

    private fun discoverPairingPort() {
        if (discovery != null) return
        val nsd = getSystemService(NsdManager::class.java) ?: return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        AppPreferences(this@AdbPairingService).adbPairingPort = resolved.port
                    }

                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                })
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        discovery = listener
        runCatching { nsd.discoverServices(PAIRING_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    private fun notification(text: Int, askForCode: Boolean = true): Notification {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.adb_pairing_channel), NotificationManager.IMPORTANCE_HIGH),
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.adb_pairing_title))
            .setContentText(getString(text))
        if (askForCode) {
            val reply = PendingIntent.getService(
                this, 0, Intent(this, AdbPairingService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            builder.addAction(
                Notification.Action.Builder(null, getString(R.string.adb_pairing_action), reply)
                    .addRemoteInput(RemoteInput.Builder(KEY_CODE).setLabel(getString(R.string.adb_pairing_code_label)).build())
                    .build(),
            )
        }
        return builder.build()
    }

    companion object {
        const val KEY_CODE = "pairing_code"
        private const val CHANNEL_ID = "adb_pairing"
        private const val NOTIFICATION_ID = 7101
        private const val PAIRING_SERVICE_TYPE = "_adb-tls-pairing._tcp"
        private const val TAG = "CV:AdbConnectionService"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AdbPairingService::class.java))
        }

        /**
         * Pairs with adbd at the ADB host's pairing port using [code]; on success adbd knows the
         * app's key and [AppPreferences.isAdbPaired] is set.
         */
        fun pair(context: Context, code: String): Boolean {
            val prefs = AppPreferences(context)
            val publicKey = File(context.filesDir, "adbkey.pub").also { AdbShell.keyPair(context) }.readBytes()
            val paired = try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(prefs.adbHost, prefs.adbPairingPort), 10_000)
                    socket.soTimeout = 10_000
                    AdbPairingProtocol.clientPair(socket.getInputStream(), socket.getOutputStream(), code, publicKey) != null
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "Pairing with ${prefs.adbHost}:${prefs.adbPairingPort} failed: ${e.message}")
                false
            }
            AppLogger.i(TAG, if (paired) "Paired with adbd" else "adbd refused the pairing code")
            if (paired) prefs.isAdbPaired = true
            return paired
        }
    }
}
