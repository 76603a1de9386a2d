/*
 * Builds the General settings section as Compose UI. One outer section holds four collapsible
 * subsections: visual, privacy, experimental and updates. A single saved key decides which
 * subsection is open. Rows read their values from AppPreferences inside remember blocks keyed by
 * updateTrigger, so they re-read only when that number changes. Most rows report changes through
 * SettingsActions, while the privacy rows write to preferences directly and keep their own local
 * state. The language dropdown lists locales parsed from an XML resource found by name.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import com.evvirio.nimrecord.MainActivity
import com.evvirio.nimrecord.R
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.system.AppLock
import com.evvirio.nimrecord.ui.common.M3DropdownField
import com.evvirio.nimrecord.ui.common.OptionItem
import com.evvirio.nimrecord.ui.viewmodels.SettingsActions
import org.xmlpull.v1.XmlPullParser
import java.util.Locale

@Composable
fun GeneralSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    // rememberSaveable keeps the open subsection's key across configuration changes; null means
    // every subsection is collapsed.
    var openSub by rememberSaveable { mutableStateOf<String?>(null) }

    SettingsSection(
        title = stringResource(R.string.settings_section_general),
        expanded = expanded,
        onToggle = onToggle
    ) {
        // Each toggle clears the key if this subsection is already open, otherwise it stores this
        // subsection's key, which replaces whichever other key was set.
        SettingsSubSection(
            title = stringResource(R.string.settings_section_visual),
            expanded = openSub == SUB_VISUAL,
            onToggle = { openSub = if (openSub == SUB_VISUAL) null else SUB_VISUAL }
        ) {
            VisualSubSection(preferences, updateTrigger, actions)
        }

        SettingsSubSection(
            title = stringResource(R.string.settings_section_privacy),
            expanded = openSub == SUB_PRIVACY,
            onToggle = { openSub = if (openSub == SUB_PRIVACY) null else SUB_PRIVACY }
        ) {
            PrivacySubSection(preferences, updateTrigger)
        }

        SettingsSubSection(
            title = stringResource(R.string.settings_section_experimental),
            expanded = openSub == SUB_EXPERIMENTAL,
            onToggle = { openSub = if (openSub == SUB_EXPERIMENTAL) null else SUB_EXPERIMENTAL }
        ) {
            ExperimentalSubSection()
        }

        SettingsSubSection(
            title = stringResource(R.string.settings_section_updates),
            expanded = openSub == SUB_UPDATES,
            onToggle = { openSub = if (openSub == SUB_UPDATES) null else SUB_UPDATES }
        ) {
            UpdatesSubSection(preferences, updateTrigger, actions)
        }
    }
}

@Composable
fun PrivacySubSection(preferences: AppPreferences, updateTrigger: Int) {
    val ctx = LocalContext.current
    // The biometric check and both switch states are rebuilt only when updateTrigger changes.
    // Between changes, the local mutable state holds what the user toggled, so the switch moves
    // without waiting for a new trigger.
    val biometricAvailable = remember(updateTrigger) { AppLock.isAvailable(ctx) }
    var appLockEnabled by remember(updateTrigger) { mutableStateOf(preferences.isAppLockEnabled) }
    var allowScreenshots by remember(updateTrigger) { mutableStateOf(preferences.isAllowScreenshots) }

    // The switch shows off and is disabled when biometrics are unavailable, even if
    // isAppLockEnabled is stored as true. For example, stored true with no biometrics gives
    // checked = false and the "unavailable" description.
    SettingsToggleRow(
        title = stringResource(R.string.settings_app_lock_title),
        description = stringResource(
            if (biometricAvailable) R.string.settings_app_lock_description
            else R.string.settings_app_lock_unavailable
        ),
        checked = appLockEnabled && biometricAvailable,
        onCheckedChange = { enabled ->
            appLockEnabled = enabled
            preferences.isAppLockEnabled = enabled
            (ctx as? MainActivity)?.applySecureFlag()
        },
        showDivider = true,
        enabled = biometricAvailable
    )

    // The screenshot row appears only while app lock is effectively on. Turning the lock off hides
    // the row but leaves the stored isAllowScreenshots value as it was.
    if (appLockEnabled && biometricAvailable) {
        SettingsToggleRow(
            title = stringResource(R.string.settings_allow_screenshots_title),
            description = stringResource(R.string.settings_allow_screenshots_description),
            checked = allowScreenshots,
            onCheckedChange = { enabled ->
                allowScreenshots = enabled
                preferences.isAllowScreenshots = enabled
                (ctx as? MainActivity)?.applySecureFlag()
            },
            showDivider = true
        )
    }
}

@Composable
private fun VisualSubSection(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    Column {
        AppearanceRows(preferences, updateTrigger, actions)
        VibrationRow(preferences, updateTrigger, actions)
    }
}

@Composable
fun AppearanceRows(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // These are snapshots taken per updateTrigger. The toggle callbacks below only call actions
    // and never update these values locally.
    val themeMode = remember(updateTrigger) { preferences.themeMode }
    val dynamicColorEnabled = remember(updateTrigger) { preferences.isDynamicColorEnabled }
    val showToastsEnabled = remember(updateTrigger) { preferences.isShowToastsEnabled }

    val context = LocalContext.current
    val resources = LocalResources.current

    // Unkeyed remember reads the app locale once while this composable stays in composition. An
    // empty locale list gives "", which matches the key of the system-default option added first
    // below.
    val currentLanguageTag = remember {
        val locales = AppCompatDelegate.getApplicationLocales()
        if (locales.isEmpty) "" else locales[0]?.toLanguageTag() ?: ""
    }

    // Rebuilt only when the context changes. The system option with key "" is always first, so
    // first() below always has an element.
    val languageOptions = remember(context) {
        val list = mutableListOf<OptionItem>()
        list.add(OptionItem("", resources.getString(R.string.settings_language_system)))
        // getIdentifier returns 0 when no resource has this name. getXml(0) then throws, and the
        // catch adds the English fallback entry instead.
        val resId = resources.getIdentifier("_generated_res_locale_config", "xml", context.packageName)
        try {
            // use closes the parser even when parsing throws.
            resources.getXml(resId).use { xmlParser ->
                var eventType = xmlParser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only <locale> start tags with an android:name attribute add an option; all
                    // other events are skipped.
                    if (eventType == XmlPullParser.START_TAG && xmlParser.name == "locale") {
                        val locTag = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
                        if (locTag != null) {
                            // Each language names itself in its own locale and is title-cased by
                            // that locale's rules, so "fr" yields "français" and then "Français".
                            val localeObj = Locale.forLanguageTag(locTag)
                            // Capitalize first letter of display name
                            val displayName = localeObj.getDisplayName(localeObj)
                            val formattedDisplayName = if (displayName.isNotEmpty()) {
                                displayName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(localeObj) else it.toString() }
                            } else displayName
                            list.add(OptionItem(locTag, formattedDisplayName))
                        }
                    }
                    eventType = xmlParser.next()
                }
            }
        } catch (_: Exception) {
            // Fall back to English when the locale config can't be read
            list.add(OptionItem("en", "English (Provided as fallback)"))
        }
        // distinctBy keeps the first entry for each key. If parsing added "en" and then threw, the
        // appended fallback "en" is dropped as a duplicate.
        list.distinctBy { it.key }
    }

    DropdownRow {
        M3DropdownField(
            label = stringResource(R.string.settings_language),
            selected = languageOptions.find { it.key == currentLanguageTag } ?: languageOptions.first(),
            options = languageOptions,
            onSelected = { item ->
                actions.setAppLanguage(item.key)
            }
        )
    }

    // Built on every recomposition, with one option for each ThemeMode entry. The when expression
    // must cover every entry, so adding a mode does not compile until it gets a string resource
    // here.
    val themeModeOptions = AppPreferences.ThemeMode.entries.map { mode ->
        val titleRes = when (mode) {
            AppPreferences.ThemeMode.SYSTEM -> R.string.settings_theme_mode_system
            AppPreferences.ThemeMode.LIGHT -> R.string.settings_theme_mode_light
            AppPreferences.ThemeMode.DARK -> R.string.settings_theme_mode_dark
        }
        OptionItem(key = mode.key, label = stringResource(titleRes))
    }
    val defaultThemeMode = AppPreferences.DefaultsValue.THEME_MODE.key
    DropdownRow {
        // Selection tries the stored mode's key, then the default mode's key, then the first
        // option.
        M3DropdownField(
            label = stringResource(R.string.settings_theme_mode),
            selected = themeModeOptions.find { it.key == themeMode.key }
                ?: themeModeOptions.find { it.key == defaultThemeMode }
                ?: themeModeOptions.first(),
            options = themeModeOptions,
            onSelected = { item ->
                actions.setThemeMode(AppPreferences.ThemeMode.fromKey(item.key))
            }
        )
    }

    SettingsDivider()

    SettingsToggleRow(
        title = stringResource(R.string.settings_dynamic_color),
        icon = Icons.Filled.ColorLens,
        checked = dynamicColorEnabled,
        onCheckedChange = { actions.setDynamicColorEnabled(it) }
    )

    SettingsToggleRow(
        title = stringResource(R.string.settings_show_toasts),
        icon = Icons.Filled.NotificationsActive,
        checked = showToastsEnabled,
        onCheckedChange = { actions.setShowToastsEnabled(it) }
    )
}

@Composable
fun VibrationRow(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Same snapshot pattern as the appearance rows: the switch reflects a new value only after
    // updateTrigger changes.
    val vibrationEnabled = remember(updateTrigger) { preferences.isVibrationEnabled }
    SettingsToggleRow(
        title = stringResource(R.string.settings_vibration_enabled),
        icon = Icons.Filled.Vibration,
        checked = vibrationEnabled,
        onCheckedChange = { actions.setVibrationEnabled(it) }
    )
}

@Composable
private fun ExperimentalSubSection() {
    Column {
        SettingsSubHeader(stringResource(R.string.settings_subsection_resilience), true)
        ResilienceRows()
        SettingsSubHeader(stringResource(R.string.settings_subsection_voip), true)
        VoipRecordingToggle()
    }
}

/**
 * ResilienceRows and ConnectionRows render the same seven rows in different orders. Only
 * ResilienceRows is used by this section. Dividers separate the toggles, but none sits between
 * UsbDefaultConfigRow and PairAgainRow.
 */
