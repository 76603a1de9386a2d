/*
 * Runs the mode switch to target on the IO dispatcher through the outcome closure, then, back in
 * the caller's context, stores the result in shared Compose state, bumps the refresh counter and
 * calls onModeChanged, in that order.
 */
package com.evvirio.nimrecord.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evvirio.nimrecord.data.PrivilegedMode
import com.evvirio.nimrecord.server.ModeSwitchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Performs the mode switch off the main thread, then records the outcome to show
 * the user and bumps the refresh counter.
 */
internal class PrivilegedModeSubSectionPrivilegedModeSubSectionClosure3x1x1(
    private val onModeChanged: () -> Unit,
    private val context: Context,
    private val target: PrivilegedMode,
    private val switchResult: MutableState<ModeSwitchResult?>,
    private val refresh: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // withContext suspends until the outcome closure returns on IO, then resumes in the
        // caller's context, so the state writes below happen there.
        val outcome = withContext(
            Dispatchers.IO,
            PrivilegedModeSubSectionPrivilegedModeSubSectionOutcomeClosure3x1x1x1(context, target)
        )
        switchResult.value = outcome
        // Each switch attempt changes this counter, for example from 3 to 4.
        refresh.intValue++
        onModeChanged()
    }
}
