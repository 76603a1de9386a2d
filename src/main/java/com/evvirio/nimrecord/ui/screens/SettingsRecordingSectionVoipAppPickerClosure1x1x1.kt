/*
 * Wraps a Context in a suspend function object that returns the installed calling apps from
 * VoipAppList and ignores its coroutine scope argument.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Delegates installed-calling-app discovery to the single core implementation. */
internal class SettingsRecordingSectionVoipAppPickerClosure1x1x1(
    private val context: Context,
) : suspend (CoroutineScope) -> List<CallingApp> {
    override suspend fun invoke(scope: CoroutineScope): List<CallingApp> =
        VoipAppList.installedCallingApps(context)
}
