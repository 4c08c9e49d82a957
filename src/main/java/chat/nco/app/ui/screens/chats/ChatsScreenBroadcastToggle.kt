/*
 * Flips one chat's membership in the broadcast recipient set, based on a checked flag fixed at
 * construction.
 */
package chat.nco.app.ui.screens.chats

import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary

internal class ChatsScreenBroadcastToggle(
    private val isChecked: Boolean,
    private val chat: ChatSummary,
    private val broadcastRecipients: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // If the flag is stale, such as true while the id is absent, nothing changes.
        broadcastRecipients.value = if (isChecked) broadcastRecipients.value - chat.id else broadcastRecipients.value + chat.id
    }
}
