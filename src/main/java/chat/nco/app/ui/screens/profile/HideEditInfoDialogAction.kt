/*
 * Closes the edit-info dialog by setting the shared showEditInfoDialog flag to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class HideEditInfoDialogAction(
    private val showEditInfoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditInfoDialog.value = false
    }
}
