/*
 * Hides the wallpaper dialog by setting its shared visibility flag to false when invoked.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class CloseWallpaperDialogAction(
    private val showWallpaperDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWallpaperDialog.value = false
    }
}
