/*
 * Copies each edit of the broadcast name straight into shared state, with no trimming or checks.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ChatsScreenBroadcastNameChange(
    private val newBroadcastName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newBroadcastName.value = it
    }
}
