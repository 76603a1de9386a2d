package com.evvirio.nimrecord.services.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.system.permissions.PermissionChecks
import com.evvirio.nimrecord.utils.AppLogger
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Follows the phone's carrier calls (PHONE_STATE) and records, offers or ignores each call as
 * [RecordingPolicy] decides from the settings, unless the settings' calls to skip take it; the recording
 * ends when the call does.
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
                // Not recorded from the answer: from the ring, once the number is known (one of the state's two
                // broadcasts carries it); a hidden number's call starts at the answer.
                if (number != null && !inCall && !AppPreferences(context).isRecordFromAnswerEnabled) {
                    inCall = true
                    onCallStarted(context, number, incoming = true)
                }
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // The state comes twice when the app may read the number; the call starts once, an outgoing one
                // on the broadcast that carries its number.
                if (inCall || !ringing && number == null && canReadNumbers(context)) return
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
        if (action != RecordingPolicy.CarrierAction.IGNORE) skipReason(context, prefs, number, incoming)?.let {
            return AppLogger.i(TAG, "Call not recorded: $it")
        }
        when (action) {
            RecordingPolicy.CarrierAction.IGNORE -> Unit
            RecordingPolicy.CarrierAction.OFFER -> RecordingNotificationHelper(context).offer(number)
            RecordingPolicy.CarrierAction.RECORD -> CallRecordingService.start(context, number)
        }
    }

    /** Why the settings' calls to skip take this call, or null to record it. */
    private fun skipReason(context: Context, prefs: AppPreferences, number: String?, incoming: Boolean): String? = when {
        VoipIgnoredCallers.skips(prefs, incoming, listOfNotNull(number)) -> "the contact rule of its direction skips it"
        number.isNullOrBlank() -> "its number is hidden".takeIf { incoming && prefs.isIgnoreAnonymousIncomingEnabled }
        (if (incoming) prefs.isIgnoreCrossCountryIncomingEnabled else prefs.isIgnoreCrossCountryOutgoingEnabled) &&
            isCrossCountry(context, number) -> "its number is of another country"
        else -> null
    }

    private fun canReadNumbers(context: Context) =
        PermissionChecks.hasPhoneStatePermission(context) && PermissionChecks.hasCallLogPermission(context)

    /** Whether [number] belongs to another country than the phone's SIM (or, without one, its network); unknown is not. */
    private fun isCrossCountry(context: Context, number: String): Boolean {
        val phone = context.getSystemService(TelephonyManager::class.java) ?: return false
        val home = phone.simCountryIso.orEmpty().ifEmpty { phone.networkCountryIso.orEmpty() }.uppercase()
        if (home.isEmpty()) return false
        val numbers = PhoneNumberUtil.getInstance()
        return runCatching { numbers.parse(number, home).countryCode != numbers.getCountryCodeForRegion(home) }.getOrDefault(false)
    }

    private companion object {
        const val TAG = "CV:CallState"

        // The call in progress, across the broadcasts of one call.
        @Volatile var ringing = false
        @Volatile var inCall = false
        @Volatile var callNumber: String? = null
    }
}
