package com.evvirio.nimrecord.system.updates

import com.evvirio.nimrecord.data.PrivilegedMode.SHIZUKU
import com.evvirio.nimrecord.data.PrivilegedMode.STANDALONE
import com.evvirio.nimrecord.system.updates.PostUpdateRecovery.Plan
import org.junit.Assert.assertEquals
import org.junit.Test

class PostUpdateRecoveryTest {
    @Test fun standaloneHealsOnlyALostGrantAndKeepsTheKeepAlive() {
        assertEquals(Plan(healGrant = true, ensureRecorder = true, restartShizukuService = false, restartKeepAlive = true),
            PostUpdateRecovery.plan(STANDALONE, grantSurvived = false))
        assertEquals(Plan(healGrant = false, ensureRecorder = true, restartShizukuService = false, restartKeepAlive = true),
            PostUpdateRecovery.plan(STANDALONE, grantSurvived = true))
    }

    @Test fun shizukuRestartsItsServiceNeverHealsAndKeepsAliveOnlyForVoip() {
        assertEquals(Plan(healGrant = false, ensureRecorder = true, restartShizukuService = true, restartKeepAlive = false),
            PostUpdateRecovery.plan(SHIZUKU, grantSurvived = false))
        assertEquals(Plan(healGrant = false, ensureRecorder = true, restartShizukuService = true, restartKeepAlive = true),
            PostUpdateRecovery.plan(SHIZUKU, grantSurvived = false, voipEnabled = true))
    }
}
