/*
 * A no-argument callback that sets the shared showDisappearingDialog state to true; composables
 * reading that state recompose and can show the dialog.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

@Suppress("KotlinFunctionalInterfaceLambda", "KotlinRedundantDiagnosticSuppress")
private class ShowDisappearingDialogAction(private val showDisappearingDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDisappearingDialog.value = true
    }
}