@Composable
fun ResilienceRows() {
    HandoffPersistToggle()
    SettingsDivider()
    OfflineRecordingToggle()
    SettingsDivider()
    UsbDebuggingToggle()
    SettingsDivider()
    WirelessDebuggingEnforceToggle()
    SettingsDivider()
    WifiNetworkAutoApproveToggle()
    SettingsDivider()
    UsbDefaultConfigRow()
    PairAgainRow()
}

@Composable
fun ConnectionRows() {
    UsbDebuggingToggle()
    SettingsDivider()
    OfflineRecordingToggle()
    SettingsDivider()
    HandoffPersistToggle()
    SettingsDivider()
    WirelessDebuggingEnforceToggle()
    SettingsDivider()
    WifiNetworkAutoApproveToggle()
    SettingsDivider()
    UsbDefaultConfigRow()
    PairAgainRow()
}

@Composable
fun UpdatesSubSection(preferences: AppPreferences, updateTrigger: Int, actions: SettingsActions) {
    // Read once per updateTrigger value. The toggle forwards changes to actions without updating
    // this value locally.
    val updateCheckEnabled = remember(updateTrigger) { preferences.isUpdateCheckEnabled }
    Column {
        SettingsToggleRow(
            title = stringResource(R.string.settings_update_check_label),
            icon = Icons.Filled.SystemUpdate,
            checked = updateCheckEnabled,
            onCheckedChange = { actions.setUpdateCheckEnabled(it) },
            description = stringResource(R.string.settings_update_check_description)
        )
    }
}
