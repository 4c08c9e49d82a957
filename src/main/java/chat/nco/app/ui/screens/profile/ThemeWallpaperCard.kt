/*
 * Draws the theme and wallpaper settings card as a full-width rounded Card whose body is
 * ThemeWallpaperCardContent. It holds no logic of its own. It only passes on the colors, the
 * current theme and wallpaper States, and the two dialog MutableStates, which are the same kind of
 * flag that ShowThemeDialogAction and ShowWallpaperDialogAction set to true.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.nco.app.data.models.AppThemeMode
import chat.nco.app.data.models.ChatWallpaperType

internal class ThemeWallpaperCard(
    private val cardBg: Color,
    private val cardVariantBg: Color,
    private val primaryTextColor: Color,
    private val showThemeDialog: MutableState<Boolean>,
    private val secondaryTextColor: Color,
    private val currentTheme: State<AppThemeMode>,
    private val showWallpaperDialog: MutableState<Boolean>,
    private val currentWallpaper: State<ChatWallpaperType>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            // The argument order must match ThemeWallpaperCardContent's parameters, because the
            // two dialog flags share the type MutableState<Boolean> and would still compile if
            // swapped.
            ThemeWallpaperCardContent(
                cardVariantBg,
                primaryTextColor,
                showThemeDialog,
                secondaryTextColor,
                currentTheme,
                showWallpaperDialog,
                currentWallpaper,
            )
        }
    }
}
