package com.evvirio.nimrecord.services.recording

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.AppPreferences.IgnoreContactsMode

/** The skipped-contacts rule, applied to app calls, whose caller is known only by the name the calling app shows, and to carrier calls. */
object VoipIgnoredCallers {

    /** Whether [name] is skipped: the rule applies to app calls and a contact of that name is skipped in either direction. */
    fun isIgnored(context: Context, name: String): Boolean {
        val prefs = AppPreferences(context)
        if (!prefs.isVoipApplyIgnoredContactsEnabled) return false
        val numbers = numbersOf(context, name)
        return skips(prefs, incoming = true, numbers) || skips(prefs, incoming = false, numbers)
    }

    /** Whether the contact rule of a call's direction skips a caller with [numbers]; carrier calls follow it too. */
    fun skips(prefs: AppPreferences, incoming: Boolean, numbers: List<String>): Boolean {
        fun listed(selected: Set<String>) = numbers.any { number -> selected.any { PhoneNumberUtils.compare(it, number) } }
        return when (if (incoming) prefs.ignoreContactsModeIncoming else prefs.ignoreContactsModeOutgoing) {
            IgnoreContactsMode.NONE -> false
            IgnoreContactsMode.ONLY_SELECTED -> !listed(if (incoming) prefs.recordOnlyContactsIncoming else prefs.recordOnlyContactsOutgoing)
            IgnoreContactsMode.ALL_EXCEPT_SELECTED -> listed(if (incoming) prefs.ignoredContactsIncoming else prefs.ignoredContactsOutgoing)
        }
    }

    /** The phone numbers of the contacts named [name]; none without the contacts permission. */
    private fun numbersOf(context: Context, name: String): List<String> = runCatching {
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), "${Phone.DISPLAY_NAME} = ?", arrayOf(name), null)
            ?.use { c -> buildList { while (c.moveToNext()) c.getString(0)?.let(::add) } }
    }.getOrNull().orEmpty()
}
