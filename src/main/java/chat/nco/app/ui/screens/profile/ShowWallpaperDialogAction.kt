/*
 * Opens the wallpaper dialog by setting the shared MutableState flag to true; this action never
 * resets it.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ShowWallpaperDialogAction(
    private val showWallpaperDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWallpaperDialog.value = true
    }
}
