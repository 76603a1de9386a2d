package com.evvirio.nimrecord.ui.viewmodels

import android.Manifest
import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.evvirio.nimrecord.integrations.adb.AdbPairingService
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.onboarding.OnboardingStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the interactive steps of the onboarding (permissions) screen.
 *
 * Runtime-permission launchers are passed in as plain lambdas rather than
 * stored here.
 */
class PermissionsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Application context is held so the launched check cannot keep a destroyed screen alive.
     */
    private val appContext: Context = application.applicationContext

    /**
     * Requests the first onboarding permission that is still missing, in
     * order; [onPermissionGranted] runs once that step is done (the ADB check
     * here, the others from their launchers' results), or at once when
     * nothing is missing.
     */
    fun onGrantAccess(
        status: OnboardingStatus.Status,
        requestRuntimePermission: (String) -> Unit,
        launchFolderPicker: () -> Unit,
        onRequestBatteryExemption: () -> Unit,
        onPermissionGranted: () -> Unit,
    ) {
        // Only the first missing step runs per call. The caller must call again after each result
        // to move on.
        when {
            !status.notificationsGranted -> requestRuntimePermission(Manifest.permission.POST_NOTIFICATIONS)
            // This is the only branch that calls onPermissionGranted from here.
            !status.adbConnected -> setupAdb(onPermissionGranted)
            !status.contactsGranted -> requestRuntimePermission(Manifest.permission.READ_CONTACTS)
            !status.phoneStateGranted -> requestRuntimePermission(Manifest.permission.READ_PHONE_STATE)
            !status.callLogGranted -> requestRuntimePermission(Manifest.permission.READ_CALL_LOG)
            !status.batteryExempted -> onRequestBatteryExemption()
            else -> onPermissionGranted()
        }
    }

    /**
     * Checks the ADB connection on the IO dispatcher; if it isn't connected,
     * starts [AdbPairingService]. [onDone] runs once the check has finished.
     */
    private fun setupAdb(onDone: () -> Unit) {
        // viewModelScope cancels this when the ViewModel is cleared, so onDone may then never run.
        viewModelScope.launch {
            // The ADB check runs off the main thread. onDone runs back on viewModelScope's main
            // dispatcher.
            val isConnected = withContext(Dispatchers.IO) {
                AdbShell.asUserRequest {
                    AdbShell.asAdbUser(appContext, "the permissions screen") {
                        AdbShell.ensureConnected(appContext)
                    }
                }
            }
            if (!isConnected) {
                AdbPairingService.start(appContext)
            }
            // This runs whether or not ADB connected. Pairing carries on in the service.
            onDone()
        }
    }
}
