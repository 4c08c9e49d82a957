/*
 * Callback that sets the terms dialog flag to true; it never sets it back to false.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class OpenTermsDialog(
    private val showTermsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTermsDialog.value = true
    }
}
