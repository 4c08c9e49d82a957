/*
 * Closes the location dialog by setting its shown flag to false when invoked.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class HideLocationDialogAction(
    private val showLocationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLocationDialog.value = false
    }
}
