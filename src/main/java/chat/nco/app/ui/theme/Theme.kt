/*
 * Picks one of five fixed Material 3 color schemes from an AppThemeMode and applies it to a block
 * of composable content. Each scheme is a private, app-wide value built once, and NcoTheme only
 * chooses among them, so changing a color here changes it for every screen that uses that mode.
 */
package chat.nco.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import chat.nco.app.data.models.AppThemeMode

/**
 * Dark scheme used for EMERALD_DARK; any color slot not named here keeps the darkColorScheme
 * default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GapporaCommBlue,
    onPrimary = Color.White,
    primaryContainer = GapporaPrimaryNavy,
    onPrimaryContainer = Color.White,
    secondary = GapporaConnectivityCyan,
    onSecondary = Color.Black,

    background = Color(0xFF070D1E),
    onBackground = SlateTextPrimary,
    surface = Color(0xFF0B1B3D),
    onSurface = SlateTextPrimary,

    surfaceVariant = Color(0xFF13285C),
    onSurfaceVariant = SlateTextSecondary,
    error = AccentRed,
    onError = Color.White,
    outline = Color(0xFF1E3A8A)
)

/**
 * Same slots as DarkColorScheme but with primary and secondary swapped, plus a Color.Black
 * background.
 */
private val AmoledColorScheme = darkColorScheme(
    primary = GapporaConnectivityCyan,
    onPrimary = Color.Black,
    primaryContainer = GapporaPrimaryNavy,
    onPrimaryContainer = Color.White,
    secondary = GapporaCommBlue,
    onSecondary = Color.White,

    background = Color.Black,
    onBackground = Color(0xFFF8FAFC),
    surface = Color(0xFF050505),
    onSurface = Color(0xFFF8FAFC),

    surfaceVariant = Color(0xFF121212),
    onSurfaceVariant = Color(0xFFA1A1AA),
    error = AccentRed,
    onError = Color.White,
    outline = Color(0xFF27272A)
)

/**
 * Shares its background and outline with DarkColorScheme and its primary and secondary with
 * AmoledColorScheme, but uses a black onSecondary.
 */
private val NavyColorScheme = darkColorScheme(
    primary = GapporaConnectivityCyan,
    onPrimary = Color.Black,
    primaryContainer = GapporaPrimaryNavy,
    onPrimaryContainer = Color.White,
    secondary = GapporaCommBlue,
    onSecondary = Color.Black,

    background = Color(0xFF070D1E),
    onBackground = Color(0xFFF0F9FF),
    surface = Color(0xFF0E1A36),
    onSurface = Color(0xFFF0F9FF),

    surfaceVariant = Color(0xFF17274E),
    onSurfaceVariant = Color(0xFF94A3B8),
    error = AccentRed,
    onError = Color.White,
    outline = Color(0xFF1E3A8A)
)

/**
 * The only scheme built with lightColorScheme, so any unset slots fall back to light defaults
 * rather than dark ones; primaryContainer and surfaceVariant share one color.
 */
private val LightColorScheme = lightColorScheme(
    primary = GapporaCommBlue,
    onPrimary = Color.White,
    primaryContainer = GapporaLightSurfaceVariant,
    onPrimaryContainer = GapporaPrimaryNavy,
    secondary = GapporaPrimaryNavy,
    onSecondary = Color.White,

    background = GapporaLightBackground,
    onBackground = GapporaMainText,
    surface = GapporaLightSurface,
    onSurface = GapporaMainText,

    surfaceVariant = GapporaLightSurfaceVariant,
    onSurfaceVariant = Color(0xFF64748B),
    error = AccentRed,
    onError = Color.White,
    outline = Color(0xFFDCE4F0)
)

/**
 * Built with darkColorScheme, so any slots left unset here take the dark defaults.
 */
private val SepiaColorScheme = darkColorScheme(
    primary = Saffron,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF9A3412),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFFDBA74),
    onSecondary = Color.Black,

    background = Color(0xFF1A1412),
    onBackground = Color(0xFFFFF7ED),
    surface = Color(0xFF261D1A),
    onSurface = Color(0xFFFFF7ED),

    surfaceVariant = Color(0xFF352924),
    onSurfaceVariant = Color(0xFFD6D3D1),
    error = AccentRed,
    onError = Color.White,
    outline = Color(0xFF44332B)
)

/**
 * Callers that omit themeMode get the EMERALD_DARK scheme.
 */
@Composable
fun NcoTheme(
    themeMode: AppThemeMode = AppThemeMode.EMERALD_DARK,
    content: @Composable () -> Unit
) {
    // As a value-returning when with no else branch, it must cover every AppThemeMode constant, so
    // adding a mode fails to compile until a branch is added here.
    val colorScheme = when (themeMode) {
        AppThemeMode.EMERALD_DARK -> DarkColorScheme
        AppThemeMode.PURE_BLACK_AMOLED -> AmoledColorScheme
        AppThemeMode.MIDNIGHT_NAVY -> NavyColorScheme
        AppThemeMode.LIGHT_FOREST -> LightColorScheme
        AppThemeMode.SEPIA_WARM -> SepiaColorScheme
    }

    // Only colorScheme is passed, so typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
