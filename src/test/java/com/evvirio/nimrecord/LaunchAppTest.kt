package com.evvirio.nimrecord

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.server.RecorderBackend
import com.evvirio.nimrecord.stubs.StandInAdbd
import com.evvirio.nimrecord.stubs.StandInShizuku
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rikka.shizuku.Shizuku
import java.io.File

/**
 * Starts the app as a launcher does (its MAIN/LAUNCHER intent), with the stand-in adbd and Shizuku
 * up, prints the screen's text and writes target/screenshots/launch.{txt,png}. A new install opens
 * on onboarding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launchOpensOnboarding() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        StandInAdbd(pairingCode = "123456").use { adbd ->
            AppPreferences(ctx).apply { adbHost = adbd.host; adbPort = adbd.port; adbPairingPort = adbd.pairingPort }
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = RecorderBackend.SHIZUKU_PACKAGE })
            StandInShizuku(grantsRequests = true).start(ctx.packageName)

            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                rule.waitForIdle()
                val out = File("target/screenshots").apply { mkdirs() }
                val tree = rule.onRoot().printToString(maxDepth = Int.MAX_VALUE)
                File(out, "launch.txt").writeText(tree)
                println(tree)
                scenario.onActivity { a ->
                    val root = a.window.decorView
                    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bmp))
                    File(out, "launch.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                rule.onNodeWithText(ctx.getString(R.string.permission_notifications_label)).assertIsDisplayed()
                rule.onNodeWithText(ctx.getString(R.string.shizuku_offer_use)).assertIsDisplayed()
                assertTrue(File(out, "launch.png").length() > 1000)
            }
        }
        Shizuku.onBinderReceived(null, ctx.packageName)
    }
}
