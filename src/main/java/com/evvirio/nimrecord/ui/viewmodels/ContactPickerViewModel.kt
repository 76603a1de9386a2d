package com.evvirio.nimrecord.ui.viewmodels

import android.app.Application
import android.provider.ContactsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The call direction whose contact list the picker edits. */
enum class ContactPickerType { INCOMING, OUTGOING }

/** One phone contact: its display name and number; the number is what the sets keep. */
data class PickableContact(val name: String, val number: String)

/** The picker: closed when [type] is null; [selected] starts as the saved set. */
data class ContactPickerState(
    val type: ContactPickerType? = null,
    val contacts: List<PickableContact> = emptyList(),
    val selected: Set<String> = emptySet(),
    val loading: Boolean = false,
)

/**
 * Picks contacts from the phone's contacts provider for the ignore rule of one direction. The set
 * edited is the "record only" set when the mode is ONLY_SELECTED, the ignored set otherwise.
 */
class ContactPickerViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = AppPreferences(application)
    private val _state = MutableStateFlow(ContactPickerState())
    val contactPickerState: StateFlow<ContactPickerState> = _state.asStateFlow()

    fun openContactPicker(type: ContactPickerType) {
        _state.value = ContactPickerState(type, selected = savedSet(type), loading = true)
        viewModelScope.launch {
            val contacts = withContext(Dispatchers.IO) { loadContacts() }
            if (_state.value.type == type) _state.value = _state.value.copy(contacts = contacts, loading = false)
        }
    }

    fun confirmContactPicker(selected: Set<String>) {
        when (_state.value.type) {
            ContactPickerType.INCOMING ->
                if (preferences.ignoreContactsModeIncoming == AppPreferences.IgnoreContactsMode.ONLY_SELECTED) {
                    preferences.recordOnlyContactsIncoming = selected
                } else {
                    preferences.ignoredContactsIncoming = selected
                }
            ContactPickerType.OUTGOING ->
                if (preferences.ignoreContactsModeOutgoing == AppPreferences.IgnoreContactsMode.ONLY_SELECTED) {
                    preferences.recordOnlyContactsOutgoing = selected
                } else {
                    preferences.ignoredContactsOutgoing = selected
                }
            null -> Unit
        }
        dismissContactPicker()
    }

    fun dismissContactPicker() {
        _state.value = ContactPickerState()
    }

    private fun savedSet(type: ContactPickerType): Set<String> = when (type) {
        ContactPickerType.INCOMING ->
            if (preferences.ignoreContactsModeIncoming == AppPreferences.IgnoreContactsMode.ONLY_SELECTED) {
                preferences.recordOnlyContactsIncoming
            } else {
                preferences.ignoredContactsIncoming
            }
        ContactPickerType.OUTGOING ->
            if (preferences.ignoreContactsModeOutgoing == AppPreferences.IgnoreContactsMode.ONLY_SELECTED) {
                preferences.recordOnlyContactsOutgoing
            } else {
                preferences.ignoredContactsOutgoing
            }
    }

    /** The phone numbers of the contacts, by name; empty without the contacts permission. */
    private fun loadContacts(): List<PickableContact> = try {
        getApplication<Application>().contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val number = cursor.getString(1) ?: continue
                    add(PickableContact(cursor.getString(0) ?: number, number))
                }
            }.distinctBy { it.number }
        } ?: emptyList()
    } catch (e: SecurityException) {
        AppLogger.w("CV:Settings", "Contacts not readable: ${e.message}")
        emptyList()
    }
}
