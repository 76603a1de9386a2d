package com.evvirio.nimrecord.server

import org.junit.Assert.assertEquals
import org.junit.Test

class ShizukuStatusTest {

    @Test
    fun runningWithPermissionIsReady() {
        assertEquals(ShizukuStatus.READY, ShizukuStatus.of(isRunning = true, hasPermission = true, isInstalled = false))
    }

    @Test
    fun runningWithoutPermissionNeedsPermission() {
        assertEquals(ShizukuStatus.NO_PERMISSION, ShizukuStatus.of(isRunning = true, hasPermission = false, isInstalled = true))
    }

    @Test
    fun notRunningSplitsOnInstalledRegardlessOfPermission() {
        assertEquals(ShizukuStatus.NOT_RUNNING, ShizukuStatus.of(isRunning = false, hasPermission = true, isInstalled = true))
        assertEquals(ShizukuStatus.NOT_INSTALLED, ShizukuStatus.of(isRunning = false, hasPermission = true, isInstalled = false))
    }
}
