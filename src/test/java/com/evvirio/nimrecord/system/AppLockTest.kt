package com.evvirio.nimrecord.system

import androidx.biometric.BiometricManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLockTest {
    @Test fun onlyAMissingUnenrolledOrOutdatedAuthenticatorMakesTheLockUnavailable() {
        listOf(
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, // no screen lock left: the prompt could only fail
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
        ).forEach { assertFalse("$it", AppLock.canLockWith(it)) }
        listOf(
            BiometricManager.BIOMETRIC_SUCCESS,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
        ).forEach { assertTrue("$it", AppLock.canLockWith(it)) }
    }
}
