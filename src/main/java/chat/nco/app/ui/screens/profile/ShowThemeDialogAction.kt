/*
 * Opens the theme dialog by setting the shared flag to true; this action never resets it.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ShowThemeDialogAction(
    private val showThemeDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showThemeDialog.value = true
    }
}
