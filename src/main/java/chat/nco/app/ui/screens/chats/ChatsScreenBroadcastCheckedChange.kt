/*
 * Adds or removes one chat's id in the shared broadcast recipient set when its checkbox changes.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary

internal class ChatsScreenBroadcastCheckedChange(
    private val chat: ChatSummary,
    private val broadcastRecipients: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val current = broadcastRecipients.value
        // A new set is assigned so Compose notices; adding an id already present changes nothing.
        broadcastRecipients.value = if (checked) {
        current + chat.id
    } else {
        current - chat.id
    }
    }
}
