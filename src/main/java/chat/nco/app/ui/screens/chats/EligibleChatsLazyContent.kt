package chat.nco.app.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import chat.nco.app.data.models.ChatSummary

/**
 * Lazy list content that renders eligible recipients for the broadcast dialog.
 */
internal class EligibleChatsLazyContent(
    private val eligibleChats: List<ChatSummary>,
    private val broadcastRecipients: MutableState<Set<String>>
) : (LazyListScope) -> Unit {
    /**
     * Lets the class be passed wherever a LazyListScope content lambda is expected. Compose
     * rejects duplicate keys, so chat ids must be unique within eligibleChats.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        with(lazyListScope) {
            // Items are keyed by chat id.
            items(
                items = eligibleChats,
                key = { chat -> chat.id }
            ) { chat ->
                EligibleChatItemContent(chat, broadcastRecipients)
            }
        }
    }
}
