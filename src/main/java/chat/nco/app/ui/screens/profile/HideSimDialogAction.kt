/*
 * Closes the SIM edit dialog by clearing its visibility flag, saving nothing.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class HideSimDialogAction(private val showEditActualSimDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditActualSimDialog.value = false
    }

}
