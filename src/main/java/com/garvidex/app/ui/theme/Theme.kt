/*
 * Builds one light and one dark Material 3 color scheme from the shared palette and picks between
 * them when the theme is composed. Roles not listed keep the defaults of lightColorScheme or
 * darkColorScheme.
 */
package com.garvidex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Here the card white is the page background and the grouped grey goes to surfaceVariant.
 */
private val LightColors = lightColorScheme(
    primary                = AccentLight,
    onPrimary              = Color.White,
    primaryContainer       = AccentLight,
    onPrimaryContainer     = Color.White,
    secondary              = AccentLight,
    tertiary               = ProGold,
    background             = GroupedCardLight,
    surface                = GroupedCardLight,
    onSurface              = Color.Black,
    surfaceVariant         = GroupedBgLight,
    onSurfaceVariant       = LabelSecondaryLight,
    error                  = DestructiveLight,
    outlineVariant         = SeparatorLight,
)

/**
 * Here background and surface share GroupedBgDark, and the raised card color moves to
 * surfaceVariant.
 */
private val DarkColors = darkColorScheme(
    primary                = AccentDark,
    onPrimary              = Color.White,
    primaryContainer       = AccentDark,
    onPrimaryContainer     = Color.White,
    secondary              = AccentDark,
    tertiary               = ProGold,
    background             = GroupedBgDark,
    surface                = GroupedBgDark,
    onSurface              = Color.White,
    surfaceVariant         = GroupedCardDark,
    onSurfaceVariant       = LabelSecondaryDark,
    error                  = DestructiveDark,
    outlineVariant         = SeparatorDark,
)

/**
 * Defaults to the system dark setting, but callers can force either scheme, for example in
 * previews.
 */
@Composable
fun GarviDexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are built once at file level, so switching only swaps references and does not
    // rebuild them.
    val colors = if (darkTheme) DarkColors else LightColors
    MaterialTheme(
        colorScheme = colors,
        content = content
    )
}
