package com.evvirio.nimrecord.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** The brand colours Material3 has no slot for. */
@Immutable
data class CvBrand(val success: Color, val warning: Color)

val LocalCvBrand = staticCompositionLocalOf { lightBrand }

private val lightBrand = CvBrand(success = Color(0xFF2E7D32), warning = Color(0xFFB26A00))
private val darkBrand = CvBrand(success = Color(0xFF81C784), warning = Color(0xFFFFB74D))

private val lightScheme = lightColorScheme(
    primary = Color(0xFF3F51B5),
    secondary = Color(0xFF5C6BC0),
    tertiary = Color(0xFF00897B),
)
private val darkScheme = darkColorScheme(
    primary = Color(0xFF9FA8DA),
    secondary = Color(0xFFC5CAE9),
    tertiary = Color(0xFF80CBC4),
)

/**
 * The app's Material3 theme. [dynamicColor] uses the wallpaper's colours where the system offers them (Android 12+).
 */
@Composable
fun CallVaultTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val colors = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> darkScheme
        else -> lightScheme
    }
    CompositionLocalProvider(LocalCvBrand provides if (darkTheme) darkBrand else lightBrand) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
