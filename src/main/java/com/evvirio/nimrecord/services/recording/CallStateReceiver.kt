package com.evvirio.nimrecord.services.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.utils.AppLogger

/**
 * Follows the phone's carrier calls (PHONE_STATE) and records, offers or ignores each call as
 * [RecordingPolicy] decides from the settings; the recording ends when the call does.
 */
class CallStateReceiver : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                ringing = true
                if (number != null) callNumber = number
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // The state comes twice when the app may read the number; the call starts once.
                if (inCall) return
                inCall = true
                onCallStarted(context, callNumber ?: number, incoming = ringing)
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val ended = inCall
                ringing = false
                inCall = false
                callNumber = null
                RecordingNotificationHelper(context).cancelOffer()
                if (ended && CallRecordingService.isActive) CallRecordingService.stop(context)
            }
        }
    }

    private fun onCallStarted(context: Context, number: String?, incoming: Boolean) {
        val prefs = AppPreferences(context)
        if (prefs.recordingState != RecordingState.ACTIVE) return
        val autoRecord = if (incoming) prefs.isAutoRecordIncomingEnabled else prefs.isAutoRecordOutgoingEnabled
        val action = RecordingPolicy.forCarrierCall(prefs.isCarrierRecordingEnabled, autoRecord)
        AppLogger.i(TAG, "${if (incoming) "Incoming" else "Outgoing"} call: $action")
        when (action) {
            RecordingPolicy.CarrierAction.IGNORE -> Unit
            RecordingPolicy.CarrierAction.OFFER -> RecordingNotificationHelper(context).offer(number)
            RecordingPolicy.CarrierAction.RECORD -> CallRecordingService.start(context, number)
        }
    }

    private companion object {
        const val TAG = "CV:CallState"

        // The call in progress, across the broadcasts of one call.
        @Volatile var ringing = false
        @Volatile var inCall = false
        @Volatile var callNumber: String? = null
    }
}
