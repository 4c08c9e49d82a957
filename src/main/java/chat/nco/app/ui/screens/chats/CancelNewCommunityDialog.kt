/*
 * Callable that closes the new-community dialog by setting its shared visibility flag to false.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class CancelNewCommunityDialog(
    private val showNewCommunityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNewCommunityDialog.value = false
    }
}
