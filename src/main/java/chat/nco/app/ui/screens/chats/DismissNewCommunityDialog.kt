/*
 * Callable that hides the new-community dialog on dismissal by clearing the shared visibility
 * flag.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class DismissNewCommunityDialog(
    private val showNewCommunityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNewCommunityDialog.value = false
    }
}
