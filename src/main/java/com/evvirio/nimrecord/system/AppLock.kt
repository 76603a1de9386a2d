package com.evvirio.nimrecord.system

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences

/**
 * Single source of truth for the biometric or device credential app lock policy.
 */
object AppLock {

    /**
     * Shared so other prompts and checks use the same authenticator set as this lock.
     */
    fun allowedAuthenticators(): Int = ALLOWED

    fun isAvailable(context: Context): Boolean =
        canLockWith(BiometricManager.from(context).canAuthenticate(ALLOWED))

    /** False when the device cannot lock the app: unsupported, no hardware, nothing enrolled, or a security update required. */
    internal fun canLockWith(status: Int): Boolean = when (status) {
        // Any other status, including success and an unknown status, counts as lockable.
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> false
        else -> true
    }

    // Availability is checked on every call rather than cached.
    fun isEnabled(context: Context): Boolean =
        AppPreferences(context).isAppLockEnabled && isAvailable(context)

    /** Asks for the lock's biometric or credential: [onUnlocked] on success, the activity finishes on an error or cancel. */
    fun prompt(activity: FragmentActivity, onUnlocked: () -> Unit) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlocked()

                // Errors include the user cancelling, so dismissing the prompt also closes the
                // activity.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = activity.finish()
            },
        )
        // No negative button is set, because BiometricPrompt rejects one when the device
        // credential is allowed.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.app_lock_prompt_title))
                .setAllowedAuthenticators(ALLOWED)
                .build(),
        )
    }

    /** Weak biometrics or the device credential. */
    private const val ALLOWED = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
}
