package com.evvirio.nimrecord

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.onboarding.OnboardingStatus
import com.evvirio.nimrecord.system.AppLock
import com.evvirio.nimrecord.ui.navigation.HomeSection
import com.evvirio.nimrecord.ui.screens.HomeScreen
import com.evvirio.nimrecord.ui.screens.PermissionsScreen
import com.evvirio.nimrecord.ui.screens.SettingsScope
import com.evvirio.nimrecord.ui.screens.SettingsScreen
import com.evvirio.nimrecord.ui.screens.WizardScreen
import com.evvirio.nimrecord.ui.theme.CallVaultTheme

/**
 * The launcher activity: the app lock, then onboarding until [OnboardingStatus] is complete,
 * then the setup wizard until it is finished, then the app itself.
 */
class MainActivity : AppCompatActivity() {

    private var status by mutableStateOf<OnboardingStatus.Status?>(null)
    private var unlocked by mutableStateOf(false)
    private var wizardFinished by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySecureFlag()
        unlocked = !AppLock.isEnabled(this)
        if (!unlocked) AppLock.prompt(this) { unlocked = true }
        val prefs = AppPreferences(this)
        setContent {
            val dark = when (prefs.themeMode) {
                AppPreferences.ThemeMode.SYSTEM -> isSystemInDarkTheme()
                AppPreferences.ThemeMode.LIGHT -> false
                AppPreferences.ThemeMode.DARK -> true
            }
            CallVaultTheme(darkTheme = dark, dynamicColor = prefs.isDynamicColorEnabled) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val current = status
                    when {
                        !unlocked || current == null -> Unit
                        !current.isComplete() -> PermissionsScreen(status = current, onPermissionGranted = ::recheck)
                        !wizardFinished -> WizardScreen(onFinished = ::recheck)
                        else -> {
                            var section by rememberSaveable { mutableStateOf(HomeSection.Hub) }
                            var settingsScope by rememberSaveable { mutableStateOf<SettingsScope?>(null) }
                            val scope = settingsScope
                            if (scope != null) {
                                BackHandler { settingsScope = null }
                                SettingsScreen(viewModel(), onBack = { settingsScope = null }, settingsScope = scope, onScopeChange = { settingsScope = it })
                            } else {
                                HomeScreen(section, { section = it }, onOpenSettings = { settingsScope = it })
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        recheck()
    }

    private fun recheck() {
        status = OnboardingStatus.check(this)
        wizardFinished = AppPreferences(this).isWizardFinished
    }

    /** Keeps the app out of screenshots and the recents preview while the app lock is on, unless allowed. */
    fun applySecureFlag() {
        val prefs = AppPreferences(this)
        if (prefs.isAppLockEnabled && !prefs.isAllowScreenshots) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
