package com.evvirio.nimrecord.evvirio

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvirio.nimrecord.stubs.StandInEvvirio
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Evvirio card and uploads against the stand-in instance on loopback. The run trusts the
 * stand-in's self-signed certificate, and nothing else, as the JVM's default for HTTPS connections.
 */
@RunWith(RobolectricTestRunner::class)
class EvvirioSyncTest {
    @get:Rule val rule = createComposeRule()

    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val instance = StandInEvvirio("good-key")
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var manager: WorkManager

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        manager = WorkManager.getInstance(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting(instance.certificate))
    }

    @After fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        instance.close()
        InstanceSettings(ctx).clear()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    @Test fun cardLinksWithAGoodKeyAndRefusesABadOne() {
        rule.setContent { InstanceCard() }
        rule.onNodeWithText("Conectar con evvirio").performClick()
        rule.onNodeWithText("Dirección de la instancia").performTextInput(instance.origin + "/")
        rule.onNodeWithText("Clave de dispositivo").performTextInput("stolen-key")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Comprobar y conectar").performClick()
        waitForText("No se ha podido vincular", substring = true)
        assertNull(InstanceSettings(ctx).read())

        rule.onNodeWithText("Clave de dispositivo").performTextClearance()
        rule.onNodeWithText("Clave de dispositivo").performTextInput("good-key")
        rule.onNodeWithText("Comprobar y conectar").performClick()
        waitForText(instance.origin)
        rule.onNodeWithText("Desvincular y dejar de enviar").assertExists()
        val linked = InstanceSettings(ctx).read()!!
        assertEquals(instance.origin to "good-key", linked.origin to linked.token)
    }

    @Test fun aRecordingIsUploadedOnce() {
        InstanceSettings(ctx).save(instance.origin, "good-key")
        val recording = recording("2025-01-02 10-00 +34600111222.m4a", byteArrayOf(1, 2, 3, 4))
        EvvirioSync.enqueue(ctx, "2025-01-02 10-00 +34600111222.m4a", recording)
        EvvirioSync.enqueue(ctx, "2025-01-02 10-00 +34600111222.m4a", recording)
        assertEquals(1, uploadJobs().size)
        runQueued()
        // Queued again after it went through (a second call-end for the same file): the instance keeps one copy.
        EvvirioSync.enqueue(ctx, "2025-01-02 10-00 +34600111222.m4a", recording)
        runQueued()

        assertEquals(listOf(WorkInfo.State.SUCCEEDED), uploadJobs().map { it.state })
        val upload = instance.uploads.single()
        assertEquals("2025-01-02 10-00 +34600111222.m4a", upload.name)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), upload.bytes)
    }

    @Test fun aFailedUploadIsRetried() {
        InstanceSettings(ctx).save(instance.origin, "good-key")
        EvvirioSync.enqueue(ctx, "call-a.m4a", recording("call-a.m4a", byteArrayOf(7)))
        instance.inMaintenance = true
        runQueued()
        assertEquals(WorkInfo.State.ENQUEUED to 1, uploadJobs().single().let { it.state to it.runAttemptCount })
        instance.inMaintenance = false
        runQueued()
        assertEquals(listOf("call-a.m4a"), instance.uploads.map { it.name })

        // A refused key needs the user: the card shows the failure and sends it again on request.
        instance.deviceKeys.remove("good-key")
        EvvirioSync.enqueue(ctx, "call-b.m4a", recording("call-b.m4a", byteArrayOf(8)))
        runQueued()
        rule.setContent { InstanceCard() }
        waitForText("1 envíos requieren revisión", substring = true)
        instance.deviceKeys.add("good-key")
        rule.onNodeWithText("Reintentar envíos").performClick()
        rule.waitUntil(5_000) { uploadJobs().any { it.state == WorkInfo.State.ENQUEUED } }
        runQueued()
        assertEquals(listOf("call-a.m4a", "call-b.m4a"), instance.uploads.map { it.name })
        assertTrue(uploadJobs().none { it.state == WorkInfo.State.FAILED })
    }

    @Test fun unlinkingCancelsQueuedUploads() {
        InstanceSettings(ctx).save(instance.origin, "good-key")
        EvvirioSync.enqueue(ctx, "call-c.m4a", recording("call-c.m4a", byteArrayOf(9)))
        rule.setContent { InstanceCard() }
        waitForText("1 grabaciones pendientes de enviar")
        rule.onNodeWithText("Desvincular y dejar de enviar").performClick()
        waitForText("Conectar con evvirio")

        assertEquals(WorkInfo.State.CANCELLED, uploadJobs().single().state)
        assertNull(InstanceSettings(ctx).read())
        assertTrue(instance.uploads.isEmpty())
    }

    @Test fun anUploadQueuedForAnEarlierLinkIsDropped() {
        InstanceSettings(ctx).save(instance.origin, "good-key")
        EvvirioSync.enqueue(ctx, "call-d.m4a", recording("call-d.m4a", byteArrayOf(10)))
        InstanceSettings(ctx).save(instance.origin, "good-key")
        runQueued()
        assertEquals(WorkInfo.State.SUCCEEDED, uploadJobs().single().state)
        assertTrue(instance.uploads.isEmpty())
    }

    private fun recording(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(ctx.filesDir, name).apply { writeBytes(bytes) })

    private fun uploadJobs(): List<WorkInfo> = manager.getWorkInfosByTag(EvvirioSync.TAG).get()

    /** Meets the network and backoff of every queued upload, then waits until each has ended that run. */
    private fun runQueued() {
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        val started = uploadJobs().filter { it.state == WorkInfo.State.ENQUEUED }.associate { it.id to it.runAttemptCount }
        started.forEach { (id, attempts) -> driver.setAllConstraintsMet(id); if (attempts > 0) driver.setInitialDelayMet(id) }
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val unfinished = uploadJobs().filter { it.id in started }.any {
                it.state == WorkInfo.State.RUNNING || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == started[it.id])
            }
            if (!unfinished) return
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun trusting(certificate: X509Certificate): SSLSocketFactory {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("instance", certificate) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
    }
}
