/*
 * Defines fixed light and dark Material 3 color schemes and a wrapper composable that picks one of
 * them. ThemeQuickly reads the context and the system dark setting, asks ThemePrefs which mode
 * applies, and hands the chosen scheme to MaterialTheme around the given content.
 */
package tr.valvavan.pos.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The primary color equals the error color in both schemes, so error states share the accent red.
 */
private val darkPrimary = Color(0xFFE62531)
private val darkOnPrimary = Color.White
private val darkSecondary = Color(0xFF5A6B7D)
private val darkOnSecondary = Color.White
private val darkBackground = Color(0xFF2B3E50)
private val darkOnBackground = Color.White
private val darkSurface = Color(0xFF1E2D3A)
private val darkOnSurface = Color.White
private val darkOnSurfaceVariant = Color(0xFFB8C4CE)
private val darkOutline = Color(0xFF6A7A88)

/**
 * Any color role not passed here keeps its darkColorScheme default.
 */
private val darkScheme = darkColorScheme(
    primary = darkPrimary,
    onPrimary = darkOnPrimary,
    secondary = darkSecondary,
    onSecondary = darkOnSecondary,
    background = darkBackground,
    onBackground = darkOnBackground,
    surface = darkSurface,
    onSurface = darkOnSurface,
    onSurfaceVariant = darkOnSurfaceVariant,
    error = Color(0xFFE62531),
    onError = Color.White,
    outline = darkOutline,
)

/** Açık tema renkleri. */
private val lightPrimary = Color(0xFFE62531)
private val lightOnPrimary = Color.White
private val lightSecondary = Color(0xFF5A6B7D)
private val lightOnSecondary = Color.White
/** Ana zemin. */
private val lightBackground = Color(0xFFF5F7FA)
private val lightOnBackground = Color(0xFF2B3E50)
private val lightSurface = Color.White
private val lightOnSurface = Color(0xFF2B3E50)
private val lightOnSurfaceVariant = Color(0xFF5A6B7D)
private val lightOutline = Color(0xFFB8C4CE)

/**
 * This scheme mirrors the dark one role for role: the dark background tone becomes the text color
 * on background and surface here.
 */
private val lightScheme = lightColorScheme(
    primary = lightPrimary,
    onPrimary = lightOnPrimary,
    secondary = lightSecondary,
    onSecondary = lightOnSecondary,
    background = lightBackground,
    onBackground = lightOnBackground,
    surface = lightSurface,
    onSurface = lightOnSurface,
    onSurfaceVariant = lightOnSurfaceVariant,
    error = Color(0xFFE62531),
    onError = Color.White,
    outline = lightOutline,
)

@Composable
fun ThemeQuickly(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val systemDark = isSystemInDarkTheme()
    // Both the system setting and the fixed "dark" argument go to ThemePrefs, and only the
    // returned boolean decides the scheme.
    val useDark = ThemePrefs.resolvedIsDark(ctx, systemDark, "dark")
    val scheme = if (useDark) darkScheme else lightScheme
    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
