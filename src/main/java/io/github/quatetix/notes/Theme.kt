/*
 * Builds the app's Material 3 colour scheme from the AuroraTokens palette and maps list colour
 * names to fixed colours. AuroraTheme picks the dark or light token set from the system setting
 * and wraps its content in MaterialTheme, so nested composables read these colours through
 * MaterialTheme.colorScheme.
 */
package io.github.quatetix.notes

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // This is read during composition, so switching the system's dark mode recomposes the theme
    // with the other scheme.
    val dark = isSystemInDarkTheme()
    val scheme: ColorScheme = if (dark) {
        // Secondary repeats the primary accent, and every surface role is drawn from the
        // background, surface and elevated tokens. Roles not named here keep darkColorScheme's
        // defaults.
        darkColorScheme(
            primary = AuroraTokens.darkAccent,
            onPrimary = AuroraTokens.darkOnAccent,
            secondary = AuroraTokens.darkAccent,
            onSecondary = AuroraTokens.darkOnAccent,
            secondaryContainer = AuroraTokens.darkElevated,
            onSecondaryContainer = AuroraTokens.darkText,
            background = AuroraTokens.darkBackground,
            onBackground = AuroraTokens.darkText,
            surface = AuroraTokens.darkSurface,
            onSurface = AuroraTokens.darkText,
            surfaceVariant = AuroraTokens.darkElevated,
            onSurfaceVariant = AuroraTokens.darkSecondary,
            outline = AuroraTokens.darkBorder,
            surfaceBright = AuroraTokens.darkElevated,
            surfaceContainer = AuroraTokens.darkSurface,
            surfaceContainerHigh = AuroraTokens.darkElevated,
            surfaceContainerHighest = AuroraTokens.darkElevated,
            surfaceContainerLow = AuroraTokens.darkSurface,
            surfaceContainerLowest = AuroraTokens.darkBackground,
            surfaceDim = AuroraTokens.darkBackground,
        )
    } else {
        // This mirrors the dark set, except that surfaceBright uses the plain surface token, not
        // the elevated one.
        lightColorScheme(
            primary = AuroraTokens.lightAccent,
            onPrimary = AuroraTokens.lightOnAccent,
            secondary = AuroraTokens.lightAccent,
            onSecondary = AuroraTokens.lightOnAccent,
            secondaryContainer = AuroraTokens.lightElevated,
            onSecondaryContainer = AuroraTokens.lightText,
            background = AuroraTokens.lightBackground,
            onBackground = AuroraTokens.lightText,
            surface = AuroraTokens.lightSurface,
            onSurface = AuroraTokens.lightText,
            surfaceVariant = AuroraTokens.lightElevated,
            onSurfaceVariant = AuroraTokens.lightSecondary,
            outline = AuroraTokens.lightBorder,
            surfaceBright = AuroraTokens.lightSurface,
            surfaceContainer = AuroraTokens.lightSurface,
            surfaceContainerHigh = AuroraTokens.lightElevated,
            surfaceContainerHighest = AuroraTokens.lightElevated,
            surfaceContainerLow = AuroraTokens.lightSurface,
            surfaceContainerLowest = AuroraTokens.lightBackground,
            surfaceDim = AuroraTokens.lightBackground,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * The match is exact and case-sensitive: any other name, including an empty string or "Amber",
 * falls through to the last colour.
 */
fun listColor(name: String): Color = when (name) {
    "amber" -> Color(0xFFF0AD5E)
    "coral" -> Color(0xFFF07178)
    "green" -> Color(0xFF55BD8B)
    "sky" -> Color(0xFF72ACFF)
    "purple" -> Color(0xFFBA93E8)
    "pink" -> Color(0xFFED83AB)
    "salmon" -> Color(0xFFE8A9A4)
    "yellow" -> Color(0xFFE8C66A)
    "magenta" -> Color(0xFFCF86E8)
    "brown" -> Color(0xFFBCAA83)
    "neutral" -> Color(0xFF8B9BAF)
    else -> Color(0xFF3488F6)
}
