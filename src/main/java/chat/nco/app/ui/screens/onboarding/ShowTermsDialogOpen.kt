/*
 * Click handler that raises showTermsDialog so the caller shows the terms dialog.
 */
package chat.nco.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState

internal class ShowTermsDialogOpen(private val showTermsDialog: MutableState<Boolean>) : Function0<Unit> {
    public override operator fun invoke() {
        showTermsDialog.value = true
    }
}
