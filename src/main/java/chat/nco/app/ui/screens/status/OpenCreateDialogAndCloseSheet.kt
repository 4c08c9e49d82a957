/*
 * Switches from the my-updates sheet to the create dialog by setting the dialog flag to true and
 * the sheet flag to false.
 */
package chat.nco.app.ui.screens.status

import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming", "UnusedPrivateClass")
internal class OpenCreateDialogAndCloseSheet(
    private val showCreateDialog: MutableState<Boolean>,
    private val showMyUpdatesSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateDialog.value = true
        showMyUpdatesSheet.value = false
    }
}
