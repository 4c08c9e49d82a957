/*
 * Hides the password dialog by setting its shared visibility state to false.
 */
package chat.nco.app.ui.screens.profile

import androidx.compose.runtime.MutableState

class CloseDialogAction(
    private val showPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPasswordDialog.value = false
    }
}
