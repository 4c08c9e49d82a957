/*
 * Sets the shared dialog flag to true, which opens the language dialog for any reader of that
 * state.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ShowLanguageDialogAction(
    private val showLanguageDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLanguageDialog.value = true
    }
}
