package com.evvirio.nimrecord.utils

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.system.permissions.PermissionChecks

/**
 * A PhoneNumberUtils check (device voicemail number + OS voicemail range)
 * returning the localized "Voicemail" label, or null. Lookup failures are
 * swallowed, so callers never see an exception from here.
 */
object VoicemailLabel {

    @Volatile private var cachedVoicemailNumber: String? = null

    /** True when [number] is the device's voicemail number or falls in the OS voicemail range. */
    fun isVoicemailNumber(context: Context, number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        if (!PermissionChecks.hasPhoneStatePermission(context)) return false
        val n = number.trim()
        val deviceVoicemail = cachedVoicemailNumber ?: runCatching {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            @Suppress("DEPRECATION") tm.voiceMailNumber?.takeIf { it.isNotBlank() }
        }.getOrNull()?.also { cachedVoicemailNumber = it }
        if (deviceVoicemail != null && deviceVoicemail.isNotBlank() &&
            PhoneNumberUtils.compare(context, n, deviceVoicemail)
        ) return true
        // Fall back to the OS voicemail-range check; never crash if the helper throws.
        return runCatching { PhoneNumberUtils.isVoiceMailNumber(n) }.getOrDefault(false)
    }

    /** The localized "Voicemail" label when [number] is a voicemail number, else null. */
    fun labelOrNull(context: Context, number: String?): String? =
        if (isVoicemailNumber(context, number)) context.getString(R.string.voicemail_contact_label) else null
}
