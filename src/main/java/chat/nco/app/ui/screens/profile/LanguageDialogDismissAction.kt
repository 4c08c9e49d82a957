/*
 * Callable that hides the language dialog by setting its shared Compose visibility state to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class LanguageDialogDismissAction(
    private val showLanguageDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLanguageDialog.value = false
    }
}
