/*
 * Wraps composable content in MaterialTheme with one of two fixed color schemes and the shared
 * Typography. The schemes are built from the brand colors plus inline ARGB values. Only the
 * darkTheme flag chooses between them, and it defaults to the system dark-mode setting, so no
 * dynamic or wallpaper-derived colors are used.
 */
package cn.prilezo.ycmusics.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * In the dark palette, background and surface get the same color value, and inverseSurface reuses
 * the on-surface color. Any role not passed here keeps the default from darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = BrandTealDark,
    onPrimary            = BrandOnTealDark,
    primaryContainer     = BrandTealContainerDark,
    onPrimaryContainer   = Color(0xFF7CF0DC),
    inversePrimary       = Color(0xFF006B5F),

    secondary            = Color(0xFFB9CCC7),
    onSecondary          = Color(0xFF24322F),
    secondaryContainer   = Color(0xFF3A4A47),
    onSecondaryContainer = Color(0xFFD5E5E0),
    tertiary             = Color(0xFFBDBFCC),
    onTertiary           = Color(0xFF272933),
    tertiaryContainer    = Color(0xFF3E4150),
    onTertiaryContainer  = Color(0xFFE0E1EE),

    background         = BrandBgDark,
    onBackground       = BrandOnSurfaceDark,
    surface            = BrandSurfaceDark,
    onSurface          = BrandOnSurfaceDark,
    surfaceVariant     = BrandSurfaceVariantDark,
    onSurfaceVariant   = BrandOnSurfaceVariantDark,
    inverseSurface     = BrandOnSurfaceDark,
    inverseOnSurface   = Color(0xFF1C2125),
    error              = Color(0xFFFFB4AB),
    onError            = Color(0xFF690005),
    errorContainer     = Color(0xFF93000A),
    onErrorContainer   = Color(0xFFFFDAD6),

    outline            = Color(0xFF89939A),
)

/**
 * In the light palette, inversePrimary borrows the dark primary teal. Any role left out keeps the
 * default from lightColorScheme.
 */
private val LightColorScheme = lightColorScheme(
    primary              = BrandTealLight,
    onPrimary            = BrandOnTealLight,
    primaryContainer     = BrandTealContainerLight,
    onPrimaryContainer   = Color(0xFF00201B),
    inversePrimary       = BrandTealDark,

    secondary            = Color(0xFF4A635D),
    onSecondary          = Color(0xFFFFFFFF),
    secondaryContainer   = Color(0xFFCDE8E1),
    onSecondaryContainer = Color(0xFF06201A),
    tertiary             = Color(0xFF5A5E6E),
    onTertiary           = Color(0xFFFFFFFF),
    tertiaryContainer    = Color(0xFFDFE2F0),
    onTertiaryContainer  = Color(0xFF171B29),

    background         = BrandBgLight,
    onBackground       = BrandOnSurfaceLight,
    surface            = BrandSurfaceLight,
    onSurface          = BrandOnSurfaceLight,
    surfaceVariant     = BrandSurfaceVariantLight,
    onSurfaceVariant   = BrandOnSurfaceVariantLight,
    inverseSurface     = Color(0xFF2E3433),
    inverseOnSurface   = Color(0xFFEDF1EF),
    error              = Color(0xFFBA1A1A),
    onError            = Color(0xFFFFFFFF),
    errorContainer     = Color(0xFFFFDAD6),
    onErrorContainer   = Color(0xFF410002),

    outline            = Color(0xFF6F7977),
)

/**
 * Callers can pass darkTheme to force one palette regardless of the system setting.
 */
@Composable
fun YcmusicsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both schemes are top-level vals, so each recomposition reuses the same instances instead of
    // rebuilding them.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Everything inside content reads these colors and text styles through MaterialTheme.
    // Typography customises only bodyLarge, so every other text style keeps the Material default.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
