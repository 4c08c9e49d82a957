/*
 * Hides the new broadcast dialog and empties the typed name; the dismiss button runs it on click.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ChatsScreenResetBroadcastDialog(
    private val showNewBroadcastDialog: MutableState<Boolean>,
    private val newBroadcastName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showNewBroadcastDialog.value = false; newBroadcastName.value = ""
    }
}
