package com.evvirio.nimrecord.services.recording

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.AppPreferences.IgnoreContactsMode

/** The skipped-contacts rule applied to app calls, whose caller is known only by the name the calling app shows. */
object VoipIgnoredCallers {

    /** Whether [name] is skipped: the rule applies to app calls and a contact of that name is skipped in either direction. */
    fun isIgnored(context: Context, name: String): Boolean {
        val prefs = AppPreferences(context)
        if (!prefs.isVoipApplyIgnoredContactsEnabled) return false
        val numbers = numbersOf(context, name)
        fun skips(mode: IgnoreContactsMode, ignored: Set<String>, recordOnly: Set<String>) = when (mode) {
            IgnoreContactsMode.NONE -> false
            IgnoreContactsMode.ONLY_SELECTED -> numbers.none { it in recordOnly }
            IgnoreContactsMode.ALL_EXCEPT_SELECTED -> numbers.any { it in ignored }
        }
        return skips(prefs.ignoreContactsModeIncoming, prefs.ignoredContactsIncoming, prefs.recordOnlyContactsIncoming) ||
            skips(prefs.ignoreContactsModeOutgoing, prefs.ignoredContactsOutgoing, prefs.recordOnlyContactsOutgoing)
    }

    /** The phone numbers of the contacts named [name]; none without the contacts permission. */
    private fun numbersOf(context: Context, name: String): List<String> = runCatching {
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), "${Phone.DISPLAY_NAME} = ?", arrayOf(name), null)
            ?.use { c -> buildList { while (c.moveToNext()) c.getString(0)?.let(::add) } }
    }.getOrNull().orEmpty()
}
